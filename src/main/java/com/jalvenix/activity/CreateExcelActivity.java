/*
 * Builds, fills in and submits one record of a configurable table app, either new or edited.
 * loadItems works on a deep copy of the stored config and flattens its blocks into the items list,
 * merging an existing record's values in edit mode. renderItems then adds one tagged row per shown
 * item to contentRoot. Row handlers set currentItem and launch pickers or editors, and
 * onActivityResult writes their results back and refreshes the row. On confirm, rows are
 * validated, files uploaded, and either the full block list or per-block changes are sent. Voice
 * rows share recording state with dispatchTouchEvent, which ends the recording on release.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmSelectCityActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.AutoComputeManager;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.InitTableAppPanel;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomItemContent.OptionRefContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.ApproverListNetTask;
import com.jalvenix.task.ExcelBatchUpdateTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements InitTableAppListener so that, when onCreate shows a config-init panel, rendering
 * waits for onInitCompleted instead of happening immediately.
 */
public class CreateExcelActivity extends GroupsBaseActivity  implements InitTableAppPanel.InitTableAppListener {
	
	public static final String ACTION_NOTIFY_EXCEL_CREATE = "action.notify.excelcreate";
	
	/**
	 * Id of the table app. onCreate replaces a null extra with an empty string, so it is non-null
	 * from then on. loadItems looks the config up by it, and every array editor launch passes it
	 * along.
	 */
	private String excelAppId = "";
	/**
	 * Upward finger travel in pixels, converted from 80dp, beyond which dispatchTouchEvent
	 * switches an active voice recording into cancel mode and back again when the finger returns
	 * below it.
	 */
	private static final int VOICE_CANCEL_DISTANCE = GroupsHelper.dpToPx(80);
	
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	// end of titlebar
	
	private ScrollView scrollView;
	private LinearLayout scrollContentRoot;
	private LinearLayout contentRoot;
	private LoadingView loadingView;
    private VoiceMessageController voiceInputController;
	private RelativeLayout followerRoot;
	private TextView followerText;
	
	/**
	 * Record being edited, read from the intent; null means create mode. It selects submitCreate
	 * or submitEdit, the title text, whether the creator line is shown, and which branch loadItems
	 * takes to build items.
	 */
	private ExcelAppModuleContent existingExcel = null;
	/**
	 * Block list taken from the deep-copied config. buildEditItems copies the old record's ids and
	 * values into it. In create mode it is the list sent to the server, with approver ids filled
	 * in by submitCreateTask.
	 */
	ExcelAppModuleContent excelApp = null;
	/**
	 * Deep copy of the stored config for excelAppId; renderItems does nothing while it is null,
	 * which happens when the config was not found.
	 */
	ApplicationConfigItem configItem = null;
	/**
	 * Attachment view of the row that should receive the next picked or recorded files.
	 * showAttachMenu or a voice press sets it before the picker or recording starts, and
	 * addImageFiles, addDocumentFile and addVideoFile write into it.
	 */
	private AttachmentListView attachmentManager = null;
	/**
	 * Item that the next returning picker result is written into. Each click handler that launches
	 * a chooser sets it first, since onActivityResult has no other way to know which row started
	 * the request.
	 */
	ShenpiCustomItemContent currentItem = null;
	
	private TextView appNameText;
	private TextView creatorNameText;
	
	/**
	 * Flat display-order list built by loadItems: approver pseudo-items, content items and type 17
	 * dividers between blocks. renderItems walks it, auto-compute formulas read it, and the
	 * selector result looks items up by their index in it.
	 */
	private ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * Deep copies taken right after buildEditItems, so isItemChanged compares each edit against
	 * the merged old values. Stays empty in create mode, where isItemChanged then reports nothing
	 * as changed.
	 */
	private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * True when configItem names the current user as data manager. It makes every block editable
	 * in buildEditItems and lets submitEdit skip validation.
	 */
	private boolean dataManager = false;
	/**
	 * Permits a single config reload when the table app is missing from the store; loadItems
	 * clears it before reloading, so a second miss closes the activity instead of looping.
	 */
	private boolean createFromNotice = false;
	
	/**
	 * Voice recording state shared by the record button's touch listener and dispatchTouchEvent:
	 * cancel mode, whether a press is active, the reference Y for measuring upward drag, and the
	 * hint text and button restored on release.
	 */
	private boolean voiceCancelMode = false;
	private boolean isVoicePressed = false;
	private float voiceStartY = 0;
	private TextView voiceHintText = null;
	private LinearLayout voiceButton = null;
	/**
	 * File the camera writes to. It is kept in the saved instance state, so a camera result still
	 * finds the image if the activity was recreated while the camera was open.
	 */
	private String cameraImagePath = "";
	
	/**
	 * Colours for read-only rows and title bars; the static fields are shared by every row builder
	 * below.
	 */
	private static int readOnlyBackgroundColor = 0xFFF7F7F7;
	private static int readOnlyTextColor = 0xFF999999;
	private static int titleBarBackgroundColor = 0xFFEEEEEE;
	/**
	 * Index in items of the selector item last clicked. It is passed to the array editor and comes
	 * back as INTENT_EXCEL_ITEM_INDEX, where onActivityResult uses it to find the item again.
	 */
	private int selectedItemIndex;
	
	/**
	 * Non-null only while the config-init panel is showing. During that time onActivityResult
	 * hands every result to it, and onInitCompleted sets it back to null.
	 */
	private InitTableAppPanel configInitHelper = null;
	/**
	 * Selected follower user ids. It is filled from the existing record, replaced by the follower
	 * picker's result, and sent with both create and edit requests.
	 */
	private ArrayList<String> followerUids = new ArrayList<String>();
	private ApplicationWrapper applicationWrapper = null;
	/**
	 * Per-block update entries last built by submitUpdateTask for the batch update request.
	 */
	private ArrayList<ExcelUpdateContent> updateList;
	
	/**
	 * Resolves user ids to GroupUser objects so the follower picker opens with the current
	 * selection. Ids the data service no longer knows are dropped, and a null list yields an empty
	 * result.
	 */
	private ArrayList<GroupUser> toGroupUsers(ArrayList<String> ids){
		ArrayList<GroupUser> result = new ArrayList<GroupUser> ();
		if(ids != null){
			for(String id : ids){
				GroupUser user = GroupDataService.getInstance().getUserById(id);
				if(user != null){
					result.add(user);
				}
			}
		}
		return result;
	}
	
	/*
	 * build old items from existing excel
	 */
	private void buildEditItems(){
		// The old record's owner, id and creation time are copied first, so the header line and
		// the batch update refer to the record being edited rather than the template.
		excelApp.setUser_id(existingExcel.getUser_id());
		excelApp.setId(existingExcel.getId());
		excelApp.setCreated(existingExcel.getCreated());
		// fill out old data
		if(excelApp.getUser_list() != null){
			// First pass merges old values into the current template. Each template block is
			// matched to the old block by excel key, and each content item to the old item by key.
			// Template items without an old counterpart keep their template defaults.
			for(ExcelAppApproverItem item : excelApp.getUser_list()){
				if(item == null){
					continue;
				}
				ExcelAppApproverItem block = existingExcel.findBlockById(item.getExcel_key());
				
				if(block != null){
					// The old block's assigned user is kept, so the ownership check in the second
					// pass compares against whoever filled the block in.
					item.setExcel_user_id(block.getExcel_user_id());
					if(item.getExcel_content_list() != null){
						for(ShenpiCustomItemContent ci : item.getExcel_content_list()){
							// find the old item
							ShenpiCustomItemContent old_item = block.findItem(ci.getKey());
							if(old_item != null){
								// 子excel
								if(ci.getValue() != null && ci.isSpecial() && ci.getValue().getTable_tpl()!=null
										&& ci.getValue().getTable_tpl().getExcel_content_list()!= null
										&& !ci.getValue().getTable_tpl().getExcel_content_list().isEmpty()
										&& old_item.getValue().getTable() != null && !old_item.getValue().getTable().isEmpty()
										&& old_item.getValue().getTable().get(0).getExcel_content_list() != null
										&& !old_item.getValue().getTable().get(0).getExcel_content_list().isEmpty()){
									// Special items with a row template take the whole old table.
									// The template's fields are then overwritten with the old
									// table's first row, so the selector opens prefilled with the
									// saved row rather than empty fields.
									ci.getValue().setTable(old_item.getValue().getTable());
									// 用旧表第一行的值更新array_tpl
									for(ShenpiCustomItemContent real_item : ci.getValue().getTable_tpl().getExcel_content_list()){
										for(ShenpiCustomItemContent real_sub : old_item.getValue().getTable().get(0).getExcel_content_list()){
											if(real_item.getKey().equals(real_sub.getKey())){
												real_item.getValue().setValue(real_sub.getValue().getValue());
												real_item.getValue().setValue_name(real_sub.getValue().getValue_name());
												real_item.getValue().setValue_names(real_sub.getValue().getValue_names());
												real_item.getValue().setValues(real_sub.getValue().getValues());
											}
										}
									}
								}
								// 子表
								else if(old_item.getValue() != null && old_item.getValue().getTable() != null && !old_item.getValue().getTable().isEmpty()
										&& ci.getValue() != null && ci.getValue().getTable_tpl() != null && ci.getValue().getTable_tpl().getExcel_content_list() != null){
									// Regular sub-tables keep each old row with its stored values.
									// Names and options are refreshed from the current template,
									// so renamed fields and changed option lists show up in rows
									// saved under the older template.
									ArrayList<ExcelAppApproverItem> table = new ArrayList<ExcelAppApproverItem>();
									// copy array item's second list content
									for(ExcelAppApproverItem old_array : old_item.getValue().getTable()){
										if(old_array != null && old_array.getExcel_content_list() != null){
											for(ShenpiCustomItemContent real_item : ci.getValue().getTable_tpl().getExcel_content_list()){
												// 用array_tpl的名称和选项更新旧行
												if(real_item != null){
													ShenpiCustomItemContent found_item = old_array.findItem(real_item.getKey());
													if(found_item != null){
														found_item.setName(real_item.getName());
														found_item.getValue().setOptions(real_item.getValue().getOptions());
														found_item.getValue().setOptions_ratio(real_item.getValue().getOptions_ratio());
													}
												}
											}
											table.add(old_array);
										}
										ci.getValue().setTable(table);
									}
								}
								// Scalar value, file list and display names are restored from the
								// old item. The type 28 value is excluded and keeps the template's
								// value, as the note below states.
								if(old_item.getValue() != null){
									// 固定值永远取最新的模板
									if(!"28".equals(ci.getValue().getType())){
										ci.getValue().setValue(old_item.getValue().getValue());										
									}
									ci.getValue().setFiles(old_item.getValue().getFiles());
									ci.getValue().setValue_name(old_item.getValue().getValue_name());
									ci.getValue().setValues(old_item.getValue().getValues());
									ci.getValue().setValue_names(old_item.getValue().getValue_names());
								}
							}
						}						
					}
				}
			}
		}
		// build items
		if(excelApp.getUser_list() != null){
			// Second pass flattens blocks into items. Approver blocks of user type "2" add a
			// pseudo-item from buildApproverItem, editable for a data manager or where
			// CheckApproverEditable allows it.
			for(ExcelAppApproverItem item : excelApp.getUser_list()){
				if(item == null){
					continue;
				}
				if(item.getExcel_user_type().equals("2")){
					ShenpiCustomItemContent v = item.buildApproverItem(dataManager || excelApp.CheckApproverEditable(item) );
					items.add(v);
				}
				if(item.getExcel_content_list() != null){
					for(ShenpiCustomItemContent ci : item.getExcel_content_list()){
						items.add(ci);
						// Content items are editable only for a data manager or when the block
						// belongs to the current user. This flag later decides the row styling and
						// whether the submit loops look at the item at all.
						if(dataManager || item.getExcel_user_id().equals(currentUser.getId())){
							ci.setCan_edit(true);
						}else{
							ci.setCan_edit(false);
						}
					}
				}
				// Adds a non-editable type 17 item after every block except the last, which
				// renderItems draws as a spacer. For example, three blocks give two dividers; the
				// position test uses indexOf on the block.
				if(excelApp.getUser_list().size() - 1 > excelApp.getUser_list().indexOf(item)){
					ShenpiCustomItemContent v = new ShenpiCustomItemContent();
					v.setValue(new ShenpiCustomValueContent());
					v.getValue().setType("17");
					v.setCan_edit(false);
					items.add(v);
				}
			}
		}
	}
	
