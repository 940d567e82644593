/*
 * Shows a company attendance grid for one selected day: rows are the users the current user may
 * see, columns come in on-duty/off-duty pairs per shift, and each cell shows one check-in.
 * CheckinLoadTask fetches records on NetTask.executor and caches them in checkinByDate by date
 * string and then user id. currentDayItems points at the selected day's map, which
 * CheckinTableAdapter reads. When scrolling stops or a filter is picked, a delayed handler message
 * loads users near the viewport that have no cached entry yet. onCreateView must run first, since
 * the other entry points use the views, handler and selectedDate it sets up.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CompanyCheckinListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.PopupListHelper;
import com.jalvenix.custom.tableFixHeaders.TableAdapter;
import com.jalvenix.custom.tableFixHeaders.TableFixHeaders;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 考勤 主Fragment
 */
public class CheckinOrganizationFragment extends TabBaseFragment {

	/**
	 * View types returned by getItemViewType, where -1 as row or column marks a fixed header. The
	 * corner is (-1,-1), the row header is the top line of on/off labels (row -1), and the column
	 * header is the left name column (column -1).
	 */
	private final static int VIEW_TYPE_CORNER = 0;
	private final static int VIEW_TYPE_ROW_HEADER = 1;
	private final static int VIEW_TYPE_COLUMN_HEADER = 2;
	private final static int VIEW_TYPE_BODY = 3;

	private TableFixHeaders tableView = null;
	private CheckinTableAdapter adapter = null;
	private LayoutInflater inflater = null;
	/**
	 * Holds the most recently fetched or selected-day record list. It is read only by
	 * updateDutyCount to size the columns.
	 */
	private ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent> checkinItems = new ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent>();
	/**
	 * Shift definitions from the attendance settings. findItemForColumn uses an entry's position
	 * here to pick its column pair.
	 */
	private ArrayList<CheckinSettingContent.DutyContent> dutyList = new ArrayList<CheckinSettingContent.DutyContent>();
	private LoadingView loadingView = null;

	/**
	 * Outer key is the "YYYY-MM-DD" date, inner key is the user id. Users that were requested but
	 * have no records get an empty placeholder item, so they are not requested again for that
	 * date.
	 */
	private Map<String, Map<String, CompanyCheckinListContent.CompanyCheckinItemContent>> checkinByDate = new HashMap<String, Map<String, CompanyCheckinListContent.CompanyCheckinItemContent>>();
	/**
	 * allUsers is the full visible set built by loadDisplayUsers. displayUsers is the currently
	 * filtered subset, and each of its indexes is one table row.
	 */
	private ArrayList<GroupInfoContent.GroupUser> allUsers = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfoContent.GroupUser> displayUsers = new ArrayList<GroupInfoContent.GroupUser>();
	private PopupListHelper filterPopup = null;
	private TextView organizationNameView = null;
	/**
	 * Stays null until something for the selected date is cached. A null value makes every user
	 * count as unloaded.
	 */
	private Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> currentDayItems = null;
	/**
	 * Serves both as the corner title and as a mode switch: the "已离职员工" value routes loads to the
	 * resigned-staff endpoint.
	 */
	private String currentOrganizationName = "";
	/**
	 * Only one task is tracked here. A normal load cancels it before starting another, and
	 * onPostExecute resets it to null.
	 */
	private CheckinLoadTask loadTask = null;
	private DateTime selectedDate = null;
	private ArrayList<String> pendingUserIds;

	/**
	 * Minimum body column width in dp, applied in getWidth.
	 */
	private static final int MIN_COLUMN_WIDTH = 90;

	/**
	 * 每天上下班的班次数
	 */
	private int dutyCount = 1; // 默认1


    /**
     * Every message (what = 0) reloads the selected day without the progress view. Scroll stops
     * and filter picks post it with a 100 ms delay, and setSelectedDate removes any still pending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadCheckinData(selectedDate.format("YYYY-MM-DD"), false);
        }
    };




    /**
     * Returns the signed seconds from a rule time of day to an actual check-in time. startTime is
     * parsed as "HH:mm:ss" and endTime as "yyyy-MM-dd HH:mm:ss". Example: rule "09:00:00" and a
     * check-in at 09:05:30 gives 330; a check-in at 08:59:00 gives -60. A parse failure returns 0,
     * which callers treat like an exactly on-time check-in.
     */
    private int getSecondsBetween(String startTime, String endTime) {
		int secondsBetween = 0;

		try {
			GregorianCalendar startCalendar = new GregorianCalendar();
			GregorianCalendar endCalendar = new GregorianCalendar();
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			startCalendar.setTime(timeFormat.parse(startTime));
			endCalendar.setTime(dateTimeFormat.parse(endTime));

			// Copies the start's year, month and day onto the end, so only the time of day differs
			// between the two.
			endCalendar.set(GregorianCalendar.YEAR, startCalendar.get(GregorianCalendar.YEAR));
			endCalendar.set(GregorianCalendar.MONTH, startCalendar.get(GregorianCalendar.MONTH));
			endCalendar.set(GregorianCalendar.DATE, startCalendar.get(GregorianCalendar.DATE));

			// Milliseconds times 0.001, then the cast truncates toward zero, so -1500 ms becomes
			// -1.
			secondsBetween = (int)(long)((endCalendar.getTime().getTime() - startCalendar.getTime().getTime()) * 0.001);

		} catch (ParseException e1) {
			e1.printStackTrace();
		}


		return secondsBetween;


	}



