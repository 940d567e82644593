/*
 * Shows a table with one row per joined group, taken from WorkLogActivity, and three log-count
 * columns for today, yesterday and a chosen date that starts as the day before yesterday. Counts
 * are read from userLogMap, a cache keyed by "YYYY-MM-DD" strings. LogLoadTask fills it from
 * GroupApi.fetchDeptDailyLogs, and refreshDateLabels then updates the header and redraws the list.
 * onResume triggers refreshData(false) only when the host's pending request matches this tab.
 * Tapping the third header opens a date picker that may fetch the chosen day. A result for request
 * code 41 with RESULT_OK writes the returned scores into the cache through applyScores.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.WorkLogActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupUserLogScoreListContent;
import com.jalvenix.content.GroupUserLogScoreListContent.GroupUserLogItem;
import com.jalvenix.content.GroupUserLogScoreListContent.GroupUserLogListItem;
import com.jalvenix.content.ScoreListContent.ScoreItem;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.TimeListDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class UserLogFragment extends TabBaseFragment{

	private ListView logList;
	private RelativeLayout logRoot;
	private LoadingView loadingView;
	private LogAdapter adapter;
	private LayoutInflater inflater = null;
	private int tabIndex = 0;
	
	private LinearLayout nameRoot;
	private LinearLayout scoreRoot1;
	private LinearLayout scoreRoot2;
	private LinearLayout scoreRoot3;
	private TextView timeText1;
	private TextView timeText2;
	private TextView timeText3;
	private TextView timeTitleText;
	
	private UserProfile userProfile = null;
	/**
	 * The three fixed dates are computed once, when the fragment is created, in the device's
	 * default time zone.
	 */
	private DateTime today = DateTime.today(TimeZone.getDefault());
	private DateTime yesterday = today.plusDays(-1);
	private DateTime dayBeforeYesterday= today.plusDays(-2);
	private DateTime selectedDate = dayBeforeYesterday;
	
	/**
	 * Keyed by the date string each loaded item reports; entries are only added or replaced, and
	 * onDestroy empties the map.
	 */
	private Map<String, GroupUserLogListItem> userLogMap = new HashMap<String, GroupUserLogListItem>();
	
	/**
	 * Formats today shifted by offset days with the "M月d日" pattern, for example an offset of -1
	 * gives yesterday's month and day with no zero padding.
	 */
	public static String formatDayOffset(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		SimpleDateFormat sd = new SimpleDateFormat("M月d日");
		return sd.format(calendar.getTime());
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabIndex,
					 TabPagerAdapter adapter) {
		super.attachHost(activity, tabIndex, adapter);
		this.tabIndex = tabIndex;
		// Takes the group list from the host during binding, so rows can appear before any log
		// data has loaded.
		loadGroupList();
	}
	
	@Override
	public void onResume() {
		userProfile = SessionManager.getCurrentUser();
		// Only a pending request aimed at this tab triggers a fetch; it is cleared before fetching
		// so it fires once.
		if(activity.getPendingRequest() == tabIndex){
			activity.clearPendingRequest();
			refreshData(false);
		}
		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		userLogMap.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_group_log_user_log, container,false);
		initViews(view);
		return view;
	}
	
	public void initViews(View v){
		logList = (ListView) v.findViewById(R.id.user_log_list);
		// The host's inflater is used here, so initViews needs the host activity to be set
		// already, which bind does before the view is created.
		View footEmpty = activity.getLayoutInflater().inflate(R.layout.foot_empty, null);
		logList.addFooterView(footEmpty); 
		ImageView ivPublish = (ImageView) v.findViewById(R.id.imageView2);
		ivPublish.setVisibility(View.GONE);
		loadingView = (LoadingView) v.findViewById(R.id.wait_loading);
		logRoot = (RelativeLayout) v.findViewById(R.id.user_log_root);
		nameRoot = (LinearLayout) v.findViewById(R.id.log_name_root);
		TextView nameText =(TextView) v.findViewById(R.id.log_name_text);
		// The first header column is labelled "部门" (department), matching the group names shown in
		// each row.
		nameText.setText("部门");
		scoreRoot1 = (LinearLayout) v.findViewById(R.id.log_score_root_1);
		scoreRoot2 = (LinearLayout) v.findViewById(R.id.log_score_root_2);
		scoreRoot3 = (LinearLayout) v.findViewById(R.id.log_score_root_3);
		// Only the third column's header is clickable, because only that column's date can be
		// changed.
		scoreRoot3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		timeText1 = (TextView) v.findViewById(R.id.log_score_time_1);
		timeText2 = (TextView) v.findViewById(R.id.log_score_time_2);
		timeText3 = (TextView) v.findViewById(R.id.log_score_time_3);
		timeTitleText = (TextView) v.findViewById(R.id.log_score_time_3_tilte);
		
		// All four columns take a quarter of the width each, matching the per-row sizing in
		// getView so headers line up with cells.
		setColumnWidth(nameRoot,0.25f);
		setColumnWidth(scoreRoot1,0.25f);
		setColumnWidth(scoreRoot2,0.25f);
		setColumnWidth(scoreRoot3,0.25f);
		
		adapter = new LogAdapter();
		logList.setAdapter(adapter);
		
		// The date4j pattern "M月D日" gives unpadded month and day, for example "3月5日".
		timeText1.setText(today.format("M月D日"));
		timeText2.setText(yesterday.format("M月D日"));
		timeText3.setText(dayBeforeYesterday.format("M月D日"));
		
	}
	
	private void setColumnWidth(LinearLayout column ,float widthPer){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) column.getLayoutParams();
		// The screen width minus 7 px is split by fraction, for example (1080 − 7) × 0.25 =
		// 268.25, truncated to 268 px.
		int width = GroupsHelper.getScreenWidth(activity, 0)-7;
		params.width = (int) (width*widthPer);
		column.setLayoutParams(params);
	}
	
	private ArrayList<GroupInfo> groupList = null;  
	private void loadGroupList(){
		// The cast requires a WorkLogActivity host; if the list is null, the adapter reports zero
		// rows.
		groupList = ((WorkLogActivity)activity).getJoinedGroups();
	}

	/**
	 * Returns "" when that date is not cached or the group has no entry; otherwise it returns the
	 * first matching group's count.
	 */
	private String getScoreCount(String group_id,String date){
		GroupUserLogListItem item = getLogItem(date);
		if(item ==null){
			return "";
		}
		
		String scoreCount ="";
		if(item.getList()!=null){
			for(GroupUserLogItem l : item.getList()){
				if(l.getGroup_id().equals(group_id)){
					scoreCount=l.getWr_count();
					break;
				}
			}
		}
		return scoreCount;
	}
	/**
	 * Updates the group's count in place or appends a new entry; it does nothing if the date is
	 * not cached or its list is null.
	 */
	private void setScoreCount(String group_id,String date,String count){
		GroupUserLogListItem item = getLogItem(date);
		if(item ==null){
			return;
		}
		boolean isFound = false;
		if(item.getList()!=null){
			for(GroupUserLogItem l : item.getList()){
				if(l.getGroup_id().equals(group_id)){
					l.setWr_count(count);
					isFound=true;
					break;
				}
			}
			if(isFound == false){
				GroupUserLogItem l = new GroupUserLogItem();
				l.setWr_count(count);
				l.setGroup_id(group_id);
				item.getList().add(l);
			}
		}
	}
	
	public class LogAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(groupList ==null){
				return 0;
			}else{
				return groupList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Rows are addressed by position in groupList, so getItem and getItemId are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			class LogViewHolder{
				LinearLayout nameLayout;
				LinearLayout scoreLayout1;
				LinearLayout scoreLayout2;
				LinearLayout scoreLayout3;
				TextView nameText;
				TextView scoreText1;
				TextView scoreText2;
				TextView scoreText3;
			}
			LogViewHolder holder = null;
			// Column widths are set only when a row is first inflated; recycled rows keep them
			// through the holder stored as the tag.
			if(convertView ==null){
				convertView = inflater.inflate(R.layout.listarray_user_log, null);
				holder = new LogViewHolder();
				holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.log_name_root);
				holder.scoreLayout1 = (LinearLayout) convertView.findViewById(R.id.log_score_root_1);
				holder.scoreLayout2 = (LinearLayout) convertView.findViewById(R.id.log_score_root_2);
				holder.scoreLayout3 = (LinearLayout) convertView.findViewById(R.id.log_score_root_3);
				holder.nameText = (TextView) convertView.findViewById(R.id.log_name_text);
				holder.scoreText1 = (TextView) convertView.findViewById(R.id.log_score_text_1);
				holder.scoreText2 = (TextView) convertView.findViewById(R.id.log_score_text_2);
				holder.scoreText3 = (TextView) convertView.findViewById(R.id.log_score_text_3);
				setColumnWidth(holder.nameLayout,0.25f);
				setColumnWidth(holder.scoreLayout1,0.25f);
				setColumnWidth(holder.scoreLayout2,0.25f);
				setColumnWidth(holder.scoreLayout3,0.25f);
				convertView.setTag(holder);
			}
			else{
				holder = (LogViewHolder) convertView.getTag();
			}
			final GroupInfo groupInfo = groupList.get(position);
			holder.nameText.setText(groupInfo.getGroup_name());
			// Keys are formatted as "YYYY-MM-DD" so they match the dates stored in userLogMap.
			String scoreCount1 = getScoreCount(groupInfo.getGroup_id(), today.format("YYYY-MM-DD"));
			String scoreCount2 = getScoreCount(groupInfo.getGroup_id(), yesterday.format("YYYY-MM-DD"));
			String scoreCount3 = getScoreCount(groupInfo.getGroup_id(),selectedDate.format("YYYY-MM-DD"));
			// An empty string and "0" are both shown as "0" with the muted style; any other value
			// is shown with the highlighted style.
			if(!scoreCount1.equals("") &&!scoreCount1.equals("0")){
				holder.scoreText1.setText(scoreCount1);
				holder.scoreLayout1.setBackgroundColor(Color.WHITE);
				holder.scoreText1.setTextColor(0xFFFFCD33);
			}else{
				holder.scoreText1.setText("0");
				holder.scoreLayout1.setBackgroundColor(0xFFF4F4F5);
				holder.scoreText1.setTextColor(0xFF727275);
			}
			if(!scoreCount2.equals("") && !scoreCount2.equals("0")){
				holder.scoreText2.setText(scoreCount2);
				holder.scoreLayout2.setBackgroundColor(Color.WHITE);
				holder.scoreText2.setTextColor(0xFFFFCD33);
			}else{
				holder.scoreText2.setText("0");
				holder.scoreLayout2.setBackgroundColor(0xFFF4F4F5);
				holder.scoreText2.setTextColor(0xFF727275);
			}
			if(!scoreCount3.equals("") && !scoreCount3.equals("0")){
				holder.scoreText3.setText(scoreCount3);
				holder.scoreLayout3.setBackgroundColor(Color.WHITE);
				holder.scoreText3.setTextColor(0xFFFFCD33);
			}else{
				holder.scoreText3.setText("0");
				holder.scoreLayout3.setBackgroundColor(0xFFF4F4F5);
				holder.scoreText3.setTextColor(0xFF727275);
			}
			// Listeners are reset on each bind so a recycled row opens the detail for its current
			// group.
			holder.scoreLayout1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openGroupLogDetail(activity, groupInfo.getGroup_id(), today);
				}
			});
			holder.scoreLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openGroupLogDetail(activity, groupInfo.getGroup_id(), yesterday);
				}
			});
			holder.scoreLayout3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// selectedDate is read when the cell is clicked, so the cell opens the date
					// currently chosen, not the one shown when the row was bound.
					ActivityLauncher.openGroupLogDetail(activity, groupInfo.getGroup_id(), selectedDate);
				}
			});
			return convertView;
		}
		
	}
	
	private void showDatePickerDialog(){
		TimeListDialog dialog = new TimeListDialog(activity, GroupsHelper.getCompanyCalendarDates(),
				selectedDate, false, new TimeListDialog.OnTimeSelectedListener() {
			
			@Override
			public void onTimeSelected(DateTime time) {
				// Picking the date already shown does nothing, which avoids a redundant fetch and
				// redraw.
				if(time.isSameDayAs(selectedDate)){
					return;
				}
				selectedDate = time;
				refreshDateLabels();
				// Only a date missing from the cache triggers fetchLogsIfNeeded; a cached date is
				// already shown by refreshDateLabels.
				if(getLogItem(selectedDate.format("YYYY-MM-DD"))==null){
					fetchLogsIfNeeded();
				}
			}
		});
		dialog.setGravity(Gravity.RIGHT|Gravity.TOP);
		dialog.setOffsetY(GroupsHelper.dpToPx(129f));
		dialog.show();
	}
	
	private GroupUserLogListItem getLogItem(String date){
		return userLogMap.get(date);
	}
	
	private void fetchLogsIfNeeded(){
		// Without today's and yesterday's logs, load the default range first
		if(getLogItem(today.format("YYYY-MM-DD")) ==null || getLogItem(yesterday.format("YYYY-MM-DD")) ==null)
		{
			// A call made while a task is running is dropped, not queued, so the chosen date stays
			// unloaded until a later call.
			if(loadTask == null){
				ArrayList<String> dateList = new ArrayList<String>();
				loadTask = new LogLoadTask(dateList,true);
				loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		}
		else if(getLogItem(selectedDate.format("YYYY-MM-DD")) ==null){
			if(loadTask == null){
				ArrayList<String> dateList = new ArrayList<String>();
				dateList.add(selectedDate.format("YYYY-MM-DD"));
				// Labels are updated before the request so the header shows the new date while its
				// counts load without the progress view.
				refreshDateLabels();
				loadTask = new LogLoadTask(dateList,false);
				loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		}else{
			refreshDateLabels();
		}
	}
	
	@Override
	public void refreshData(boolean isRefresh) {
		if(!isRefresh){
			fetchLogsIfNeeded();
		}else{
			refreshDateLabels();
		}
	}
	LogLoadTask loadTask = null;
	public class LogLoadTask extends AsyncTask<Void, Void, Void>{
		GroupUserLogScoreListContent result;
		ArrayList<String> dates;
		boolean showProgress = true;
		String dateParam;
		/**
		 * Builds dateParam by appending a separator after each date unless indexOf puts it at the
		 * last position, for example ["d1","d2"] becomes "d1|d2", one date has no separator, and
		 * an empty list becomes "".
		 */
		LogLoadTask(ArrayList<String> d, boolean showprogress){
			dates = d;
			showProgress = showprogress;
			// Dates are sent as one "|"-separated parameter
			StringBuilder sb = new StringBuilder();
			Iterator<String> it = d.iterator();
			while(it.hasNext()){
				String date = it.next();
				sb.append(date);
				if(dates.indexOf(date) != dates.size() -1)
					sb.append("|");
			}
			dateParam = sb.toString();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and needs userProfile, which onResume assigns from the
			// session.
			result = GroupApi.fetchDeptDailyLogs(userProfile.getId(), userProfile.getToken(), dateParam);
			return null;
		}
		@Override
		protected void onPostExecute(Void content) {
			super.onPostExecute(content);
			// Visibility is restored even when onPreExecute did not hide the list.
			logRoot.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			// A failed check leaves the cache unchanged, but loadTask is still cleared below so a
			// later call can retry.
			if(GroupsHelper.checkResponse(result, activity, false)){
				for(GroupUserLogListItem i : result.getData()){
					// An item for a date already cached replaces the earlier entry.
					userLogMap.put(i.getDate(), i);
				}
				refreshDateLabels();
			}
			loadTask = null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showProgress){
				logRoot.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}

	}
	
	private void refreshDateLabels(){
		timeText1.setText(today.format("M月D日"));
		timeText2.setText(yesterday.format("M月D日"));
		timeText3.setText(selectedDate.format("M月D日"));
		// The title names the chosen date only when it is today, yesterday or the day before
		// yesterday; any other date hides it.
		if(selectedDate.isSameDayAs(dayBeforeYesterday))
		{
			timeTitleText.setVisibility(View.VISIBLE);
			timeTitleText.setText("前天");
		}
		else if(selectedDate.isSameDayAs(yesterday))
		{
			timeTitleText.setVisibility(View.VISIBLE);
			timeTitleText.setText("昨天");
		}else if(selectedDate.isSameDayAs(today))
		{
			timeTitleText.setVisibility(View.VISIBLE);
			timeTitleText.setText("今天");
		}else
			timeTitleText.setVisibility(View.GONE);
		
		// The redraw is posted with a 500 ms delay instead of running at once.
		logList.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 500);
	}
	/**
	 * Each score is written under its getDayis() date, so only dates already in the cache are
	 * updated; null input is ignored.
	 */
	public void applyScores(String groupId,ArrayList<ScoreItem> scores ){
		if(scores !=null && groupId !=null)
		{
			for(ScoreItem item : scores){
				setScoreCount(groupId, item.getDayis(), item.getScore());
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 41 with RESULT_OK is handled; the group id and the score list come
		// from the intent extras.
		if(requestCode == 41){
			if(resultCode == Activity.RESULT_OK){
				applyScores(data.getStringExtra("INTENT_GROUP_ID_KEY")
						,data.<ScoreItem>getParcelableArrayListExtra("INTENT_COMMENT_SCORE_KEY"));
			}
		}
	}
}
