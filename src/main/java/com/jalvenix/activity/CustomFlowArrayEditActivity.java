/*
 * An activity that lets the user edit one table row (an ExcelAppApproverItem) inside a form, shows
 * it in a CustomFlowArrayEditFragment, and then either hands the row back to the caller or saves
 * it to the server. onCreate reads the intent extras and deep-copies the row into
 * originalItemContent, which later serves to detect edits. It then builds the title bar, the
 * presenter and the fragment. The right title-bar button calls submitEdit in special or edit mode,
 * and confirmEdit otherwise. submitEdit validates the row, uploads any type "4" files and returns
 * the row with RESULT_OK. confirmEdit validates, checks for changes, uploads files, then
 * saveItemToExcel builds an update request that executeUpdate sends once AutoComputeManager is
 * idle, finishing with result code 63. The itemContent passed to the fragment is the object every
 * submit path reads back.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.jalvenix.activity.fragment.CustomFlowArrayEditFragment;
import com.jalvenix.activity.fragment.TouchFragment;
import com.jalvenix.base.ApplicationSettingItemBuilder;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.AutoComputeManager;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.task.ExcelUpdateTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomFlowArrayEditActivity extends GroupsBaseActivity {

	/**
	 * Created in onCreate only after the app check passes, then bound to the root view;
	 * onCurrentUserChanged and onPause call into it.
	 */
	public VoiceMessageController presenter;

	/**
	 * Set in showContentFragment; every touch event and activity result this activity receives is
	 * forwarded to it.
	 */
	private TouchFragment contentFragment;

	private LinearLayout leftButton;
	private TextView leftTitleText;

	private LinearLayout rightButton;
	private TextView rightTitleText;

	/**
	 * The whole form. When it is null or its id is empty, submitEdit takes the return-to-caller
	 * path and the right button starts hidden.
	 */
	private ExcelAppModuleContent appContent = null;
	/**
	 * The row being edited. Its excel_content_list is the field list walked by every validation
	 * and submit path.
	 */
	private ExcelAppModuleContent.ExcelAppApproverItem itemContent = null;

	private String appId;

	private String titleKey;

	/**
	 * Read from INTENT_EXCEL_TYPE_EXTRA_KEY, and the mode flag below from INTENT_EXCEL_TYPE__KEY.
	 * Either one sends the right button to submitEdit instead of confirmEdit.
	 */
	private boolean specialMode;

	/**
	 * Defaults to -1 when the extra is absent. It is echoed back in the result and used as the
	 * table row index in saveItemToExcel.
	 */
	private int itemIndex;
	private String itemKey;

	private boolean editMode;

	/**
	 * Snapshot of the row taken before the fragment is shown. isItemChanged compares current field
	 * values against it by key.
	 */
	private ExcelAppModuleContent.ExcelAppApproverItem originalItemContent = null;

	private void initTitleBar() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		// A non-empty titleKey wins; otherwise the title depends on the app's flow type, with a
		// generic title when appContent is null.
		if (titleKey != null && !titleKey.equals("")) {
			leftTitleText.setText(titleKey);
		} else {
			if (appContent != null && appContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
				leftTitleText.setText("申购明细");
			} else {
				leftTitleText.setText("明细");
			}
		}

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// Order matters: the button is first hidden for a missing app, an empty id or edit mode,
		// then specialMode makes it visible again whatever the earlier test decided.
		if (appContent == null || appContent.getId().equals("") || editMode == true) {
			rightButton.setVisibility(View.GONE);
		}
		if (specialMode == true) {
			rightButton.setVisibility(View.VISIBLE);
		}
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Special and edit modes go through submitEdit with isCreate false; the plain mode
				// saves straight to the server through confirmEdit.
				if (specialMode == true || editMode == true) {
					submitEdit(false);
					return;
				} else {
					confirmEdit();
					return;
				}
			}
		});

		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("确定");
	}

	@Override
	public void onCurrentUserChanged(boolean isNewLogin) {
		presenter.loadCurrentUser();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The fragment sees each event before normal dispatch, so it also gets events that child
		// views go on to consume.
		contentFragment.handleTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		contentFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_custom_flow_array_edit);
		appContent = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		itemContent = (ExcelAppModuleContent.ExcelAppApproverItem) getIntent().getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
		// The caller must supply INTENT_EXCEL_ITEM_CONTENT, since deepCopy is called on it right
		// away. Copying here, before the fragment is built, keeps the snapshot apart from later
		// edits.
		originalItemContent = (ExcelAppModuleContent.ExcelAppApproverItem) itemContent.deepCopy();
		appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		titleKey = getIntent().getStringExtra("INTENT_EXCEL_TITLE_KEY");
		itemIndex = getIntent().getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
		itemKey = getIntent().getStringExtra("INTENT_EXCEL_ITEM_KEY");
		specialMode = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", false);
		editMode = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE__KEY", false);
		// Close when the app cannot be resolved and no special edit mode applies
		if ((appId == null || !appId.equals("申请")) && ((appId == null || specialMode == false) && (appId == null || editMode == false))) {
			// Traced: appId "申请" skips the lookup. appId "x" with specialMode true also skips it,
			// because the second clause is false. A null appId always reaches the lookup, with
			// null as the argument.
			if (AppSettingsStore.findIflowAppById(appId) == null) {
				finish();
				return;
			}
		}

		// initTitleBar reads appContent, titleKey and both mode flags, so it must run after the
		// extras are read.
		initTitleBar();

		presenter = new VoiceMessageController(this);
		presenter.bindViews(savedInstanceState, findViewById(R.id.root));

		showContentFragment();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops whatever the presenter is running whenever the screen leaves the foreground.
		presenter.stopAll();
	}

	private void showContentFragment() {
		contentFragment = new CustomFlowArrayEditFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("INTENT_EXCEL_ITEM_CONTENT", itemContent);
		bundle.putInt("INTENT_EXCEL_ITEM_INDEX", itemIndex);
		bundle.putString("INTENT_EXCEL_ITEM_KEY", itemKey);
		bundle.putBoolean("INTENT_EXCEL_SPECIAL_KEY", specialMode);
		bundle.putBoolean("INTENT_EXCEL_TYPE__KEY", editMode);
		contentFragment.setArguments(bundle);
		// The arguments and bound data are set before the transaction commits, so both are in
		// place when the fragment is attached.
		contentFragment.bindData(this, appContent, 0);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_root, contentFragment);
		ft.commit();
	}

	/**
	 * These five predicates group type strings for the local validateItem. A type outside all of
	 * them, other than "4", gets no emptiness check there.
	 */
	private boolean isPickerType(ShenpiCustomItemContent itemContent) {
		return itemContent.getValue().getType().equals("7")
				|| itemContent.getValue().getType().equals("8")
				|| itemContent.getValue().getType().equals("16");
	}

	private boolean isTextInputType(ShenpiCustomItemContent itemContent) {
		return itemContent.getValue().getType().equals("1")
				|| itemContent.getValue().getType().equals("2")
				|| itemContent.getValue().getType().equals("3");
	}

	private boolean isDateRangeType(ShenpiCustomItemContent itemContent) {
		return itemContent.getValue().getType().equals("25")
				|| itemContent.getValue().getType().equals("24");
	}

	private boolean isChoiceType(ShenpiCustomItemContent itemContent) {
		return itemContent.getValue().getType().equals("9") || itemContent.getValue().getType().equals("10")
				|| itemContent.getValue().getType().equals("11") || itemContent.getValue().getType().equals("12")
				|| itemContent.getValue().getType().equals("13") || itemContent.getValue().getType().equals("14")
				|| itemContent.getValue().getType().equals("15");
	}

	private boolean isSelectorType(ShenpiCustomItemContent itemContent) {
		return itemContent.getValue().getType().equals("5") || itemContent.getValue().getType().equals("6");
	}

	/**
	 * Without a saved app (null or empty id), the row is validated, checked for mutex groups and
	 * returned to the caller. With a saved app, only special or edit mode may proceed, and edit
	 * mode also requires at least one changed field.
	 */
	public void submitEdit(boolean isCreate) {
		if (appContent == null || appContent.getId().equals("")) {
			// Validation stops at the first failing field; ShenpiCustomItemBuilder.validateItem is
			// expected to show its own message.
			for (ShenpiCustomItemContent itemContent : this.itemContent.getExcel_content_list()) {
				if (!ShenpiCustomItemBuilder.validateItem(itemContent)) {
					return;
				}
			}

			if (!checkMutexFields(this.itemContent.getExcel_content_list())) {
				return;
			}

			submitItem(isCreate);
		} else {
			// Plain mode with a saved app returns here silently; that case is handled by
			// confirmEdit.
			if (specialMode != true && editMode != true) {
				return;
			}

			ArrayList<ShenpiCustomItemContent> changedFields = new ArrayList<ShenpiCustomItemContent>();
			for (ShenpiCustomItemContent itemContent : this.itemContent.getExcel_content_list()) {
				if (!ShenpiCustomItemBuilder.validateItem(itemContent)) {
					return;
				} else if (editMode == true && (itemContent.isCan_edit() || itemContent.isLogicDefaultValue())) {
					changedFields.add(itemContent);
				}
			}

			if (editMode == true) {
				boolean hasEdit = false;
				for (ShenpiCustomItemContent itemContent : changedFields) {
					if (isItemChanged(itemContent)) {
						hasEdit = true;
						break;
					}
				}

				// Nothing editable differs from the snapshot, so a toast is shown and nothing is
				// returned to the caller.
				if (!hasEdit) {
					GroupsHelper.showToast("没有编辑", 10);
					return;
				}
			}

			if (!checkMutexFields(this.itemContent.getExcel_content_list())) {
				return;
			}

			submitItem(isCreate);
		}
	}

	/**
	 * Runs the stricter local validateItem over every field, then gathers files from type "4"
	 * fields. The row is returned only after those files upload, or at once when there are none.
	 */
	private void submitItem(boolean isCreate) {
		final ArrayList<ShenpiCustomItemContent> contentList = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> attachments = new ArrayList<FileItemContent>();
		for (ShenpiCustomItemContent itemContent : this.itemContent.getExcel_content_list()) {
			if (!validateItem(itemContent)) {
				return;
			} else {
				contentList.add(itemContent);
			}

			if (itemContent.getValue().getType().equals("4") && itemContent.getValue().getFiles() != null) {
				attachments.addAll(itemContent.getValue().getFiles());
			}
		}

		if (!attachments.isEmpty()) {
			new FileUploadManager(attachments, new FileUploadManager.UploadListener() {
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}

				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> result) {
					// The result carries the edited row itself plus its index, key, a changed flag
					// and isCreate, so the caller can put it back in place.
					Intent data = new Intent();
					data.putExtra("INTENT_EXCEL_ITEM_CONTENT", itemContent);
					data.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
					data.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
					data.putExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", true);
					data.putExtra("INTENT_EXCEL_ITEM_CREATE_KEY", isCreate);
					setResult(RESULT_OK, data);
					finish();
				}

				@Override
				public void onUploadFailure() {
					// On failure the dialog is dismissed and the activity stays open, so the user
					// can press the button again to retry.
					dismissProgressDialog();
					GroupsHelper.showToast("附件上传失败，请重试", 10);
				}
			}).startUpload();
		} else {
			Intent data = new Intent();
			data.putExtra("INTENT_EXCEL_ITEM_CONTENT", itemContent);
			data.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
			data.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
			data.putExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", true);
			data.putExtra("INTENT_EXCEL_ITEM_CREATE_KEY", isCreate);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * A field passes at once when its type is "17" or its is_option is "1". Otherwise the
	 * emptiness check depends on its type group: a string value, a values list, or a files list.
	 */
	private boolean validateItem(ShenpiCustomItemContent itemContent) {
		if (itemContent.getValue().getType().equals("17") ||
				itemContent.getIs_option().equals("1")) {
			return true;
		}

		if (isTextInputType(itemContent)) {
			if (itemContent.getValue().getValue().equals("")) {
				GroupsHelper.showToast("请填写\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (isChoiceType(itemContent) || isSelectorType(itemContent)) {
			if (itemContent.getValue().getValue().equals("")) {
				GroupsHelper.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (isPickerType(itemContent) || isDateRangeType(itemContent)) {
			// These groups keep their choice in the values list, so both null and empty count as
			// unfilled.
			if (itemContent.getValue().getValues() == null || itemContent.getValue().getValues().isEmpty()) {
				GroupsHelper.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (itemContent.getValue().getType().equals("4")) {
			if (itemContent.getValue().getFiles() == null || itemContent.getValue().getFiles().isEmpty()) {
				GroupsHelper.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		}

		return true;
	}

	/**
	 * For each editable field with is_option "1" that is unfilled, its group of keys is looked up.
	 * The check fails only when every group member in the list is unfilled. Example: keys A and B
	 * form a group and both are empty, so checkCount 2 equals size 2 and the toast names "A,B".
	 */
	private boolean checkMutexFields(ArrayList<ShenpiCustomItemContent> contentList) {
		for (ShenpiCustomItemContent item : contentList) {
			if (appContent != null && item.isCan_edit() && item.getIs_option().equals("1")) {
				if (!ShenpiCustomItemBuilder.isFilled(item)) {
					ArrayList<String> mutexItems = appContent.findMuxtexBySubItemId(item.getKey());
					if (mutexItems != null) {
						ArrayList<ShenpiCustomItemContent> fieldList = new ArrayList<ShenpiCustomItemContent>();
						for (ShenpiCustomItemContent itemContent : contentList) {
							if (mutexItems.contains(itemContent.getKey())) {
								fieldList.add(itemContent);
								// Stops scanning once all group keys have been found in the list.
								if (fieldList.size() == mutexItems.size()) {
									break;
								}
							}
						}

						if (!fieldList.isEmpty()) {
							StringBuilder builder = new StringBuilder();
							int checkCount = 0;
							for (ShenpiCustomItemContent itemContent : fieldList) {
								if (ShenpiCustomItemBuilder.isFilled(itemContent)) {
									// One filled member leaves checkCount below the list size, so
									// the group passes.
									break;
								} else {
									checkCount++;
									builder.append(itemContent.getName()).append(",");
								}
							}

							if (fieldList.size() == checkCount) {
								if (builder.length() > 0) {
									// Removes the trailing comma added after the last name.
									builder.replace(builder.length() - 1, builder.length(), "");
								}

								GroupsHelper.showToast("请填写" + builder.toString() + "中至少一项", 10);
								return false;
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Writes contentList into row itemIndex of the table field itemKey inside appContent, then
	 * builds one update for that field's block. Auto-computed sub-values come first and the table
	 * value last. If the field has no table, it returns without sending anything.
	 */
	private void saveItemToExcel(ArrayList<ShenpiCustomItemContent> contentList) {
		ExcelAppModuleContent.ExcelAppApproverItem itemContent = null;
		itemContent = appContent.findBlockBySubItemId(itemKey);
		ShenpiCustomItemContent itemContent2 = appContent.getValueInExcelData(itemKey, null);
		if (itemContent2.getValue().getTable() == null) {
			return;
		} else {
			itemContent2.getValue().getTable().get(itemIndex).setExcel_content_list(contentList);
		}

		ArrayList<ExcelUpdateContent> updateList = new ArrayList<ExcelUpdateContent>();
		ExcelUpdateContent updateContent = new ExcelUpdateContent();
		ArrayList<ExcelUpdateContent.ExcelUpateValueContent> valueContentList = new ArrayList<ExcelUpdateContent.ExcelUpateValueContent>();
		ExcelUpdateContent.ExcelUpateValueContent itemValueContent = new ExcelUpdateContent.ExcelUpateValueContent();
		itemValueContent.setKey(itemKey);
		itemValueContent.setValue(itemContent2.getValue());
		AutoComputeManager manager = new AutoComputeManager();

		// Each auto-compute field is recomputed against the block's field list, and its new value
		// is sent along in the same update.
		for (ShenpiCustomItemContent subItemContent : itemContent.getExcel_content_list()) {
			if (subItemContent.isAutoComputeValue()) {
				manager.autoCompute(subItemContent, itemContent.getExcel_content_list());
				ExcelUpdateContent.ExcelUpateValueContent autoValueContent = new ExcelUpdateContent.ExcelUpateValueContent();
				autoValueContent.setKey(subItemContent.getKey());
				autoValueContent.setValue(subItemContent.getValue());
				valueContentList.add(autoValueContent);
			}
		}

		valueContentList.add(itemValueContent);
		updateContent.setExcel_key(itemContent.getExcel_key());
		updateContent.setExcel_content_list(valueContentList);
		updateContent.setExcel_user_id(itemContent.getExcel_user_id());
		updateContent.setExcel_user_type(itemContent.getExcel_user_type());
		updateList.add(updateContent);

		// If the manager is still computing, the send is deferred: the listener retries
		// executeUpdate after each auto-compute callback until one call finds the manager idle.
		if (!executeUpdate(manager, updateList)) {
			manager.setListener(new AutoComputeManager.Listener() {
				@Override
				public void onAutoCompute(AutoComputeManager autoComputeManager, ShenpiCustomItemContent itemContent) {
					executeUpdate(autoComputeManager, updateList);
				}
			});
		}
	}

	/**
	 * Returns true once the manager is idle, even for an empty list (nothing is sent then), and
	 * false while it is busy. On success, the server's detail data is returned with result code
	 * 63.
	 */
	public boolean executeUpdate(AutoComputeManager manager, ArrayList<ExcelUpdateContent> updateList) {
		if (manager.isIdle()) {
			if (!updateList.isEmpty()) {
				NetTask task = new ExcelUpdateTask(appContent.getId(), updateList, "");
				task.setListener(new TaskListener() {
					@Override
					public void onStart() {
						showSubmittingDialog();
					}

					@Override
					public void onResult(BaseContent content) {
						dismissProgressDialog();
						if (GroupsHelper.checkResponse(content, CustomFlowArrayEditActivity.this, false)) {
							ExcelDetailContent detailContent = (ExcelDetailContent) content;
							GroupsHelper.showToast("处理成功", 10);
							Intent data = new Intent();
							data.putExtra("INTENT_EXCEL_APP_CONTENT", detailContent.getData());
							// Code 63, unlike the RESULT_OK of submitItem, tells the caller that
							// the server has already saved the form, and it carries the fresh form
							// data.
							setResult(63, data);
							finish();
						} else {
							GroupsHelper.showToast("处理失败", 10);
						}
					}
				});
				task.executeTask();
			}
			return true;
		}

		return false;
	}

	/**
	 * Only editable or logic-default fields are validated and checked for changes, but every field
	 * goes into the saved list. Files are collected from file fields and from file sub-fields in
	 * the table rows of fields that isType26Item accepts.
	 */
	public void confirmEdit() {
		boolean hasEdit = false;

		final ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<ShenpiCustomItemContent> updateFields = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> fileList = new ArrayList<FileItemContent>();
		for (ShenpiCustomItemContent item : this.itemContent.getExcel_content_list()) {
			if (item.isCan_edit() || item.isLogicDefaultValue()) {
				if (!ShenpiCustomItemBuilder.validateItem(item)) {
					return;
				}
			}

			items.add(item);

			if (item.isCan_edit() || item.isLogicDefaultValue()) {
				updateFields.add(item);
			}

			if (ApplicationSettingItemBuilder.isFileItemType(item) && item.getValue().getFiles() != null) {
				fileList.addAll(item.getValue().getFiles());
			} else if (ApplicationSettingItemBuilder.isType26Item(item) && item.getValue().getTable() != null) {
				for (int i = 0; i < item.getValue().getTable().size(); i++) {
					ExcelAppModuleContent.ExcelAppApproverItem itemContent = item.getValue().getTable().get(i);
					if (itemContent.getExcel_content_list() != null) {
						for (int j = 0; j < itemContent.getExcel_content_list().size(); j++) {
							ShenpiCustomItemContent subItem = itemContent.getExcel_content_list().get(j);
							if (ApplicationSettingItemBuilder.isFileItemType(subItem)) {
								if (subItem.getValue().getFiles() != null) {
									fileList.addAll(subItem.getValue().getFiles());
								}
							}
						}
					}
				}
			}
		}

		// The first changed field is enough to allow the save.
		for (ShenpiCustomItemContent itemContent : updateFields) {
			if (isItemChanged(itemContent)) {
				hasEdit = true;
				break;
			}
		}
		if (!hasEdit) {
			GroupsHelper.showToast("没有编辑", 10);
			return;
		}

		// The mutex check runs after the change check, so an unedited row reports no edit even
		// when a group is unfilled.
		if (!checkMutexFields(this.itemContent.getExcel_content_list())) {
			return;
		}

		// The save runs only after every collected file has uploaded; on upload failure the screen
		// stays open for a retry.
		if (!fileList.isEmpty()) {
			new FileUploadManager(fileList, new FileUploadManager.UploadListener() {

				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}

				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> result) {
					saveItemToExcel(items);
				}

				@Override
				public void onUploadFailure() {
					dismissProgressDialog();
					GroupsHelper.showToast("附件上传失败，请重试", 10);
				}
			}).startUpload();
		} else {
			saveItemToExcel(items);
		}
	}

	/**
	 * Finds the snapshot field with the same key and compares values with it. A key missing from
	 * the snapshot yields false, so it never counts as an edit.
	 */
	public boolean isItemChanged(ShenpiCustomItemContent itemContent) {
		boolean found = false;
		for (ShenpiCustomItemContent subItem : originalItemContent.getExcel_content_list()) {
			if (subItem.getKey().equals(itemContent.getKey())) {
				found = ShenpiCustomItemBuilder.isValueChanged(itemContent, subItem);
				break;
			}
		}
		return found;
	}
}
