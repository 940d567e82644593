package com.jalvenix.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GlobalNotifyTask;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProjectListTask;
import com.jalvenix.base.TaskScheduler;
import com.jalvenix.base.UserGroupListTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AllWorkRecordCountContent;
import com.jalvenix.content.AnalyseSummaryContent;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CompanyNewMsgContent;
import com.jalvenix.content.CompanySyncChatContent;
import com.jalvenix.content.CompanySyncContent;
import com.jalvenix.content.CrmCompanyListContent;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.HistoryChatListContentEx;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.SettingApplicationListContent.ApproverItemContent;
import com.jalvenix.content.SettingApplicationListContent.ApproverListContent;
import com.jalvenix.content.ShenpiConfigItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.SslChatListContent;
import com.jalvenix.content.TableFeedItemContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.CodeQueryTask;
import com.jalvenix.task.CrmConfigTask;
import com.jalvenix.task.FileGroupSyncTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.tcp.TcpClient;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.LocalSearch;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Local data of the signed-in company: the department tree and its users, the temporary and p2p
 * groups, projects, customers, CRM companies, the application config, tasks, chats and the notice
 * markers. It is filled by the company sync and the list requests, kept for the next start in the
 * user and company prefs (AppSettingsStore.putUserCompanyString), and answers the lookups of every
 * screen. The chat connection (TcpClient) is started and fed from here.
 */
public class GroupDataService
{
	private static final String TAG = "GroupDataService";

	/** SOCKET_CONNECT_NONE, _START, _OK, _FIAL or _NONE_FAIL; read by screens to show the state. */
	public static String connectState = "SOCKET_CONNECT_NONE";
	/** The msg_latest_time of the last company sync. */
	public static String serverTime = "";

	private static final String STORE_PREFIX = "group_data_";
	private static final String CRM_GROUP_ID = "crm";
	private static final int MAX_RECENT_CHATS = 50;
	private static final int MAX_RECENT_ITEMS = 10;
	private static final int MAX_IMAGES = 9;
	private static final long RETRY_DELAY = 10 * 1000;

	private static GroupDataService instance;

	private String userId = null;
	private String companyId = null;

	private GroupInfo companyGroupInfo = null;
	private ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>();
	private HashMap<String, GroupUser> userCache = new HashMap<String, GroupUser>();
	private ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
	private ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
	private ArrayList<CrmCompanyItemContent> crmCompanies = new ArrayList<CrmCompanyItemContent>();
	private ApplicationConfigContent applicationConfig = null;
	private ArrayList<HistoryChatListContentEx> historyChats = new ArrayList<HistoryChatListContentEx>();
	private HashMap<String, ArrayList<GroupChatContent>> groupChats = new HashMap<String, ArrayList<GroupChatContent>>();
	private LinkedHashMap<String, String> notices = new LinkedHashMap<String, String>();
	private HashMap<String, ArrayList<String>> pendingItems = new HashMap<String, ArrayList<String>>();
	private ArrayList<String> needHandles = new ArrayList<String>();
	private HashMap<String, String> cachedStrings = new HashMap<String, String>();
	private HashMap<String, Object> recentItems = new LinkedHashMap<String, Object>();
	private ArrayList<String> searchHistory = new ArrayList<String>();
	private ArrayList<String> newMsgCompanyIds = new ArrayList<String>();

	private ArrayList<JobItemContent> todayJobs = new ArrayList<JobItemContent>();
	private ArrayList<JobItemContent> followedJobs = new ArrayList<JobItemContent>();
	private ArrayList<JobItemContent> calendarJobs = new ArrayList<JobItemContent>();
	private int completedCount = 0;

	private WorksInOneDayContent todayWorks = null;
	private CheckinListContent.CheckinItemContent checkinItem = null;
	private AllWorkRecordCountContent workRecordCount = null;
	private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<SaleStepContent.SaleStep>();
	private ArrayList<String> customerSources = new ArrayList<String>();
	private ArrayList<String> customerStatuses = new ArrayList<String>();
	private ArrayList<ShenpiConfigItemContent> shenpiConfigItems = new ArrayList<ShenpiConfigItemContent>();
	private ArrayList<ShenpiCustomItemContent> customerCustomItems = new ArrayList<ShenpiCustomItemContent>();
	private ArrayList<ShenpiCustomItemContent> projectCustomItems = new ArrayList<ShenpiCustomItemContent>();
	private ArrayList<ApproverListContent> approverList = new ArrayList<ApproverListContent>();
	private String applicationSettingId = "";
	private ArrayList<ApplicationConfigItem> commonApps = null;
	private VisitFileGroupListContent visitFileGroupList = null;
	private int crmFolderUnreadCount = 0;
	private String birthdayIgnoreDate = "";
	private String ignoredWorkId = "";
	private int demonstrationStep = 0;

	private GroupInfo currentGroup = null;
	private TcpClient tcpClient = null;
	private boolean syncListening = false;
	private ArrayList<GroupChatContent> pendingSends = new ArrayList<GroupChatContent>();

	public static synchronized GroupDataService getInstance()
	{
		if (instance == null)
		{
			instance = new GroupDataService();
		}
		return instance;
	}

	/**
	 * Called back by loadAppConfig once the application config has been fetched (or failed, with
	 * the config held before).
	 */
	public interface ConfigCallback
	{
		public void onConfigLoaded(ApplicationConfigContent content);
	}

	// ------------------------------------------------------------------ storage

	private void store(String name, Object value)
	{
		AppSettingsStore.putUserCompanyString(STORE_PREFIX + name, value == null ? null : JSON.toJSONString(value));
	}

	private <T> T restore(String name, Class<T> type)
	{
		String json = AppSettingsStore.getUserCompanyString(STORE_PREFIX + name);
		if (json == null || json.equals(""))
			return null;
		try {
			return JSON.parseObject(json, type);
		} catch (Exception e) {
			Log.w(TAG, "unreadable " + name, e);
			return null;
		}
	}