	/***
	 * 初始化View
	 */
	private void initViews(View v)
	{
		loadingView = (LoadingView) v.findViewById(R.id.wait_loading);
		tableView = (TableFixHeaders)v.findViewById(R.id.check_in_organization_table);

		// The listener waits for scrolling to stop before loading, so the rows that settle in view
		// are the ones fetched.
		tableView.setListener(new TableFixHeaders.TableListener() {



			@Override
			public void onScrollStopped() {
                handler.sendEmptyMessageDelayed(0, 100);
			}

			@Override
			public void onScrollStarted() {
			}


		});

        // Matches the popup entry for all users, so choosing that entry again while it is already
        // shown returns early.
        currentOrganizationName = "全部";
		filterPopup = new PopupListHelper(activity, new PopupListHelper.PopupListCallback() {
			@Override
			public void onItemSelected(String selectedName, String selectedTitle) {
                // Returns early if the header already shows the all-users title. If the corner
                // view is not drawn yet, the title is left unchanged but the rows are still reset
                // to allUsers.
                if (selectedTitle.equals("全部")) {
					if (organizationNameView != null) {
						if (selectedTitle.equals(organizationNameView.getText().toString())) {
							return;
						}
						currentOrganizationName = "全部";
					}
					displayUsers.clear();
					displayUsers.addAll(allUsers);
                } else if (selectedTitle.equals("已离职员工")) {
					currentOrganizationName = "已离职员工";
					displayUsers.clear();

				} else {
					displayUsers.clear();
					GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(selectedTitle);
					if (organizationNameView != null) {
						if (groupInfo != null) {
							if (groupInfo.getGroup_users() != null) {
								ArrayList<GroupUser> groupUsers = new ArrayList<GroupInfoContent.GroupUser>();
								for (GroupUser groupUser: groupInfo.getGroup_users()) {
									//全部移除考勤
									if (groupUser != null && !GroupsBaseActivity.currentUser.getCom_info().getAtd_config().getNo_atd_uids().contains(groupUser.getUser_id())) {
										groupUsers.add(groupUser);
									}
								}
								displayUsers.addAll(groupUsers);
							}
							currentOrganizationName = groupInfo.getGroup_name();
						}
					}
				}
                // Redraws with the new rows first, then schedules the load of their missing
                // records.
                refreshAdapter();
                handler.sendEmptyMessageDelayed(0, 100);
			}

			@Override
			public void onDismissed(String selectedName) {

			}

		});

	}

	/***
	 * 根据日期获取当天的签到数据
	 */
	private Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> getDayItems(String dateString)
	{
		// Returns null when the date has never been cached. Callers treat null as "nothing
		// loaded".
		if (CheckinOrganizationFragment.this.checkinByDate.containsKey(dateString)) {
			return CheckinOrganizationFragment.this.checkinByDate.get(dateString);
		}
		else {
			return null;
		}
	}

	/***
	 * 得到员工上班和下班的数目
	 */
	private void updateDutyCount()
	{
		// Sets dutyCount to the largest rule_duty_num found on the last duty entry of any user,
		// with a minimum of 1. Example: last entries "1", "2" and "" give 2, so the table gets
		// four columns. Only empty strings are skipped before Integer.parseInt. An empty list
		// resets the count to 1.
		if (checkinItems.isEmpty() && dutyCount != 1) {
			dutyCount = 1;
		}
		else if (!checkinItems.isEmpty()) {
			int counted = 1;
			for (CompanyCheckinListContent.CompanyCheckinItemContent item : checkinItems) {

				ArrayList<CheckinListContent.CheckinItemContent> list = item.getDuty_list();

				if (list != null && !list.isEmpty()) {
					CheckinListContent.CheckinItemContent lastItem = list.get(list.size() - 1);
					if (!lastItem.getRule_duty_num().equals("")) {
						if (Integer.parseInt(lastItem.getRule_duty_num()) > counted) {
							counted = Integer.parseInt(lastItem.getRule_duty_num());
						}
					}
				}
			}

			dutyCount = counted;
		}
	}

    private void reserved()
    {
    }

