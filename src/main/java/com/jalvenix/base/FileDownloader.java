/*
 * Downloads one URL to a cache file and tracks it in a status bar notification. startDownload
 * skips URLs whose cache file already exists and reports non-network URLs to the listener.
 * Otherwise it calls showProgressNotification, which also creates the handler, before starting a
 * worker thread on downloadFile. That order is required, because the worker posts each progress
 * and result message to that handler. The handler updates the notification, deletes the partial
 * file on failure and calls the listener with the URL.
 */
package com.jalvenix.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader {

	private NotificationManager notificationManager = null;
	private Handler handler = null;
	private String notificationTitle = null;
	private String downloadUrl = null;
	private String savePath = null;
	private DownloadListener listener = null;
	/**
	 * Picked at random for each download, so several downloads are likely to keep separate
	 * notifications.
	 */
	private int notificationId;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Read buffer of 2048 bytes; the MSG_ values are the message codes shared by downloadFile and
	 * the handler.
	 */
	int BUFFER_SIZE = 1024 * 2;
	int MSG_PROGRESS = 1;
	int MSG_SUCCESS = 2;
	int MSG_FAILED = 3;
	int MSG_IO_ERROR = 4;
	
	/**
	 * Progress threshold of the last post; it only grows and nothing in this class resets it.
	 */
	int lastPercent = 0;

	public FileDownloader(String url, String title, DownloadListener listener) {
		this.downloadUrl = url;
		this.notificationTitle = title;
		this.notificationManager = (NotificationManager) IKanApplication
				.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		this.listener = listener;
	}

	public interface DownloadListener {
		void onDownloadSuccess(String url);
		void onDownloadFailed(String url);
	}

	/**
	 * startDownload has already reported a non-network URL to the listener; this only guards again.
	 */
	private void downloadFile() throws Exception {

		if (!URLUtil.isNetworkUrl(downloadUrl))
			return;

		savePath = GroupsHelper.buildCachePath(downloadUrl);
		InputStream inputStream = null;
		OutputStream output = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(downloadUrl);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();

			inputStream = entity.getContent();
			if (inputStream != null) {
				File file = new File(savePath);
				// Any earlier file at this path is removed, so the new bytes start in an empty
				// file.
				if (file.exists()) {
					file.delete();
				}
				output = new FileOutputStream(file);
				byte[] buffer = new byte[BUFFER_SIZE];
				int readCount = 0;
				long total = 0;
				while ((readCount = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
					output.write(buffer, 0, readCount);
					total += readCount;
					// The first chunk always posts. After that a post happens only once the
					// percent exceeds lastPercent + 10, and lastPercent moves up by 10 per post.
					// With lastPercent at 10, the next update comes at 21%. An unknown length (-1)
					// posts none.
					if(length > 0 && (lastPercent == 0 || (int)((total * 100) / length) - 10 > lastPercent)){
						lastPercent = lastPercent + 10;
						Message msg = handler.obtainMessage();
						msg.what = MSG_PROGRESS;
						msg.arg1 = (int) total;
						msg.arg2 = (int) length;
						handler.sendMessage(msg);
					}
					
				}

				output.flush();
				output.close();
				// Success is posted only after the output is flushed and closed, so the listener
				// sees a complete file.
				Message msg = handler.obtainMessage();
				msg.what = MSG_SUCCESS;
				handler.sendMessage(msg);
			}

		}
		catch (IOException e) {

			// Network and file errors arrive here and post MSG_IO_ERROR, while any other exception
			// falls to the next block as MSG_FAILED.
			Message msg = handler.obtainMessage();
			msg.what = MSG_IO_ERROR;
			handler.sendMessage(msg);
			e.printStackTrace();
		}

		catch (Exception e) {

			Message msg = handler.obtainMessage();
			msg.what = MSG_FAILED;
			handler.sendMessage(msg);
			e.printStackTrace();
		}
		finally {
			// Both streams are closed on every path; closeQuietly skips null and only prints a
			// close error.
			closeQuietly(output);
			closeQuietly(inputStream);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startDownload() {

		// A cached copy means no notification, no thread and no listener call at all.
		if (GroupsHelper.isFileExists(downloadUrl))
			return;

		if (!URLUtil.isNetworkUrl(downloadUrl)) {
			if (listener != null) {
				// This failure is reported right away on the calling thread.
				listener.onDownloadFailed(downloadUrl);
			}
			return;
		}

		showProgressNotification();

		try {
			Runnable downloader = new Runnable() {
				public void run() {
					try {
						downloadFile();
					}
					catch (Exception ex) {

					}
				}
			};

			Thread downloadThread = new Thread(downloader);
			downloadThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showProgressNotification() {
		notificationBuilder = new NotificationCompat.Builder(IKanApplication.appContext);
		
		notificationBuilder.setContentTitle(notificationTitle).setContentText("0%").setSmallIcon(R.drawable.icon_download);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setProgress(0, 0, true);
		Random rnd1 = new Random();
		rnd1.setSeed(System.currentTimeMillis());
		notificationId = rnd1.nextInt();
		
		// Created with no Looper argument, the handler runs on the thread that calls this method,
		// so startDownload needs a thread with a Looper, normally the main thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == MSG_PROGRESS) {					
					// The long product keeps large byte counts from overflowing; 512000 of 2048000
					// bytes gives 25.
					notificationBuilder.setProgress(100, (int) (msg.arg1 * 100L / msg.arg2), false);
					// Sizes up to 1024 bytes show in bytes, and larger ones in whole kilobytes by
					// integer division, for example "500 KB/2000 KB".
					if (msg.arg2 <= 1024) {
						notificationBuilder.setContentText(msg.arg1 + " B/" + msg.arg2
								+ " B");
					}
					else {
						notificationBuilder.setContentText((msg.arg1 / 1024) + " KB/"
								+ (msg.arg2 / 1024) + " KB");
					}
					notificationManager.notify(notificationId, notificationBuilder.build());
				}
				else if (msg.what == MSG_SUCCESS) {
					if (listener != null) {
						// The listener hears of success before the notification switches to its
						// completed form.
						listener.onDownloadSuccess(downloadUrl);
					}
					notificationBuilder.setProgress(100, 100, false);
					showCompleteNotification();
				}
				else if (msg.what == MSG_FAILED) {					
					// Failure removes the notification and the partial file before telling the
					// listener.
					notificationManager.cancel(notificationId);
					File file = new File(savePath);
					if (file.exists()) {
						file.delete();
					}
					if (listener != null) {
						listener.onDownloadFailed(downloadUrl);
					}
				}
				else if (msg.what == MSG_IO_ERROR) {
					// Same cleanup as MSG_FAILED, followed by a short toast.
					notificationManager.cancel(notificationId);
					File file = new File(savePath);
					if (file.exists()) {
						file.delete();
					}
					if (listener != null) {
						listener.onDownloadFailed(downloadUrl);
					}		
					GroupsHelper.showToast("文件已经删除", 10);
				}
			}
		};
		
		// The first notify shows an indeterminate bar and "0%" until the first progress message
		// arrives.
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	public void showCompleteNotification() {
		notificationBuilder.setContentText("文件下载完成,点击打开");
		// Once complete, the notification can be swiped away and disappears when tapped.
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		// A tap opens savePath through the intent from FileIntentFactory; FLAG_CANCEL_CURRENT
		// drops a matching earlier pending intent and builds a new one.
		PendingIntent pi = PendingIntent.getActivity(IKanApplication.appContext,
				0, FileIntentFactory.createOpenIntent(savePath),
				PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(pi);
		notificationBuilder.setTicker("文件下载完成,点击打开");
		
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
}
