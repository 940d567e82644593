/*
 * Models a user-status list response. The outer content holds one DataWrapper, whose two lists
 * carry per-day scores and individual status entries. Every field is a String, so any numeric or
 * coordinate parsing must happen elsewhere. Only UserStatus.getCreated and getType turn null into
 * an empty string; the other getters return stored values as they are.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户状态列表信息
 *
 */
public class UserStatuListContent extends BaseContent {
	/**
	 * 用户状态信息简介
	 *
	 */
	public static class UserStatus implements Serializable{
		/**
		 * Fixed so serialized UserStatus instances stay readable while the field layout remains
		 * compatible.
		 */
		private static final long serialVersionUID = -2233666615420157807L;
		private String id = "";
		private String dayis = "";
		private String type = "";
		private String time = "";
		private String content = "";
		private String location = "";
		/**
		 * Coordinates are kept as strings and default to empty, not zero.
		 */
		private String lng = "";
		private String lat = "";
		private String task_id = "";
		private String created = "";
		private String doing = "";
		public String getContent() {
			return content;
		}
		public String getCreated() {
			return created==null?"":created;
		}
		public String getDayis() {
			return dayis;
		}
		public String getDoing() {
			return doing;
		}
		public String getId() {
			return id;
		}
		public String getLat() {
			return lat;
		}
		public String getLng() {
			return lng;
		}
		public String getLocation() {
			return location;
		}
		public String getTask_id() {
			return task_id;
		}
		public String getTime() {
			return time;
		}
		public String getType() {
			return type==null?"":type;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public void setCreated(String created) {
			this.created = created;
		}
		public void setDayis(String dayis) {
			this.dayis = dayis;
		}
		public void setDoing(String doing) {
			this.doing = doing;
		}
		public void setId(String id) {
			this.id = id;
		}
		public void setLat(String lat) {
			this.lat = lat;
		}
		public void setLng(String lng) {
			this.lng = lng;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public void setTask_id(String task_id) {
			this.task_id = task_id;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public void setType(String type) {
			this.type = type;
		}
	}
	
	/**
	 * 每日评分
	 *
	 */
	public static class DayScore{
		private String score = "";
		private String day = "";
		public String getDay() {
			return day;
		}
		public String getScore() {
			return score;
		}
		public void setDay(String day) {
			this.day = day;
		}
		public void setScore(String score) {
			this.score = score;
		}
	}
	
	/**
	 * 用户状态原始封装对象
	 *
	 */
	public static class DataWrapper{
		/**
		 * Unlike the string fields, both lists start null, so a response without them makes
		 * getDay_score or getStatu_list return null.
		 */
		private ArrayList<DayScore> day_score;
		private ArrayList<UserStatus> statu_list;
		public ArrayList<DayScore> getDay_score() {
			return day_score;
		}
		public ArrayList<UserStatus> getStatu_list() {
			return statu_list;
		}
		public void setDay_score(ArrayList<DayScore> day_score) {
			this.day_score = day_score;
		}
		public void setStatu_list(ArrayList<UserStatus> statu_list) {
			this.statu_list = statu_list;
		}
	}
	/**
	 * Null until setData is called; callers reach both lists only through this wrapper.
	 */
	private DataWrapper data;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}
	
	
}
