/*
 * Builds and submits a travel application form made of a start date and place, a return date and
 * place, one or more destination rows (arrival date plus name), a description and a list of
 * attachments. The host calls bindData first so that onCreateView and initViews can use the host
 * activity and any existing application; setRefreshing then copies that application into the views
 * through fillForm. submit validates the fields in screen order and hands the collected ItemData,
 * approvers, followers, description and attachments to the host's submitWithUpload. Attachments
 * arrive from the camera, the photo picker or the file chooser through onActivityResult and are
 * kept by the AttachmentListView.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.AttachmentListView.AttachmentListener;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.DestinationItem;
import com.jalvenix.content.ApplicationContent.ItemData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.ApplicationSettingItemView.ActionListener;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.KeyboardLayout;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Travel form page whose views are created in onCreateView and whose state lives in the views
 * themselves rather than in separate fields.
 */
public class CreateTravelApplicationFragment extends DataFragment {
	
	/**
	 * Host activity set by bindData; it supplies approvers, followers, the application type and
	 * the submit call.
	 */
	private CreateApplicationActivity activity;

	/**
	 * The two date items hold "yyyy-MM-dd" text written by showDatePicker or fillForm; the place
	 * and description items hold typed text.
	 */
	private ApplicationSettingItemView startDateItem, startPlaceItem, endDateItem, endPlaceItem, descriptionItem;
	
	/**
	 * Holds one inflated row per destination; submit, the title refresh and both refresh loops
	 * read the rows back by index.
	 */
	private LinearLayout destinationContainer;
	private LinearLayout addNewRoot;
	private TextView addNewText;
	
	private HorizontalScrollView attachmentScrollView;
	private LinearLayout attachmentContainer, filesRoot;
	private LinearLayout addFileButton;
	private AttachmentListView attachmentUploader;
	/**
	 * Stores the view type passed to bindData.
	 */
	private int mode = 0;
	
	/**
	 * Kept from onCreateView so addDestination can inflate new rows later.
	 */
	private LayoutInflater inflater = null;
	
	/**
	 * Application to edit, or null for a new one; null makes initViews add a single empty
	 * destination row.
	 */
	private ApplicationContent.ApplicationWrapper wrapper = null;
	
	/**
	 * File path handed to the camera in takePhoto and read back when its result arrives; it is
	 * saved in the instance state so it survives recreation.
	 */
	private String cameraImagePath = "";

	/**
	 * Checks start date, start place, return date, return place, approvers and then every
	 * destination row, in that order; the first empty value shows a toast and returns without
	 * submitting.
	 */
	private void submit() {
		String stimeStr = startDateItem.getTextContent();
		String etimeStr = endDateItem.getTextContent();
		String startloc = startPlaceItem.getTextContent();
		String backloc = endPlaceItem.getTextContent();
		
		String desc = descriptionItem.getTextContent();
		
		if(stimeStr.equals("")) {
			GroupsHelper.showToast("请选择出发时间", 10);
			return;
		}
		// The items hold only a date, so midnight is appended to form a full date-time, e.g.
		// "yyyy-MM-dd" becomes "yyyy-MM-dd 00:00:00".
		stimeStr += " 00:00:00";
		if(startloc.equals("")) {
			GroupsHelper.showToast("请输入出发地点", 10);
			return;
		}
		if(etimeStr.equals("")){
			GroupsHelper.showToast("请选择返回时间", 10);
			return;
		}
		etimeStr += " 00:00:00";
		
		if(backloc.equals("")) {
			GroupsHelper.showToast("请输入返回地点", 10);
			return;
		}
		
		final ArrayList<String> approver_uids  = activity.getApproverIdList();
		
		if(approver_uids.isEmpty()){
			GroupsHelper.showToast("请选择审批人", 10);
			return;
		}
		
		ItemData idata = new ItemData();
		idata.setStime(stimeStr);
		idata.setEtime(etimeStr);
		idata.setStartloc(startloc);
		idata.setBackloc(backloc);
		
		// Destinations are set only when at least one row exists; a row with an empty date or name
		// aborts the whole submit, and the toast names the row by its current title.
		if(destinationContainer.getChildCount() > 0) {
			ArrayList<DestinationItem> destinations = new ArrayList<DestinationItem>();
			for(int i = 0; i < destinationContainer.getChildCount(); i++) {
				View view = destinationContainer.getChildAt(i);
				ApplicationSettingItemView packedDestinationItem1 = (ApplicationSettingItemView)view.findViewById(R.id.setting_1);
				ApplicationSettingItemView packedDestinationItem2 = (ApplicationSettingItemView)view.findViewById(R.id.setting_2);
				
				String arrdateStr = packedDestinationItem1.getTextContent();
				String destinationName = packedDestinationItem2.getTextContent();
				String destinationTitle = packedDestinationItem2.getTitle();
				
				if(arrdateStr.equals("")) {
					GroupsHelper.showToast("请选择" + destinationTitle + "抵达时间", 10);
					return;
				}
				arrdateStr += " 00:00:00";
				
				if(destinationName.equals("")) {
					GroupsHelper.showToast("请输入" + destinationTitle, 10);
					return;
				}
					
				DestinationItem di = new DestinationItem();
				di.setName(destinationName);
				di.setArrdate(arrdateStr);
				destinations.add(di);
			}
			idata.setDsts(destinations);
		}

		ArrayList<String> cc_uids = activity.getFollowerUids();
		// Attachments are passed as the uploader's current file list and the upload and submit are
		// left to the host.
		activity.submitWithUpload(activity.getApplicationType(), idata, null, approver_uids, cc_uids, desc, "", this.attachmentUploader.getFileItems());
	}
	