	private <T> ArrayList<T> restoreList(String name, Class<T> type)
	{
		ArrayList<T> list = new ArrayList<T>();
		String json = AppSettingsStore.getUserCompanyString(STORE_PREFIX + name);
		if (json == null || json.equals(""))
			return list;
		try {
			List<T> items = JSON.parseArray(json, type);
			if (items != null)
				list.addAll(items);
		} catch (Exception e) {
			Log.w(TAG, "unreadable " + name, e);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private void loadAll()
	{
		companyGroupInfo = restore("company_tree", GroupInfo.class);
		groupList = restoreList("groups", GroupInfo.class);
		projects = restoreList("projects", ProjectItemContent.class);
		customers = restoreList("customers", CustomerItemContent.class);
		crmCompanies = restoreList("crm_companies", CrmCompanyItemContent.class);
		applicationConfig = AppSettingsStore.loadAppConfig();
		historyChats = restoreList("history_chats", HistoryChatListContentEx.class);
		groupChats.clear();
		notices = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> storedNotices = restore("notices", LinkedHashMap.class);
		if (storedNotices != null)
			notices.putAll(storedNotices);
		pendingItems.clear();
		for (TableFeedItemContent item : restoreList("pending_items", TableFeedItemContent.class))
			pendingItems.put(item.getModule(), item.getIds());
		needHandles = restoreList("need_handles", String.class);
		cachedStrings = new HashMap<String, String>();
		HashMap<String, String> storedStrings = restore("cached_strings", HashMap.class);
		if (storedStrings != null)
			cachedStrings.putAll(storedStrings);
		searchHistory = restoreList("search_history", String.class);
		todayJobs = restoreList("today_jobs", JobItemContent.class);
		followedJobs = restoreList("followed_jobs", JobItemContent.class);
		calendarJobs = restoreList("calendar_jobs", JobItemContent.class);
		Integer count = restore("completed_count", Integer.class);
		completedCount = count == null ? 0 : count;
		todayWorks = restore("today_works", WorksInOneDayContent.class);
		checkinItem = restore("checkin_item", CheckinListContent.CheckinItemContent.class);
		workRecordCount = restore("work_record_count", AllWorkRecordCountContent.class);
		saleSteps = restoreList("sale_steps", SaleStepContent.SaleStep.class);
		customerSources = restoreList("customer_sources", String.class);
		customerStatuses = restoreList("customer_statuses", String.class);
		shenpiConfigItems = restoreList("shenpi_configs", ShenpiConfigItemContent.class);
		customerCustomItems = restoreList("customer_custom_items", ShenpiCustomItemContent.class);
		projectCustomItems = restoreList("project_custom_items", ShenpiCustomItemContent.class);
		approverList = restoreList("approver_list", ApproverListContent.class);
		String settingId = restore("application_setting_id", String.class);
		applicationSettingId = settingId == null ? "" : settingId;
		commonApps = restoreList("common_apps", ApplicationConfigItem.class);
		visitFileGroupList = restore("visit_file_groups", VisitFileGroupListContent.class);
		String ignore = restore("birthday_ignore", String.class);
		birthdayIgnoreDate = ignore == null ? "" : ignore;
		ignore = restore("ignored_work", String.class);
		ignoredWorkId = ignore == null ? "" : ignore;
		newMsgCompanyIds = restoreList("new_msg_companies", String.class);
		userCache.clear();
		rebuildUserCache();
	}

	private void clearMemory()
	{
		companyGroupInfo = null;
		groupList = new ArrayList<GroupInfo>();
		userCache.clear();
		projects = new ArrayList<ProjectItemContent>();
		customers = new ArrayList<CustomerItemContent>();
		crmCompanies = new ArrayList<CrmCompanyItemContent>();
		applicationConfig = null;
		historyChats = new ArrayList<HistoryChatListContentEx>();
		groupChats.clear();
		notices = new LinkedHashMap<String, String>();
		pendingItems.clear();
		needHandles = new ArrayList<String>();
		cachedStrings = new HashMap<String, String>();
		recentItems.clear();
		todayJobs = new ArrayList<JobItemContent>();
		followedJobs = new ArrayList<JobItemContent>();
		calendarJobs = new ArrayList<JobItemContent>();
		completedCount = 0;
		todayWorks = null;
		checkinItem = null;
		workRecordCount = null;
		saleSteps = new ArrayList<SaleStepContent.SaleStep>();
		customerSources = new ArrayList<String>();
		customerStatuses = new ArrayList<String>();
		shenpiConfigItems = new ArrayList<ShenpiConfigItemContent>();
		customerCustomItems = new ArrayList<ShenpiCustomItemContent>();
		projectCustomItems = new ArrayList<ShenpiCustomItemContent>();
		approverList = new ArrayList<ApproverListContent>();
		applicationSettingId = "";
		commonApps = null;
		visitFileGroupList = null;
		currentGroup = null;
		pendingSends.clear();
	}

	private void saveNotices()
	{
		store("notices", notices);
	}

	private void savePendingItems()
	{
		ArrayList<TableFeedItemContent> items = new ArrayList<TableFeedItemContent>();
		for (Map.Entry<String, ArrayList<String>> entry : pendingItems.entrySet())
		{
			TableFeedItemContent item = new TableFeedItemContent();
			item.setModule(entry.getKey());
			item.setIds(entry.getValue());
			items.add(item);
		}
		store("pending_items", items);
	}

	private File getFilesRoot()
	{
		return new File(IKanApplication.appContext.getFilesDir(), "data");
	}

	public String getDataDirPath()
	{
		return getFilesRoot().getAbsolutePath();
	}

	public String getUserDir()
	{
		return new File(getFilesRoot(), userId == null ? "" : userId).getAbsolutePath();
	}

	public String getCompanyDirPath()
	{
		return new File(getUserDir(), companyId == null ? "" : companyId).getAbsolutePath();
	}

	// ------------------------------------------------------------------ session

	/**
	 * Switches the data to another user or company: what the previous one held is dropped, what
	 * was kept for the new one is read back, and the sync starts. Null ids sign out.
	 */
	public void switchLogin(String userId, String companyId, boolean fromAlarmService)
	{
		stopTcpClient();
		TaskScheduler.getInstance().cancelAll();
		this.userId = userId;
		this.companyId = companyId;
		clearMemory();
		serverTime = "";
		if (userId == null)
		{
			connectState = "SOCKET_CONNECT_NONE";
			return;
		}
		if (companyId != null)
		{
			loadAll();
			startSync(fromAlarmService);
		}
	}

	public void logout()
	{
		stopTcpClient();
		clearAllData();
		UserSession.setCurrentUser(null, false);
		if (GroupsBaseActivity.topActivity != null)
		{
			ActivityLauncher.openLogin(GroupsBaseActivity.topActivity);
		}
	}

	/**
	 * Drops every kept value of the current user and company, in memory and in the prefs.
	 */
	public void clearAllData()
	{
		String[] names = { "company_tree", "groups", "projects", "customers", "crm_companies", "history_chats",
				"notices", "pending_items", "need_handles", "cached_strings", "search_history", "today_jobs",
				"later_jobs", "assigned_jobs", "followed_jobs", "calendar_jobs", "completed_count", "today_works",
				"checkin_item", "work_record_count", "sale_steps", "customer_sources", "customer_statuses",
				"shenpi_configs", "customer_custom_items", "project_custom_items", "approver_list",
				"application_setting_id", "common_apps", "visit_file_groups", "birthday_ignore", "ignored_work", "contact_icon_seen",
				"pending_jobs", "completed_jobs", "user_analysis",
				"new_msg_companies" };
		for (String name : names)
			store(name, null);
		for (String groupId : groupChats.keySet())
			store("chats_" + groupId, null);
		for (HistoryChatListContentEx chat : historyChats)
			store("chats_" + chat.getGroupId(), null);
		clearMemory();
	}

	public void setCurrentGroup(GroupInfo group)
	{
		currentGroup = group;
	}

	public void clearCurrentGroup()
	{
		currentGroup = null;
	}

	public boolean isInCurrentGroupTree(String groupId)
	{
		if (currentGroup == null || groupId == null)
			return false;
		if (currentGroup.getGroup_id().equals(groupId))
			return true;
		for (GroupInfo child : currentGroup.getChildGroups())
		{
			if (child.getGroup_id().equals(groupId))
				return true;
		}
		return false;
	}

	/**
	 * Forgets the current group when it is the given user's p2p chat or one of the groups the
	 * given id names.
	 */
	public void clearCurrentGroupIfMatches(String id)
	{
		if (currentGroup == null || id == null)
			return;
		if (currentGroup.getGroup_id().equals(id) || currentGroup.getGroup_id().equals("p2p_" + id))
			currentGroup = null;
	}

	public void setDemonstrationStep(int step)
	{
		demonstrationStep = step;
	}

	public String getDeviceId()
	{
		return GroupsHelper.getAndroidId();
	}

	// ------------------------------------------------------------------ company tree and groups

	private static final String SERVICE_USER_ID = "52396ae0f5b787a72000000c";

	public GroupInfo getCompanyGroupInfo()
	{
		return companyGroupInfo;
	}

	public void setCompanyGroupInfo(GroupInfo group)
	{
		companyGroupInfo = group;
		store("company_tree", group);
		rebuildUserCache();
	}

	public GroupInfo getRootGroup()
	{
		return companyGroupInfo;
	}

	public GroupInfo getOrganization()
	{
		return companyGroupInfo;
	}

	public GroupInfo getOrganizationInfo()
	{
		return companyGroupInfo;
	}

	/**
	 * Re-reads the company tree, the groups and the chats from the server.
	 */
	public void refreshGroupData()
	{
		createSyncTask(null).executeTask();
	}

	public void refreshData()
	{
		refreshGroupData();
		requestProjects().executeTask();
	}

	/**
	 * Every department of the company tree, the root first, in pre-order.
	 */
	public ArrayList<GroupInfo> getDepartmentList()
	{
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		if (companyGroupInfo != null)
		{
			list.add(companyGroupInfo);
			list.addAll(companyGroupInfo.getChildGroups());
		}
		return list;
	}

	/**
	 * The departments of the tree followed by the temporary groups; p2p chats are left out.
	 */
	public ArrayList<GroupInfo> getAllGroups()
	{
		ArrayList<GroupInfo> list = getDepartmentList();
		for (GroupInfo group : groupList)
		{
			if (group.getP2puser() == null)
				list.add(group);
		}
		return list;
	}

	/**
	 * The temporary groups and p2p chats that came with the company sync.
	 */
	public ArrayList<GroupInfo> getCachedGroupList()
	{
		return groupList;
	}

	public ArrayList<GroupInfo> getTopGroups()
	{
		UserProfile user = UserSession.getCurrentUser();
		if (companyGroupInfo == null || user == null)
			return new ArrayList<GroupInfo>();
		return companyGroupInfo.getTopGroups(user.getId());
	}

	/**
	 * The group and all groups below it; empty for an unknown id.
	 */
	public ArrayList<GroupInfo> getGroupHierarchy(String groupId)
	{
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		GroupInfo group = findGroupInfo(groupId);
		if (group != null)
		{
			list.add(group);
			list.addAll(group.getChildGroups());
		}
		return list;
	}

	/**
	 * Looks a group up by id among the temporary groups and p2p chats, then in the company tree.
	 * A "p2p_" id of a known user gives that user's chat even before it has a message. Null when
	 * nothing matches.
	 */
	public GroupInfo findGroupInfo(String groupId)
	{
		if (groupId == null || groupId.equals(""))
			return null;
		for (GroupInfo group : groupList)
		{
			if (groupId.equals(group.getGroup_id()))
				return group;
		}
		if (companyGroupInfo != null)
		{
			if (groupId.equals(companyGroupInfo.getGroup_id()))
				return companyGroupInfo;
			for (GroupInfo group : companyGroupInfo.getChildGroups())
			{
				if (groupId.equals(group.getGroup_id()))
					return group;
			}
		}
		if (groupId.startsWith("p2p_") || groupId.startsWith("ssl_"))
		{
			GroupUser user = getUserById(groupId.substring(4));
			if (user != null)
			{
				GroupInfo chat = new GroupInfo();
				chat.setAnother_uid(user.getUser_id());
				chat.setP2puser(user);
				return chat;
			}
		}
		return null;
	}

	/**
	 * The special department (group_special or id equal to the key, e.g. "crm") of the tree.
	 */
	public GroupInfo getSpecialGroup(String key)
	{
		for (GroupInfo group : getDepartmentList())
		{
			if (key.equals(group.getGroup_special()) || key.equals(group.getGroup_id()))
				return group;
		}
		return null;
	}

	public ArrayList<GroupInfo> getCrmGroups()
	{
		GroupInfo crm = getSpecialGroup(CRM_GROUP_ID);
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		if (crm != null)
		{
			list.add(crm);
			list.addAll(crm.getChildGroups());
		}
		return list;
	}

	/**
	 * Stores a group that the server sent back (a new or renamed temporary group or chat).
	 */
	public void replaceGroupInfo(GroupInfo group)
	{
		if (group == null)
			return;
		for (int i = 0; i < groupList.size(); i++)
		{
			if (groupList.get(i).getGroup_id().equals(group.getGroup_id()))
			{
				groupList.set(i, group);
				saveGroups();
				return;
			}
		}
		GroupInfo department = companyGroupInfo == null ? null : companyGroupInfo.getDepartment(group.getGroup_id());
		if (department != null)
		{
			department.setGroup_name(group.getGroup_name());
			department.setGroup_pic(group.getGroup_pic());
			if (group.getGroup_users() != null && !group.getGroup_users().isEmpty())
				department.setGroup_users(group.getGroup_users());
			setCompanyGroupInfo(companyGroupInfo);
			return;
		}
		groupList.add(group);
		saveGroups();
	}

	/**
	 * Drops a group, its chat and its projects. A department is cut out of the company tree.
	 */
	public void removeGroup(String groupId, boolean isDepartment)
	{
		for (int i = 0; i < groupList.size(); i++)
		{
			if (groupList.get(i).getGroup_id().equals(groupId))
			{
				groupList.remove(i);
				break;
			}
		}
		saveGroups();
		if (isDepartment && companyGroupInfo != null)
		{
			companyGroupInfo.delDepartment(groupId);
			setCompanyGroupInfo(companyGroupInfo);
		}
		dropGroupChat(groupId);
		removeProjectsOfGroup(groupId);
	}

	/**
	 * Keeps only the temporary groups whose id is in the list; p2p chats stay.
	 */
	public void removeStaleGroups(ArrayList<String> groupIds)
	{
		Iterator<GroupInfo> iterator = groupList.iterator();
		while (iterator.hasNext())
		{
			GroupInfo group = iterator.next();
			if (group.getP2puser() == null && !groupIds.contains(group.getGroup_id()))
				iterator.remove();
		}
		saveGroups();
	}

	/**
	 * Moves a department (by id) under another department of the tree.
	 */
	public void moveDepartment(String departmentId, String parentId)
	{
		if (companyGroupInfo == null)
			return;
		GroupInfo department = companyGroupInfo.getDepartment(departmentId);
		GroupInfo parent = companyGroupInfo.getDepartment(parentId);
		if (department == null || parent == null || department == parent)
			return;
		companyGroupInfo.delDepartment(departmentId);
		department.setParent_id(parentId);
		parent.addSubDep(department);
		setCompanyGroupInfo(companyGroupInfo);
	}

	private void saveGroups()
	{
		store("groups", groupList);
	}

	// ------------------------------------------------------------------ users

	private void collectUsers(GroupInfo group, LinkedHashMap<String, GroupUser> users)
	{
		if (group == null)
			return;
		for (GroupUser user : group.getGroup_users())
		{
			if (!users.containsKey(user.getUser_id()))
				users.put(user.getUser_id(), user);
		}
		if (group.getGroup_subs() != null)
		{
			for (GroupInfo sub : group.getGroup_subs())
				collectUsers(sub, users);
		}
	}

	private LinkedHashMap<String, GroupUser> companyUsers()
	{
		LinkedHashMap<String, GroupUser> users = new LinkedHashMap<String, GroupUser>();
		collectUsers(companyGroupInfo, users);
		return users;
	}

	private void rebuildUserCache()
	{
		LinkedHashMap<String, GroupUser> users = companyUsers();
		for (GroupInfo group : groupList)
		{
			collectUsers(group, users);
			if (group.getP2puser() != null && !users.containsKey(group.getP2puser().getUser_id()))
				users.put(group.getP2puser().getUser_id(), group.getP2puser());
		}
		userCache.putAll(users);
	}

	public void cacheUser(GroupUser user)
	{
		if (user != null && user.getUser_id() != null && !user.getUser_id().equals(""))
			userCache.put(user.getUser_id(), user);
	}

	public void addCachedGroupUsers(ArrayList<GroupUser> users)
	{
		for (GroupUser user : users)
			cacheUser(user);
	}

	/**
	 * The user with that id from the company, its groups and chats, or null.
	 */
	public GroupUser getUserById(String userId)
	{
		if (userId == null)
			return null;
		return userCache.get(userId);
	}

	/**
	 * The user as a member of the group (with the group's nickname and role), else as known to
	 * the company; null when unknown.
	 */
	public GroupUser findGroupUser(String groupId, String userId)
	{
		GroupInfo group = findGroupInfo(groupId);
		if (group != null)
		{
			GroupUser user = group.getUser(userId);
			if (user != null)
				return user;
		}
		return getUserById(userId);
	}

	public GroupUser getUserByEmail(String email)
	{
		if (email == null || email.equals(""))
			return null;
		for (GroupUser user : userCache.values())
		{
			if (email.equalsIgnoreCase(user.getEmail()))
				return user;
		}
		return null;
	}

	/**
	 * Every user of the company tree, in a new list.
	 */
	public ArrayList<GroupUser> getAllGroupUsers()
	{
		return new ArrayList<GroupUser>(companyUsers().values());
	}

	public ArrayList<GroupUser> getCachedGroupUsers()
	{
		return new ArrayList<GroupUser>(userCache.values());
	}

	/**
	 * The company users other than the signed-in one.
	 */
	public ArrayList<GroupUser> getContactList()
	{
		ArrayList<GroupUser> list = getAllGroupUsers();
		Iterator<GroupUser> iterator = list.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().getUser_id().equals(userId))
				iterator.remove();
		}
		return list;
	}

	public ArrayList<GroupUser> getCrmUsers()
	{
		LinkedHashMap<String, GroupUser> users = new LinkedHashMap<String, GroupUser>();
		collectUsers(getSpecialGroup(CRM_GROUP_ID), users);
		return new ArrayList<GroupUser>(users.values());
	}

