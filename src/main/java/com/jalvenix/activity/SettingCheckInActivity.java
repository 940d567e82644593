/*
 * Edits one attendance rule taken from the launching intent and submits the whole rule list back
 * through a background task. onCreate reads the rule, the shared rule list and the rule's index
 * (-1 for a new rule), then initData fills defaults and initViews binds the form. onResume and
 * each edit redraw every section through refreshAllViews. Sub-screens for workdays, map locations,
 * Wi-Fi and member selection return through onActivityResult, which edits attendanceSetting in
 * place. Saving checks the name, the members and the duty periods; commitRule then changes
 * ruleList, and submitRule sends it and restores the earlier list if the request fails.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CheckinSettingTask;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.AddressContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.jalvenix.content.CheckinSettingContent.WifiContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingCheckInActivity extends GroupsBaseActivity {
	/**
	 * Display names indexed by workday number minus one, so the stored day "1" maps to index 0 and
	 * "7" to index 6.
	 */
	public static String[] weekdayNames = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"}; 
	
	/**
	 * Holds every rule, not only the one being edited, and is what submitRule sends; it is static
	 * so the static duplicate-lookup methods can read it.
	 */
	private static SelectCheckRuleListContent.SelectCheckRuleContent ruleList;
	
	/**
	 * Position of the edited rule in ruleList's configs: -1 marks a new rule and 0 the default
	 * rule, which hides delete and locks member selection.
	 */
	private static int ruleIndex;
	
	private ScrollView scrollView;
	private LinearLayout leftBackButton;
	private TextView titleText;
	private RelativeLayout workdayRoot;
	private RelativeLayout spareRoot;
	
	private RelativeLayout onworkRoot;
	private RelativeLayout offworkRoot;
	private ImageView remindSwitch;
	
	private TextView workdayText;
	private TextView onworkText;
	private TextView offworkText;
	private TextView locationRangeText;//考勤范围
	
	private  EditText nameEdit;
	
	private  TextView personalText;
	private  TextView departmentText;
	
	private Button deleteButton;
	private RelativeLayout addLocationRoot;
	private RelativeLayout addDutyRoot;
	private RelativeLayout addWifiRoot;
	private RelativeLayout locationRangeRoot;
	private RelativeLayout nameRoot;
	private RelativeLayout personalRoot;
	private RelativeLayout departmentRoot;
	
	private LinearLayout locationList;
	private LinearLayout wifiList;
	private LinearLayout dutyList;
	
	/**
	 * The rule under edit; every control reads and writes this object directly, and it becomes the
	 * entry written into ruleList on commit.
	 */
	private CheckinSettingContent attendanceSetting = null;
	
	/**
	 * Passed to the user picker so it opens with the current choice, and replaced wholesale when
	 * that picker returns.
	 */
	private ArrayList<GroupInfoContent.GroupUser> followerUsers = new ArrayList<GroupInfoContent.GroupUser>();
	/**
	 * Passed to the department picker so it opens with the current choice, and replaced wholesale
	 * when that picker returns.
	 */
	private ArrayList<GroupInfoContent.GroupInfo> followerGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	
	/**
	 * While true, refreshMemberText rewrites the department and personal texts. It is cleared
	 * after an existing rule with no members shows "全部", and set again when a picker returns a
	 * non-empty selection.
	 */
	private boolean membersChanged = true;
	/**
	 * Ensures the name field is filled only once, so later refreshes from onResume or the switch
	 * toggle don't overwrite what the user typed.
	 */
	private boolean nameNeedsInit = true;
	/**
	 * Copy of the configs list taken by commitRule before it changes the list; submitRule's
	 * failure branch uses it to put the list back.
	 */
	private ArrayList<CheckinSettingContent> configsBeforeCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_checkin);
		
		// The rule and the rule list may be absent from the intent; initData then supplies empty
		// defaults.
		attendanceSetting = getIntent().getParcelableExtra("INTENT_CHECK_DETAIL_INFO_KEY");
		ruleList = getIntent().getParcelableExtra("INTENT_CHECK_DETAIL_CONTENT_KEY");
		ruleIndex = getIntent().getIntExtra("INTENT_CHECK_DETAIL_POSITION_KEY", -1);
		
		// initData must run before initViews, since initViews reads the rule's name and location
		// distance and assumes attendanceSetting is non-null.
		initData();
		initViews();
	}
	
    @Override
    protected void onResume() {
        super.onResume();        
        // Redraws every section each time the activity returns, which is how changes made by
        // sub-screens, such as a replaced attendanceSetting, become visible.
        refreshAllViews();
    }
    
    /**
     * 新增、修改或删除当前考勤规则后提交
     */
	private void commitRule(boolean confirm) {
		// The copy is shallow: rule objects are shared, so a failed submit can restore only list
		// membership and order, not edits made inside the rules.
		configsBeforeCommit = new ArrayList<CheckinSettingContent>(ruleList.getAtd_configs());
		// A new rule takes its top-level on and off times from its first duty period and is
		// appended; with the default period that gives 09:00:00 and 18:00:00.
		if (ruleIndex == -1) {
			attendanceSetting.setOnduty_time(attendanceSetting.getDuty_list().get(0).getOnduty_time());
			attendanceSetting.setOffduty_time(attendanceSetting.getDuty_list().get(0).getOffduty_time());
			ruleList.getAtd_configs().add(attendanceSetting);
		}
		else {
			// Confirm replaces the entry at ruleIndex in place, keeping the order. Otherwise the
			// entry is removed for deletion, which shifts later rules down by one.
			if (confirm) {
				ruleList.getAtd_configs().remove(ruleIndex);
				ruleList.getAtd_configs().add(ruleIndex, attendanceSetting);
			}
			else {
				ruleList.getAtd_configs().remove(ruleIndex);
			}
		}
		
		// The whole list goes to the server, not just this rule.
		submitRule();
	}
	
	private void initViews() {
		deleteButton = (Button) findViewById(R.id.del_btn);
		// Delete is offered only for an existing non-default rule: a new rule (-1) has nothing to
		// delete, and index 0 is the default rule.
		if (ruleIndex == -1 || ruleIndex == 0) {
			deleteButton.setVisibility(View.GONE);
		}
		else {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = DialogHelper.createTitledDialog(topActivity, "确定要删除这条考勤规则吗？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes this rule from ruleList and submits the shortened list.
							commitRule(false);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					});
					
					final AlertDialog dlg = builder.create();
					dlg.show();
				}
			});
		}
		
		leftBackButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("考勤设置");
		
		TextView rightBtn = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightBtn.setText("确定");

		LinearLayout rightBtnLayout = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightBtnLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs validation first; nothing is committed unless every check passes.
				saveRule();
			}
		});
		
		workdayRoot = (RelativeLayout) findViewById(R.id.setting_check_workday_root);
		workdayRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The workday screen receives the current rule object; a result under request 52
				// later replaces attendanceSetting as a whole.
				ActivityLauncher.openCheckinWorkdaySettings(SettingCheckInActivity.this, attendanceSetting);
			}
		});
		
		nameRoot = (RelativeLayout) findViewById(R.id.setting_check_name_root);
		nameEdit = (EditText) findViewById(R.id.setting_check_name_text);
		scrollView = (ScrollView)findViewById(R.id.scrollview);
		// Touching the scroll area takes focus from the name field and hides the keyboard;
		// returning false lets the scroll view still handle the touch.
		scrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (nameEdit.isFocused()) {
					setNameEditFocus(nameEdit, false);
				}
				return false;
			}
		});
		nameEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the field is what makes it focusable again, since losing focus turns
				// focus-in-touch-mode off.
				setNameEditFocus(nameEdit, true);
				nameEdit.setEnabled(true);
			}
		});
		nameEdit.setHint("考勤名称");
		
		// A default rule with an empty name gets the default name before refreshMemberText copies
		// the name into the field during onResume.
		if (ruleIndex == 0 && "".equals(attendanceSetting.getAtd_name())) {
			attendanceSetting.setAtd_name("默认考勤规则");
		}
		
		personalRoot = (RelativeLayout)findViewById(R.id.setting_check_personal_root);
		personalText = (TextView)findViewById(R.id.setting_check_personal_text);
		// For the default rule the member rows get a grey background and no click listener, so its
		// members can't be changed.
		if(ruleIndex == 0)
		{
			personalRoot.setBackgroundColor(0xfff5f5f5);
		}
		else
		{
			personalRoot.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Hands over the current followerUsers so the picker opens with them selected.
					ActivityLauncher.selectGroupUsersWithComponent(SettingCheckInActivity.this, 24, "", followerUsers);
				}
			});
		}
		
		departmentRoot = (RelativeLayout)findViewById(R.id.setting_check_department_root);
		departmentText = (TextView)findViewById(R.id.setting_check_department_text);
		if(ruleIndex == 0)
		{
			departmentRoot.setBackgroundColor(0xfff5f5f5);
		}
		else
		{
			departmentRoot.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Hands over the current followerGroups so the picker opens with them
					// selected.
					ActivityLauncher.chooseOrganizationWithGroupsAndType(SettingCheckInActivity.this, followerGroups, 
							33);
				}
			});
		}
		
		onworkRoot = (RelativeLayout) findViewById(R.id.setting_check_onwork_root);
		offworkRoot = (RelativeLayout) findViewById(R.id.setting_check_offwork_root);
		remindSwitch = (ImageView) findViewById(R.id.setting_check_remind_img);
		remindSwitch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips between "1" and "0"; any value other than "1" becomes "1". refreshAllViews
				// then swaps the switch image.
				if (attendanceSetting.getSwitch_value().equals("1")) {
					attendanceSetting.setSwitch_value("0");

				} else {
					attendanceSetting.setSwitch_value("1");
				}
				
				refreshAllViews();
			}
		});
		
		workdayText = (TextView) findViewById(R.id.setting_check_workday_text);
		onworkText = (TextView) findViewById(R.id.setting_check_onwork_text);
		offworkText = (TextView) findViewById(R.id.setting_check_offwork_text);
		locationRangeText = (TextView) findViewById(R.id.setting_check_set_location_range_text);
		addLocationRoot = (RelativeLayout) findViewById(R.id.setting_check_addlocation_root);
		addLocationRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A result carrying a latitude, longitude and name is turned into an address in
				// onActivityResult.
				ActivityLauncher.openSearchMapPlain(SettingCheckInActivity.this);
			}
		});
		
		locationList = (LinearLayout) findViewById(R.id.setting_check_location_root);
		addDutyRoot = (RelativeLayout) findViewById(R.id.setting_check_addduty_root);
		addDutyRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addDutyPeriod();
			}
		});
		dutyList = (LinearLayout) findViewById(R.id.setting_check_duty_root);
		addWifiRoot = (RelativeLayout) findViewById(R.id.setting_check_addwifi_root);
		addWifiRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A returned scan result is added to the Wi-Fi list in onActivityResult unless its
				// BSSID is already present.
				ActivityLauncher.openChooseWifi(SettingCheckInActivity.this);
			}
		});
		wifiList = (LinearLayout) findViewById(R.id.setting_check_wifi_root);
		
		locationRangeRoot = (RelativeLayout) findViewById(R.id.setting_check_set_location_range_root);
		locationRangeRoot.setOnClickListener(new OnClickListener() {
			
			@Override	
			public void onClick(View v) {

				// The dialog calls length() on this value, so the stored distance must be non-null
				// when this row is tapped.
				showLocationRangeDialog(attendanceSetting.getLocation_distance());
			}
		});
		// Fallback for a rule with no name at all; the earlier check only covers an empty name on
		// the default rule.
		if(null == attendanceSetting.getAtd_name()){
			attendanceSetting.setAtd_name("默认考勤规则");
		}
	}
	
	private void initData() {
		
		// Without a list from the intent, an empty container is used, so a new rule is committed
		// into a list holding only itself.
		if (ruleList == null) {
			ruleList = new SelectCheckRuleListContent.SelectCheckRuleContent();
		}

		// A rule created here starts with the switch on.
		if (attendanceSetting == null) {
			attendanceSetting = new CheckinSettingContent();
			attendanceSetting.setSwitch_value("1");
		}
		
		// Group ids are resolved to GroupInfo objects so the department picker can open with them
		// selected.
		if (attendanceSetting.getAtd_gids() != null && !attendanceSetting.getAtd_gids().isEmpty()) {
			for (String gid : attendanceSetting.getAtd_gids()) {
				GroupInfo gi = GroupDataService.getInstance().findGroupInfo(gid);
				followerGroups.add(gi);
			}
			
		}
		
		// Missing or empty workdays default to "1" through "5", which refreshWorkdayText shows as
		// 周一至周五.
		if (attendanceSetting.getWorkdays() == null || attendanceSetting.getWorkdays().isEmpty()) {
			ArrayList<String> workdays = new ArrayList<String>();
			for (int i = 1; i <= 5; i ++) {
				workdays.add("" + i);
			}
			attendanceSetting.setWorkdays(workdays);
		}
		// Empty lists let add, remove and iteration elsewhere run without null checks.
		if (attendanceSetting.getWifi_list() == null) {
			attendanceSetting.setWifi_list(new ArrayList<CheckinSettingContent.WifiContent>());
		}
		if (attendanceSetting.getCompany_address_list() == null) {
			attendanceSetting.setCompany_address_list(new ArrayList<CheckinSettingContent.AddressContent>());
		}
		// At least one duty period is kept, because commitRule and refreshDutyViews read element
		// 0; the default runs 09:00:00 to 18:00:00.
		if (attendanceSetting.getDuty_list() == null || attendanceSetting.getDuty_list().isEmpty()) {
			ArrayList<DutyContent> dutyList = new ArrayList<CheckinSettingContent.DutyContent>();
			DutyContent dc = new DutyContent();
			dc.setOnduty_time("09:00:00");
			dc.setOffduty_time("18:00:00");
			dutyList.add(dc);
			
			attendanceSetting.setDuty_list(dutyList);
		}

		// User ids are resolved to GroupUser objects so the user picker can open with them
		// selected.
		if(attendanceSetting.getAtd_uids() != null)
		{
			for (String uid : attendanceSetting.getAtd_uids()) {
				
				GroupUser user = GroupDataService.getInstance().getUserById(uid);
				
				followerUsers.add(user);
			}
		}
	}
	
	private void saveRule() {
		// The name comes from the edit field and is not trimmed, so a name of spaces passes the
		// empty check.
		String name = nameEdit.getText().toString();
		if (name.equals("")) {
			GroupsHelper.showToast("请填写规则名称", 10);
			return;
		}
		
		//保存名称
		attendanceSetting.setAtd_name(name);
		
		//默认规则不用判断组织架构
		if (ruleIndex != 0) {
			// A non-default rule must name at least one group or one user.
			if (attendanceSetting.getAtd_gids().isEmpty() && attendanceSetting.getAtd_uids().isEmpty()) {
				//各部门不能为空
				GroupsHelper.showToast("请选择适用部门或适用个人", 10);
				return;
			}
		}
		// Duty periods are checked last; only a fully valid rule replaces or is added to the list.
		if (checkDutyTimes()) {
			commitRule(true);
		}
	}
	
	/**
	 * Maps each group id used by other rules to its rule, then reports the first selected group
	 * already claimed, as "<rule name>中已经存在<group name>". It returns "" when none is found. If an
	 * id appears in several rules, the later rule wins in the map.
	 */
	public static String findDuplicateGroupRule(ArrayList<GroupInfoContent.GroupInfo> groups) {
		HashMap<String, CheckinSettingContent> gidsMap = new HashMap<String, CheckinSettingContent>();
		
		for (int i = 0; i < ruleList.getAtd_configs().size(); i ++) {
			CheckinSettingContent info = ruleList.getAtd_configs().get(i);
			// For a new rule (ruleIndex -1) no index matches, so every existing rule is checked.
			if (i != ruleIndex) {//判断的时候排除当前编辑的规则
				if (info.getAtd_gids() != null && !info.getAtd_gids().isEmpty()) {
					for (String gid : info.getAtd_gids()) {
						gidsMap.put(gid, info);
					}
				}
			}
		}
		for (GroupInfo g : groups) {
			if (gidsMap.containsKey(g.getGroup_id())) {
				return gidsMap.get(g.getGroup_id()).getAtd_name() + "中已经存在" + g.getGroup_name();
			}
		}
		
		return "";
	}
	
	/**
	 * Works like findDuplicateGroupRule but for user ids, naming the user by nickname; it returns
	 * "" when no selected user belongs to another rule.
	 */
	public static String findDuplicateUserRule(ArrayList<GroupInfoContent.GroupUser> users) {
		HashMap<String, CheckinSettingContent> gidsMap = new HashMap<String, CheckinSettingContent>();

		for (int i = 0; i < ruleList.getAtd_configs().size(); i ++) {
			CheckinSettingContent info = ruleList.getAtd_configs().get(i);
			if (i != ruleIndex) {//判断的时候排除当前编辑的规则
				if (info.getAtd_uids() != null && !info.getAtd_uids().isEmpty()) {
					for (String uid : info.getAtd_uids()) {
						gidsMap.put(uid, info);
					}
				}
			}
		}
		
		for (GroupUser user : users) {
			if (gidsMap.containsKey(user.getUser_id())) {
				return gidsMap.get(user.getUser_id()).getAtd_name() + "中已经存在" + user.getNickname();
			}
		}
		
		return "";
	}
	
	/**
	 * True only for three or more days that each run one above the previous in list order. For
	 * example, ["1","2","3"] is true, ["1","3","4"] is false, and ["1","2"] is false because the
	 * size must exceed 2. Unparseable entries count as 0.
	 */
	private boolean isConsecutiveWorkdays() {
		if (attendanceSetting.getWorkdays() != null && attendanceSetting.getWorkdays().size() > 2) {
			int start = GroupsHelper.parseIntOr(attendanceSetting.getWorkdays().get(0), 0);
			for (int i = 1; i < attendanceSetting.getWorkdays().size(); i ++) {
				int next = GroupsHelper.parseIntOr(attendanceSetting.getWorkdays().get(i), 0);
				if (next != start + 1) {
					return false;
				}
				start = next;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Each period must start before it ends, and each start must be after the previous period's
	 * end. For example, 09:00–12:00 followed by 12:00–18:00 fails because the end equals the next
	 * start. The check follows list order; periods are never sorted.
	 */
	private boolean checkDutyTimes() {
		DateTime previous = null;
		for (DutyContent dc : attendanceSetting.getDuty_list()) {
			DateTime start = new DateTime(dc.getOnduty_time());
			DateTime end = new DateTime(dc.getOffduty_time());
			if (start.compareTo(end) >= 0) {
				GroupsHelper.showToast("上班时间必须早于下班时间", 10);
				return false;
			}
			
			if (previous != null && previous.compareTo(start) >= 0) {
				GroupsHelper.showToast("下一次考勤开始时间必须晚于上一次考勤结束时间", 10);
				return false;
			}
			
			previous = end;
		}
		
		return true;
	}
	
	private void addDutyPeriod() {
		// Takes the last period, or null when the list is empty, to derive the next period from
		// it.
		DutyContent last = !attendanceSetting.getDuty_list().isEmpty() ? attendanceSetting.getDuty_list().get(attendanceSetting.getDuty_list().size() - 1) : null;
		
		if(null == last)
		{
		//在当前列表插入一条记录
		DutyContent dc = new DutyContent();
		dc.setOnduty_time("09:00:00");
		dc.setOffduty_time("18:00:00");
		
		attendanceSetting.getDuty_list().add(dc);
		}
		else
		{
			DateTime date = new DateTime(last.getOffduty_time());
			final int limit = 3;
			// At most three periods; a fourth is refused with a toast.
			if(attendanceSetting.getDuty_list().size()>=limit)
			{
				GroupsHelper.showToast("最多只能设置"+limit+"个考勤时段", 10);
				return ;
			}
			else if(date.getHour()>=22)
			{
				GroupsHelper.showToast("已不能设置更多上下班了", 10);
				return ;
			}

			// The new period starts on the hour after the last end and lasts one hour, with
			// minutes dropped; a last end of 18:30 gives 19:00–20:00.
			DateTime start = DateTime.forTimeOnly(date.getHour()+1, 0, 0, 0);
		DateTime end = DateTime.forTimeOnly(date.getHour()+2, 0, 0, 0);
		DutyContent dc = new DutyContent();
		dc.setOnduty_time(start.format("hh:mm:ss"));
		dc.setOffduty_time(end.format("hh:mm:ss"));
		attendanceSetting.getDuty_list().add(dc);
		}

				
		// Only the duty rows are redrawn; the rest of the form is unchanged.
		refreshDutyViews();
	}
	
	/**
	 * 编辑考勤设置的名字时候软键盘事件处理
	 */
	private void setNameEditFocus(EditText editText, boolean hasFocus){
		// On focus, the caret moves to the end of any existing text and the keyboard opens; losing
		// focus also turns focus-in-touch-mode off, so only a tap brings focus back.
		if(hasFocus){
			editText.setFocusableInTouchMode(true);
			editText.requestFocus();
			String text=nameEdit.getText().toString();
			if(!text.equals("")){
				nameEdit.setSelection(text.length());
			}
			GroupsHelper.focusAndShowKeyboard(topActivity, nameEdit);
		}else {
			editText.setFocusableInTouchMode(false);
			editText.clearFocus();
			GroupsHelper.hideKeyboard(topActivity, nameEdit);
		}
	}


	//考勤范围
	private void showLocationRangeDialog(String value) {
		// Shows a numeric-only field prefilled with the current distance. OK stores the value
		// through validateLocationRange and shows it; on a failed check the dialog still closes
		// and the old value stays.
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this,
				"修改考勤范围");
		View textEntryView = DialogHelper.createTextEntryView(this);
		builder.setView(textEntryView);
		final EditText input = (EditText) textEntryView
				.findViewById(R.id.dialog_edit);
		input.setText(value);
		input.setSelection(value.length());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				if (!validateLocationRange(value)) {
					return;
				}
				// validateLocationRange has already accepted the text, so the fallback of 0 is not
				// reached here.
				int i = GroupsHelper.parseIntOr(value, 0);
				
				locationRangeText.setText("" + i);
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						GroupsHelper.hideKeyboard(SettingCheckInActivity.this, input);
					}
				});
		builder.show();
		
		// The keyboard is opened after show(), once the input field is on screen.
		GroupsHelper.focusAndShowKeyboard(this, input);
	}
	
	/**
	 * Removes the period only after confirmation, through removeDuty, which also redraws the duty
	 * rows.
	 */
	private void confirmDeleteDuty(DutyContent dc) {
		AlertDialog.Builder deleteConfirm = DialogHelper.createTitledDialog(this, "确定删除?");
		deleteConfirm.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeDuty(dc);
			}
		});
		deleteConfirm.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		final AlertDialog dlg2 = deleteConfirm.create();
		dlg2.show();
	}
	
	/**
	 * Removes the address only after confirmation, through removeAddress, which redraws the
	 * address rows.
	 */
	private void confirmDeleteAddress(AddressContent address) {
		AlertDialog.Builder deleteConfirm = DialogHelper.createTitledDialog(this, "确定删除办公地点?");
		deleteConfirm.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeAddress(address);
			}
		});
		deleteConfirm.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		final AlertDialog dlg2 = deleteConfirm.create();
		dlg2.show();
	}
	
	/**
	 * Removes the network only after confirmation, through removeWifi, which redraws the Wi-Fi
	 * rows.
	 */
	private void confirmDeleteWifi(WifiContent wifi) {
		AlertDialog.Builder deleteConfirm = DialogHelper.createTitledDialog(this, "确定删除无线网络?");
		deleteConfirm.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeWifi(wifi);
			}
		});
		deleteConfirm.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		final AlertDialog dlg2 = deleteConfirm.create();
		dlg2.show();
	}
	
	/**
	 * A message dialog with a single dismissing button; it takes the activity as a parameter, so
	 * it can be called without an instance.
	 */
	public static void showMessageDialog(Activity activity, String msg) {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, msg);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		
		final AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	protected boolean validateLocationRange(String value) {
		if (value.equals("")) {
			GroupsHelper.showToast("请设置考勤范围", 10);
			return false;
		}
		
		// An empty entry is refused before parsing, and a value that parses to Integer.MAX_VALUE
		// or does not fit an int is refused as too large. The value is stored back in decimal
		// form, so "0500" becomes "500".
		int i = GroupsHelper.parseIntOr(value, Integer.MAX_VALUE);
		
		if (i == Integer.MAX_VALUE) {
			GroupsHelper.showToast("考勤范围过大，请重新设置", 10);
			return false;
		}
		
		attendanceSetting.setLocation_distance("" + i);
		
		return true;
	}
	
	/**
	 * The wheels start at the chosen period's current hour and minute. OK writes the picked time,
	 * with seconds zeroed, into that same DutyContent object, so the rule's duty list changes
	 * directly. Ordering is not checked here; checkDutyTimes catches it at save time.
	 */
	private void showTimePicker(final boolean isOnDuty, final DutyContent dc) {
		final DateTimePicker picker = new DateTimePicker(this);
		if (isOnDuty) {
			DateTime t = new DateTime(dc.getOnduty_time());
			picker.initTimeWheels(t.getHour(), t.getMinute());
		}
		else {
			DateTime t = new DateTime(dc.getOffduty_time());
			picker.initTimeWheels(t.getHour(), t.getMinute());
		}
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "选择时间");
		builder.setView(picker.getRootView());
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int hour = picker.getHour();
				int min = picker.getMinute();
				
				DateTime t = DateTime.forTimeOnly(hour, min, 0, 0);
				if (isOnDuty) {
					dc.setOnduty_time(t.format("hh:mm:ss"));
				}
				else {
					dc.setOffduty_time(t.format("hh:mm:ss"));
				}
				
				refreshDutyViews();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		final AlertDialog dlg = builder.show();
	}
	
	private void addAddress(AddressContent address) {
		// Appends without any duplicate check and redraws the address rows.
		attendanceSetting.getCompany_address_list().add(address);
		
		refreshAddressViews();
	}
	
	private void removeWifi(WifiContent w) {
		// List.remove(Object) drops the first element equal to w, then the Wi-Fi rows are redrawn.
		attendanceSetting.getWifi_list().remove(w);
		
		refreshWifiViews();
	}
	
	private void removeDuty(DutyContent dc) {
		// Removes the first period equal to dc; the first period itself has no delete control in
		// the fixed rows.
		attendanceSetting.getDuty_list().remove(dc);
		
		refreshDutyViews();
	}
	
	private void removeAddress(AddressContent address) {
		// Removes the first address equal to the given one, then redraws the address rows.
		attendanceSetting.getCompany_address_list().remove(address);
		
		refreshAddressViews();
	}
	
	/**
	 * Period 0 is shown in the fixed onworkRoot and offworkRoot rows, and periods 1 onward in
	 * inflated rows of dutyList, so that list must end with size-1 children. An empty duty list
	 * leaves every row as it was.
	 */
	private void refreshDutyViews() {
		if (attendanceSetting.getDuty_list() != null && !attendanceSetting.getDuty_list().isEmpty()) {
			final DutyContent dc = attendanceSetting.getDuty_list().get(0);
			
			DateTime onwork = new DateTime(dc.getOnduty_time());
			DateTime offwork = new DateTime(dc.getOffduty_time());
			
			onworkText.setText(onwork.format("hh:mm"));
			offworkText.setText(offwork.format("hh:mm"));
			
			// Listeners are rebound on every refresh so they capture the current first period
			// object.
			onworkRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTimePicker(true, dc);
				}
			});
			
			offworkRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTimePicker(false, dc);
				}
			});
			
			// For example, 3 periods with 1 child gives count 2 and inflates one row; 1 period
			// with 2 children removes the first child. Rows are reused by position and rebound
			// below, so which child goes doesn't matter.
			int count = attendanceSetting.getDuty_list().size() - 1;
			int childCount = dutyList.getChildCount();
			if (childCount < count) {
				for (int i = 0; i < count- childCount; i ++) {
					View v = getLayoutInflater().inflate(R.layout.listarray_company_checkin_duty, null);
					dutyList.addView(v);
				}
			}
			else if (childCount > count){
				int delta = childCount - count;
				dutyList.removeViews(0, delta);
			}
			
			for (int i = 1; i < attendanceSetting.getDuty_list().size(); i ++) {
				// Child i-1 shows period i, because period 0 lives in the fixed rows.
				View dutyView = dutyList.getChildAt(i - 1);
				final DutyContent dcc = attendanceSetting.getDuty_list().get(i);
				TextView oTV = (TextView) dutyView.findViewById(R.id.listarray_check_onwork_text);
				TextView fTV = (TextView) dutyView.findViewById(R.id.listarray_check_offwork_text);
				RelativeLayout del = (RelativeLayout) dutyView.findViewById(R.id.listarray_duty_delete_img);
				RelativeLayout on = (RelativeLayout) dutyView.findViewById(R.id.listarray_check_onwork_root);
				RelativeLayout off = (RelativeLayout) dutyView.findViewById(R.id.listarray_check_offwork_root);
				
				DateTime onTime = new DateTime(dcc.getOnduty_time());
				DateTime offTime = new DateTime(dcc.getOffduty_time());
				oTV.setText(onTime.format("hh:mm"));
				fTV.setText(offTime.format("hh:mm"));
				
				on.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showTimePicker(true, dcc);
					}
				});
				off.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showTimePicker(false, dcc);
					}
				});
				del.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						confirmDeleteDuty(dcc);
					}
				});
			}
		}
	}
	
	/**
	 * Keeps one row per address by inflating or removing rows from the front, then binds each row
	 * by position. An empty or missing list clears all rows.
	 */
	private void refreshAddressViews() {
		if (attendanceSetting.getCompany_address_list() != null && !attendanceSetting.getCompany_address_list().isEmpty()) {
			int childCount = locationList.getChildCount();
			if (locationList.getChildCount() < attendanceSetting.getCompany_address_list().size()) {
				for (int i = 0; i < attendanceSetting.getCompany_address_list().size() - childCount; i ++) {
					View v = getLayoutInflater().inflate(R.layout.listarray_company_checkin_location, null);
					locationList.addView(v);
				}
			}
			else if (childCount > attendanceSetting.getCompany_address_list().size()){
				int delta = childCount - attendanceSetting.getCompany_address_list().size();
				locationList.removeViews(0, delta);
			}
			
			for (int i = 0; i < attendanceSetting.getCompany_address_list().size(); i ++) {
				View locationView = locationList.getChildAt(i);
				final AddressContent address = attendanceSetting.getCompany_address_list().get(i);
				// A null address leaves its row with whatever it showed before.
				if (address != null) {
					TextView nameTV = (TextView) locationView.findViewById(R.id.setting_location_text);
					RelativeLayout delImg = (RelativeLayout) locationView.findViewById(R.id.setting_location_delete_img);
					ImageView dividerImg = (ImageView) locationView.findViewById(R.id.setting_location_top_divider);
					// Only the first row shows the top divider, so the list has one border above
					// it.
					if(0 == i)
					{
						dividerImg.setVisibility(View.VISIBLE);
					}
					else
					{
						dividerImg.setVisibility(View.GONE);
					}
					
					delImg.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirmDeleteAddress(address);
						}
					});
					nameTV.setText(address.getName());
				}
			}
		}
		else {
			locationList.removeAllViews();
		}
	}
	
	private void refreshLocationRangeText() {
		// Shows the stored distance string as is; the dialog already stored it in normalised
		// decimal form.
		locationRangeText.setText(attendanceSetting.getLocation_distance());
	}
	
	private void refreshMemberText(boolean setMembers) {
		// Copies the rule's name into the field only on the first refresh.
		if (nameNeedsInit) {
			nameEdit.setText(attendanceSetting.getAtd_name());
			nameNeedsInit = false;
		}
		
		if (setMembers) {
			//设置部门、个人
			if (ruleIndex != -1 && attendanceSetting.getAtd_gids().isEmpty() && attendanceSetting.getAtd_uids().isEmpty()) {		
				departmentText.setText("全部");
				personalText.setText("全部");
				
				membersChanged = false;
			} else {
				departmentText.setText(GroupsHelper.getGroupNames(attendanceSetting.getAtd_gids()));
				personalText.setText(GroupsHelper.getUserNames(attendanceSetting.getAtd_uids()));
			}
		}
	}
	
	private void refreshAllViews(){		
		//设置是否启用考勤规则
		if(attendanceSetting.getSwitch_value().equals("1")) {
			remindSwitch.setImageResource(R.drawable.android_button_enable);
		} else {
			remindSwitch.setImageResource(R.drawable.android_button_disable);
		}
		
		// Redraws every section from attendanceSetting, so it also picks up a rule object replaced
		// by a sub-screen.
		refreshMemberText(membersChanged);
		refreshWorkdayText();
		refreshAddressViews();
		refreshWifiViews();
		refreshDutyViews();
		refreshLocationRangeText();
	}
	
	private void refreshWifiViews() {
		// Works like refreshAddressViews, reusing the location row layout to show each network's
		// SSID, and clears all rows when the list is empty or missing.
		if (attendanceSetting.getWifi_list() != null && !attendanceSetting.getWifi_list().isEmpty()) {
			int childCount = wifiList.getChildCount();
			if (wifiList.getChildCount() < attendanceSetting.getWifi_list().size()) {
				for (int i = 0; i < attendanceSetting.getWifi_list().size() - childCount; i ++) {
					View v = getLayoutInflater().inflate(R.layout.listarray_company_checkin_location, null);
					wifiList.addView(v);
				}
			}
			else if (childCount > attendanceSetting.getWifi_list().size()){
				int delta = childCount - attendanceSetting.getWifi_list().size();
				wifiList.removeViews(0, delta);
			}
			
			for (int i = 0; i < attendanceSetting.getWifi_list().size(); i ++) {
				View showView = wifiList.getChildAt(i);
				final WifiContent wifi = attendanceSetting.getWifi_list().get(i);
				if (wifi != null) {
					TextView nameTV = (TextView) showView.findViewById(R.id.setting_location_text);
					RelativeLayout delImg = (RelativeLayout) showView.findViewById(R.id.setting_location_delete_img);
					ImageView dividerImg = (ImageView) showView.findViewById(R.id.setting_location_top_divider);
					if(0 == i)
					{
						dividerImg.setVisibility(View.VISIBLE);
					}
					else
					{
						dividerImg.setVisibility(View.GONE);
					}
					delImg.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirmDeleteWifi(wifi);
						}
					});
					nameTV.setText(wifi.getSsid());
				}
			}
		}
		else {
			wifiList.removeAllViews();
		}
	}
	
	/**
	 * Consecutive days collapse to a range: ["1","2","3","4","5"] gives 周一至周五. Other lists are
	 * joined with commas: ["1","3"] gives 周一,周三. Empty or missing workdays give blank text.
	 */
	private void refreshWorkdayText() {
		StringBuilder tX = new StringBuilder();
		if (attendanceSetting.getWorkdays() != null && !attendanceSetting.getWorkdays().isEmpty()) {
			if (isConsecutiveWorkdays()) {
				tX.append(weekdayNames[GroupsHelper.parseIntOr(attendanceSetting.getWorkdays().get(0), 0) - 1]);
				tX.append("至");
				tX.append(weekdayNames[GroupsHelper.parseIntOr(attendanceSetting.getWorkdays().get(attendanceSetting.getWorkdays().size() - 1), 0) - 1]);
			}
			else if (attendanceSetting.getWorkdays() != null && !attendanceSetting.getWorkdays().isEmpty()) {
				for (int i = 0; i < attendanceSetting.getWorkdays().size(); i ++) {
					tX.append(weekdayNames[GroupsHelper.parseIntOr(attendanceSetting.getWorkdays().get(i), 0) - 1]);
					if (i != attendanceSetting.getWorkdays().size() - 1) {
						tX.append(",");
					}
				}
			}
		}
		
		workdayText.setText(tX.toString());
	}
	
	private void submitRule(){
		// Sends the whole ruleList on NetTask.executor and handles the outcome in the callback.
		CheckinSettingTask checkinSettingTask = new CheckinSettingTask(this, ruleList, new CheckinSettingTask.CheckinSettingCallback() {
			
			@Override
			public void onResult(boolean success, CheckinSettingContent content) {
				if (success) {
					// The toast reads "添加成功" for a new rule and "修改成功" for an edit, including a
					// deletion.
					GroupsHelper.showToast(ruleIndex == -1 ? "添加成功" : "修改成功", 10);
					// The returned config is written into the current user's company info, and the
					// session is saved so the change persists.
					UserSession.getCurrentUser().getCom_info().setAtd_config(content);
					
					UserSession.saveCurrentUser(SettingCheckInActivity.this);
					
					Intent dfintent = new Intent();
					dfintent.putExtra("INTENT_CHECK_SELECT_POSITION_KEY", ruleIndex);
					dfintent.putExtra("INTENT_CHECK_SELECT_INFO_KEY", (Serializable) ruleList);
					// Returns the rule's position and the updated list to the caller with result
					// code 73, then closes.
					setResult(73, dfintent);
					finish();
				}
				else {
					// Restores the list to its state before commitRule, so the failed change can
					// be retried without adding the rule twice; edits inside attendanceSetting
					// remain.
					ruleList.getAtd_configs().clear();
					ruleList.getAtd_configs().addAll(configsBeforeCommit);
					GroupsHelper.showToast("操作失败", 10);
				}
			}
		});
		checkinSettingTask.executeOnExecutor(NetTask.executor);
	}

	@Override
	public void onCurrentUserChanged(boolean fromUI) {
		// Redraws the form when the current user changes.
		refreshAllViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 52 && resultCode == RESULT_OK) {
			// Replaces the whole rule object; initData does not run again, so its defaults are not
			// reapplied to this new object.
			attendanceSetting = data.getParcelableExtra("INTENT_COMPANY_CHECKIN_TIME_KEY");
		} else if (requestCode == 53 && resultCode == RESULT_OK) {
			String latitude = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String longitude = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String name = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
			
			// An empty latitude adds no address.
			if (!latitude.equals("")) {
				//地址实体
				AddressContent address = new AddressContent();
				address.setLatitude(latitude);
				address.setLongitude(longitude);
				address.setName(name);
				
				addAddress(address);
			}
		} else if(requestCode == 76 && resultCode == RESULT_OK) {
			// Networks are matched by BSSID, so a scan result with a known BSSID is ignored even
			// when its SSID differs.
			ScanResult sr = data.getParcelableExtra("INTENT_WIFI_KEY");
			if (sr != null) {
				boolean exist = false;
				for (WifiContent w : attendanceSetting.getWifi_list()) {
					if (w.getBssid().equals(sr.BSSID)) {
						exist = true;
						break;
					}
				}
				
				if (!exist) {
					WifiContent wifi = new WifiContent();
					wifi.setSsid(sr.SSID);
					wifi.setBssid(sr.BSSID);
					attendanceSetting.getWifi_list().add(wifi);
					refreshWifiViews();
				}				
			}			
		} else if (requestCode == 36 && resultCode == 60) {
			// Result 60 on request 36 carries the chosen users, and the personal row text is set
			// straight from their nicknames.
			followerUsers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			
			String nicknames = GroupsHelper.joinNicknames(followerUsers);
			personalText.setText(nicknames);
			
			if(null == attendanceSetting.getAtd_uids())
			{
				attendanceSetting.setAtd_uids(new ArrayList<String>());
			}
			
			// Old ids are cleared first, so an empty selection leaves the rule with no user ids,
			// and membersChanged keeps its value.
			attendanceSetting.getAtd_uids().clear();
			
			if(null != followerUsers && !followerUsers.isEmpty())
			{
				//重新设定选择的员工
				ArrayList<String> atd_uids = new ArrayList<String>();
				
				for(GroupUser groupUser:followerUsers)
				{
					String uid = groupUser.getUser_id();
					atd_uids.add(uid);
				}
				
				attendanceSetting.setAtd_uids(atd_uids);
				membersChanged = true;
			}
		} else if (requestCode == 36 && resultCode == RESULT_OK) {
			// RESULT_OK on request 36 carries the chosen groups; the department text is not set
			// here but by the next refreshAllViews.
			followerGroups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			
			if(null == attendanceSetting.getAtd_gids())
			{
				attendanceSetting.setAtd_gids(new ArrayList<String>());
			}
			
			// Old ids are cleared first, so an empty selection leaves the rule with no group ids,
			// and membersChanged keeps its value.
			attendanceSetting.getAtd_gids().clear();
			
			if(null != followerGroups && !followerGroups.isEmpty())
			{
				//重新设定选择的部门
				ArrayList<String> atd_gids = new ArrayList<String>();
				
				for(GroupInfo info : followerGroups)
				{
					String gid = info.getGroup_id();
					atd_gids.add(gid);
				}
				
				attendanceSetting.setAtd_gids(atd_gids);
				membersChanged = true;
			}	
		}
	}
}
