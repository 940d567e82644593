/*
 * Response holder for one announcement. data holds an AnnouncementDetailWrapper with the
 * announcement id, issue time, title, author nickname and user id, content, a list of
 * FileItemContent attachments, an is_urgent int and three id lists: group_ids, read_ids and
 * unread_ids. The wrapper is Serializable with a fixed serial version id, while the outer response
 * type is not declared Serializable.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AnnouncementDetailContent extends BaseContent{

	private AnnouncementDetailWrapper data;
	
	public static class AnnouncementDetailWrapper implements Serializable{

		/**
		 * A fixed serialVersionUID keeps a serialized wrapper readable across builds as long as
		 * its fields remain compatible.
		 */
		private static final long serialVersionUID = 866232367986101443L;
		private String ann_id;
		/**
		 * Only issue_time and title start as ""; the other strings and all lists start as null,
		 * and is_urgent defaults to 0.
		 */
		private String issue_time = "", title = "";
		private String author_nickname,author_user_id, content;
		private ArrayList<FileItemContent> files;
		private int is_urgent;
		private ArrayList<String> group_ids, read_ids, unread_ids;
		
		

		public String getAnn_id() {
			return ann_id;
		}

		public String getAuthor_nickname() {
			// A null author_nickname is returned as "".
			return author_nickname == null ? "" : author_nickname;
		}
		
		

		public String getAuthor_user_id() {
			// The stored author_user_id is returned as is, so an unset id comes back as null
			// rather than "".
			return author_user_id == null ? null : author_user_id;
		}

		public String getContent() {
			return content;
		}

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		/**
		 * group_ids, read_ids and unread_ids are returned as stored and are null until set.
		 */
		public ArrayList<String> getGroup_ids() {
			return group_ids;
		}

		public int getIs_urgent() {
			return is_urgent;
		}

		public String getIssue_time() {
			return issue_time;
		}

		public ArrayList<String> getRead_ids() {
			return read_ids;
		}

		public String getTitle() {
			return title;
		}

		public ArrayList<String> getUnread_ids() {
			return unread_ids;
		}

		public void setAnn_id(String ann_id) {
			this.ann_id = ann_id;
		}

		public void setAuthor_nickname(String author_nickname) {
			this.author_nickname = author_nickname;
		}

		public void setAuthor_user_id(String author_user_id) {
			this.author_user_id = author_user_id;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		public void setGroup_ids(ArrayList<String> group_ids) {
			this.group_ids = group_ids;
		}

		public void setIs_urgent(int is_urgent) {
			this.is_urgent = is_urgent;
		}

		public void setIssue_time(String issue_time) {
			this.issue_time = issue_time;
		}

		public void setRead_ids(ArrayList<String> read_ids) {
			this.read_ids = read_ids;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setUnread_ids(ArrayList<String> unread_ids) {
			this.unread_ids = unread_ids;
		}
		
	}

	public AnnouncementDetailWrapper getData() {
		return data;
	}

	public void setData(AnnouncementDetailWrapper data) {
		this.data = data;
	}

	

}
