/*
 * Models a task list response: a container holding task items plus total and completed counts as
 * strings, and the task item type itself. The item's time and permission helpers read the current
 * time through GroupsHelper, the signed-in user through UserSession, and cached groups and
 * projects through GroupDataService. Each item picks a sort time from its end, its start and the
 * current user's reminder settings. Four comparators order items by those values, and two of them
 * put expired items first. Items cross Android process boundaries through a Parcel in a fixed
 * field order, and the container can reorder its own list in place.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.service.GroupDataService;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

public class JobListContent extends BaseContent implements Serializable
{
	private static final long serialVersionUID = -2959370524107041361L;
	
	/**
	 * Null until set; sortItemByCreateTime works on and returns this same list.
	 */
	private ArrayList<JobItemContent> data = null;
	/**
	 * Counts arrive as strings; their getters return "0" for null or empty.
	 */
	private String total_count = "";
	private String complete_count = "";
	
	/**
	 * Natural order (compareTo) is ascending by the value from getSortValue(false).
	 */
	public static class JobItemContent implements Parcelable, Serializable, Comparable<JobItemContent>
	{

		private static final long serialVersionUID = -8996201917572341647L;
		
		private String id = "";
		private String avatar = "";
		private String content = "";
		private String created = "";
		private String start_date = "";
		private String end_date_normal = "";
		/**
		 * Only stored and read back; every time check in this class uses end_date_normal instead.
		 */
		private String end_date = "";
		private String level = "";
		private String modified = "";
		private String nickname = "";
		private String statu = "";
		private String user_id = "";
		private String from_group_id = "";
		private String is_read = "";
		private String is_cycle = "";
		/**
		 * Starts as "group_all" rather than empty.
		 */
		private String visible = "group_all";
		/**
		 * These lists start empty, not null, so createFromParcel can read straight into them.
		 */
		private ArrayList<String> resource = new ArrayList<String>();
		private ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		private String complete_date = "";
		private ArrayList<String> followers = new ArrayList<String>();
		private ArrayList<String> subtasks_order = new ArrayList<String>();
		/**
		 * files and subtasks start as null, unlike the other lists.
		 */
		private ArrayList<GroupFileContent> files = null;
		private ArrayList<JobDetailContent> subtasks = null;
		private String project_id = "";
		private String workplan_id = "";
		private String project_title = "";
		private String can_view = "";
		
		/**
		 * With time=true the result is GroupsHelper.getMinutesUntil for end_date_normal. With
		 * false it is getClockMinutesUntil for getSortTime(true), which today's reminder may
		 * shift. A missing date maps to Integer.MAX_VALUE, so that item sorts after every dated
		 * one in ascending order.
		 */
		private int getSortValue(boolean time)
		{
			if (time)
			{
				if(getEnd_date_normal().equals(""))
				{
					return Integer.MAX_VALUE;
				}
				else
				{
					return GroupsHelper.getMinutesUntil(this.getEnd_date_normal());
				}
			}
			else
			{
				String create_date = getSortTime(true);
				if(create_date.equals(""))
				{
					return Integer.MAX_VALUE;
				}
				else
				{
					return GroupsHelper.getClockMinutesUntil(create_date, 0);
				}
			}
		}
		
		/**
		 * Same as getSortValue(false), except that the sort time ignores reminders.
		 */
		private int getSortValueNoRemind()
		{
			String create_date = getSortTime(false);
			if(create_date.equals(""))
			{
				return Integer.MAX_VALUE;
			}
			else
			{
				return GroupsHelper.getClockMinutesUntil(create_date, 0);
			}
		}
		
		/**
		 * Checks run in a fixed order. No signed-in user denies, and the creator is allowed. For a
		 * project whose is_crossdep is "true", project ownership alone decides and group roles are
		 * never consulted. Otherwise any nonzero role in the source group's member list allows. A
		 * project that is not cross-department, or is not found in GroupDataService, falls through
		 * to the group check.
		 */
		public boolean checkEditRight()
		{
			UserProfile profile = UserSession.getCurrentUser();
			if(profile==null)
			{
				return false;
			}
			
			if(profile.getId().equals(this.user_id))
			{
				return true;
			}
			
			if(!this.getProject_id().equals(""))
			{
				ProjectItemContent project = GroupDataService.getInstance().findProject(this.project_id);
				if(project!=null)
				{
					if(project.getIs_crossdep().equals("true"))
					{
						if(project.isOwner(profile.getId()))
						{
							return true;
						}
						else
						{
							return false;
						}
					}
				}
			}
			
			// An unknown group, or a user absent from it, leaves role at 0, which denies unless
			// the user is the creator.
			GroupInfo info = GroupDataService.getInstance().findGroupInfo(this.getFrom_group_id());
			int role = 0;
			if(info!=null)
			{
				GroupUser user = info.getUser(profile.getId());
				if(user!=null)
				{
					role = user.getUser_role();
				}
			}
			if(role!=0 || profile.getId().equals(this.getUser_id()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public boolean checkIsOwner()
		{
			UserProfile profile = UserSession.getCurrentUser();
			return profile!=null && profile.getId().equals(this.getUser_id());
		}
		
		/**
		 * Linear scan by user id that returns the first match. It returns null when owners is null
		 * or no entry matches.
		 */
		public GroupUser findOwner(String user_id)
		{
			if(owners!=null)
			{
				Iterator<GroupUser> iter = owners.iterator();
				while(iter.hasNext())
				{
					GroupUser user = iter.next();
					if(user.getUser_id().equals(user_id))
					{
						return user;
					}
				}
			}
			else
			{
				return null;
			}
			return null;
		}
		
		public String getAvatar() {
			return avatar;
		}
		/**
		 * Several getters map null to "" because setters and parcel reads may store null, and
		 * callers compare with equals("") directly.
		 */
		public String getCan_view()
		{
			if(can_view==null)
			{
				return "";
			}
			return can_view;
		}
		public String getComplete_date() {
			if(complete_date==null)
			{
				return "";
			}
			return complete_date;
		}
		public String getContent() {
			return content;
		}
		
		public String getCreated() {
			return created;
		}
		
		public String getEnd_date() {
			return end_date;
		}
		
		public String getEnd_date_normal() {
			if(end_date_normal==null)
			{
				return "";
			}
			return end_date_normal;
		}
		
		public ArrayList<GroupFileContent> getFiles() {
			return files;
		}
		
		public ArrayList<String> getFollowers() {
			return followers;
		}
		
		public String getFrom_group_id() {
			if(from_group_id==null)
			{
				return "";
			}
			return from_group_id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getIs_cycle() {
			if(is_cycle==null)
			{
				return "";
			}
			return is_cycle;
		}
		
		public String getIs_read() {
			return is_read;
		}
		
		/***
		 * 获取自己是否有完成任务反馈的 id
		 */
		public String getJobDoneTemplateId()
		{
			// Returns the current user's complete_templet_id only when it is non-empty and
			// GroupDataService has a form for it. Otherwise the result is null, including when no
			// user is signed in or owners is null.
			UserProfile profile = UserSession.getCurrentUser();
			if(owners==null || profile==null)
			{
				return null;
			}
			Iterator<GroupUser> iter = owners.iterator();
			while (iter.hasNext())
			{
				GroupUser user = iter.next();
				if(user.getUser_id().equals(profile.getId()) && !user.getComplete_templet_id().equals(""))
				{
					if(GroupDataService.getInstance().getCompleteTemplateForm(user.getComplete_templet_id())!=null)
					{
						return user.getComplete_templet_id();
					}
				}
			}
			return null;
		}
		
		public String getLevel()
		{
			return level;
		}

		public String getModified()
		{
			return modified;
		}
		
		public String getNickname()
		{
			return nickname;
		}
		/**
		 * Reminder settings live on each owner entry, so this reads the current user's entry. It
		 * returns null when no user is signed in or that user is not an owner.
		 */
		public ArrayList<String> getNotice_set()
		{
			UserProfile profile = UserSession.getCurrentUser();
			if(profile==null)
			{
				return null;
			}
			
			GroupUser owner = findOwner(profile.getId());
			if(owner==null)
			{
				return null;
			}
			else
			{
				return owner.getNotice_set();
			}
		}
		
		public ArrayList<GroupUser> getOwners() {
			return owners;
		}
		
		public String getProject_id() {
			if(project_id==null)
			{
				return "";
			}
			return project_id;
		}
		public String getProject_title() {
			return project_title;
		}
		
		/**
		 *  获取提醒时间
		 * @param remindDay 提前分钟数
		 * @return 提醒时间
		 */
		public String getRemindTime(int remindDay)
		{
			// Falls back to end_date_normal when there is no start. The date is parsed as
			// "yyyy-MM-dd HH:mm", moved back remindDay minutes and formatted the same way. A start
			// of 09:30 with remindDay 45 gives 08:45 the same day, and 00:20 with 30 gives 23:50
			// the day before. Any value the pattern cannot parse, including two empty dates,
			// yields "".
			String start = getStart_date();
			if(start.equals(""))
			{
				start = getEnd_date_normal();
			}
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try
			{
				Date compare = simpleDateFormat.parse(start);
				GregorianCalendar calender = new GregorianCalendar();
				calender.setTime(compare);
				calender.add(GregorianCalendar.MINUTE, -remindDay);
				
				return simpleDateFormat.format(calender.getTime());
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
				return "";
			}
		}
		
		public ArrayList<String> getResource() {
			return resource;
		}
		
		/**
		 * Expired items sort by their end. Otherwise precedence runs: start moved back by the
		 * reminder minutes, then plain start, then end moved back by the reminder (getRemindTime
		 * falls back to end), then plain end, which may be "". With remind false the reminder
		 * counts as absent. Example: start 10:00 with today's reminder "30" gives 09:30.
		 */
		public String getSortTime(boolean remind)
		{
			if(this.isJobExired())
			{
				return this.getEnd_date_normal();
			}
			else 
			{
				String start = getStart_date();
				String remindTime = remind?this.getTodayVaildRemindTime():"";
				if(!remindTime.equals("") && !start.equals(""))
				{
					return this.getRemindTime(GroupsHelper.parseIntOr(remindTime, 0));
				}
				else if(!start.equals(""))
				{
					return start;
				}
				else if(!remindTime.equals(""))
				{
					return this.getRemindTime(GroupsHelper.parseIntOr(remindTime, 0));
				}
				else
				{
					return this.getEnd_date_normal();
				}
			}
		}
		
		public String getStart_date() {
			if(start_date == null)
			{
				return "";
			}
			return start_date;
		}
		
		/**
		 * Derived states override the stored statu. Expiry is checked first, so an item whose
		 * owners have all completed still reports "1-expire" once it is past its end.
		 */
		public String getStatu()
		{
			if(this.isJobExired())
			{
				return "1-expire";
			}
			else if(this.isJobComplete())
			{
				return "3-complete";
			}
			return statu;
		}
		
		public ArrayList<JobDetailContent> getSubtasks() {
			return subtasks;
		}
		
		public ArrayList<String> getSubtasks_order() {
			return subtasks_order;
		}
		
		/**
		 * Walks the current user's reminder list from last to first, skipping entries that parse
		 * to 0 or fail to parse (-1). The reference time is the start, or the end when there is no
		 * start. The method returns the first raw entry for which GroupsHelper reports 0 remaining
		 * days and a non-negative clock-minute count for that time offset by minus the entry. It
		 * returns "" when the user has no list, the item has neither date, or no entry qualifies.
		 */
		public String getTodayVaildRemindTime()
		{
			ArrayList<String> notice = getNotice_set();
			if(notice==null || (this.getEnd_date_normal().equals("") && this.getStart_date().equals("")))
			{
				return "";
			}
			
			for (int i = getNotice_set().size() - 1; i >= 0; i--)
			{
				int time = GroupsHelper.parseIntOr(getNotice_set().get(i), -1);
				if(time==-1 || time==0)
				{
					continue;
				}
				
				String end = this.getStart_date().equals("")?this.getEnd_date_normal():this.getStart_date();
				
				int day = GroupsHelper.getRemainDays(end, -time);
				int minute = GroupsHelper.getClockMinutesUntil(end, -time);
				
				if(day==0 && minute>=0)
				{
					return getNotice_set().get(i);
				}
			}
			
			return "";
		}
		
		public String getUser_id() {
			return user_id;
		}
		
		public String getVisible() {
			return visible;
		}
		
		public String getWorkplan_id() {
			return workplan_id;
		}
		
		/**
		 * 是否为创建者
		 */
		public boolean isCreator(String userid)
		{
			if(user_id.equals(userid))
			{
				return true;
			}
			return false;
		}
		
		/**
		 * 任务结束日期是否为当天，并且是结束点的
		 */
		public boolean isJobAtEndtime()
		{
			// True only when GroupsHelper gives 0 remaining days and 0 clock minutes for
			// end_date_normal. An empty end is never at end time.
			if(this.getEnd_date_normal().equals(""))
			{
				return false;
			}
			
			int day = GroupsHelper.getRemainDays(this.getEnd_date_normal(), 0);
			int minute = GroupsHelper.getClockMinutesUntil(this.getEnd_date_normal(), 0);
			
			if(day==0 && minute==0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public boolean isJobComplete()
		{
			// With no owners an item never counts as complete; otherwise every owner must have
			// statu "5-complete".
			if(owners==null || this.owners.isEmpty())
			{
				return false;
			}
			Iterator<GroupUser> iter = owners.iterator();
			while(iter.hasNext())
			{
				GroupUser user = iter.next();
				if(!user.getStatu().equals("5-complete"))
				{
					return false;
				}
			}
			return true;
		}
	
		/**
		 * 是否完成反馈
		 */
		public boolean isJobDoneFeedback()
		{
			return getJobDoneTemplateId()!=null;
		}
		
		/**
		 * 任务结束时间是否是当天 并且不为空 
		 */
		public boolean isJobEndToday()
		{
			try
			{
				if(!getEnd_date_normal().equals(""))
				{
					// Compares at day granularity in the device's default time zone using date4j.
					// Any exception, such as a value date4j cannot read as a date, is printed and
					// gives false.
					DateTime today = DateTime.today(TimeZone.getDefault());
					DateTime end = new DateTime(getEnd_date_normal());
					if(today.numDaysFrom(end)==0)
					{
						return true;
					}
				}
				
				return false;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * 结束时间是否不为空，并且当前时间已经超出结束时间 
		 */
		public boolean isJobExired()
		{
			if(getEnd_date_normal().equals(""))
			{
				return false;
			}
			
			// Expired means GroupsHelper.getMinutesUntil is negative. An item without an end never
			// expires.
			int remain = GroupsHelper.getMinutesUntil(getEnd_date_normal());
			if(remain<0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		/**
		 * 开始时间不为空，并且当前时间已经超出开始时间 
		 */
		public boolean isJobStart()
		{
			
			if(getStart_date().equals(""))
			{
				return false;
			}
			
			int minute_since = GroupsHelper.getMinutesUntil(getStart_date());
			// A result of exactly 0 counts as started.
			if(minute_since<=0)
			{
				return true;
			}
			return false;
		}
		
		/**
		 * 任务开始时间是否是当天 并且不为空 
		 */
		public boolean isJobStartToday()
		{
			try
			{
				if(!getStart_date().equals(""))
				{
					DateTime today = DateTime.today(TimeZone.getDefault());
					// The same day test as isJobEndToday, applied to the start.
					DateTime end = new DateTime(getStart_date());
					if(today.numDaysFrom(end)==0)
					{
						return true;
					}
				}
				
				return false;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * 是否包含由我添加的其他协作人
		 */
		public boolean isMyAddOwnerJob()
		{
			UserProfile profile = UserSession.getCurrentUser();
			if(owners==null || profile==null)
			{
				return false;
			}
			Iterator<GroupUser> iter = owners.iterator();
			while (iter.hasNext())
			{
				GroupUser user = iter.next();
				// Looks for an owner other than the current user whose who_add is the current
				// user's id.
				if(!user.getUser_id().equals(profile.getId()) && user.getWho_add().equals(profile.getId()))
				{
					return true;
				}
			}
			
			return false;
		}

		/**
		 * 返回开始时间和结束时间是否为同一天
		 * @return 当开始时间或结束时间其中一个为空时，返回 false
		 */
		public boolean isStartEndSameday()
		{
			if(getStart_date().equals(""))
			{
				return false;
			}
			if(getEnd_date_normal().equals(""))
			{
				return false;
			}
			
			try
			{
				// Both dates are required, and the comparison ignores time of day.
				DateTime start = new DateTime(getStart_date());
				DateTime end = new DateTime(getEnd_date_normal());
				if(start.isSameDayAs(end))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		public boolean isUserFinish(String user_id)
		{
			// A user who is not an owner counts as finished, so only owners with another statu
			// return false.
			GroupUser user = findOwner(user_id);
			if(user==null)
			{
				return true;
			}
			if(user.getStatu().equals("5-complete"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		public void setCan_view(String can_view)
		{
			this.can_view = can_view;
		}
		public void setComplete_date(String complete_date) {
			this.complete_date = complete_date;
		}
		
		public void setContent(String content) {
			this.content = content;
		}
		
		public void setCreated(String created) {
			this.created = created;
		}
		
		public void setEnd_date(String end_date) {
			this.end_date = end_date;
		}
		
		public void setEnd_date_normal(String end_normal) {
			this.end_date_normal = end_normal;
		}
		
		public void setFiles(ArrayList<GroupFileContent> files) {
			this.files = files;
		}
		
		public void setFollowers(ArrayList<String> followers) {
			this.followers = followers;
		}
		
		public void setFrom_group_id(String from_group_id) {
			this.from_group_id = from_group_id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public void setIs_cycle(String is_cycle) {
			this.is_cycle = is_cycle;
		}
		
		public void setIs_read(String is_read) {
			this.is_read = is_read;
		}
		
		public void setLevel(String level) {
			this.level = level;
		}

		public void setModified(String modified)
		{
			this.modified = modified;
		}
		
		public void setNickname(String nickname)
		{
			this.nickname = nickname;
		}
		public void setNotice_set(ArrayList<String> notice)
		{
			UserProfile profile = UserSession.getCurrentUser();
			if(profile==null)
			{
				return;
			}
			
			GroupUser owner = findOwner(profile.getId());
			if(owner==null)
			{
				return;
			}
			else
			{
				owner.setNotice_set(notice);
			}
		}
		
		public void setOwners(ArrayList<GroupUser> owners) {
			this.owners = owners;
		}
		
		public void setProject_id(String project_id) {
			this.project_id = project_id;
		}
		public void setProject_title(String project_title) {
			this.project_title = project_title;
		}
		
		public void setResource(ArrayList<String> resource) {
			this.resource = resource;
		}
		
		public void setStart_date(String start_date) {
			this.start_date = start_date;
		}
		
		public void setStatu(String statu)
		{
			this.statu = statu;
		}
		public void setSubtasks(ArrayList<JobDetailContent> subtasks) {
			this.subtasks = subtasks;
		}
		
		public void setSubtasks_order(ArrayList<String> subtasks_order) {
			this.subtasks_order = subtasks_order;
		}
		
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		
		public void setVisible(String visible) {
			this.visible = visible;
		}
		public void setWorkplan_id(String workplan_id) {
			this.workplan_id = workplan_id;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// Write order here and read order in createFromParcel must match exactly, one read per
			// write. A new field has to be added at the same position in both.
			dest.writeString(id);
			dest.writeString(avatar);
			dest.writeString(content);
			dest.writeString(created);
			dest.writeString(start_date);
			dest.writeString(end_date_normal);
			dest.writeString(level);
			dest.writeString(modified);
			dest.writeString(nickname);
			dest.writeString(statu);
			dest.writeString(user_id);
			dest.writeString(from_group_id);
			dest.writeString(is_read);
			dest.writeString(is_cycle);
			dest.writeStringList(resource);
			dest.writeTypedList(owners);
			dest.writeString(complete_date);
			dest.writeStringList(followers);
			dest.writeStringList(subtasks_order);
			dest.writeTypedList(files);
		}
		
		public static final Parcelable.Creator<JobItemContent> CREATOR = new Parcelable.Creator<JobItemContent>()
		{
			@Override
			public JobItemContent createFromParcel(Parcel in)
			{
				JobItemContent info = new JobItemContent();
				info.setId(in.readString());
				info.setAvatar(in.readString());
				info.setContent(in.readString());
				info.setCreated(in.readString());
				info.setStart_date(in.readString());
				info.setEnd_date_normal(in.readString());
				info.setLevel(in.readString());
				info.setModified(in.readString());
				info.setNickname(in.readString());
				info.setStatu(in.readString());
				info.setUser_id(in.readString());
				info.setFrom_group_id(in.readString());
				info.setIs_read(in.readString());
				info.setIs_cycle(in.readString());
				// These read into the lists built by the field initializers.
				in.readStringList(info.getResource());
				in.readTypedList(info.getOwners(), GroupUser.CREATOR);
				info.setComplete_date(in.readString());
				in.readStringList(info.getFollowers());
				in.readStringList(info.getSubtasks_order());
				// files defaults to null, so a list is created before reading into it.
				info.setFiles(new ArrayList<GroupFileContent>());
				in.readTypedList(info.getFiles(), GroupFileContent.CREATOR);
				return info;
			}

			@Override
			public JobItemContent[] newArray(int size)
			{
				return new JobItemContent[size];
			}
		};

		@Override
		public int compareTo(JobItemContent another)
		{
			// Sort values are recomputed from the current time on every call. Equal values return
			// 0; otherwise the result is 1 or -1, giving ascending order.
			int this_value = getSortValue(false);
			int another_value = another.getSortValue(false);
			if(this_value==another_value)
			{
				return 0;
			}
			else
			{
				return this_value>another_value?1:-1;
			}
		}
	}
	
	public static class JobSortCompartor implements Comparator<JobItemContent>
	{
		/**
		 * 排序规则  
		 * 1、先判断任务是否过期，过期的在前，未过期的在后
		 * 2、均未过期的，按排序时间比较
		 * 3、均过期的，按结束时间比较
		 */
		@Override
		public int compare(JobItemContent lhs, JobItemContent rhs)
		{
			// Unexpired items compare by getSortValue(false), which includes today's reminder
			// shift. Expired items compare by GroupsHelper.getClockMinutesUntil on
			// end_date_normal. Both are ascending: with values 120 and 45 this returns 1 and the
			// right item comes first.
			boolean lExpireJob = lhs.isJobExired();
			boolean rExpireJob = rhs.isJobExired();
			
			if(lExpireJob && !rExpireJob)
			{
				return -1;
			}
			else if(!lExpireJob && rExpireJob)
			{
				return 1;
			}
			else
			{
				int l_value ;
				int r_value ;
				if(!lExpireJob && !rExpireJob)
				{
					l_value = lhs.getSortValue(false);
					r_value = rhs.getSortValue(false);
				}
				else if(lExpireJob && rExpireJob)
				{
					l_value = GroupsHelper.getClockMinutesUntil(lhs.getEnd_date_normal(), 0);
					r_value = GroupsHelper.getClockMinutesUntil(rhs.getEnd_date_normal(), 0);
				}
				else
				{
					l_value = 0;
					r_value = 0;
				}
				
				if(l_value==r_value)
				{
					return 0;
				}
				else
				{
					return l_value>r_value?1:-1;
				}
			}
		}
	}
	
	public static class JobSortNoRemindCompartor implements Comparator<JobItemContent>
	{
		/**
		 * 排序规则  剔除提醒时间
		 * 1、先判断任务是否过期，过期的在前，未过期的在后
		 * 2、均未过期的，按不含提醒的排序时间比较
		 * 3、均过期的，按结束时间比较
		 */
		@Override
		public int compare(JobItemContent lhs, JobItemContent rhs)
		{
			boolean lExpireJob = lhs.isJobExired();
			boolean rExpireJob = rhs.isJobExired();
			
			if(lExpireJob && !rExpireJob)
			{
				return -1;
			}
			else if(!lExpireJob && rExpireJob)
			{
				return 1;
			}
			else
			{
				int l_value ;
				int r_value ;
				if(!lExpireJob && !rExpireJob)
				{
					// This is the only difference from JobSortCompartor: reminder shifts are
					// ignored for unexpired items.
					l_value = lhs.getSortValueNoRemind();
					r_value = rhs.getSortValueNoRemind();
				}
				else if(lExpireJob && rExpireJob)
				{
					l_value = GroupsHelper.getClockMinutesUntil(lhs.getEnd_date_normal(), 0);
					r_value = GroupsHelper.getClockMinutesUntil(rhs.getEnd_date_normal(), 0);
				}
				else
				{
					l_value = 0;
					r_value = 0;
				}
				
				if(l_value==r_value)
				{
					return 0;
				}
				else
				{
					return l_value>r_value?1:-1;
				}
			}
		}
	}
	
	public static class JobEndCompartor implements Comparator<JobItemContent>
	{

		@Override
		public int compare(JobItemContent lhs, JobItemContent rhs)
		{
			// Ascending by getSortValue(true), with no separate handling of expiry. Items without
			// an end get Integer.MAX_VALUE and go last.
			int l_value = lhs.getSortValue(true);
			int r_value = rhs.getSortValue(true);
			
			if(l_value==r_value)
			{
				return 0 ;
			}
			else
			{
				return l_value>r_value?1:-1;
			}
		}
		
	}
	
	public static class JobSortCreateCompartor implements Comparator<JobItemContent>
	{

		@Override
		public int compare(JobItemContent lhs, JobItemContent rhs)
		{
			// Order is reversed compared with the other comparators: the larger
			// getClockMinutesUntil value for created comes first (returns -1).
			int l_value = GroupsHelper.getClockMinutesUntil(lhs.getCreated(), 0);
			int r_value = GroupsHelper.getClockMinutesUntil(rhs.getCreated(), 0);
			
			if(l_value==r_value)
			{
				return 0;
			}
			else
			{
				return l_value>r_value?-1:1;
			}
		}
		
	}
	
	public ArrayList<JobItemContent> getData()
	{
		return data;
	}
	
	public String getTotal_count()
	{
		// Null or empty becomes "0" so callers can parse the count.
		if(total_count==null || total_count.equals(""))
		{
			return "0";
		}
		return total_count;
	}
	public String getComplete_count() {
		if(complete_count==null || complete_count.equals(""))
		{
			return "0";
		}
		return complete_count;
	}
	public void setComplete_count(String complete_count) {
		this.complete_count = complete_count;
	}
	public void setData(ArrayList<JobItemContent> data)
	{
		this.data = data;
	}
	public void setTotal_count(String total_count)
	{
		this.total_count = total_count;
	}
	
	/**
	 * 排序
	 */
	public ArrayList<JobItemContent> sortItemByCreateTime()
	{
		ArrayList<JobItemContent> result = new ArrayList<JobItemContent>();
		ArrayList<JobItemContent> data = getData();
		// null is returned as is, and a list of zero or one items needs no sorting.
		if(data==null || data.size()<=1)
		{
			return data;
		}
		
		// Exchange sort in place on the stored list, ordered by compareTo (getSortValue(false)),
		// not by created. Whenever item i compares as -1 against a later item j they swap, so
		// position i ends with the largest value and the order is descending. Example: [5, 9, 2]
		// becomes [9, 5, 2] at i=0, and i=1 keeps 5 before 2.
		JobItemContent temp;
	    for (int i = 0; i < data.size()-1; i++) 
	    {
	        for (int j = i + 1; j < data.size(); j++)
	        {
	        	int compare = data.get(i).compareTo(data.get(j));
	        	if(compare==-1)
	        	{
	        		temp = data.get(i);
	        		data.set(i, data.get(j));
	        		data.set(j, temp);
	        	}
	        }
	    }
		
		return data;
	}
}
