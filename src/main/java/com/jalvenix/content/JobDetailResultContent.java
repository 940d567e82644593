/*
 * Holds the detail of one job, or task, inside a result wrapper, with small value types for its
 * prerequisite tasks and sub-jobs. String fields start as "" and lists start as null, and most
 * string getters turn a null back into "" so callers can compare values without null checks.
 * Status, progress, duration, completion and notice settings are not stored here: each call works
 * them out again from the owners list. Several of them look up the current user through
 * UserSession, so what they return depends on who is signed in when they are called.
 */
package com.jalvenix.content;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.service.GroupDataService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Wraps a single JobDetailContent, which stays null until setData is called.
 */
public class JobDetailResultContent extends BaseContent {
	private JobDetailContent data = null;

	public JobDetailContent getData() {
		return data;
	}

	public void setData(JobDetailContent data) {
		this.data = data;
	}

	/**
	 * Entry type of prev_tasks_info; its status is what isHaveUnfinishAdvanceTask compares against
	 * the completed-task constant.
	 */
	public static class AdvanceJobContent implements Serializable {
		private static final long serialVersionUID = -6242731533887819160L;
		private String id = "";
		private String content = "";
		private String can_view = "";
		private String statu = "";

		/**
		 * A null here reads as "0", not "" as in the other getters; the field starts as "", so "0"
		 * appears only after an explicit setCan_view(null).
		 */
		public String getCan_view() {
			if (can_view == null) {
				return "0";
			}
			return can_view;
		}

		public String getContent() {
			if (content == null) {
				return "";
			}
			return content;
		}

		/**
		 * Unlike the other getters, this one has no null guard and returns null if setId(null) was
		 * called.
		 */
		public String getId() {
			return id;
		}

		public String getStatu() {
			if (statu == null) {
				return "";
			}
			return statu;
		}

		public void setCan_view(String can_view) {
			this.can_view = can_view;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}

	}

	/**
	 * Plain holder whose getters return the stored values as they are, null included; unlike its
	 * sibling types it does not implement Serializable.
	 */
	public static class SubJobContent {
		private String id = "";
		private String content = "";
		private String created = "";
		private String statu = "";

		public String getContent() {
			return content;
		}

		public String getCreated() {
			return created;
		}

		public String getId() {
			return id;
		}

		public String getStatu() {
			return statu;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}
	}

