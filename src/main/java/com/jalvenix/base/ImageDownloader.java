package com.jalvenix.base;

import android.app.Activity;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.jalvenix.task.NetTask;

import java.io.File;

/**
 * Saves a picture to the phone's photo album; it starts as soon as it is made. A server picture
 * is taken from the image cache, or downloaded into it first.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Boolean>
{
	private Activity activity;
	private String url;

	public ImageDownloader(Activity activity, String url)
	{
		this.activity = activity;
		this.url = url;
		executeOnExecutor(NetTask.executor);
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		String path = url;
		if (GroupsHelper.isHttpUrl(url))
		{
			path = GroupsHelper.getCachePathTruncated(url);
			if (!new File(path).exists() && !GroupsHelper.downloadToFile(url, new File(path)))
				return false;
		}
		try
		{
			String name = new File(path).getName();
			return MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, name, name) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean saved)
	{
		GroupsHelper.showToast(saved ? "已保存到相册" : "保存失败", 10);
	}
}
