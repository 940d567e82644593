package com.jalvenix.base;

import android.app.Activity;

import com.intsig.BCR_Service_SDK.BCR_Service;

import java.io.File;
import java.util.List;

/**
 * Reads the fields of a photographed business card through the card recognition service, away
 * from the UI thread, and answers the callback on the UI thread: the fields, or a failure when the
 * service finds no card in the photo.
 */
public class BusinessCardScanner
{
	private Activity activity;

	public interface ScanCallback
	{
		void onScanFailed();

		void onScanSuccess(String filePath, List<BCR_Service.b_2> results);
	}

	public BusinessCardScanner(Activity activity)
	{
		this.activity = activity;
	}

	public void recognizeFile(final String filePath, final ScanCallback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final List<BCR_Service.b_2> fields = BCR_Service.recognize(filePath);
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (filePath == null || !new File(filePath).exists())
							GroupsHelper.showToast("名片照片不存在", 10);
						if (fields.isEmpty())
							callback.onScanFailed();
						else
							callback.onScanSuccess(filePath, fields);
					}
				});
			}
		}).start();
	}
}
