/*
 * Drives a form screen that either creates a customer record (empty customer id) or edits an
 * existing one, including template-defined custom fields, an avatar and attachments. onCreate
 * reads the id and customer from the intent, resolves owners, followers and custom field values,
 * and wires the fixed views. It then fills those views and builds one row per custom field inside
 * configRoot, tagging each row with its field item so that later code finds rows by reference.
 * Pickers launched from rows first record currentItem and targetManager; onActivityResult reads
 * those fields to write the chosen value, files or users back into the item and redraw its row.
 * Saving validates every tagged row and uploads any new files through FileUploadManager. It then
 * posts a CustomerUploadTask for a new customer or a CustomerFormTask for an edit, and updates the
 * local cache from the reply.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.AttachmentController;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.adapter.CompanyNameAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UpdateCustomerResultContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CustomerFormTask;
import com.jalvenix.task.CustomerUploadTask;
import com.jalvenix.task.DefaultNetTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;
import com.solmevia.utility.ValidationUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrmCreateCustomerActivity extends GroupsBaseActivity {
	private ScrollView scrollView;
	private EditText nameEdit;
	private AutoCompleteTextView companyEdit;
	private LinearLayout companySearchButton;
	private EditText positionEdit;
	private EditText describeEdit;
	private TextView birthdayText;
	private LinearLayout phoneAddButton;
	private LinearLayout phoneRoot;
	private LinearLayout emailAddButton;
	private LinearLayout emailRoot;
	private LinearLayout addFileButton;
	private RelativeLayout ownerRoot;
	private RelativeLayout watcherRoot;
	private RelativeLayout visibleRoot;
	private ImageView visibleImage;
	private TextView ownerText;
	private TextView watcherText;
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	private AttachmentListView attachmentManager;
	/**
	 * Owner and follower user ids. In edit mode these are the lists held by the loaded customer;
	 * otherwise they are fresh lists. The owner and follower result handlers clear and refill them
	 * in place, and both submit paths hand these same lists to the outgoing customer object.
	 */
	private ArrayList<String> ownerIds;
	private ArrayList<String> followerIds;
	private LinearLayout avatarAddButton;
	private CircleAvatar avatarView;
	private RelativeLayout avatarRoot;
	/**
	 * An empty string selects create mode and a non-empty id selects edit mode. loadCustomerInfo
	 * turns a missing intent extra into an empty string before initViews and the submit button
	 * compare it.
	 */
	private String customerId;
	private LinearLayout configRoot;
	private ImageView birthdayClearButton;

	/**
	 * Null means no birthday. It is set only by the birthday picker or from the loaded customer,
	 * and the clear button resets it to null.
	 */
	private GregorianCalendar birthday = null;
	/**
	 * Custom field definitions with their current values. buildItemViews renders each one into
	 * configRoot and tags the row with the item object itself, so refresh and result code later
	 * find the row by comparing getTag by reference.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems;
	private CustomerItemContent customer = null;

	private boolean visibleToLeaders = true;

	/**
	 * dateFormat shows and parses the birthday. dateTimeFormat is used only when the birthday is
	 * sent, so a picked birthday goes out as its date followed by 00:00:00.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Becomes true when the main attachment list gains or loses a file. In edit mode it decides
	 * whether those attachments are uploaded, whether file ids are sent and whether the cached
	 * customer's files are replaced.
	 */
	private boolean filesChanged = false;
	/**
	 * Non-null only after a new avatar image was cropped on this screen. Its presence forces the
	 * upload step and adds the avatar fields to the saved customer.
	 */
	private FileItemContent avatarFile = null;

	private CompanyNameAdapter companyAdapter = null;
	
	/**
	 * Deep copies of the custom fields, taken right after an edited customer's values were merged
	 * in. isItemChanged compares live items against these by key.
	 */
	private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<ShenpiCustomItemContent>();

	private AttachmentController voiceRecorder;
	/**
	 * Voice gesture state shared between a voice row's touch listener, which starts recording, and
	 * dispatchTouchEvent, which follows the finger and ends the recording. voiceHintText and
	 * voiceButton point at the pressed row's views only while a recording is in progress.
	 */
	private boolean inCancelZone = false;
	private boolean voiceRecording = false;
	private float voiceStartY = 0;
	/**
	 * Upward finger travel, 80dp converted to pixels once at class initialization, beyond which
	 * releasing cancels the recording.
	 */
	private static final int voiceCancelDistance = GroupsHelper.dpToPx(80);
	private TextView voiceHintText = null;
	private LinearLayout voiceButton = null;

	/**
	 * Destination for the next picked image, file or recording, and the field it belongs to. When
	 * targetManager is attachmentManager, files go to the customer's own attachment list;
	 * otherwise they are also appended to currentItem's value files.
	 */
	private AttachmentListView targetManager = null;
	private ShenpiCustomItemContent currentItem = null;

	private boolean choosingAttachment = false;
	
	/**
	 * Where the camera is asked to write its picture. It is kept in saved instance state so the
	 * camera result can still find the file if the activity is recreated in the meantime.
	 */
	private String cameraFilePath = "";
	
	private static int grayBackgroundColor = 0xfff7f7f7;
	private static int disabledTextColor = 0xff999999;
	
	/**
	 * Type codes whose answer is a list of ids in getValues rather than a single value;
	 * addNormalRow, validateItem and isItemChanged branch on this.
	 */
	private boolean isMultiSelectType(ShenpiCustomItemContent item){
		return item.getValue().getType().equals("25") || item.getValue().getType().equals("24");
	}
	
	/**
	 * Type codes whose single value is chosen on another screen. addNormalRow shows an arrow for
	 * them and launches the matching chooser.
	 */
	private boolean isPickerType(ShenpiCustomItemContent item){
		return item.getValue().getType().equals("9")
				|| item.getValue().getType().equals("10") 
				|| item.getValue().getType().equals("11") 
				|| item.getValue().getType().equals("12")
				|| item.getValue().getType().equals("13") 
				|| item.getValue().getType().equals("14")
				|| item.getValue().getType().equals("15") 
				|| item.getValue().getType().equals("20");
	}
	
	private boolean isDateType(ShenpiCustomItemContent item){
		return item.getValue().getType().equals("5")
				|| item.getValue().getType().equals("6");
	}

	/**
	 * Shows a freshly cropped local image as the avatar and records it for upload. file_id and url
	 * are blanked so the upload step treats it as new, and type "1" matches the type used for
	 * picked images.
	 */
	private void setAvatarFile(String filePath) {
		ImageLoader.getInstance().displayMemory(filePath, avatarView,
				DefaultBitmaps.getAvatarNull(), imageCache);

		avatarView.setTag(filePath);

		avatarAddButton.setVisibility(View.INVISIBLE);
		if (avatarFile == null) {
			avatarFile = new FileItemContent();
		}
		avatarFile.setFile_path(filePath);
		avatarFile.setFile_id("");
		avatarFile.setFile_url("");
		avatarFile.setType("1");
	}
	
	/**
	 * Opens the wheel picker on the stored birthday, or on today when none is set. The month is
	 * kept 1-based here and converted back with minus one, so Calendar month index 2 becomes 3 and
	 * is passed to the picker as 2 again.
	 */
	private void showBirthdayPicker(){
		GroupsHelper.hideKeyboard(this, nameEdit);

		int year;
		int month;
		int dayOfMonth;

		if (birthday == null) {
			Calendar calendar = new GregorianCalendar();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			year = birthday.get(Calendar.YEAR);
			month = birthday.get(Calendar.MONTH) + 1;
			dayOfMonth = birthday.get(Calendar.DAY_OF_MONTH);
		}

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDateTimeWheels(year, month - 1, dayOfMonth);
		final AlertDialog dialog = DialogHelper
				.createTitledDialog(this, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
								int month = picker.getMonth();
								int day = picker.getDay();
								int year = picker.getYear();
								// The picker's month is 1-based, so month 3 becomes Calendar index
								// 2. Hour and minute are fixed at zero because only the date is
								// kept.
								birthday = new GregorianCalendar(year,
										month - 1, day, 0, 0);
								birthdayText
										.setText(dateFormat.format(birthday
												.getTime()));
							}
						})
				.setNegativeButton(
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
		// Keeps the dialog title in step with the wheels; the title is also set once right after
		// show, because the listener fires only on changes.
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int monthOfYear,
					int dayOfMonth, int hourOfDay, int minute) {
				dialog.setTitle(picker.getDateString());
			}
		});
		dialog.setTitle(picker.getDateString());
	}

	/**
	 * Date-only picker for custom fields, always starting at today rather than at the field's
	 * current value.
	 */
	private void showDatePicker(final ShenpiCustomItemContent item,
			final ApplicationCustomerSettingItemView view) {
		Calendar calendar = new GregorianCalendar();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDateTimeWheels(year, month - 1, dayOfMonth);
		final AlertDialog dialog = DialogHelper
				.createTitledDialog(this, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
								int month = picker.getMonth();
								int day = picker.getDay();
								int year = picker.getYear();
								GregorianCalendar gc = new GregorianCalendar(
										year, month - 1, day, 0, 0);

								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								String value_name = dateFormat.format(gc
										.getTime());

								// The stored value carries a time of 00:00 in "yyyy-MM-dd HH:mm"
								// form, while value_name, which is what the row shows, is only
								// "yyyy-MM-dd".
								item.getValue().setValue(
										dateTimeFormat.format(gc.getTime()));
								item.getValue().setValue_name(value_name);

								view.setTextContent(value_name);
								view.refreshView();

							}
						})
				.setNegativeButton(
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int monthOfYear,
					int dayOfMonth, int hourOfDay, int minute) {
				dialog.setTitle(picker.getDateString());
			}
		});
		dialog.setTitle(picker.getDateString());

	}

	/**
	 * Date and time picker for custom fields, initialised with today's date and current hour and
	 * minute. Both value and value_name receive the same "yyyy-MM-dd HH:mm" text.
	 */
	private void showDateTimePicker(final ShenpiCustomItemContent item,
			final ApplicationCustomerSettingItemView view) {
		Calendar calendar = new GregorianCalendar();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDateTimeWheelsFull(year, month - 1, dayOfMonth, hour, minute);
		final AlertDialog dialog = DialogHelper
				.createTitledDialog(this, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
								int month = picker.getMonth();
								int day = picker.getDay();
								int hour = picker.getHour();
								int minute = picker.getMinute();
								int year = picker.getYear();
								GregorianCalendar gc = new GregorianCalendar(
										year, month - 1, day, hour, minute);

								SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								String value_name = dateTimeFormat.format(gc
										.getTime());

								item.getValue().setValue(value_name);
								item.getValue().setValue_name(value_name);

								view.setTextContent(value_name);
								view.refreshView();
							}
						})
				.setNegativeButton(
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int monthOfYear,
					int dayOfMonth, int hourOfDay, int minute) {
				dialog.setTitle(picker.getDateTimeString());
			}
		});
		dialog.setTitle(picker.getDateTimeString());
	}

	/**
	 * Adds one row per custom field, in template order. The checks run in this order, so
	 * option-list types are caught before picker or text types. An item matching none of them gets
	 * no row, and because both submit methods read items from configRoot's rows, such an item is
	 * neither validated nor sent.
	 */
	private void buildItemViews() {

		if (customItems != null) {
			for (ShenpiCustomItemContent item : customItems) {
				if (item.getValue().getType().equals("4")
						|| item.getValue().getType().equals("19")) {
					addFileRow(item);
				} else if (item.getValue().getType().equals("18")) {
					addVoiceRow(item);
				} else if (item.getValue().getType().equals("17")) {
					addSpacerView(item);
				} else if (isOptionListType(item)) {
					addMultiSelectRow(item);
				} else if (isPickerType(item)) {
					addNormalRow(item);
				} else if (isTextInputType(item)) {
					addNormalRow(item);
				} else if (isDateType(item)) {
					addNormalRow(item);
				}
			}
		}
	}

	/**
	 * Redraws the option lines inside the row tagged with this item. An empty or null values list
	 * shows a single grey hint line. Type "7" shows only its first value as plain text; other
	 * types show one line per value, with the check icon only for type "8". isNew false greys
	 * every line.
	 */
	private void refreshMultiSelectValues(ShenpiCustomItemContent item,boolean isNew) {
		final boolean isSingle = item.getValue().getType().equals("8");
		boolean isCount = false;
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View root = configRoot.getChildAt(i);

			// Rows are matched by reference to the tag set when the row was built, not by key.
			if (root.getTag() != item) {
				continue;
			}

			LinearLayout multiRoot = (LinearLayout) root
					.findViewById(R.id.setting_mutiple_root);
			multiRoot.removeAllViews();
			
			if (item.getValue().getValues() == null
					|| item.getValue().getValues().isEmpty()) {
				addSelectOption(getItemHint(item),true, isSingle,multiRoot,isNew);
				break;
			}
			

			if(item.getValue().getType().equals("7")){
				addPlainOption(item.getValue().getValues().get(0),isCount, multiRoot,isNew);
				
			}
			else {
				for (String option : item.getValue().getValues()) {
					addSelectOption(option, isCount, isSingle,multiRoot,isNew);
				}
			}
			break;
		}
	}

	/**
	 * Pushes the item's value_name into the row's custom view. It needs the row's tag to be set
	 * already, which is why addNormalRow tags before calling this.
	 */
	private void refreshItemView(ShenpiCustomItemContent item) {
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View root = configRoot.getChildAt(i);
			if (root.getTag() != item) {
				continue;
			}

			ApplicationCustomerSettingItemView customView = (ApplicationCustomerSettingItemView) root.findViewById(R.id.application_item);
			customView.setTextContent(item.getValue().getValue_name());
			customView.refreshView();
			break;
		}
	}

	/**
	 * Fills the fixed fields from the customer, then builds the custom field rows. In edit mode it
	 * closes the screen when no customer can be found. Phone and email rows are added one per
	 * stored entry, and owner and follower ids are shown as user names.
	 */
	private void loadCustomerData() {

		if (customer == null) {
			customer = GroupDataService.getInstance().findCustomerById(customerId);
		}

		if ((customer == null && !customerId.equals(""))) {
			finish();
			return;
		}

		if (customer != null) {

			// A birthday sent with a time part still parses here, because
			// SimpleDateFormat.parse(String) stops after "yyyy-MM-dd" and ignores trailing text.
			if (!customer.getBirthday().equals("")) {
				birthday = new GregorianCalendar();
				try {
					birthday.setTime(dateFormat.parse(customer.getBirthday()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			updateVisibleIcon();

			nameEdit.setText(customer.getName());

			String shortCompanyname = customer.getShowCompanyname();
			companyEdit.setText(shortCompanyname);

			positionEdit.setText(customer.getPosition());

			describeEdit.setText(customer.getRemark());

			if (customer.getPhones() != null && !customer.getPhones().isEmpty()) {
				for (String phone : customer.getPhones()) {
					addPhoneField(phone);
				}
			}

			if (customer.getEmails() != null && !customer.getEmails().isEmpty()) {
				for (String email : customer.getEmails()) {
					addEmailField(email);
				}
			}

			if (birthday != null) {
				birthdayText.setText(dateFormat.format(birthday.getTime()));
			}

			// An existing avatar is loaded from disk or network by URL. avatarFile stays null, so
			// editing without a new avatar does not upload or resend it.
			if (!customer.getAvatar().equals("")) {

				avatarAddButton.setVisibility(View.INVISIBLE);
				ImageLoader.getInstance().displayDisk(customer.getAvatar(),
						avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
				avatarView.setTag(customer.getAvatar());
			}

			if (customer.getFiles() != null) {
				attachmentManager.setFileItems(customer.getFiles());
			}
		}

		ownerText.setText(GroupsHelper.getUserNames(ownerIds));
		watcherText.setText(GroupsHelper.getUserNames(followerIds));

		buildItemViews();
	}

	private void updateVisibleIcon() {
		if (visibleToLeaders) {
			visibleImage.setImageResource(R.drawable.android_button_enable);
		} else {
			visibleImage.setImageResource(R.drawable.android_button_disable);
		}
	}
	
	/**
	 * Inflates one option line into multiRoot. Hint lines are light grey and never show the icon.
	 * Real options show the icon only when isSingle is true, and isNew false overrides the colour
	 * with the disabled grey.
	 */
	private void addSelectOption(String value, boolean isHint, boolean isSingle,LinearLayout multiRoot,boolean isNew) {
		LayoutInflater inflater = this.getLayoutInflater();
		final View multiView = inflater.inflate(
				R.layout.listarray_config_application_mutiple_select_item,
				null);

		ImageView icon = (ImageView) multiView.findViewById(R.id.mutiple_icon);
		TextView text = (TextView) multiView.findViewById(R.id.mutiple_text);
		text.setText(value);
		multiRoot.addView(multiView);

		if (isHint) {
			text.setTextColor(0xffaaaaaa);
			icon.setVisibility(View.GONE);
		} else {
			text.setTextColor(0xff333333);
			if (isSingle) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
		
		if(!isNew){
			text.setTextColor(disabledTextColor);
		}
	}
	
	/**
	 * Row for option-list fields. Tapping it opens the shared choose-related screen with the
	 * item's value, whose reply arrives under request code 79.
	 */
	private void addMultiSelectRow(final ShenpiCustomItemContent item) {

		LayoutInflater inflater = this.getLayoutInflater();
		final View root = inflater.inflate(
				R.layout.listarray_config_application_mutiple_item, null);

		configRoot.addView(root);
		ImageView divider = (ImageView) root.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) root
				.findViewById(R.id.setting_option_img);

		TextView title = (TextView) root.findViewById(R.id.setting_title);
		title.setTextColor(0xffaaaaaa);
		title.setText(item.getName());

		final LinearLayout multiRoot = (LinearLayout) root
				.findViewById(R.id.setting_mutiple_root);

		RelativeLayout settingRoot = (RelativeLayout) root
				.findViewById(R.id.setting_root);
		settingRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentItem = item;
				ActivityLauncher.openApplicationChooseRelatedWithComponent(CrmCreateCustomerActivity.this,
						currentItem.getValue(), currentItem.getName());
			}
		});

		// A hint line is added first, but refreshMultiSelectValues below clears multiRoot and
		// redraws from the item's values. The tag must be set before that call, because the
		// refresh locates this row by tag.
		addSelectOption(getItemHint(item),true, false,multiRoot,true);

		root.setTag(item);

		// The marker image is shown only when is_option is not "1"; validateItem treats those same
		// fields as ones that must be filled in.
		boolean isOption = item.getIs_option().equals("1") ? false : true;
		String optionString = "";
		if (isOption) {
			optionString = "1";
		} else {
			optionString = "0";
		}

		if (optionString.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		} else {
			optionImg.setVisibility(View.GONE);
		}

		refreshMultiSelectValues(item,true);
	}
	
	/**
	 * Like addSelectOption but never shows the icon; it is used for type "7", whose first value is
	 * shown as plain text.
	 */
	private void addPlainOption(String value, boolean isHint,LinearLayout multiRoot,boolean isNew) {
		LayoutInflater inflater = this.getLayoutInflater();
		final View multiView = inflater.inflate(
				R.layout.listarray_config_application_mutiple_select_item,
				null);

		ImageView icon = (ImageView) multiView.findViewById(R.id.mutiple_icon);
		TextView text = (TextView) multiView.findViewById(R.id.mutiple_text);
		text.setText(value);
		multiRoot.addView(multiView);

		icon.setVisibility(View.GONE);
		if (!isNew) {
			text.setTextColor(disabledTextColor);
		}else{
			text.setTextColor(0xff333333);
		}
	}

	/**
	 * Fills defaults for a new customer, changing only lists that are empty. The current user
	 * becomes the sole owner. Followers come from the cached key: "empty" adds nobody, an empty
	 * string adds the current user, and otherwise the ids are split on "-" and only users found in
	 * some group are kept. For example, "u1-u2" where only u1 is in a group gives [u1].
	 */
	public static void fillDefaultUsers(ArrayList<String> owner,ArrayList<String> follower){
		UserProfile profile = SessionManager.getCurrentUser();
		
		if(profile != null){
			if(owner != null && owner.isEmpty()){
				owner.add(profile.getId());
			}
			
			if(follower != null && follower.isEmpty()){
				String cache = AppSettingsStore.getUserCompanyString("CUSTOMER_FOLLOWER_KEY");
				if(!cache.equals("empty")){
					if(!cache.equals("")){
						String[] cacheFollowers = cache.split("-");
						if(cacheFollowers != null){
							for(String cacheFollower:cacheFollowers){
								if(GroupDataService.getInstance().hasUserInAnyGroup(cacheFollower)){
									follower.add(cacheFollower);
								}
							}
						}
					}
					else{
						follower.add(profile.getId());
					}
				}
			}
		}
	}
	
	/**
	 * A fixed 20dp blank strip. It still carries the item tag, because both submit loops cast
	 * every configRoot child's tag to an item, and validateItem lets type "17" through.
	 */
	private void addSpacerView(ShenpiCustomItemContent item) {

		LinearLayout spacerView = new LinearLayout(this);
		spacerView.setBackgroundColor(0xffffffff);
		spacerView.setTag(item);
		configRoot.addView(spacerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20)));
	}

	/**
	 * Adds one removable email line. An empty argument means the user pressed add, so the new
	 * field takes focus and opens the keyboard; a non-empty argument is a stored address being
	 * shown.
	 */
	private void addEmailField(String email) {
		LayoutInflater inflater = this.getLayoutInflater();
		final View contactItemView = inflater.inflate(
				R.layout.listarray_crm_create_customer_contact, null);
		final EditText contactEdit = (EditText) contactItemView
				.findViewById(R.id.customer_contact_edit);
		contactEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		TextView contactTitle = (TextView) contactItemView
				.findViewById(R.id.customer_contact_title);
		contactTitle.setText("email");

		if (!email.equals("")) {
			contactEdit.setText(email);
		} else {
			contactEdit.requestFocus();
			GroupsHelper.focusAndShowKeyboard(this, contactEdit);
		}

		Button deleteButton = (Button) contactItemView
				.findViewById(R.id.customer_contact_delete_btn);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emailRoot.removeView(contactItemView);
			}
		});
		emailRoot.addView(contactItemView);
	}

	/**
	 * Adds a non-image file picked from the file chooser as type "3". For a custom field row it
	 * also goes into the item's files and clears the row's hint text; for the main list it marks
	 * filesChanged.
	 */
	private void onFilePicked(String filePath, String name) {
		FileItemContent file = new FileItemContent();
		file.setFile_path(filePath);
		file.setType("3");
		file.setFile_name(name);

		targetManager.add(file);
		if (targetManager != attachmentManager) {
			if (currentItem.getValue().getFiles() == null) {
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			currentItem.getValue().getFiles().add(file);

			for (int i = 0; i < configRoot.getChildCount(); i++) {
				View root = configRoot.getChildAt(i);
				if (root.getTag() != currentItem) {
					continue;
				}

				TextView text = (TextView) root.findViewById(R.id.setting_text);
				text.setText("");
				break;
			}
		} else {
			filesChanged = true;
		}
	}
	
	/**
	 * Row for file and image fields (types "4" and "19") with its own AttachmentListView, so each
	 * field keeps its files separate from the customer's main attachments.
	 */
	private void addFileRow(final ShenpiCustomItemContent item) {
		LayoutInflater inflater = this.getLayoutInflater();
		final View fileItemView = inflater.inflate(
				R.layout.listarray_config_application_file_item, null);

		final TextView titleText = (TextView) fileItemView
				.findViewById(R.id.setting_title);
		titleText.setTextColor(0xffaaaaaa);

		final TextView text = (TextView) fileItemView
				.findViewById(R.id.setting_text);

		ImageView divider = (ImageView) fileItemView
				.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) fileItemView
				.findViewById(R.id.setting_option_img);

		titleText.setText(item.getName());
		LinearLayout root = (LinearLayout) fileItemView.findViewById(R.id.root);

		LinearLayout addFileButton = (LinearLayout) fileItemView
				.findViewById(R.id.setting_add_file_btn);

		final HorizontalScrollView picScrollView = (HorizontalScrollView) fileItemView
				.findViewById(R.id.create_announcement_scrollview);
		final LinearLayout picRoot = (LinearLayout) fileItemView
				.findViewById(R.id.create_announcement_attachment);
		final LinearLayout fileRoot = (LinearLayout) fileItemView
				.findViewById(R.id.create_announcement_files_root);

		final AttachmentListView manager = new AttachmentListView(this,true,picScrollView, picRoot,
				fileRoot, null,null);
		
		manager.setListener(new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object arg0, UploadFileResultContent file,
					String extra) {
				
			}
			
			// Removes the file from both the row's list view and the item's values, then shows the
			// hint again when no files remain.
			@Override
			public void onDelete(Object deleted) {
				FileItemContent file = (FileItemContent) deleted;
				manager.remove(file);
				item.getValue().getFiles().remove(file);
				
				if(item.getValue().getFiles() == null
						|| item.getValue().getFiles().isEmpty()){
					text.setText(getItemHint(item));
				}
				else{
					text.setText("");
				}
			}
		});

		// Routes the next pick to this row's manager and item, so addPickedImages and onFilePicked
		// write into this field.
		addFileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachmentChooser(manager, item);
			}
		});

		root.setBackgroundColor(0xffffffff);
		
		if(item.getValue().getFiles() == null
				|| item.getValue().getFiles().isEmpty()){
			text.setText(getItemHint(item));
		}
		else{
			text.setText("");
		}

		
		boolean isOption = item.getIs_option().equals("1") ? false : true;
		String optionString = "";
		if (isOption) {
			optionString = "1";
		} else {
			optionString = "0";
		}
		
		if (optionString.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		} else {
			optionImg.setVisibility(View.GONE);
		}

		manager.setFileItems(item.getValue().getFiles());

		configRoot.addView(fileItemView);
		fileItemView.setTag(item);

	}

	/**
	 * Single-value row whose behaviour depends on the type group: picker types open a chooser,
	 * text types edit inline, date types open a picker, and multi-select types open a multi user
	 * or organization chooser. A long press copies the shown content.
	 */
	private void addNormalRow(final ShenpiCustomItemContent item) {

		LayoutInflater inflater = this.getLayoutInflater();
		final View normalView = inflater
				.inflate(R.layout.listarray_config_application_normal_item,
						null);
		
		final ApplicationCustomerSettingItemView customView = (ApplicationCustomerSettingItemView) normalView
				.findViewById(R.id.application_item);
		customView.setTitleColor(0xffaaaaaa);
		ImageView divider = (ImageView) normalView.findViewById(R.id.divider);
		
		ImageView arrow = (ImageView) normalView
				.findViewById(R.id.application_arrow);

		RelativeLayout root = (RelativeLayout) normalView
				.findViewById(R.id.setting_root);

		configRoot.addView(normalView);

		
		root.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				customView.copyContent();
				return true;
			}
		});
		
		String optionString = "1";
		if (!item.getIs_option().equals("1")) {
			optionString = "0";
		}
		
		if (isPickerType(item)) {

			arrow.setVisibility(View.VISIBLE);

			customView.bind(0,
					item.getName(), getItemHint(item), optionString);
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentItem = item;
					// Type "12" opens the user selector preloaded with the currently chosen user,
					// if that id still resolves to a known user.
					if (item.getValue().getType().equals("12")) {
						ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
						if (!item.getValue().getValue()
								.equals("")) {
							GroupUser user = GroupDataService
									.getInstance().getUserById(
											item.getValue()
													.getValue());
							if (user != null) {
								users.add(user);
							}
						}
						ActivityLauncher.selectGroupUsers(
								CrmCreateCustomerActivity.this, 20, "", users);
					} else if (item.getValue().getType().equals("15")) {
						ActivityLauncher.chooseOrganizationForGroup(
								CrmCreateCustomerActivity.this,21,
								currentItem.getValue().getValue(),
								null);
					} 
					else if(item.getValue().getType().equals("9")){
						ActivityLauncher.openCrmUserCustomerList(CrmCreateCustomerActivity.this, currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
					}
					else if (item.getValue().getType().equals("20")) {
						// The map search receives true only when type_extra is exactly "0".
						boolean typeExtraZero = item.getValue().getType_extra().equals("0");
						ActivityLauncher.openSearchMap(
								CrmCreateCustomerActivity.this,
								typeExtraZero);
					} else {
						ActivityLauncher
								.openApplicationChooseRelatedWithComponent(
										CrmCreateCustomerActivity.this,
										currentItem.getValue(), "");
					}
				}
			});

		} else if (isTextInputType(item)) {
			
			// Text rows are edited in place: a tap on the row only opens the keyboard, and every
			// text change is written to both value and value_name.
			root.setBackgroundResource(R.drawable.transparent);
			arrow.setVisibility(View.GONE);

			customView.bind(1,
					item.getName(), getItemHint(item), optionString);
			// Type "3" is limited to one line and calls setNumberDecima with 2.
			if (item.getValue().getType().equals("3")) {
				customView.setTextLines(1);
				customView.setNumberDecima(2);
			}
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customView.showKeyboard();
				}
			});

			customView
					.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.EditTextListener() {
						@Override
						public void onTextChanged(String text) {
							item.getValue().setValue(text);
							item.getValue().setValue_name(text);
						}
					});

		} else if (isDateType(item)) {
			arrow.setVisibility(View.GONE);

			customView.bind(0,
					item.getName(), getItemHint(item), optionString);
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getValue().getType().equals("5")) {
						showDatePicker(item, customView);
					} else if(item.getValue().getType().equals("6")) {
						showDateTimePicker(item, customView);
					}
				}
			});

		} else if (isMultiSelectType(item)) {
			arrow.setVisibility(View.VISIBLE);

			customView.bind(0,
					item.getName(), getItemHint(item), optionString);

			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentItem = item;
					// Each currently stored id is resolved to a user or group; ids that no longer
					// resolve are left out of the chooser's preselection.
					if (item.getValue().getType().equals("24")) {
						ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
						if (item.getValue().getValues() != null
								&& !item.getValue().getValues().isEmpty()) {
							for (String value : item.getValue().getValues()) {
								GroupUser user = GroupDataService
										.getInstance().getUserById(value);
								if (user != null) {
									users.add(user);
								}
							}
						}
						
						ActivityLauncher.selectGroupUsers(
								CrmCreateCustomerActivity.this, 30, "", users);
					} else if(item.getValue().getType().equals("25")){
						ArrayList<Parcelable> values = new ArrayList<Parcelable>();
						if (item.getValue().getValues() != null
								&& !item.getValue().getValues().isEmpty()) {
							for (String value : item.getValue().getValues()) {
								GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(value);
								if (groupInfo != null) {
									values.add(groupInfo);
								}
							}
						}
						
						ActivityLauncher.chooseOrganizationList(
								CrmCreateCustomerActivity.this, 31, values);
					}
				}
			});
		}
		// Tagging before refreshItemView is required, because that method finds the row by its
		// tag.
		normalView.setTag(item);

		refreshItemView(item);
	}

	/**
	 * Same as addEmailField but for phone numbers, using the phone keyboard. Rows are read back by
	 * position in phoneRoot when saving.
	 */
	private void addPhoneField(String phone) {
		LayoutInflater inflater = this.getLayoutInflater();
		final View contactItemView = inflater.inflate(
				R.layout.listarray_crm_create_customer_contact, null);
		final EditText contactEdit = (EditText) contactItemView
				.findViewById(R.id.customer_contact_edit);
		contactEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView contactTitle = (TextView) contactItemView
				.findViewById(R.id.customer_contact_title);
		contactTitle.setText("电话");

		if (!phone.equals("")) {
			contactEdit.setText(phone);
		} else {
			contactEdit.requestFocus();
			GroupsHelper.focusAndShowKeyboard(this, contactEdit);
		}

		Button deleteButton = (Button) contactItemView
				.findViewById(R.id.customer_contact_delete_btn);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				phoneRoot.removeView(contactItemView);
			}
		});
		phoneRoot.addView(contactItemView);

	}

	/**
	 * Adds each picked image path as a type "1" file to targetManager. For a custom field it is
	 * also appended to currentItem's files, creating the list if needed, and that row's hint is
	 * cleared once after the loop; for the main list, filesChanged is set.
	 */
	private void addPickedImages(List<String> photos) {
		for (int i = 0; i < photos.size(); i++) {
			String filePath = photos.get(i);

			FileItemContent file = new FileItemContent();
			file.setFile_path(filePath);
			file.setType("1");
			targetManager.add(file);
			if (targetManager != attachmentManager) {
				if (currentItem.getValue().getFiles() == null) {
					currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
				}
				currentItem.getValue().getFiles().add(file);
			}
		}

		if (targetManager != attachmentManager) {
			for (int i = 0; i < configRoot.getChildCount(); i++) {
				View root = configRoot.getChildAt(i);
				if (root.getTag() != currentItem) {
					continue;
				}

				TextView text = (TextView) root.findViewById(R.id.setting_text);
				text.setText("");
				break;
			}
		} else {
			filesChanged = true;
		}
	}

	/**
	 * Adds a recorded voice clip of the given length as type "2". It always writes into
	 * currentItem, which the voice button sets on ACTION_DOWN, and then clears that row's hint.
	 */
	private void addRecordedFile(String filePath, String len) {
		FileItemContent file = new FileItemContent();
		file.setFile_path(filePath);
		file.setType("2");
		file.setLength(len);

		targetManager.add(file);

		if (currentItem.getValue().getFiles() == null) {
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		currentItem.getValue().getFiles().add(file);

		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View root = configRoot.getChildAt(i);
			if (root.getTag() != currentItem) {
				continue;
			}

			TextView text = (TextView) root.findViewById(R.id.setting_text);
			text.setText("");
			break;
		}
	}
	
	/**
	 * Row for voice fields (type "18"). Recording is press-and-hold: this row's touch listener
	 * starts it, and dispatchTouchEvent decides on release whether to keep or cancel it.
	 */
	private void addVoiceRow(final ShenpiCustomItemContent item) {

		LayoutInflater inflater = this.getLayoutInflater();
		final View voiceFileItemView = inflater.inflate(
				R.layout.listarray_config_application_voice_item, null);

		TextView titleText = (TextView) voiceFileItemView
				.findViewById(R.id.setting_title);
		
		final TextView text = (TextView) voiceFileItemView
				.findViewById(R.id.setting_text);
		titleText.setTextColor(0xffaaaaaa);
		
		final TextView voiceHintText = (TextView) voiceFileItemView
				.findViewById(R.id.setting_add_file_btn_text);
		ImageView divider = (ImageView) voiceFileItemView
				.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) voiceFileItemView
				.findViewById(R.id.setting_option_img);

		titleText.setText(item.getName());
		LinearLayout root = (LinearLayout) voiceFileItemView
				.findViewById(R.id.root);

		final LinearLayout voiceButton = (LinearLayout) voiceFileItemView
				.findViewById(R.id.setting_add_file_btn);

		final HorizontalScrollView picScrollView = (HorizontalScrollView) voiceFileItemView
				.findViewById(R.id.create_announcement_scrollview);
		final LinearLayout picRoot = (LinearLayout) voiceFileItemView
				.findViewById(R.id.create_announcement_attachment);
		final LinearLayout fileRoot = (LinearLayout) voiceFileItemView
				.findViewById(R.id.create_announcement_files_root);

		final AttachmentListView manager = new AttachmentListView(this,true,picScrollView, picRoot,
				fileRoot, voiceRecorder,null);
		manager.setListener(new AttachmentListView.AttachmentListener() {

			@Override
			public void onUploadResult(Object arg0, UploadFileResultContent arg1,
					String arg2) {
			}

			@Override
			public void onDelete(Object deleted) {
				FileItemContent file = (FileItemContent) deleted;
				manager.remove(file);
				item.getValue().getFiles().remove(file);

				if(item.getValue().getFiles() == null
						|| item.getValue().getFiles().isEmpty()){
					text.setText(getItemHint(item));
				}
				else{
					text.setText("");
				}
			}
		});

		// 长按录音
		voiceButton.setVisibility(View.VISIBLE);
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// On press, the scroll view is made to swallow touches so the page cannot scroll
				// away during recording. The row's manager, item and views are then published to
				// the shared voice fields that dispatchTouchEvent uses.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

					scrollView.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							//返回true屏蔽滑动事件
							return true;
						}
					});
					
					voiceRecording = true;
					targetManager = manager;
					currentItem = item;
					
					CrmCreateCustomerActivity.this.voiceHintText = voiceHintText;
					CrmCreateCustomerActivity.this.voiceButton = voiceButton;
					// Reference height for the cancel gesture: the row's Y within its parent plus
					// its height and 50dp, minus the current scroll offset. Finger Y values in
					// dispatchTouchEvent are compared against this.
					voiceStartY = voiceFileItemView.getY() + voiceFileItemView.getHeight()
							+ GroupsHelper.dpToPx(50)
							- scrollView.getScrollY();
					voiceRecorder.startRecordingWithoutUpload(0);
					voiceHintText.setText("松开停止");
					voiceButton
							.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
					inCancelZone = false;
					System.out.println("onTouch y=" + voiceStartY);
				}
				// Returning true consumes the gesture, so the rest of it is not treated as a click
				// on the row.
				return true;
			}
		});

		root.setBackgroundColor(0xffffffff);
		
		if(item.getValue().getFiles() == null
				|| item.getValue().getFiles().isEmpty()){
			text.setText(getItemHint(item));
		}
		else{
			text.setText("");
		}

		boolean isOption = item.getIs_option().equals("1") ? false : true;
		String optionString = "";
		if (isOption) {
			optionString = "1";
		} else {
			optionString = "0";
		}

		if (optionString.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		} else {
			optionImg.setVisibility(View.GONE);
		}

		manager.setFileItems(item.getValue().getFiles());

		configRoot.addView(voiceFileItemView);
		voiceFileItemView.setTag(item);

	}

	/**
	 * Builds a new customer from the form and custom fields, then creates it directly or after
	 * uploading files. A name and at least one owner are required. Empty phone and email lines are
	 * skipped.
	 */
	private void submitNewCustomer() {
		String name = nameEdit.getText().toString().trim();
		ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

		if (name.equals("")) {
			GroupsHelper.showToast("客户姓名不能为空", 10);
			return;
		}

		if(ownerIds.isEmpty()){
			GroupsHelper.showToast("客户责任人不能为空", 10);
			return;
		}
		
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();

		if (phoneRoot.getChildCount() > 0) {
			for (int i = 0; i < phoneRoot.getChildCount(); i++) {
				EditText contactEdit = (EditText) phoneRoot.getChildAt(i)
						.findViewById(R.id.customer_contact_edit);
				String phone = contactEdit.getText().toString().trim();
				if (!phone.equals("")) {
					phones.add(phone);
				}
			}
		}

		if (emailRoot.getChildCount() > 0) {
			for (int i = 0; i < emailRoot.getChildCount(); i++) {
				EditText contactEdit = (EditText) emailRoot.getChildAt(i)
						.findViewById(R.id.customer_contact_edit);
				String email = contactEdit.getText().toString().trim();
				if (!email.equals("")) {
					emails.add(email);
				}
			}
		}

		String companyTitle = companyEdit.getText().toString().trim();

		// The company id is found by exact title in the local company cache; an unknown title is
		// sent with an empty id and only the typed name.
		CrmCompanyItemContent company = GroupDataService.getInstance()
				.findCrmCompanyByTitle(companyTitle);
		String customerCompIdString = "";
		if (company != null) {
			customerCompIdString = company.getId();
		}

		String position = positionEdit.getText().toString().trim();

		String birthdayString = "";
		if (birthday != null) {
			birthdayString = dateTimeFormat.format(birthday.getTime());
		}
		String remark = describeEdit.getText().toString().trim();

		final ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
		final CustomerItemContent customer = new CustomerItemContent();

		customer.setIs_top_leaders_visible(visibleToLeaders ? "on" : "off");
		customer.setName(name);
		customer.setCompany_name(companyTitle);
		customer.setCustomer_com_id(customerCompIdString);
		customer.setPosition(position);
		customer.setBirthday(birthdayString);
		customer.setRemark(remark);
		customer.setEmails(emails);
		customer.setPhones(phones);
		customer.setFollower_uids(followerIds);
		customer.setOwner_uids(ownerIds);
		customer.setExt_info(items);

		// The source type of a customer passed in is kept when it is non-empty; otherwise "1" is
		// used.
		if (this.customer != null && !this.customer.getSource_type().equals("")) {
			customer.setSource_type(this.customer.getSource_type());
		} else {
			customer.setSource_type("1");
		}

		customers.add(customer);


		// Items are collected in row order, and the first field that fails validation stops the
		// save with its message shown. Files from file-type fields are gathered for the upload.
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View view = configRoot.getChildAt(i);

			final ShenpiCustomItemContent item = (ShenpiCustomItemContent) view
					.getTag();

			if (!validateItem(item)) {
				return;
			}
			
			items.add(item);

			if (isFileType(item)) {
				if (item.getValue().getFiles() != null) {
					files.addAll(item.getValue().getFiles());
				}
			}
		}

		// With no attachments, no new avatar and no field files, the customer is created without
		// an upload step.
		if (attachmentManager.getFileItems().isEmpty() && avatarFile == null
				&& files.isEmpty()) {
			createCustomers(customers);
		} else {
			files.addAll(attachmentManager.getFileItems());
			if(avatarFile != null){
				files.add(avatarFile);
			}

			FileUploadManager uploadManager = new FileUploadManager(files,
					new FileUploadManager.UploadListener() {

						@Override
						public void onUploadStart() {
							showSubmittingDialog();
						}

						@Override
						public void onUploadSuccess(
								ArrayList<FileItemContent> files) {

							// After upload, the avatar's URL and id are read from avatarFile and
							// it is taken out of the list. Only files from the main attachment
							// list become file_ids; field files travel inside the items.
							if (avatarFile != null) {
								customer.setAvatar(avatarFile.getFile_url());
								customer.setAvatar_file_id(avatarFile
										.getFile_id());
								files.remove(avatarFile);
							}

							if (!files.isEmpty()) {
								ArrayList<String> fileIds = new ArrayList<String>();
								for (FileItemContent uploaded_file : files) {
									if (attachmentManager.getFileItems()
											.contains(uploaded_file)) {
										fileIds.add(uploaded_file.getFile_id());
									}
								}
								customer.setFile_ids(fileIds);
							}

							createCustomers(customers);
						}

						@Override
						public void onUploadFailure() {
							dismissProgressDialog();
							GroupsHelper.showToast("创建失败", 10);
						}
					});
			uploadManager.startUpload();
		}

	}
	
	/**
	 * Saves edits to the existing customer. Unlike creation, only the name is required here.
	 * Phones, emails and custom fields are gathered the same way, and the current avatar URL and
	 * the main attachment list are carried over.
	 */
	private void submitCustomerEdit() {
		
		String name = nameEdit.getText().toString().trim();
		final ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		
		if(name.equals("")){
			GroupsHelper.showToast("客户姓名不能为空", 10);
			return;
		}
		
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		
		if(phoneRoot.getChildCount() > 0){
			for(int i = 0;i < phoneRoot.getChildCount();i++){
				EditText contactEdit = (EditText) phoneRoot.getChildAt(i).findViewById(R.id.customer_contact_edit);
				String phone = contactEdit.getText().toString().trim();
				if(!phone.equals("")){
					phones.add(phone);
				}
			}
		}
		
		if(emailRoot.getChildCount() > 0){
			for(int i = 0;i < emailRoot.getChildCount();i++){
				EditText contactEdit = (EditText) emailRoot.getChildAt(i).findViewById(R.id.customer_contact_edit);
				String email = contactEdit.getText().toString().trim();
				if(!email.equals("")){
					emails.add(email);
				}
			}
		}
		
		String companyTitle = companyEdit.getText().toString().trim();
		
		String customerCompIdString = "";
		// An unchanged company title keeps the customer's existing company id. A changed,
		// non-empty title is resolved through the local cache, and a cleared title sends an empty
		// id.
		if(!companyTitle.equals(customer.getShowCompanyname())){
			if(!companyTitle.equals("")){
				CrmCompanyItemContent company = GroupDataService.getInstance().findCrmCompanyByTitle(companyTitle);
				if(company != null){
					customerCompIdString = company.getId();
				}
			}
		}
		else{
			customerCompIdString = customer.getCustomer_com_id();
		}
		
		String position = positionEdit.getText().toString().trim();
		
		String birthdayString = "";
		if(birthday != null){
			birthdayString = dateTimeFormat.format(birthday.getTime());
		}
		String remark = describeEdit.getText().toString().trim();
		
		final CustomerItemContent customer = new CustomerItemContent();
		
		customer.setIs_top_leaders_visible(visibleToLeaders ? "on" : "off");
		customer.setName(name);
		customer.setCompany_name(companyTitle);
		customer.setCustomer_com_id(customerCompIdString);
		customer.setPosition(position);
		customer.setBirthday(birthdayString);
		customer.setRemark(remark);
		customer.setEmails(emails);
		customer.setPhones(phones);
		customer.setFollower_uids(followerIds);
		customer.setOwner_uids(ownerIds);
		customer.setAvatar(this.customer.getAvatar());
		customer.setFiles(attachmentManager.getFileItems());
		
		for(int i = 0;i < configRoot.getChildCount();i++){
			View view = configRoot.getChildAt(i);

			final ShenpiCustomItemContent item = (ShenpiCustomItemContent) view
					.getTag();

			if (!validateItem(item)) {
				return;
			}

			items.add(item);

			if (isFileType(item)) {
				if (item.getValue().getFiles() != null) {
					files.addAll(item.getValue().getFiles());
				}
			}
		}
		
		// Without attachment changes, a new avatar or field files, the update is sent immediately.
		// Otherwise the needed files are uploaded first so their ids exist when updateCustomer
		// builds its parameters.
		if (!filesChanged && avatarFile == null && files.isEmpty()) {
			updateCustomer(customer, items);
		} 
		else {

			// All main attachments are passed to the upload when the list changed, not only the
			// added ones.
			if (filesChanged) {
				files.addAll(customer.getFiles());
			}

			if (avatarFile != null) {
				files.add(avatarFile);
			}

			FileUploadManager uploadManager = new FileUploadManager(files,
					new FileUploadManager.UploadListener() {

						@Override
						public void onUploadStart() {
							showSubmittingDialog();
						}

						@Override
						public void onUploadSuccess(
								ArrayList<FileItemContent> files) {

							if (avatarFile != null) {
								customer.setAvatar(avatarFile.getFile_url());
								files.remove(avatarFile);
							}

							if (!files.isEmpty()) {
								ArrayList<String> fileIds = new ArrayList<String>();
								for (FileItemContent uploaded_file : files) {
									if (customer.getFiles() != null
											&& customer.getFiles().contains(
													uploaded_file)) {
										fileIds.add(uploaded_file.getFile_id());
									}
								}
								customer.setFile_ids(fileIds);
							}

							updateCustomer(customer, items);
						}

						@Override
						public void onUploadFailure() {
							dismissProgressDialog();
							GroupsHelper.showToast("修改失败", 10);
						}
					});
			uploadManager.startUpload();
		}

	}
	
	/**
	 * Returns false and shows a message for the first rule the item breaks. For type "19",
	 * type_extra is the minimum count: with "3", two files fail while zero files fail only when
	 * the field is required. Types "21", "22" and "23" check format, always when required and only
	 * when non-empty when optional. Type "17" always passes. Other required fields must simply be
	 * non-empty in the place their type group stores its answer.
	 */
	private boolean validateItem(ShenpiCustomItemContent item){
		if (item.getValue().getType().equals("19")) {
			// A missing or non-numeric type_extra is read as 0, which turns the minimum-count
			// check off.
			int needed = GroupsHelper.parseIntOr(item.getValue().getType_extra(),0);
			int count = item.getValue().getFiles() == null ? 0 : item
					.getValue().getFiles().size();

			if (count > 0 && count < needed) {
				GroupsHelper.showToast(
						"\"" + item.getName() + "\"数量不能少于" + needed + "张",
						10);
				return false;
			}
			if (!item.getIs_option().equals("1") && count == 0) {
				GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"",
						10);
				return false;
			}
		}
		else if(item.getValue().getType().equals("23")){
			if (!item.getIs_option().equals("1")) {
				if(!ValidationUtils.isValidFormat(item.getValue().getValue())){
					GroupsHelper.showToast(
							"\"" + item.getName() + "\"不是个有效的手机号码",
							10);
					return false;
				}
			}
			else{
				if(!item.getValue().getValue().equals("")){
					if(!ValidationUtils.isValidFormat(item.getValue().getValue())){
						GroupsHelper.showToast(
								"\"" + item.getName() + "\"不是个有效的手机号码",
								10);
						return false;
					}
				}
			}
		}
		else if(item.getValue().getType().equals("22")){
			if (!item.getIs_option().equals("1")) {
				if(!ValidationUtils.isNumeric(item.getValue().getValue())){
					GroupsHelper.showToast(
							"\"" + item.getName() + "\"不是个有效的电话号码",
							10);
					return false;
				}
			}
			else{
				if(!item.getValue().getValue().equals("")){
					if(!ValidationUtils.isNumeric(item.getValue().getValue())){
						GroupsHelper.showToast(
								"\"" + item.getName() + "\"不是个有效的电话号码",
								10);
						return false;
					}
				}
			}
		}
		else if(item.getValue().getType().equals("21")){
			if (!item.getIs_option().equals("1")) {
				if(!ValidationUtils.isEmail(item.getValue().getValue())){
					GroupsHelper.showToast(
							"\"" + item.getName() + "\"不是个有效的邮箱",
							10);
					return false;
				}
			}
			else{
				if(!item.getValue().getValue().equals("")){
					if(!ValidationUtils.isEmail(item.getValue().getValue())){
						GroupsHelper.showToast(
								"\"" + item.getName() + "\"不是个有效的邮箱",
								10);
						return false;
					}
				}
			}
		}
		else if (item.getValue().getType().equals("17")) {
		}
		else if(!item.getIs_option().equals("1")){
			if(isTextInputType(item)){
				String value = item.getValue().getValue();
				if (value.equals("")) {
					GroupsHelper.showToast("请填写" + "\"" + item.getName() + "\"",
							10);
					return false;
				}
			} else if (isPickerType(item) || isDateType(item)) {
				String value = item.getValue().getValue();
				if (value.equals("")) {
					GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"",
							10);
					return false;
				}
			} else if (isOptionListType(item) || isMultiSelectType(item)) {
				if (item.getValue().getValues() == null
						|| item.getValue().getValues().isEmpty()) {
					GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"",
							10);
					return false;
				}
			} else if (isFileType(item)) {

				if (item.getValue().getFiles() == null
						|| item.getValue().getFiles().isEmpty()) {
					GroupsHelper.showToast("请选择" + "\"" + item.getName() + "\"",
							10);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Remembers the first customer's followers as the default for the next new customer. For
	 * example, ["a","b","c"] is stored as "a-b-c", and an empty list as "empty", matching what
	 * fillDefaultUsers reads back.
	 */
	private void createCustomers(ArrayList<CustomerItemContent> customers) {

		if(customers != null && customers.size() != 0){
			CustomerItemContent customer = customers.get(0);
			
			if(customer.getFollower_uids() != null && customer.getFollower_uids().size() != 0){
				String followerId = customer.getFollower_uids().get(0);
				for(int i = 1;i < customer.getFollower_uids().size();i++){
					followerId += ("-" + customer.getFollower_uids().get(i));
				}
				AppSettingsStore.putUserCompanyString("CUSTOMER_FOLLOWER_KEY", followerId);
			}
			else{
				AppSettingsStore.putUserCompanyString("CUSTOMER_FOLLOWER_KEY", "empty");
			}
		}
		
		NetTask task = new CustomerUploadTask(customers);
		task.setListener(new TaskListener() {

			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				
				// On success, the returned customers go into the local cache along with any
				// company they reference. The screen closes with RESULT_OK and opens the detail
				// page of the first created customer.
				if (GroupsHelper.checkResponse(result, CrmCreateCustomerActivity.this,false)) {
					CustomerListContent customers = (CustomerListContent) result;

					// 保存cache
					GroupDataService.getInstance().addCustomers(customers.getData());
					for (CustomerItemContent customer : customers.getData()) {
						if (!customer.getCustomer_com_id().equals("")) {
							GroupDataService.getInstance().saveCrmCompany(
									customer.getCustomer_com_id(),
									customer.getCompany_name(),
									"");
						}
					}

					GroupsHelper.showToast("创建客户成功",10);
					setResult(RESULT_OK);
					finish();
					ActivityLauncher.openCrmCustomerDetail(
							CrmCreateCustomerActivity.this,
							customers.getData().get(0).getId());
					AnalyticsEvents.onEvent(CrmCreateCustomerActivity.this,"CREATE_CUSTOMER_SUCCESS");
				} else {
					// One specific error code gets its own message; every other failure, including
					// a null result, gets the generic one.
					if(result != null && result.getErrorcode().equals("300010")){
						GroupsHelper.showToast("该客户已存在，无法创建",10);
					}
					else{
						GroupsHelper.showToast("创建失败",10);
					}
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Sends the edit as form fields. Lists such as emails, phones, owners and followers are JSON
	 * text. The avatar file id is sent only when a new avatar was uploaded, and file ids only when
	 * the attachment list changed.
	 */
	private void updateCustomer(final CustomerItemContent customer,
			final ArrayList<ShenpiCustomItemContent> items) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CustomerFormTask.birthdayField, customer
				.getBirthday()));
		if (this.avatarFile != null) {
			params.add(new BasicNameValuePair(CustomerFormTask.avatarFileIdField,
					this.avatarFile.getFile_id()));
		}
		params.add(new BasicNameValuePair(CustomerFormTask.companyNameField, customer
				.getCompany_name()));
		params.add(new BasicNameValuePair(CustomerFormTask.customerComIdField, customer
				.getCustomer_com_id()));
		params.add(new BasicNameValuePair(CustomerFormTask.emailsField, JSON
				.toJSONString(customer.getEmails())));
		params.add(new BasicNameValuePair(CustomerFormTask.nameField, customer
				.getName()));
		params.add(new BasicNameValuePair(CustomerFormTask.phonesField, JSON
				.toJSONString(customer.getPhones())));
		params.add(new BasicNameValuePair(CustomerFormTask.positionField, customer
				.getPosition()));
		params.add(new BasicNameValuePair(CustomerFormTask.remarkField, customer
				.getRemark()));

		params.add(new BasicNameValuePair(CustomerFormTask.topLeadersVisibleField,
				customer.getIs_top_leaders_visible()));

		// Deep copies are stripped of display-only data before serializing, so the items on screen
		// and the ones later stored in the cache keep their names, hints and options.
		ArrayList<ShenpiCustomItemContent> saveItems = new ArrayList<ShenpiCustomItemContent>();
		for (ShenpiCustomItemContent item : items) {
			ShenpiCustomItemContent saveItem = (ShenpiCustomItemContent) item
					.deepCopy();
			saveItem.setIs_option(null);
			saveItem.setName(null);
			saveItem.setHint(null);
			saveItem.setShow_type(null);
			if (saveItem.getValue() != null) {
				saveItem.getValue().setOptions(null);
				saveItem.getValue().setType_extra(null);
			}
			saveItems.add(saveItem);
		}
		if (!saveItems.isEmpty()) {
			params.add(new BasicNameValuePair(CustomerFormTask.extInfoField, JSON
					.toJSONString(saveItems,
							new GroupsHelper.EmptyValueFilter(),
							new SerializerFeature[0])));
		}
		
		if (customer.getOwner_uids() != null) {
			String ownersJson = JSON.toJSONString(customer.getOwner_uids());
			params.add(new BasicNameValuePair(CustomerFormTask.ownerUidsField, ownersJson));
		}
		if (customer.getFollower_uids() != null) {
			String followersJson = JSON.toJSONString(customer
					.getFollower_uids());
			params.add(new BasicNameValuePair(CustomerFormTask.followerUidsField,
					followersJson));
		}
		if (filesChanged) {
			params.add(new BasicNameValuePair(CustomerFormTask.fileIdsField, JSON
					.toJSONString(customer.getFile_ids())));
		}

		NetTask task = new CustomerFormTask(customerId, params);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(result, CrmCreateCustomerActivity.this,false)) {
					UpdateCustomerResultContent rs = (UpdateCustomerResultContent) result;

					// On success, the edited fields are copied into the cached customer, the
					// server's company id is taken when a company name is set, and the customer
					// list is saved. If the customer is no longer cached, only the toast and
					// finish happen.
					CustomerItemContent originalCustomer = GroupDataService
							.getInstance().findCustomerById(customerId);
					if (originalCustomer != null) {
						originalCustomer.setBirthday(customer.getBirthday());
						originalCustomer.setName(customer.getName());
						originalCustomer.setCompany_name(customer
								.getCompany_name());
						originalCustomer.setCustomer_com_id(customer
								.getCustomer_com_id());
						originalCustomer.setPosition(customer.getPosition());
						originalCustomer.setRemark(customer.getRemark());
						originalCustomer.setEmails(customer.getEmails());
						originalCustomer.setPhones(customer.getPhones());
						originalCustomer
								.setIs_top_leaders_visible(customer
										.getIs_top_leaders_visible());
						originalCustomer.setExt_info(items);

						if (!customer.getCompany_name().equals("")) {
							if (rs != null
									&& rs.getData() != null
									&& !rs.getData().getCustomer_com_id()
											.equals("")) {
								originalCustomer.setCustomer_com_id(rs
										.getData().getCustomer_com_id());
								GroupDataService.getInstance().saveCrmCompany(
										rs.getData().getCustomer_com_id(),
										customer.getCompany_name(),
										customer.getCompany_name());
							}
						}
						if (filesChanged) {
							originalCustomer.setFiles(customer.getFiles());
						}
						
						if (avatarFile != null) {
							originalCustomer
									.setAvatar(customer.getAvatar());
						}
						
						GroupDataService.getInstance().saveCustomerList();
					}
					GroupsHelper.showToast("修改成功",10);
					finish();
				} else {
					GroupsHelper.showToast("修改失败",10);
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Looks up the fixed form views and attaches their handlers. It reads customerId, so
	 * loadCustomerInfo must already have normalised it. The left title-bar button only closes the
	 * screen; the right one submits in create or edit mode.
	 */
	private void initViews(){

		nameEdit = (EditText) findViewById(R.id.customer_name_edit);
		companySearchButton = (LinearLayout) findViewById(R.id.customer_company_search);
		companySearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.openCrmSearchCompany(
						CrmCreateCustomerActivity.this, false);
			}
		});
		companyEdit = (AutoCompleteTextView) findViewById(R.id.customer_company_edit);
		companyAdapter = new CompanyNameAdapter(this);
		companyEdit.setAdapter(companyAdapter);
		companyEdit.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		companyEdit.setDropDownAnchor(R.id.customer_company_root);
		companyEdit.setDropDownBackgroundResource(R.drawable.select_time_bg);
		// Picking a suggestion copies its title and puts the cursor at the end. The company id is
		// not kept here; it is looked up again by title when saving.
		companyEdit
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						CrmCompanyItemContent item = (CrmCompanyItemContent) companyAdapter
								.getItem(position);
						companyEdit.setText(item.getTitle());
						companyEdit.setSelection(item.getTitle().length());
					}
				});
		companyEdit.setThreshold(1);
		positionEdit = (EditText) findViewById(R.id.customer_position_edit);
		describeEdit = (EditText) findViewById(R.id.customer_describe_edit);
		birthdayText = (TextView) findViewById(R.id.customer_birthday_text);
		birthdayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBirthdayPicker();
			}
		});
		phoneAddButton = (LinearLayout) findViewById(R.id.customer_phone_add_btn);
		phoneAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addPhoneField("");
			}
		});
		phoneRoot = (LinearLayout) findViewById(R.id.customer_phone_add_root);
		emailAddButton = (LinearLayout) findViewById(R.id.customer_email_add_btn);
		emailAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addEmailField("");
			}
		});
		emailRoot = (LinearLayout) findViewById(R.id.customer_email_add_root);
		addFileButton = (LinearLayout) findViewById(R.id.customer_add_file_btn);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddFileChooser(false);
			}
		});
		LinearLayout save = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		TextView saveText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		if (customerId.equals("")) {
			saveText.setText("新客户");
		} else {
			saveText.setText("资料修改");
		}
		LinearLayout cancel = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (customerId.equals("")) {
					submitNewCustomer();
				} else {
					submitCustomerEdit();
				}
			}
		});
		TextView cancelText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		cancelText.setText("保存");
		ownerRoot = (RelativeLayout) findViewById(R.id.customer_owner_root);
		watcherRoot = (RelativeLayout) findViewById(R.id.customer_watcher_root);

		// Mode 1 edits followers and mode 0 owners. The replies come back as result codes 55 and
		// 54 and are applied in onActivityResult.
		watcherRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.openCrmAddCustomerOwnerForCustomer(
						CrmCreateCustomerActivity.this,
						1, "",
						followerIds);
			}
		});

		ownerRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.openCrmAddCustomerOwnerForCustomer(
						CrmCreateCustomerActivity.this,
						0, "",
						CrmCreateCustomerActivity.this.ownerIds);
			}
		});
		visibleRoot = (RelativeLayout) findViewById(R.id.customer_visible_root);
		visibleRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is sent as "on" or "off" in both save paths.
				visibleToLeaders = !visibleToLeaders;
				updateVisibleIcon();
			}
		});
		visibleImage = (ImageView) findViewById(R.id.customer_visible_img);
		ownerText = (TextView) findViewById(R.id.customer_owner_text);
		watcherText = (TextView) findViewById(R.id.customer_watcher_text);
		picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) findViewById(R.id.file_root);
		
		// Deleting from the customer's own attachment list marks filesChanged, so an edit resends
		// the remaining file ids.
		attachmentManager = new AttachmentListView(this,true,picScrollView,picRoot,fileRoot, null,new AttachmentListView.AttachmentListener(){
			@Override
			public void onUploadResult(Object arg0,
					UploadFileResultContent result, String extra) {				
			}

			@Override
			public void onDelete(Object item) {
				attachmentManager.remove(item);
				filesChanged = true;
			}
		});

		avatarAddButton = (LinearLayout) findViewById(R.id.customer_add_avatar_btn);
		avatarView = (CircleAvatar) findViewById(R.id.customer_avatar);
		
		avatarRoot = (RelativeLayout) findViewById(R.id.customer_avatar_root);
		avatarRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFileChooser(true);
			}
		});
		
		birthdayClearButton = (ImageView)findViewById(R.id.customer_birthday_clear_btn);
		birthdayClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper
				.createTitledDialog(CrmCreateCustomerActivity.this,
						"确定清除客户生日?")
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface arg0,
									int arg1) {
								birthday = null;
								birthdayText.setText("");
							}
						})
				.setNegativeButton(
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface arg0,
									int arg1) {
							}
						}).show();
			}
		});
		
		scrollView = (ScrollView)findViewById(R.id.scroll);

		configRoot = (LinearLayout) findViewById(R.id.config_root);
	}
	
	private String getItemHint(ShenpiCustomItemContent item){
		return item.getHint();
	}
	
	/**
	 * Fetches the customer field template and stores its ext_info through GroupDataService.
	 * loadCustomItems reads whatever that service holds when it runs.
	 */
	private void loadCustomerTemplate(){
		NetTask task = new DefaultNetTask();
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {

			}
			
			@Override
			public void onResult(BaseContent result) {
				if(result != null){			
					SettingApplicationListContent.CustomerTemplateListContent flows = (SettingApplicationListContent.CustomerTemplateListContent)result;
					GroupDataService.getInstance().saveCustomerCustomItems(flows.getExt_info());
				}
			}
		});
		task.executeTask();
	}

	/**
	 * Resolves customer, owners, followers and the leaders-visible flag before any view exists. In
	 * edit mode the cached customer replaces one passed in the intent. Missing lists become empty
	 * lists, and create mode fills defaults.
	 */
	private void loadCustomerInfo() {

		if (customerId == null) {
			customerId = "";
		}

		if (!customerId.equals("")) {
			customer = GroupDataService.getInstance().findCustomerById(customerId);
		}

		if (customer != null) {
			ownerIds = customer.getOwner_uids();
			followerIds = customer.getFollower_uids();
			visibleToLeaders = customer.getIs_top_leaders_visible().equals("on");
		}

		if (ownerIds == null) {
			ownerIds = new ArrayList<String>();
		}
		if (followerIds == null) {
			followerIds = new ArrayList<String>();
		}

		if(customerId.equals("")){
			fillDefaultUsers(ownerIds, followerIds);
		}		
		loadCustomItems();
	}

	/**
	 * Merges a loaded customer's stored field answers into the template items by matching key.
	 * value, files, value_name and values are copied; stored entries with no key match are
	 * ignored. In edit mode with stored fields, it then snapshots deep copies into originalItems.
	 */
	private void loadCustomItems() {
		customItems = GroupDataService.getInstance().getCustomerCustomItems();

		if (customer != null) {
			if (customer.getExt_info() != null && customItems != null) {
				for (ShenpiCustomItemContent customerItem : customer
						.getExt_info()) {
					for (ShenpiCustomItemContent item : customItems) {
						if (customerItem.getKey().equals(item.getKey())) {
							if(customerItem.getValue() != null){
								item.getValue()
										.setValue(customerItem.getValue().getValue());
								item.getValue()
										.setFiles(customerItem.getValue().getFiles());
								item.getValue().setValue_name(customerItem.getValue().getValue_name());
								item.getValue().setValues(customerItem.getValue().getValues());
							}
						}
					}
				}

				originalItems.clear();
				for(ShenpiCustomItemContent item : customItems){
					originalItems.add((ShenpiCustomItemContent) item.deepCopy());
				}
			}
		}
	}
	
	/**
	 * Option-list type codes; these rows are built by addMultiSelectRow and validated by their
	 * values list.
	 */
	private boolean isOptionListType(ShenpiCustomItemContent item){
		return item.getValue().getType().equals("7") ||
				item.getValue().getType().equals("8") || 
				item.getValue().getType().equals("16");
	}

	/**
	 * Type codes whose answer is a list of files in getFiles.
	 */
	private boolean isFileType(ShenpiCustomItemContent item) {
		return item.getValue().getType().equals("4")
				|| item.getValue().getType().equals("19")
				|| item.getValue().getType().equals("18");
	}

	/**
	 * Type codes edited as free text in place; "21", "22" and "23" also get a format check in
	 * validateItem.
	 */
	private boolean isTextInputType(ShenpiCustomItemContent item){
		return item.getValue().getType().equals("1")
				|| item.getValue().getType().equals("2")
				|| item.getValue().getType().equals("3")
				|| item.getValue().getType().equals("21")
				|| item.getValue().getType().equals("23")
				|| item.getValue().getType().equals("22");
	}

	/**
	 * Routes the next pick into a custom field row and offers camera and album. The file entry is
	 * offered only for type "4". Choices are matched by their label text, so the labels here and
	 * in the checks below must stay identical.
	 */
	public void showAttachmentChooser(AttachmentListView manager,
			ShenpiCustomItemContent item) {
		targetManager = manager;
		currentItem = item;
		choosingAttachment = true;

		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add("相机");
		menuItems.add("从相册选择");
		if (item.getValue().getType().equals("4")) {
			menuItems.add("附件");
		}
		menuItems.add("取消");

		final CharSequence[] items = menuItems
				.toArray(new CharSequence[menuItems.size()]);

		DialogHelper
				.createTitledDialog(this, "")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int item) {
						arg0.dismiss();
						if (items[item].equals("相机")) {
							openCamera(false);
						} else if (items[item].equals("从相册选择")) {
							openAlbum(false);
						} else if (items[item].equals("附件")) {
							ActivityLauncher.openFileChooser(CrmCreateCustomerActivity.this);
						}
					}
				}).setTitle("请选择").create().show();
	}

	/**
	 * Picker for the main attachments (isAvatar false) or the avatar (isAvatar true). The avatar
	 * path leaves targetManager unchanged and offers no file entry; camera and album are told
	 * which mode they serve.
	 */
	public void showAddFileChooser(final boolean isAvatar) {
		choosingAttachment = false;
		if (!isAvatar) {
			targetManager = attachmentManager;
		}
		GroupsHelper.hideKeyboard(this, nameEdit);

		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add("相机");
		menuItems.add("从相册选择");
		if (!isAvatar) {
			menuItems.add("附件");
		}

		menuItems.add("取消");

		final CharSequence[] items = menuItems
				.toArray(new CharSequence[menuItems.size()]);

		DialogHelper
				.createTitledDialog(this, "")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int item) {
						arg0.dismiss();
						if (items[item].equals("相机")) {
							openCamera(isAvatar);
						} else if (items[item].equals("从相册选择")) {
							openAlbum(isAvatar);
						} else if (items[item].equals("附件")) {
							ActivityLauncher.openFileChooser(CrmCreateCustomerActivity.this);
						}
					}
				}).setTitle("请选择").create().show();
	}
	

	/**
	 * Creates a timestamped path in the image directory for the camera to write to. Request code
	 * 59 marks an avatar capture and 8 an attachment capture.
	 */
	public void openCamera(boolean is_avatar) {
		cameraFilePath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraFilePath)));

		if (is_avatar) {
			startActivityForResult(cameraIntent, 59);
		} else {
			startActivityForResult(cameraIntent, 8);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean userChanged) {
		// The company suggestions are closed and the recorder reloads its user when the current
		// user changes.
		companyEdit.dismissDropDown();
		voiceRecorder.loadCurrentUser();
	}

	/**
	 * While a voice recording runs, this sees every touch before any view. Release ends the
	 * recording, cancelling it if the finger is in the cancel zone, restores scrolling and resets
	 * the button. Movement toggles the zone: with voiceStartY 900 and a cancel distance of 160, y
	 * 700 gives -200 and enters it, and y 800 gives -100 and leaves it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (voiceRecording) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				voiceRecording = false;
				
				scrollView.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				
				if (inCancelZone) {
					voiceRecorder.cancelRecording();
				} else {
					voiceRecorder.finishRecording();
				}
				voiceHintText.setText("按住说话");
				voiceButton
						.setBackgroundResource(R.drawable.chat_voice_input_bg);
				voiceHintText = null;
				voiceButton = null;
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (ev.getY() - voiceStartY < -voiceCancelDistance
						&& !inCancelZone) {
					inCancelZone = true;
					voiceRecorder.showReleaseToCancel();
				} else if (ev.getY() - voiceStartY > -voiceCancelDistance
						&& inCancelZone) {
					inCancelZone = false;
					voiceRecorder.showSlideToCancel();
				}
				System.out.println("ev.getY() y=" + ev.getY());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	

	/**
	 * Reports whether a field differs from its snapshot with the same key; a key without a
	 * snapshot counts as unchanged. Text, picker and date fields compare value. List fields
	 * compare size and membership, ignoring order. File fields count as changed when any file has
	 * no id yet, the counts differ, or an id is not found among the saved files.
	 */
	public boolean isItemChanged(ShenpiCustomItemContent currentItem){
		for(ShenpiCustomItemContent savedItem : originalItems){
			if(savedItem.getKey().equals(currentItem.getKey())){
				if(isTextInputType(currentItem) || isPickerType(currentItem) || isDateType(currentItem)){
					if(!currentItem.getValue().getValue().equals(savedItem.getValue().getValue())){
						return true;
					}
					else{
						return false;
					}
				}
				else if(isOptionListType(currentItem) || isMultiSelectType(currentItem)){
					ArrayList<String> values = new ArrayList<String>();
					ArrayList<String> savedValues = new ArrayList<String>();
					
					if(currentItem.getValue().getValues() != null){
						values = currentItem.getValue().getValues();
					}
					
					if(savedItem.getValue().getValues() != null){
						savedValues = savedItem.getValue().getValues();
					}
					
					if(values.size() == savedValues.size()){
						for(String value : values){
							if(savedValues.contains(value)){
								continue;
							}
							else{
								return true;
							}
						}
					}
					else{
						return true;
					}
				}
				else if(isFileType(currentItem)){
					ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
					ArrayList<FileItemContent> savedFiles = new ArrayList<FileItemContent>();
					
					if(currentItem.getValue().getFiles() != null){
						files = currentItem.getValue().getFiles();
					}
					
					if(savedItem.getValue().getFiles() != null){
						savedFiles = savedItem.getValue().getFiles();
					}
					
					for(FileItemContent file : files){
						if(file.getFile_id().equals("")){
							return true;
						}
					}
					
					if(files.size() == savedFiles.size()){
						for(FileItemContent file : files){
							boolean found = false;
							for(FileItemContent savedFile : savedFiles){
								if(file.getFile_id().equals(savedFile.getFile_id())){
									found = true;
									break;
								}
							}
							
							if(!found){
								return true;
							}
						}
					}
					else{
						return true;
					}
				}
				break;
			}
		}
		
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		//相机回调
		if (requestCode == 8 && resultCode == RESULT_OK) {
			// The captured photo is moved into the temporary upload area and added like an album
			// image, to whichever list targetManager points at.
			String imagePath = GroupsHelper.saveTempUpload(cameraFilePath);
			if (imagePath != null && !imagePath.equals("")) {
				List<String> list = new ArrayList<String>();
				list.add(imagePath);
				addPickedImages(list);
			}
			return;
		} 
		//多文件回调
		else if (requestCode == 11 && resultCode == RESULT_OK) {
			// Several photos arrive at once as a serialized path list under the key_photos extra.
			Bundle bundle = imageReturnedIntent.getExtras();
			List<String> photos = (List<String>) bundle
					.getSerializable("key_photos");
			addPickedImages(photos);

			return;
		}
		//选择通用附件文件回调
		else if (requestCode == 31
				&& resultCode == RESULT_OK) {
			// A chosen file that is an image is handled as a picked image; anything else becomes a
			// type "3" attachment with its title.
			String filePath = imageReturnedIntent
					.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileTitle = imageReturnedIntent
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals("")) {

				if (GroupsHelper.isImageFile(filePath)) {
					List<String> list = new ArrayList<String>();
					list.add(filePath);
					addPickedImages(list);
				} else {
					onFilePicked(filePath, fileTitle);
				}
			}
			return;
		} 
		//相机头像回调
		else if (requestCode == 59 && resultCode == RESULT_OK) {
			// The avatar photo is rotated by its EXIF angle before cropping, so the crop shows it
			// upright. It is then announced to the media scanner and sent to the crop screen with
			// request code 12.
			String imagePath = GroupsHelper.saveTempUpload(cameraFilePath);
			if (imagePath == null || imagePath.equals("")) {
				return;
			}
			Bitmap bitmap = ImageCache.decodeBitmapFile(imagePath);
			int angle = GroupsHelper.getExifRotation(imagePath);

			if (angle != 0) {
				Bitmap rotated = GroupsHelper.rotateBitmap(angle, bitmap);
				GroupsHelper.saveBitmapToFile(imagePath, rotated);
			}
			GroupsHelper.scanMediaFile(this, imagePath);
			ActivityLauncher.cropImageForAvatarLarge(this, Uri.fromFile(new File(imagePath)),
					12);

			return;
		} 
		//多文件单选头像回调
		else if (requestCode == 60 && resultCode == RESULT_OK) {

			Bundle bundle = imageReturnedIntent.getExtras();
			List<String> photos = (List<String>) bundle
					.getSerializable("key_photos");

			// Only the first selected photo is used as the avatar source.
			ActivityLauncher.cropImageForAvatarLarge(this, Uri.fromFile(new File(photos.get(0))),
					12);
			return;
		} 
		//裁剪图片回调
		else if (requestCode == 12
				&& resultCode == RESULT_OK) {
			if(imageReturnedIntent != null){
				// The cropped image is read from the fixed cache file "tmpUpload.jpg" rather than
				// from the returned intent.
				String filePath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
				ImageCache.decodeBitmapFile(filePath);
				setAvatarFile(filePath);
			}

		} 
		//客户公司回调
		else if (requestCode == 67 && resultCode == RESULT_OK){
			if(imageReturnedIntent != null){
				// Fills the company field from the company search screen and moves the cursor to
				// the end.
				String companyName = imageReturnedIntent.getStringExtra("INTENT_CRM_COMPANY_NAME_KEY");
				companyEdit.setText(companyName);
				companyEdit.setSelection(companyName.length());
			}
		}
		//客户责任人回调
		else if (requestCode == 36 && resultCode == 54){
			// Replaces the owner ids in place, so the list object shared with the loaded customer
			// stays the same, then refreshes the shown names.
			ArrayList<String> ids = imageReturnedIntent.getStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY");
			if(ids != null){
				ownerIds.clear();
				ownerIds.addAll(ids);
				ownerText.setText(GroupsHelper.getUserNames(ownerIds));
			}
		}
		//客户关注人回调
		else if (requestCode == 36 && resultCode == 55){
			ArrayList<String> ids = imageReturnedIntent.getStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY");
			if(ids != null){
				followerIds.clear();
				followerIds.addAll(ids);
				watcherText.setText(GroupsHelper.getUserNames(followerIds));
			}
		}
		//客户自定义字段回调
		else if (requestCode == 79 && resultCode == RESULT_OK){
			// The returned value object replaces currentItem's whole value; then either the picker
			// row or the option-list row is redrawn, depending on the type group.
			ShenpiCustomValueContent value = (ShenpiCustomValueContent) imageReturnedIntent.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if(value != null){
				currentItem.setValue(value);
				if(isPickerType(currentItem)){
					refreshItemView(currentItem);
				}
				else if(isOptionListType(currentItem)){
					refreshMultiSelectValues(currentItem,true);
				}
			}
		}
		//联系人选择回调
		else if(requestCode == 36 && resultCode == 3){
			@SuppressWarnings("unchecked")
			ArrayList<GroupUser> values = (ArrayList<GroupUser>) imageReturnedIntent.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			
			// Type "12" stores the first user's id and nickname; type "24" stores every id with
			// the nicknames joined. An empty reply clears the field.
			if(values != null && !values.isEmpty()){
				if(currentItem.getValue().getType().equals("12")){
					GroupUser user = GroupDataService.getInstance().getUserById(values.get(0).getUser_id());
					if(user != null){
						currentItem.getValue().setValue(user.getUser_id());
						currentItem.getValue().setValue_name(user.getNickname());
					}
				}
				else if(currentItem.getValue().getType().equals("24")){
					ArrayList<String> userIds = new ArrayList<String>();
					for(GroupUser user : values){
						userIds.add(user.getUser_id());
					}
					
					currentItem.getValue().setValues(userIds);
					currentItem.getValue().setValue_name(GroupsHelper.joinNicknames(values));
				}
			
				refreshItemView(currentItem);
			}
			else{
				if(currentItem.getValue().getType().equals("12")){
					currentItem.getValue().setValue("");
				}
				else{
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				currentItem.getValue().setValue_name("");
				refreshItemView(currentItem);
			}
		}
		//工作圈选择回调
		else if (requestCode == 36 && resultCode == RESULT_OK) {
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfo> values = (ArrayList<GroupInfo>) imageReturnedIntent.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			
			// Type "15" stores the first group's id and name; type "25" stores every group id with
			// the names joined. An empty reply clears the field.
			if(values != null && !values.isEmpty()){
				if(currentItem.getValue().getType().equals("15")){
					currentItem.getValue().setValue(values.get(0).getGroup_id());
					currentItem.getValue().setValue_name(values.get(0).getGroup_name());
				}
				else if(currentItem.getValue().getType().equals("25")){
					ArrayList<String> groupIds = new ArrayList<String>();
					for(GroupInfo groupInfo : values){
						groupIds.add(groupInfo.getGroup_id());
					}
					
					currentItem.getValue().setValues(groupIds);
					currentItem.getValue().setValue_name(GroupsHelper.joinGroupNames(values));
				}
				
				refreshItemView(currentItem);
			}
			else{
				if(currentItem.getValue().getType().equals("15")){
					currentItem.getValue().setValue("");
				}
				else if(currentItem.getValue().getType().equals("25")){
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				currentItem.getValue().setValue_name("");
				refreshItemView(currentItem);
			}
		}
		//客户选择回调
		else if(requestCode == 61 && resultCode == RESULT_OK){
			// An id that no longer resolves to a cached customer clears the field instead of
			// keeping a stale value.
			String custId = imageReturnedIntent.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(custId);
			if(customer != null){
				currentItem.getValue().setValue_name(customer.getName());
				currentItem.getValue().setValue(customer.getId());
			}
			else{
				currentItem.getValue().setValue("");
				currentItem.getValue().setValue_name("");
			}
			refreshItemView(currentItem);
		}
		//地点选择回调
		else if (requestCode == 53 && resultCode == RESULT_OK) {
			String latitude = imageReturnedIntent.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String longitude = imageReturnedIntent.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String locationName = imageReturnedIntent.getStringExtra("INTENT_LOCATION_NAME_KEY");

			// The place name fills both value and value_name, and values holds longitude first,
			// then latitude.
			currentItem.getValue().setValue_name(locationName);
			currentItem.getValue().setValue(locationName);
			currentItem.getValue().setValues(new ArrayList<String>());
			currentItem.getValue().getValues().add(longitude);
			currentItem.getValue().getValues().add(latitude);

			refreshItemView(currentItem);
		}
	}

	/**
	 * The order matters: loadCustomerInfo must set customerId and the owner lists before initViews
	 * reads them. The recorder must exist before loadCustomerData builds voice rows, which receive
	 * it. The template request is started before the cached fields are read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_create_customer);
		
		this.customerId = this.getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		this.customer = (CustomerItemContent) getIntent().getSerializableExtra("INTENT_CUSTOMER_CONTENT_KEY");
		if (savedInstanceState != null) {
			cameraFilePath = savedInstanceState.getString("camera_file_path", "");
		}
		
		loadCustomerTemplate();
		loadCustomerInfo();
		initViews(); 
		
		voiceRecorder = new AttachmentController(this);
		voiceRecorder.bindViews(savedInstanceState, findViewById(R.id.root));
		
		loadCustomerData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera output path across recreation, since the camera result handlers
		// read it.
		outState.putString("camera_file_path", cameraFilePath);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any recording or playback when the screen leaves the foreground.
		voiceRecorder.stopAll();
	}

	/**
	 * The avatar album uses request code 60, whose handler crops the first photo; the attachment
	 * album uses the default selector.
	 */
	public void openAlbum(boolean is_avatar) {
		if (is_avatar) {
			ActivityLauncher.openPhotoSelector(this, true, 60);
		} else {
			ActivityLauncher.openPhotoSelectorDefault(this, false);
		}
	}
}
