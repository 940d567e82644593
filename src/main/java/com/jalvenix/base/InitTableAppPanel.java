/*
 * Shows a full-screen overlay, added straight to the window's decor view, that asks an
 * organization manager to set up a table app. Other users instead get a button to open a chat with
 * the managers. show takes the app's field definitions from the entry in the bundled
 * table_app_init_config.json whose name equals the title, and builds up to two picker rows from
 * its first two entries. Type "1" picks groups, and types "2" and "3" pick users. A row's click
 * launches a chooser and records the row in pendingTargetView, so the host must forward
 * onActivityResult here to store the chosen list as the row's tag. submitInit turns those tags
 * into JSON id lists, sends them, then updates AppSettingsStore and tells the listener.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.InitTableAppConfig;
import com.jalvenix.content.InitTableAppResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FourStringNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class InitTableAppPanel {

	/**
	 * The window root the overlay is added to and later removed from; the constructor chooses it
	 * once.
	 */
	private ViewGroup decorView = null;
	private View initView = null;
	private int statusBarHeight = 0;

	private GroupsBaseActivity activity;
	private InitTableAppConfig.InitTableAppWrapper initConfig = null;
	private String title;
	private String appId;
	private InitTableAppListener listener;
	/**
	 * Set by submitInit only for a type "3" second row, from AppSettingsStore by appId.
	 */
	ApplicationConfigContent.ApplicationConfigItem selectedItem = null;
	/**
	 * Each row's tag holds its current selection: a GroupInfo list for type "1", a GroupUser list
	 * for types "2" and "3".
	 */
	RelativeLayout rootLayout1, rootLayout2;
	TextView valueText1, valueText2;
	/**
	 * The row whose chooser is open. onActivityResult writes the result into this view's tag, so
	 * it must be set before each chooser is launched.
	 */
	private View pendingTargetView = null;

	public InitTableAppPanel(GroupsBaseActivity activity, String appId,String title,
							 InitTableAppListener listener) {
		this.activity = activity;
		this.title = title;
		this.appId = appId;
		// Stays null when no config entry matches the title, and show then returns false without
		// adding anything.
		initConfig = findInitConfig(title);
		this.listener = listener;
		if(this.activity.getParent() != null){// 嵌在父Activity中时使用父窗口的DecorView
			this.decorView = (ViewGroup) this.activity.getParent().getWindow().getDecorView();
		}else{
			this.decorView = (ViewGroup) activity.getWindow().getDecorView();
		}
	}
	/**
	 * Builds a chat list of the company's managers plus the current user. The remove-then-add
	 * moves the user to the end, so they are included even when not a manager. The size checks
	 * open a chat only when someone besides the user is present. For example, managers [A] give
	 * [A, me], but if A is not found in GroupDataService, only one user is left and no chat opens.
	 */
	public static void contactManagers(Activity activity){
		UserProfile myProfile = UserSession.getCurrentUser();
		ArrayList<String> userIds = new ArrayList<>();
		if (myProfile != null && myProfile.getCom_info().getManagers() != null) {
			userIds.addAll(myProfile.getCom_info().getManagers());
		}
		userIds.remove(myProfile.getId());
		userIds.add(myProfile.getId());

		if(userIds.size() > 1) {
			ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
			for (String userId : userIds) {
				GroupInfoContent.GroupUser guser = GroupDataService.getInstance().getUserById(userId);
				if (guser != null) {
					users.add(guser);
				}
			}
			if(users.size() > 1) {
				GroupLauncher.openChatWith(activity, users);
			}
		}
	}

	/**
	 * Reads and parses the whole asset on each call and returns the first entry whose name equals
	 * the title. Any exception, such as a missing asset or a parse error, is printed and gives
	 * null.
	 */
	private InitTableAppConfig.InitTableAppWrapper findInitConfig(String title){
		AssetManager assetManager = IKanApplication.appContext.getAssets();
		try {
		InitTableAppConfig config = (InitTableAppConfig)GroupApi.parseJson(GroupsHelper.readStreamToString(assetManager.open("table_app_init_config.json")),InitTableAppConfig.class);
		if(config != null && config.getData() != null){
			for(InitTableAppConfig.InitTableAppWrapper wrapper : config.getData()){
				if(wrapper.getName().equals(title)){
					return wrapper;
				}
			}
		}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the platform's internal status_bar_height resource id through reflection, then
	 * converts it to pixels. Any failure leaves 0, so the overlay then gets no top padding.
	 */
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = activity.getResources().getDimensionPixelSize(x);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		return statusBarHeight;
	}

	/**
	 * Attaches a chooser launcher only for types "1", "2" and "3". A row of any other type gets no
	 * click listener.
	 */
	private void bindClickListener(View view,String type){
		if(type.equals("1")){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingTargetView = v;
					// The current selection is copied into a new list before it is passed, so the
					// chooser works on its own list and the row's tag is not changed in place.
					ArrayList<GroupInfoContent.GroupInfo> existGroups = (ArrayList<GroupInfoContent.GroupInfo>) v.getTag();
					ArrayList<GroupInfoContent.GroupInfo> selectedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
					if(existGroups != null){
						selectedGroups.addAll(existGroups);
					}
					ActivityLauncher.chooseOrganizationList(activity,29,selectedGroups);
				}
			});
		}
		else if(type.equals("3")){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupInfoContent.GroupInfo> groups = (ArrayList<GroupInfoContent.GroupInfo>) rootLayout1.getTag();
					// A type "3" row depends on the first row. It refuses to open until at least
					// one group is chosen there, and names that first field in the toast.
					if(groups == null || groups.isEmpty()){
						GroupsHelper.showToast("请先指定"+initConfig.getConfig_list().get(0).getName(), 10);
						return;
					}
					pendingTargetView = v;
					ArrayList<GroupInfoContent.GroupUser> existUsers = (ArrayList<GroupInfoContent.GroupUser>) v.getTag();
					ArrayList<String> existIds = new ArrayList<String>();
					if(existUsers != null){
						for(GroupInfoContent.GroupUser user : existUsers){
							existIds.add(user.getUser_id());
						}
					}
					// Candidate users are the union of the members of the chosen groups, without
					// duplicates. For example, groups {A, B} and {B, C} give [A, B, C]. Null
					// groups are skipped, and the users already chosen are passed as the
					// preselection.
					ArrayList<String> selectedIds = new ArrayList<String>();
					for(GroupInfoContent.GroupInfo gp : groups){
						if(gp != null){
							for(GroupInfoContent.GroupUser user : gp.getGroup_users()){
								if(!selectedIds.contains(user.getUser_id())) {
									selectedIds.add(user.getUser_id());
								}
							}
						}
					}
					ActivityLauncher.openCrmAddCustomerOwner(activity, 6, selectedIds, existIds);
				}
			});
		}
		else if(type.equals("2")){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingTargetView = v;
					ArrayList<GroupInfoContent.GroupUser> slectedUser = (ArrayList<GroupInfoContent.GroupUser>) v.getTag();
					ArrayList<String> selectedIds = new ArrayList<String>();
					if(slectedUser!=null) {
						for (GroupInfoContent.GroupUser user : slectedUser) {
							selectedIds.add(user.getUser_id());
						}
					}
					// Unlike type "3", no candidate list is passed; only the users already chosen
					// are sent as the preselection.
					ActivityLauncher.openCrmAddCustomerOwner(activity, 8, null,selectedIds);
				}
			});
		}
	}
	/**
	 * Picks the row's text view, defaulting to the first, and reads the field type that show
	 * stored in that text view's tag.
	 */
	private void updateSelectionText(View view){
		TextView textView = valueText1;
		if(view == rootLayout1){
			textView = valueText1;
		}
		else if(view == rootLayout2){
			textView = valueText2;
		}
		String type = (String)textView.getTag();
		if(type.equals("1")){//部门
			ArrayList<GroupInfoContent.GroupInfo> groups = (ArrayList<GroupInfoContent.GroupInfo>) view.getTag();
			textView.setText(GroupsHelper.joinGroupNames(groups));

			// 同时按所选部门过滤第二项中已选的人员
			if(rootLayout2.getVisibility() == View.VISIBLE){
				ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) rootLayout2.getTag();
				if(groups == null || groups.isEmpty()){
					rootLayout2.setTag(null);
					valueText2.setText("");
					return;
				}
				if(users == null || users.isEmpty()){
					return;
				}
				ArrayList<GroupInfoContent.GroupUser> filterUsers = new ArrayList<GroupInfoContent.GroupUser>();
				for(GroupInfoContent.GroupUser user : users){
					for(GroupInfoContent.GroupInfo gp : groups){
						if(gp.isUserInGroup(user.getUser_id())){
							filterUsers.add(user);
							// The break stops checking further groups, so a user in several groups
							// is kept only once.
							break;
						}
					}
				}
				rootLayout2.setTag(filterUsers);
				valueText2.setText(GroupsHelper.joinNicknames(filterUsers));
			}
		}
		else if(type.equals("2") || type.equals("3")){//人员
			ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) view.getTag();
			textView.setText(GroupsHelper.joinNicknames(users));
		}
	}
	/**
	 * Validation runs first: the first row must hold groups, and a visible second row must hold
	 * users; each failure shows a toast and sends nothing. Values the config does not use stay as
	 * empty strings.
	 */
	public void submitInit() {
		ArrayList<GroupInfoContent.GroupInfo> groups = (ArrayList<GroupInfoContent.GroupInfo>) rootLayout1.getTag();
		ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) rootLayout2.getTag();
		if(groups == null || groups.isEmpty()){
			GroupsHelper.showToast("请指定"+initConfig.getConfig_list().get(0).getName(), 10);
			return;
		}
		ArrayList<String> groupIds = new ArrayList<String>();
		for(GroupInfoContent.GroupInfo group : groups){
			groupIds.add(group.getGroup_id());
		}
		String groupIdsJson = JSON.toJSONString(groupIds);

		String userIdsJson = "";
		String approversJson = "";

		if(rootLayout2.getVisibility() == View.VISIBLE) {
			if(users == null || users.isEmpty()){
				GroupsHelper.showToast("请指定"+initConfig.getConfig_list().get(1).getName(), 10);
				return;
			}
			if(initConfig.getConfig_list().get(1).getType().equals("2")) {
				ArrayList<String> userIds = new ArrayList<String>();
				for (GroupInfoContent.GroupUser user : users) {
					userIds.add(user.getUser_id());
				}
				userIdsJson = JSON.toJSONString(userIds);
			}
			else if(initConfig.getConfig_list().get(1).getType().equals("3")){
				selectedItem = AppSettingsStore.findTableAppById(appId);
				if(selectedItem != null){
					ExcelAppApproverItem firstApprover = selectedItem.getExcel_app().getFirstStableApprover();
					if(firstApprover != null){
						ExcelAppApproverItem approver = new ExcelAppApproverItem();
						approver.setExcel_key(firstApprover.getExcel_key());
						approver.setExcel_user_id(users.get(0).getUser_id());
						ArrayList<ExcelAppApproverItem> approvers = new ArrayList<ExcelAppApproverItem>();
						approvers.add(approver);
						approversJson = JSON.toJSONString(approvers,new GroupsHelper.EmptyValueFilter());
					}
				}
			}
		}
		// Arguments in order: app id, group id JSON, user id JSON, approver JSON.
		NetTask task = new FourStringNetTask(appId,groupIdsJson,userIdsJson,approversJson);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				activity.showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				activity.dismissProgressDialog();
				if(GroupsHelper.checkResponse(result,activity,false)){
					ApplicationConfigContent.ApplicationConfigItem item = ((InitTableAppResultContent)result).getData();
					item.setApp_id(appId);
					// After a successful init, the app is stored locally only if the current user
					// manages or operates its data. Otherwise any stored copy is removed. The
					// listener hears which of the two happened, and the success toast shows in
					// both cases.
					if(item.isDataManager(GroupsBaseActivity.currentUser.getId()) || item.isDataOperator(GroupsBaseActivity.currentUser.getId())) {
						if(item.getConfig_init() != null) {
							item.getConfig_init().setBe_changed("1");
						}
						AppSettingsStore.addTableApp(item);
						if(listener != null){
							listener.onInitCompleted();
						}
					}
					else{
						AppSettingsStore.removeTableApp(appId);
						if(listener != null){
							listener.onAppCleared();
						}
					}
					GroupsHelper.showToast("操作成功", 10);
				}
				else{
					GroupsHelper.showToast("操作失败,请重试", 10);
				}
			}
		});
		task.executeTask();
	}

	public void removeInitView(){
		decorView.removeView(initView);
	}
	public void onActivityResult(int requestCode, int resultCode,
										Intent intent) {
		// Only request code 36 is handled. Result code 3 carries a user list, and RESULT_OK
		// carries a group list.
		if(requestCode == 36 && resultCode == 3 && intent != null){
			ArrayList<GroupInfoContent.GroupUser> selectedUsers = (ArrayList<GroupInfoContent.GroupUser>) intent.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			pendingTargetView.setTag(selectedUsers);
			updateSelectionText(pendingTargetView);
		}
		else if(requestCode == 36 && resultCode == Activity.RESULT_OK && intent != null){
			ArrayList<GroupInfoContent.GroupInfo> selectedGroups = (ArrayList<GroupInfoContent.GroupInfo>) intent.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			ArrayList<GroupInfoContent.GroupInfo> groups = new ArrayList<GroupInfoContent.GroupInfo>();
			if(selectedGroups != null){
				for(GroupInfoContent.GroupInfo group : selectedGroups){
					// Each chosen group is looked up again by id in GroupDataService, so the tag
					// holds the locally cached GroupInfo. An id that is not found adds null, which
					// the type "3" listener skips.
					groups.add(GroupDataService.getInstance().findGroupInfo(group.getGroup_id()));
				}
			}
			pendingTargetView.setTag(groups);
			updateSelectionText(pendingTargetView);
		}
	}
	public interface InitTableAppListener{
		void onInitCompleted();
		void onAppCleared();
	}
	/**
	 * Returns false when the title has no config. Otherwise it builds the overlay, binds the rows
	 * and adds the overlay to the decor view.
	 */
	public boolean show(){
		if(initConfig == null){
			return false;
		}
		statusBarHeight = getStatusBarHeight();
		initView = activity.getLayoutInflater().inflate(R.layout.view_init_table_app, null);
		initView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Consuming every touch keeps taps from reaching the activity's views underneath
				// the overlay.
				return true;
			}
		});
		// Top padding equal to the status bar height keeps the overlay's title bar below the
		// status bar.
		initView.setPadding(0, statusBarHeight, 0, 0);
		Button initButton = (Button) initView.findViewById(R.id.init_btn);

		TextView title1 = (TextView) initView.findViewById(R.id.init_title_1);
		valueText1 = (TextView)initView.findViewById(R.id.init_text_1);
		TextView name1 = (TextView)initView.findViewById(R.id.init_name_1);
		rootLayout1 = (RelativeLayout)initView.findViewById(R.id.init_root_1);

		TextView title2 = (TextView)initView.findViewById(R.id.init_title_2);
		valueText2 = (TextView)initView.findViewById(R.id.init_text_2);
		TextView name2 = (TextView)initView.findViewById(R.id.init_name_2);
		rootLayout2 = (RelativeLayout)initView.findViewById(R.id.init_root_2);

		if(initConfig.getConfig_list() != null && !initConfig.getConfig_list().isEmpty()){
			title1.setText(initConfig.getConfig_list().get(0).getHint());
			name1.setText(initConfig.getConfig_list().get(0).getName());
			valueText1.setTag(initConfig.getConfig_list().get(0).getType());
			bindClickListener(rootLayout1,initConfig.getConfig_list().get(0).getType());
			// Only the first two config entries are used; with a single entry the second row and
			// its title are hidden.
			if(initConfig.getConfig_list().size() == 1){
				title2.setVisibility(View.GONE);
				rootLayout2.setVisibility(View.GONE);
			}
			else{
				title2.setVisibility(View.VISIBLE);
				rootLayout2.setVisibility(View.VISIBLE);
				title2.setText(initConfig.getConfig_list().get(1).getHint());
				name2.setText(initConfig.getConfig_list().get(1).getName());
				valueText2.setTag(initConfig.getConfig_list().get(1).getType());
				bindClickListener(rootLayout2,initConfig.getConfig_list().get(1).getType());
			}
		}


		TextView emptyHint = (TextView) initView.findViewById(R.id.init_empty_hint);
		emptyHint.setText("该应用还没有初始化\n\n请联系管理员运行一次应用以初始化该应用");

		LinearLayout initRoot = (LinearLayout) initView.findViewById(R.id.init_root);

		TextView topTitle = (TextView) initView.findViewById(R.id.groups_titlebar_left_text);
		topTitle.setText(title);

		// Managers see the picker rows and a button that submits. Everyone else sees only the hint
		// text and a button that opens a chat with the managers.
		if(UserSession.getCurrentUser().isOrganizationManager()){
			initRoot.setVisibility(View.VISIBLE);
			emptyHint.setVisibility(View.GONE);

			initButton.setText("初始化");
			initButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitInit();
				}
			});
		}
		else{
			initRoot.setVisibility(View.GONE);
			emptyHint.setVisibility(View.VISIBLE);


			initButton.setText("联系管理员");
			initButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contactManagers(activity);
				}
			});
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout backBtn = (LinearLayout)initView.findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the whole activity rather than just removing the overlay.
				activity.finish();
			}
		});
		// MATCH_PARENT on the decor view makes the overlay cover the entire window.
		decorView.addView(initView, params);
		return true;
	}

}