	public static class JobDetailContent extends BaseContent implements
			Serializable {
		private static final long serialVersionUID = 1120944652798147787L;
		private String id = "";
		private String avatar = "";
		private String content = "";
		private String content_rich = "";
		private String created = "";
		private String end_date = "";
		private String start_date = "";
		private String end_minutes = "";
		private String schedule_duration = "";
		private String from_group_id = "";
		private String from_group_name = "";
		private String level = "";
		private String modified = "";
		private String nickname = "";
		private String statu = "";
		private String user_id = "";
		private String is_cycle = "";
		private String cycle_type = "";
		private String cycle_end = "";

		/**
		 * Starts as "group_all" rather than "", so a record that never had setVisible called still
		 * reports that value.
		 */
		private String visible = "group_all";
		private String p2p_another_uid = "";
		private String project_id = "";
		private String project_title = "";
		private String customer_id = "";
		private String complete_desc = "";
		private String complete_templet_info = "";
		private String workplan_id = "";
		private String parent_id = "";
		/**
		 * Read only by isCrossProject, which looks at the project's owner uid list.
		 */
		private ProjectListContent.ProjectItemContent project = null;

		private boolean custom_flag = false;

		/**
		 * The central list for the derived values: findOwner, getJobDoneTemplateId,
		 * getJobDuration, getJobProgress, getNotice_set, isJobComplete and isOwner all read it,
		 * and each treats null the same as an empty list.
		 */
		private ArrayList<GroupInfoContent.GroupUser> owners = null;
		private ArrayList<String> followers = null;
		private ArrayList<GroupChatContent> feeds = null;
		private ArrayList<String> resource = null;
		private ArrayList<String> resource_length = null;
		private ArrayList<GroupFileListContent.GroupFileContent> files = null;

		/**
		 * Both fields hold the same type, so a job can nest its subtasks and its parent.
		 */
		private ArrayList<JobDetailContent> subtasks = null;
		private JobDetailContent parent_task = null;

		private ArrayList<TaskOwnersTimeContent.TaskOwnerTime> task_owner_times = null;

		/**
		 * When this is null, getPrev_tasks_info returns a new empty list that is not stored, so
		 * anything added to that returned list is lost.
		 */
		private ArrayList<AdvanceJobContent> prev_tasks_info = null;

		/**
		 * Scans the owners in order and returns the first one whose user id equals uid. It returns
		 * null when owners is null or no entry matches; getNotice_set and setNotice_set depend on
		 * that null.
		 */
		public GroupInfoContent.GroupUser findOwner(String uid) {
			if (owners != null) {
				for (GroupInfoContent.GroupUser temp : owners) {
					if (temp.getUser_id().equals(uid)) {
						return temp;
					}
				}
			}

			return null;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getComplete_desc() {
			return complete_desc;
		}

		public String getComplete_templet_info() {
			return complete_templet_info;
		}

		public String getContent() {
			if (content == null) {
				return "";
			}
			return content;
		}

		public String getContent_rich() {
			if (content_rich == null) {
				return "";
			}
			return content_rich;
		}

		public String getCreated() {
			return created;
		}

		public String getCustomer_id() {
			if (customer_id == null) {
				return "";
			} else {
				return customer_id;
			}
		}

		public String getCycle_end() {
			if (cycle_end == null) {
				return "";
			}
			return cycle_end;
		}

		public String getCycle_type() {
			if (cycle_type == null) {
				return "";
			}
			return cycle_type;
		}

		public String getEnd_date() {
			if (end_date == null) {
				return "";
			}
			return end_date;
		}

		public String getEnd_minutes() {
			// A null or empty value is reported as the fixed string "999999", so callers always
			// receive a non-empty string.
			if (end_minutes == null || end_minutes.equals("")) {
				return "999999";
			}
			return end_minutes;
		}

		public ArrayList<GroupChatContent> getFeeds() {
			return feeds;
		}

		public ArrayList<GroupFileListContent.GroupFileContent> getFiles() {
			return files;
		}

		public ArrayList<String> getFollowers() {
			return followers;
		}

		public String getFrom_group_id() {
			if (from_group_id == null) {
				return "";
			}

			return from_group_id;
		}

		public String getFrom_group_name() {
			if (from_group_name == null) {
				return "";
			}
			return from_group_name;
		}

		public String getId() {
			if (id == null) {
				return "";
			}
			return id;
		}

		public String getIs_cycle() {
			if (is_cycle == null) {
				return "";
			}
			return is_cycle;
		}

		/**
		 * Returns the current user's completion template id only if the id is non-empty and
		 * GroupDataService can find that template. Otherwise the loop goes on through the
		 * remaining owners and the method ends with null, which isJobDoneFeedback reads as false.
		 */
		public String getJobDoneTemplateId() {
			UserProfile user = UserSession.getCurrentUser();

			if (owners != null && user != null) {
				for (GroupInfoContent.GroupUser temp : owners) {
					if (temp.getUser_id().equals(user.getId())) {
						if (!temp.getComplete_templet_id().equals("")
								&& GroupDataService.getInstance().findCompleteTemplate(
										temp.getComplete_templet_id()) != null) {
							return temp.getComplete_templet_id();
						}
					}
				}
			}

			return null;
		}

		/**
		 * @return 所有负责人的耗时之和除以60, 截断到一位小数
		 */
		public String getJobDuration() {
			// Adds up every owner's duration, and any value that does not parse falls back to 0;
			// for example "30", "45" and "abc" give 75.
			double duration = 0d;
			if (owners != null && !owners.isEmpty()) {
				for (GroupInfoContent.GroupUser user : owners) {
					duration += GroupsHelper.parseDoubleOr(user.getDuration(),
							0d);
				}
			}

			// Divides by 60 and truncates to one decimal place: 75 gives 1.25, which becomes 1.2
			// rather than rounding up to 1.3.
			duration = BigDecimal.valueOf(duration / 60d).setScale(1,
					BigDecimal.ROUND_DOWN).doubleValue();
			String format = "0.0";
			// Locale.US fixes the decimal separator as '.', which the ".0" suffix check below
			// relies on whatever the device locale is.
			DecimalFormat decimalFormat = new DecimalFormat(format,
					DecimalFormatSymbols.getInstance(Locale.US));
			String result = decimalFormat.format(duration);
			// A whole number drops its ".0": a total of 120 gives 2.0, formatted as "2.0" and
			// returned as "2".
			if (result.endsWith(".0")) {
				return result.substring(0, result.length() - 2);
			}
			return result;
		}

		/**
		 * @return 任务的进度,三个人参与的话返回三个人的平均进度
		 */
		public String getJobProgress() {
			// Owner progress values that do not parse count as 0, and an empty or null owner list
			// gives "0".
			int progress = 0;
			if (owners != null && !owners.isEmpty()) {
				for (GroupInfoContent.GroupUser user : owners) {
					progress += GroupsHelper.parseIntOr(user.getProgress(), 0);
				}

				// Integer division truncates the average: progress values 50, 75 and 0 add up to
				// 125, and 125 / 3 gives 41.
				progress /= owners.size();
			}

			return progress + "";
		}

		public String getLevel() {
			if (level == null) {
				return "";
			}
			return level;
		}

		public String getModified() {
			return modified;
		}

		public String getNickname() {
			return nickname;
		}

		/**
		 * The notice settings belong to the current user's owner entry, not to the job. Returns
		 * null when no user is signed in or when that user is not an owner.
		 */
		public ArrayList<String> getNotice_set() {
			UserProfile user = UserSession.getCurrentUser();
			if (user == null) {
				return null;
			}

			GroupInfoContent.GroupUser curUser = findOwner(user.getId());
			if (curUser == null) {
				return null;
			}

			return curUser.getNotice_set();
		}

		public ArrayList<GroupInfoContent.GroupUser> getOwners() {
			return owners;
		}

		/**
		 * 单聊的时候另外一个人的id
		 */
		public String getP2p_another_uid() {
			if (p2p_another_uid == null) {
				return "";
			}
			return p2p_another_uid;
		}

		public String getParent_id() {
			if (parent_id == null) {
				return "";
			}
			return parent_id;
		}

		public JobDetailContent getParent_task() {
			return parent_task;
		}

		public ArrayList<AdvanceJobContent> getPrev_tasks_info() {
			if (prev_tasks_info == null) {
				return new ArrayList<AdvanceJobContent>();
			}
			return prev_tasks_info;
		}

		public ProjectListContent.ProjectItemContent getProject() {
			return project;
		}

		public String getProject_id() {
			if (project_id == null) {
				return "";
			}
			return project_id;
		}

		public String getProject_title() {
			if (project_title == null) {
				return "";
			}
			return project_title;
		}

		public ArrayList<String> getResource() {
			return resource;
		}

		public ArrayList<String> getResource_length() {
			return resource_length;
		}

		public String getSchedule_duration() {
			if (schedule_duration == null) {
				return "";
			} else {
				return schedule_duration;
			}
		}

		public String getStart_date() {
			if (start_date == null) {
				return "";
			}
			return start_date;
		}

		/**
		 * Expiry is checked first, so a job that is both past its end date and fully complete
		 * reports "1-expire". Only when neither derived state applies is the stored statu
		 * returned, and that value is not null-guarded.
		 */
		public String getStatu() {
			if (isJobExired()) {
				return "1-expire";
			}

			if (isJobComplete()) {
				return "3-complete";
			}

			return statu;
		}

		public ArrayList<JobDetailContent> getSubtasks() {
			return subtasks;
		}

		public ArrayList<TaskOwnersTimeContent.TaskOwnerTime> getTask_owner_times() {
			return task_owner_times;
		}

		public String getUser_id() {
			return user_id;
		}

		public String getVisible() {
			if (visible == null) {
				return "";
			} else {
				return visible;
			}
		}

		public String getWorkplan_id() {
			return workplan_id;
		}

		/**
		 * 是否跨项目的任务
		 */
		public boolean isCrossProject() {
			// True only when the attached project lists at least one owner uid and this job has no
			// source group id; a null group id reads as "" and therefore counts as no group.
			if (project != null && project.getOwner_uids() != null
					&& !project.getOwner_uids().isEmpty()) {
				if (getFrom_group_id().equals("")) {
					return true;
				}
			}
			return false;
		}

		public boolean isCustom_flag() {
			return custom_flag;
		}

		/**
		 * Null entries are skipped. An entry whose status is null reads as "" and is compared like
		 * any other non-matching status.
		 */
		public boolean isHaveUnfinishAdvanceTask() {
			if (prev_tasks_info == null || prev_tasks_info.isEmpty()) {
				return false;
			}

			for (AdvanceJobContent job : prev_tasks_info) {
				if (job != null && !job.getStatu().equals(GlobalDefine.TASK_STATU_COMPLETE)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Requires every owner to have status "5-complete"; a null or empty owner list counts as
		 * not complete. The value getStatu then reports is "3-complete".
		 */
		public boolean isJobComplete() {
			if (owners == null || owners.isEmpty()) {
				return false;
			}

			for (GroupInfoContent.GroupUser user : owners) {
				if (!user.getStatu().equals("5-complete")) {
					return false;
				}
			}

			return true;
		}

		public boolean isJobDoneFeedback() {
			return getJobDoneTemplateId() != null;
		}

		/**
		 * A job is expired only when the minutes left until the end date are negative; at exactly
		 * 0 it is not yet expired. An empty end date never expires.
		 */
		public boolean isJobExired() {
			if (getEnd_date().equals("")) {
				return false;
			}

			int minutes = GroupsHelper.getMinutesUntil(getEnd_date());
			if (minutes < 0) {
				return true;
			}

			return false;
		}

		public boolean isJobStart() {
			if (!getStart_date().equals("")) {
				int minutes = GroupsHelper.getMinutesUntil(getStart_date());
				// Uses <= 0, unlike isJobExired, so a start time equal to the current minute
				// already counts as started.
				if (minutes <= 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Unlike findOwner, this skips null entries in the owners list.
		 */
		public boolean isOwner(String uid) {
			if (owners == null || owners.isEmpty()) {
				return false;
			}

			for (GroupInfoContent.GroupUser user : owners) {
				if (user == null) {
					continue;
				}

				if (user.getUser_id().equals(uid)) {
					return true;
				}
			}

			return false;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setComplete_desc(String complete_desc) {
			this.complete_desc = complete_desc;
		}

		public void setComplete_templet_info(String complete_templet_info) {
			this.complete_templet_info = complete_templet_info;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setContent_rich(String content_rich) {
			this.content_rich = content_rich;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public void setCustom_flag(boolean custom_flag) {
			this.custom_flag = custom_flag;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public void setCycle_end(String cycle_end) {
			this.cycle_end = cycle_end;
		}

		public void setCycle_type(String cycle_type) {
			this.cycle_type = cycle_type;
		}

		public void setEnd_date(String end_date) {
			this.end_date = end_date;
		}

		public void setEnd_minutes(String end_minutes) {
			this.end_minutes = end_minutes;
		}

		public void setFeeds(ArrayList<GroupChatContent> feeds) {
			this.feeds = feeds;
		}

		public void setFiles(ArrayList<GroupFileListContent.GroupFileContent> files) {
			this.files = files;
		}

		public void setFollowers(ArrayList<String> followers) {
			this.followers = followers;
		}

		public void setFrom_group_id(String from_group_id) {
			this.from_group_id = from_group_id;
		}

		public void setFrom_group_name(String from_group_name) {
			this.from_group_name = from_group_name;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setIs_cycle(String is_cycle) {
			this.is_cycle = is_cycle;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		/**
		 * Writes into the current user's owner entry rather than into a field of the job. The call
		 * does nothing when no user is signed in or that user is not yet in owners, so setOwners
		 * must come first.
		 */
		public void setNotice_set(ArrayList<String> notice_set) {
			UserProfile user = UserSession.getCurrentUser();
			if (user == null) {
				return;
			}

			GroupInfoContent.GroupUser curUser = findOwner(user.getId());
			if (curUser == null) {
				return;
			}

			curUser.setNotice_set(notice_set);
		}

		/**
		 * Stores the list reference itself; every derived getter reads from it again on each call,
		 * so later changes to the list show up in their results.
		 */
		public void setOwners(ArrayList<GroupInfoContent.GroupUser> owners) {
			this.owners = owners;
		}

		public void setP2p_another_uid(String p2p_another_uid) {
			this.p2p_another_uid = p2p_another_uid;
		}

		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public void setParent_task(JobDetailContent parent_task) {
			this.parent_task = parent_task;
		}

		public void setPrev_tasks_info(ArrayList<AdvanceJobContent> prev_tasks_info) {
			this.prev_tasks_info = prev_tasks_info;
		}

		public void setProject(ProjectListContent.ProjectItemContent project) {
			this.project = project;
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

		public void setResource_length(ArrayList<String> resource_length) {
			this.resource_length = resource_length;
		}

		public void setSchedule_duration(String schedule_duration) {
			this.schedule_duration = schedule_duration;
		}

		public void setStart_date(String start_date) {
			this.start_date = start_date;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}

		public void setSubtasks(ArrayList<JobDetailContent> subtasks) {
			this.subtasks = subtasks;
		}

		public void setTask_owner_times(ArrayList<TaskOwnersTimeContent.TaskOwnerTime> task_owner_times) {
			this.task_owner_times = task_owner_times;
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

	}
}
