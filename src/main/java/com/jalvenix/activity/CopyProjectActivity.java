/*
 * Lets the user copy an existing project into a new one. onCreate reads the group and project ids
 * from the intent, bindViews wires the form, loadProject fetches the project from GroupDataService
 * and sets the four copy switches, and applyProjectData fills in the name, description and dates,
 * plus the people rows for cross-department projects. Each switch keeps its on/off state as a
 * Boolean tag on its ImageView; the setters write that tag and the submit handler reads it.
 * Submitting validates the form, then runs CopyProjectTask on NetTask.executor, which sends the
 * request and, on success, caches and opens the returned project. startDate, endDate and the three
 * uid lists are shared by the date picker, onActivityResult and the task.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CopyProjectActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;

	private LinearLayout titleRightBtn;
	private TextView titleRightText;
	private EditText descEdit;
	private EditText nameEdit;
	private TextView groupNameText;
	private RelativeLayout groupRoot;
	private RelativeLayout taskRoot;
	private RelativeLayout stateRoot;
	private RelativeLayout endDateRoot;
	private RelativeLayout ownersEnableRoot;
	private ImageView ownersEnableImg;
	private ImageView endDateEnableImg;
	private ImageView stateEnableImg;
	private ImageView taskEnableImg;
	private TextView endDateHint;
	private TextView ownersEnableHint;
	private TextView stateEnableHint;
	private TextView taskEnableHint;
	
	private RelativeLayout memberRoot;
	private RelativeLayout ownerRoot;
	private RelativeLayout followerRoot;

	private RelativeLayout startRoot;
	private RelativeLayout endRoot;
	private TextView memberText;
	private TextView ownerText;
	private TextView followerText;
	private TextView startText;
	private TextView endText;
	/**
	 * Set from the intent extra in onCreate and sent with the copy request as the source project
	 * id.
	 */
	private String projectId = "";
	private String initialGroupId = "";
	/**
	 * Target group for the copy; changed by onActivityResult and captured by the task when the
	 * copy is submitted.
	 */
	private String groupId = "";
	/**
	 * True only when the project's is_crossdep string is exactly "true". It decides whether the
	 * people rows or the group row are shown, and whether owners and members are required on
	 * submit.
	 */
	private boolean isCrossDep = false;
	/**
	 * A null date means unset: no check against the other date is made and an empty string is
	 * sent.
	 */
	private GregorianCalendar startDate = null;
	private GregorianCalendar endDate = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses the project's stored start and end strings and formats the dates sent in the copy
	 * request; dateFormat is only for display.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private ProjectItemContent project = null;
	/**
	 * Once loadProject runs, these take the lists the project returns, after any null list is
	 * replaced with an empty one.
	 */
	private ArrayList<String> ownerUids = new ArrayList<String>();
	private ArrayList<String> memberUids = new ArrayList<String>();
	private ArrayList<String> followerUids = new ArrayList<String>();

	/**
	 * Joins ids with "|" and no trailing separator, so ["a","b","c"] gives "a|b|c", ["a"] gives
	 * "a" and an empty list gives "".
	 */
	private String joinUids(ArrayList<String> uids) {
		StringBuilder sb = new StringBuilder();
		for(String uid : uids) {
			if ( sb.length() > 0)
				sb.append("|");
			
			sb.append(uid);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Off means task times are shifted relative to the new project's start; on means the original
	 * task deadlines are kept. The tag holds the state that the toggle and submit handlers read
	 * back.
	 */
	private void setEndDateEnabled(boolean enabled) {
		if (!enabled) {
			endDateEnableImg.setImageResource(R.drawable.android_button_disable);
			endDateEnableImg.setTag(false);
			endDateHint.setText("以新项目开始时间为基准,调整任务相对时间");
		}else{
			endDateEnableImg.setImageResource(R.drawable.android_button_enable);
			endDateEnableImg.setTag(true);
			endDateHint.setText("保持原任务截止时间不变");
		}
	}

	/**
	 * Off resets every task owner; on keeps the original task owners.
	 */
	private void setOwnersEnabled(boolean enabled) {
		if (!enabled) {
			ownersEnableImg.setImageResource(R.drawable.android_button_disable);
			ownersEnableImg.setTag(false);
			ownersEnableHint.setText("重置所有任务责任人");
		}else{
			ownersEnableImg.setImageResource(R.drawable.android_button_enable);
			ownersEnableImg.setTag(true);
			ownersEnableHint.setText("保持原任务责任人不变");
		}
	}
	
	/**
	 * Off resets every task to the default stage; on keeps each task in its stage.
	 */
	private void setStateEnabled(boolean enabled)
	{
		if (!enabled) {
			stateEnableImg.setImageResource(R.drawable.android_button_disable);
			stateEnableImg.setTag(false);
			stateEnableHint.setText("重置所有任务至默认阶段");
		}else{
			stateEnableImg.setImageResource(R.drawable.android_button_enable);
			stateEnableImg.setTag(true);
			stateEnableHint.setText("保持任务所在阶段");
		}
	}
	
	/**
	 * Off copies only the project stages and hides the stage, end-date and owner rows, since those
	 * options only apply to tasks; on copies stages and tasks and shows the rows again.
	 */
	private void setTaskEnabled(boolean enabled)
	{
		if (!enabled) {
			taskEnableImg.setImageResource(R.drawable.android_button_disable);
			taskEnableImg.setTag(false);
			taskEnableHint.setText("仅复制项目阶段信息,忽略任务");
			stateRoot.setVisibility(View.GONE);
			endDateRoot.setVisibility(View.GONE);
			ownersEnableRoot.setVisibility(View.GONE);
		}else{
			taskEnableImg.setImageResource(R.drawable.android_button_enable);
			taskEnableImg.setTag(true);
			taskEnableHint.setText("复制项目阶段和所有任务");
			stateRoot.setVisibility(View.VISIBLE);
			endDateRoot.setVisibility(View.VISIBLE);
			ownersEnableRoot.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Ids that GroupDataService cannot resolve are dropped, and a null list gives an empty list,
	 * so the result can be shorter than the input.
	 */
	private ArrayList<GroupUser> toGroupUsers(ArrayList<String> uids)
	{
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		if (uids != null) {
			for(String uid : uids)
			{
				GroupUser user = GroupDataService.getInstance().getUserById(uid);
				if (user != null) {
					users.add(user);
				}
			}
		}
		
		return users;
	}
	
	/**
	 * Needs bindViews first, because it writes startText and endText and the switch setters use
	 * the switch views.
	 */
	private void loadProject() {
		project = GroupDataService.getInstance().findProject(projectId);
		// A missing project closes the screen, but execution continues to the switch setters
		// below, so every switch tag is still set.
		if (project == null) {
			finish();
		}else{
			isCrossDep = project.getIs_crossdep().equals("true");
			
			// Null uid lists are replaced on the project itself, so later reads through the
			// project and through these fields never see null.
			if (project.getOwner_uids() == null) {
				project.setOwner_uids(new ArrayList<String>());
			}
			
			ownerUids = project.getOwner_uids();
			
			if (project.getMember_uids() == null) {
				project.setMember_uids(new ArrayList<String>());
			}
			
			memberUids = project.getMember_uids();

			if (project.getFollower_uids() == null) {
				project.setFollower_uids(new ArrayList<String>());
			}
			
			followerUids = project.getFollower_uids();
			
			if (!project.getDate_start().equals("")) {
				try {

					Date date = dateTimeFormat.parse(project.getDate_start());
					startDate = new GregorianCalendar();
					startDate.setTime(date);

					startText.setText(dateFormat.format(startDate.getTime()));

				} catch (ParseException e) {

					// A date string that fails to parse leaves that date unset instead of aborting
					// the load.
					e.printStackTrace();
					startDate = null;

				}
			}

			if (!project.getDate_end().equals("")) {
				try {

					Date date = dateTimeFormat.parse(project.getDate_end());
					endDate = new GregorianCalendar();
					endDate.setTime(date);

					endText.setText(dateFormat.format(endDate.getTime()));

				} catch (ParseException e) {

					e.printStackTrace();
					endDate = null;

				}
			}
		}
		
		// Defaults: copy tasks, keep stages, shift deadlines relative to the new start, keep
		// owners.
		setTaskEnabled(true);
		setStateEnabled(true);
		setEndDateEnabled(false);
		setOwnersEnabled(true);
	}
	
	/**
	 * Opens the picker at the current start or end date, or at today when that date is unset, and
	 * overwrites only that date when the user confirms.
	 */
	private void showDatePicker(final boolean isStart) {

		final DateTimePicker picker = new DateTimePicker(this);

		GregorianCalendar date = isStart ? startDate : endDate;

		int year, month, day;

		if (date == null) {
			GregorianCalendar now = new GregorianCalendar();
			year = now.get(Calendar.YEAR);
			// Calendar months are 0-based. Adding 1 here and subtracting it in the next call
			// means, for March, that 2 becomes 3 and then 2 is passed to the picker.
			month = now.get(Calendar.MONTH) + 1;
			day = now.get(Calendar.DATE);
		} else {
			year = date.get(Calendar.YEAR);
			month = date.get(Calendar.MONTH) + 1;
			day = date.get(Calendar.DATE);
		}

		picker.initDateTimeWheels(year, month - 1, day);

		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this,
				"选择时间");

		builder.setView(picker.getRootView())
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The picker's month is treated as 1-based, hence the pmonth - 1
								// below. The chosen day is stored at midnight.
								int pyear = picker.getYear();
								int pmonth = picker.getMonth();
								int pday = picker.getDay();

								if (isStart) {
									startDate = new GregorianCalendar(pyear,
											pmonth - 1, pday, 0, 0);
									startText.setText(dateFormat
											.format(startDate.getTime()));
								} else {
									endDate = new GregorianCalendar(pyear,
											pmonth - 1, pday, 0, 0);
									endText.setText(dateFormat.format(endDate
											.getTime()));
								}
							}

						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				}).show();
	}
	
	/**
	 * An id with no known group shows the personal label "个人".
	 */
	private void refreshGroupName() {
		GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
		if (group == null) {
			groupNameText.setText("个人");
		}else{
			groupNameText.setText(group.getGroup_name());
		}
	}
	
	/**
	 * The member row shows a count, while the owner and follower rows show names.
	 */
	private void refreshMemberCounts() {
		if (memberUids == null) {
			memberText.setText("0");
		}else{
			memberText.setText(""+memberUids.size());
		}
		
		ownerText.setText(GroupsHelper.getUserNames(ownerUids));
		followerText.setText(GroupsHelper.getUserNames(followerUids));
	}
	
	/**
	 * Requires a loaded project; onCreate calls it only when project is not null.
	 */
	private void applyProjectData() {
		// Non-cross-department projects hide the people rows. Cross-department ones hide the group
		// picker and open the user selector preloaded with the current users.
		if (!isCrossDep) {
			memberRoot.setVisibility(View.GONE);
			ownerRoot.setVisibility(View.GONE);
			followerRoot.setVisibility(View.GONE);
		}else{
			groupRoot.setVisibility(View.GONE);
			
			memberRoot.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					ActivityLauncher.selectGroupUsersWithComponent(CopyProjectActivity.this, 24, "", toGroupUsers(project.getMember_uids()));
				}});
			
			ownerRoot.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					ActivityLauncher.selectGroupUsersWithComponent(CopyProjectActivity.this, 23, "", toGroupUsers(project.getOwner_uids()));
				}});
			
			followerRoot.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					ActivityLauncher.selectGroupUsersWithComponent(CopyProjectActivity.this, 22, "", toGroupUsers(project.getFollower_uids()));
				}});
			
			memberText.setText(GroupsHelper.getUserNames(project.getMember_uids()));
			ownerText.setText(GroupsHelper.getUserNames(project.getOwner_uids()));
			followerText.setText(GroupsHelper.getUserNames(project.getFollower_uids()));
		}
		
		descEdit.setText(project.getContent());
		// The new name is the source title with the suffix " 副本" ("copy").
		nameEdit.setText(project.getTitle() + " 副本");
		
		if (!project.getDate_start().equals("")) {
			try {

				Date date = dateTimeFormat.parse(project.getDate_start());
				startDate = new GregorianCalendar();
				startDate.setTime(date);

				startText.setText(dateFormat.format(startDate.getTime()));

			} catch (ParseException e) {

				e.printStackTrace();
				startDate = null;

			}
		}
		
		if (!project.getDate_end().equals("")) {
			try {

				Date date = dateTimeFormat.parse(project.getDate_end());
				endDate = new GregorianCalendar();
				endDate.setTime(date);

				endText.setText(dateFormat.format(endDate.getTime()));

			} catch (ParseException e) {

				e.printStackTrace();
				endDate = null;

			}
		}
	}

	/**
	 * Finds the views, fills the title bar and attaches every click and text listener; it must run
	 * before loadProject and applyProjectData use these views.
	 */
	public void bindViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CopyProjectActivity.this.finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("复制项目");

		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order and the first failure shows a toast and stops: empty name,
				// name too wide, missing owners or members on cross-department projects, end date
				// before start.
				final String name = nameEdit.getText().toString().trim();

				final String desc = descEdit.getText().toString().trim();

				if (name.equals("")) {
					GroupsHelper.showToast("请输入项目名称", 10);
					return;
				}

				// Uses display width rather than character count; the message allows 20 Chinese or
				// 40 English characters.
				if (GroupsHelper.getStringDisplayWidth(name) > 20) {
					GroupsHelper.showToast("项目名称过长,请不要超过20个汉字或40个英文字符",
							10);
					return;
				}

				if (isCrossDep) {

					if (ownerUids.isEmpty()) {
						GroupsHelper.showToast("请指定项目负责人", 10);
						return;
					}

					if (memberUids.isEmpty()) {
						GroupsHelper.showToast("请选择项目成员", 10);
						return;
					}
				}

				// Only checked when both dates are set. Because before() is strict, equal start
				// and end dates pass.
				if (startDate != null && endDate != null) {
					if (endDate.before(startDate)) {
						GroupsHelper.showToast("截止时间不能早于启动时间", 10);
						return;
					}
				}

				GroupsHelper.hideKeyboard(CopyProjectActivity.this, nameEdit);
				GroupsHelper.hideKeyboard(CopyProjectActivity.this, descEdit);

				
				// These casts rely on loadProject having set every tag to a Boolean.
				boolean ownersEnabled = (Boolean)ownersEnableImg.getTag();
				boolean endDateEnabled = (Boolean)endDateEnableImg.getTag();
				boolean taskEnabled = (Boolean)taskEnableImg.getTag();
				boolean stateEnabled = (Boolean)stateEnableImg.getTag();
				
				// When tasks are not copied the task-level options are meaningless, so they are
				// sent as false whatever their switches show.
				if (!taskEnabled) {
					ownersEnabled = false;
					endDateEnabled = false;
					stateEnabled = false;
				}
				
				// groupId is captured now, so a later group change does not alter this request.
				new CopyProjectTask(name, desc, groupId, ownersEnabled, endDateEnabled, taskEnabled, stateEnabled).executeOnExecutor(
						NetTask.executor, new Void[0]);
			}
		});
		
		groupRoot = (RelativeLayout) findViewById(R.id.copy_project_group_root);
		groupRoot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ActivityLauncher.chooseOrganizationForGroup(CopyProjectActivity.this, 9, "", null);
			}
		});

		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");

		descEdit = (EditText) findViewById(R.id.project_desc_edit);
		// Caps the description at 1000 characters: text of 1005 characters has characters 1000 to
		// 1004 removed, is set back, and the cursor moves to the end.
		descEdit.addTextChangedListener(new TextWatcher() {

			private CharSequence tmp;

			@Override
			public void afterTextChanged(Editable s) {
				// tmp is the sequence captured in beforeTextChanged.
				if (tmp.length() > 1000) {
					GroupsHelper.showToast("项目说明不能超过1000个字", 10);
					s.delete(1000, s.length());
					int tempSelection = s.length();
					descEdit.setText(s);
					descEdit.setSelection(tempSelection);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				tmp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		nameEdit = (EditText) findViewById(R.id.project_name_edit);
		groupNameText = (TextView) findViewById(R.id.copy_project_group_name);
		refreshGroupName();
		
		// Waits 200 ms before focusing the name field and showing the keyboard, giving the layout
		// time to attach.
		nameEdit.postDelayed(new Runnable() {

			@Override
			public void run() {
				GroupsHelper.focusAndShowKeyboard(CopyProjectActivity.this,
						nameEdit);
			}

		}, 200L);
		
		ownersEnableImg = (ImageView)findViewById(R.id.copy_project_owners_enable_img);
		ownersEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The tag holds the current enabled state, so negating it toggles the switch; the
				// same pattern is used for the other three switches.
				boolean disabled = (Boolean)ownersEnableImg.getTag();
				
				setOwnersEnabled(!disabled);
			}});
		
		endDateEnableImg = (ImageView)findViewById(R.id.copy_project_end_date_enable_img);
		endDateEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean disabled = (Boolean)endDateEnableImg.getTag();
				
				setEndDateEnabled(!disabled);
			}});
		
		stateEnableImg = (ImageView)findViewById(R.id.copy_project_state_enable_img);
		stateEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean disabled = (Boolean)stateEnableImg.getTag();
				
				setStateEnabled(!disabled);
			}});
		
		taskEnableImg = (ImageView)findViewById(R.id.copy_project_task_enable_img);
		taskEnableImg.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean disabled = (Boolean)taskEnableImg.getTag();

				setTaskEnabled(!disabled);
			}});
		
		endDateHint = (TextView)findViewById(R.id.copy_project_end_date_hint);
		
		ownersEnableHint = (TextView)findViewById(R.id.copy_project_owners_enable_hint);
		
		stateEnableHint = (TextView)findViewById(R.id.copy_project_state_enable_hint);
		taskEnableHint = (TextView)findViewById(R.id.copy_project_task_enable_hint);

		memberRoot = (RelativeLayout) findViewById(R.id.create_project_member_root);
		ownerRoot = (RelativeLayout) findViewById(R.id.create_project_owner_root);
		followerRoot = (RelativeLayout) findViewById(R.id.create_project_follower_root);
		memberText = (TextView) findViewById(R.id.create_project_member_text);
		ownerText = (TextView) findViewById(R.id.create_project_owner_text);
		followerText = (TextView) findViewById(R.id.create_project_follower_text);

		startRoot = (RelativeLayout) findViewById(R.id.create_project_start_root);
		startRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker(true);
			}

		});
		endRoot = (RelativeLayout) findViewById(R.id.create_project_end_root);
		endRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker(false);
			}

		});

		startText = (TextView) findViewById(R.id.create_project_start_text);
		endText = (TextView) findViewById(R.id.create_project_end_text);
		
		taskRoot = (RelativeLayout)findViewById(R.id.copy_project_task_root);
		
		taskRoot = (RelativeLayout)findViewById(R.id.copy_project_state_root);
		
		endDateRoot = (RelativeLayout)findViewById(R.id.copy_project_end_date_root);
		
		ownersEnableRoot = (RelativeLayout)findViewById(R.id.copy_project_owners_enable_root);
		
		taskRoot = (RelativeLayout)findViewById(R.id.copy_project_task_root);
		stateRoot = (RelativeLayout)findViewById(R.id.copy_project_state_root);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each branch is keyed on a request and result code pair. Group results replace groupId
		// and refresh its label; user results replace the matching uid list and refresh the people
		// rows.
		if (requestCode == 32 && resultCode == RESULT_OK) {
			groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");

			refreshGroupName();
		}
		
		if (requestCode == 36 && resultCode == RESULT_OK) {
			groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");

			refreshGroupName();
		}

		if (requestCode == 36
				&& resultCode == 58) {
			ArrayList<GroupUser> data_users = data
					.<GroupUser> getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

			// The list is cleared and refilled rather than replaced, so the field keeps pointing
			// at the same list object.
			followerUids.clear();
			for (GroupUser user : data_users) {
				followerUids.add(user.getUser_id());
			}

			refreshMemberCounts();
		}

		if (requestCode == 36
				&& resultCode == 59) {
			ArrayList<GroupUser> data_users = data
					.<GroupUser> getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

			ownerUids.clear();
			for (GroupUser user : data_users) {
				ownerUids.add(user.getUser_id());
			}

			refreshMemberCounts();
		}

		if (requestCode == 36
				&& resultCode == 60) {
			ArrayList<GroupUser> data_users = data
					.<GroupUser> getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

			memberUids.clear();
			for (GroupUser user : data_users) {
				memberUids.add(user.getUser_id());
			}

			refreshMemberCounts();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_project);

		// Both fields start from the group id in the intent. Only groupId changes when another
		// group is chosen.
		groupId = initialGroupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		// Missing extras leave these ids null.
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		
		// Order matters: the views must exist before loadProject fills them, and applyProjectData
		// dereferences the project, so it is skipped when none was found.
		bindViews();
		loadProject();
		if (project != null) {
			applyProjectData();
		}
		
		// The caller sees a cancelled result unless something later sets another result.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onCurrentUserChanged(boolean isChanged) {

	}

	
	/**
	 * Shows a blocking progress dialog, sends the copy request off the UI thread, then handles the
	 * response back on the UI thread. It reads the activity's dates, project id and uid lists when
	 * it runs, but its name, description, group and switch values are fixed when it is built.
	 */
	public class CopyProjectTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private CreateProjectContent result;
		private String name;
		private String content;
		private String groupId;
		private boolean ownersEnabled;
		private boolean endDateEnabled;
		private boolean taskEnabled;
		private boolean stateEnabled;

		public CopyProjectTask(String name, String content, String groupId, boolean ownersEnabled, boolean endDateEnabled, boolean taskEnabled, boolean stateEnabled) {
			this.name = name;
			this.content = content;
			this.groupId = groupId;
			this.ownersEnabled = ownersEnabled;
			this.endDateEnabled = endDateEnabled;
			this.taskEnabled = taskEnabled;
			this.stateEnabled = stateEnabled;
		}

		/**
		 * Unset dates are sent as empty strings, and set ones in yyyy-MM-dd HH:mm:ss form; uid
		 * lists are sent pipe-joined.
		 */
		protected Void doInBackground(Void... params) {
			String sDate = "";
			String eDate = "";
			
			if (startDate != null) {
				sDate = dateTimeFormat.format(startDate.getTime());
			}
			if (endDate != null) {
				eDate = dateTimeFormat.format(endDate.getTime());
			}

			// The user id and token come from the inherited currentUser.
			result = GroupApi.copyProject(
					currentUser.getId(),
					currentUser.getToken(),
					groupId,
					name,
					content,
					projectId,
					endDateEnabled,
					ownersEnabled,
					taskEnabled,
					stateEnabled,
					sDate,
					eDate,
					joinUids(ownerUids), 
					joinUids(memberUids),
					joinUids(followerUids));

			return null;
		}

		protected void onPostExecute(Void aVoid) {
			// The dialog is closed before the response is checked, so it goes away on failure too.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(result, CopyProjectActivity.this, false)) {
				ArrayList<ProjectItemContent> projects = GroupDataService
						.getInstance().getProjects();
				// Inserting at index 0 puts the new project first in the cached list before it is
				// saved.
				projects.add(0, result.getData());
				GroupDataService.getInstance().saveProjects(projects);
				ActivityLauncher.openProjectDetailTop(CopyProjectActivity.this, result.getData().getId());
				GroupsHelper.showToast("提交成功，项目正在复制中...", 10);
				// Opens the new project's detail, then closes this screen with a delay; the toast
				// says the copy is still in progress.
				IKanApplication.finishActivityDelayed(CopyProjectActivity.this);
			} else {
				GroupsHelper.showToast("复制项目失败!", 10);
			}

			super.onPostExecute(aVoid);
		}

		/**
		 * The dialog cannot be cancelled, so the user cannot submit again while the request is
		 * running.
		 */
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(CopyProjectActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}

}