	/**
	 * Finds and binds every view, wires the attachment uploader, the add-destination row and the
	 * host's right button to submit; it needs the activity from bindData because it calls methods
	 * on it.
	 */
	private void initViews(View vRoot) {
		LinearLayout outTimePlaceRoot = (LinearLayout)vRoot.findViewById(R.id.setting_travel_start);
		this.startDateItem = (ApplicationSettingItemView)outTimePlaceRoot.findViewById(R.id.setting_1);
		// The first bind argument is 0 for the date items, whose action opens the date picker, and
		// 1 for the text items, whose action does nothing here.
		this.startDateItem.bind(0, "出发时间", new ActionListener() {
			@Override
			public void onAction() {
				showDatePicker(startDateItem);
			}
		});
		adjustWidth(this.startDateItem);
		
		this.startPlaceItem = (ApplicationSettingItemView)outTimePlaceRoot.findViewById(R.id.setting_2);
		this.startPlaceItem.bind(1, "出发地点", new ActionListener() {
			@Override
			public void onAction() {
			}
		});
		RelativeLayout startPlaceRoot = (RelativeLayout)outTimePlaceRoot.findViewById(R.id.setting_2_root);
		adjustWidth(startPlaceRoot);
		
		LinearLayout backTimePlaceRoot = (LinearLayout)vRoot.findViewById(R.id.setting_travel_end);
		this.endDateItem = (ApplicationSettingItemView)backTimePlaceRoot.findViewById(R.id.setting_1);
		this.endDateItem.bind(0, "返回时间", new ActionListener() {
			@Override
			public void onAction() {
				showDatePicker(endDateItem);
			}
		});
		adjustWidth(this.endDateItem);
		
		this.endPlaceItem = (ApplicationSettingItemView)backTimePlaceRoot.findViewById(R.id.setting_2);
		this.endPlaceItem.bind(1, "返回地点", new ActionListener() {
			@Override
			public void onAction() {
			}
		});
		RelativeLayout backPlaceRoot = (RelativeLayout)backTimePlaceRoot.findViewById(R.id.setting_2_root);
		adjustWidth(backPlaceRoot);
		
		this.descriptionItem = (ApplicationSettingItemView)vRoot.findViewById(R.id.setting_detail);
		descriptionItem.bind(1, "说明", new ActionListener() {
			@Override
			public void onAction() {
			}
		});
		
		attachmentScrollView = (HorizontalScrollView)vRoot.findViewById(R.id.create_announcement_scrollview);
		attachmentScrollView.setVisibility(View.GONE);
		
		attachmentContainer = (LinearLayout)vRoot.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout)vRoot.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);
		
		// The uploader owns the attachment views; deleting an item only removes it from the list,
		// and upload results are ignored.
		attachmentUploader = new AttachmentListView(activity, true, attachmentScrollView, attachmentContainer, filesRoot, null,
				new AttachmentListener() {
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String msg) {
			}
			
			@Override
			public void onDelete(Object item) {
				attachmentUploader.remove(item);
			}
		});
		
		addFileButton = (LinearLayout)vRoot.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachmentDialog();
			}
		});
		
		final Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				refreshAllItems();
			}
		};
		
		// When the keyboard closes, the text items are refreshed 100 ms later, posted through the
		// scroll view.
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				if(state == KeyboardLayout.STATE_CLOSED) {
					attachmentScrollView.postDelayed(refreshRunnable, 100);
				}
			}
		});
		
		this.destinationContainer = (LinearLayout)vRoot.findViewById(R.id.setting_travel_place_root);
		
		this.addNewRoot = (LinearLayout)vRoot.findViewById(R.id.add_new_root);
		this.addNewRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDestination(false, null);
			}
		});
		
		this.addNewText = (TextView)vRoot.findViewById(R.id.add_new_text);
		
		activity.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// A new application starts with one destination row that has no remove button; an edited
		// one gets its rows from fillForm instead.
		if(wrapper == null)
			addDestination(true, null);
	}
	
	/**
	 * Sets the view to half the screen width, so each date item and its text neighbour share a
	 * row; the view's parent must be a LinearLayout because of the cast.
	 */
	private void adjustWidth(View view) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
		lp.width = GroupsHelper.getScreenWidth(activity, 0) / 2;
		view.setLayoutParams(lp);
	}
	
	/**
	 * Opens a dialog to pick a date for the given item, starting from the item's current date or,
	 * when empty, from today.
	 */
	private void showDatePicker(final ApplicationSettingItemView itemView) {
		String initText = itemView.getTextContent();
		
		GregorianCalendar initDate = null;
		if(!initText.equals("")) {
			DateTime dt = new DateTime(initText);
			initDate = new GregorianCalendar();
			initDate.setTimeInMillis(dt.getMilliseconds(TimeZone.getDefault()));
		}
		
		int year, month, day;
		if(initDate != null) {
			year = initDate.get(Calendar.YEAR);
			// Calendar months are zero-based, so March gives 2 and is stored as 3 here; the picker
			// is then given month-1, i.e. 2 again.
			month = initDate.get(Calendar.MONTH) + 1;
			day = initDate.get(Calendar.DAY_OF_MONTH);
		}
		else {
			GregorianCalendar gc = new GregorianCalendar();
			year = gc.get(Calendar.YEAR);
			month = gc.get(Calendar.MONTH) + 1;
			day = gc.get(Calendar.DAY_OF_MONTH);
		}
		
		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTimeWheels(year, month-1, day);
		AlertDialog.Builder dlgBuilder = DialogHelper.createTitledDialog(activity, "选择时间");
		dlgBuilder.setView(picker.getRootView());
		
		dlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker's month is used as one-based, so month - 1 converts it back for
				// GregorianCalendar before formatting as "yyyy-MM-dd".
				int month = picker.getMonth();
				int day = picker.getDay();
				int year = picker.getYear();
				GregorianCalendar gc = new GregorianCalendar();
				gc = new GregorianCalendar(year, month - 1, day, 0, 0);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String timeStr = sdf.format(gc.getTime());
				itemView.setTextContent(timeStr);
			}
		});
		
		dlgBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		final AlertDialog dialog = dlgBuilder.show();
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				dialog.setTitle(picker.getDateString());
			}
		});
		// The title follows the picker: set once now and again on every wheel change.
		dialog.setTitle(picker.getDateString());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Any dismissal, confirmed or cancelled, refreshes all date items so their display
				// matches their text.
				clearDateInputs();
			}});
	}
	
	/**
	 * Asks before removing a destination row, then renumbers the remaining rows so titles stay in
	 * sequence.
	 */
	private void confirmRemoveDestination(final View destinationView) {
		AlertDialog.Builder dlgBuilder = DialogHelper.createTitledDialog(activity, "确定移除目的地?");
		dlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				destinationContainer.removeView(destinationView);
				refreshDestinationTitles();
			}
		});
		dlgBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = dlgBuilder.create();
		dlg.show();
	}
	
	/**
	 * Titles each row by its position starting at one, and sets the add button to the next number;
	 * e.g. after removing the second of three rows, the old third row becomes the second and the
	 * button offers the third.
	 */
	private void refreshDestinationTitles() {
		for(int i = 0; i < destinationContainer.getChildCount(); i++) {
			View destinationView = destinationContainer.getChildAt(i);
			ApplicationSettingItemView dsetting = (ApplicationSettingItemView)destinationView.findViewById(R.id.setting_2);
			dsetting.setTitle("第" + GroupsHelper.toChineseNumber(i + 1) + "目的地");
		}
		addNewText.setText("+添加第" + GroupsHelper.toChineseNumber(destinationContainer.getChildCount() + 1) + "目的地");
	}
	
	/**
	 * Refreshes every free-text item, including each destination name; it runs after the keyboard
	 * closes and after fillForm.
	 */
	private void refreshAllItems() {
		startPlaceItem.refresh();
		endPlaceItem.refresh();
		descriptionItem.refresh();
		for(int i = 0; i < destinationContainer.getChildCount(); i++) {
			View dv = destinationContainer.getChildAt(i);
			ApplicationSettingItemView desc = (ApplicationSettingItemView)dv.findViewById(R.id.setting_2);
			desc.refresh();
		}
	}
	
	/**
	 * Refreshes the start and return date items and the date item of each destination row.
	 */
	private void clearDateInputs() {
		startDateItem.refresh();
		endDateItem.refresh();
		for(int i = 0; i < destinationContainer.getChildCount(); i++) {
			View dv = destinationContainer.getChildAt(i);
			ApplicationSettingItemView descItem = (ApplicationSettingItemView)dv.findViewById(R.id.setting_1);
			descItem.refresh();
		}
	}
	
	/**
	 * Adds a non-image file as an attachment of type "3"; photos use type "1" in addPhotos.
	 */
	private void addFileItem(String path, String filename) {
		FileItemContent fi = new FileItemContent();
		fi.setFile_path(path);
		fi.setType("3");
		fi.setFile_name(filename);
		this.attachmentUploader.add(fi);
	}
	
	/**
	 * Inflates and appends one destination row, binds its date and name items, and fills them from
	 * destination when one is given.
	 */
	private void addDestination(boolean firstOne, DestinationItem destination) {
		final View packedDestinationView = inflater.inflate(R.layout.listarray_application_travel, null);
		destinationContainer.addView(packedDestinationView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final ApplicationSettingItemView packedDestinationItem1 = (ApplicationSettingItemView)packedDestinationView.findViewById(R.id.setting_1);
		packedDestinationItem1.bind(0, "抵达时间", new ActionListener() {
			@Override
			public void onAction() {
				showDatePicker(packedDestinationItem1);
			}
		});
		adjustWidth(packedDestinationItem1);
		
		final ApplicationSettingItemView packedDestinationItem2 = (ApplicationSettingItemView)packedDestinationView.findViewById(R.id.setting_2);
		// The row was already added, so the child count equals its position: the first row is
		// titled one, the third row three.
		packedDestinationItem2.bind(1, "第" + GroupsHelper.toChineseNumber(destinationContainer.getChildCount()) +"目的地", new ActionListener() {
			@Override
			public void onAction() {
			}
		});
		
		RelativeLayout rightRoot = (RelativeLayout)packedDestinationView.findViewById(R.id.setting_2_root);
		adjustWidth(rightRoot);
		
		LinearLayout rightRemoveContainer = (LinearLayout)packedDestinationView.findViewById(R.id.setting_2_delete);
		// The first row gets no remove button; rows added later can be removed through
		// confirmRemoveDestination.
		if(firstOne) { //第一个字段不显示减号
			rightRemoveContainer.setVisibility(View.GONE);
		}
		else {
			rightRemoveContainer.setVisibility(View.VISIBLE);
		}
		rightRemoveContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRemoveDestination(packedDestinationView);
			}
		});
		
		// The add button always names the number after the current row count, e.g. two rows give
		// three.
		addNewText.setText("+添加第" + GroupsHelper.toChineseNumber(destinationContainer.getChildCount() + 1) + "目的地");
		
		if(destination != null){
			packedDestinationItem1.setTextContent(GroupsHelper.toDateOnly(destination.getArrdate()));
			packedDestinationItem2.setTextContent(destination.getName());
		}
	}
	
	/**
	 * Adds each path as an attachment of type "1"; an empty list adds nothing.
	 */
	public void addPhotos(List<String> photoPaths) {
		for(String p : photoPaths) {
			FileItemContent fi = new FileItemContent();
			fi.setFile_path(p);
			fi.setType("1");
			this.attachmentUploader.add(fi);
		}
	}
	
	/**
	 * Reports whether leaving would lose input: any description, attachment, approver, start or
	 * return field, or more than the single default destination row.
	 */
	public boolean hasUnsavedInput() {
		String approvalDesc = this.descriptionItem.getTextContent();
		if(!approvalDesc.equals("")) {
			return true;
		}
		if(!this.attachmentUploader.getFileItems().isEmpty()) {
			return true;
		}
		String uuid = activity.getApproverIdList().isEmpty() ? "" : "NON EMPTY";
		if(!uuid.equals("")) {
			return true;
		}
		
		String stimeStr = startDateItem.getTextContent();
		String etimeStr = endDateItem.getTextContent();
		String startloc = startPlaceItem.getTextContent();
		String backloc = endPlaceItem.getTextContent();
		if(!stimeStr.equals("") || !etimeStr.equals("") || !startloc.equals("") || !backloc.equals("")) {
			return true;
		}

		// One row is added by default, so only a second row counts; text typed into the rows
		// themselves is not checked.
		if(destinationContainer.getChildCount() > 1) {
			return true;
		}
		
		return false;
	}
	
	public void pickFromAlbum() {
		ActivityLauncher.openPhotoSelectorDefault(activity, false);
	}
	
	/**
	 * Copies an existing application into the form; the views must already exist, so this runs
	 * only after onCreateView.
	 */
	public void fillForm(ApplicationWrapper wrapper) {
		if(wrapper.getDesc() != null) {
			descriptionItem.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> attachments = wrapper.getDesc().getAttachments();
			if(attachments != null) {
				this.attachmentUploader.setFileItems(attachments);
			}
		}
		
		this.startDateItem.setTextContent(GroupsHelper.toDateOnly(wrapper.getItem().getStime()));
		this.startPlaceItem.setTextContent(wrapper.getItem().getStartloc());
		this.endDateItem.setTextContent(GroupsHelper.toDateOnly(wrapper.getItem().getEtime()));
		this.endPlaceItem.setTextContent(wrapper.getItem().getBackloc());
		
		// Each stored destination adds a row, and only the first one hides its remove button.
		if(wrapper.getItem().getDsts() != null && !wrapper.getItem().getDsts().isEmpty()) {
			for(int i = 0; i < wrapper.getItem().getDsts().size(); i++) {
				boolean firstOne = i == 0 ? true : false;
				addDestination(firstOne, wrapper.getItem().getDsts().get(i));
			}
		}
		
		// Both refreshes run after all text is set so every item, including the new destination
		// rows, shows its content.
		refreshAllItems();
		clearDateInputs();
	}
	
	/**
	 * Lists camera, album, file and cancel; the choice is matched by its label, and cancel matches
	 * none so it only closes the dialog.
	 */
	public void showAttachmentDialog() {
		ArrayList<CharSequence> itemList = new ArrayList<CharSequence>();
		itemList.add("相机");
		itemList.add("从相册选择");
		itemList.add("附件");
		itemList.add("取消");
		final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = items[which];
				if(item.equals("相机")) {
					takePhoto();
				}
				else if(item.equals("从相册选择")) {
					pickFromAlbum();
				}
				else if(item.equals("附件")) {
					ActivityLauncher.openFileChooser(activity);
				}
			}
		});
		builder.setTitle("请选择");
		builder.create().show();
	}
	
	/**
	 * Names the photo file by the current time in milliseconds under the image directory and asks
	 * the camera to write there; the result returns with request code 8.
	 */
	public void takePhoto() {
		cameraImagePath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, 8);
    }
	
	@Override
	public void bindData(Activity activity, Object data, int vt) {
		this.activity = (CreateApplicationActivity) activity;
		this.mode = vt;
		this.wrapper = (ApplicationWrapper)data;
	}
	
	@Override
	public void setRefreshing(boolean flag) {
		// Refreshing only refills the form from the bound application; for a new application it
		// does nothing.
		if(wrapper != null) {
			fillForm(wrapper);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera result: the photo at cameraImagePath is passed to saveTempUpload and added only
		// when a non-empty path comes back.
		if(requestCode == 8 && resultCode == Activity.RESULT_OK) {
			String newPath = GroupsHelper.saveTempUpload(cameraImagePath);
			if(newPath != null && !newPath.equals("")) {
				ArrayList<String> photoPath = new ArrayList<String>();
				photoPath.add(newPath);
				addPhotos(photoPath);
			}
		}
		else if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// The chosen photo paths arrive as a serializable list under "key_photos".
			List<String> photoPath = (List<String>)data.getExtras().getSerializable("key_photos");
			addPhotos(photoPath);
		}
		else if(requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String filepath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String filename = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			// A chosen file becomes a photo attachment when GroupsHelper counts it as an image,
			// otherwise a plain file attachment keeping its name.
			if(filepath != null && !filepath.equals("")) {
				if(GroupsHelper.isImageFile(filepath)) {
					ArrayList<String> photoPath = new ArrayList<String>();
					photoPath.add(filepath);
					addPhotos(photoPath);
				}
				else {
					addFileItem(filepath, filename);
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Restores the camera path so a photo taken while the fragment was recreated can still be
		// found.
		if(savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("camera_image_path", "");
		}
		View v = inflater.inflate(R.layout.page_create_application_travel, container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_image_path", cameraImagePath);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
