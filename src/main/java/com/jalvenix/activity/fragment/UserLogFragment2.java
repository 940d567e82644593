/*
 * Shows a four-column table with each user's log count for today, yesterday and a day the user
 * picks, for all joined groups, one chosen group, or departed employees. bind builds the user
 * list, onCreateView builds the header and list, and refreshData or onResume starts loadLogs.
 * Loaded days go into one of two caches, normal or departed. refreshViews then copies the cache
 * for the current group into dataByDate, which the adapter reads. The group selector and the date
 * picker change the shared selection fields and call refreshViews. They load more days only when a
 * day is not cached yet.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.WorkLogActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupUserLogScoreListContent;
import com.jalvenix.content.ScoreListContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.PopupListHelper;
import com.jalvenix.custom.TimeListDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class UserLogFragment2 extends TabBaseFragment{
	
	private RelativeLayout rootLayout;
	
	private LoadingView loadingView;
	
	private TextView logNameText;
	
	private ListView listView;

	private LayoutInflater inflater = null;
		
	private TextView scoreTime3Title;
	
	private LinearLayout nameRoot;
	
	private LinearLayout scoreRoot1;
	
	private LinearLayout scoreRoot2;
	
	private LinearLayout scoreRoot3;
	
	private TextView scoreTime1;
	
	private TextView scoreTime2;

	private TextView scoreTime3;
	
	/**
	 * Rows the adapter shows, in order; replaced whenever the group selection changes or departed
	 * users are loaded.
	 */
	private ArrayList<GroupInfoContent.GroupUser> displayUsers = new ArrayList<GroupInfoContent.GroupUser>();
	
	/**
	 * Copy of the full merged list from loadGroupUsers, used to restore the "全部" (all) view.
	 */
	private ArrayList<GroupInfoContent.GroupUser> allUsers = new ArrayList<GroupInfoContent.GroupUser>();
	
	/**
	 * Computed once when the fragment is built, in the default time zone, so the three fixed days
	 * do not move while it lives.
	 */
	private DateTime today = DateTime.today(TimeZone.getDefault());
	
	private DateTime yesterday = today.plusDays(-1);
	
	private DateTime dayBeforeYesterday = today.plusDays(-2);
	
	/**
	 * Day shown in the third column; starts as the day before yesterday and is changed by the date
	 * picker.
	 */
	private DateTime selectedDate = dayBeforeYesterday;
	
	/**
	 * Working map the adapter reads, keyed by "YYYY-MM-DD". refreshViews refills it from
	 * departedData or normalData.
	 */
	private Map<String, GroupUserLogScoreListContent.GroupUserLogListItem> dataByDate 
		= new HashMap<String, GroupUserLogScoreListContent.GroupUserLogListItem>();
	
	/**
	 * Cache of days loaded for departed employees; it only grows, by putAll in LoadLogTask.
	 */
	private Map<String, GroupUserLogScoreListContent.GroupUserLogListItem> departedData 
		= new HashMap<String, GroupUserLogScoreListContent.GroupUserLogListItem>();
	
	private Map<String, GroupUserLogScoreListContent.GroupUserLogListItem> normalData 
		= new HashMap<String, GroupUserLogScoreListContent.GroupUserLogListItem>();
	
	/**
	 * The load that is running, or null; loadLogs starts a new task only while this is null.
	 */
	private LoadLogTask loadTask = null;
	
	private PopupListHelper groupSelector = null;
	
	private String selectedGroupName = "全部";
	
	private UserLogAdapter adapter;
	
	private HashMap<String,GroupInfoContent.GroupUser> usersById = new HashMap<String, GroupInfoContent.GroupUser>();
	
	/**
	 * Adds offset days to the current date and formats it as month and day without zero padding,
	 * so offset -1 gives yesterday's label.
	 */
	public static String formatDayOffset(int offset){
		Calendar c = Calendar.getInstance();    
		c.add(Calendar.DATE, offset);
		SimpleDateFormat SimpleDate = new SimpleDateFormat("M月d日");
		String value = SimpleDate.format(c.getTime());
		return value;
	}
	
	private GroupUserLogScoreListContent.GroupUserLogListItem getLogItem(String date){
		GroupUserLogScoreListContent.GroupUserLogListItem item = dataByDate.get(date);
		return item;
	}
	
	/**
	 * Returns the user's wr_count for that day, or "" when the day is not cached or the user has
	 * no entry; the adapter shows "" the same as "0".
	 */
	private String getWrCount(String userId, String date){
		GroupUserLogScoreListContent.GroupUserLogListItem item = getLogItem(date);
		String result ="";
		if(item==null){
			return result;
		}
		if(item.getList()!=null){
			for(GroupUserLogScoreListContent.GroupUserLogItem logItem : item.getList()){
				if(logItem!=null && logItem.getUser_id()!=null && logItem.getUser_id().equals(userId)){
					result = logItem.getWr_count();
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Merges the members of every joined group by user_id, so a user in several groups appears
	 * once and the last group's copy wins. The rest are sorted, and the current user, if found, is
	 * put at index 0 so they always head the list.
	 */
	private void loadGroupUsers(){
		
		ArrayList<GroupInfoContent.GroupInfo> groups = ((WorkLogActivity)activity).getJoinedGroups();
		
		HashMap<String,GroupInfoContent.GroupUser> userMap = new HashMap<String, GroupInfoContent.GroupUser>();
		
		for(GroupInfoContent.GroupInfo group : groups){
			List<GroupInfoContent.GroupUser> users = group.getGroup_users();
			for(GroupInfoContent.GroupUser user : users){
				userMap.put(user.getUser_id(), user);
			}
		}
		
		GroupInfoContent.GroupUser currentUser = null;
		if(userMap.containsKey(GroupsBaseActivity.currentUser.getId())){
			currentUser = userMap.remove(GroupsBaseActivity.currentUser.getId());
		}
		for(Map.Entry<String,GroupInfoContent.GroupUser> entry : userMap.entrySet()){
			displayUsers.add(entry.getValue());
		}
		Collections.sort(displayUsers);
		
		if(currentUser!=null){
			displayUsers.add(0,currentUser);
		}
		
		allUsers.clear();
		allUsers.addAll(displayUsers);
	}
	
	/**
	 * Width is (screen width minus 7) times ratio, so on a 1080-pixel screen 0.25 gives (int)(1073
	 * × 0.25) = 268. The view's layout params must be LinearLayout params, or the cast fails.
	 */
	private void setLayoutWidthRatio(LinearLayout layout, float ratio){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
		params.width = (int)((GroupsHelper.getScreenWidth(activity,0)-7)*ratio);
		layout.setLayoutParams(params);
	}
	
	/**
	 * Edits the cached log for that day in place: it overwrites the user's existing count or
	 * appends a new entry. It does nothing when the day is not cached or its list is null.
	 */
	private void updateScore(String userId, String date, String score){
		GroupUserLogScoreListContent.GroupUserLogListItem item  = getLogItem(date);
		if(item==null) return;
		
		if(item.getList()!=null){
			for(GroupUserLogScoreListContent.GroupUserLogItem logItem : item.getList()){
				if(logItem.getUser_id().equals(userId)){;
					logItem.setWr_count(score);
					return;
				}
			}
			GroupUserLogScoreListContent.GroupUserLogItem log = new GroupUserLogScoreListContent.GroupUserLogItem();
			log.setWr_count(score);
			log.setUser_id(userId);
			item.getList().add(log);
		}
		
		
	}
	
	/**
	 * Opens a day list anchored at the top right, 129dp down. Picking the day already shown is
	 * ignored; any other day is shown at once and fetched only if it is missing from the cache.
	 */
	private void showDatePicker(){
		
		TimeListDialog dialog = new TimeListDialog(activity, GroupsHelper.getCompanyCalendarDates(), selectedDate, false,
				new TimeListDialog.OnTimeSelectedListener() {
			
			@Override
			public void onTimeSelected(DateTime date) {
				if(date.isSameDayAs(selectedDate)){
					return;
				}
				selectedDate = date;
				refreshViews();
				GroupUserLogScoreListContent.GroupUserLogListItem item = getLogItem(selectedDate.format("YYYY-MM-DD"));
				if(item==null){
					loadLogs();
				}
			}
		});
		
		dialog.setGravity(Gravity.TOP | Gravity.RIGHT);//菜单靠右上角对齐
		dialog.setOffsetY(GroupsHelper.dpToPx(129f));

		dialog.show();
	}
	
	/**
	 * Three cases. If today or yesterday is missing, it does a full load with an empty date list
	 * and a progress view. Otherwise, if only the selected day is missing, it fetches just that
	 * day with no progress view. Otherwise it only redraws. The departed flag follows the current
	 * group name.
	 */
	private void loadLogs(){
		GroupUserLogScoreListContent.GroupUserLogListItem todayItem = getLogItem(today.format("YYYY-MM-DD"));
		GroupUserLogScoreListContent.GroupUserLogListItem yesterdayItem = getLogItem(yesterday.format("YYYY-MM-DD"));
		GroupUserLogScoreListContent.GroupUserLogListItem beforeYesterdayItem = getLogItem(selectedDate.format("YYYY-MM-DD"));
		
		if(todayItem==null || yesterdayItem==null){
			if(loadTask==null){
				ArrayList<String> dates = new ArrayList<String>();
				loadTask = new LoadLogTask(dates,true,selectedGroupName.equals("已离职员工"));
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}else if(beforeYesterdayItem==null){
			if(loadTask==null){
				ArrayList<String> dates = new ArrayList<String>();
				dates.add(selectedDate.format("YYYY-MM-DD"));
				refreshViews();
				loadTask = new LoadLogTask(dates,false,selectedGroupName.equals("已离职员工"));
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}else{
			refreshViews();
		}
	}
	
	/**
	 * The third column's title names the day only when the selected day is one of the three fixed
	 * days; otherwise it is hidden.
	 */
	private void refreshViews(){
		scoreTime1.setText(today.format("M月D日"));
		scoreTime2.setText(yesterday.format("M月D日"));
		scoreTime3.setText(selectedDate.format("M月D日"));
		
		if(selectedDate.isSameDayAs(dayBeforeYesterday)){
			scoreTime3Title.setVisibility(View.VISIBLE);
			scoreTime3Title.setText("前天");
		}else if(selectedDate.isSameDayAs(yesterday)){
			scoreTime3Title.setVisibility(View.VISIBLE);
			scoreTime3Title.setText("昨天");
		}else if(selectedDate.isSameDayAs(today)){
			scoreTime3Title.setVisibility(View.VISIBLE);
			scoreTime3Title.setText("今天");
		}else{
			scoreTime3Title.setVisibility(View.GONE);
		}
		
		// Switching groups only swaps caches here. Days already loaded for the other mode are not
		// fetched again.
		if(selectedGroupName.equals("已离职员工")){
			dataByDate.clear();
			dataByDate.putAll(departedData);
		}else{
			dataByDate.clear();
			dataByDate.putAll(normalData);
		}
		
		// Refreshing the adapter is posted 100 ms later on the list view rather than done at once.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		},100);
	}
	
	/**
	 * Requires onCreateView's inflater and the host from bind, and must run before any refresh,
	 * since refreshViews and LoadLogTask use the views found here.
	 */
	public void initViews(View parentView){
		
		listView = (ListView) parentView.findViewById(R.id.user_log_list);
		logNameText = (TextView) parentView.findViewById(R.id.log_name_text);
		logNameText.setText("全部");

		final View footerView = this.activity.getLayoutInflater().inflate(R.layout.foot_empty, null);
		listView.addFooterView(footerView);
		
		loadingView = (LoadingView) parentView.findViewById(R.id.wait_loading);
		rootLayout = (RelativeLayout) parentView.findViewById(R.id.user_log_root);
		
		nameRoot = (LinearLayout) parentView.findViewById(R.id.log_name_root);
		
		// Selection handler: "全部" restores allUsers; "已离职员工" (departed employees) starts a
		// departed load and resets the day; any other value is looked up as a group and its
		// members are shown sorted. Picking the current name again returns early.
		groupSelector = new PopupListHelper(this.activity, new PopupListHelper.PopupListCallback() {
			
			@Override
			public void onItemSelected(String key, String value) {
				if(value.equals("全部")){
					if(logNameText!=null){
						if(value.equals(logNameText.getText().toString())){
							return;
						}
						selectedGroupName = "全部";
					}
					displayUsers.clear();
					displayUsers.addAll(allUsers);
				}else if(value.equals("已离职员工")){
					if(logNameText!=null){
						if(value.equals(logNameText.getText().toString())){
							return;
						}
						selectedGroupName = "已离职员工";
						// Replaces loadTask without the null check loadLogs uses. A task started
						// before this one then leaves loadTask set when it finishes, because it
						// clears the field only if it is still the current task.
						loadTask = new LoadLogTask(new ArrayList<String>(),true,true);
						loadTask.executeOnExecutor(NetTask.executor);
					}
					selectedDate = dayBeforeYesterday;
				}else{
					
					GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(value);
					// If no group is found for the value, the displayed users and group name stay
					// as they were, and the header is reset to the old name.
					if(logNameText!=null && group!=null){
						
						if(group.getGroup_users()!=null){
							ArrayList<GroupInfoContent.GroupUser> list = new ArrayList<GroupInfoContent.GroupUser>();
							list.addAll(group.getGroup_users());
							Collections.sort(list);
							
							displayUsers.clear();
							displayUsers.addAll(list);
						}
						
						selectedGroupName = group.getGroup_name();
					}
				}
				logNameText.setText(selectedGroupName);
				refreshViews();
			}

			@Override
			public void onDismissed(String key) {
			}
		});
		
		// The options are group ids; the departed option is added only for organization managers,
		// and only when at least one group exists.
		final ArrayList<String> optionKeys = new ArrayList<String>();
		ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
		groupInfos.addAll(getUserGroups());
		if(!groupInfos.isEmpty()){
			for(GroupInfoContent.GroupInfo group:groupInfos){
				optionKeys.add(group.getGroup_id());
			}
			if(UserSession.getCurrentUser().isOrganizationManager()){
				optionKeys.add("已离职员工");
			}
		}
		
		nameRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				groupSelector.show(nameRoot, optionKeys,"TYPE_GROUP_ID");
			}
		});
		
		scoreRoot1 = (LinearLayout) parentView.findViewById(R.id.log_score_root_1);
		scoreRoot2 = (LinearLayout) parentView.findViewById(R.id.log_score_root_2);
		scoreRoot3 = (LinearLayout) parentView.findViewById(R.id.log_score_root_3);
		scoreRoot3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDatePicker();
			}
		});
		
		scoreTime1 = (TextView) parentView.findViewById(R.id.log_score_time_1);
		scoreTime2 = (TextView) parentView.findViewById(R.id.log_score_time_2);
		scoreTime3 = (TextView) parentView.findViewById(R.id.log_score_time_3);
		scoreTime3Title = (TextView) parentView.findViewById(R.id.log_score_time_3_tilte);
		
		// Header columns use the same 0.25 ratio as the rows in getView, so the columns line up.
		setLayoutWidthRatio(nameRoot,0.25f);
		setLayoutWidthRatio(scoreRoot1,0.25f);
		setLayoutWidthRatio(scoreRoot2,0.25f);
		setLayoutWidthRatio(scoreRoot3,0.25f);
		
		adapter = new UserLogAdapter();
		
		listView.setAdapter(adapter);
		
		scoreTime1.setText(today.format("M月D日"));
		scoreTime2.setText(yesterday.format("M月D日"));
		scoreTime3.setText(dayBeforeYesterday.format("M月D日"));
		
	}

	/**
	 * Returns an empty list until company group info exists. Check-in managers get every group;
	 * others get the groups they belong to and those below them.
	 */
	public ArrayList<GroupInfoContent.GroupInfo> getUserGroups(){
		
		ArrayList<GroupInfoContent.GroupInfo> list = new ArrayList<GroupInfoContent.GroupInfo>();
		if(GroupDataService.getInstance().getCompanyGroupInfo()!=null){
			if(GroupsBaseActivity.currentUser.isCheckInManageUser(GroupsBaseActivity.currentUser.getId())){
				list.addAll(GroupDataService.getInstance().getAllGroups());
			}else{
				list.addAll(GroupDataService.getInstance().getCompanyGroupInfo().getBelongAndDownGroups(GroupsBaseActivity.currentUser.getId()));
			}
		}
		return list;
	}
	
	/**
	 * Only attaches the host and builds the user list; logs are loaded later by refreshData or
	 * onResume.
	 */
	@Override
	public void bind(GroupsBaseActivity activity, Object data2,
			int tabId, TabPagerAdapter adapter) {
		super.attachHost(activity, tabId, adapter);
		
		loadGroupUsers();
	}

	/**
	 * showProgress false runs loadLogs, which may fetch; true only redraws from the cache.
	 */
	@Override
	public void refreshData(boolean showProgress) {
		if(!showProgress){
			loadLogs();
		}else{
			refreshViews();
		}
	}
	
	/**
	 * Each score item's day and score are written into the cached logs for that user, so the table
	 * shows new scores without a fetch.
	 */
	public void applyScores(String userId, ArrayList<ScoreListContent.ScoreItem> scores){
		if(scores==null || userId==null){
			return;
		}
		for(ScoreListContent.ScoreItem score : scores){
			updateScore(userId, score.getDayis(), score.getScore());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Applies only to request code 43 with an OK result, reading the other user's id and the
		// score list from the extras.
		if (resultCode == Activity.RESULT_OK && requestCode == 43) {
			String anotherUserId = data.getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
			ArrayList<ScoreListContent.ScoreItem> scores = data.getParcelableArrayListExtra("INTENT_COMMENT_SCORE_KEY");
			applyScores(anotherUserId, scores);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the adapter, which inflates rows with it; onCreateView must run before any
		// getView.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_group_log_user_log, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only the working map is cleared; the normal and departed caches are left as they are.
		dataByDate.clear();
	}
	
	public class UserLogAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(displayUsers==null){
				return 0;
			}
			return displayUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled rows through the tag holder and sizes new rows' columns like the header.
		 * A row for the current user shows the avatar and "你" (you); other rows hide the avatar
		 * and show the nickname.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_user_log,
						null);
				holder = new ViewHolder();
				
				holder.nameRoot = (LinearLayout) convertView.findViewById(R.id.log_name_root);
				holder.scoreRoot1 = (LinearLayout) convertView.findViewById(R.id.log_score_root_1);
				holder.scoreRoot2 = (LinearLayout) convertView.findViewById(R.id.log_score_root_2);
				holder.scoreRoot3 = (LinearLayout) convertView.findViewById(R.id.log_score_root_3);
				
				holder.nameText = (TextView) convertView.findViewById(R.id.log_name_text);
				holder.avatar = (CircleAvatar) convertView.findViewById(R.id.log_name_avatar);
				
				holder.scoreText1 = (TextView) convertView.findViewById(R.id.log_score_text_1);
				holder.scoreText2 = (TextView) convertView.findViewById(R.id.log_score_text_2);
				holder.scoreText3 = (TextView) convertView.findViewById(R.id.log_score_text_3);
				
				setLayoutWidthRatio(holder.nameRoot,0.25f);
				setLayoutWidthRatio(holder.scoreRoot1,0.25f);
				setLayoutWidthRatio(holder.scoreRoot2,0.25f);
				setLayoutWidthRatio(holder.scoreRoot3,0.25f);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final GroupInfoContent.GroupUser contentItem = displayUsers.get(position);
			
			if(contentItem.getUser_id().equals(GroupsBaseActivity.currentUser.getId())){
				holder.avatar.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayDisk(contentItem.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(),activity.imageCache);
				holder.nameText.setText("你");
			}else{
				holder.avatar.setVisibility(View.GONE);
				holder.nameText.setText(contentItem.getNickname());
			}
			
			String todayScore = getWrCount(contentItem.getUser_id(),today.format("YYYY-MM-DD"));
			String yesterdayScore = getWrCount(contentItem.getUser_id(),yesterday.format("YYYY-MM-DD"));
			String beforeYesterdayScore = getWrCount(contentItem.getUser_id(),selectedDate.format("YYYY-MM-DD"));

			// An empty or "0" count gets one text color and background and shows "0"; any other
			// count keeps its text and gets the other style. The same rule holds for all three
			// columns.
			if(todayScore.equals("") || todayScore.equals("0")){
				holder.scoreText1.setText("0");
				holder.scoreRoot1.setBackgroundColor(0xfff4f4f5);
				holder.scoreText1.setTextColor(0xff727275);
			}else{
				holder.scoreText1.setText(todayScore);
				holder.scoreRoot1.setBackgroundColor(0xffffffff);
				holder.scoreText1.setTextColor(0xffffcd33);
			}

			if(yesterdayScore.equals("") || yesterdayScore.equals("0")){
				holder.scoreText2.setText("0");
				holder.scoreRoot2.setBackgroundColor(0xfff4f4f5);
				holder.scoreText2.setTextColor(0xff727275);
			}else{
				holder.scoreText2.setText(yesterdayScore);
				holder.scoreRoot2.setBackgroundColor(0xffffffff);
				holder.scoreText2.setTextColor(0xffffcd33);
			}

			if(beforeYesterdayScore.equals("") || beforeYesterdayScore.equals("0")){
				holder.scoreText3.setText("0");
				holder.scoreRoot3.setBackgroundColor(0xfff4f4f5);
				holder.scoreText3.setTextColor(0xff727275);
			}else{
				holder.scoreText3.setText(beforeYesterdayScore);
				holder.scoreRoot3.setBackgroundColor(0xffffffff);
				holder.scoreText3.setTextColor(0xffffcd33);
			}
			
			// Listeners are set again on every bind because a recycled row may now show another
			// user; each opens that user's detail for its column's day.
			holder.scoreRoot1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openUserLogDetail(activity, contentItem.getUser_id(), today);
				}
			});
			holder.scoreRoot2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openUserLogDetail(activity, contentItem.getUser_id(), yesterday);
				}
			});
			holder.scoreRoot3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openUserLogDetail(activity, contentItem.getUser_id(), selectedDate);
					
				}
			});
			return convertView;
		}
		
		public class ViewHolder{
			
			LinearLayout nameRoot;
			
			LinearLayout scoreRoot1;
			
			LinearLayout scoreRoot2;
			
			LinearLayout scoreRoot3;
			
			TextView nameText;
			
			CircleAvatar avatar;
			
			TextView scoreText1;
			
			TextView scoreText2;
			
			TextView scoreText3;
			
		}
	}
	
	@Override
	public void onResume() {
		// Reloads only when the host has a pending request for this tab's id, and clears it first
		// so it runs once.
		if(activity.getPendingRequest() == tabId){
			activity.clearPendingRequest();
			refreshData(false);
		}
		super.onResume();
	}

	public class LoadLogTask extends AsyncTask<Void, Void, Void>{
		
		GroupUserLogScoreListContent result;
		
		ArrayList<String> dates;
		
		/**
		 * The dates joined with "|", so ["a","b","c"] becomes "a|b|c" and an empty list gives an
		 * empty string.
		 */
		String dateParam;
		
		private boolean departed;
		
		boolean showProgress = true;
		
		LoadLogTask(ArrayList<String> dates,boolean showProgress, boolean departed) {
			super();
			this.dates = dates;
			this.showProgress = showProgress;
			this.departed = departed;
			
			StringBuilder builder = new StringBuilder();
			for(String date : dates){
				builder.append(date);
				if(dates.indexOf(date)!=dates.size()-1){
					builder.append("|");
				}
			}
			dateParam = builder.toString();
		}

		/**
		 * The departed query sends only the date string; the normal query also sends the current
		 * user's id and token.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if(departed){
				result = GroupApi.listPersonalDailyLogs4Leave(dateParam);
			}else{
				result = GroupApi.listPersonalDailyLogs(GroupsBaseActivity.currentUser.getId(),GroupsBaseActivity.currentUser.getToken(),dateParam);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void r) {
			super.onPostExecute(r);
			// The content is shown again and the loader hidden whether or not progress was shown
			// or the response passed.
			rootLayout.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			if(GroupsHelper.checkResponse(result, activity,false)){
				// Rebuilds the working map from the response, one entry per date, with a later
				// item overwriting an earlier one of the same date. It then merges the map into
				// the cache that matches this task.
				dataByDate.clear();
				if(result.getData()!=null){
					for(GroupUserLogScoreListContent.GroupUserLogListItem item : result.getData()){
						dataByDate.put(item.getDate(), item);
					}
				}
				if(departed){
					departedData.putAll(dataByDate);
					
					boolean showDeparted = selectedGroupName.equals("已离职员工");
					if(showDeparted){
						displayUsers.clear();
					}
					if(result.getData()!=null){
						// Walks the days from last to first and collects every user in them. An
						// empty nickname becomes the placeholder "被移除用户" (removed user). A stored
						// user is replaced only when missing or still a placeholder, so a real
						// nickname from any day wins.
						for(int i=result.getData().size()-1;i>=0;i--){
							ArrayList<GroupUserLogScoreListContent.GroupUserLogItem> userLog = result.getData().get(i).getList();
							if(userLog!=null && !userLog.isEmpty()){
								for(GroupUserLogScoreListContent.GroupUserLogItem item : userLog){
									GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
									user.setUser_id(item.getUser_id());
									user.setNickname(item.getNickname().equals("")?"被移除用户":item.getNickname());
									GroupInfoContent.GroupUser preItem = usersById.get(item.getUser_id());
									if(preItem==null || preItem.getNickname().equals("被移除用户")){
										usersById.put(item.getUser_id(), user);
									}
								}
							}
						}
					}
					
					// The list of departed users is shown only if that group is still selected
					// when the task finishes.
					if(showDeparted){
						for(Map.Entry<String,GroupInfoContent.GroupUser> entry : usersById.entrySet()){
							displayUsers.add(entry.getValue());
						}
					}
					
				}else{
					normalData.putAll(dataByDate);
				}
				
				// refreshViews copies the cache for the current group back into the working map
				// before the list redraws.
				refreshViews();
			}
			// The field is cleared only if no newer task has replaced it, so a newer load is still
			// tracked.
			if(loadTask==this){
				loadTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A full load hides the table and shows the loader until onPostExecute reverses both.
			if(showProgress){
				rootLayout.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