	/**
	 * Normal mode cancels any running task, so an older request's result is not applied. It then
	 * fetches up to 50 uncached users near the viewport; if none are missing, nothing is started.
	 * Resigned mode starts a request only while the rows are empty, sends no user ids and always
	 * shows the progress view.
	 */
	private void loadCheckinData(String dateString, boolean showProgress) {

		if (currentOrganizationName.equals("已离职员工")) {
			if (displayUsers.size() == 0) {
				loadTask = new CheckinLoadTask(dateString, new ArrayList<String>(), true, true);
				loadTask.executeOnExecutor(NetTask.executor);
			}

		}
		else {
			pendingUserIds = collectUnloadedUserIds();

			if (pendingUserIds.size() > 0) {

				if (loadTask != null) {
					loadTask.cancel(true);
				}

				loadTask = new CheckinLoadTask(dateString, pendingUserIds, showProgress, false);

				loadTask.executeOnExecutor(NetTask.executor);
			}


		}
	}

	/**
	 * Finds the record for a column's shift; callers pass the column as rowIndex. The shift number
	 * is rowIndex / 2, so columns 0 and 1 map to shift 0 and columns 2 and 3 map to shift 1. The
	 * first loop caps every earlier entry's rule_index at the last entry's index. It mutates the
	 * item objects themselves, which are shared with checkinByDate.
	 */
	private CheckinListContent.CheckinItemContent findRuleItem(int rowIndex, boolean isOnDuty, ArrayList<CheckinListContent.CheckinItemContent> dutys)
	{
		//修正超过最后一条的index
		for (int i = 0;i < dutys.size() - 1;i += 1) {
			if (!dutys.get(i).getRule_index().equals("") &&
					!dutys.get(dutys.size() - 1).getRule_index().equals("") &&
					Integer.parseInt(dutys.get(i).getRule_index()) > Integer.parseInt(dutys.get(dutys.size() - 1).getRule_index())) {

				dutys.get(i).setRule_index(dutys.get(dutys.size() - 1).getRule_index());
			}
		}


		// On-duty scans forward for the first type "1" record of the shift. Off-duty scans
		// backward for the last type "2" record, so repeated check-outs show the latest one.
		if (isOnDuty) {
			for (int i = 0;i < dutys.size();i += 1) {
				CheckinListContent.CheckinItemContent item = dutys.get(i);

				if (!item.getRule_index().equals("") && Integer.parseInt(item.getRule_index()) == (rowIndex / 2) && item.getType().equals("1")) {
					return item;
				}
			}
		}
		else {

			for (int i = dutys.size() - 1;i >= 0;i -= 1) {
				CheckinListContent.CheckinItemContent item = dutys.get(i);

				if (!item.getRule_index().equals("") && Integer.parseInt(item.getRule_index()) == (rowIndex / 2) && item.getType().equals("2")) {
					return item;
				}
			}
		}


		return null;
	} 

	//得到一列对应的上下班签到数据
	//上班：偶数  下班：奇数
	private CheckinListContent.CheckinItemContent findItemForColumn(int columnIndex, ArrayList<CheckinListContent.CheckinItemContent> dutys)
	{
		if (columnIndex % 2 == 0) { // 上班：偶数 下班：奇数

			for (CheckinListContent.CheckinItemContent item : dutys) {
				if (item.getType().equals("1")) {
					CheckinSettingContent.DutyContent rangeDuty = CheckinSettingContent.getDutyRange(item.getTime());
					int idx = dutyList.indexOf(rangeDuty) * 2;
					if (idx == columnIndex) {
						return item;
					}
				}
			}
		}
		else {
            for (int i = dutys.size() - 1; i >= 0; i -= 1) {
                CheckinListContent.CheckinItemContent item = dutys.get(i);
                if (item.getType().equals("2")) {
                    CheckinSettingContent.DutyContent rangeDuty = CheckinSettingContent.getDutyRange(item.getTime());
                    int idx = dutyList.indexOf(rangeDuty) * 2 + 1;
                    if (idx == columnIndex) {
                        return item;
                    }
                }
            }
        }

		return null;
	}

	/***
	 * 记录还没有加载签到数据的员工信息
	 */
	private ArrayList<String> collectUnloadedUserIds() {
		// Scans from 10 rows above the first visible row, clamped to 0, and stops after 50 ids.
		// Example: with first row 25 the scan starts at row 15. Users with a cached entry,
		// placeholders included, are skipped. Requires tableView to be initialised.
		ArrayList<String> userIds = new ArrayList<String>();

		int idx = tableView.getFirstRow();
        int maxLimit = 50;
        if (displayUsers.size() > 0) {
            idx -= 10;
            for (int i = Math.max(0, idx); i < displayUsers.size() && userIds.size() < maxLimit; i += 1) {
                GroupUser user = displayUsers.get(i);

                if (findItemInMap(user.getUser_id(), currentDayItems) == null) {
                    userIds.add(user.getUser_id());
                }
            }
        }

		return userIds;
	}

	/***
	 * 通过id 和日期找到这一天的员工签到数据
	 */
	private CompanyCheckinListContent.CompanyCheckinItemContent findItemByDate(String userId, String dateString)
	{
		Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> checkinItems = getDayItems(dateString);

		return findItemInMap(userId, checkinItems);
	}

