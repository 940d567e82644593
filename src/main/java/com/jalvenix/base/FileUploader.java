/*
 * Uploads one file in the background, then attaches it to a chat, while an ongoing notification
 * shows progress. startUpload must run first. It picks a notification id, takes the session user,
 * builds the notification and a Handler, and starts UploadTask on the shared network executor. The
 * Handler is passed to GroupApi.uploadFile, and handleMessage reads each message's what as a
 * percentage and redraws the notification. When the task ends, the notification is cancelled and a
 * toast reports the result of the attach call.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.util.Random;

public class FileUploader
{
	private Activity activity;
	private UserProfile user;
	private String chatId;
	private String fileName;
	private String filePath;
	private String title;
	/**
	 * Random per startUpload call, so uploads running side by side post under different ids and do
	 * not replace each other's notification.
	 */
	private int notificationId;
	
	private Handler progressHandler;
	
	private UploadFileContent uploadContent;
	private UploadFileResultContent uploadResult;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	public FileUploader(Activity activity, String chatId, String fileName, String title, String filePath)
	{
		this.activity = activity;
		this.chatId = chatId;
		this.fileName = fileName;
		this.title = title;
		this.filePath = filePath;
	}
	
	public void startUpload()
	{
		Random rand = new Random(System.currentTimeMillis());
		notificationId = Math.abs(rand.nextInt());
		// The user is taken once here. If no session exists, the file is still uploaded but never
		// attached.
		user = UserSession.getCurrentUser();
		
		// 获取通知管理器对象  
        notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);  
        // 实例化通知栏构造器  
        notificationBuilder = new NotificationCompat.Builder(activity);  
        //设置Builder  
        notificationBuilder.setContentTitle(title) // 标题  
            .setContentText("0%") // 内容  
            .setSmallIcon(R.drawable.icon_upload);// 设置小图标  
        
        notificationBuilder.setAutoCancel(false);
        
        notificationBuilder.setOngoing(true);
        // 启动一个进度条notification  
        notificationBuilder.setProgress(0, 0, true);// 第一个参数为进度条最大值  
        // The no-argument Handler binds to the calling thread's Looper, so startUpload must be
        // called on a thread that has one, normally the main thread.
        progressHandler = new Handler()
        {

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// A report of 100 is drawn as 99%. The bar never shows as full, because
				// onPostExecute removes the notification instead.
				if (msg.what == 100)
				{
					notificationBuilder.setProgress(100, 99, false);
					notificationBuilder.setContentText("\u4e0a\u4f20\u4e2d...99%");
				}
				else
				{
					notificationBuilder.setProgress(100, msg.what, false);  
					notificationBuilder.setContentText("\u4e0a\u4f20\u4e2d..." + msg.what + "%"); 
				}
				
				notificationManager.notify(notificationId, notificationBuilder.build());
			}

        };
        
		new UploadTask().executeOnExecutor(NetTask.executor);
	}
	
	public class UploadTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			uploadResult = GroupApi.uploadFile(filePath, fileName, progressHandler);
			// The file is attached only when a user session exists and the raw upload passed the
			// response check; otherwise uploadContent stays null.
			if (user != null && GroupsHelper.checkResponse(uploadResult, activity, false))
			{
				// Example: chatId "g7" takes this branch with "g7" and flag true. chatId "p2p_42"
				// takes the else branch with "42" and flag false.
				if (isP2p())
				{
					uploadContent = GroupApi.addFileToGroupOrP2P(user.getId(), user.getToken(), 
							uploadResult.getData().getUrl(), uploadResult.getData().getWidth(), 
							uploadResult.getData().getHeight(), uploadResult.getData().getSize(), 
							true, chatId, false, filePath, title);
				}
				else
				{
					uploadContent =  GroupApi.addFileToGroupOrP2P(user.getId(), user.getToken(), 
							uploadResult.getData().getUrl(), uploadResult.getData().getWidth(), 
							uploadResult.getData().getHeight(), uploadResult.getData().getSize(), 
							false, getRawId(), false, filePath, title);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// The notification is removed whatever the outcome. The toast is then chosen from the
			// attach response only, not from uploadResult.
			notificationManager.cancel(notificationId);
			
			if (GroupsHelper.checkResponse(uploadContent, activity, false))
			{
				GroupsHelper.showToast("\u4e0a\u4f20\u6210\u529f", 10);
			}
			else
			{
				GroupsHelper.showToast("\u4e0a\u4f20\u5931\u8d25", 10);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The Handler is the only place that calls notify, so this message with value 0 is
			// what first posts the notification at 0%.
			progressHandler.sendEmptyMessage(0);
		}
		
	}
	
	// 返回 true 表示 chatId 不带 "p2p_" 前缀
	private boolean isP2p()
	{
		return !chatId.startsWith("p2p_");
	}
	
	/**
	 * replaceFirst removes the first "p2p_" anywhere in the id, not only at the start: "p2p_42"
	 * gives "42", and an id without it is returned unchanged.
	 */
	public String getRawId()
	{
		return chatId.replaceFirst("p2p_", "");
	}
}
