package com.jalvenix.base;

import android.app.Activity;

import com.intsig.BCR_Service_SDK.BCR_Service;

import java.io.File;
import java.util.List;

/**
 * Reads the fields of a photographed business card through the card recognition service. This
 * build has no recognition engine (the vendor SDK is not available), so every scan reports a
 * failure and the user enters the customer by hand.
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
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (filePath == null || !new File(filePath).exists())
					GroupsHelper.showToast("名片照片不存在", 10);
				callback.onScanFailed();
			}
		});
	}
}
