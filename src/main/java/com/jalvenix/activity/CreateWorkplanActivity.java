/*
 * Lets the user fill in a work plan and save it to the server, either as a new plan, as a child of
 * a parent plan, or as an edit of a plan passed in through the intent. A plan has a title, a
 * period, a description, owners, members, followers, groups, action items, a summary and
 * attachments. onCreate loads the plan, binds the views, then copies the plan into them. Picker
 * dialogs and onActivityResult write the user's choices back into the shared workPlan field, while
 * title, description, actions and summary stay in the views until submit reads them. submit
 * validates the form, may upload attachments first, and then runs SubmitPlanTask, which posts a
 * deep copy as JSON and on success returns result code 76 to the caller. The period is kept as a
 * type constant plus a show string or custom start and end dates, and formatTimeRange turns that
 * back into display text.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanDataContent;
import com.jalvenix.custom.ApprovalFilterDialog;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class CreateWorkplanActivity extends GroupsBaseActivity
{

	private RelativeLayout planTypeRoot;

	private RelativeLayout summaryRoot;

	private EditText summaryText;

	private TextView summaryHint;

	private RelativeLayout actionRoot;

	private LinearLayout actionContainer;

	private TextView actionHint;

	private RelativeLayout fileRoot;

	private LinearLayout rootLayout;

	private ImageView divider;

	private LinearLayout attachmentFilesRoot;

	private HorizontalScrollView attachmentScroll;

	private LinearLayout attachmentLayout;

	private RelativeLayout settingRoot;

	private LinearLayout addFileButton;

	private ImageView settingIcon;

	private TextView settingText;

	private LinearLayout settingTitleRoot;

	private TextView settingTitle;

	private ImageView settingOptionImage;

	private RelativeLayout followerRoot;

	private LinearLayout followerLayer;

	private TextView followerText;

	private TextView followerHint;

	private RelativeLayout groupRoot;

	private LinearLayout groupLayer;

	private TextView groupText;

	private TextView groupHint;

	private RelativeLayout memberRoot;

	private LinearLayout memberLayer;

	private TextView memberText;

	private TextView memberHint;

	private RelativeLayout ownerRoot;

	private LinearLayout ownerLayer;

	private TextView ownerText;

	private TextView ownerHint;

	/**记录选择成员或者负责人 true:选择成员 false:负责人*/
	private boolean isSelectingMembers;
	
	private RelativeLayout descriptionRoot;

	private EditText descriptionEdit;

	private TextView descriptionHint;

	private RelativeLayout titleRoot;

	private EditText titleEdit;

	private TextView titleHint;

	private LinearLayout titleLeftButton;

	private TextView titleLeftText;

	private LinearLayout titleRightButton;

	private TextView titleRightText;

	/**
	 * The plan being edited; pickers, dialogs and onActivityResult write into it, and
	 * SubmitPlanTask serializes a copy of it. onCreate replaces a missing intent plan with a new
	 * one, so it is set from then on.
	 */
	private WorkPlanContent workPlan;

	/**
	 * Holds the attachment rows on screen; needsUpload compares its file list against workPlan's
	 * file_ids.
	 */
	private AttachmentListView attachmentManager;
	
	
	/**
	 * Values stored in PlanTime.type. The trailing comments show the matching show format, which
	 * showTimePicker builds and formatTimeRange splits on '-'.
	 */
	public static final String TYPE_YEAR = "year"; //计划周期-年

	public static final String TYPE_QUARTER = "quarter"; //计划周期-季度 2017-1

	public static final String TYPE_MONTH = "month";  //计划周期-月 2017-12

	public static final String TYPE_WEEK = "week";   //计划周期-周 2017-12-1

	public static final String TYPE_CUSTOM = "custom";  //计划周期-自定义
	
	/**
	 * Format of the custom start and end strings stored in the plan; the start is saved at
	 * 00:00:00 and the end at 23:59:59 of the chosen day.
	 */
	public static  SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Date-only format for the custom range fields; parse(String) reads only the leading date of a
	 * stored 'yyyy-MM-dd HH:mm:ss' value and ignores the rest.
	 */
	private static  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Used to build the default title text for a custom range.
	 */
	private static  SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
	/**
	 * Builds the month plan's show value, e.g. '2017-12'.
	 */
	public static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	private TextView planTypeText;
	private TextView divider1Text;
	private TextView timeStartText;
	private TextView timeEndText;
	
	private LinearLayout timeRoot;
	/**
	 * Calendar shared by the static formatTimeRange; every custom-range call overwrites its time.
	 */
	public static GregorianCalendar calendar = new GregorianCalendar();
	
	/**编辑父节点*/
	private String parentId;
	
	/**新增或者编辑计划标题*/
	private String planTitle;

	/**
	 * Month label used in a month plan's default title, e.g. 2017年12月.
	 */
	private SimpleDateFormat monthTitleFormat = new SimpleDateFormat("yyyy年MM月");

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Intent extras: a parent id when creating a sub-plan, a label for the title bar, and an
		// existing plan when editing; any of them may be absent.
		parentId = getIntent().getStringExtra("INTENT_WORK_PLAN_PARENT_ID");
        planTitle = getIntent().getStringExtra("INTENT_WORK_PLAN_TITLE");
		workPlan = (WorkPlanContent) getIntent().getSerializableExtra("INTENT_WORK_PLAN_DATA");
		
		//新增情况下，创建workPlan
		if(workPlan==null){
		    workPlan = new WorkPlanContent();
		}
		// The layout must be set before initViews looks up its views.
		setContentView( R.layout.activity_create_workplan );
		// Restores the camera output path, so a photo from takePhoto can still be found if the
		// activity was recreated while the camera was open.
		if ( savedInstanceState != null ) {
			photoPath = savedInstanceState.getString( "photo_path", "" );
		}
		
		// Order matters: the views must exist before refreshSelections and fillData write into
		// them.
		initViews();
		
		refreshSelections();
		
		fillData();


	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Pairs with the restore in onCreate; without it a recreated activity would lose the path
		// of the pending camera capture.
		outState.putString( "photo_path", photoPath );
	}
	
	

	
	
	
	
	
	
	/**
	 * 显示时间字符串，静态方法.
	 * 两个TextView,第一个用于设置为开始时间,第二个用于结束时间
	 */
	public static String formatTimeRange(WorkPlanContent.PlanTime workTime,TextView timeStartText,TextView timeEndText){
		// Returns the display text for a period and writes it into whichever of the two views is
		// non-null; with both views null it only builds the string.
		String text = "";
		if(workTime==null){
			return "";
		}
		
		// A non-custom period with an empty show value gives an empty string and leaves the views
		// untouched; custom periods use date_start and date_end instead of show.
		if(!workTime.getType().equals(TYPE_CUSTOM)&&TextUtils.isEmpty(workTime.getShow())){
			return "";
		}
		if(workTime.getType().equals(TYPE_YEAR)){
			//2017年计划
			text = workTime.getShow()+"年";
			if(timeStartText!=null){
				timeStartText.setText(text);
			}
			
			
		}else if(workTime.getType().equals(TYPE_QUARTER)){
			//季度计划  2017-1
			String[] timeArray = workTime.getShow().split("-");
			// Quarter show is 'year-quarter', so '2017-3' gives 2017年第3季度; a non-numeric part
			// falls back to 1 through parseIntOr, and any index above 3 shows as the 4th quarter.
			text = timeArray[0]+"年"+getQuarterName(GroupsHelper.parseIntOr(timeArray[1], 1));
			if(timeStartText!=null){
				timeStartText.setText(text);
			}
			
			
		}else if(workTime.getType().equals(TYPE_MONTH)){
			//月计划  2017-12
			String[] timeArray = workTime.getShow().split("-");
			// The month part is shown as stored, so '2017-12' gives 2017年12月 and an unpadded
			// '2017-5' gives 2017年5月.
			text = timeArray[0]+"年"+timeArray[1]+"月";
			
			if(timeStartText!=null){
				timeStartText.setText(text);
			}
			
			
		}else if(workTime.getType().equals(TYPE_WEEK)){
			//周计划 2017-12-1
			String[] timeArray = workTime.getShow().split("-");
			// Week show is 'year-month-week', so '2017-12-1' gives 2017年12月第1周.
			text = timeArray[0]+"年"+timeArray[1]+"月"+getWeekName(GroupsHelper.parseIntOr(timeArray[2], 1));
			
			if(timeStartText!=null){
				timeStartText.setText(text);
			}
			
			
		}else if(workTime.getType().equals(TYPE_CUSTOM)){
			//自定义 开始和结束日期
			String startTimeText = "";
			String endTimeText = "";
			
			// Parsing '2017-03-05 23:59:59' with the date-only format keeps just the day, so it
			// shows as 2017-03-05. If the start fails to parse, both fields stay empty; if only
			// the end fails, the start is still shown.
			try {
				Date startDate = dateFormat.parse(workTime.getDate_start());
				calendar.setTime(startDate);
				startTimeText =  dateFormat.format(calendar.getTime());
				
				
				Date endDate = dateFormat.parse(workTime.getDate_end());
				calendar.setTime(endDate);
				endTimeText =  dateFormat.format(calendar.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if(timeStartText!=null){
				timeStartText.setText(startTimeText);
			}
			
			if(timeEndText!=null){
				timeEndText.setText(endTimeText);
			}
			// The combined text looks like '2017-03-01~2017-03-31'. A type matching none of the
			// branches returns the initial empty string.
			text = startTimeText+"~"+endTimeText;
		}
		
		return text;
		
		
	}
	
	/**
	 * Turns stored user ids into user objects for preselection in the user picker and skips ids
	 * the data service cannot resolve; a null list gives an empty one.
	 */
	private ArrayList<GroupInfoContent.GroupUser> loadUsers(ArrayList<String> userIds){
		ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
		if(userIds!=null){
			for(String id : userIds){
				GroupInfoContent.GroupUser member = GroupDataService.getInstance().getUserById(id);
				if(member!=null){
					users.add(member);
				}
			}
		}
		
		return users;
	}


	private void initViews(){
		
		titleLeftText = (TextView) findViewById( R.id.groups_titlebar_left_text );
		// The title bar shows the label from the caller, or 新增计划 when none was passed.
		if(!TextUtils.isEmpty(planTitle)){
			titleLeftText.setText(planTitle);
		}else{
			titleLeftText.setText("新增计划");
		}
		
        titleLeftButton = (LinearLayout) findViewById( R.id.groups_titlebar_left_btn );
        titleLeftButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                finish();
			}
		} );

		titleRightText = (TextView) findViewById( R.id.groups_titlebar_right_text );
		titleRightText.setText( "确定" );
        titleRightButton = (LinearLayout) findViewById( R.id.groups_titlebar_right_btn );
        titleRightButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                submit();
			}
		} );

        titleHint = (TextView) findViewById( R.id.title_hint );
        titleEdit = (EditText) findViewById( R.id.title_text);
        titleRoot = (RelativeLayout) findViewById( R.id.plan_title_root );
        
        descriptionHint = (TextView) findViewById( R.id.description_hint );
        descriptionEdit = (EditText) findViewById( R.id.description_text );
        descriptionRoot = (RelativeLayout) findViewById( R.id.description_root );

		ownerHint = (TextView) findViewById( R.id.owner_hint );
		ownerText = (TextView) findViewById( R.id.owner_text );
		ownerLayer = (LinearLayout) findViewById( R.id.owner_layer );
		ownerRoot = (RelativeLayout) findViewById( R.id.owner_root );
		ownerRoot.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// The flag is set right after launching the picker; the result arrives later in
				// onActivityResult, where the 97/3 branch reads it and sends the chosen users to
				// owners, not members.
				ActivityLauncher.openCrmAddCustomerOwnerForResult( topActivity, 6,null,workPlan.getOwner_uids(),-1);
				isSelectingMembers = false;
			}
		} );

		memberHint = (TextView) findViewById( R.id.member_hint );
		memberText = (TextView) findViewById( R.id.member_text );
		memberLayer = (LinearLayout) findViewById( R.id.member_layer );
		memberRoot = (RelativeLayout) findViewById( R.id.member_root );
		memberRoot.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// Current members are passed as preselected users; setting the flag to true sends
				// a 97/3 result to member_uids.
				ActivityLauncher.selectGroupUsersWithComponent( topActivity, 24, "", loadUsers(workPlan.getMember_uids()) );
				isSelectingMembers = true;
			}
		} );

		groupHint = (TextView) findViewById( R.id.group_hint );
		groupText = (TextView) findViewById( R.id.group_text );
		groupLayer = (LinearLayout) findViewById( R.id.group_layer );
		groupRoot = (RelativeLayout) findViewById( R.id.group_root );
		groupRoot.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// Rebuilds group objects from the stored ids so the chooser shows the current
				// selection; ids not found locally are dropped.
				ArrayList<Parcelable> selectSet = new ArrayList<Parcelable>();
				if (workPlan.getGroup_ids() != null)
				{
					for (String gid : workPlan.getGroup_ids())
					{
						GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(gid);
						if (group != null)
						{
							selectSet.add(group);
						}
					}
				}
				ActivityLauncher.chooseOrganizationList( topActivity, 31, selectSet);
			}
		} );
		

		followerHint = (TextView) findViewById( R.id.follower_hint );
		followerText = (TextView) findViewById( R.id.follower_text );
		followerLayer = (LinearLayout) findViewById( R.id.follower_layer );
		followerRoot = (RelativeLayout) findViewById( R.id.follower_root );
		followerRoot.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Current followers are passed as preselected users.
				ActivityLauncher.selectGroupUsersWithComponent( topActivity, 22, "" , loadUsers(workPlan.getFollower_uids()));
			}
		} );
		
		

		settingTitle = (TextView) findViewById( R.id.setting_title );
		settingOptionImage = (ImageView) findViewById( R.id.setting_option_img );
		settingTitleRoot = (LinearLayout) findViewById( R.id.setting_title_root );
		settingText = (TextView) findViewById( R.id.setting_text );
		settingIcon = (ImageView) findViewById( R.id.imageView1 );
		addFileButton = (LinearLayout) findViewById( R.id.setting_add_file_btn );
		settingRoot = (RelativeLayout) findViewById( R.id.setting_root );
		attachmentLayout = (LinearLayout) findViewById( R.id.create_announcement_attachment );
		attachmentScroll = (HorizontalScrollView) findViewById( R.id.create_announcement_scrollview );
		attachmentFilesRoot = (LinearLayout) findViewById( R.id.create_announcement_files_root );
		
		
		 planTypeRoot = (RelativeLayout) findViewById(R.id.plan_type_root);
		 timeRoot = (LinearLayout) findViewById(R.id.time_ll_root);
		 
		
		 // Attachment editor bound to the horizontal strip; each row deletion goes through
		 // onDelete below.
		 attachmentManager = new AttachmentListView( this, Boolean.valueOf( true ), attachmentScroll, attachmentLayout, attachmentFilesRoot, null, null );
	        attachmentManager.setListener( new AttachmentListView.AttachmentListener()
			{

				@Override
				public void onDelete( Object content )
				{
					// A deletion must be mirrored in both the plan's id list and its file objects,
					// or the counts compared in needsUpload no longer match.
					FileItemContent file = (FileItemContent) content;
					attachmentManager.remove( content );
					// remove(Object) drops only the first matching id.
					workPlan.getFile_ids().remove(file.getFile_id());
					if(workPlan.getFiles()!=null&&!workPlan.getFiles().isEmpty()){
						// The iterator's remove is used because removing inside a for-each loop
						// would throw ConcurrentModificationException; every file with a matching
						// id is removed.
						Iterator<FileItemContent> iter = workPlan.getFiles().iterator();
						while(iter.hasNext()){
							FileItemContent  fi = iter.next();
							if(fi.getFile_id().equals(file.getFile_id())){
								iter.remove();
							}
						}
					}
				}

				@Override
				public void onUploadResult( Object tag, UploadFileResultContent result, String path )
				{

				}

			} );
		
		
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachmentDialog();
			}
		});
		divider = (ImageView) findViewById( R.id.divider );
		rootLayout = (LinearLayout) findViewById( R.id.root );
		fileRoot = (RelativeLayout) findViewById( R.id.file_root );
		actionHint = (TextView) findViewById( R.id.aciton_hint );
		actionContainer = (LinearLayout) findViewById( R.id.action_child );
		actionRoot = (RelativeLayout) findViewById( R.id.action_root );
		summaryHint = (TextView) findViewById( R.id.summ_hint );
		summaryText = (EditText) findViewById( R.id.summ_text );
		summaryRoot = (RelativeLayout) findViewById( R.id.summ_root );
		
		planTypeText = (TextView) findViewById(R.id.plan_type);
		planTypeRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     showPlanTypeDialog();
			}
		});
		divider1Text = (TextView) findViewById(R.id.divide1_text);
		timeStartText = (TextView) findViewById(R.id.time_text);
		// Both time fields open the picker for the plan's current type; for a custom type, the
		// field that was tapped decides whether the start or the end is set.
		timeStartText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(workPlan.getTime().getType(), timeStartText);
			}
		});
		
		timeEndText = (TextView) findViewById(R.id.time_end);	
		timeEndText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(workPlan.getTime().getType(), timeEndText);
			}
		});
		
		
		TextView addActionLayout = (TextView) findViewById(R.id.add_action);
		// Adds a blank action row; its text is read back only in submit.
		addActionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addActionItem(null);
			}
		});
	}
	
	/**
	 * Replaces the title and puts the cursor at the end; the title must be non-null because its
	 * length is read.
	 */
	private void setTitleText(String title){
		titleEdit.setText(title);
		titleEdit.setSelection(title.length());
	}
	/**
	 * Shows a wheel picker that matches the period type, starting at today. On confirm it stores
	 * the period in workPlan's time, shows it in targetText, and overwrites the title with a
	 * default built from the current user's nickname.
	 */
	private void showTimePicker(String timeType, final TextView  targetText) {


		final DateTimePicker picker = new DateTimePicker( CreateWorkplanActivity.this );
		
		// Today's date seeds the wheels; the month here is the zero-based Calendar value.
		GregorianCalendar c = new GregorianCalendar();
        int year   = c.get(Calendar.YEAR);
        int month  = c.get(Calendar.MONTH);
        int day    = c.get(Calendar.DAY_OF_MONTH);
        
        if(timeType.equals(TYPE_YEAR)){
        	//年   2017年
        	picker.initYearMonthDayWheels(year, false);
        }else if(timeType.equals(TYPE_MONTH)){
        	//月   2017-12
        	picker.initYearMonthDayWheels(year, true);
        }else if(timeType.equals(TYPE_QUARTER)){
        	//季度 2017年第1季度
        	picker.initQuarterWheels(year);
        }else if(timeType.equals(TYPE_WEEK)){
        	//周   2017年12月第1周
        	picker.initDateWithWeekWheels(year, month);
        }else{
        	//自定义   
        	picker.initDateTimeWheels(year, month, day);
        }
		
		DialogHelper.createTitledDialog(CreateWorkplanActivity.this, "选择时间")
		.setView( picker.getRootView() )
		.setPositiveButton( "确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				

				// A year plan stores only the year, e.g. show '2017', and the title becomes
				// '<nickname>的2017年年度'.
				int year   =  picker.getYear();
				if(timeType.equals(TYPE_YEAR)){
					//年计划 年
					targetText.setText(year+"年");
					workPlan.getTime().setShow(year+"");
					setTitleText( topActivity.currentUser.getNickname()+"的"+year+"年年度");
				}else if(timeType.equals(TYPE_MONTH)){
					//月计划  2017-12
					
					int month  =  picker.getMonth();
					int day    = picker.getDay();
					
					// The code treats picker.getMonth() as 1-based, hence month-1 for
					// GregorianCalendar; picking December 2017 stores show '2017-12'.
					GregorianCalendar  calendar = new GregorianCalendar(year, month-1, day, 0,0,0);
					targetText.setText(monthFormat.format( calendar.getTime()));
					workPlan.getTime().setShow(monthFormat.format( calendar.getTime()));
					
					setTitleText( topActivity.currentUser.getNickname()+"的"+monthTitleFormat.format(calendar.getTime())+"计划");
					
				}else if(timeType.equals(TYPE_WEEK)){
					//周计划
					
					String weekNum = picker.getWeekLabel();
					// getDayOfMonth supplies the week index here. Week 1 of December 2017 stores
					// '2017-12-1', the form formatTimeRange splits back into parts.
					int monthNumber = picker.getDayOfMonth();
					
					int monthNum = picker.getMonth();
					targetText.setText(year+"年"+monthNum+"月"+weekNum);
					workPlan.getTime().setShow(year+"-"+monthNum+"-"+monthNumber);
					setTitleText( topActivity.currentUser.getNickname()+"的"+year+"年"+monthNum+"月"+"第"+monthNumber+"周计划");
				}else if(timeType.equals(TYPE_QUARTER)){
					//季度 2017年第1季度
					
					
					String quarterName = picker.getQuarter();
					// getMonthNumber supplies the quarter index, so the third quarter of 2017
					// stores '2017-3'.
					int quarterNumber = picker.getMonthNumber();
					targetText.setText(year+"年"+quarterName);
					workPlan.getTime().setShow(year+"-"+quarterNumber);
					setTitleText( topActivity.currentUser.getNickname()+"的"+year+"年"+quarterName+"计划");
					
				}else{
					//自定义   
					
					int day    = picker.getDay();
					int month  = picker.getMonth();
					GregorianCalendar calendar;
					// The reference comparison tells which of the two fields opened the picker.
					if(targetText==timeStartText){
						//开始时间
						calendar = new GregorianCalendar(year, month-1, day,0,0,0);
						targetText.setText(dateFormat.format( calendar.getTime()));
						// The start is stored at midnight, e.g. '2017-03-01 00:00:00'; the title
						// pairs it with the end chosen earlier.
						workPlan.getTime().setDate_start(dateTimeFormat.format(calendar.getTime()));
						String startTimeText = chineseDateFormat.format(calendar.getTime());
						String format = "yyyy年MM月dd日";
				        SimpleDateFormat sdf =new SimpleDateFormat(format);
						// The literal text 'null' stays in the title when the stored end cannot be
						// parsed as 'yyyy-MM-dd HH:mm:ss'.
						String endTextRight = "null";
						try {
							Date parse = dateTimeFormat.parse(workPlan.getTime().getDate_end());
							endTextRight = sdf.format(parse);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						setTitleText( topActivity.currentUser.getNickname()+"的工作计划（"+startTimeText+"-"+endTextRight+")");
					}else{
						//结束时间
						calendar = new GregorianCalendar(year, month-1, day,23,59,59);
						targetText.setText(dateFormat.format( calendar.getTime()));
						// The end is stored at 23:59:59 of the chosen day, so that whole day is
						// inside the range.
						workPlan.getTime().setDate_end(dateTimeFormat.format(calendar.getTime()));
						
						String endTimeText = chineseDateFormat.format(calendar.getTime());
						String format = "yyyy年MM月dd日";
				        SimpleDateFormat sdf =new SimpleDateFormat(format);
						// As with the start, the title shows 'null' for a start that cannot be
						// parsed.
						String startTextRight = "null";
						try {
							Date parse = dateTimeFormat.parse(workPlan.getTime().getDate_start());
							startTextRight = sdf.format(parse);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						setTitleText( topActivity.currentUser.getNickname()+"的工作计划（"+startTextRight+"-"+endTimeText+")");
					}

					
					//此处计划标题设置默认值
				}
				
				
			}

		} )
		.setNegativeButton( "取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
			}
		} )
		.show();
	}
	
	
	/**
	 * Copies workPlan into the views; onCreate calls it once, after initViews.
	 */
	private void fillData(){
		if(!TextUtils.isEmpty(workPlan.getPlan_name())){
			titleEdit.setText(workPlan.getPlan_name());
		}
		
		//第一句，计划类型
		if(workPlan.getTime().getType().equals(TYPE_YEAR)){
			planTypeText.setText("年计划");
		}else if(workPlan.getTime().getType().equals(TYPE_MONTH)){
			planTypeText.setText("月计划");
		}else if(workPlan.getTime().getType().equals(TYPE_WEEK)){
			planTypeText.setText("周计划");
		}else if(workPlan.getTime().getType().equals(TYPE_QUARTER)){
			planTypeText.setText("季计划");
		}else{
			planTypeText.setText("自定义");
		}
		//第二句
		//判断是否显示第二句自定义的任务
		setPlanType(planTypeText.getText().toString());
		
		formatTimeRange(workPlan.getTime(),timeStartText, timeEndText);
		
		
		//描述
		descriptionEdit.setText(workPlan.getDesc());
		
		//附件中文件
		if(workPlan.getFiles()!=null){
			// Files already attached to an edited plan are shown as existing rows.
			attachmentManager.setFileItems(workPlan.getFiles());
		}
		
		//顶部action部分
		
		if(workPlan.getActions()!=null&&!workPlan.getActions().isEmpty()){
			// Each saved action becomes an editable row that carries its status and remark.
			for(WorkPlanContent.PlanAction planAction : workPlan.getActions()){
				addActionItem(planAction);
			}
		}
		
		//底部总结部分
		summaryText.setText(workPlan.getSummary());
		
	}
	
	private void setPlanType(String typeName) {
		// Compares the display label, not the type constant; callers pass the label from
		// planTypeText or from the dialog.
		if(typeName.equals("自定义")){
			// Custom shows the separator and end field; the row's own click is replaced by a no-op
			// so that only the two fields open pickers.
			divider1Text.setVisibility(View.VISIBLE);
			timeEndText.setVisibility(View.VISIBLE);
			timeStartText.setHint("开始时间");
			timeEndText.setHint("结束时间");
			
			//去除了默认绑定的点击事件
			timeRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			
		}else{
			// Other types show one field, and a tap anywhere in the row opens the picker for the
			// start field.
			divider1Text.setVisibility(View.GONE);
			timeEndText.setVisibility(View.GONE);
			timeStartText.setHint("选择时间");
			timeRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTimePicker(workPlan.getTime().getType(), timeStartText);
				}
			});
		}
		// Both fields are blanked on every type change; since submit checks these fields, the user
		// must pick a time again. workPlan's stored show value is not cleared here.
		timeStartText.setText("");
		timeEndText.setText("");
		
		planTypeText.setText(typeName);
	}

	/**
	 * Rebuilds the four name labels from the id lists in workPlan; onActivityResult calls it after
	 * every result, so changes to those lists appear on screen.
	 */
	private void refreshSelections() {
		ownerText.setText( GroupsHelper.getUserNames( workPlan.getOwner_uids()) );
		memberText.setText(GroupsHelper.getUserNames( workPlan.getMember_uids()));
		followerText.setText( GroupsHelper.getUserNames( workPlan.getFollower_uids()));
		groupText.setText( GroupsHelper.getGroupNames( workPlan.getGroup_ids()));
	}
	
	


	/**
	 * Appends one editable action row; a null planAction means a new blank row.
	 */
	public void addActionItem(WorkPlanContent.PlanAction planAction) {
		LayoutInflater inflater = this.getLayoutInflater();
		final View item = inflater.inflate(R.layout.listarray_action_item_edit, null);	

		final ImageView actionStatus = (ImageView)item.findViewById(R.id.action_status);
		TextView actionContent = (TextView)item.findViewById(R.id.action_content);
		
		if(planAction!=null){
			// Status and remark are kept as view tags, and submit reads them back with toString,
			// so every row carries both. New rows default to status '0' and an empty remark.
			actionStatus.setTag(planAction.getStatus());
			actionContent.setText(planAction.getContent());
			
			actionContent.setTag(planAction.getRemark());
		}else{
			//新增 或者 添加
			actionStatus.setTag("0");
			actionContent.setTag("");
		}
		
		// The status image doubles as the delete button; tapping it removes this row from the
		// container.
		actionStatus.setBackgroundResource(R.drawable.com_delete_btn);
		ImageView actionDelete = (ImageView)item.findViewById(R.id.action_delete);
		
		actionStatus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				actionContainer.removeView(item);
			}
		});
	
		
		actionContainer.addView(item);
	}
	
	/**
	 * Saves the plan off the UI thread; the response is kept in newResult for onPostExecute.
	 */
	class SubmitPlanTask extends AsyncTask{

		private WorkPlanDataContent newResult;

		@Override
		protected Object doInBackground(Object... params) {
			
			//此处深拷贝，不影响当前计划
			WorkPlanContent copyWorkPlan = (WorkPlanContent)workPlan.deepCopy();
			copyWorkPlan.setComments(null);     //不需要上传此字段
			
		    newResult = GroupApi.saveWorkPlan(JSON.toJSONString(copyWorkPlan),copyWorkPlan.getId());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			topActivity.dismissProgressDialog();
			// checkResponse decides success; on failure newResult may be null, which is checked
			// before its error code is read.
			if(GroupsHelper.checkResponse(newResult, topActivity, false)){
				Intent data = new Intent();
				// When editing, the returned plan gets the comments kept on workPlan, because the
				// upload left them out.
				if(!TextUtils.isEmpty(workPlan.getId())){
					//已有计划，保留原有评论后返回
					newResult.getData().setComments(workPlan.getComments());
					data.putExtra("INTENT_WORK_PLAN_DATA",newResult.getData());
				}else if(!TextUtils.isEmpty(parentId)){
					//新建子计划，返回新计划
					WorkPlanContent planContent = new WorkPlanContent();
					planContent.setId(newResult.getData().getId());
					planContent.setPlan_name(newResult.getData().getPlan_name());
					
					data.putExtra("INTENT_WORK_PLAN_DATA",newResult.getData());
				}
				
			    // Result code 76 is sent on every success; for a new plan with neither an id nor a
			    // parent, the intent carries no plan extra.
			    CreateWorkplanActivity.this.setResult(76,data);
		        IKanApplication.finishActivityDelayed(CreateWorkplanActivity.this);
			}else{
				// The server code ERROR_TOO_MANY_LEVEL is reported as a five-level nesting limit;
				// any other failure shows a generic message.
				if(newResult!=null&&newResult.getErrorcode().equals("ERROR_TOO_MANY_LEVEL")){
					GroupsHelper.showToast("工作计划最多只能建5层", 10);
				}else{
					GroupsHelper.showToast("提交失败", 10);
				}
			
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress dialog shown here and dismissed first thing in onPostExecute.
			topActivity.showSubmittingDialog();
		}
	}

	/**
	 * Validates the form, copies view contents into workPlan, then starts SubmitPlanTask, running
	 * an attachment upload first when one is needed.
	 */
	public void submit(){

		String timeStart = timeStartText.getText().toString();
		String timeEnd = timeEndText.getText().toString();
		
		//自定义计划
		if(planTypeText.getText().toString().equals("自定义")){
			if(TextUtils.isEmpty(timeEnd)){
				GroupsHelper.showToast("请选择结束时间", 10);
				return;
			}
		}
		
		if(TextUtils.isEmpty(timeStart)){
			GroupsHelper.showToast("请选择时间", 10);
			return;
		}
		
		if(TextUtils.isEmpty(titleEdit.getText().toString())){
			GroupsHelper.showToast("请填写计划标题", 10);
			return;
		}
		workPlan.setPlan_name(titleEdit.getText().toString());
		
		// An empty description leaves whatever description workPlan already had.
		if(!TextUtils.isEmpty(descriptionEdit.getText().toString())){
			workPlan.setDesc(descriptionEdit.getText().toString());
		}
		
		// Only new sub-plans carry a parent id from the intent; otherwise parent_id is left as it
		// was.
		if(parentId!=null){
			workPlan.setParent_id(parentId);
		}

		// Actions are rebuilt from the rows on screen each time. Rows with empty content are
		// skipped, status and remark come from the tags set in addActionItem, and no rows gives an
		// empty list rather than null.
		if(actionContainer.getChildCount()>0){
			//此处重新加载数据
			ArrayList<WorkPlanContent.PlanAction> actions = new ArrayList<WorkPlanContent.PlanAction>();
			for(int i=0;i<actionContainer.getChildCount();i++){
				
				View view = actionContainer.getChildAt(i);
				ImageView albumImage = (ImageView) view.findViewById(R.id.action_status);
				TextView actionTitle = (TextView) view.findViewById(R.id.action_content);
				
				WorkPlanContent.PlanAction planAction = new WorkPlanContent.PlanAction();
				if(!TextUtils.isEmpty(actionTitle.getText().toString())){
					planAction.setContent(actionTitle.getText().toString());
					planAction.setStatus(albumImage.getTag().toString());
					planAction.setRemark(actionTitle.getTag().toString());
					
					actions.add(planAction);
				}
			}
			
			workPlan.setActions(actions);
		}else{
			workPlan.setActions(new ArrayList<WorkPlanContent.PlanAction>());
		}

		
		//设置总结部分
		workPlan.setSummary(summaryText.getText().toString());
		
		final ArrayList<FileItemContent> files = attachmentManager.getFileItems();
		// Pending attachments are uploaded first, and the plan is saved only after the upload
		// succeeds.
		if (needsUpload(files)) {
			new FileUploadManager(files, new FileUploadManager.UploadListener() {
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}

				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> uploadedFiles) {
					// Replaces file_ids with the server ids of the uploaded files. A null or empty
					// list leaves the ids unchanged, and the plan is submitted either way.
					ArrayList<String> fileIds = new ArrayList<String>();
					if (uploadedFiles != null && !uploadedFiles.isEmpty()) {
						for (FileItemContent file : uploadedFiles) {
							fileIds.add(file.getFile_id());
						}
						workPlan.setFile_ids(fileIds);
					}
					new SubmitPlanTask().execute();
				}

				@Override
				public void onUploadFailure() {
					// On upload failure the plan is not saved; the user can tap confirm again.
					dismissProgressDialog();
					GroupsHelper.showToast("附件上传失败，请重试", 10);
				}
			}).startUpload();
		} else {
			// Nothing to upload, so the plan is saved directly; SubmitPlanTask shows its own
			// progress dialog.
			new SubmitPlanTask().execute();
		}
	}

	/**
	 * Adds a non-image file as attachment type '3' and records the item's local id in file_ids;
	 * after an upload, submit replaces that list with server ids.
	 */
	private void addDocument(String filePath, String title) {
		FileItemContent fileContent = new FileItemContent();
		fileContent.setFile_path(filePath);
		fileContent.setType("3");// 设置文件类型
		fileContent.setFile_name(title);

		attachmentManager.add(fileContent);
		workPlan.getFile_ids().add(fileContent.get_id());
	}

	/**
	 * Adds each image path as attachment type '1' and records its local id, the same way
	 * addDocument does.
	 */
	private void addImageFiles(List<String> imagePaths) {
		for (String path : imagePaths) {
			FileItemContent fileItemContent = new FileItemContent();
			fileItemContent.setFile_path(path);
			fileItemContent.setType("1");
			attachmentManager.add(fileItemContent);
			workPlan.getFile_ids().add(fileItemContent.get_id());
		}
	}

	/**
	 * Decides whether submit must run FileUploadManager before saving; an empty attachment list
	 * never needs it.
	 */
	private boolean needsUpload(ArrayList<FileItemContent> files) {
		if (files.isEmpty()) {
			return false;
		}
		for (FileItemContent file : files) {
			// An attachment whose file id is an empty string has not been uploaded yet.
			if (file.getFile_id().equals("")) {
				return true;
			}
		}
		// Otherwise the counts are compared: three attachments but two ids in file_ids means the
		// lists disagree, so an upload pass runs.
		return files.size() != workPlan.getFile_ids().size();
	}
	
	
	public void openAlbum(){
		ActivityLauncher.openPhotoSelectorDefault( CreateWorkplanActivity.this,false );
	}

	/**
	 * Offers the five period labels; the chosen one sets the type constant in workPlan's time and
	 * reconfigures the time fields through setPlanType.
	 */
	public void showPlanTypeDialog(){

		final ArrayList<ShenpiCustomItemContent> mOptionSelectList = new ArrayList<ShenpiCustomItemContent>();

		ShenpiCustomItemContent item1 = new ShenpiCustomItemContent();
		item1.setName("年计划");
		ShenpiCustomItemContent item2 = new ShenpiCustomItemContent();
		item2.setName("季计划");
		ShenpiCustomItemContent item3 = new ShenpiCustomItemContent();
		item3.setName("月计划");
		ShenpiCustomItemContent item4 = new ShenpiCustomItemContent();
		item4.setName("周计划");
		ShenpiCustomItemContent item5 = new ShenpiCustomItemContent();
		item5.setName("自定义");

		mOptionSelectList.add(item1);
		mOptionSelectList.add(item2);
		mOptionSelectList.add(item3);
		mOptionSelectList.add(item4);
		mOptionSelectList.add(item5);

		ApprovalFilterDialog dialog = new ApprovalFilterDialog( GroupsBaseActivity.topActivity, mOptionSelectList);
		dialog.setItemSelectListener(new ApprovalFilterDialog.ItemSelectListener()
		{

			@Override
			public void onItemSelected(ShenpiCustomItemContent item)
			{
				
				if(item.getName().equals("年计划")){
					workPlan.getTime().setType(TYPE_YEAR);
				}else if(item.getName().equals("月计划")){
					workPlan.getTime().setType(TYPE_MONTH);
				}else if(item.getName().equals("周计划")){
					workPlan.getTime().setType(TYPE_WEEK);
				}else if(item.getName().equals("季计划")){
					workPlan.getTime().setType(TYPE_QUARTER);
				}else{
					// Anything not matched above, that is 自定义, maps to the custom type.
					workPlan.getTime().setType(TYPE_CUSTOM);
				}
				setPlanType(item.getName());


			}


		});

		dialog.show();
	}
	
	/**
	 * The handler matches on the option text, so the labels here and below must stay identical; 取消
	 * only closes the dialog.
	 */
	public void showAttachmentDialog(){
		ArrayList<String> optionsList= new ArrayList<String>();

		optionsList.add("相机");
		optionsList.add("从相册选择");
		optionsList.add("附件");
		optionsList.add("取消");

		final CharSequence[] options = optionsList.toArray(new CharSequence[optionsList.size()]);

		DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, "")
		.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (options[which].equals("相机")) {
					takePhoto();
				} else if (options[which].equals("从相册选择")) {
					openAlbum();
				} else if (options[which].equals("附件")) {
					ActivityLauncher.openFileChooser( CreateWorkplanActivity.this );
				}
			}
		})
		.setTitle("请选择")
		.create()
		.show();
	}
	
	
	/**
	 * Target file for the camera; it is saved across recreation and read when the capture result
	 * arrives.
	 */
	private String photoPath = "";

	public void takePhoto(){
		// A millisecond timestamp under imageDir gives each capture its own file name.
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		// Request code 8 matches the camera branch in onActivityResult.
		startActivityForResult(intent, 8);
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Group chooser result: replaces group_ids with the returned groups' ids and skips null
		// entries; an empty or missing list clears the groups.
		if(requestCode == 36 && resultCode == RESULT_OK)  
		{
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupInfo> selectGroups  = (ArrayList<GroupInfoContent.GroupInfo>) data.getSerializableExtra( "INTENT_GROUP_LIST_KEY" );
			ArrayList<String> default_ids = new ArrayList<String>();
			
			if (selectGroups != null && !selectGroups.isEmpty())
			{
				for (GroupInfoContent.GroupInfo group : selectGroups)
				{
					if (group != null)
					{
						default_ids.add(group.getGroup_id());
					}
				}
			}
			workPlan.setGroup_ids(default_ids);
		}else if(requestCode == 36 && resultCode == 58){
     		@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupUser> selectMembers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
     		ArrayList<String> follower_uids = new ArrayList<String>();

     		for(GroupInfoContent.GroupUser user : selectMembers){
     			follower_uids.add(user.getUser_id());
     		}
     		
     		workPlan.setFollower_uids(follower_uids);
     	}else if(requestCode == 36 && resultCode == 59){
     		@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupUser> selectMembers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
     		ArrayList<String> follower_uids = new ArrayList<String>();
     		
     		for(GroupInfoContent.GroupUser user : selectMembers){
     			follower_uids.add(user.getUser_id());
     		}
     		
     		workPlan.setOwner_uids(follower_uids);
     	}else if(requestCode == 36 && resultCode == 60){
     		@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupUser> selectMembers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
     		ArrayList<String> follower_uids = new ArrayList<String>();
     		
     		for(GroupInfoContent.GroupUser user : selectMembers){
     			follower_uids.add(user.getUser_id());
     		}
     		
     		workPlan.setMember_uids(follower_uids);
     	}
		
		else if(requestCode == 97 && resultCode == 3){
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
		  	
		  	// A missing user list returns early, before refreshSelections.
		  	if(users==null){
		  		return;
		  	}
			// Users go to members or owners depending on the flag set when the picker was opened.
			if(isSelectingMembers){
				ArrayList<String> follower_uids = new ArrayList<String>();
				for(GroupInfoContent.GroupUser user : users){
					follower_uids.add(user.getUser_id());
				}
				
				workPlan.setMember_uids(follower_uids);
			}else{
				ArrayList<String> follower_uids = new ArrayList<String>();
				for(GroupInfoContent.GroupUser user : users){
					follower_uids.add(user.getUser_id());
				}
				
				workPlan.setOwner_uids(follower_uids);
			}



		}else if(requestCode == 8 && resultCode == RESULT_OK){
			// Camera result: the captured file is copied to a temporary upload path, and it is
			// added only when that path is non-empty.
			String path = GroupsHelper.saveTempUpload(photoPath);
			if(path!=null&&!path.equals("")){
				List<String> imgList = new ArrayList<String>();
				imgList.add(path);
				addImageFiles(imgList);				
			}
		}
		else if (requestCode == 11 && resultCode == RESULT_OK && data != null)
		{
			@SuppressWarnings("unchecked")
			List<String> selectImages = (List<String>) data.getExtras().getSerializable("key_photos");
			// Album result: every chosen image path becomes an image attachment.
			addImageFiles(selectImages);
	    }
		else if (requestCode == 31 && resultCode == RESULT_OK && data != null)
		{
			// File chooser result: image files become image attachments, and any other file
			// becomes a document with the returned name.
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String title = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if(filePath!=null&&!filePath.equals("")){

				if(GroupsHelper.isImageFile(filePath)){
					
					List<String> imgList = new ArrayList<String>();
					imgList.add(filePath);
					addImageFiles(imgList);
				}else{
					addDocument(filePath,title);
				}
			}
		}
		// Runs after every result, handled or not, so the name labels match workPlan's id lists.
		refreshSelections();
	
	}
	

	@Override
	public void onCurrentUserChanged(boolean changed) {
		
	}
	
	
	/**
	 * Maps 1 to 3 to their labels; every other value, including 0 or negative numbers, gives 第4季度.
	 */
	public static String getQuarterName(int index){
	    if(index==1){ 
	        return "第1季度";
	    }else if(index==2){ 
	        return "第2季度";
	    }else if(index==3){ 
	        return "第3季度";
	    }else {
	        return "第4季度";
	    }
	}
	
	/**
	 * Maps 1 to 5 to their labels; every other value gives 第6周.
	 */
	public static String getWeekName(int index){
	    if(index==1){ 
	        return "第1周";
	    }else if(index==2){ 
	        return "第2周";
	    }else if(index==3){ 
	        return "第3周";
	    }else if(index==4){
	        return "第4周";
	    }else if(index==5){
	        return "第5周";
	    }else {
	        return "第6周";
	    }
	}
	

}