	/**
	 * Rebuilds items from the stored config for excelAppId, working on a deep copy. In create
	 * mode, blocks of user type "1" are assigned to the current user and all their items are
	 * editable. Other blocks appear only as approver pseudo-items, and only when
	 * CheckApproverEditable allows it.
	 */
	private void loadItems(){
		BaseContent table = AppSettingsStore.findTableAppById(excelAppId);
		// Both lists are cleared because loadItems can run again, from onInitCompleted or from the
		// config callback below.
		items.clear();
		originalItems.clear();
		if(table != null){
			configItem = (ApplicationConfigItem) table.deepCopy();
			// Data-manager status is decided before the blocks are built, because buildEditItems
			// reads it when setting each item's editable flag.
			dataManager = configItem.isDataManager(currentUser.getId());
			appNameText.setText(configItem.getName());
			excelApp = configItem.getExcel_app();
			if(existingExcel == null){
				if(excelApp.getUser_list() != null && !excelApp.getUser_list().isEmpty()){
					for(ExcelAppApproverItem item : excelApp.getUser_list()){
						if(item == null){
							continue;
						}
						if(item.getExcel_user_type().equals("1")){
							item.setExcel_user_id(currentUser.getId());
							if(item.getExcel_content_list() != null){
								for(ShenpiCustomItemContent ci : item.getExcel_content_list()){
									items.add(ci);
									ci.setCan_edit(true);
								}
							}
						}else{
							if(excelApp.CheckApproverEditable(item)){
								ShenpiCustomItemContent v = item.buildApproverItem(true);
								items.add(v);
							}
						}
					}
				}
			}else{
				buildEditItems();
				// keep original data
				for(ShenpiCustomItemContent x : items){
					// The snapshot is taken after merging, so isItemChanged compares user edits
					// against the merged old values and not against the bare template.
					originalItems.add((ShenpiCustomItemContent) x.deepCopy());
				}
			}
		}else{
			// When the config is missing: if the screen was opened from a notice, load the app
			// config once and retry loading and rendering in its callback; otherwise close the
			// screen.
			if(createFromNotice){
				// Cleared before the request is sent, so a second failed lookup in the retried
				// loadItems reaches finish() instead of reloading again.
				createFromNotice = false;
				loadingView.setVisibility(View.VISIBLE);
				GroupDataService.getInstance().loadAppConfig(new GroupDataService.ConfigCallback() {
					
					@Override
					public void onConfigLoaded(ApplicationConfigContent content) {
						loadingView.setVisibility(View.GONE);
						loadItems();
						renderItems();
					}
				}).executeTask();
			}else{
				finish();
			}
		}
	}
	
	private boolean isTableType(ShenpiCustomItemContent item){
		// Type 26 items hold their rows in value.table and a row template in value.table_tpl;
		// renderItems draws them with addArrayItem.
		if(item.getValue().getType().equals("26")){
			return true;
		}
		
		return false;
	}
	
	private boolean isMultiSelectType(ShenpiCustomItemContent item){
		// Types drawn by addMultiSelectItem, and checked through their values list. Within this
		// group, type 8 shows single-choice markers, type 7 shows only its first value, and type
		// 33 opens the province picker.
		if(item.getValue().getType().equals("7") || item.getValue().getType().equals("8") || item.getValue().getType().equals("16") || item.getValue().getType().equals("33")){
			return true;
		}
		
		return false;
	}
	
	/*
	 * 附件、图片、语音
	 */
	private boolean isFileType(ShenpiCustomItemContent item){
		// Items of these types carry a files list, which both submit methods collect for upload
		// before sending.
		if(item.getValue().getType().equals("4") || item.getValue().getType().equals("19") || item.getValue().getType().equals("18")){
			return  true;
		}
		return false;
	}
	
	private boolean isTextInputType(ShenpiCustomItemContent item){
		// Directly typed values; addNormalItem binds them in input mode when editable. Types 21,
		// 22 and 23 also get format checks in validateItem.
		if(item.getValue().getType().equals("1") || item.getValue().getType().equals("2")
				|| item.getValue().getType().equals("3") || item.getValue().getType().equals("21") 
				|| item.getValue().getType().equals("23") || item.getValue().getType().equals("22")){
			return true;
		}
		return false;
	}
	
	final boolean isMemberType(ShenpiCustomItemContent item){
		// Items whose values list holds user ids (24) or group ids (25), as the picker handlers in
		// addNormalItem show. Type 24 also satisfies isActionType, and addNormalItem tests that
		// predicate first.
		if(item.getValue().getType().equals("25") || item.getValue().getType().equals("24")){
			return true;
		}
		return false;
	}
	
	private boolean isActionType(ShenpiCustomItemContent item){
		// Types whose value is set through a launched screen rather than typed; read-only rows of
		// several of these types link to the referenced record's detail.
		if(item.getValue().getType().equals("9") ||item.getValue().getType().equals("10") ||item.getValue().getType().equals("11")
				||item.getValue().getType().equals("12") ||item.getValue().getType().equals("24")||item.getValue().getType().equals("13")
				||item.getValue().getType().equals("14") ||item.getValue().getType().equals("15")||item.getValue().getType().equals("20")){
			return true;
		}
		return false;
	}
	
	/*
	 * 日期 ，时间
	 */
	private boolean isDatePickType(ShenpiCustomItemContent item){
		// Type 5 opens a date picker and type 6 a date-and-time picker, unless the item asks for a
		// year only.
		if(item.getValue().getType().equals("5") || item.getValue().getType().equals("6")){
			return true;
		}
		return false;
	}
	
	private void openTableEditor(String tableKey){
		// Opens the row editor for a new row of the table item tagged with tableKey. A fresh deep
		// copy of the row template is used, so the template stays unfilled, and position -1 tells
		// the editor to append.
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			final ShenpiCustomItemContent item = (ShenpiCustomItemContent) view.getTag();
			if(item != null && item.getKey().equals(tableKey)){
				// open creation
				ExcelAppApproverItem array_tpl = (ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
				ActivityLauncher.openCustomFlowArrayEditForResult(this, excelAppId, excelApp, array_tpl, -1, item.getKey(), "", true);
			}
		}
	}
	
	private void finishWithResult(ArrayList<ExcelAppApproverItem> userList, ArrayList<String> followers){
		// Stores the server's block list and the followers in excelApp and returns it with result
		// code 63. The result is only delivered once the caller also calls finish().
		excelApp.setFollower_uids(followers);
		excelApp.setUser_list(userList);
		Intent intent = new Intent();
		intent.putExtra("INTENT_EXCEL_APP_CONTENT", excelApp);
		setResult(63, intent);
	}
	
