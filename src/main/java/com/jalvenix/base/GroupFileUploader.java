/*
 * Submits an announcement to a group. The constructor stores the text, image URLs, original flag
 * and file attachments, and upload() runs an UploadTask on NetTask's shared executor. In the
 * background the image list becomes a JSON array, the attachments a reduced JSON list, and both go
 * to submitAnnInfo with the current user's id and token. The callback gets onStart before the
 * request, then onFinished and one of onSuccess or onFailure on the UI thread, each call skipped
 * when the callback is null.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;

import java.util.ArrayList;

public class GroupFileUploader {

	private boolean original = false;
	private String content = "";
	private String groupId = "";
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private ArrayList<CreateAndModifyTask.FileContent> fileContents = new ArrayList<CreateAndModifyTask.FileContent>();
	private UploadCallback callback;
	private ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
	
	public interface UploadCallback
	{
		public void onStart();
		public void onFinished();
		public void onSuccess();
		public void onFailure();
	}
	
	/**
	 * images must not be null, since its size is read. When the list is longer than the limit,
	 * imageUrls keeps its empty initial list, so the announcement is sent with "[]" rather than a
	 * shortened list.
	 */
	public GroupFileUploader(String groupId, String content, ArrayList<String> images, boolean original,
			ArrayList<FileItemContent> fileItems,UploadCallback callback) {
		this.groupId = groupId;
		this.content = content;
		// Images are kept when there are at most getMaxImageCount().size() of them.
		if (images.size() <= GroupDataService.getInstance().getMaxImageCount().size()) {
			this.imageUrls = images;
		}
		
		this.original = original;
		this.fileItems = fileItems;
		this.callback = callback;
	}
	
	/**
	 * Copies only url, length, file name and type into new items, taking the type from
	 * getShowType(), so no other field of the caller's items is serialized; two attachments give a
	 * two-element JSON array.
	 */
	private String buildFileItemsJson() {
		ArrayList<FileItemContent> fileItemContents = new ArrayList<FileItemContent>();
		for (int i=0; i<this.fileItems.size(); i++) {
			FileItemContent itemContent = new FileItemContent();
			itemContent.setFile_url(this.fileItems.get(i).getFile_url());
			itemContent.setLength(this.fileItems.get(i).getLength());
			itemContent.setType(this.fileItems.get(i).getShowType());
			itemContent.setFile_name(this.fileItems.get(i).getFile_name());
			fileItemContents.add(itemContent);
		}
		
		String jsonItems = JSON.toJSONString(fileItemContents, new GroupsHelper.EmptyValueFilter(), new SerializerFeature[0]);
		return jsonItems;
	}

	public void upload() {
		UploadTask task = new UploadTask();
		task.executeOnExecutor(NetTask.executor);
	}

	public class UploadTask extends AsyncTask<Void, Void, Void> {
		private UploadFileResultContent uploadResult = null;
		private BaseContent result;

		@Override
		protected Void doInBackground(Void... arg0) {
			UserProfile currentUser = UserSession.getCurrentUser();
			// With no logged-in user result stays null and checkResponse picks the outcome
			// callback.
			if (currentUser == null)
				return null;

			String imageString = JSON.toJSONString(imageUrls);
			// The original flag travels as the string "1" or "0".
			result = GroupApi.submitAnnInfo(currentUser.getId(),currentUser.getToken(), imageString, groupId, content,original?"1":"0",buildFileItemsJson());

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (callback != null)
				callback.onFinished();
			// onFinished has already fired, so the outcome callback always comes after it.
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