	/***
	 * 在员工签到集合中寻找该用户id的员工签到数据
	 */
	private CompanyCheckinListContent.CompanyCheckinItemContent findItemInMap(String userId,
                                                                              Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> checkin)
	{
		if (checkin != null) {
			return checkin.get(userId);
		}

		return null;
	}

	/***
	 * 通过离职或者总管权限，筛选出在tableview展示的员工
	 */
	private void loadDisplayUsers()
	{
		// Check-in managers see every group and others see their managed groups. The HashMap
		// dedupes users who belong to several groups, keeping the last group's object.
		// No-attendance ids are dropped, and the rest is sorted by GroupUser's natural order.
		allUsers.clear();
		displayUsers.clear();
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();

		if (GroupsBaseActivity.currentUser.isCheckInManageUser(GroupsBaseActivity.currentUser.getId())) {
			groups = GroupDataService.getInstance().getAllGroups();
		}
		else {
			groups = getManagedGroups();
		}

		HashMap<String, GroupUser> map = new HashMap<String, GroupInfoContent.GroupUser>();

		for (GroupInfo group : groups) {
			for (GroupUser user : group.getGroup_users()) {
				map.put(user.getUser_id(), user);
			}
		}

		for (Map.Entry<String, GroupUser> entry : map.entrySet()) {
			//全部移除考勤
			if (!GroupsBaseActivity.currentUser.getCom_info().getAtd_config().getNo_atd_uids().contains(entry.getValue().getUser_id())) {
				allUsers.add(entry.getValue());
			}
		}

		Collections.sort(allUsers);
		displayUsers.addAll(allUsers);
	}

	/**
	 * Re-dedupes, re-filters and re-sorts the current displayUsers in place, so the active filter
	 * survives a refresh.
	 */
	private void refreshDisplayUsers()
	{
		ArrayList<GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();

		HashMap<String, GroupUser> map = new HashMap<String, GroupInfoContent.GroupUser>();
		for (GroupUser user : displayUsers) {
			map.put(user.getUser_id(), user);
		}

		for (Map.Entry<String, GroupUser> entry : map.entrySet()) {
			//全部移除考勤
			if (!GroupsBaseActivity.currentUser.getCom_info().getAtd_config().getNo_atd_uids().contains(entry.getValue().getUser_id())) {
				users.add(entry.getValue());
			}
		}

		Collections.sort(users);
		displayUsers.clear();;
		displayUsers.addAll(users);
	}

	private void refreshAdapter()
	{
		// The first call creates the adapter and attaches it to the table; later calls only ask
		// the table to redraw.
		if (adapter == null) {
			adapter = new CheckinTableAdapter();
			tableView.setAdapter(adapter);


		}
		else {
			adapter.notifyDataSetChanged();
		}
	}

	public CheckinOrganizationFragment(){

	}

	@Override
	public void bind(GroupsBaseActivity activity, Object delegate, int index,
                     TabPagerAdapter adapter) {
		// Forwards the host activity, tab index and pager adapter to attachHost.
		super.attachHost(activity, index, adapter);
	}

	/***
	 * 获得管理的组
	 */
	public ArrayList<GroupInfo> getManagedGroups()
	{
		// Returns an empty list when no organization is loaded. Check-in managers get all groups;
		// other users get the groups returned by getBelongAndDownGroups for their id.
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfoContent.GroupInfo>();
		if (GroupDataService.getInstance().getOrganization() != null) {

			if (GroupsBaseActivity.currentUser.isCheckInManageUser(GroupsBaseActivity.currentUser.getId())) {
				groups.addAll(GroupDataService.getInstance().getAllGroups());
			}
			else {
				groups.addAll(GroupDataService.getInstance().getOrganization().getBelongAndDownGroups(
						GroupsBaseActivity.currentUser.getId()));
			}
		
		}

		return groups;
	}

	@Override
	public void refreshData(boolean resume) {
		// Rebuilds the rows only when this is not a resume.
		if (!resume) {
			refreshDisplayUsers();
			refreshAdapter();
		}

	}

	/***
	 * 设置当前加载的时间
	 */
	public void setSelectedDate(DateTime day)
	{
        // Pending scroll-triggered loads are dropped, since the load at the end of this method
        // covers the new date.
        handler.removeMessages(0);
		selectedDate = day;

		currentDayItems = getDayItems(selectedDate.format("YYYY-MM-DD"));

		// Only a cached day updates checkinItems and dutyCount. An uncached day keeps the previous
		// column count until its first load finishes.
		if (currentDayItems != null) {
			checkinItems.clear();
			for (Map.Entry<String, CompanyCheckinListContent.CompanyCheckinItemContent> item : currentDayItems.entrySet())
			{
				checkinItems.add(item.getValue());
			}

			updateDutyCount();
		}

		refreshAdapter();

		// Clearing the rows makes the resigned-mode load below fetch the new day's list.
		if (currentOrganizationName.equals("已离职员工")) {
			displayUsers.clear();

		}

		loadCheckinData(selectedDate.format("YYYY-MM-DD"), true);
	}