	/*
	 * show date picker
	 */
	private void showDatePicker(final ShenpiCustomItemContent item,
			final ApplicationCustomerSettingItemView itemView) {
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(GregorianCalendar.YEAR);
		// Month is made 1-based here and turned back to 0-based for the picker; the confirm
		// handler reads it from the picker 1-based and subtracts 1 again for GregorianCalendar.
		int month = calendar.get(GregorianCalendar.MONTH) + 1;
		int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDateTimeWheels(year, month - 1, day);
		final AlertDialog dialog = DialogHelper.createTitledDialog(this, "选择时间").setView(picker.getRootView()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int month = picker.getMonth();
				int day = picker.getDay();
				int year = picker.getYear();
				GregorianCalendar cal = new GregorianCalendar(year, month - 1,
						day, 0, 0);
				SimpleDateFormat date_forther=new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat date_forther1=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                
				// The display name keeps only the date, while the stored value adds a midnight
				// time in minute precision. The two formats therefore differ only by the trailing
				// " 00:00".
				String value_name = date_forther.format(cal.getTime());
		    	String value = date_forther1.format(cal.getTime());
				item.getValue().setValue(value);
				item.getValue().setValue_name(value_name);
				itemView.setTextContent(value_name);
				itemView.refreshView();

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				// The title mirrors the wheels so the user sees the full selected date while
				// scrolling.
				dialog.setTitle(picker.getDateString());
			}
		});

		// Sets the title for the initial wheel position; the listener above keeps it in step with
		// later changes.
		dialog.setTitle(picker.getDateString());
	}
	
	/*
	 * show date and time picker
	 */
	private void showDateTimePicker(final ShenpiCustomItemContent item,
			final ApplicationCustomerSettingItemView itemView) {
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(GregorianCalendar.YEAR);
		int month = calendar.get(GregorianCalendar.MONTH) + 1;
		int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
		int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
		int minute = calendar.get(GregorianCalendar.MINUTE);

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDateTimeWheelsFull(year, month - 1, day, hour, minute);
		final AlertDialog dialog = DialogHelper.createTitledDialog(this, "选择时间").setView(picker.getRootView()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int month = picker.getMonth();
				int day = picker.getDay();
				int hour = picker.getHour();
				int minute = picker.getMinute();
				int year = picker.getYear();
				GregorianCalendar cal = new GregorianCalendar(year, month - 1,
						day, hour, minute);
				// Value and display name share the same minute-precision string, so the row shows
				// exactly what is stored.
				String value = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
				item.getValue().setValue(value);
				item.getValue().setValue_name(value);
				itemView.setTextContent(value);
				itemView.refreshView();

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				dialog.setTitle(picker.getDateTimeString());
			}
		});

		dialog.setTitle(picker.getDateTimeString());
	}
	
	private void showYearPicker(final ShenpiCustomItemContent item,
			final ApplicationCustomerSettingItemView itemView) {
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(GregorianCalendar.YEAR);

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initYearMonthDayWheels(year, false);
		final AlertDialog dialog = DialogHelper.createTitledDialog(this, "选择时间").setView(picker.getRootView()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int month = picker.getMonth();
				int day = picker.getDay();
				int year = picker.getYear();
				GregorianCalendar cal = new GregorianCalendar(year, month - 2,
						day - 1, 0, 0);
				String value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());

				item.getValue().setValue(value);
				// Only the year is shown in the row, while value receives a full timestamp string
				// built from the wheel positions.
				item.getValue().setValue_name("" + year);
				itemView.setTextContent("" + year);
				itemView.refreshView();

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				// The title stays a fixed label for year selection instead of echoing the wheels.
				dialog.setTitle("选择年度");
			}
		});

		dialog.setTitle("选择年度");
	}
	
	// add or replace a table row
	@SuppressWarnings("unchecked")
	private void updateTableItem(ExcelAppApproverItem block, String tableKey, int pos){
		// Finds the table item's row by key tag. A pos of -1 appends the block to value.table,
		// creating the list on first use, and adds a row view. Otherwise entry pos is replaced and
		// the pos-th row view rebound, which relies on row views staying in table-list order.
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			final ShenpiCustomItemContent item = (ShenpiCustomItemContent) view.getTag();
			if(item != null && item.getKey().equals(tableKey)){
				LinearLayout arrayRoot = (LinearLayout) view.findViewById(R.id.setting_array_root);
				if(pos == -1){
					// create
					if(item.getValue().getTable() == null){
						item.getValue().setTable(new ArrayList<ExcelAppApproverItem>());
					}
					item.getValue().getTable().add(block);
					addArraySubItemView(item, block, arrayRoot, true);
				}else{
					// update
					item.getValue().getTable().set(pos, block);
					bindTableItemView(item, block, arrayRoot, true, arrayRoot.getChildAt(pos));
				}
			}
		}
	}
	
	/*
	 * bind a listener for table item
	 */
	private void bindTableItemView(final ShenpiCustomItemContent _item, final ExcelAppApproverItem block, 
			final ViewGroup root, boolean canEdit, final View viewRoot){
		LinearLayout deleteButton = (LinearLayout) viewRoot.findViewById(R.id.setting_array_delete);
		RelativeLayout contentRoot = (RelativeLayout) viewRoot.findViewById(R.id.setting_array_child_root);
	     TextView title_left = (TextView) viewRoot.findViewById(R.id.setting_title);
	     TextView title_time = (TextView) viewRoot.findViewById(R.id.setting_text);
	     ImageView arrow=(ImageView) viewRoot.findViewById(R.id.arrow_img);
	     // Tagging the row with its block keeps it identifiable. Delete removes both the view and
	     // the block, reruns sum formulas, and sets itemChanged so isItemChanged reports table
	     // items as edited.
	     viewRoot.setTag(block);
	     deleteButton.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				root.removeView(viewRoot);
				_item.getValue().getTable().remove(block);
				recomputeTableSums();
				itemChanged = true;
			}
		});
	     
	     if(canEdit){
	    	 deleteButton.setVisibility(View.VISIBLE);
	    	 arrow.setVisibility(View.GONE);
	    	 contentRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int pos = -1;
						if(_item.getValue().getTable() != null){
							// Position is looked up at click time, because deleting an earlier row
							// shifts indexes; it stays -1 if the table list is gone.
							pos = _item.getValue().getTable().indexOf(block);
						}
						// open edit
						ActivityLauncher.openCustomFlowArrayEditForResult(topActivity, excelAppId, excelApp, block, pos, _item.getKey(), "", true);
					}
				});
	     }else{
	    	 // Read-only rows show an arrow and open the row detail for the existing record
	    	 // instead of the editor.
	    	 title_left.setTextColor(readOnlyTextColor);
	    	 viewRoot.setBackgroundColor(readOnlyBackgroundColor);
	    	 deleteButton.setVisibility(View.GONE);
	    	 arrow.setVisibility(View.VISIBLE);
	    	 contentRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int pos = -1;
						if(_item.getValue().getTable() != null){
							pos = _item.getValue().getTable().indexOf(block);
						}
						// open detail
						ActivityLauncher.openCustomFlowArrayDetailWithType(topActivity, excelAppId, existingExcel, block, pos, _item.getKey(), "",true);
					}
				});
	     }
	     // For records whose flow type is FLOW_APP_TYPE_CAIGOU, the row title and side text come
	     // from the block's item_448 and item_456 display names. All other rows use the block's
	     // own title and value summary.
	     if(existingExcel!=null && existingExcel.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")){
	    	 ShenpiCustomItemContent  item_448=block.findItem("item_448");
	    	 if(item_448!=null){
	    		 title_left.setText(item_448.getValue().getValue_name());
	    	 }
	    	 ShenpiCustomItemContent  item_456=block.findItem("item_456");
	    	 if(item_456!=null){
	    		 title_time.setText(item_456.getValue().getValue_name());
	    	 }
	     }else{
	     title_left.setText(block.getArraySubItemTitle());
	     title_time.setText(block.getArraySubItemValue());
	     }
	}
	
	/**
     * add array sub items from _item.getValue().getTable()
     */
    private void renderTableItems(final ShenpiCustomItemContent _item, LinearLayout root, boolean canEdit){
		// remove all views from root
    	root.removeAllViews();
    	// Rebuilds the row views from value.table. Sums are recomputed only when there is at least
    	// one row, so an empty table leaves totals as they were.
    	if(_item.getValue().getTable() != null && !_item.getValue().getTable().isEmpty()){
    		for(ExcelAppApproverItem block : _item.getValue().getTable()){
    	     	addArraySubItemView(_item, block, root, canEdit);
    		}
    		recomputeTableSums();
    	}
	}
	
	
	/*
	 * when value changed make sure view also update
	 */
	private void refreshTextItem(ShenpiCustomItemContent item){
		// Rows are matched by identity against their tag, so only the exact item object shown in
		// contentRoot is refreshed, and the first match wins. Auto-compute listeners use this to
		// show new values.
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			Object tag = view.getTag();
			if(tag == item){
				final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
				itemView.setTextContent(item.getValue().getValue_name());
				itemView.refreshView();
				break;
			}
		}
	}
	
	private void bindSelectorItem(final ShenpiCustomItemContent item){
		// Shows the selector's display name and opens the array editor with the item's row
		// template. The item's index in items travels with the request, so the returning result
		// can locate the item again.
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			Object tag = view.getTag();
			if(tag == item){
				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.setting_root);
				TextView mutiple_root = (TextView) view.findViewById(R.id.setting_mutiple_root);
				mutiple_root.setText(item.getValue().getValue_name());
				layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedItemIndex = items.indexOf(item);
						ActivityLauncher.openCustomFlowArrayEditWithFlag(topActivity, excelAppId, excelApp, item.getValue().getTable_tpl(), selectedItemIndex, item.getKey(), item.getName(), item.isSpecial());
					}
				});
				break;
			}
		}
	}
	
	private void renderMultiSelectValues(final ShenpiCustomItemContent item, boolean canEdit){
		// Type 8 options show the single-choice icon; for read-only rows it also enables the
		// detail link in addSelectOption.
		boolean chooseOne = item.getValue().getType().equals("8");
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			Object tag = view.getTag();
			if(tag == item){
				LinearLayout root = (LinearLayout) view.findViewById(R.id.setting_mutiple_root);
				root.removeAllViews();
				// With no values a grey hint row is shown. Type 7 shows only its first value.
				// Other types add one option row per value, pairing values and display names by
				// index, so the display names list must be at least as long as values.
				if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
					addSelectOption(getItemHint(item), "", true, chooseOne, root, canEdit, null);
				}else{
					if(item.getValue().getType().equals("7")){
						addReadOnlyOption(item.getValue().getShowValue_names().get(0), item.getValue().getValues().get(0), false, root, canEdit, item.getOptions_ref());
					}else{
						for(int j=0; j<item.getValue().getValues().size(); j++){
							addSelectOption(item.getValue().getShowValue_names().get(j), item.getValue().getValues().get(j), false, chooseOne, root, canEdit, item.getOptions_ref());
						}
					}
				}
				break;
			}
		}
	}
	
	/*
	 * add a table item with its rows
	 */
	private void addArrayItem(final ShenpiCustomItemContent _item){
		View root = topActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
		contentRoot.addView(root);
		ImageView divider = (ImageView) root.findViewById(R.id.divider);
		ImageView option_img = (ImageView) root.findViewById(R.id.setting_option_img);
		TextView title_text = (TextView) root.findViewById(R.id.setting_title);
		title_text.setText(_item.getName());
		LinearLayout arrayRoot = (LinearLayout) root.findViewById(R.id.setting_array_root);
		LinearLayout settingRoot = (LinearLayout) root.findViewById(R.id.setting_root);
		
		LinearLayout settingArrayTitle = (LinearLayout) root.findViewById(R.id.setting_title_root);
		settingArrayTitle.setBackgroundColor(titleBarBackgroundColor);
		LinearLayout add = (LinearLayout) root.findViewById(R.id.setting_array_add);
		
		// The same can_edit flag hides the add button, greys the title and is passed down so each
		// existing row is drawn editable or read-only.
		boolean canEdit = _item.isCan_edit();
		
		add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// create block item
				ExcelAppApproverItem array_tpl = (ExcelAppApproverItem) _item.getValue().getTable_tpl().deepCopy();
				ActivityLauncher.openCustomFlowArrayEditForResult(topActivity, excelAppId, excelApp, array_tpl, -1, _item.getKey(), "", true);
			}
		});
		
		if(!canEdit){
			title_text.setTextColor(readOnlyTextColor);
			add.setVisibility(View.GONE);
		}else{
			add.setVisibility(View.VISIBLE);
		}
		root.setTag(_item);
		// The marker is shown for editable items whose is_option is not "1". validateItem treats
		// is_option "1" as optional, so the marker flags required fields.
		String isOption = _item.isCan_edit() && !_item.getIs_option().equals("1") ? "1" : "0";
		if(isOption.equals("1")){
			option_img.setVisibility(View.VISIBLE);
		}else{
			option_img.setVisibility(View.GONE);
		}
		
		renderTableItems(_item, arrayRoot, canEdit);
	}
	
	/*
	 * when value changed make sure view also update
	 */
	private void refreshTextItemView(ShenpiCustomItemContent item){
		// Same identity lookup as refreshTextItem; the picker result handlers call this one after
		// writing into currentItem.
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			Object tag = view.getTag();
			if(tag == item){
				final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
				itemView.setTextContent(item.getValue().getValue_name());
				itemView.refreshView();
				break;
			}
		}
	}
	
	final String getItemHint(ShenpiCustomItemContent _item){
		// Every hint shown in a row comes through here, so all row builders display the same text
		// for empty values.
		return _item.getHint();
	}
	
	/*
	 * add a sub item
	 */
	private void   addArraySubItemView(final ShenpiCustomItemContent _item, final ExcelAppApproverItem block, final ViewGroup root,boolean canEdit){
		// Inflates one row, binds its handlers and labels, then appends it; the view order
		// therefore follows the order of calls, which updateTableItem depends on for positions.
		View subRoot = topActivity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);
		bindTableItemView(_item, block, root,canEdit, subRoot);
		root.addView(subRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	private void recomputeDependents(ShenpiCustomItemContent vcc){
		// Recalculates every non-special auto-compute item whose formula text contains vcc's key,
		// refreshing each result row through the listener. The match is a substring test, so a key
		// contained in another key also triggers that formula.
		AutoComputeManager manager = new AutoComputeManager();
		manager.setListener(new AutoComputeManager.Listener() {
			
			@Override
			public void onAutoCompute(AutoComputeManager manager,
					ShenpiCustomItemContent item) {
				refreshTextItem(item);
			}
		});
		for(ShenpiCustomItemContent item : items){
			if(item.isAutoComputeValue() && !item.isSpecial()){
				if(item.getValue_ref4logic().getLogic().contains(vcc.getKey())){
					manager.autoCompute(item, items);
				}
			}
		}
	}
	
	/*
	 * add one option row to a multi-select item
	 */
	private void addSelectOption(String item, String item_id, boolean isHintItem, boolean chooseOne,  LinearLayout root, boolean canEdit, OptionRefContent optionRef){		
		// One option row in a multi-select container. Hint rows are grey and iconless, and
		// single-choice values show an icon.
		View optionRoot = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView mutiple_icon = (ImageView) optionRoot.findViewById(R.id.mutiple_icon);
		TextView mutiple_text = (TextView) optionRoot.findViewById(R.id.mutiple_text);
		RelativeLayout mutiple_root = (RelativeLayout) optionRoot.findViewById(R.id.mutiple_root);
		mutiple_text.setText(item);
		root.addView(optionRoot);
		if(isHintItem){
			mutiple_text.setTextColor(0xFFAAAAAA);
			mutiple_icon.setVisibility(View.GONE);
		}else{
			mutiple_text.setTextColor(0xFF333333);
			// display different arrow image to the one-select case
			if(chooseOne){
				mutiple_icon.setVisibility(View.VISIBLE);
			}else{
				mutiple_icon.setVisibility(View.GONE);
			}
		}
		// Read-only single-choice options that have a value and a reference open the referenced
		// record's detail when tapped.
		if(!canEdit){
			mutiple_text.setTextColor(readOnlyTextColor);
			if(chooseOne && !item_id.equals("") && optionRef != null){
				mutiple_root.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.openExcelDetail(CreateExcelActivity.this, optionRef.getApp_id(), item_id);
					}
				});				
			}
		}
	}
	
	/*
	 * special case: check whether need to update sum value
	 */
	private void recomputeTableSums(){
		// Items whose formula mentions sum.table.items are recomputed over all items, then their
		// own dependents. A row added, edited or deleted therefore flows into the totals and into
		// anything computed from those totals.
		for(ShenpiCustomItemContent item : items){
			if(item.isAutoComputeValue() && item.getValue_ref4logic().getLogic().contains("sum.table.items")){
				AutoComputeManager manager = new AutoComputeManager();
				manager.setListener(new AutoComputeManager.Listener() {
					
					@Override
					public void onAutoCompute(AutoComputeManager manager,
							ShenpiCustomItemContent item) {
						refreshTextItem(item);
					}
				});
				manager.autoCompute(item, items);
				// check dependents
				recomputeDependents(item);
			}
		}
	}
	
	
	private void addMultiSelectItem(final ShenpiCustomItemContent _item){
		View root = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		contentRoot.addView(root);
		ImageView application_arrow = (ImageView) root.findViewById(R.id.application_arrow);
		ImageView option_img = (ImageView) root.findViewById(R.id.setting_option_img);
		TextView title_text = (TextView) root.findViewById(R.id.setting_title);
		title_text.setText(_item.getName());
		LinearLayout mutiple_root = (LinearLayout) root.findViewById(R.id.setting_mutiple_root);
		RelativeLayout settingRoot = (RelativeLayout) root.findViewById(R.id.setting_root);
		// Editability decides the click behaviour below and the grey styling further down.
		boolean canEdit = _item.isCan_edit();
		
		
		// add click listener
		if(_item.getValue().getType().equals("33")){
			if(canEdit){
				settingRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentItem = _item;
						ActivityLauncher.openCrmSelectCity(CreateExcelActivity.this, CrmSelectCityActivity.TYPE_PROVINCE, new ArrayList<>());
					}
				});
			}
		}else if(_item.isReferenceItem()){
			settingRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentItem = _item;
					ActivityLauncher.openApplicationChooseItem(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName(), currentItem.getApp_ref4logic());
				}
			});
		}else if(canEdit){
			settingRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentItem = _item;
					ActivityLauncher.openApplicationChooseRelated(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName());
				}
			});
		}else{		
			// Read-only items other than type 8 get a detail link to the first value only when a
			// reference and a non-empty first value exist; otherwise the arrow is hidden.
			if(!_item.getValue().getType().equals("8")){	
				if(_item.getOptions_ref() == null || _item.getValue().getValues() == null || _item.getValue().getValues().isEmpty() || _item.getValue().getValues().get(0).equals("")){
					application_arrow.setVisibility(View.GONE);
				}else{
					application_arrow.setVisibility(View.VISIBLE);
					settingRoot.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityLauncher.openExcelDetail(CreateExcelActivity.this, _item.getOptions_ref().getApp_id(), _item.getValue().getValues().get(0));	
						}
					});	
				}
			}else{
				if(_item.getValue().getType().equals("8")){	
					application_arrow.setVisibility(View.GONE);
				}
			}
		}
		
		
		String isOption = _item.isCan_edit() && !_item.getIs_option().equals("1") ? "1" : "0";
		
		// This hint row is a placeholder, because renderMultiSelectValues clears the same
		// container before adding the real rows or hint.
		addSelectOption(getItemHint(_item), "", true, false, mutiple_root, canEdit, null);
		root.setTag(_item);
		if(!canEdit){
			settingRoot.setBackgroundColor(readOnlyBackgroundColor);
			title_text.setTextColor(readOnlyTextColor);
		}
		if(isOption.equals("1")){
			option_img.setVisibility(View.VISIBLE);
		}else{
			option_img.setVisibility(View.GONE);
		}
		renderMultiSelectValues(_item, canEdit);
	}
	
	private void renderItems(){
		// Nothing can be drawn before loadItems has found a config.
		if(configItem == null){
			return;
		}
		// Dispatch order matters: the predicates run before the isSpecial test, so a special item
		// of a text type renders as a normal row. Items hidden by isNeedToShowItem get no view, so
		// submit and change checks, which walk views, never see them.
		for(ShenpiCustomItemContent item : items){
			if(!item.isNeedToShowItem()){
				continue;
			}
			if(isActionType(item) || isTextInputType(item) || isDatePickType(item)){
				addNormalItem(item);
			}else if(isMultiSelectType(item)){
				addMultiSelectItem(item);
			}else if(item.getValue().getType().equals("4") || item.getValue().getType().equals("19")){
				addAttachmentItem(item);
			}else if(item.getValue().getType().equals("18")){
				addVoiceItem(item);
			}else if(item.getValue().getType().equals("17")){
				addDividerItem(item);
			}else if(item.isSpecial()){
				addOneTextItem(item);
			}else if(isTableType(item)){
				addArrayItem(item);
			}else if(item.getValue().getType().equals("28")){
				addFixedItem(item);
			}
		}
		// Followers and the creator line are filled after the rows; the creator line shows the
		// nickname, or a removed-user label when the id is unknown, with the creation time.
		refreshFollowers();
		if(existingExcel == null){
			creatorNameText.setVisibility(View.GONE);
		}else{
			GroupUser user = GroupDataService.getInstance().getUserById(existingExcel.getUser_id());
			if(user != null){
				creatorNameText.setText(user.getNickname() + " " + GroupsHelper.formatDateTimeNoSeconds(existingExcel.getCreated()));
			}else{
				creatorNameText.setText("被移除用户 " + GroupsHelper.formatDateTimeNoSeconds(existingExcel.getCreated()));
			}
		}
	}
	
	/**
	 * Like addSelectOption but always without the icon. Used for type 7, which shows one value,
	 * and it also links read-only rows to the referenced record.
	 */
	private void addReadOnlyOption(String item, String item_id, boolean isHintItem, LinearLayout root, boolean canEdit, OptionRefContent optionRef){		
		View optionRoot = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView mutiple_icon = (ImageView) optionRoot.findViewById(R.id.mutiple_icon);
		TextView mutiple_text = (TextView) optionRoot.findViewById(R.id.mutiple_text);
		RelativeLayout mutiple_root = (RelativeLayout) optionRoot.findViewById(R.id.mutiple_root);
		mutiple_text.setText(item);
		root.addView(optionRoot);
		mutiple_icon.setVisibility(View.GONE);
		if(!canEdit){
			mutiple_text.setTextColor(readOnlyTextColor);
			if(!item_id.equals("") && optionRef != null){
				mutiple_root.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.openExcelDetail(CreateExcelActivity.this, optionRef.getApp_id(), item_id);
					}
				});				
			}
		}else{
			mutiple_text.setTextColor(0xFF333333);
		}
	}
	
	private void addDividerItem(final ShenpiCustomItemContent _item){
		LinearLayout divider = new LinearLayout(this);
		divider.setBackgroundColor(titleBarBackgroundColor);
		// Tagged with its item, so every child of contentRoot carries an item tag; the submit and
		// filled checks cast tags without null checks and rely on that.
		divider.setTag(_item);
		contentRoot.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20)));
	}
	
	/**
	 * add a document file to the current item
	 * @param uri file path
	 * @param name file name
	 */
	private void addDocumentFile(String uri, String name){
			// Adds a chosen document to the row's attachment view and to currentItem's files,
			// creating the list on the first file, then clears the row hint. It relies on
			// showAttachMenu having set attachmentManager and currentItem.
			FileItemContent file = new FileItemContent();
			file.setFile_path(uri);
			file.setType("3");
			file.setFile_name(name);
			attachmentManager.add(file);
			if(currentItem.getValue().getFiles() == null){
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			currentItem.getValue().getFiles().add(file);
			for(int k=0; k<contentRoot.getChildCount(); k++){
				View view = contentRoot.getChildAt(k);
				Object tag = view.getTag();
				if(tag == currentItem){
					TextView setting_text = (TextView) view.findViewById(R.id.setting_text);
					setting_text.setText("");
					break;
				}
			}
	}
	
	/**
	 * add an attachment item
	 * @param _item
	 */
	private void addAttachmentItem(final ShenpiCustomItemContent _item){
		View root = getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		TextView title = (TextView) root.findViewById(R.id.setting_title);
		final TextView hint = (TextView) root.findViewById(R.id.setting_text);
		ImageView divider = (ImageView) root.findViewById(R.id.divider);
		ImageView option_img = (ImageView) root.findViewById(R.id.setting_option_img);
		title.setText(_item.getName());
		LinearLayout settingRoot = (LinearLayout) root.findViewById(R.id.root);
		HorizontalScrollView scroll = (HorizontalScrollView) root.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentRoot = (LinearLayout) root.findViewById(R.id.create_announcement_attachment);
		LinearLayout attachlay_root = (LinearLayout) root.findViewById(R.id.create_announcement_files_root);
        // Each attachment row owns its own AttachmentListView, and showAttachMenu makes it the
        // target for picked files. Deleting a file removes it from both the view and the item,
        // then restores the hint when the list is empty.
        final AttachmentListView manager = new AttachmentListView(this, _item.isCan_edit(), scroll, attachmentRoot, 
        		attachlay_root, null, null);
        manager.setListener(new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object tag, UploadFileResultContent uploadResult, String path) {
			}

			@Override
			public void onDelete(Object tag) {
				manager.remove(tag);
				_item.getValue().getFiles().remove(tag);
				// refresh text
				if(_item.getValue().getFiles() == null || _item.getValue().getFiles().isEmpty()){
					hint.setText(getItemHint(_item));
				}else{
					hint.setText("");
				}
			}
		});
        LinearLayout add = (LinearLayout) root.findViewById(R.id.setting_add_file_btn);
        if(_item.isCan_edit()){
            add.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAttachMenu(manager, _item);
				}
			});
        	settingRoot.setBackgroundColor(0xFFFFFFFF);
        }else{
        	add.setVisibility(View.GONE);
        	settingRoot.setBackgroundColor(readOnlyBackgroundColor);
        	title.setTextColor(readOnlyTextColor);
        	hint.setTextColor(readOnlyTextColor);
        }
        // The hint is shown only while the item has no files; once a file exists the text is
        // emptied so the thumbnails stand alone.
        if(_item.getValue().getFiles() == null || _item.getValue().getFiles().isEmpty()){
			hint.setText(getItemHint(_item));
		}else{
			hint.setText("");
		}
        
   		String isOption = _item.isCan_edit() && !_item.getIs_option().equals("1") ? "1" : "0";
  		 if(isOption.equals("1")){
   			option_img.setVisibility(View.VISIBLE);
   		}else{
   			option_img.setVisibility(View.GONE);
   		}
        
        // Existing files, such as those restored in edit mode, are shown before the row is
        // attached.
        manager.setFileItems(_item.getValue().getFiles());
        contentRoot.addView(root);
        root.setTag(_item);
	}
	
	/**
	 * add a fixed item
	 * @param _item
	 */
	private void addFixedItem(ShenpiCustomItemContent _item){
		String title = _item.getHint();
		// Shows the hint when it is non-empty, otherwise the stored value; for example, an empty
		// hint and a value of "X" show "X".
		String content = TextUtils.isEmpty(title) ? _item.getValue().getValue() : title;
		
		final View root = LayoutInflater.from(this).inflate(R.layout.view_customer_application_setting_fixeditem, contentRoot, false);
		contentRoot.addView(root);
		// init views
		final TextView titleText = (TextView) root.findViewById(R.id.setting_title);
		final TextView contentText = (TextView) root.findViewById(R.id.setting_text);
		titleText.setText(_item.getName());
		contentText.setText(content);
		root.setTag(_item);
		// show as not editable
		if(!_item.isCan_edit()){
			root.setBackgroundColor(readOnlyBackgroundColor);
			titleText.setTextColor(readOnlyTextColor);
		}
	}
	
	private void addOneTextItem(final ShenpiCustomItemContent item){
		View root = getLayoutInflater().inflate(R.layout.listarray_config_application_onetext_item, null);
		contentRoot.addView(root);
		ImageView option_img = (ImageView) root.findViewById(R.id.setting_option_img);
		TextView title_text = (TextView) root.findViewById(R.id.setting_title);
		title_text.setText(item.getName());
		root.setTag(item);
		
		// The marker here ignores can_edit, unlike the other row builders, and depends only on
		// is_option.
		String isOption = !item.getIs_option().equals("1") ? "1" : "0";
			
		if(isOption.equals("1")){
			option_img.setVisibility(View.VISIBLE);
		}else{
			option_img.setVisibility(View.GONE);
		}
		// add a click listener
		bindSelectorItem(item);
	}
	
	private void addNormalItem(final ShenpiCustomItemContent item){
		View root = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) root.findViewById(R.id.application_item);
		ImageView divider = (ImageView) root.findViewById(R.id.divider);
		ImageView application_arrow = (ImageView) root.findViewById(R.id.application_arrow);
		final RelativeLayout settingRoot = (RelativeLayout) root.findViewById(R.id.setting_root);
		contentRoot.addView(root);		
		// Long press copies the row's text regardless of editability.
		settingRoot.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				itemView.copyContent();
				return true;
			}
		});
		
		String isOption = item.isCan_edit() && !item.getIs_option().equals("1") ? "0" : "1";
		
		// Reference items always open the item chooser. Editable action items delegate to
		// ValueClickListener. Read-only action items with a value link to the matching detail
		// screen by type.
		if(isActionType(item) || item.isReferenceItem()){
			application_arrow.setVisibility(View.VISIBLE);	
			itemView.bind(0, item.getName(), getItemHint(item), isOption);
			if(item.isReferenceItem()){
				settingRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentItem = item;
						ActivityLauncher.openApplicationChooseItem(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName(), currentItem.getApp_ref4logic());
					}
				});
			}else{
				if(item.isCan_edit()){
					settingRoot.setOnClickListener(new ValueClickListener(this, item, application_arrow, 
							itemView, isOption, settingRoot));
				}else{
					// not editable
					
					if(!item.getValue().getValue().equals("")){
						if(item.getValue().getType().equals("9")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ActivityLauncher.openCrmCustomerDetail(CreateExcelActivity.this, item.getValue().getValue());
								}
							});
						}else if(item.getValue().getType().equals("10")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ActivityLauncher.openCrmSalesOpportunityDetail(CreateExcelActivity.this, item.getValue().getValue());
								}
							});
						}else if(item.getValue().getType().equals("11")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ActivityLauncher.openProjectDetail(CreateExcelActivity.this, item.getValue().getValue());
								}
							});
						}else if(item.getValue().getType().equals("14")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ActivityLauncher.openCrmSaleTargetDetail(CreateExcelActivity.this, item.getValue().getValue());
								}
							});
						}else if(item.getValue().getType().equals("13")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ActivityLauncher.openJobDetailWithId(CreateExcelActivity.this, item.getValue().getValue());
								}
							});
						}else if(item.getValue().getType().equals("12")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValue());
									if(user != null){
										ActivityLauncher.openUserInfo(CreateExcelActivity.this, user);
									}else{
										GroupsHelper.showToast("该用户已被移除公司", 10);
									}
								}
							});
						}else if(item.getValue().getType().equals("15")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// view group
									ActivityLauncher.openGroupSettingsByType(CreateExcelActivity.this, item.getValue().getValue());
								}
							});
						}else if(item.getValue().getType().equals("20")){
							application_arrow.setVisibility(View.VISIBLE);
							settingRoot.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Location values hold longitude then latitude, as the
									// location result handler stores them, so index 1 is passed
									// before index 0.
									if(item.getValue().getValues() != null && item.getValue().getValues().size() == 2){
										// show this location
										ExcelAppApproverItem owner = excelApp.findBlockBySubItemId(item.getKey());
										ActivityLauncher.openUserAMap(
												CreateExcelActivity.this, 
												"",
												item.getValue().getValues().get(1), 
												item.getValue().getValues().get(0), null);
									}
								}
							});
						}
					}
				}
			}
		}else if(isTextInputType(item)){
			// Text inputs draw their own field, so the row background is cleared and no arrow is
			// shown.
			application_arrow.setVisibility(View.GONE);
			settingRoot.setBackgroundResource(R.drawable.transparent);
			
			if(item.isCan_edit()){
				itemView.bind(1, item.getName(), getItemHint(item), isOption);

				// if is number type - change max lines and min length
				if(item.getValue().getType().equals("3")){
					// 金额——保留三位小数
					itemView.setTextLines(1);
					// Type 3 is a single-line numeric field limited to three decimals, as the note
					// above states.
					itemView.setNumberDecima(3);
				}
				settingRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						itemView.showKeyboard();
					}
				});
				
				itemView.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.EditTextListener() {
					
					@Override
					public void onTextChanged(String _value) {
						// update value
						if(item.getValue().getValue().equals(_value)){
							// dont change
							return;
						}
						// Stores the raw text as both value and display name. An unchanged value
						// returns early, so no recompute runs, and only type 3 triggers dependent
						// formulas.
						item.getValue().setValue(_value);
						item.getValue().setValue_name(_value);
						// if item is number then need recompute 
						if(item.getValue().getType().equals("3")){
							recomputeDependents(item);
						}
					}
				});
			}else{
				itemView.bind(0, item.getName(), getItemHint(item), isOption);
			}
		}else if(isDatePickType(item)){
			application_arrow.setVisibility(View.VISIBLE);
			itemView.bind(0, item.getName(), getItemHint(item), isOption);
			if(item.isCan_edit()){
				settingRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Year-only items use the year picker for either type; otherwise type 5
						// and type 6 pick their own dialog.
						if(item.isChooseYear()){
							// year pick 
							showYearPicker(item, itemView);
						}else{
							if(item.getValue().getType().equals("5")){
								// date picker
								showDatePicker(item, itemView);
							}else if(item.getValue().getType().equals("6")){
								// date time picker
								showDateTimePicker(item, itemView);
							}
						}
					}
				});
			}else{
				application_arrow.setVisibility(View.GONE);
			}
		}else if(isMemberType(item)){
			application_arrow.setVisibility(View.VISIBLE);
			itemView.bind(0, item.getName(), getItemHint(item), isOption);
			if(item.isCan_edit()){
				settingRoot.setOnClickListener(new OnClickListener() {
					@SuppressWarnings("unchecked")
                    @Override
					public void onClick(View v) {
						currentItem = item;
						if(item.getValue().getType().equals("24")){
							// Current values are resolved to users or groups so the picker opens
							// preselected; ids that can no longer be resolved are left out.
							ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
							// user
							if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
								for(String value : item.getValue().getValues()){
									GroupUser user = GroupDataService.getInstance().getUserById(value);
									if(user != null){
										selected.add(user);
									}
								}
							}
							ActivityLauncher.selectGroupUsers(CreateExcelActivity.this, 30, "", selected);
						}else if(item.getValue().getType().equals("25")){
							ArrayList<Parcelable> selected = new ArrayList<Parcelable>();
							// groups
							if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
								for(String value : item.getValue().getValues()){
									GroupInfo user = GroupDataService.getInstance().findGroupInfo(value);
									if(user != null){
										selected.add(user);
									}
								}
							}
							ActivityLauncher.chooseOrganizationList(CreateExcelActivity.this, 31, selected);
		    			}
					}
				});
			}else{
				if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
					settingRoot.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Read-only member rows open the single user or group directly when
							// there is exactly one value, otherwise a list of all values.
							if(item.getValue().getType().equals("24")){
								if(item.getValue().getValues().size() == 1){
									GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValues().get(0));
									if(user != null){
										ActivityLauncher.openUserInfo(CreateExcelActivity.this, user);
									}else{
										GroupsHelper.showToast("该用户已被移除公司", 10);
									}
								}else{
									ActivityLauncher.openMemberList(CreateExcelActivity.this, item.getValue().getValues(), "成员");
								}
							}else if(item.getValue().getType().equals("25")){
								if(item.getValue().getValues().size() == 1){
									ActivityLauncher.openGroupSettingsByType(CreateExcelActivity.this, item.getValue().getValues().get(0));
								}else{
									ActivityLauncher.openDepartmentList(CreateExcelActivity.this, item.getValue().getValues());
								}
							}
						}
					});
				}
			}
		}
		// Read-only styling is applied last so it overrides the colours set during binding.
		if(!item.isCan_edit()){
			settingRoot.setBackgroundColor(readOnlyBackgroundColor);
			itemView.setTextColor(readOnlyTextColor);
			itemView.setTextHintColor(readOnlyTextColor);
			itemView.setTitleColor(readOnlyTextColor);
		}
		root.setTag(item);
		// Pushes the item's current display name into the freshly bound row, which shows old
		// values in edit mode and chosen values after a rebuild.
		refreshTextItemView(item);
	}
	
	private void addImageFiles(List<String> imageUrls){
		// Each path becomes a type "1" file in both the attachment view and currentItem's files.
		// The row hint is cleared once after the loop, and any row tagged with currentItem is
		// affected.
		for(String name : imageUrls){
			FileItemContent file = new FileItemContent();
			file.setFile_path(name);
			file.setType("1");
			attachmentManager.add(file);
			if(currentItem.getValue().getFiles() == null){
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			currentItem.getValue().getFiles().add(file);
		}
		
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			Object tag = view.getTag();
			if(tag == currentItem){
				TextView setting_text = (TextView) view.findViewById(R.id.setting_text);
				setting_text.setText("");
				break;
			}
		}
	}
	
	private void addSampleItems(){
		// Builds four editable items of types 18, 20, 19 and 23 with fixed keys and appends them
		// to items.
		ShenpiCustomItemContent custom_flow_voice = new ShenpiCustomItemContent();
		custom_flow_voice.setKey("888");
		custom_flow_voice.setValue(new ShenpiCustomValueContent());
		custom_flow_voice.getValue().setType("18");
		custom_flow_voice.setName("语音");
		custom_flow_voice.setHint("\u53ed\u53ed\u53ed");
		custom_flow_voice.setCan_edit(true);
		items.add(custom_flow_voice);
		
		ShenpiCustomItemContent custom_flow_location = new ShenpiCustomItemContent();
		custom_flow_location.setKey("999");
		custom_flow_location.setValue(new ShenpiCustomValueContent());
		custom_flow_location.getValue().setType("20");
		custom_flow_location.getValue().setType_extra("1");
		custom_flow_location.setName("位置");
		custom_flow_location.setHint("选个好地方");
		custom_flow_location.setCan_edit(true);
		items.add(custom_flow_location);
		
		ShenpiCustomItemContent custom_flow_image = new ShenpiCustomItemContent();
		custom_flow_image.setKey("777");
		custom_flow_image.setValue(new ShenpiCustomValueContent());
		custom_flow_image.getValue().setType("19");
		custom_flow_image.getValue().setType_extra("3");
		custom_flow_image.setName("图片");
		custom_flow_image.setHint("选3张图哦");
		custom_flow_image.setCan_edit(true);
		items.add(custom_flow_image);
		
		ShenpiCustomItemContent  testPhone= new ShenpiCustomItemContent();
		testPhone.setKey("6666");
		testPhone.setValue(new ShenpiCustomValueContent());
		testPhone.getValue().setType("23");
		testPhone.setName("手机");
		testPhone.setHint("手机号码");
		testPhone.setCan_edit(true);
		items.add(testPhone);

	}
	
	private void addVideoFile(String uri, String length){
		// Called when a voice recording has uploaded: the returned url and size become a type "2"
		// file on currentItem and the hint is cleared.
		FileItemContent file = new FileItemContent();
		file.setFile_path(uri);
		file.setType("2");
		file.setLength(length);
		attachmentManager.add(file);
		if(currentItem.getValue().getFiles() == null){
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		currentItem.getValue().getFiles().add(file);
		for(int i=0; i<contentRoot.getChildCount(); i++){
			View view = contentRoot.getChildAt(i);
			Object tag = view.getTag();
			if(tag == currentItem){
				TextView setting_text = (TextView) view.findViewById(R.id.setting_text);
				setting_text.setText("");
				break;
			}
		}
	}
	
	/*
	 * for voice message
	 */
	private void addVoiceItem(final ShenpiCustomItemContent _item){
		View root = getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
		TextView title = (TextView) root.findViewById(R.id.setting_title);
		final TextView hint = (TextView) root.findViewById(R.id.setting_text);
		final TextView addHintText = (TextView) root.findViewById(R.id.setting_add_file_btn_text);
		ImageView divider = (ImageView) root.findViewById(R.id.divider);
		ImageView option_img = (ImageView) root.findViewById(R.id.setting_option_img);
		title.setText(_item.getName());
		LinearLayout settingRoot = (LinearLayout) root.findViewById(R.id.root);
		HorizontalScrollView scroll = (HorizontalScrollView) root.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentRoot = (LinearLayout) root.findViewById(R.id.create_announcement_attachment);
		LinearLayout attachlay_root = (LinearLayout) root.findViewById(R.id.create_announcement_files_root);
        // Unlike attachment rows, voice rows pass the shared voiceInputController, and their
        // upload result is turned into a file through addVideoFile.
        final AttachmentListView manager = new AttachmentListView(this, _item.isCan_edit(), scroll, attachmentRoot, 
        		attachlay_root, voiceInputController, null);
        manager.setListener(new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object tag, UploadFileResultContent uploadResult, String path) {
				addVideoFile(uploadResult.getData().getUrl(), uploadResult.getData().getSize());
			}

			@Override
			public void onDelete(Object tag) {
				manager.remove(tag);
				_item.getValue().getFiles().remove(tag);
				// refresh text
				if(_item.getValue().getFiles() == null || _item.getValue().getFiles().isEmpty()){
					hint.setText(getItemHint(_item));
				}else{
					hint.setText("");
				}
			}
		});
        final LinearLayout add = (LinearLayout) root.findViewById(R.id.setting_add_file_btn);
        if(_item.isCan_edit()){
        	add.setVisibility(View.VISIBLE);
        	add.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if(ev.getAction() == MotionEvent.ACTION_DOWN){
						// While a recording is pressed, the scroll view swallows touches so
						// dragging upward to cancel does not scroll the form; dispatchTouchEvent
						// restores it on release.
						scrollView.setOnTouchListener(new OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// block scrolling while recording
								return true;
							}
						});
						isVoicePressed = true;
						// Sets the shared state that addVideoFile and dispatchTouchEvent rely on,
						// so the recording lands on this row's item and view.
						attachmentManager = manager;
						currentItem = _item;
						voiceHintText = addHintText;
						voiceButton = add;
						// Reference Y is the row's bottom edge plus 50dp minus the scroll offset.
						// Example at 3x density: Y 400, height 100, scrollY 200 gives
						// 400+100+150-200 = 450, so cancel mode starts above 450-240 = 210.
						voiceStartY = root.getY() + root.getHeight() + GroupsHelper.dpToPx(50) - scrollView.getScrollY() ;
						// start recording
						voiceInputController.startRecordingWithoutUpload(0);
						addHintText.setText("松开停止");
						add.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
						voiceCancelMode = false;
						System.out.println("onTouch y=" + voiceStartY);
					}
					// Consumes every touch on the button so the press stays with it; the release
					// itself is handled in dispatchTouchEvent.
					return true;
				}
			});
        	settingRoot.setBackgroundColor(0xFFFFFFFF);
        }else{
        	add.setVisibility(View.GONE);
        	settingRoot.setBackgroundColor(readOnlyBackgroundColor);
        	title.setTextColor(readOnlyTextColor);
        	hint.setTextColor(readOnlyTextColor);
        }
        if(_item.getValue().getFiles() == null || _item.getValue().getFiles().isEmpty()){
			hint.setText(getItemHint(_item));
		}else{
			hint.setText("");
		}
        
        String  isOption = _item.isCan_edit() && !_item.getIs_option().equals("1") ? "1" : "0";

        if(isOption.equals("1")){
        	option_img.setVisibility(View.VISIBLE);
   		}else{
   			option_img.setVisibility(View.GONE);
   		}
        manager.setFileItems(_item.getValue().getFiles());
        
        contentRoot.addView(root);
        root.setTag(_item);
	}
	
	//================================================================================
	// do create task
	//================================================================================
	private void submitCreate(){
		
		// Walks rendered rows rather than items, so hidden items are never sent. Read-only
		// non-special rows are skipped, and the first invalid row stops submission after its own
		// toast. Files are uploaded before the create call, and a failed upload stops submission.
		final ArrayList<ShenpiCustomItemContent> customItems = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		for(int i=0; i<contentRoot.getChildCount(); i++){
			ShenpiCustomItemContent value = (ShenpiCustomItemContent) contentRoot.getChildAt(i).getTag();
			// Special items are validated and sent even when read-only.
			if(!value.isCan_edit() && !value.isSpecial()){
				 continue;
			}
			// check value
			if(!validateItem(value)){
				return;
			}
			// add to list
			customItems.add(value);
			if(isFileType(value)){
				if(value.getValue().getFiles() != null){
					files.addAll(value.getValue().getFiles());
				}
			}
		}
		
		if(!files.isEmpty()){
			// upload them first
			FileUploadManager fManager = new FileUploadManager(files, new FileUploadManager.UploadListener() {
				
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> files_uploaded) {
					submitCreateTask(customItems);
				}
				
				@Override
				public void onUploadFailure() {
					dismissProgressDialog();
					GroupsHelper.showToast("附件上传失败，请重试", 10);
				}
			});
			fManager.startUpload();
		}else{
			submitCreateTask(customItems);
		}
	}
	
	private void submitEdit(){
		// Like submitCreate, but read-only auto-compute items are also kept so recalculated values
		// are sent. Data managers skip validation, and only items isItemChanged reports are
		// collected.
		final ArrayList<ShenpiCustomItemContent> update_items = new ArrayList<ShenpiCustomItemContent>();
		final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		for(int i=0; i<contentRoot.getChildCount(); i++){
			ShenpiCustomItemContent value = (ShenpiCustomItemContent) contentRoot.getChildAt(i).getTag();
			if(!value.isCan_edit() && !value.isSpecial() && !value.isAutoComputeValue()){
				 continue;
			}
			
			if(!dataManager){
				// check value
				if(!validateItem(value)){
					return;
				}
			}
			
			if(isItemChanged(value)){
				update_items.add(value);
				if(isFileType(value)){
					if(value.getValue().getFiles() != null){
						files.addAll(value.getValue().getFiles());
					}
				}
			}
		}
		
		if(!files.isEmpty()){
			// upload them first
			FileUploadManager fManager = new FileUploadManager(files, new FileUploadManager.UploadListener() {
				
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> files_uploaded) {
					submitUpdateTask(update_items);
				}
				
				@Override
				public void onUploadFailure() {
					dismissProgressDialog();
					GroupsHelper.showToast("附件上传失败，请重试", 10);
				}
			});
			fManager.startUpload();
		}else{
			submitUpdateTask(update_items);
		}
	}
	
	/**
	 * whether the item has a value filled out
	 */
	
	private boolean isItemFilled(ShenpiCustomItemContent item){
		// Dividers never count as filled; other types count when their value string, values list
		// or files list is non-empty, depending on the predicate they match.
		if(item.getValue().getType().equals("17")){
			return false;
		}
		if(isTextInputType(item)){
			if(!item.getValue().getValue().equals("")){
				return true;
			}
		}else if(isMultiSelectType(item) || isMemberType(item)){
			if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
				return true;
			}
		}else if(isActionType(item) || isDatePickType(item)){
			if(!item.getValue().getValue().equals("")){
				return true;
			}
		}else if(isFileType(item)){
			if(item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True as soon as any rendered row holds a value; only visible rows are checked.
	 */
	public boolean hasFilledItem(){
		for(int i=0; i<contentRoot.getChildCount(); i++){
			ShenpiCustomItemContent item = (ShenpiCustomItemContent) contentRoot.getChildAt(i).getTag();
			// check value
			if(isItemFilled(item)){
				return true;
			}
		}
		
		return false;
	}
	/* 
	 * validates a single item, showing a toast when it is invalid
	 */
	private boolean validateItem(final ShenpiCustomItemContent item){
		if(item.getValue().getType().equals("19")){
			// check file count
			int require = GroupsHelper.parseIntOr(item.getValue().getType_extra(), 0);
			int count = item.getValue().getFiles() == null ? 0 : item.getValue().getFiles().size();
			if(count > 0 && count < require){
				GroupsHelper.showToast("\"" + item.getName() + "\"数量不能少于" + require + "张", 10);
				return false;
			}else if(!item.getIs_option().equals("1") && count == 0){
				GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"", 10);
				return false;
			}
		}else if(item.getValue().getType().equals("23")){//手机号-23
			// Required phone fields must match the format; optional ones are checked only when
			// non-empty. The telephone and email branches below follow the same rule.
			if(!item.getIs_option().equals("1")){
				if(!ValidationUtils.isValidFormat(item.getValue().getValue())){
					GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
					return false;
				}
			}else{
				if(!item.getValue().getValue().equals("")){
					if(!ValidationUtils.isValidFormat(item.getValue().getValue())){
						GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
						return false;
					}
				}
			}
		}else if(item.getValue().getType().equals("22")){//电话号码-22
			if(!item.getIs_option().equals("1")){
				if(!ValidationUtils.isPhoneNumber(item.getValue().getValue())){
					GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
					return false;
				}
			}else{
				if(!item.getValue().getValue().equals("")){
					if(!ValidationUtils.isPhoneNumber(item.getValue().getValue())){
						GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
						return false;
					}
				}
			}
		}else if(item.getValue().getType().equals("21")){//邮箱-21
			if(!item.getIs_option().equals("1")){
				if(!ValidationUtils.isEmail(item.getValue().getValue())){
					GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
					return false;
				}
			}else{
				if(!item.getValue().getValue().equals("")){
					if(!ValidationUtils.isEmail(item.getValue().getValue())){
						GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
						return false;
					}
				}
			}
		}else if(item.isSpecial()){
			if(item.getValue().getValue().equals("")){
				GroupsHelper.showToast("请填写" + "\"" + item.getName() + "\"", 10);
				return false;
			}
		}else if(!item.getValue().getType().equals("17") && !item.getIs_option().equals("1")){
			if(isTextInputType(item)){
				if(item.getValue().getValue().equals("")){
					GroupsHelper.showToast("请填写" + "\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isMultiSelectType(item) || isMemberType(item)){
				if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
					GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isActionType(item) || isDatePickType(item)){
				if(item.getValue().getValue().equals("")){
					GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isFileType(item)){
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
					GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isTableType(item)){
				if(item.getValue().getTable() == null || item.getValue().getTable().isEmpty()){
					GroupsHelper.showToast("请填写" + "\"" + item.getName() + "\"", 10);
					return false;
				}
			}
		}
		return true;
	}
	
	private void submitCreateTask(final ArrayList<ShenpiCustomItemContent> filtered_item){
		// Nothing is sent when no row was collected, and no toast is shown.
		if(filtered_item == null || filtered_item.isEmpty()){
			return;
		}
		// set approver uid
		for(ShenpiCustomItemContent item : filtered_item){
			// Editable approver pseudo-items with check_hint "2" write the chosen user id into the
			// block of the same key, which is what the create request carries.
			if(item.getCheck_hint() != null && item.getCheck_hint().equals("2") && item.isCan_edit()){
				ExcelAppApproverItem block = excelApp.findBlockById(item.getKey());
				if(block != null){
					block.setExcel_user_id(item.getValue().getValue());
				}
			}
		}
		
		NetTask task = new ApproverListNetTask(excelAppId, excelApp.getUser_list(), followerUids);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if(GroupsHelper.checkResponse(result, CreateExcelActivity.this, false)){
					GroupsHelper.showToast("创建成功", 10);
					setResult(RESULT_OK);
					finish();
				}else{
					// Error code 400010 gets the duplicate-data message; any other failure gets
					// the generic create failure message.
					if(result!=null && result.getErrorcode().equals("400010")){
						//该项目重复了
						GroupsHelper.showToast("已存在相同数据，请勿重复提交！", 10);
					}else{
						GroupsHelper.showToast("创建失败", 10);
					}	
				}
			}
		});
		task.executeTask();
	}
	
	private void submitUpdateTask(final ArrayList<ShenpiCustomItemContent> filtered_item){
		// Returns with a no-edit toast only when no item changed and the follower set equals the
		// original one.
		if((filtered_item == null || filtered_item.isEmpty()) && !isFollowersChanged(followerUids)){
			GroupsHelper.showToast("没有编辑", 10);
			return;
		}
		// generate update block
		HashMap<String, ExcelUpdateContent> maps = new HashMap<String, ExcelUpdateContent>();
		for(ShenpiCustomItemContent item : filtered_item){
			if(item.getCheck_hint() != null && item.getCheck_hint().equals("2")){
				ExcelAppApproverItem block = excelApp.findBlockById(item.getKey());
				ExcelUpdateContent updateBlock = null;
				if(maps.containsKey(block.getExcel_key())){
					updateBlock = maps.get(block.getExcel_key());
				}else{
					updateBlock = new ExcelUpdateContent();
					updateBlock.setExcel_key(block.getExcel_key());
					maps.put(updateBlock.getExcel_key(), updateBlock);
				}
				updateBlock.setExcel_user_id(item.getValue().getValue());
			}else{
				ExcelAppApproverItem block = excelApp.findBlockBySubItemId(item.getKey());
				ExcelUpdateContent updateBlock = null;
				if(maps.containsKey(block.getExcel_key())){
					updateBlock = maps.get(block.getExcel_key());
				}else{
					updateBlock = new ExcelUpdateContent();
					updateBlock.setExcel_key(block.getExcel_key());
					maps.put(updateBlock.getExcel_key(), updateBlock);
				}
				if(updateBlock.getExcel_content_list() == null){
					updateBlock.setExcel_content_list(new ArrayList<ExcelUpdateContent.ExcelUpateValueContent>());
				}
				ExcelUpateValueContent v = new ExcelUpateValueContent();
				v.setKey(item.getKey());
				v.setValue(item.getValue());
				updateBlock.getExcel_content_list().add(v);
			}
		}
		
		// Map order is not kept, so blocks are sent in no particular order.
		updateList = new ArrayList<ExcelUpdateContent>();
		Iterator iter = maps.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry) iter.next();
			updateList.add((ExcelUpdateContent) entry.getValue());
		}
		
		
		NetTask task = new ExcelBatchUpdateTask(existingExcel.getId(), updateList, followerUids);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if(GroupsHelper.checkResponse(result, CreateExcelActivity.this, false)){
					GroupsHelper.showToast("编辑成功", 10);
					// update table info
					if(!configItem.isDataManager(currentUser.getId())){
						GroupDataService.getInstance().removePendingItem(configItem.getShow_id(), existingExcel.getId());
					}
					// The server's returned block list replaces excelApp's before it is handed
					// back to the caller.
					finishWithResult(((ExcelDetailContent)result).getData().getUser_list(), followerUids);
					finish();
				}else{
					GroupsHelper.showToast("编辑失败", 10);
				}
			}
		});
		task.executeTask();
	}
	
	
	private void initViews(){
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		appNameText = (TextView) findViewById(R.id.app_name);
		creatorNameText = (TextView) findViewById(R.id.creator_name);
		contentRoot = (LinearLayout) findViewById(R.id.content_root);
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The confirm button submits as create or edit depending on whether a record was
				// passed in.
				if(existingExcel == null){
					submitCreate();
				}else{
					submitEdit();
				}
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		if(existingExcel == null){
			titleLeftText.setText("新增");
		}else{
			titleLeftText.setText("编辑");
		}
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);	
		titleRightText.setText("确定");
		scrollView = (ScrollView) findViewById(R.id.scroll);
		scrollContentRoot = (LinearLayout) findViewById(R.id.scroll_content_root);
		// follower
		followerRoot = (RelativeLayout) findViewById(R.id.application_follower_root);
		followerRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The follower picker opens preselected with the current follower ids.
				ActivityLauncher.selectGroupUsersWithComponent(CreateExcelActivity.this, 28, "", toGroupUsers(followerUids));
			}
		});
		followerText = (TextView) findViewById(R.id.application_follower);
	}
	
	public void refreshFollowers(){
		// Appends the existing record's followers to followerUids and shows their names; in create
		// mode only the current selection is shown.
		if(existingExcel != null && existingExcel.getFollower_uids() != null){
			followerUids.addAll(existingExcel.getFollower_uids());
		}
		followerText.setText(GroupsHelper.getUserNames(followerUids));
	}
	
	@Override
	public void onAppCleared() {
		finish();
	}
	
	public void showAttachMenu(AttachmentListView _manager, ShenpiCustomItemContent _item){
		// Records the target view and item, then builds the menu; only type 4 gets the file
		// option. Choices are matched by their label text, so labels and checks must stay in step.
		attachmentManager = _manager;
		currentItem = _item;
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add("相机");
		menuList.add("从相册选择");
		if(_item.getValue().getType().equals("4")){
			menuList.add("附件");}
		menuList.add("取消");
		final CharSequence[] items = menuList.toArray(new CharSequence[menuList.size()]);
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.dismiss();
		    	if(items[item].equals("相机")){
		    		openCamera();
		    	}else if(items[item].equals("从相册选择")){
		    		openGallery();
		    	}else if(items[item].equals("附件")){
		    		ActivityLauncher.openFileChooser(CreateExcelActivity.this);
		    	}
		    }
		});
		builder.setTitle("请选择").create().show();
	}
	
	@Override
	public void onCurrentUserChanged(boolean reloadMessages) {
        voiceInputController.loadCurrentUser();
	}
	public void openCamera(){
		// The path is timestamp-named under the image directory and kept in cameraImagePath, so
		// the result branch can load the photo.
		cameraImagePath =  GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, 8);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isVoicePressed){
			if(ev.getAction() == MotionEvent.ACTION_UP){
			isVoicePressed = false;
			scrollView.setOnTouchListener(new OnTouchListener() {
					
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// do nothing
					return false;
				}
			});
			if(voiceCancelMode){
				// cancel msg
				voiceInputController.cancelRecording();
			}else{
				// send msg
				voiceInputController.finishRecording();
			}
			voiceHintText.setText("按住说话");
			voiceButton.setBackgroundResource(R.drawable.chat_voice_input_bg);
			voiceHintText = null;
			voiceButton = null;
		}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
			if(ev.getY() - voiceStartY < -VOICE_CANCEL_DISTANCE && !voiceCancelMode){
				voiceCancelMode = true;
				voiceInputController.showReleaseToCancel();
			}else if(ev.getY() - voiceStartY > -VOICE_CANCEL_DISTANCE && voiceCancelMode){
				voiceCancelMode = false;
				voiceInputController.showSlideToCancel();
			}
			System.out.println("ev.getY() y=" + ev.getY());
		}
		}
	// The event is always passed on, so normal touch handling continues during recording.
	return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onInitCompleted() {
		// Items are reloaded from the store after the init panel finishes, then rendered, and the
		// panel is removed so results stop being forwarded to it.
		loadItems();
		renderItems();
		configInitHelper.removeInitView();
		configInitHelper = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While the init panel is up, it owns every result and nothing else is handled.
		if(configInitHelper != null){
			configInitHelper.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if(requestCode == 8 && resultCode == RESULT_OK){
			// The camera image is copied to a temporary upload path, and nothing is added if that
			// fails and returns empty.
			String uri = GroupsHelper.saveTempUpload(cameraImagePath);
    		if(uri != null && !uri.equals("")){
    			ArrayList<String> imageUris = new ArrayList<String>();
    			imageUris.add(uri);
    			addImageFiles(imageUris);
    		}
		}else if(requestCode == 11 && resultCode == RESULT_OK){
			// The photo picker returns its list under key_photos; all entries are added to
			// currentItem.
			if(data != null){
				@SuppressWarnings("unchecked")
				List<String> imageUris = (List<String>) data.getExtras().getSerializable("key_photos");
				addImageFiles(imageUris);
			}
		}else if(requestCode == 31 && resultCode == RESULT_OK){
			if(data != null){
				String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
				String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
				// Chosen files that are images are added as pictures, and any other file as a
				// document.
				if(path != null && !path.equals("")){
					if(GroupsHelper.isImageFile(path)){
						ArrayList<String> uris = new ArrayList<String>();
						uris.add(path);
						addImageFiles(uris);
					}else{
						addDocumentFile(path,fileName);
					}
				}
			}
		}else if(requestCode == 79 && resultCode == RESULT_OK){
			if(data != null){
				// The chooser's value object replaces currentItem's entire value, and the row is
				// redrawn in the way that matches its type.
				ShenpiCustomValueContent apck = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
				if(currentItem == null){
					return;
				}
				if(apck != null){
					currentItem.setValue(apck);
					if(isMultiSelectType(currentItem)){
						renderMultiSelectValues(currentItem, true);
					}else if(isActionType(currentItem) || isTextInputType(currentItem) || isDatePickType(currentItem)){
						refreshTextItemView(currentItem);
					}
				}
			}
		}else if(requestCode == 36 && resultCode == 3){
			if(data != null){
				ArrayList<GroupUser> leaders = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
				if(currentItem == null || currentItem.getValue() == null){
					return;
				}
				// An empty selection clears the value: type 12 loses its single id, other types
				// their values list, and both lose the display name.
				if(leaders == null || leaders.isEmpty()){
					if(currentItem.getValue().getType().equals("12")){
						currentItem.getValue().setValue("");
					}else{
						currentItem.getValue().setValues(new ArrayList<String>());
					}
					currentItem.getValue().setValue_name("");
					refreshTextItemView(currentItem);
					return;
				}
				if(currentItem.getValue().getType().equals("12")){
					// user
					GroupUser user = GroupDataService.getInstance().getUserById(leaders.get(0).getUser_id());
					if(user != null){
						currentItem.getValue().setValue(user.getUser_id());
						currentItem.getValue().setValue_name(user.getNickname());
					}
				}else if(currentItem.getValue().getType().equals("24")){
				    ArrayList<String> values = new ArrayList<String>();
				    for(GroupUser user : leaders){
				        values.add(user.getUser_id());
				    }
				    currentItem.getValue().setValues(values);
					currentItem.getValue().setValue_name(GroupsHelper.joinNicknames(leaders));
				}
				refreshTextItemView(currentItem);
			}
		}else if(requestCode == 36 && resultCode == RESULT_OK){
			if(data != null){
				ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
				// An empty group selection clears type 15's single value or type 25's list.
				if(groups == null || groups.isEmpty()){
					if(currentItem.getValue().getType().equals("15")){
						currentItem.getValue().setValue("");
					}else if(currentItem.getValue().getType().equals("25")){
						currentItem.getValue().setValues(new ArrayList<String>());
					}
					currentItem.getValue().setValue_name("");
					refreshTextItemView(currentItem);
					return;
				}
				if(currentItem.getValue().getType().equals("15")){
				    String org = currentItem.getValue().getValue();
					currentItem.getValue().setValue(groups.get(0).getGroup_id());
					currentItem.getValue().setValue_name(groups.get(0).getGroup_name());
					// 如果是修改组，把 组成员 清空
					if(!org.equals("") && !org.equals(groups.get(0).getGroup_id())){
					    for(ExcelAppApproverItem block : excelApp.getUser_list()){
		                    if(block != null && block.getExcel_content_list() != null){
		                        for(ShenpiCustomItemContent sc: block.getExcel_content_list()){
		                            if(sc.getValue_ref4logic() != null && sc.getValue_ref4logic().getLogic().equals("group.member.uids") 
		                                    && sc.getValue_ref4logic().getItem_key().equals(currentItem.getKey()) 
		                                    && block.getExcel_key().equals(sc.getValue_ref4logic().getBlock_key())){
                                        sc.getValue().setValue("");
                                        sc.getValue().setValue_name("");
                                        refreshTextItemView(sc);
		                            }
		                        }
		                    }
		                }
					}
				}else if(currentItem.getValue().getType().equals("25")){
				    ArrayList<String> values = new ArrayList<String>();
                    for(GroupInfo user : groups){
                        values.add(user.getGroup_id());
                    }
					currentItem.getValue().setValues(values);
					currentItem.getValue().setValue_name(GroupsHelper.joinGroupNames(groups));
				}
				refreshTextItemView(currentItem);
			}
		}else if(requestCode == 61 && resultCode == RESULT_OK){
			if(data != null){
				String customer_id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
				// An unknown customer id clears the value instead of keeping stale text.
				CustomerItemContent c = GroupDataService.getInstance().findCustomerById(customer_id);
				if(c != null){
					currentItem.getValue().setValue_name(c.getName());
					currentItem.getValue().setValue(c.getId());
				}else{
					currentItem.getValue().setValue("");
					currentItem.getValue().setValue_name("");
				}
				
				refreshTextItemView(currentItem);
			}
		}else if(requestCode == 53 && resultCode == RESULT_OK){
			if(data != null){
				String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
				String lang = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
				String poi = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
				if(currentItem == null){
					return;
				}
				// The place name is both value and display name, and values holds longitude then
				// latitude for the map link.
				currentItem.getValue().setValue_name(poi);
				currentItem.getValue().setValue(poi);
				currentItem.getValue().setValues(new ArrayList<String>());
				currentItem.getValue().getValues().add(lang);
				currentItem.getValue().getValues().add(lat);
				refreshTextItemView(currentItem);
			}
		}else if(requestCode == 36 && resultCode == 58){
			// Replaces the follower list wholesale with the picker's result and mirrors it into
			// excelApp.
			ArrayList<GroupUser> followers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			followerUids.clear();
			for(GroupUser gu : followers){
				followerUids.add(gu.getUser_id());
			}
			excelApp.setFollower_uids(followerUids);
			followerText.setText(GroupsHelper.getUserNames(followerUids));
		}else if(requestCode == 96 && resultCode == RESULT_OK){
			int pos = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", 0);
			ExcelAppApproverItem block_created = (ExcelAppApproverItem) data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
			// The selector editor's block becomes both the single table row and the new row
			// template, then the special formula runs over it.
			ArrayList<ExcelAppApproverItem> items = new ArrayList<ExcelAppApproverItem>();
			items.add(block_created);
			// update its items
			ShenpiCustomItemContent item = CreateExcelActivity.this.items.get(pos);
			item.getValue().setTable(items);
			item.getValue().setTable_tpl(block_created);
			applyTableTemplate(item);
		}else if(requestCode == 87 && resultCode == RESULT_OK){
			int pos = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
			boolean shouldCreate = data.getBooleanExtra("INTENT_EXCEL_ITEM_CREATE_KEY", false);
			// The editor reports whether the row changed, which feeds isItemChanged for table
			// items; a create-again flag immediately opens another empty row.
			itemChanged = data.getBooleanExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", false);
			String item_id = data.getStringExtra("INTENT_EXCEL_ITEM_KEY");
			ExcelAppApproverItem block_created = (ExcelAppApproverItem) data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
			updateTableItem(block_created, item_id, pos);
			recomputeTableSums();
			if(shouldCreate){
				// create again
				openTableEditor(item_id);
			}			
		}else if(requestCode == 65 && resultCode == RESULT_OK){
			String country = data.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
			String parentCity = data.getStringExtra("INTENT_SELECT_PROVINCE_NAME_KEY");
			String city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
			String cityRet;
			// Stored as "province~city", repeating the province when no city was chosen; province
			// P alone gives "P~P". Only the first option text view in the row is updated.
			if(!TextUtils.isEmpty(city)){
				cityRet = parentCity + "~" + city;
			}else{
				cityRet = parentCity + "~" + parentCity;
			}
			currentItem.getValue().setValue(cityRet);
			currentItem.getValue().setValue_name(cityRet);
			ArrayList<String> values = new ArrayList<String>();
			values.add(cityRet);
			currentItem.getValue().setValues(values);
			for(int i=0; i<contentRoot.getChildCount(); i++){
				View view = contentRoot.getChildAt(i);
				Object tag = view.getTag();
				if(tag == currentItem){
					TextView mutiple_text = (TextView) view.findViewById(R.id.mutiple_text);
					mutiple_text.setText(cityRet);
					return;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_excel);
		// The shared options cache is reset on entry and on destroy, so cached options do not leak
		// between screens.
		CreateCustomFlowActivity.customOptionsCache = new HashMap<>();
		excelAppId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		createFromNotice = getIntent().getBooleanExtra("INTENT_CREATE_FROM_NOTICE", false);
		if(savedInstanceState != null){
			// Restores the camera path so a result arriving after recreation still finds its file.
			cameraImagePath = savedInstanceState.getString("camera_image_path", "");
		}
		if(excelAppId == null){
			excelAppId = "";
		}
		existingExcel = (ExcelAppModuleContent) this.getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		if(existingExcel != null && existingExcel.getFollower_uids() != null){
			// Kept separately from followerUids so isFollowersChanged can compare against what the
			// record had.
			originalFollowerUids = existingExcel.getFollower_uids();
		}
		initViews();
		voiceInputController = new VoiceMessageController(this);
        voiceInputController.bindViews(savedInstanceState, findViewById(R.id.root));
		// Items are loaded before the init check, because the check reads configItem, which
		// loadItems sets.
		loadItems();
		// A be_changed of "0" shows the init panel and defers rendering to onInitCompleted. If the
		// panel reports it did not show, rendering happens now.
		if(configItem != null && configItem.getConfig_init() != null && configItem.getConfig_init().getBe_changed().equals("0")){
			// should show config init panel
			configInitHelper = new InitTableAppPanel(this, excelAppId, configItem.getConfig_init().getName(), this);
            if(!configInitHelper.show()){
            	renderItems();
            	configInitHelper = null;
            }
		}else{
			renderItems();
		}	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the camera path needs saving; the form is rebuilt from the config and intent on
		// recreation.
		outState.putString("camera_image_path", cameraImagePath);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CreateCustomFlowActivity.customOptionsCache = new HashMap<>();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops recording and playback when the screen leaves the foreground.
		voiceInputController.stopAll();
	}
	
	private ArrayList<String> originalFollowerUids = new ArrayList<String>();
	 /**
	  * Set comparison: sizes must match and every original id must be present, so order is
	  * ignored. [a,b] against [b,a] is unchanged, and [a,b] against [a,c] is changed.
	  */
	 public boolean isFollowersChanged(ArrayList<String> newFollowerUids)
		{
			if(originalFollowerUids.size() != newFollowerUids.size())
				return true;
			
			for(String uid : originalFollowerUids)
				if(newFollowerUids.contains(uid) == false)
					return true;
			return false;
		}
	
	/*
	 * check whether item changed or not
	 * file lists are compared by file id
	 */
	 private boolean itemChanged = false;
	/**
	 * Items without an original copy, as in create mode, count as unchanged. Table items report
	 * the shared itemChanged flag rather than comparing rows. Value lists compare as equal-size
	 * sets. File lists count as changed when any file has an empty id or a different id set;
	 * originals with ids 1,2 and current files 2,1 are unchanged.
	 */
	public boolean isItemChanged(ShenpiCustomItemContent item){
		for(ShenpiCustomItemContent ori : originalItems){
			if(ori.getKey().equals(item.getKey())){
				if(isTableType(item)){
					return itemChanged;
				}else if(item.isSpecial() && !item.getValue().getValue().equals(ori.getValue().getValue())){
					return true;
				}
				if(isMultiSelectType(item) || isMemberType(item)){
					ArrayList<String> newList = new ArrayList<String>();
					ArrayList<String> orilList = new ArrayList<String>();
					if(item.getValue().getValues() != null){
						newList = item.getValue().getValues();
					}
					if(ori.getValue().getValues() != null){
						orilList = ori.getValue().getValues();
					}
					if(newList.size() == orilList.size()){
						for(String newValue : newList){
							if(!orilList.contains(newValue)){
								return true;
							}
						}
					}else{
						return true;
					}
				}else if(isTextInputType(item) || isActionType(item) || isDatePickType(item)){
					if(!item.getValue().getValue().equals(ori.getValue().getValue())){
						return true;
					}
				}else if(isFileType(item)){
					ArrayList<FileItemContent> newList = new ArrayList<FileItemContent>();
					ArrayList<FileItemContent> orilList = new ArrayList<FileItemContent>();
					if(item.getValue().getFiles() != null){
						newList = item.getValue().getFiles();
					}
					if(ori.getValue().getFiles() != null){
						orilList = ori.getValue().getFiles();
					}
					for(FileItemContent newFile : newList){
						if(newFile.getFile_id().equals("")){
							return true;
						}
					}
					if(newList.size() == orilList.size()){
						for(FileItemContent newFile : newList){
							boolean contains = false;
							for(FileItemContent orilFile : orilList){
								if(newFile.getFile_id().equals(orilFile.getFile_id())){
									contains = true;
									break;
								}
							}
							if(contains == false){
								return true;
							}
						}
					}else{
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}
	
	public void openGallery(){
		 // Opens the default photo selector with false as its flag; the picked photos return under
		 // key_photos.
		 ActivityLauncher.openPhotoSelectorDefault(this, false);
	}
	
	public void applyTableTemplate(final ShenpiCustomItemContent item){
		// Only special auto-compute items run their formula here, evaluated over the template's
		// fields; each result refreshes its selector row and its dependents.
		if(item.getValue().getTable_tpl() == null || item.getValue().getTable_tpl().getExcel_content_list() == null){
			return;
		}
		ExcelAppApproverItem table_tpl = item.getValue().getTable_tpl();
		if(item.isAutoComputeValue() && item.isSpecial()){
			AutoComputeManager computeManager = new AutoComputeManager();
			computeManager.setListener(new AutoComputeManager.Listener() {
				
				@Override
				public void onAutoCompute(AutoComputeManager manager,
						ShenpiCustomItemContent itemReal) {
					// refresh view and dependents
					if(itemReal != null){
						bindSelectorItem(itemReal);
						recomputeDependents(itemReal);
					}
				}
			});
			computeManager.autoCompute(item, table_tpl.getExcel_content_list());
		}
	}
	
	
}
