/*
 * Models a list response of check-in records. Each record is a serializable CheckinItemContent
 * with string fields for ids, type, time, content, location, coordinates, Wi-Fi, device and
 * attendance-rule details, plus an attached file and a Wi-Fi setting object. Most string fields
 * start empty, while file, wifi and file_id start null. Only the type, time, wifi_name and remark
 * getters map null to ""; the rest return fields as stored, and isForce turns the is_force string
 * flag into a boolean.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckinListContent extends BaseContent{

	private ArrayList<CheckinItemContent> data = null;

	
	public static class CheckinItemContent implements Serializable
	{
		/**
		 * Keeps the serialized form stable when fields are added. Changing this value makes
		 * records serialized earlier fail to deserialize with InvalidClassException.
		 */
		private static final long serialVersionUID = 7255474763051979415L;
		/**
		 * "_id": 签到ID;
		 * "company_id": 企业ID;
		 * "user_id": 用户ID;
		 * "type": 签到类型;
		 * "upload_type": 上传类型;
		 * "time": 签到时间;
		 * "content": 签到内容;
		 * "location": 位置;
		 * "nickname": 昵称;
		 * "lat": 纬度;
		 * "lng": 经度;
		 * "wifi_name": wifi连接名称;
		 * "wifi_mac": wifi mac地址;
		 * "file": 如果有文件
		 */
		
		/*
			device_no	String	设备号
			is_force	String	是否绑定了考勤设置；1=是，0=否
			rule_time	String	当前签到规则的签到时间设置
			rule_index	String	当前签到所属于的签到规则中的顺序
			rule_duty_num	String	当前签到所属于的签到规则中的设置的签到次数
			today_duty_rank	String	当前签到员工是当天第几个到岗的
			keep_normal_day	String	连续正常签到天数
		 */
		private String _id = "";
		private String company_id = "";
		private String user_id = "";
		private String type = "";
		private String upload_type = "";
		private String time = "";
		private String content = "";
		private String location = "";
		
		private String nickname = "";
		
		private String lat = "";
		private String lng = "";
		
		private String wifi_name = "";
		private String wifi_mac = "";
		
		private FileItemContent file = null;
		private String remark = "";
		
		/**
		 * Reuses the Wi-Fi setting type from CheckinSettingContent; it stays null until set, and
		 * its getter does no null mapping.
		 */
		private CheckinSettingContent.WifiContent wifi = null;
		
		/**
		 * Unlike its neighbours, file_id starts null rather than empty, so getFile_id can return
		 * null on a fresh item.
		 */
		private String file_id = null;
		
		private String device_name = "";
		private String device_no = "";
		
		private String is_force = "";
		private String rule_time = "";
		private String rule_index = "";
		
		private String rule_duty_num = "";
		private String today_duty_rank = "";
		
		private String keep_normal_day = "";
		
		/**
		 * String constants matching the string type field. A comparison such as
		 * getType().equals(CHECK_IN_TYPE_ON_DUTY) never hits null, because getType maps null to
		 * "".
		 */
		public static final String CHECK_IN_TYPE_ON_DUTY = "1";      // 上班，考勤类型值
		public static final String CHECK_IN_TYPE_OFF_DUTY = "2";     // 下班，考勤类型值
		
		public String getCompany_id() {
			return company_id;
		}
		public String getUser_id() {
			return user_id;
		}
		/**
		 * Null maps to "", so a caller can call equals on the result without a null check. An
		 * unset type also returns "" because of its initializer.
		 */
		public String getType() {
			return type == null?"":type;
		}
		public String getUpload_type() {
			return upload_type;
		}
		/**
		 * Same null-to-"" mapping as getType, so an unset or nulled time reads as an empty string.
		 */
		public String getTime() {
			return time == null?"":time;
		}
		public String getContent() {
			return content;
		}
		public String getLocation() {
			return location;
		}
		public String getNickname() {
			return nickname;
		}
		public String getLat() {
			return lat;
		}
		public String getLng() {
			return lng;
		}
		public String getWifi_name() {
			return wifi_name == null?"":wifi_name;
		}
		public String getWifi_mac() {
			return wifi_mac;
		}
		public FileItemContent getFile() {
			return file;
		}
		public void setCompany_id(String company_id) {
			this.company_id = company_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public void setType(String type) {
			this.type = type;
		}
		public void setUpload_type(String upload_type) {
			this.upload_type = upload_type;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public void setLat(String lat) {
			this.lat = lat;
		}
		public void setLng(String lng) {
			this.lng = lng;
		}
		public void setWifi_name(String wifi_name) {
			this.wifi_name = wifi_name;
		}
		public void setWifi_mac(String wifi_mac) {
			this.wifi_mac = wifi_mac;
		}
		public void setFile(FileItemContent file) {
			this.file = file;
		}
		public CheckinItemContent() {
		}
		
		
		public String get_id() {
			return _id;
		}
		/**
		 * The parameter is named id, not _id, so no this qualifier is needed to reach the field.
		 */
		public void set_id(String id) {
			_id = id;
		}
		public String getRemark() {
			return remark == null?"":remark;
		}
		public void setRemark(String remark) {
			this.remark = remark;
		}
		
		public CheckinSettingContent.WifiContent getWifi() {
			return wifi;
		}
		public void setWifi(CheckinSettingContent.WifiContent wifi) {
			this.wifi = wifi;
		}
		public String getFile_id() {
			return file_id;
		}
		public void setFile_id(String file_id) {
			this.file_id = file_id;
		}
		public String getDevice_name() {
			return device_name;
		}
		public String getDevice_no() {
			return device_no;
		}
		public void setDevice_name(String device_name) {
			this.device_name = device_name;
		}
		public void setDevice_no(String device_no) {
			this.device_no = device_no;
		}
		
		public String getIs_force() {
			return is_force;
		}
		public String getRule_time() {
			return rule_time;
		}
		public String getRule_index() {
			return rule_index;
		}
		
		public void setIs_force(String is_force) {
			this.is_force = is_force;
		}
		public void setRule_time(String rule_time) {
			this.rule_time = rule_time;
		}
		public void setRule_index(String rule_index) {
			this.rule_index = rule_index;
		}
		
		public String getRule_duty_num() {
			return rule_duty_num;
		}
		public String getToday_duty_rank() {
			return today_duty_rank;
		}
		public void setRule_duty_num(String rule_duty_num) {
			this.rule_duty_num = rule_duty_num;
		}
		public void setToday_duty_rank(String today_duty_rank) {
			this.today_duty_rank = today_duty_rank;
		}
		
		public String getKeep_normal_day() {
			return keep_normal_day;
		}
		public void setKeep_normal_day(String keep_normal_day) {
			this.keep_normal_day = keep_normal_day;
		}
		
		/**
		 * Only the exact string "1" counts as true; "0", "", null or any other value yields false.
		 * The null check runs first, so equals is never called on null.
		 */
		public boolean isForce()
		{
			return is_force != null && is_force.equals("1");
		}
		
		
	}


	/**
	 * data starts null, so getData returns null until setData is called. To callers, a missing
	 * list and an empty list are therefore different results.
	 */
	public CheckinListContent() {
	}
	
	public ArrayList<CheckinItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CheckinItemContent> data) {
		this.data = data;
	}
	
}