	//app设置改变后的值
	public void setDutyList(CheckinSettingContent setting)
	{
		// Expects the adapter to exist already; it is created by the first refreshAdapter call.
		dutyList.clear();
		dutyList.addAll(setting.getDuty_list());

		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Kept for the adapter, which inflates every cell with it.
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_check_in_organization, container,
				false);

		if (GroupsBaseActivity.currentUser.getCom_info() != null &&
				GroupsBaseActivity.currentUser.getCom_info().getAtd_config() != null &&
				GroupsBaseActivity.currentUser.getCom_info().getAtd_config().getDuty_list() != null) {

			dutyList.addAll(UserSession.getCurrentUser().getCom_info().getAtd_config().getDuty_list());
		}

		// initViews must come before loadCheckinData, because collectUnloadedUserIds reads
		// tableView. The table has no adapter until the first load finishes or setSelectedDate
		// runs.
		initViews(v);
		loadDisplayUsers();

		selectedDate = CompanyCheckInActivity.today;

		loadCheckinData(selectedDate.format("YYYY-MM-DD"), true);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/***
	 * 修改之后的用户签到信息存储到cache
	 */
	public void saveUserCheckin(CheckinListContent listContent)
	{
		// Always writes to today's cache entry for the signed-in user. It creates the day map or
		// the user's item when missing, and replaces the item's duty list with the new data.
		Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> checkin = getDayItems(CompanyCheckInActivity.today.format("YYYY-MM-DD"));
		if (checkin == null) {
			checkin = new HashMap<String, CompanyCheckinListContent.CompanyCheckinItemContent>();
		}
		
		CompanyCheckinListContent.CompanyCheckinItemContent item = findItemInMap(GroupsBaseActivity.currentUser.getId(), checkin);
		
		if (item == null) {
			item = new CompanyCheckinListContent.CompanyCheckinItemContent();
			item.setUser_id(GroupsBaseActivity.currentUser.getId());
			item.getDuty_list().addAll(listContent.getData());
			checkin.put(item.getUser_id(), item);
			
		}
		else {
			if (item.getDuty_list() == null) {
				item.setDuty_list(listContent.getData());
			}
			else {
				item.getDuty_list().clear();
				item.getDuty_list().addAll(listContent.getData());
			}
			
			checkin.put(item.getUser_id(), item);
		}
		
		checkinByDate.put(CompanyCheckInActivity.today.format("YYYY-MM-DD"), checkin);

		// Uses DateTime.equals, so a redraw and reload happen only when the selection is exactly
		// today's DateTime value.
		if (selectedDate.equals(CompanyCheckInActivity.today)) {
			setSelectedDate(CompanyCheckInActivity.today);
		}

	}

	/**
	 * specialMode selects the resigned-staff endpoint and ignores loadUsers. waiting toggles the
	 * loading view against the table around the request.
	 */
	public class CheckinLoadTask extends AsyncTask<Void, Void, Void>
	{
		private CompanyCheckinListContent content;
		private String dateString;
		private boolean waiting;
		private ArrayList<String> loadUsers = null;
		private boolean specialMode;

		public CheckinLoadTask(String date, ArrayList<String> loadUserIds, boolean waitingView, boolean special)
		{
			dateString = date;
			waiting = waitingView;
			loadUsers = loadUserIds;
			specialMode = special;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!specialMode) {
				content = GroupApi.getCompanyCheckinList(activity.currentUser.getId(),
						activity.currentUser.getToken(), dateString, loadUsers);
			}
			else {
				content = GroupApi.getResignedCheckinList(dateString);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The progress view is hidden before the result is checked, so it also disappears on
			// failure.
			if (waiting) {
				loadingView.setVisibility(View.INVISIBLE);
				tableView.setVisibility(View.VISIBLE);
			}

			loadTask = null;

			// A failed or null response closes the host activity only if nothing was ever cached
			// and the selected day is today, which is the case when the very first load fails.
			if (!GroupsHelper.checkResponse(content, activity, false) || this.content == null) {
                if (checkinByDate.isEmpty() && selectedDate.isSameDayAs(CompanyCheckInActivity.today)) {
                    activity.finish();
                }
				return;
			}

			if (this.content.getData() != null) {
				
				// The fetched list replaces checkinItems, so the column count follows the latest
				// batch.
				checkinItems = content.getData();
				
				updateDutyCount();
				
				Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> dayItems = getDayItems(dateString);
				if (dayItems == null) { //最开始的时候需要放数据，因为currentDayItems一直都拿不到数据
					dayItems = new HashMap<String, CompanyCheckinListContent.CompanyCheckinItemContent>();
				}
				// A response for a date that is no longer selected is still cached, but it is not
				// shown.
				if (dateString.equals(selectedDate.format("YYYY-MM-DD"))) {
					currentDayItems = dayItems;
				}



				// Placeholders come first so that requested users with no records stop counting as
				// unloaded. Real records then overwrite them. In resigned mode loadUsers is empty,
				// so no placeholders are added.
				for (String userId : loadUsers) { //用户id为键值
					CompanyCheckinListContent.CompanyCheckinItemContent itemContent = new CompanyCheckinListContent.CompanyCheckinItemContent();
					itemContent.setUser_id(userId);
					dayItems.put(userId, itemContent);
				}

				for (CompanyCheckinListContent.CompanyCheckinItemContent content : content.getData()) {
					dayItems.put(content.getUser_id(), content);
				}
				
				checkinByDate.put(dateString, dayItems);


				// Resigned staff are not in the group data, so their rows are rebuilt from the
				// returned records using only the id and nickname.
				if (specialMode)  {
					displayUsers.clear();
					for (CompanyCheckinListContent.CompanyCheckinItemContent content : this.content.getData()) {
						GroupUser user = new GroupUser();
						user.setUser_id(content.getUser_id());
						user.setNickname(content.getNickname());

						displayUsers.add(user);
					}
				}
				
				refreshAdapter();
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (waiting) {
				loadingView.setVisibility(View.VISIBLE);
				tableView.setVisibility(View.INVISIBLE);
			}

		}

	}

