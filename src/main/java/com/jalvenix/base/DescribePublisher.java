/*
 * Publishes a flow entry for a group. The constructor stores the group, app fields, text and
 * attachments, and publish() runs a PublishTask on NetTask's shared executor. In the background
 * the task turns the text and attachments into a JSON description and submits it with the current
 * user's id and token. On the UI thread the callback gets onStart before the request, then
 * onFinished followed by exactly one of onSuccess or onFailure; each call is skipped when the
 * callback is null.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

import java.util.ArrayList;

public class DescribePublisher {
	private PublishCallback callback;
	private ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
	private String groupId = "";
	private String content = "";
	private String appId = "";
	private String appName = "";
	private String appIcon = "";
	private String appUrl = "";
	private String appType = "";
	
	public interface PublishCallback
	{
		public void onStart();
		public void onFinished();
		public void onSuccess();
		public void onFailure();
	}
	
	public DescribePublisher(String groupId,String appId,String appName,String appIcon,String appType,String content,String appUrl, ArrayList<FileItemContent> fileItems,PublishCallback callback) {
		this.groupId = groupId;
		this.appId = appId;
		this.appName = appName;
		this.appIcon = appIcon;
		this.content = content;
		this.appUrl = appUrl;
		this.fileItems = fileItems;
		this.appType = appType;
		this.callback = callback;
	}
	
	/**
	 * Wraps the text and attachment list in a DescribeContent and serializes it through
	 * GroupsHelper.EmptyValueFilter, with no extra SerializerFeature flags.
	 */
	private String buildDescribeJson() {
		ApplicationContent.DescribeContent des = new ApplicationContent.DescribeContent();
		des.setAttachments(fileItems);
		des.setContent(content);
		String desString = JSON.toJSONString(des, new GroupsHelper.EmptyValueFilter(), new SerializerFeature[0]);
		return desString;
	}

	/**
	 * Each call creates a fresh task, so calling publish twice submits the entry twice.
	 */
	public void publish() {
		PublishTask task = new PublishTask();
		task.executeOnExecutor(NetTask.executor);
	}

	public class PublishTask extends AsyncTask<Void, Void, Void> {
		private UploadFileResultContent uploadResult = null;
		private BaseContent result;

		@Override
		protected Void doInBackground(Void... arg0) {
			UserProfile currentUser = UserSession.getCurrentUser();
			// With no logged-in user no request is made and result stays null; checkResponse then
			// decides which outcome callback fires.
			if (currentUser == null)
				return null;

			result = GroupApi.submitFlowInfo(currentUser.getId(), currentUser.getToken(), groupId, buildDescribeJson(), appId,appName,appIcon,appType,appUrl);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (callback != null)
				callback.onFinished();
			// onFinished has already run at this point, so any teardown it does happens before the
			// success or failure callback.
			if (GroupsHelper.checkResponse(result, null, false)) {
				if (callback != null)
					callback.onSuccess();
			} else {
				if (callback != null)
					callback.onFailure();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (callback != null)
				callback.onStart();
		}
	}
}
