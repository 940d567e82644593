package com.jalvenix.base;

import android.content.Intent;
import android.net.Uri;

import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;


/**
 * Opens the files of chats, tasks and folders: from their downloaded copy when there is one,
 * otherwise after downloading them with a progress notification.
 */
public class FileOpener
{
	private static FileOpener instance = null;

	public static FileOpener getInstance()
	{
		if (instance == null)
			instance = new FileOpener();
		return instance;
	}

	/**
	 * Whether the file is on the device, so it can be opened without a download.
	 */
	public boolean isOpenable(String url)
	{
		return GroupsHelper.isFileExists(url);
	}

	/**
	 * Opens the downloaded copy of the url, or downloads it first (the notification shows title).
	 */
	public void openFile(String url, String title)
	{
		if (isOpenable(url))
		{
			open(GroupsHelper.isHttpUrl(url) ? GroupsHelper.buildCachePath(url) : url);
			return;
		}
		new FileDownloader(url, title, new FileDownloader.DownloadListener()
		{
			@Override
			public void onDownloadSuccess(String downloadUrl)
			{
				open(GroupsHelper.buildCachePath(downloadUrl));
			}

			@Override
			public void onDownloadFailed(String downloadUrl)
			{
				GroupsHelper.showToast("下载失败，请稍后重试", 10);
			}
		}).startDownload();
	}

	/**
	 * Opens the file at filePath when it is there, otherwise downloads fileUrl and opens that.
	 */
	public void openOrDownload(String filePath, String fileUrl)
	{
		if (!GroupsHelper.isHttpUrl(filePath) && GroupsHelper.isFileExists(filePath))
			open(filePath);
		else
			openFile(GroupsHelper.isHttpUrl(fileUrl) ? fileUrl : filePath, "");
	}

	/**
	 * Shows a document in the app's web view through the online preview of the file server.
	 */
	public void openWebView(String url, String fileId)
	{
		if (GroupsBaseActivity.topActivity == null)
			return;
		String previewUrl = "http://oa.company.example/mobile/preview?file_id=" + Uri.encode(fileId) + "&url=" + Uri.encode(url);
		ActivityLauncher.openWebApp(GroupsBaseActivity.topActivity, previewUrl, "在线预览");
	}

	/**
	 * Downloads the file into the file folder under the given name, e.g. a saved application PDF.
	 */
	public void saveAs(String url, final String name)
	{
		new FileDownloader2(url, name, new FileDownloader2.DownloadListener()
		{
			@Override
			public void onDownloadSuccess(String downloadUrl)
			{
				String saved = GroupsHelper.buildCachePath(downloadUrl);
				String ext = GroupsHelper.getFileExtension(saved);
				String target = GlobalDefine.fileDir + name + (ext.equals("") ? "" : "." + ext);
				GroupsHelper.renameFile(saved, target);
				GroupsHelper.showToast("已保存到" + target, 10);
			}

			@Override
			public void onDownloadFailed(String downloadUrl)
			{
				GroupsHelper.showToast("下载失败，请稍后重试", 10);
			}
		}).start();
	}

	private void open(String path)
	{
		Intent intent = FileIntentFactory.createOpenIntent(path);
		if (intent == null)
			return;
		try
		{
			IKanApplication.appContext.startActivity(intent);
		}
		catch (Exception e)
		{
			GroupsHelper.showToast("没有可以打开此文件的应用", 10);
		}
	}
}