	public class CheckinTableAdapter extends TableAdapter
	{

		@Override
		public View getView(int row, int column, View convertView, ViewGroup parent) {
			View view = null;
			switch (getItemViewType(row, column)) {
				case VIEW_TYPE_BODY:
					view = getBodyView(row, column, convertView, parent);
					break;

				case VIEW_TYPE_COLUMN_HEADER:
					view = getNameColumnView(row, column, convertView, parent);
					break;

				case VIEW_TYPE_ROW_HEADER:
					view = getOnOffHeaderView(row, column, convertView, parent); //第一行数据（上班）（下班）
					break;

				case VIEW_TYPE_CORNER:
					view = getFirstHeaderView(row, column, convertView, parent);
					break;
			}

			return view;
		}

		/**
		 * The row index maps straight into displayUsers, whose size is the row count.
		 */
		private GroupUser getUser(int row)
		{
			return displayUsers.get(row);
		}

		/***
		 * 获取表头的（上班）（下班）
		 */
		private View getOnOffHeaderView(final int row, final int column,
                                        View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_company_check_in_header, parent, false);
			}

			String text = "下班";
			// Even columns are on-duty and odd columns are off-duty, two per shift.
			if (column % 2 == 0) {
				text = "上班";
			}

			TextView textView = (TextView)convertView.findViewById(R.id.check_in_on_off_duty_text);
			textView.setText(text);

			return convertView;
		}

