/*
 * Builds and submits a form for creating a custom approval flow, driven by the app config found
 * for the intent's id. `loadExcelContent` splits the config's user list into content fields and
 * approver fields. The content fields come from the entry with user type "1", and each entry
 * yields one approver field. `setupSubmodules` hands these lists to `ShenpiCustomItemBuilder` and
 * `ApproverFieldsView` for rendering. The confirm button then takes one of two paths. In
 * "dynic_append" mode, `submitDynamicItems` posts the content to fetch further approvers and opens
 * the next screen. Otherwise `submitForm` validates the fields, uploads any attachments first, and
 * then `createFlow` sends the user list.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ApproverFieldsView;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomFlowUserListContent;
import com.jalvenix.content.CustomOptionsListContent.CustomOptionContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.ApproverNetTask;
import com.jalvenix.task.ExcelAppApproverTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateCustomFlowActivity extends GroupsBaseActivity {
	public final static String ACTION_NOTIFY_CREATE_FLOW = "action.notify.createflow";
	
	private LinearLayout titlebarLeftButton;
	@SuppressWarnings("unused")
	private TextView titlebarTitle;
	private LinearLayout titlebarRightButton;
	private LinearLayout contentRoot;
	private LinearLayout approverRoot;
	private Button createButton;
	private TextView approverTitle;
	private ScrollView scrollView;
	/**
	 * Bound to the root view in `onCreate`, and asked to reload the current user whenever the
	 * logged-in user changes.
	 */
	private VoiceMessageController formHelper;
	private ShenpiCustomItemBuilder blockManager;
	private ApproverFieldsView approverManager;

	/**
	 * Intent id used to look up the app config, and as the key for locally saved items and both
	 * network tasks.
	 */
	private String flowId = "";
	/**
	 * Either the content passed in the intent or a deep copy of the config's module; it is mutated
	 * in place, since user ids are overwritten before `createFlow` sends its user list.
	 */
	private ExcelAppModuleContent excelAppContent = null;
	/**
	 * The user-list entry whose user type is "1"; `submitDynamicItems` deep-copies it to carry the
	 * filled fields.
	 */
	private ExcelAppApproverItem selectedApproverItem = null;

	/**
	 * Shared by reference with `blockManager`, so edits made on screen are visible here to
	 * `submitDynamicItems` and `checkMultiSelectRequired`.
	 */
	private ArrayList<ShenpiCustomItemContent> contentItems = new ArrayList<ShenpiCustomItemContent>();
	private ArrayList<ShenpiCustomItemContent> approverItems = new ArrayList<ShenpiCustomItemContent>();
	private ArrayList<ShenpiCustomItemContent> extraItems = new ArrayList<ShenpiCustomItemContent>();
	private ApplicationConfigItem appConfig = null;
	/**
	 * Set when an app content arrived in the intent; it makes every successful finish report
	 * result code 67 instead of 63.
	 */
	private boolean contentReloaded = false;
	
	/**
	 * Static, so it is shared by every instance of this screen; `onDestroy` swaps in a fresh map.
	 */
	public static HashMap<String, ArrayList<CustomOptionContent>> customOptionsCache = new HashMap<String, ArrayList<CustomOptionContent>>();
	
	/**
	 * Holds "item_list" only when the config allows local saving; while empty, `saveLocalItems`
	 * does nothing.
	 */
	private ArrayList<String> localSaveKeys = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_custom_flow);

		flowId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		excelAppContent = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		
		// Without a config the screen closes before `initViews`, which reads the config's name.
		appConfig = AppSettingsStore.findIflowAppById(flowId);
		if (appConfig == null) {
			finish();
			return;
		}
		else {
			if (appConfig.isCanSaveDataToLocal()) {
				localSaveKeys.add("item_list");
			}
		}

		initViews();

		// Order matters: `loadExcelContent` must fill `contentItems` and `approverItems` before
		// `setupSubmodules` passes them to the builders.
		formHelper = new VoiceMessageController(this);
		formHelper.bindViews(savedInstanceState, findViewById(R.id.root));
		loadExcelContent();
		setupSubmodules();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		customOptionsCache = new HashMap<String, ArrayList<CustomOptionContent>>();
	}

	private void initViews() {
		contentRoot = (LinearLayout) findViewById(R.id.content_root);
		approverRoot = (LinearLayout) findViewById(R.id.approver_root);
		titlebarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titlebarRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightButton.setVisibility(View.GONE);

		createButton = ((Button) findViewById(R.id.create_btn));
		createButton.setText("确定");
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In "dynic_append" mode the button advances to the next screen instead of
				// creating the flow.
				if (excelAppContent != null && excelAppContent.getIflow_blocks().equals("dynic_append")) {
					submitDynamicItems();
				}
				else {
					submitForm();
				}
			}
		});
		// This label replaces the text set above, and `setupSubmodules` replaces it again with
		// "下一步" in "dynic_append" mode.
		createButton.setText("确认" + appConfig.getName());

		titlebarTitle = ((TextView) findViewById(R.id.groups_titlebar_left_text));
		titlebarTitle.setText(appConfig.getName());

		approverTitle = (TextView) findViewById(R.id.approver_title);
		scrollView = (ScrollView) findViewById(R.id.scroll);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the block builder first for its voice handling, then through normal
		// dispatch.
		blockManager.onVoiceTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCurrentUserChanged(boolean newLogin) {
		formHelper.loadCurrentUser();
	}

	@SuppressWarnings("unchecked")
	private void loadExcelContent() {
		// refresh config
		if (excelAppContent == null) {
			// A deep copy keeps edits on this screen out of the stored config.
			excelAppContent = (ExcelAppModuleContent) appConfig.getExcel_app().deepCopy();
		}
		else {
			contentReloaded = true;
			// Starts again from a fresh copy of the config but keeps the first entry passed in;
			// config list [A,B,C] with intent list [A2,X] becomes [A2,B,C]. If either list is
			// empty, the passed-in content is kept as it is.
			ExcelAppModuleContent appc = (ExcelAppModuleContent) appConfig.getExcel_app().deepCopy();
			if (appc.getUser_list() != null && !appc.getUser_list().isEmpty() && 
					excelAppContent.getUser_list() != null && !excelAppContent.getUser_list().isEmpty()) {
				appc.getUser_list().remove(0);
				appc.getUser_list().add(0, excelAppContent.getUser_list().get(0));
				excelAppContent = appc;
			}
		}
		
		if (excelAppContent != null && excelAppContent.getUser_list() != null && !excelAppContent.getUser_list().isEmpty()) {
			for (ExcelAppApproverItem item : excelAppContent.getUser_list()) {
				if (item == null) {
					continue;
				}

				// The type "1" entry has its user ids replaced by the current user's id, and its
				// fields become the editable content fields.
				if (item.getExcel_user_type().equals("1")) {
					selectedApproverItem = item;
					item.getExcel_user_ids().clear();
					item.getExcel_user_ids().add(currentUser.getId());
					if (item.getExcel_content_list() != null) {
						for (ShenpiCustomItemContent i : item.getExcel_content_list()) {
							contentItems.add(i);
							i.setCan_edit(true);
							// 默认当前用户所在部门
							if (i.getValue().getType().equals("15") && i.getValue_ref4logic() != null && 
									i.getValue_ref4logic().getLogic().equals("creator.groups.ids") &&
									i.getValue().getValue_name().equals("")) {
								// The department field is prefilled only when the current user
								// belongs to exactly one group; with zero or several groups it
								// stays blank.
								ArrayList<GroupInfo> groups = GroupDataService.getInstance().getCompanyGroupInfo().getBelongGroups(GroupsBaseActivity.currentUser.getId());
								if (groups != null && groups.size() == 1) {
									i.getValue().setValue_name(groups.get(0).getGroup_name());
									i.getValue().setValue(groups.get(0).getGroup_id());
								}
							}
						}
					}

					// This entry's approver field is built with false; every other entry's
					// editability is decided by `checkCustomeFlowCreateApproverEditable`.
					ShenpiCustomItemContent approverItem = item.buildApproverItem(false);
					approverItems.add(approverItem);
				}
				else {
					ShenpiCustomItemContent approverItem = item.buildApproverItem(excelAppContent
							.checkCustomeFlowCreateApproverEditable(item));
					approverItems.add(approverItem);
				}
			}

			// Runs only after both lists are filled, and is skipped entirely when the user list is
			// empty.
			restoreSavedValues();
		}
	}

	/**
	 * Keeps only the items whose key is listed in `rules`; with rules ["item_list"], only the item
	 * keyed "item_list" is stored under `flowId`.
	 */
	private void saveLocalItems(ArrayList<String> rules, ArrayList<ShenpiCustomItemContent> items) {
		if (rules == null || rules.isEmpty()) {
			return;
		}
		ArrayList<ShenpiCustomItemContent> appContents = new ArrayList<ShenpiCustomItemContent>();
		for (ShenpiCustomItemContent item : items) {
			if (rules.contains(item.getKey())) {
				appContents.add(item);
			}
		}
		
		GroupDataService.getInstance().saveShenpiCustomItems(flowId, appContents);
	}

	private void returnUpdatedContent(ArrayList<ExcelUpdateContent> updates) {
		for (ExcelUpdateContent content : updates) {
			if (!content.getExcel_user_id().equals("")) {
				ExcelAppApproverItem item = excelAppContent.findBlockById(content.getExcel_key());
				if (item != null) {
					item.getExcel_user_ids().clear();
					item.getExcel_user_ids().addAll(content.getExcel_user_ids());
				}
			}
		}
		
		Intent intent = new Intent();
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", excelAppContent);
		setResult(63, intent);
	}

	private void setupSubmodules() {
		// The listener forwards each content change to the approver view so its group managers
		// follow the edited block; the null check covers "dynic_append" mode, where no approver
		// view exists.
		blockManager = new ShenpiCustomItemBuilder(this, flowId, excelAppContent, contentItems, formHelper, contentRoot, scrollView, new ShenpiCustomItemBuilder.OnContentChangedListener() {
			@Override
			public void onContentChanged(ShenpiCustomItemContent block) {
				if (approverManager != null) {
					approverManager.fillGroupManagers(block);
				}
			}
		}, 0);
		blockManager.buildItems();

		if (!excelAppContent.getIflow_blocks().equals("dynic_append")) {
			approverManager = new ApproverFieldsView(this, appConfig, excelAppContent, approverItems, approverRoot);
			approverManager.render();
		}
		else {
			createButton.setText("下一步");
			createButton.setBackgroundResource(R.drawable.btn_round_green);
			approverTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved item overwrites every content field whose key, value type and editable flag all
	 * match it. Approver fields are searched only when no content field matched.
	 */
	private void restoreSavedValues() {
		ArrayList<ShenpiCustomItemContent> savedItems = GroupDataService.getInstance().getShenpiCustomItems(flowId);
		if (savedItems == null) {
			return;
		}

		for (ShenpiCustomItemContent item : savedItems) {
			boolean found = false;
			for (int i = 0; i < contentItems.size(); i++) {
				ShenpiCustomItemContent c = contentItems.get(i);
				if (c.getKey().equals(item.getKey()) && 
						c.getValue().getType().equals(item.getValue().getType()) && 
						c.isCan_edit() == item.isCan_edit()) {
					found = true;
					c.setValue(item.getValue());
				}
			}

			if (!found) {
				for (int i = 0; i < approverItems.size(); i++) {
					ShenpiCustomItemContent c = approverItems.get(i);
					if (c.getKey().equals(item.getKey()) && 
							c.getValue().getType().equals(item.getValue().getType()) && 
							c.isCan_edit() == item.isCan_edit()) {
						c.setValue(item.getValue());
					}
				}
			}
		}
	}

	/**
	 * Reads items from the tags of the rendered child views, so fields are taken in on-screen
	 * order. The first field that fails `validateItem` stops the whole submission.
	 */
	private void submitForm() {
		ArrayList<ShenpiCustomItemContent> finalItems = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

		for (int i = 0; i < contentRoot.getChildCount(); i++) {
			View view = contentRoot.getChildAt(i);
			ShenpiCustomItemContent item = (ShenpiCustomItemContent) view.getTag();
			
			// Non-editable fields are still sent when their value comes from logic defaults.
			if (!item.isCan_edit() && !item.isLogicDefaultValue()) { // 禁止编辑
				continue;
			}

			if (!ShenpiCustomItemBuilder.validateItem(item)) {
				return;
			}

			finalItems.add(item);
			if (ShenpiCustomItemBuilder.isFileType(item) && item.getValue().getFiles() != null) {
				files.addAll(item.getValue().getFiles());
			}
			else if (ShenpiCustomItemBuilder.isTableType(item)) {
				LinearLayout tableContent = (LinearLayout) view.findViewById(R.id.setting_array_root);
				for (int j = 0; j < tableContent.getChildCount(); j++) {
					ExcelAppApproverItem ai = (ExcelAppApproverItem) tableContent.getChildAt(j).getTag();
					if (ai == null || ai.getExcel_content_list() == null) {
						continue;
					}
					for (ShenpiCustomItemContent sub : ai.getExcel_content_list()) {
						if (ShenpiCustomItemBuilder.isFileType(sub) && sub.getValue().getFiles() != null) {
							files.addAll(sub.getValue().getFiles());
						}
					}
				}
			}
		}
		
		if (!checkMultiSelectRequired(contentItems)) {
			return;
		}

		for (int i = 0; i < approverItems.size(); i++) {
			ShenpiCustomItemContent item = approverItems.get(i);
			// Approver fields with save "5" are validated and sent even when they are not
			// editable.
			if (!item.isCan_edit() && !item.getSave().equals("5")) {
				continue;
			}

			if (!ShenpiCustomItemBuilder.validateItem(item)) {
				return;
			}

			finalItems.add(item);
		}

		// When attachments exist, `createFlow` runs only after the upload succeeds; on failure the
		// dialog closes and nothing is sent.
		if (!files.isEmpty()) {
			FileUploadManager fum = new FileUploadManager(files, new FileUploadManager.UploadListener() {
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}

				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> list) {
					createFlow(finalItems);
				}

				@Override
				public void onUploadFailure() {
					dismissProgressDialog();
					GroupsHelper.showToast("附件上传失败，请重试", 10);
				}
			});
			fum.startUpload();
		}
		else {
			createFlow(finalItems);
		}
	}

	/**
	 * Reads `contentItems` directly and leaves file and table fields out of the payload.
	 */
	private void submitDynamicItems() {
		ArrayList<ShenpiCustomItemContent> finalItems = new ArrayList<ShenpiCustomItemContent>();

		for (int i = 0; i < contentItems.size(); i++) {
			ShenpiCustomItemContent item = contentItems.get(i);

			if (!item.isCan_edit() && !item.isLogicDefaultValue()) { // 禁止编辑
				continue;
			}

			if (!ShenpiCustomItemBuilder.validateItem(item)) {
				return;
			}

			if (!ShenpiCustomItemBuilder.isFileType(item) && !ShenpiCustomItemBuilder.isTableType(item)) {
				finalItems.add(item);
			}
		}
		
		if (!checkMultiSelectRequired(contentItems)) {
			return;
		}

		// A deep copy of the creator entry, with the validated fields as its content, is sent as a
		// one-element list.
		ExcelAppApproverItem item = (ExcelAppApproverItem) selectedApproverItem.deepCopy();
		item.setExcel_content_list(finalItems);

		ArrayList<ExcelAppApproverItem> items = new ArrayList<ExcelAppApproverItem>();
		items.add(item);

		NetTask task = new ExcelAppApproverTask(flowId, items);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent content) {
				dismissProgressDialog();
				CustomFlowUserListContent userListContent = (CustomFlowUserListContent) content;
				if (GroupsHelper.checkResponse(userListContent, CreateCustomFlowActivity.this, false)) {
					if (excelAppContent != null) {
						ExcelAppModuleContent appContent = (ExcelAppModuleContent) excelAppContent.deepCopy();
						// The returned users are appended to a copy of the content, and that copy
						// is passed to the next screen, so this screen's own content stays
						// unchanged.
						appContent.getUser_list().addAll(userListContent.getData());
						
						ActivityLauncher.openCreateCustomPurchaseFlow(CreateCustomFlowActivity.this, flowId, appContent);
						saveLocalItems(localSaveKeys, finalItems);
					}
				}
			}
		});
		task.executeTask();
	}

	/**
	 * For each editable, empty option field ("1") that belongs to a mutex group, this gathers the
	 * group's members from `items`. It fails when none of them is filled. With group [a,b,c] all
	 * empty, the names become "a,b,c" once the trailing comma is dropped, a toast is shown, and
	 * false is returned. If b is filled, the count stops at 1 of 3 and the check passes.
	 */
	private boolean checkMultiSelectRequired(ArrayList<ShenpiCustomItemContent> items) {
		for (ShenpiCustomItemContent item : items) {
			// With no app content, the loop ends and the check passes.
			if (excelAppContent == null) {
				break;
			}
			if (!item.isCan_edit()) {
				continue;
			}
			if (!item.getIs_option().equals("1")) {
				continue;
			}
			if (ShenpiCustomItemBuilder.isFilled(item)) {
				continue;
			}
			ArrayList<String> muxtexItems = excelAppContent.findMuxtexBySubItemId(item.getKey());
			if (muxtexItems == null) {
				continue;
			}
			ArrayList<ShenpiCustomItemContent> container = new ArrayList<ShenpiCustomItemContent>();
			for (ShenpiCustomItemContent content : items) {
				if (muxtexItems.contains(content.getKey())) {
					container.add(content);
					// Stops scanning once every member of the group has been found.
					if (container.size() == muxtexItems.size()) {
						break;
					}
				}
				
			}
			if (container.isEmpty()) {
				continue;
			}
			StringBuilder names = new StringBuilder();
			int count = 0;
			for (ShenpiCustomItemContent content : container) {
				if (ShenpiCustomItemBuilder.isFilled(content)) {
					break;
				}
				count++;
				names.append(content.getName());
				names.append(",");
			}
			if (container.size() == count) {
				if (names.length() > 0) {
					names.replace(names.length() - 1, names.length(), "");
				}
				GroupsHelper.showToast("请填写" + names.toString() + "中至少一项", 10);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * An empty list returns without sending anything.
	 */
	private void createFlow(ArrayList<ShenpiCustomItemContent> finalItems) {
		if (finalItems == null || finalItems.isEmpty()) {
			return;
		}

		saveLocalItems(localSaveKeys, finalItems);
		
		for (ShenpiCustomItemContent item : finalItems) {
			// Fields with check_hint "2" or "3" copy their chosen values into the matching entry's
			// user ids; those ids are what the request below sends.
			if (item.getCheck_hint() != null && (item.getCheck_hint().equals("2") || item.getCheck_hint().equals("3"))) {
				ExcelAppApproverItem approver = excelAppContent.findBlockById(item.getKey());
				if (approver != null) {
					approver.getExcel_user_ids().clear();
					approver.getExcel_user_ids().addAll(item.getValue().getValues());
				}
			}
		}

		NetTask task = new ApproverNetTask(flowId, excelAppContent.getUser_list());
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent content) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(content, CreateCustomFlowActivity.this, false)) {
					GroupsHelper.showToast("创建成功", 10);
					// The result code tells the caller whether this screen started from passed-in
					// content.
					if (contentReloaded) {
						setResult(67);
					}
					else {
						setResult(63);
					}
					finish();
				}
				else {
					GroupsHelper.showToast("创建失败", 10);
				}
			}
		});
		task.executeTask();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that reports 63 closes this one as well, with the same code choice. The
		// result is still forwarded to both views below, because `finish` does not return early.
		if (resultCode == 63) {
			if (contentReloaded) {
				setResult(67);
			}
			else {
				setResult(63);
			}
			finish();
		}

		if (blockManager != null) {
			blockManager.onActivityResult(requestCode, resultCode, data);
		}
		if (approverManager != null) {
			approverManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Returns true as soon as any rendered field counts as filled, and false when none are filled
	 * or there are no children.
	 */
	public boolean hasInvalidChild() {
		for (int i = 0; i < contentRoot.getChildCount(); i++) {
			View view = contentRoot.getChildAt(i);
			ShenpiCustomItemContent item = (ShenpiCustomItemContent) view.getTag();
			if (ShenpiCustomItemBuilder.isFilled(item)) {
				return true;
			}
		}
		
		return false;
	}
}