	public int getGroupUserCount()
	{
		return companyUsers().size();
	}

	public int getGroupUserCount(String key)
	{
		LinkedHashMap<String, GroupUser> users = new LinkedHashMap<String, GroupUser>();
		GroupInfo group = getSpecialGroup(key);
		if (group == null)
			group = findGroupInfo(key);
		collectUsers(group, users);
		return users.size();
	}

	/**
	 * The role of the signed-in user in the company root (0 when not a member).
	 */
	public int getUserRole()
	{
		if (companyGroupInfo == null)
			return 0;
		GroupUser user = companyGroupInfo.getUser(userId);
		return user == null ? 0 : user.getUser_role();
	}

	/**
	 * True when the user is a member of any department or temporary group.
	 */
	public boolean hasUserInAnyGroup(String userId)
	{
		if (userId == null)
			return false;
		for (GroupInfo group : getAllGroups())
		{
			if (group.isUserInGroup(userId))
				return true;
		}
		return false;
	}

	public boolean isUserInGroups(String userId, ArrayList<String> groupIds)
	{
		if (groupIds == null)
			return false;
		for (String groupId : groupIds)
		{
			GroupInfo group = findGroupInfo(groupId);
			if (group != null && group.isUserInGroup(userId))
				return true;
		}
		return false;
	}

	public ArrayList<GroupInfo> getGroupsWithUser(String userId)
	{
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		for (GroupInfo group : getAllGroups())
		{
			if (group.isUserInGroup(userId))
				list.add(group);
		}
		return list;
	}

	/**
	 * The departments where the user has a role.
	 */
	public ArrayList<GroupInfo> getUserBelongGroups(String userId)
	{
		if (companyGroupInfo == null)
			return new ArrayList<GroupInfo>();
		return companyGroupInfo.getBelongGroups(userId);
	}

	/**
	 * The other members of the given groups who hold the same role there as the user.
	 */
	public ArrayList<GroupUser> getCommonGroupUsers(ArrayList<GroupInfo> groups, String userId)
	{
		LinkedHashMap<String, GroupUser> users = new LinkedHashMap<String, GroupUser>();
		for (GroupInfo group : groups)
		{
			String role = group.getUserRole(userId);
			if (role == null)
				continue;
			for (GroupUser user : group.getGroup_users())
			{
				if (!user.getUser_id().equals(userId) && role.equals("" + user.getUser_role()))
					users.put(user.getUser_id(), user);
			}
		}
		return new ArrayList<GroupUser>(users.values());
	}

	/**
	 * True until the user has opened the phone contacts from the new-contact mark once.
	 */
	public boolean isContactNewIconUnseen()
	{
		return restore("contact_icon_seen", Boolean.class) == null;
	}

	public void markContactNewIconSeen()
	{
		store("contact_icon_seen", Boolean.TRUE);
	}

	/**
	 * Adds a user to a department of the tree, or to a temporary group.
	 */
	public void addGroupUserToGroup(GroupUser user, String groupId)
	{
		GroupInfo group = findGroupInfo(groupId);
		if (group == null || user == null)
			return;
		group.addGroupUser(user);
		saveTree();
	}

	public void removeUserFromDepartment(String userId, String groupId)
	{
		GroupInfo group = findGroupInfo(groupId);
		if (group == null)
			return;
		group.removeGroupUser(userId);
		saveTree();
	}

	/**
	 * Removes the user from every department and temporary group.
	 */
	public void removeUserFromAllGroups(String userId)
	{
		for (GroupInfo group : getAllGroups())
			group.removeGroupUser(userId);
		saveTree();
	}

	public void removeCachedUser(String userId)
	{
		userCache.remove(userId);
	}

	/**
	 * Forgets every user that is no longer in a group; they come back with the next sync.
	 */
	public void clearUserCache()
	{
		userCache.clear();
		rebuildUserCache();
	}

	public void updateCachedNickname(String userId, String nickname)
	{
		for (GroupUser user : usersWithId(userId))
			user.setNickname(nickname);
		saveTree();
	}

	public void updateCachedAvatar(String userId, String avatar)
	{
		for (GroupUser user : usersWithId(userId))
			user.setAvatar(avatar);
		saveTree();
	}

	private ArrayList<GroupUser> usersWithId(String userId)
	{
		ArrayList<GroupUser> list = new ArrayList<GroupUser>();
		GroupUser cached = userCache.get(userId);
		if (cached != null)
			list.add(cached);
		for (GroupInfo group : getAllGroups())
		{
			GroupUser user = group.getUser(userId);
			if (user != null && user != cached)
				list.add(user);
		}
		return list;
	}

	private void saveTree()
	{
		store("company_tree", companyGroupInfo);
		saveGroups();
	}

	/**
	 * Makes the customer service account known, so its chat can be opened from any company.
	 */
	public void setupServiceUser()
	{
		if (userCache.containsKey(SERVICE_USER_ID))
			return;
		GroupUser service = new GroupUser();
		service.setUser_id(SERVICE_USER_ID);
		service.setNickname("客服阿青");
		userCache.put(SERVICE_USER_ID, service);
	}

	/**
	 * Forgets the files kept for a company the user has left.
	 */
	public void deleteGroupFiles(String companyId)
	{
		GroupsHelper.deleteDirectory(new File(getUserDir(), companyId).getAbsolutePath());
	}

	// ------------------------------------------------------------------ projects

	public ArrayList<ProjectItemContent> getProjects()
	{
		return projects;
	}

	public ArrayList<ProjectItemContent> getProjectList()
	{
		return projects;
	}

	/**
	 * The projects that are not archived.
	 */
	public ArrayList<ProjectItemContent> getVisibleProjects()
	{
		ArrayList<ProjectItemContent> list = new ArrayList<ProjectItemContent>();
		for (ProjectItemContent project : projects)
		{
			if (!project.getIs_archive().equals("1"))
				list.add(project);
		}
		return list;
	}

	public ArrayList<ProjectItemContent> getFavProjects()
	{
		ArrayList<ProjectItemContent> list = new ArrayList<ProjectItemContent>();
		for (ProjectItemContent project : projects)
		{
			if (project.getIs_fav().equals("1"))
				list.add(project);
		}
		return list;
	}

	/**
	 * The projects of a department; "" gives the projects that belong to none.
	 */
	public ArrayList<ProjectItemContent> getProjectsByGroup(String groupId)
	{
		ArrayList<ProjectItemContent> list = new ArrayList<ProjectItemContent>();
		for (ProjectItemContent project : projects)
		{
			if (groupId.equals(project.getFrom_group_id()))
				list.add(project);
		}
		return list;
	}

	public ProjectItemContent findProject(String projectId)
	{
		if (projectId == null)
			return null;
		for (ProjectItemContent project : projects)
		{
			if (projectId.equals(project.getId()))
				return project;
		}
		return null;
	}

	public void addProject(ProjectItemContent project)
	{
		ArrayList<ProjectItemContent> list = new ArrayList<ProjectItemContent>();
		list.add(project);
		mergeProjects(list);
	}

	/**
	 * Replaces the held projects with the same id and adds the others.
	 */
	public void mergeProjects(ArrayList<ProjectItemContent> items)
	{
		for (ProjectItemContent item : items)
		{
			boolean replaced = false;
			for (int i = 0; i < projects.size(); i++)
			{
				if (projects.get(i).getId().equals(item.getId()))
				{
					projects.set(i, item);
					replaced = true;
					break;
				}
			}
			if (!replaced)
				projects.add(item);
		}
		store("projects", projects);
	}

	public void saveProjects(ArrayList<ProjectItemContent> items)
	{
		if (items != projects)
		{
			projects = new ArrayList<ProjectItemContent>();
			if (items != null)
				projects.addAll(items);
		}
		store("projects", projects);
	}