		/***
		 * 获取组织名字和筛选按钮的样式
		 */
		private View getFirstHeaderView(int row, int column, View convertView,
                                        ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_company_check_in_first_header, parent, false);
			}

			final RelativeLayout headerRoot = (RelativeLayout) convertView.findViewById(R.id.check_in_first_header_root);
			// Keeps a reference to this view so the filter callback can compare against the title
			// currently shown. Titles longer than 5 characters drop to 10dip.
			organizationNameView = (TextView) convertView.findViewById(R.id.check_in_organization_name);
			organizationNameView.setText(currentOrganizationName);
			if (currentOrganizationName.length() > 5) {
				organizationNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			}
			else {
				organizationNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			}

            final ArrayList<String> groupIds = new ArrayList<String>();
			ArrayList<GroupInfo> managed = new ArrayList<GroupInfoContent.GroupInfo>();
			managed.addAll(getManagedGroups());

			// Popup entries are the managed group ids. The resigned-staff entry is added for
			// check-in managers, and only when at least one group is managed.
			if (!managed.isEmpty()) {

				for (GroupInfo item : managed) {
					groupIds.add(item.getGroup_id());
				}

				if (UserSession.getCurrentUser().isCheckInManageUser(UserSession.getUserId())) {
                    groupIds.add("已离职员工");
				}
			}

            headerRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    filterPopup.show(headerRoot, groupIds, "TYPE_GROUP_ID");
                }
            });

			return convertView;
		}

		/***
		 * 获取侧边column数据（员工名字）样式
		 */
		private View getNameColumnView(int row, int column, View convertView,
                                       ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_company_check_in_body_first, parent, false);
			}

			GroupUser user = getUser(row);
			TextView textView = (TextView)convertView.findViewById(R.id.check_in_name);

			textView.setText(user.getNickname());

			return convertView;
		}

		/***
		 * 获取table 的主要内容 （签到信息显示）
		 */
		private View getBodyView(final int row, final int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_company_check_in_body, parent, false);
			}
			
			// Resets the click listener of a recycled view to a no-op. It is replaced further down
			// only when the record has wifi, photo or location data.
			convertView.setOnClickListener(new GroupsHelper.NoopClickListener());

			final GroupUser user = getUser(row);
			final CompanyCheckinListContent.CompanyCheckinItemContent checkinItem = findItemInMap(user.getUser_id(), currentDayItems);

			ArrayList<CheckinListContent.CheckinItemContent> items = new ArrayList<CheckinListContent.CheckinItemContent>();
			HashMap<String, CompanyCheckinListContent.CompanyCheckinItemContent> groupKeyed = new HashMap<String, CompanyCheckinListContent.CompanyCheckinItemContent>();

			TextView stateText = (TextView)convertView.findViewById(R.id.check_in_state_text);
			TextView allText = (TextView)convertView.findViewById(R.id.check_in_all_text);
			TextView timeText = (TextView)convertView.findViewById(R.id.check_in_time_text);
			ImageView imageView = (ImageView)convertView.findViewById(R.id.check_in_state_img);

			int columnWidth = getWidth(column);
			int leftPadding;
			int rightPadding = GroupsHelper.dpToPx(6); //图标右边的填充

			// Pushes the status icon toward the cell's right edge. Example: with a 150px column
			// and 1dp = 1px, a single shift gives left 110 and right 23; with several shifts it
			// gives left 130 and right 6.
			if (dutyCount == 1) {
				leftPadding = columnWidth - GroupsHelper.dpToPx(40); //图标左边的填充
				rightPadding = GroupsHelper.dpToPx(23); //图标右边的填充
			}
			else {
				leftPadding = columnWidth - GroupsHelper.dpToPx(6 + 14); //图标左边的填充
			}

			int topDpiPadding = GroupsHelper.dpToPx(15);
			imageView.setPadding(leftPadding, topDpiPadding, rightPadding, topDpiPadding);

			// A user with no records shows nothing, except two cases. For today, column 0 shows
			// "未上班". For past days, even columns show "/".
			if (checkinItem == null || checkinItem.getDuty_list() == null || checkinItem.getDuty_list().isEmpty()) { //没有签到数据时显示状态
				stateText.setText("");
				imageView.setVisibility(View.INVISIBLE);
				timeText.setText("");
				allText.setText("");

				allText.setTextColor(0xff999999);

				if (column == 0 && selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
					allText.setText("未上班");
				}
				else if (column % 2 == 0 && !selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
					allText.setText("/");
				}
			}
			else { //有签到数据，显示签到状态
				allText.setTextColor(0xff3b3c3e);
				items.addAll(checkinItem.getDuty_list());

				final CheckinListContent.CheckinItemContent ruleItem;
				// Shows the actual time and the rule time in brackets. An on-duty check-in at or
				// after its rule time (seconds >= 0) gets the first color, and an earlier one gets
				// the second.
				if (column % 2 == 0) {
					ruleItem = findRuleItem(column, true, items); //找到这一天第一次的上班数据
					
					if (ruleItem != null) {
						DateTime dateTime = new DateTime(ruleItem.getTime());
						stateText.setText(dateTime.format("hh:mm"));
						DateTime ruleTime = new DateTime(ruleItem.getRule_time());
						allText.setText("");
						timeText.setText("(" + ruleTime.format("hh:mm") + ")");
						timeText.setTextColor(0xff999999);

						int secondsBetween = getSecondsBetween(ruleItem.getRule_time(), ruleItem.getTime());

						if (secondsBetween >= 0) {
							stateText.setTextColor(0xFFFB5130);
						}
						else {
							stateText.setTextColor(0xFF008800);
						}

						imageView.setVisibility(View.VISIBLE);

						// Icon priority is a non-empty wifi name, then a photo file, then the
						// force flag; with none of these the icon is hidden.
						if (!ruleItem.getWifi_name().equals("")) {
							imageView.setImageResource(R.drawable.check_in_state_wifi);
						}
						else if (ruleItem.getFile() != null) {
							imageView.setImageResource(R.drawable.check_in_state_photo);
						}
						else if (ruleItem.isForce()){
							imageView.setImageResource(R.drawable.check_in_location_invalid);
						}
						else {
							imageView.setVisibility(View.INVISIBLE);
						}
					}
					else {
						stateText.setText("");
						timeText.setText("");
						allText.setText("");
						allText.setTextColor(0xff999999);

						imageView.setVisibility(View.GONE);


						// A missing on-duty record shows "/" on past days and stays blank for
						// today.
						if (!selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
							allText.setText("/");
						}
					}

				}
				else {
					allText.setTextColor(0xff3b3c3e);
					ruleItem = findRuleItem(column, false, items);

					if (ruleItem == null) {
						// For an odd column, column - 1 is the same shift's on-duty column; for
						// example, columns 3 and 2 both give shift 1. If the user checked in but
						// not out, the cell shows "工作中" today and "未下班" on past days.
						CheckinListContent.CheckinItemContent onItem = findRuleItem(column - 1, true, items); //对应的上班数据

						stateText.setText("");
						timeText.setText("");
						allText.setText("");

						imageView.setVisibility(View.GONE);

						if (onItem != null) {
							if (selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
								allText.setText("工作中");
								allText.setTextColor(0xff999999);
							}
							else {
								allText.setText("未下班");
								allText.setTextColor(0xff999999);
							}
						}

					}
					else {

						CheckinSettingContent.DutyContent rangeDuty = CheckinSettingContent.getDutyRange(ruleItem.getTime());

						DateTime dateTime = new DateTime(ruleItem.getTime());
						stateText.setText(dateTime.format("hh:mm"));
						DateTime ruleTime = new DateTime(ruleItem.getRule_time());
						allText.setText("");
						timeText.setText("(" + ruleTime.format("hh:mm") + ")");
						timeText.setTextColor(0xff999999);

						int secondsBetween = getSecondsBetween(ruleItem.getRule_time(), ruleItem.getTime());

						// The color logic is reversed for off-duty: leaving before the rule time
						// (seconds < 0) gets the same color as a late on-duty check-in.
						if (secondsBetween < 0) {
							stateText.setTextColor(0xFFFB5130);
						}
						else {
							stateText.setTextColor(0xFF008800);
						}

						imageView.setVisibility(View.VISIBLE);

						if (!ruleItem.getWifi_name().equals("")) {
							imageView.setImageResource(R.drawable.check_in_state_wifi);
						}
						else if (ruleItem.getFile() != null) {
							imageView.setImageResource(R.drawable.check_in_state_photo);
						}
						else if (ruleItem.isForce()){
							imageView.setImageResource(R.drawable.check_in_location_invalid);
						}
						else {
							imageView.setVisibility(View.INVISIBLE);
						}
					}
				}
				

				// Click targets follow the same priority as the icon. Wifi opens the wifi info. A
				// photo with coordinates opens the map with the record, and a photo without
				// coordinates opens the photo view. Coordinates alone open the map without a
				// record.
				if (ruleItem != null) {
					if (!ruleItem.getWifi_name().equals("")) {
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityLauncher.openWifiInfo(activity, ruleItem.getWifi_name());
							}
						});
					}
					else if (ruleItem.getFile() != null) { //file不为空显示图片
						if (!ruleItem.getLat().equals("") && !ruleItem.getLng().equals("")) {
							convertView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									ActivityLauncher.openUserAMap(activity, ruleItem.getUser_id()
                                            , ruleItem.getLat(), ruleItem.getLng(), ruleItem);
								}
							});
						}
						else {
							convertView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
                                    ActivityLauncher.openCheckInWithPhoto(activity, "", ruleItem, null);
								}
							});
						}
					}
					else if (!ruleItem.getLat().equals("") && !ruleItem.getLng().equals("")){
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityLauncher.openUserAMap(activity, ruleItem.getUser_id(), ruleItem.getLat(), ruleItem.getLng(), null);
							}
						});
					}
				}
			}

			return convertView;
		}

		@Override
		public int getRowCount() {
			return displayUsers.size();
		}
		
		@Override
		public int getHeight(int row) {
			// Row -1 is the on/off header line, at 40dp; body rows are 45dp.
			if (row == -1) {
				return GroupsHelper.dpToPx(40);
			}
			
			return GroupsHelper.dpToPx(45);
		}

		@Override
		public int getColumnCount() {
			// Two columns per shift, so dutyCount 2 gives four columns.
			return 2 * dutyCount;
		}

		@Override
		public int getWidth(int column) {
			// The name column is fixed at 80dp. Body columns split the remaining screen width
			// evenly, with a floor of MIN_COLUMN_WIDTH. Example at 1dp = 1px on a 360px screen:
			// one shift gives (360 - 80) / 2 = 140, while two shifts give 70, which is raised to
			// 90, so the table scrolls sideways.
			if (column == -1) {
				return GroupsHelper.dpToPx(90 - 10); //侧边宽度
			}
			else {
				int width = GroupsHelper.getScreenWidth(activity, 0) - GroupsHelper.dpToPx(90 - 10); //余下的宽度
                int columnWidth = 0;
                if (dutyCount != 0) {
                    columnWidth = width / (2 * dutyCount);
                    if (columnWidth < GroupsHelper.dpToPx(MIN_COLUMN_WIDTH)) {
                        columnWidth = GroupsHelper.dpToPx(MIN_COLUMN_WIDTH);
                    }
                }


				return columnWidth;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Matches the four VIEW_TYPE constants, which the table uses to recycle views per
			// type.
			return 4;
		}

		@Override
		public int getItemViewType(int row, int column) {
			if (row == -1 && column == -1) {
				return VIEW_TYPE_CORNER;
			}
			else if (row == -1) {
				return VIEW_TYPE_ROW_HEADER;
			}
			else if (column == -1) {
				return VIEW_TYPE_COLUMN_HEADER;
			}

			return VIEW_TYPE_BODY;
		}

	}


}
