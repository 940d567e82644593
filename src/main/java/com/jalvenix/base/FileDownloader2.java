/*
 * Downloads a network URL into a local cache file on a worker thread and reports progress,
 * completion or failure through a status-bar notification and a DownloadListener. start skips the
 * work when the file already exists and rejects non-network URLs. Otherwise it calls
 * showProgressNotification, which creates the Handler, before starting the thread; downloadFile
 * posts to that Handler, so this order matters. The worker posts progress, success, failed or
 * deleted messages. The Handler updates the progress view, deletes a partial file on failure and
 * calls the listener, and on success it posts a second notification that opens the file.
 */
package com.jalvenix.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a URL to its cache path on a background thread and shows progress in a notification.
 * The Handler is created without a Looper argument in showProgressNotification, so messages run on
 * the thread that called start, which must have a Looper.
 */
@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class FileDownloader2 {

	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Random id chosen per notification; it is replaced when the completion notification is
	 * posted, so the progress notification has to be cancelled before that.
	 */
	private int notificationId;
	private Handler handler;
	private String fileName;
	private String url;
	/**
	 * Set by downloadFile from the URL's cache path; the Handler deletes this path on failure.
	 */
	private String filePath;
	private DownloadListener listener;

	public FileDownloader2(String url, String fileName, DownloadListener listener) {
		this.notification = null;
		this.handler = null;
		this.fileName = null;
		this.url = null;
		this.filePath = null;
		this.listener = null;
		this.url = url;
		this.fileName = fileName;
		this.notificationManager = (NotificationManager) IKanApplication.appContext.getSystemService(IKanApplication.appContext.NOTIFICATION_SERVICE);
		this.listener = listener;
	}

	// 下载文件
	private void downloadFile() throws Exception {
		// start has already reported a non-network URL to the listener; this only guards again.
		if (URLUtil.isNetworkUrl(url)) {
			filePath = GroupsHelper.buildCachePath(url);
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				InputStream is = entity.getContent();
				if (is != null) {
					FileOutputStream fileOutputStream = null;
					try {
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[bufferSize];
						int ch = -1;
						long count = 0;
						while ((ch = is.read(buf, 0, buf.length)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// Percent done so far, e.g. 2048 of 10000 bytes gives 20.
							int progress = (int) (count * 100 / length);
							// 每下载10%发一条消息
							if (length > 0 && (lastProgressStep == 0 || progress - 10 > lastProgressStep)) {
								lastProgressStep += 10;
								Message msg = handler.obtainMessage();
								msg.what = msgProgress;
								// Count and length travel as ints in arg1 and arg2; the Handler
								// turns them into a percentage and a size label.
								msg.arg1 = (int) count;
								msg.arg2 = (int) length;
								handler.sendMessage(msg);
							}
						}
						fileOutputStream.flush();
					} finally {
						try {
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
						} finally {
							is.close();
						}
					}
					// Success is posted only after both streams are closed, so the listener sees a
					// complete file; a null content stream posts nothing at all.
					Message msg = handler.obtainMessage();
					msg.what = msgSuccess;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				Message msg = handler.obtainMessage();
				msg.what = msgDeleted;
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (Exception e) {
				Message msg = handler.obtainMessage();
				msg.what = msgFailed;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}

	}

	int bufferSize = 2048;
	int msgProgress = 1;
	int msgSuccess = 2;
	int msgFailed = 3;
	int msgDeleted = 4; // 已经被删除
	/**
	 * Last reported percentage step, raised by 10 per progress message and never reset in this
	 * class.
	 */
	int lastProgressStep = 0;

	public void start() {
		// When the file is already cached, nothing is shown and the listener is not called.
		if (GroupsHelper.isFileExists(url)) {
			return;
		}
		if (!URLUtil.isNetworkUrl(url)) {
			if (listener != null) {
				listener.onDownloadFailed(url);
			}
			return;
		}
		// The notification and Handler must exist before the thread starts, since downloadFile
		// posts to the Handler.
		showProgressNotification();
		try {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// Exceptions escaping downloadFile end here; the listener hears only what
					// downloadFile posts.
					try {
						downloadFile();
					} catch (Exception e) {

					}
				}
			};
			new Thread(runnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示进度条提示
	public void showProgressNotification() {
		// 创建意图
		Intent intent = new Intent();
		intent.setClassName(IKanApplication.appContext, "");
		PendingIntent pending = PendingIntent.getActivity(IKanApplication.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 创建通知
		if (notification != null) {
			notification.contentIntent = pending;
		}
		Notification.Builder builder = new Notification.Builder(IKanApplication.appContext).setSmallIcon(R.drawable.icon_transparent).setContentTitle("开始下载文件")
				.setContentIntent(pending);
		notification = builder.build();
		notification.icon = R.drawable.icon_transparent;
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.contentView = new RemoteViews(IKanApplication.appContext.getPackageName(), R.layout.notification_with_progress);
		notification.contentView.setProgressBar(R.id.file_progress_bar, 100, 0, false);
		notification.contentView.setTextViewText(R.id.file_name, fileName);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 获取通知编号
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		notificationId = random.nextInt();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 更新进度条
				if (msg.what == msgProgress) {
					// The percentage is computed in long, so count*100 cannot overflow an int;
					// e.g. 5120 of 20480 gives 25.
					notification.contentView.setProgressBar(R.id.file_progress_bar, 100, (int) ((long) msg.arg1 * 100 / msg.arg2), false);
					if (msg.arg2 <= 1024) {
						notification.contentView.setTextViewText(R.id.file_size, msg.arg1 + " B" + "/" + msg.arg2 + " B");
					} else {
						// Above 1024 bytes the sizes are shown in whole kilobytes, e.g. 5000/20480
						// shows 4 KB/20 KB.
						notification.contentView.setTextViewText(R.id.file_size, msg.arg1 / 1024 + " KB" + "/" + msg.arg2 / 1024 + " KB");
					}
					notificationManager.notify(notificationId, notification);
				}
				// 下载完成
				else if (msg.what == msgSuccess) {
					if (listener != null) {
						listener.onDownloadSuccess(url);
					}
					// The progress notification is cancelled before showCompleteNotification
					// replaces notificationId with a new random one.
					notificationManager.cancel(notificationId);
					showCompleteNotification();
				}
				// 下载失败
				else if (msg.what == msgFailed) {
					notificationManager.cancel(notificationId);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					if (listener != null) {
						listener.onDownloadFailed(url);
					}
				} else if (msg.what == msgDeleted) {
					notificationManager.cancel(notificationId);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					if (listener != null) {
						listener.onDownloadFailed(url);
					}
					GroupsHelper.showToast("文件已经删除", 10);
				}
			}
		};
		// 发出通知
		notificationManager.notify(notificationId, notification);
	}

	// 下载完成后，点击系统通知打开文件
	public void showCompleteNotification() {
		// 意图
		PendingIntent pending = PendingIntent.getActivity(IKanApplication.appContext, 0, FileIntentFactory.createOpenIntent(filePath), Intent.FLAG_ACTIVITY_NEW_TASK);
		// 构建通知
		Notification.Builder builder = new Notification.Builder(IKanApplication.appContext).setSmallIcon(R.drawable.icon_transparent).setContentTitle("文件下载完成")
				.setContentText("文件下载完成").setContentIntent(pending);
		// Tapping the completion notification starts FileIntentFactory's open intent for the file
		// at filePath.
		notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		// 发出通知
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		notificationId = random.nextInt();
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Both callbacks run on the thread that called start: onDownloadFailed is called directly for
	 * a non-network URL, and otherwise the Handler makes the call.
	 */
	public interface DownloadListener {

		public void onDownloadSuccess(String url);

		public void onDownloadFailed(String url);
	}
}