	public void removeProjectById(String projectId)
	{
		Iterator<ProjectItemContent> iterator = projects.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().getId().equals(projectId))
				iterator.remove();
		}
		store("projects", projects);
	}

	public void removeProjectsOfGroup(String groupId)
	{
		Iterator<ProjectItemContent> iterator = projects.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().getFrom_group_id().equals(groupId))
				iterator.remove();
		}
		store("projects", projects);
	}

	/**
	 * A task that reloads every project of the user and keeps them.
	 */
	public NetTask requestProjects()
	{
		return new ProjectListTask(new ProjectListTask.ProjectListCallback() {
			@Override
			public void onStart() {}

			@Override
			public void onResult(boolean success, ArrayList<ProjectItemContent> items) {
				if (success)
					saveProjects(items);
			}
		}, true);
	}

	// ------------------------------------------------------------------ customers and CRM

	public ArrayList<CustomerItemContent> getCustomers()
	{
		return customers;
	}

	public CustomerItemContent findCustomerById(String customerId)
	{
		if (customerId == null)
			return null;
		for (CustomerItemContent customer : customers)
		{
			if (customerId.equals(customer.getId()))
				return customer;
		}
		return null;
	}

	/**
	 * Compares the digits of the numbers, so "138-0000 1111" matches "13800001111".
	 */
	public CustomerItemContent findCustomerByPhone(String phone)
	{
		String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		if (digits.equals(""))
			return null;
		for (CustomerItemContent customer : customers)
		{
			for (String number : customer.getPhones())
			{
				String other = number.replaceAll("[^0-9]", "");
				if (!other.equals("") && (other.endsWith(digits) || digits.endsWith(other)))
					return customer;
			}
		}
		return null;
	}

	public CustomerItemContent findCustomerByEmail(String email)
	{
		if (email == null || email.equals(""))
			return null;
		for (CustomerItemContent customer : customers)
		{
			for (String address : customer.getEmails())
			{
				if (email.equalsIgnoreCase(address))
					return customer;
			}
		}
		return null;
	}

	/**
	 * The company user or, failing that, the customer with that email address; null when none.
	 */
	public Object findContactByEmail(String email)
	{
		GroupUser user = getUserByEmail(email);
		if (user != null)
			return user;
		return findCustomerByEmail(email);
	}

	/**
	 * Users and customers whose name or email contains the keyword (case ignored).
	 */
	public ArrayList<Object> searchUsersAndCustomers(String keyword)
	{
		ArrayList<Object> list = new ArrayList<Object>();
		String key = keyword.trim().toLowerCase();
		if (key.equals(""))
			return list;
		for (GroupUser user : getAllGroupUsers())
		{
			if (user.getEmail().equals(""))
				continue;
			if (user.getNickname().toLowerCase().contains(key) || user.getEmail().toLowerCase().contains(key))
				list.add(user);
		}
		for (CustomerItemContent customer : customers)
		{
			if (customer.getEmails().isEmpty())
				continue;
			boolean match = customer.getName().toLowerCase().contains(key);
			for (String address : customer.getEmails())
				match = match || address.toLowerCase().contains(key);
			if (match)
				list.add(customer);
		}
		return list;
	}

	public ArrayList<String> findEmailsByKeyword(String keyword)
	{
		ArrayList<String> emails = new ArrayList<String>();
		for (Object contact : searchUsersAndCustomers(keyword))
		{
			if (contact instanceof GroupUser)
				emails.add(((GroupUser) contact).getEmail());
			else
				emails.addAll(((CustomerItemContent) contact).getEmails());
		}
		return emails;
	}

	/**
	 * The customers that the user owns or follows.
	 */
	public ArrayList<CustomerItemContent> getCustomersOfUser(String userId)
	{
		ArrayList<CustomerItemContent> list = new ArrayList<CustomerItemContent>();
		for (CustomerItemContent customer : customers)
		{
			if ((customer.getOwner_uids() != null && customer.getOwner_uids().contains(userId))
					|| (customer.getFollower_uids() != null && customer.getFollower_uids().contains(userId)))
				list.add(customer);
		}
		return list;
	}

	public void addCustomers(ArrayList<CustomerItemContent> items)
	{
		if (items == null)
			return;
		for (CustomerItemContent item : items)
		{
			boolean replaced = false;
			for (int i = 0; i < customers.size(); i++)
			{
				if (customers.get(i).getId().equals(item.getId()))
				{
					customers.set(i, item);
					replaced = true;
					break;
				}
			}
			if (!replaced)
				customers.add(item);
		}
		saveCustomerList();
	}

	public void updateCustomerItem(CustomerItemContent item)
	{
		ArrayList<CustomerItemContent> list = new ArrayList<CustomerItemContent>();
		list.add(item);
		addCustomers(list);
	}

	public void removeCustomerById(String customerId)
	{
		Iterator<CustomerItemContent> iterator = customers.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().getId().equals(customerId))
				iterator.remove();
		}
		saveCustomerList();
	}

	public void saveCustomerList()
	{
		store("customers", customers);
	}

	/**
	 * Customers whose birthday is less than 7 days away; 0 once dismissed today.
	 */
	public int getNearBirthdayCount()
	{
		String today = GroupsHelper.getCurrentDateTime();
		if (birthdayIgnoreDate.length() >= 10 && today.length() >= 10
				&& birthdayIgnoreDate.substring(0, 10).equals(today.substring(0, 10)))
			return 0;
		int count = 0;
		for (CustomerItemContent customer : customers)
		{
			if (!customer.getBirthday().equals("") && GroupsHelper.getDaysUntilAnniversary(customer.getBirthday()) < 7)
				count++;
		}
		return count;
	}

	public void setBirthdayIgnoreDate(String date)
	{
		birthdayIgnoreDate = date == null ? "" : date;
		store("birthday_ignore", birthdayIgnoreDate);
	}

	public ArrayList<CrmCompanyItemContent> getCrmCompanies()
	{
		return crmCompanies;
	}

	/**
	 * The CRM companies of the customers that the signed-in user owns or follows.
	 */
	public ArrayList<CrmCompanyItemContent> getCompaniesOfCustomers()
	{
		ArrayList<CrmCompanyItemContent> list = new ArrayList<CrmCompanyItemContent>();
		for (CustomerItemContent customer : getCustomersOfUser(userId))
		{
			CrmCompanyItemContent company = findCrmCompanyById(customer.getCustomer_com_id());
			if (company != null && !list.contains(company))
				list.add(company);
		}
		return list;
	}

	public CrmCompanyItemContent findCrmCompanyById(String companyId)
	{
		if (companyId == null || companyId.equals(""))
			return null;
		for (CrmCompanyItemContent company : crmCompanies)
		{
			if (companyId.equals(company.getId()))
				return company;
		}
		return null;
	}

	public CrmCompanyItemContent findCrmCompanyByTitle(String title)
	{
		if (title == null || title.equals(""))
			return null;
		for (CrmCompanyItemContent company : crmCompanies)
		{
			if (title.equals(company.getTitle()))
				return company;
		}
		return null;
	}

	/**
	 * Adds the CRM company or renames the one held with that id.
	 */
	public void saveCrmCompany(String companyId, String title, String alias)
	{
		CrmCompanyItemContent company = findCrmCompanyById(companyId);
		if (company == null)
		{
			company = new CrmCompanyItemContent();
			company.setId(companyId);
			crmCompanies.add(company);
		}
		company.setTitle(title);
		company.setAlias(alias);
		store("crm_companies", crmCompanies);
	}

	/**
	 * Reloads the customers, the CRM companies and the CRM settings.
	 */
	public void refreshCrmData()
	{
		NetTask customerTask = new NetTask() {
			@Override
			protected BaseContent buildContent() {
				return user == null ? null : GroupApi.getCustomerList(user.getId(), user.getToken());
			}
		};
		customerTask.setListener(new TaskListener() {
			@Override
			public void onStart() {}

			@Override
			public void onResult(BaseContent result) {
				if (GroupsHelper.checkResponse(result, null, false) && ((CustomerListContent) result).getData() != null)
				{
					customers = ((CustomerListContent) result).getData();
					saveCustomerList();
					notifyTopActivity(12, null);
				}
			}
		});
		customerTask.executeTask();
		NetTask companyTask = new NetTask() {
			@Override
			protected BaseContent buildContent() {
				return user == null ? null : GroupApi.getCrmCompanyList(user.getId(), user.getToken());
			}
		};
		companyTask.setListener(new TaskListener() {
			@Override
			public void onStart() {}

			@Override
			public void onResult(BaseContent result) {
				if (GroupsHelper.checkResponse(result, null, false) && ((CrmCompanyListContent) result).getData() != null)
				{
					crmCompanies = ((CrmCompanyListContent) result).getData();
					store("crm_companies", crmCompanies);
					notifyTopActivity(13, null);
				}
			}
		});
		companyTask.executeTask();
		CrmConfigTask.load(CrmConfigTask.TYPE_PHASE, null);
	}

	public ArrayList<SaleStepContent.SaleStep> getSaleSteps()
	{
		return saleSteps;
	}

	public void setSaleSteps(ArrayList<SaleStepContent.SaleStep> steps)
	{
		saleSteps = steps == null ? new ArrayList<SaleStepContent.SaleStep>() : steps;
		store("sale_steps", saleSteps);
	}

	public ArrayList<String> getCustomerSources()
	{
		return customerSources;
	}

	public void setCustomerSources(ArrayList<String> sources)
	{
		customerSources = sources == null ? new ArrayList<String>() : sources;
		store("customer_sources", customerSources);
	}

	/**
	 * The customer statuses of the CRM settings.
	 */
	public ArrayList<String> getContactStatuses()
	{
		return customerStatuses;
	}

	public void setContactStatuses(ArrayList<String> statuses)
	{
		customerStatuses = statuses == null ? new ArrayList<String>() : statuses;
		store("customer_statuses", customerStatuses);
	}

	/**
	 * A member of the sales department.
	 */
	public boolean hasCrmPermission(String userId)
	{
		GroupInfo crm = getSpecialGroup(CRM_GROUP_ID);
		if (crm == null)
			return false;
		for (GroupUser user : getCrmUsers())
		{
			if (user.getUser_id().equals(userId))
				return true;
		}
		return false;
	}

	/**
	 * An administrator of the sales department or of a department above it.
	 */
	public boolean isCrmAdmin(String userId)
	{
		GroupInfo crm = getSpecialGroup(CRM_GROUP_ID);
		if (crm == null)
			return false;
		String role = crm.getUserRole(userId);
		return (role != null && !role.equals("0")) || crm.getParentUserRole(userId, false) != null;
	}

	// ------------------------------------------------------------------ recent items and search

	/**
	 * Remembers a customer (3), project (1) or group (2) that was just used, newest first.
	 */
	public void addRecentItem(Object item, int type)
	{
		String key;
		if (item instanceof CustomerItemContent)
			key = type + "_" + ((CustomerItemContent) item).getId();
		else if (item instanceof ProjectItemContent)
			key = type + "_" + ((ProjectItemContent) item).getId();
		else if (item instanceof GroupInfo)
			key = type + "_" + ((GroupInfo) item).getGroup_id();
		else
			return;
		LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
		items.put(key, item);
		for (Map.Entry<String, Object> entry : recentItems.entrySet())
		{
			if (!entry.getKey().equals(key) && items.size() < MAX_RECENT_ITEMS)
				items.put(entry.getKey(), entry.getValue());
		}
		recentItems = items;
	}

	public ArrayList<Object> getRecentItems()
	{
		return new ArrayList<Object>(recentItems.values());
	}

	/**
	 * The search history, oldest first.
	 */
	public ArrayList<String> getSearchHistory()
	{
		return new ArrayList<String>(searchHistory);
	}

	public void setSearchHistory(ArrayList<String> history)
	{
		searchHistory = new ArrayList<String>(history);
		store("search_history", searchHistory);
	}

	public void clearSearchHistory()
	{
		searchHistory = new ArrayList<String>();
		store("search_history", null);
	}

	public String getCachedString(String key)
	{
		return cachedStrings.get(key);
	}

	public void cacheStringByKey(String key, String value)
	{
		if (value == null)
			cachedStrings.remove(key);
		else
			cachedStrings.put(key, value);
		store("cached_strings", cachedStrings);
	}

	// ------------------------------------------------------------------ applications

	public ApplicationConfigContent getApplicationConfig()
	{
		if (applicationConfig == null && userId != null)
			applicationConfig = AppSettingsStore.loadAppConfig();
		return applicationConfig;
	}

	public void setApplicationConfig(ApplicationConfigContent content)
	{
		applicationConfig = content;
		AppSettingsStore.saveAppConfig(content);
	}

	/**
	 * A task that fetches the application config, keeps it and hands it to the callback.
	 */
	public NetTask loadAppConfig(final ConfigCallback callback)
	{
		NetTask task = new NetTask() {
			@Override
			protected BaseContent buildContent() {
				return user == null ? null : GroupApi.getApplicationConfig(user.getId(), user.getToken(), user.getCom_info().getId());
			}
		};
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {}

			@Override
			public void onResult(BaseContent result) {
				if (GroupsHelper.checkResponse(result, null, false))
					setApplicationConfig((ApplicationConfigContent) result);
				if (callback != null)
					callback.onConfigLoaded(getApplicationConfig());
			}
		});
		return task;
	}

	/**
	 * Drops the shortcuts whose app is gone from the config, after apps were added or removed.
	 */
	public void pruneShortcutList()
	{
		ApplicationConfigContent content = getApplicationConfig();
		if (content == null || content.getData() == null || content.getData().getShortcut_list() == null)
			return;
		ArrayList<ApplicationConfigItem> allApps = AppSettingsStore.getAllApps();
		ArrayList<ApplicationConfigItem> kept = new ArrayList<ApplicationConfigItem>();
		for (ApplicationConfigItem shortcut : content.getData().getShortcut_list())
		{
			if (shortcut == null)
				continue;
			boolean found = shortcut.getApp_id().equals("");
			for (ApplicationConfigItem app : allApps)
				found = found || (app != null && AppSettingsStore.matchApp(shortcut, app) != null);
			if (found)
				kept.add(shortcut);
		}
		content.getData().setShortcut_list(kept);
		setApplicationConfig(content);
	}

	public void updateAppOrder(ArrayList<ApplicationConfigItem> items)
	{
		AppSettingsStore.saveAppOrder(items);
	}

	/**
	 * The user's common apps, in the order they were arranged.
	 */
	public ArrayList<ApplicationConfigItem> getCommonApps()
	{
		return commonApps == null ? new ArrayList<ApplicationConfigItem>() : new ArrayList<ApplicationConfigItem>(commonApps);
	}

	public void saveCommonApps(ArrayList<ApplicationConfigItem> items)
	{
		commonApps = items;
		store("common_apps", items);
		// The app list's common section is built from the user's pinned apps.
		com.jalvenix.content.LocalApplicationOrder pinned = new com.jalvenix.content.LocalApplicationOrder();
		pinned.setData(items);
		AppSettingsStore.putUserCompanyString(AppSettingsStore.APPLICATION_NEW_ALWAYS_KEY, JSON.toJSONString(pinned));
	}

	/**
	 * The kept common apps that this device does not show (apps not in the current config); null
	 * when there are none.
	 */
	public ArrayList<ApplicationConfigItem> getExtraCommonApps()
	{
		if (commonApps == null)
			return null;
		ArrayList<ApplicationConfigItem> allApps = AppSettingsStore.getAllApps();
		ArrayList<ApplicationConfigItem> extra = new ArrayList<ApplicationConfigItem>();
		for (ApplicationConfigItem item : commonApps)
		{
			boolean shown = false;
			for (ApplicationConfigItem app : allApps)
				shown = shown || (app != null && AppSettingsStore.matchApp(item, app) != null);
			if (!shown)
				extra.add(item);
		}
		return extra.isEmpty() ? null : extra;
	}

	/**
	 * True when the app of that name is in the company's app set (not deleted by the config).
	 */
	public boolean isModuleEnabled(String name)
	{
		for (ApplicationConfigItem app : AppSettingsStore.getAllApps())
		{
			if (app != null && name.equals(app.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Opens the feature of an app-grid tile or a spoken command: configured apps by type, built-in
	 * apps by name (the quick actions are SmartCoverActivity.handleQuickAction's). Mail opens the
	 * inbox of the mail account, as the feed does, or the provider chooser when there is none.
	 */
	public void onAppItemClick(GroupsBaseActivity activity, ApplicationConfigItem item)
	{
		String name = item.getName();
		String type = item.getType() == null ? "" : item.getType();
		if (type.equals("1"))
			ActivityLauncher.openWebApp(activity, item.getAppJumpUrl(), name);
		else if (type.equals("3"))
			ActivityLauncher.openExcelTable(activity, item.getApp_id(), "", "");
		else if (type.equals("6"))
			ActivityLauncher.openCustomFlowList(activity, item.getApp_id());
		else if (name.equals("客户"))
			ActivityLauncher.openCrmCustomerList(activity, "");
		else if (name.equals("销售团队"))
			ActivityLauncher.openCrmOrganization(activity);
		else if (name.equals("销售机会"))
			ActivityLauncher.openSalesOpportunityAllList(activity, "");
		else if (name.equals("销售目标"))
			ActivityLauncher.openSaleTargetList(activity);
		else if (name.equals("任务"))
			ActivityLauncher.openTaskActivity(activity, 1);
		else if (name.equals("项目"))
			ActivityLauncher.openGroupProjectList(activity, "", false, false, null, null);
		else if (name.equals("文件"))
			ActivityLauncher.openUserFile(activity);
		else if (name.equals("申请"))
			ActivityLauncher.openFlowList(activity, true, false);
		else if (name.equals("工作记录"))
			ActivityLauncher.openCrmWorkRecordList(activity, 3, "");
		else if (name.equals("日报"))
			ActivityLauncher.openWorkLog(activity);
		else if (name.equals("考勤"))
			ActivityLauncher.openCompanyCheckIn(activity);
		else if (name.equals("公告"))
			ActivityLauncher.openAnnouncementList(activity);
		else if (name.equals("执行力"))
			ActivityLauncher.openUserExecution(activity);
		else if (name.equals("日历"))
			ActivityLauncher.openMyCalendar(activity);
		else if (name.equals("邮箱") && Preferences.getPreferences(activity).getDefaultAccount() != null)
		{
			Account account = Preferences.getPreferences(activity).getDefaultAccount();
			LocalSearch inbox = new LocalSearch(account.getInboxFolderName());
			inbox.addAllowedFolder(account.getInboxFolderName());
			inbox.addAccountUuid(account.getUuid());
			ActivityLauncher.openMailListRefresh(activity, inbox, false);
		}
		else if (name.equals("邮箱"))
			ActivityLauncher.openMailChooseProvider(activity);
		else if (name.equals("工作板"))
			ActivityLauncher.openWorkTimeCountBoard(activity, 0);
		else if (name.equals("工作计划"))
			ActivityLauncher.openWorkPlanList(activity);
		else if (name.equals("扫名片"))
			ActivityLauncher.openCardCamera(activity);
		else if (name.equals("新手教程"))
			ActivityLauncher.openGuideList(activity, false);
		else if (name.equals("海螺办公客服"))
			ActivityLauncher.openCustomerService(activity);
		else if (name.equals("历史记录"))
			ActivityLauncher.openHistoryFeed(activity, "");
		else if (name.equals("关于"))
			ActivityLauncher.openAbout(activity);
		else if (name.equals("搜索"))
			ActivityLauncher.openSearchOrSmartCover(activity, "", null);
	}

	public ApplicationConfigItem findCompleteTemplate(String templateId)
	{
		ApplicationConfigContent content = getApplicationConfig();
		return content == null ? null : content.getTableAppById(templateId);
	}

	/**
	 * The form of a task-done template (a table app): the first approver block of its excel app,
	 * or null when the template is unknown.
	 */
	public ExcelAppModuleContent.ExcelAppApproverItem getCompleteTemplateForm(String templateId)
	{
		ApplicationConfigItem app = findCompleteTemplate(templateId);
		if (app == null || app.getExcel_app() == null || app.getExcel_app().getUser_list() == null
				|| app.getExcel_app().getUser_list().isEmpty())
			return null;
		return app.getExcel_app().getUser_list().get(0);
	}

	/**
	 * The label of a system-task feed: the hybrid app of that module, if the config has one.
	 */
	public String getSystemTaskTitle(String module)
	{
		ApplicationConfigItem app = AppSettingsStore.findHybridAppByModule(module);
		return app == null ? "[系统任务] 动态" : "[" + app.getName() + "] 动态";
	}

	/**
	 * As many slots as images may be sent in one message.
	 */
	public ArrayList<String> getMaxImageCount()
	{
		return new ArrayList<String>(Collections.nCopies(MAX_IMAGES, ""));
	}

	// ------------------------------------------------------------------ approvals

	public ArrayList<ShenpiConfigItemContent> getShenpiConfigItems()
	{
		return shenpiConfigItems;
	}

	public void saveShenpiConfigItems(ArrayList<ShenpiConfigItemContent> items)
	{
		shenpiConfigItems = items == null ? new ArrayList<ShenpiConfigItemContent>() : items;
		store("shenpi_configs", shenpiConfigItems);
	}

	public ShenpiConfigItemContent findShenpiConfigById(String configId)
	{
		for (ShenpiConfigItemContent item : shenpiConfigItems)
		{
			if (item.getId().equals(configId))
				return item;
		}
		return null;
	}

	private ArrayList<ShenpiCustomItemContent> copyItems(ArrayList<ShenpiCustomItemContent> items)
	{
		return new ArrayList<ShenpiCustomItemContent>(JSON.parseArray(JSON.toJSONString(items), ShenpiCustomItemContent.class));
	}

	/**
	 * A fresh copy of the customer form template, so callers may fill it in.
	 */
	public ArrayList<ShenpiCustomItemContent> getCustomerCustomItems()
	{
		return copyItems(customerCustomItems);
	}

	public void saveCustomerCustomItems(ArrayList<ShenpiCustomItemContent> items)
	{
		customerCustomItems = items == null ? new ArrayList<ShenpiCustomItemContent>() : items;
		store("customer_custom_items", customerCustomItems);
	}

	/**
	 * A fresh copy of the project form template.
	 */
	public ArrayList<ShenpiCustomItemContent> getProjectCustomItems()
	{
		return copyItems(projectCustomItems);
	}

	public void saveProjectCustomItems(ArrayList<ShenpiCustomItemContent> items)
	{
		projectCustomItems = items == null ? new ArrayList<ShenpiCustomItemContent>() : items;
		store("project_custom_items", projectCustomItems);
	}

	/**
	 * The values last entered in a custom flow's form, or null.
	 */
	public ArrayList<ShenpiCustomItemContent> getShenpiCustomItems(String flowId)
	{
		String json = AppSettingsStore.getUserCompanyString(STORE_PREFIX + "flow_values_" + flowId);
		if (json == null || json.equals(""))
			return null;
		return new ArrayList<ShenpiCustomItemContent>(JSON.parseArray(json, ShenpiCustomItemContent.class));
	}

	public void saveShenpiCustomItems(String flowId, ArrayList<ShenpiCustomItemContent> items)
	{
		store("flow_values_" + flowId, items);
	}

	public void setApproverList(ArrayList<ApproverListContent> list)
	{
		approverList = list == null ? new ArrayList<ApproverListContent>() : list;
		store("approver_list", approverList);
	}

	/**
	 * Replaces the approvers of the application type of the entry, or adds them.
	 */
	public void updateApproverList(ApproverListContent content)
	{
		updateApplicationApprovers(content);
		store("approver_list", approverList);
	}

	/**
	 * Puts the entry into the approver setting and returns the whole setting, as the server keeps
	 * it.
	 */
	public SettingApplicationListContent.ApplicationApproverListContent updateApplicationApprovers(ApproverListContent content)
	{
		ArrayList<ApproverListContent> list = new ArrayList<ApproverListContent>(approverList);
		boolean replaced = false;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).getType().equals(content.getType()))
			{
				list.set(i, content);
				replaced = true;
			}
		}
		if (!replaced)
			list.add(content);
		approverList = list;
		SettingApplicationListContent.ApplicationApproverListContent setting = new SettingApplicationListContent.ApplicationApproverListContent();
		setting.setData(list);
		return setting;
	}

	/**
	 * The approvers set for an application type, or null when none are set.
	 */
	public ArrayList<ApproverItemContent> getApproverItemList(String type)
	{
		for (ApproverListContent content : approverList)
		{
			if (content.getType().equals(type))
				return content.getList();
		}
		return null;
	}

	public ArrayList<ApproverItemContent> getApplicationApprovers(String type)
	{
		ArrayList<ApproverItemContent> list = getApproverItemList(type);
		return list == null ? new ArrayList<ApproverItemContent>() : list;
	}

	public void setApplicationSettingId(String settingId)
	{
		applicationSettingId = settingId == null ? "" : settingId;
		store("application_setting_id", applicationSettingId);
	}

	public String getApplicationSettingId()
	{
		return applicationSettingId;
	}

	public void saveAnalyseSummary(String analyseId, AnalyseSummaryContent summary)
	{
		store("analyse_summary_" + analyseId, summary);
	}

	public void saveGroupAnalyseSummary(String analyseId, AnalyseSummaryContent summary)
	{
		store("group_analyse_summary_" + analyseId, summary);
	}

	public void saveUserAnalysis(UserAnalysisContent.UserAnalysis analysis)
	{
		store("user_analysis", analysis);
	}

	// ------------------------------------------------------------------ notices and pending items

	/**
	 * Marks a module item ("customer_<id>", "task...", "ann_<id>" ...) as having news.
	 */
	public void addNotice(String key)
	{
		if (key == null || key.equals(""))
			return;
		notices.put(key, key);
		saveNotices();
	}

	public void clearNotice(String key)
	{
		if (notices.remove(key) != null)
			saveNotices();
	}

	/**
	 * The marked keys that start with the prefix, oldest first.
	 */
	public ArrayList<String> getKeysWithPrefix(String prefix)
	{
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : notices.keySet())
		{
			if (key.startsWith(prefix))
				keys.add(key);
		}
		return keys;
	}

	public void clearNoticesByPrefix(String prefix)
	{
		for (String key : getKeysWithPrefix(prefix))
			notices.remove(key);
		saveNotices();
	}

	public Map<String, String> getNotices()
	{
		return notices;
	}

	/**
	 * True when the table app (by show id) has the record waiting for the user.
	 */
	public boolean hasPendingItem(String showId, String excelId)
	{
		ArrayList<String> ids = pendingItems.get(showId);
		return ids != null && ids.contains(excelId);
	}

	public int getPendingCount(String showId)
	{
		ArrayList<String> ids = pendingItems.get(showId);
		return ids == null ? 0 : ids.size();
	}

	public void removePendingItem(String showId, String excelId)
	{
		ArrayList<String> ids = pendingItems.get(showId);
		if (ids != null && ids.remove(excelId))
			savePendingItems();
	}

	/**
	 * Drops a hybrid app item that the user has handled.
	 */
	public void removeNeedHandle(String action, String userId)
	{
		if (needHandles.remove(action) || needHandles.remove(action + "_" + userId))
			store("need_handles", needHandles);
	}

	public void saveCompanyNewMsg(CompanyNewMsgContent content)
	{
		newMsgCompanyIds = new ArrayList<String>();
		if (content.getData() != null && content.getData().getCompany_ids() != null)
			newMsgCompanyIds.addAll(content.getData().getCompany_ids());
		store("new_msg_companies", newMsgCompanyIds);
	}

	public int getNewMsgCompanyCount()
	{
		return newMsgCompanyIds.size();
	}

	public boolean isNewMsgCompany(String companyId)
	{
		return newMsgCompanyIds.contains(companyId);
	}

	public void removeNewMsgCompany(String companyId)
	{
		if (newMsgCompanyIds.remove(companyId))
			store("new_msg_companies", newMsgCompanyIds);
	}

	// ------------------------------------------------------------------ files

	public void setVisitFileGroup(VisitFileGroupListContent list)
	{
		visitFileGroupList = list;
		store("visit_file_groups", list);
	}

	public VisitFileGroupListContent getVisitFileGroupList()
	{
		return visitFileGroupList;
	}

	public VisitFileGroupContent getVisitFolder(String folderId)
	{
		return visitFileGroupList == null ? null : visitFileGroupList.getFolderWithId(folderId);
	}

	public VisitFileGroupContent getCrmFolder()
	{
		return visitFileGroupList == null ? null : visitFileGroupList.getCrmFolder();
	}

	public void setCrmFolderUnreadCount(int count)
	{
		crmFolderUnreadCount = count;
	}

	// ------------------------------------------------------------------ tasks

	private ArrayList<JobItemContent> sorted(ArrayList<JobItemContent> jobs)
	{
		ArrayList<JobItemContent> list = new ArrayList<JobItemContent>(jobs);
		Collections.sort(list, new JobListContent.JobSortCompartor());
		return list;
	}

	/**
	 * The open tasks of the user for today, with those made offline that wait to be sent: starting
	 * today or before, or without a start date.
	 */
	public ArrayList<JobItemContent> getTodayJobs()
	{
		ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>(todayJobs);
		for (JobDetailContent pending : getPendingJobs())
			jobs.add(GroupsHelper.toJobItem(pending));
		ArrayList<JobItemContent> list = new ArrayList<JobItemContent>();
		for (JobItemContent job : jobs)
		{
			if (!job.isMyAddOwnerJob() && !job.isJobComplete() && (job.getStart_date().equals("") || GroupsHelper.getDaysToDate(job.getStart_date()) <= 0))
				list.add(job);
		}
		return sorted(list);
	}

	/**
	 * The open tasks of the user that start tomorrow or later.
	 */
	public ArrayList<JobItemContent> getLaterJobs()
	{
		ArrayList<JobItemContent> list = new ArrayList<JobItemContent>();
		for (JobItemContent job : todayJobs)
		{
			if (!job.isMyAddOwnerJob() && !job.isJobComplete() && !job.getStart_date().equals("") && GroupsHelper.getDaysToDate(job.getStart_date()) > 0)
				list.add(job);
		}
		return sorted(list);
	}

	/**
	 * The open tasks that the user handed to others.
	 */
	public ArrayList<JobItemContent> getJobsAssignedToOthers()
	{
		ArrayList<JobItemContent> list = new ArrayList<JobItemContent>();
		for (JobItemContent job : todayJobs)
		{
			if (job.isMyAddOwnerJob() && !job.isJobComplete())
				list.add(job);
		}
		return sorted(list);
	}

	/**
	 * The tasks the user follows.
	 */
	public ArrayList<JobItemContent> getFollowedJobs()
	{
		return sorted(followedJobs);
	}

	public void saveTodayTasks(ArrayList<JobItemContent> jobs)
	{
		todayJobs = new ArrayList<JobItemContent>(jobs);
		store("today_jobs", todayJobs);
	}

	public void saveFollowedTasks(ArrayList<JobItemContent> jobs)
	{
		followedJobs = jobs == null ? new ArrayList<JobItemContent>() : new ArrayList<JobItemContent>(jobs);
		store("followed_jobs", followedJobs);
	}

	public void saveJobList(ArrayList<JobItemContent> jobs)
	{
		calendarJobs = new ArrayList<JobItemContent>(jobs);
		store("calendar_jobs", calendarJobs);
	}

	/**
	 * The tasks held for use without a connection: the calendar's, then the open ones.
	 */
	public ArrayList<JobItemContent> getOfflineJobs()
	{
		ArrayList<JobItemContent> list = new ArrayList<JobItemContent>(calendarJobs);
		for (JobItemContent job : todayJobs)
		{
			if (findJob(list, job.getId()) == null)
				list.add(job);
		}
		return list;
	}

	private JobItemContent findJob(ArrayList<JobItemContent> jobs, String jobId)
	{
		for (JobItemContent job : jobs)
		{
			if (job.getId().equals(jobId))
				return job;
		}
		return null;
	}

	public JobItemContent findJobById(String jobId)
	{
		JobItemContent job = findJob(todayJobs, jobId);
		if (job == null)
			job = findJob(followedJobs, jobId);
		if (job == null)
			job = findJob(calendarJobs, jobId);
		return job;
	}

	public void addJob(JobItemContent job)
	{
		if (job == null)
			return;
		if (findJob(todayJobs, job.getId()) == null)
			todayJobs.add(job);
		store("today_jobs", todayJobs);
	}

	/**
	 * Replaces the task wherever it is held; an open task not held yet joins the open tasks, and
	 * a completed one leaves them.
	 */
	public void updateJob(JobItemContent job)
	{
		if (job == null)
			return;
		boolean found = replaceJob(followedJobs, job) | replaceJob(calendarJobs, job);
		if (job.isJobComplete())
		{
			JobItemContent old = findJob(todayJobs, job.getId());
			if (old != null)
				todayJobs.remove(old);
		}
		else if (!replaceJob(todayJobs, job) && !found)
		{
			todayJobs.add(job);
		}
		store("today_jobs", todayJobs);
		store("followed_jobs", followedJobs);
		store("calendar_jobs", calendarJobs);
	}

	private boolean replaceJob(ArrayList<JobItemContent> jobs, JobItemContent job)
	{
		for (int i = 0; i < jobs.size(); i++)
		{
			if (jobs.get(i).getId().equals(job.getId()))
			{
				jobs.set(i, job);
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the task from every list. Returns the offline-created task detail when the id was one
	 * ("offline..."), else the task held under that id, or null.
	 */
	public Object removeJobById(String jobId)
	{
		Object removed = null;
		List<JobDetailContent> pending = getPendingJobs();
		for (int i = 0; i < pending.size(); i++)
		{
			if (pending.get(i).getId().equals(jobId))
			{
				removed = pending.remove(i);
				savePendingJobs(pending);
				break;
			}
		}
		for (ArrayList<JobItemContent> jobs : new ArrayList[] { todayJobs, followedJobs, calendarJobs })
		{
			JobItemContent job = findJob(jobs, jobId);
			if (job != null)
			{
				jobs.remove(job);
				if (removed == null)
					removed = job;
			}
		}
		store("today_jobs", todayJobs);
		store("followed_jobs", followedJobs);
		store("calendar_jobs", calendarJobs);
		return removed;
	}

	/**
	 * The tasks created without a connection that wait to be sent.
	 */
	public List<JobDetailContent> getPendingJobs()
	{
		return restoreList("pending_jobs", JobDetailContent.class);
	}

	public void savePendingJobs(List<JobDetailContent> jobs)
	{
		store("pending_jobs", jobs);
	}

	/**
	 * The tasks completed without a connection that wait to be sent.
	 */
	public List<JobDetailContent> getCompletedJobs()
	{
		return restoreList("completed_jobs", JobDetailContent.class);
	}

	public void saveCompletedJobs(List<JobDetailContent> jobs)
	{
		store("completed_jobs", jobs);
	}

	public int getCompletedCount()
	{
		return completedCount;
	}

	public int getCompletedTaskCount()
	{
		return completedCount;
	}

	public void saveCompletedCount(int count)
	{
		completedCount = count;
		store("completed_count", completedCount);
	}

	public void incrementCompletedCount()
	{
		saveCompletedCount(completedCount + 1);
	}

	// ------------------------------------------------------------------ work board and check-in

	public WorksInOneDayContent getTodayWorks()
	{
		return todayWorks;
	}

	public void setTodayWorks(WorksInOneDayContent works)
	{
		todayWorks = works;
		if (works != null && works.getId().equals(ignoredWorkId))
			works.setIsIgnore(true);
		store("today_works", works);
	}

	public WorksInOneDayContent getCurrentWork()
	{
		return todayWorks;
	}

	/**
	 * Hides the running work from the cover until another work starts.
	 */
	public void ignoreTodayWorks()
	{
		if (todayWorks == null)
			return;
		todayWorks.setIsIgnore(true);
		ignoredWorkId = todayWorks.getId();
		store("ignored_work", ignoredWorkId);
		store("today_works", todayWorks);
	}

	public void setCheckinItem(CheckinListContent.CheckinItemContent item)
	{
		checkinItem = item;
		store("checkin_item", item);
	}

	private CheckinSettingContent.DutyContent dutyAt(String time)
	{
		CheckinSettingContent.DutyContent duty = CheckinSettingContent.getDutyRange(time);
		if (duty == null || duty.getOnduty_time().equals("") || duty.getOffduty_time().equals(""))
			return null;
		return duty;
	}

	private static int secondsOf(String time)
	{
		String[] parts = time.trim().split(":");
		int seconds = 0;
		for (int i = 0; i < 3; i++)
			seconds = seconds * 60 + (i < parts.length ? GroupsHelper.parseIntOr(parts[i], 0) : 0);
		return seconds;
	}

	/**
	 * True in the first half of the duty that holds the time (hh:mm:ss), from midnight or the
	 * previous duty up to midway between on-duty and off-duty: the time to clock in.
	 */
	public boolean isClockInTime(String time)
	{
		CheckinSettingContent.DutyContent duty = dutyAt(time);
		if (duty == null)
			return false;
		int middle = (secondsOf(duty.getOnduty_time()) + secondsOf(duty.getOffduty_time())) / 2;
		return secondsOf(time) < middle;
	}

	/**
	 * True in the second half of the duty that holds the time: the time to clock out.
	 */
	public boolean isClockOutTime(String time)
	{
		CheckinSettingContent.DutyContent duty = dutyAt(time);
		if (duty == null)
			return false;
		int middle = (secondsOf(duty.getOnduty_time()) + secondsOf(duty.getOffduty_time())) / 2;
		return secondsOf(time) >= middle;
	}

	// ------------------------------------------------------------------ work record and mail counts

	public AllWorkRecordCountContent getAllWorkRecordCount()
	{
		return workRecordCount;
	}

	public void updateWorkRecordCount(AllWorkRecordCountContent content)
	{
		workRecordCount = content;
		store("work_record_count", content);
	}

	public void saveWorkCountData(int count)
	{
		if (workRecordCount == null)
			workRecordCount = new AllWorkRecordCountContent();
		workRecordCount.setData(String.valueOf(count));
		store("work_record_count", workRecordCount);
	}

	public int getTotalWorkCount()
	{
		return workRecordCount == null ? 0 : GroupsHelper.parseIntOr(workRecordCount.getTotal_count(), 0);
	}

	public void decrementTotalCount()
	{
		int total = getTotalWorkCount();
		if (workRecordCount == null || total <= 0)
			return;
		workRecordCount.setTotal_count(String.valueOf(total - 1));
		store("work_record_count", workRecordCount);
	}

	/**
	 * Asks the server how many work records came since the last one seen.
	 */
	public void loadWorkRecordCount()
	{
		String since = workRecordCount == null ? "" : workRecordCount.getTime();
		final NetTask task = new CodeQueryTask(since);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {}

			@Override
			public void onResult(BaseContent result) {
				if (GroupsHelper.checkResponse(result, null, false) && result instanceof AllWorkRecordCountContent)
				{
					AllWorkRecordCountContent count = (AllWorkRecordCountContent) result;
					if (count.getTime() == null || count.getTime().equals(""))
						count.setTime(workRecordCount == null ? "" : workRecordCount.getTime());
					updateWorkRecordCount(count);
				}
			}
		});
		task.executeTask();
	}

	// ------------------------------------------------------------------ chats

	public ArrayList<HistoryChatListContentEx> getHistoryChats()
	{
		return historyChats;
	}

	public HistoryChatListContentEx findHistoryChatByGroupId(String groupId)
	{
		for (HistoryChatListContentEx chat : historyChats)
		{
			if (chat.getGroupId().equals(groupId))
				return chat;
		}
		return null;
	}

	private HistoryChatListContentEx historyChatFor(String groupId)
	{
		HistoryChatListContentEx chat = findHistoryChatByGroupId(groupId);
		if (chat == null)
		{
			chat = new HistoryChatListContentEx();
			chat.setGroupId(groupId);
			if (groupId.startsWith("ssl_"))
				chat.setSsl_chat(new SslChatListContent.SslItemContent());
			historyChats.add(0, chat);
		}
		return chat;
	}

	public void saveHistoryChats()
	{
		store("history_chats", historyChats);
	}

	/**
	 * Sorts the chats and tells the screens that the list and the unread counts changed.
	 */
	public void reloadChatList()
	{
		Collections.sort(historyChats);
		saveHistoryChats();
		notifyTopActivity(10, null);
	}

	/**
	 * The messages of a chat, oldest first; the list is kept and may be read by the caller.
	 */
	public ArrayList<GroupChatContent> getGroupChats(String groupId)
	{
		ArrayList<GroupChatContent> chats = groupChats.get(groupId);
		if (chats == null)
		{
			chats = restoreList("chats_" + groupId, GroupChatContent.class);
			groupChats.put(groupId, chats);
		}
		return chats;
	}

	/**
	 * The chat a message belongs to: "ssl_" or "p2p_" plus the other user, else its group.
	 */
	private String chatKey(GroupChatContent chat)
	{
		if (chat.getSsl().equals("true"))
			return chat.getSSLChatID();
		if (chat.getIsSendByP2P().equals("true"))
			return chat.getP2pChatID();
		return chat.getRid();
	}

	private boolean isLocal(GroupChatContent chat)
	{
		return chat.getMid().equals("-1") || chat.getMid().equals("-2");
	}

	/**
	 * Adds the message or replaces the held one with the same mid, or the local one with the same
	 * check token.
	 */
	private boolean putMessage(ArrayList<GroupChatContent> chats, GroupChatContent chat)
	{
		for (int i = 0; i < chats.size(); i++)
		{
			GroupChatContent held = chats.get(i);
			if (held == chat)
				return false;
			boolean sameMid = !isLocal(chat) && held.getMid().equals(chat.getMid());
			boolean sameToken = !chat.getChecktoken().equals("") && held.getChecktoken().equals(chat.getChecktoken());
			if (sameMid || sameToken)
			{
				chats.set(i, chat);
				return false;
			}
		}
		chats.add(chat);
		return true;
	}

	public void saveRecentChatMessages(String groupId)
	{
		ArrayList<GroupChatContent> chats = getGroupChats(groupId);
		int from = Math.max(0, chats.size() - MAX_RECENT_CHATS);
		store("chats_" + groupId, new ArrayList<GroupChatContent>(chats.subList(from, chats.size())));
	}

	/**
	 * Replaces the messages of a chat with the server's, keeping the local ones not sent yet.
	 */
	public void putChatMessages(String groupId, ArrayList<GroupChatContent> messages)
	{
		ArrayList<GroupChatContent> chats = new ArrayList<GroupChatContent>(messages);
		for (GroupChatContent chat : getGroupChats(groupId))
		{
			if (isLocal(chat))
				putMessage(chats, chat);
		}
		groupChats.put(groupId, chats);
	}

	/**
	 * Puts older messages in front of the held ones, skipping those already held.
	 */
	public void prependChatMessages(String groupId, ArrayList<GroupChatContent> messages)
	{
		ArrayList<GroupChatContent> chats = getGroupChats(groupId);
		ArrayList<GroupChatContent> older = new ArrayList<GroupChatContent>();
		for (GroupChatContent message : messages)
		{
			boolean held = false;
			for (GroupChatContent chat : chats)
				held = held || chat.getMid().equals(message.getMid());
			if (!held)
				older.add(message);
		}
		chats.addAll(0, older);
	}

	public void saveChats(String groupId, ArrayList<GroupChatContent> messages)
	{
		putChatMessages(groupId, messages);
		saveRecentChatMessages(groupId);
	}

	public void removeChatMessage(String groupId, GroupChatContent chat)
	{
		getGroupChats(groupId).remove(chat);
		saveRecentChatMessages(groupId);
	}

	/**
	 * Empties the messages of a chat; the chat itself stays in the list.
	 */
	public void removeGroupChats(String groupId)
	{
		groupChats.put(groupId, new ArrayList<GroupChatContent>());
		store("chats_" + groupId, null);
		HistoryChatListContentEx history = findHistoryChatByGroupId(groupId);
		if (history != null)
		{
			history.setNew_message_count(0);
			saveHistoryChats();
		}
	}

	/**
	 * Forgets a chat and its messages.
	 */
	public void dropGroupChat(String groupId)
	{
		groupChats.remove(groupId);
		store("chats_" + groupId, null);
		HistoryChatListContentEx history = findHistoryChatByGroupId(groupId);
		if (history != null)
		{
			historyChats.remove(history);
			saveHistoryChats();
		}
	}

	/**
	 * Shows a message of the user in its chat before it is sent.
	 */
	public void addLocalMessage(GroupChatContent chat)
	{
		bareTarget(chat);
		if (chat.getChecktoken().equals(""))
			chat.setChecktoken(UUID.randomUUID().toString());
		if (chat.getTime().equals(""))
			chat.setTime(String.valueOf(System.currentTimeMillis() / 1000));
		String key = chatKey(chat);
		putMessage(getGroupChats(key), chat);
		historyChatFor(key);
		saveRecentChatMessages(key);
		saveHistoryChats();
		notifyTopActivity(1, null);
	}

	/**
	 * Stores a message the server returned for a chat and shows it.
	 */
	public void saveAndDispatchChat(String groupId, GroupChatContent chat)
	{
		putMessage(getGroupChats(groupId), chat);
		historyChatFor(groupId);
		saveRecentChatMessages(groupId);
		saveHistoryChats();
		notifyTopActivity(1, null);
	}

	public void updateVoteCount(String groupId, String mid, String type)
	{
		for (GroupChatContent chat : getGroupChats(groupId))
		{
			if (!chat.getMid().equals(mid))
				continue;
			if (type.equals(GlobalDefine.msgVoteUpKey))
				chat.setVote_count(String.valueOf(GroupsHelper.parseIntOr(chat.getVote_count(), 0) + 1));
			else if (type.equals(GlobalDefine.msgVoteDownKey))
				chat.setVote_down_count(String.valueOf(GroupsHelper.parseIntOr(chat.getVote_down_count(), 0) + 1));
			else if (type.equals(GlobalDefine.msgVoteMiddleKey))
				chat.setVote_middle_count(String.valueOf(GroupsHelper.parseIntOr(chat.getVote_middle_count(), 0) + 1));
		}
		saveRecentChatMessages(groupId);
	}

	/**
	 * Keeps how many pictures and voices a position chat holds.
	 */
	public void updateMediaCount(String groupId, int count)
	{
		cacheStringByKey("media_count_" + groupId, String.valueOf(count));
	}

	public boolean isChatMessage(GroupChatContent chat)
	{
		String type = chat.getType();
		return chat.getParams() != null && (type.equals("") || type.equals("chat") || type.equals("chat4ssl"));
	}

	public boolean isFileMessage(GroupChatContent chat)
	{
		return chat.getType().equals("share_file") || chat.getType().equals("upload_file");
	}

	public boolean isCommentMessage(GroupChatContent chat)
	{
		return chat.getType().equals("new_comment")
				|| (chat.getParams() != null && chat.getParams().getMsg_type().endsWith("_comment"));
	}

	public boolean isSystemMessage(GroupChatContent chat)
	{
		return chat.getType().equals("system");
	}

	public boolean isTaskNotice(GroupChatContent chat)
	{
		return chat.getType().equals("task_notice");
	}

	/**
	 * True when the chat (group id, or the other user's id) is pinned.
	 */
	public boolean isCollected(String groupId, String userId)
	{
		GroupInfo group = findGroupInfo(groupId == null || groupId.equals("") ? "p2p_" + userId : groupId);
		return group != null && group.getSet_top().equals("1");
	}

	public void removeFavContact(String groupId, String userId)
	{
		GroupInfo group = findGroupInfo(groupId == null || groupId.equals("") ? "p2p_" + userId : groupId);
		if (group != null && group.getSet_top().equals("1"))
		{
			group.setSet_top("");
			saveGroups();
		}
	}

	// ------------------------------------------------------------------ unread counts

	public int getTotalUnreadCount()
	{
		int count = 0;
		for (HistoryChatListContentEx chat : historyChats)
			count += chat.getNew_message_count();
		return count;
	}

	public ArrayList<String> getUnreadGroupIds()
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (HistoryChatListContentEx chat : historyChats)
		{
			if (chat.getNew_message_count() > 0)
				ids.add(chat.getGroupId());
		}
		return ids;
	}

	public void markGroupRead(String groupId)
	{
		HistoryChatListContentEx chat = findHistoryChatByGroupId(groupId);
		if (chat != null && chat.getNew_message_count() != 0)
		{
			chat.setNew_message_count(0);
			saveHistoryChats();
		}
		notifyTopActivity(10, null);
	}

	// ------------------------------------------------------------------ sending

	private GroupChatContent newChat(String groupId, String text, boolean p2p)
	{
		GroupChatContent chat = new GroupChatContent();
		chat.setFrom(userId);
		chat.setRid(groupId);
		chat.setMid("-1");
		chat.setType("chat");
		if (groupId.startsWith("ssl_"))
			chat.setSsl("true");
		if (p2p || groupId.startsWith("ssl_"))
		{
			chat.setIsSendByP2P("true");
			chat.setTarget(groupId.startsWith("p2p_") || groupId.startsWith("ssl_") ? groupId.substring(4) : groupId);
		}
		else
		{
			chat.setTarget(groupId);
		}
		UserProfile user = UserSession.getCurrentUser();
		if (user != null)
		{
			chat.setNickname(user.getNickname());
			chat.setAvatar(user.getAvatar());
		}
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		params.setContent(text);
		params.setCompany_id(companyId == null ? "" : companyId);
		chat.setParams(params);
		chat.setContent(text);
		return chat;
	}

	public void sendTextMessage(String groupId, String text)
	{
		GroupChatContent chat = newChat(groupId, text, false);
		addLocalMessage(chat);
		send(chat);
	}

	public void sendP2pTextMessage(String groupId, String text)
	{
		GroupChatContent chat = newChat(groupId, text, true);
		addLocalMessage(chat);
		send(chat);
	}

	/**
	 * Sends a message of the user that is shown in its chat; with again set it is a resend and
	 * moves to the end of the chat.
	 */
	private void send(GroupChatContent chat, boolean again)
	{
		if (again)
		{
			ArrayList<GroupChatContent> chats = getGroupChats(chatKey(chat));
			chats.remove(chat);
			chats.add(chat);
		}
		else if (chat.getChecktoken().equals(""))
		{
			addLocalMessage(chat);
		}
		send(chat);
	}

	/**
	 * The chat screen names the chat ("p2p_" and the other user) as a one-to-one message's
	 * target; the message goes to the user.
	 */
	private void bareTarget(GroupChatContent chat)
	{
		if (chat.getTarget() != null && chat.getTarget().startsWith("p2p_"))
			chat.setTarget(chat.getTarget().substring(4));
	}

	private void send(GroupChatContent chat)
	{
		bareTarget(chat);
		chat.setMid("-1");
		if (tcpClient == null)
		{
			chat.setMid("-2");
			saveRecentChatMessages(chatKey(chat));
			notifyTopActivity(1, null);
			return;
		}
		if (chat.getSsl().equals("true"))
			tcpClient.sendP2PChatSsl(chat);
		else if (chat.getIsSendByP2P().equals("true"))
			tcpClient.sendP2PChat(chat);
		else
			tcpClient.sendChat(chat);
	}

	public void sendMessage(GroupChatContent chat, boolean again)
	{
		send(chat, again);
	}

	public void sendGroupComment(GroupChatContent chat)
	{
		send(chat, false);
	}

	public void sendP2pChatContent(GroupChatContent chat, boolean again)
	{
		chat.setIsSendByP2P("true");
		send(chat, again);
	}

	public void sendP2pComment(GroupChatContent chat)
	{
		sendP2pChatContent(chat, false);
	}

	private GroupChatContent newFileChat(String groupId, String nickname, GroupFileListContent.GroupFileContent file, boolean p2p)
	{
		GroupChatContent chat = newChat(groupId, file.getFile_name(), p2p);
		chat.setType("share_file");
		chat.setNickname(nickname);
		chat.getParams().setMsg_type("files");
		chat.getParams().setFile_url(file.getFile_url());
		chat.getParams().setFile_id(file.getId());
		chat.getParams().setTitle(file.getFile_name());
		return chat;
	}

	public void shareFile(String groupId, String nickname, GroupFileListContent.GroupFileContent file)
	{
		GroupChatContent chat = newFileChat(groupId, nickname, file, false);
		addLocalMessage(chat);
		send(chat);
	}

	public void shareP2pFile(String groupId, String nickname, GroupFileListContent.GroupFileContent file)
	{
		GroupChatContent chat = newFileChat(groupId, nickname, file, true);
		addLocalMessage(chat);
		send(chat);
	}

	/**
	 * Tells the other members that the user has read the chat up to now.
	 */
	public void sendReadReceipt(String groupId, String userId, String nickname, boolean isGroup)
	{
		if (tcpClient == null)
			return;
		HashMap<String, String> receipt = new HashMap<String, String>();
		receipt.put(isGroup ? "rid" : "target", groupId);
		receipt.put("from", userId);
		receipt.put("nickname", nickname);
		receipt.put("isSendByP2P", isGroup ? "" : "true");
		tcpClient.sendReadReceipt(receipt);
	}

	/**
	 * The mail counts go with the account.
	 */
	public void onMailAccountRemoved()
	{
		if (workRecordCount == null)
			return;
		workRecordCount.setTotal_count("0");
		saveWorkCountData(0);
	}

	// ------------------------------------------------------------------ sync

	private void notifyTopActivity(int eventId, Object data)
	{
		GroupsBaseActivity activity = GroupsBaseActivity.topActivity;
		if (activity != null)
			activity.handleEvent(eventId, data);
	}

	/**
	 * A task that reloads the open tasks of the user and keeps them.
	 */
	public NetTask createRefreshTask()
	{
		NetTask task = new UserGroupListTask();
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {}

			@Override
			public void onResult(BaseContent result) {
				if (GroupsHelper.checkResponse(result, null, false) && ((JobListContent) result).getData() != null)
				{
					saveTodayTasks(((JobListContent) result).getData());
					notifyTopActivity(6, null);
				}
			}
		});
		return task;
	}

	/**
	 * A task that fetches the company sync (tree, groups, new messages, notices) and applies it,
	 * then loads the company's apps and queues the global notices and the file folders.
	 */
	public NetTask createSyncTask(final TaskListener listener)
	{
		final String groupsVersion = companyGroupInfo == null ? "" : companyGroupInfo.getGroups_version();
		final String since = serverTime;
		NetTask task = new NetTask() {
			@Override
			protected BaseContent buildContent() {
				if (user == null || user.getCom_info() == null)
					return null;
				return GroupApi.syncCompany(user.getId(), user.getToken(), user.getCom_info().getId(), groupsVersion, since);
			}
		};
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				syncListening = true;
				if (listener != null)
					listener.onStart();
			}

			@Override
			public void onResult(BaseContent result) {
				syncListening = false;
				if (GroupsHelper.checkResponse(result, null, false))
				{
					applySync((CompanySyncContent) result);
					loadAppConfig(null).executeTask();
					TaskScheduler.getInstance().addTask(new GlobalNotifyTask(true));
					TaskScheduler.getInstance().addTask(new FileGroupSyncTask());
					TaskScheduler.getInstance().startPendingTasks();
				}
				if (listener != null)
					listener.onResult(result);
			}
		});
		return task;
	}

	/**
	 * Takes what the company sync sent into the local data.
	 */
	private void applySync(CompanySyncContent sync)
	{
		if (sync.getGroups_tree() != null)
		{
			if (sync.getGroups_version() != null)
				sync.getGroups_tree().setGroups_version(sync.getGroups_version());
			setCompanyGroupInfo(sync.getGroups_tree());
		}
		if (sync.getGroups_temp() != null)
		{
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>(sync.getGroups_temp());
			for (GroupInfo held : groupList)
			{
				if (held.getP2puser() != null && findGroup(groups, held.getGroup_id()) == null)
					groups.add(held);
			}
			groupList = groups;
			saveGroups();
			rebuildUserCache();
		}
		if (sync.getCompany_info() != null && UserSession.getCurrentUser() != null)
		{
			UserSession.getCurrentUser().setLoginCom_info(sync.getCompany_info());
			UserSession.saveCurrentUser(IKanApplication.appContext);
		}
		if (sync.getMsgs() != null)
		{
			for (CompanySyncChatContent chats : sync.getMsgs())
				applySyncChats(chats);
			saveHistoryChats();
		}
		if (sync.getTasks_update() != null)
		{
			for (String taskId : sync.getTasks_update())
				notices.put("task_" + taskId, taskId);
		}
		if (sync.getFlow_list() != null)
		{
			for (String flowId : sync.getFlow_list())
				notices.put("flow_" + flowId, flowId);
		}
		saveNotices();
		if (sync.getHybrid_need_handles() != null)
		{
			needHandles = new ArrayList<String>(sync.getHybrid_need_handles());
			store("need_handles", needHandles);
		}
		ArrayList<TableFeedItemContent> pending = new ArrayList<TableFeedItemContent>();
		if (sync.getTableitem_list() != null)
			pending.addAll(sync.getTableitem_list());
		if (sync.getIflow_list() != null)
			pending.addAll(sync.getIflow_list());
		if (sync.getIflow2_list() != null)
			pending.addAll(sync.getIflow2_list());
		if (sync.getTableitem_list() != null || sync.getIflow_list() != null || sync.getIflow2_list() != null)
		{
			pendingItems.clear();
			for (TableFeedItemContent item : pending)
				pendingItems.put(item.getModule(), item.getIds() == null ? new ArrayList<String>() : item.getIds());
			savePendingItems();
		}
		if (sync.getMsg_latest_time() != null)
			serverTime = sync.getMsg_latest_time();
		setupServiceUser();
		notifyTopActivity(10, null);
		notifyTopActivity(1, null);
	}

	private GroupInfo findGroup(ArrayList<GroupInfo> groups, String groupId)
	{
		for (GroupInfo group : groups)
		{
			if (group.getGroup_id().equals(groupId))
				return group;
		}
		return null;
	}

	private void applySyncChats(CompanySyncChatContent sync)
	{
		String groupId = sync.getGroup_id();
		if (groupId.equals(""))
			return;
		if (sync.getP2puser() != null)
		{
			cacheUser(sync.getP2puser());
			if (findGroup(groupList, groupId) == null)
			{
				GroupInfo chat = new GroupInfo();
				chat.setAnother_uid(sync.getP2puser().getUser_id());
				chat.setP2puser(sync.getP2puser());
				chat.setLast_msg_time(sync.getLast_msg_time());
				groupList.add(chat);
				saveGroups();
			}
		}
		ArrayList<GroupChatContent> chats = getGroupChats(groupId);
		if (sync.getMsg_list() != null)
		{
			for (GroupChatContent message : sync.getMsg_list())
				putMessage(chats, message);
			saveRecentChatMessages(groupId);
		}
		if (sync.getVote_list() != null)
		{
			for (CompanySyncChatContent.VoteItem vote : sync.getVote_list())
			{
				for (GroupChatContent chat : chats)
				{
					if (chat.getMid().equals(vote.getMid()))
					{
						chat.setVote_count(vote.getVote_count());
						chat.setVote_down_count(vote.getVote_down_count());
						chat.setVote_middle_count(vote.getVote_middle_count());
					}
				}
			}
		}
		HistoryChatListContentEx history = historyChatFor(groupId);
		int count = GroupsHelper.parseIntOr(sync.getMsg_count(), 0);
		if (count > 0)
		{
			history.setNew_message_count(history.getNew_message_count() + count);
			history.setIs_new_chat(true);
		}
	}

	/**
	 * Brings the local data up to date and opens the chat connection.
	 */
	public void startSync(boolean fromAlarmService)
	{
		if (userId == null || companyId == null)
			return;
		createSyncTask(null).executeTask();
		if (!fromAlarmService)
		{
			createRefreshTask().executeTask();
			requestProjects().executeTask();
		}
		connectTcp();
	}

	public boolean isSyncRunning()
	{
		return syncListening;
	}

	// ------------------------------------------------------------------ chat connection

	private final Handler tcpHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			onTcpMessage(msg);
		}
	};

	public void connectTcp()
	{
		if (userId == null || companyId == null)
			return;
		if (tcpClient != null)
			tcpClient.disconnect();
		connectState = "SOCKET_CONNECT_START";
		tcpClient = new TcpClient(tcpHandler);
		tcpClient.login(userId, companyId);
	}

	public void stopTcpClient()
	{
		tcpHandler.removeCallbacksAndMessages(null);
		if (tcpClient != null)
		{
			tcpClient.disconnect();
			tcpClient = null;
		}
		connectState = "SOCKET_CONNECT_NONE";
	}

	/**
	 * Drops the connection and opens it again at once, with the groups as they are now (after the
	 * user's groups or members changed).
	 */
	public void reconnectNow()
	{
		connectTcp();
	}

	private void scheduleRetry()
	{
		tcpHandler.removeCallbacks(retryRunnable);
		tcpHandler.postDelayed(retryRunnable, RETRY_DELAY);
	}

	private final Runnable retryRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (!connectState.equals("SOCKET_CONNECT_OK"))
				connectTcp();
		}
	};

	public void retryConnect(boolean now)
	{
		if (now)
			connectTcp();
		else
			scheduleRetry();
	}

	public void reconnect(boolean later)
	{
		retryConnect(!later);
	}

	/**
	 * Checks the connection, and asks for a new one when it dropped.
	 */
	public boolean isSocketConnected()
	{
		if (tcpClient == null)
			return false;
		return tcpClient.checkConnected(true);
	}

	private void onTcpMessage(Message msg)
	{
		if (tcpClient == null)
			return;
		if (msg.what == TcpClient.MSG_QUERY_OK)
		{
			tcpClient.enter();
		}
		else if (msg.what == TcpClient.MSG_QUERY_FAILED || msg.what == TcpClient.MSG_CONNECT_FAILED)
		{
			connectState = GroupsHelper.isNetworkConnected(IKanApplication.appContext) ? "SOCKET_CONNECT_FIAL" : "SOCKET_CONNECT_NONE_FAIL";
			notifyTopActivity(10, null);
			scheduleRetry();
		}
		else if (msg.what == TcpClient.MSG_CONNECT_OK)
		{
			connectState = "SOCKET_CONNECT_OK";
			notifyTopActivity(10, null);
		}
		else if (msg.what == TcpClient.MSG_PUSH)
		{
			GroupChatContent chat = parsePush(msg.obj);
			if (chat != null)
				onMessageReceived(chat);
		}
		else if (msg.what == TcpClient.MSG_SEND_OK || msg.what == TcpClient.MSG_SEND_FAILED || msg.what == TcpClient.MSG_SEND_ERROR)
		{
			GroupChatContent chat = (GroupChatContent) msg.obj;
			if (chat.getTime().equals("") || msg.what == TcpClient.MSG_SEND_OK)
				chat.setTime(String.valueOf(System.currentTimeMillis() / 1000));
			saveRecentChatMessages(chatKey(chat));
			notifyTopActivity(1, null);
		}
	}

	private GroupChatContent parsePush(Object obj)
	{
		if (!(obj instanceof JSONObject))
			return null;
		Object body = ((JSONObject) obj).opt("body");
		if (body == null)
			return null;
		try {
			return JSON.parseObject(body.toString(), GroupChatContent.class);
		} catch (Exception e) {
			Log.w(TAG, "unreadable push " + body, e);
			return null;
		}
	}

	/**
	 * A message pushed by the chat server: chat messages go into their chat and raise the unread
	 * count, notices go to GroupNotificationManager.
	 */
	private void onMessageReceived(GroupChatContent chat)
	{
		ArrayList<GroupChatContent> shown = new ArrayList<GroupChatContent>();
		ArrayList<GroupChatContent> dispatched = new ArrayList<GroupChatContent>();
		boolean inRoom = isChatMessage(chat) || isFileMessage(chat) || isCommentMessage(chat)
				|| isSystemMessage(chat) || isTaskNotice(chat);
		if (inRoom && UserSession.getCurrentUser() != null)
		{
			String key = chatKey(chat);
			boolean added = putMessage(getGroupChats(key), chat);
			HistoryChatListContentEx history = historyChatFor(key);
			if (history.getSsl_chat() != null)
				history.getSsl_chat().setLast_msg_time(chat.getMid());
			boolean open = GroupsBaseActivity.topActivity instanceof com.jalvenix.activity.ChatActivity
					&& key.equals(((com.jalvenix.activity.ChatActivity) GroupsBaseActivity.topActivity).getGroupId());
			if (added && !open && !chat.getFrom().equals(userId))
			{
				history.setNew_message_count(history.getNew_message_count() + 1);
				history.setIs_new_chat(true);
			}
			saveRecentChatMessages(key);
			saveHistoryChats();
			if (added && !isTaskNotice(chat) && !isSystemMessage(chat))
				shown.add(chat);
		}
		if (!inRoom || isTaskNotice(chat))
			dispatched.add(chat);
		GroupNotificationManager.getInstance().handleGroupContents(shown, dispatched);
		GroupsBaseActivity activity = GroupsBaseActivity.topActivity;
		if (activity != null && !activity.shouldIgnoreEvent(chat))
			activity.handleEvent(1, chat);
		notifyTopActivity(10, null);
	}
}
