/*
 * Collects a timed work request: a duration in hours, start and end date-times, a free-text note,
 * and attachments from the camera, the album or a file chooser. The host activity and an optional
 * existing application are handed in through bindData. onCreateView then builds the views through
 * initViews, and setRefreshing later copies any stored application into them through fillData. The
 * date pickers write startDate and endDate along with their display text. Attachment results
 * return through onActivityResult under request codes 8, 11 and 31. submitApplication validates
 * the fields in a fixed order and passes them to the host activity.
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

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ItemData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.KeyboardLayout;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class CreateApplicationWorkFragment extends DataFragment {

	/**
	 * Set only in bindData, and initViews already passes it to AttachmentListView and registers
	 * listeners on it, so bindData must run before onCreateView.
	 */
	private CreateApplicationActivity activity = null;
	private ApplicationSettingItemView daysSetting;
	private ApplicationSettingItemView startDateSetting;
	private ApplicationSettingItemView endDateSetting;
	private ApplicationSettingItemView detailSetting;

	private String startDateText;
	private String endDateText;

	/**
	 * Null means the user has not picked this time yet: submitApplication rejects null, and
	 * hasContent counts any non-null value as entered content.
	 */
	private GregorianCalendar startDate = null;
	private GregorianCalendar endDate = null;

	private String dateTimeText;

	private AttachmentListView attachmentUploader;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout addFileButton;
	private int fragmentIndex = 0;
	private LayoutInflater layoutInflater = null;
	private LinearLayout attachmentLayout;
	private LinearLayout attachmentFilesRoot;

	/**
	 * Existing application used to prefill the form; it stays null for a new application, and then
	 * setRefreshing does nothing.
	 */
	private ApplicationWrapper wrapper = null;

	/**
	 * Target file for the camera capture; it is saved in onSaveInstanceState and restored in
	 * onCreateView, so a recreated fragment can still find the photo when result code 8 arrives.
	 */
	private String cameraImagePath = "";

	private void initViews(View layout) {

		daysSetting = (ApplicationSettingItemView) layout
				.findViewById(R.id.setting_days);
		daysSetting.bind(1, "时长(小时)",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {

					}
				});

		// The duration field is a single line, and it is the value that submitApplication later
		// checks with isPositiveNumber.
		daysSetting.setSingleLine(true);
		daysSetting.setNumberDecima(1);
		// Start, end and duration each take a third of the screen width; the detail item keeps its
		// layout width.
		this.setItemWidth(daysSetting);

		startDateSetting = (ApplicationSettingItemView) layout
				.findViewById(R.id.setting_start_date);
		startDateSetting.bind(0, "开始",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {

						showDateTimePicker(true);
					}
				});
		this.setItemWidth(startDateSetting);

		endDateSetting = (ApplicationSettingItemView) layout
				.findViewById(R.id.setting_end_date);
		endDateSetting.bind(0, "结束",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {

						showDateTimePicker(false);
					}
				});
		this.setItemWidth(endDateSetting);

		detailSetting = (ApplicationSettingItemView) layout
				.findViewById(R.id.setting_detail);
		detailSetting.bind(1, "说明",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {

					}
				});

		attachmentScroll = (HorizontalScrollView) layout
				.findViewById(R.id.create_announcement_scrollview);
		attachmentScroll.setVisibility(View.GONE);

		attachmentLayout = (LinearLayout) layout
				.findViewById(R.id.create_announcement_attachment);

		attachmentFilesRoot = (LinearLayout) layout
				.findViewById(R.id.create_announcement_files_root);
		attachmentFilesRoot.setVisibility(View.GONE);
		// The scroll view and files root start hidden and are handed to the uploader along with
		// the attachment layout; it owns the attachment items that submitApplication and
		// hasContent later read.
		attachmentUploader = new AttachmentListView(activity, true,
				attachmentScroll, attachmentLayout, attachmentFilesRoot, null,
				new AttachmentListView.AttachmentListener() {

					@Override
					public void onDelete(Object tag) {

						// Deleting only drops the item from the uploader's list; upload results
						// are ignored here.
						attachmentUploader.remove(tag);
					}

					@Override
					public void onUploadResult(Object tag,
							UploadFileResultContent file, String errorMsg) {

					}
				});

		addFileButton = (LinearLayout) layout
				.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showAttachmentMenu();
			}
		});

		// One Runnable is created and reused for every keyboard close, so repeated closes post the
		// same refresh.
		final Runnable resetDays = new Runnable() {

			@Override
			public void run() {
				resetDaysItems();
			}
		};
		// When the keyboard closes, the days and detail items are refreshed 100
		// ms later through the scroll view's handler.
		this.activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				if (state == KeyboardLayout.STATE_CLOSED) {
					attachmentScroll.postDelayed(resetDays, 100);
				}

			}
		});

		// The host's right-hand title button is the only trigger for submission in this fragment.
		this.activity.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				submitApplication();
			}
		});

	}

	/* 设置所有设置项的长度 */
	private void setItemWidth(View view) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		// Integer division by three, e.g. a 1080 px wide screen gives 360 px per item.
		params.width = GroupsHelper.getScreenWidth(activity, 0) / 3;
		view.setLayoutParams(params);
	}

	/* 日期选择 */
	private void showDateTimePicker(final boolean isStart) {

		// The picker opens on the previously chosen start or end time, and on the current time
		// when none is set.
		GregorianCalendar initialDate = startDate;
		if (!isStart) {
			initialDate = endDate;
		}

		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;

		if (initialDate == null) {
			GregorianCalendar date = new GregorianCalendar();
			year = date.get(GregorianCalendar.YEAR);
			// Calendar.MONTH is zero-based, so it is shifted to 1–12 here; e.g. March gives MONTH
			// 2 and month 3.
			month = date.get(GregorianCalendar.MONTH) + 1;
			day = date.get(GregorianCalendar.DAY_OF_MONTH);
			hour = date.get(GregorianCalendar.HOUR_OF_DAY);
			minute = date.get(GregorianCalendar.MINUTE);
		} else {
			year = initialDate.get(GregorianCalendar.YEAR);
			month = initialDate.get(GregorianCalendar.MONTH) + 1;
			day = initialDate.get(GregorianCalendar.DAY_OF_MONTH);
			hour = initialDate.get(GregorianCalendar.HOUR_OF_DAY);
			minute = initialDate.get(GregorianCalendar.MINUTE);
		}

		final DateTimePicker picker = new DateTimePicker(activity);
		// The month is shifted back down by one before it reaches the picker, so March is passed
		// as 2.
		picker.initDateTimeWheelsFull(year, month - 1, day, hour, minute);

		final AlertDialog dialog = DialogHelper
				.createTitledDialog(activity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// The picker's month is treated as one-based, so 1 is subtracted again
						// when the GregorianCalendar is built.
						int month = picker.getMonth();
						int day = picker.getDay();
						int hour = picker.getHour();
						int minute = picker.getMinute();
						int year = picker.getYear();

						// Seconds default to zero, so a picked time such as 14:30 becomes 14:30:00
						// when submitted.
						GregorianCalendar time = new GregorianCalendar(year,
								month - 1, day, hour, minute);

						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

						// The chosen value replaces the stored calendar and shows as the
						// yyyy-MM-dd date above the HH:mm time, on two lines.
						if (isStart) {
							startDate = time;
							startDateSetting.setTextContent(dateFormat.format(time
									.getTime())
									+ "\n"
									+ timeFormat.format(time.getTime()));

						} else {
							endDate = time;
							endDateSetting.setTextContent(dateFormat.format(time
									.getTime())
									+ "\n"
									+ timeFormat.format(time.getTime()));
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

		// The title tracks the wheels while they move; the call below sets the first title because
		// this listener only fires on changes.
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(int year, int month, int date, int hour,
					int minute) {
				dialog.setTitle(picker.getDateTimeString());
			}
		});
		dialog.setTitle(picker.getDateTimeString());
		
		// Both date items are refreshed on every dismissal, whether the user confirmed or
		// cancelled.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				resetDateItems();
			}
		});

	}

	/* 天数和说明 */
	private void resetDaysItems() {
		this.daysSetting.refresh();
		this.detailSetting.refresh();
	}

	private void resetDateItems() {
		this.startDateSetting.refresh();
		this.endDateSetting.refresh();
	}

	/**
	 * Non-image files from the chooser are stored with type "3" and keep the chooser's name;
	 * images go through addAttachments with type "1".
	 */
	private void addLocalFile(String path, String name) {

		FileItemContent file = new FileItemContent();
		file.setFile_path(path);
		file.setType("3");
		file.setFile_name(name);
		attachmentUploader.add(file);
	}

	private void submitApplication() {

		// Checks run in order: duration present, duration positive, start set, end set, end after
		// start, approver chosen; the first failure shows a toast and returns without submitting.
		String detail = this.detailSetting.getTextContent();
		String days = this.daysSetting.getTextContent();

		if (days.equals("")) {
			GroupsHelper.showToast("请输入时长", 10);
			return;
		}

		if (!GroupsHelper.isPositiveNumber(days)) {
			GroupsHelper.showToast("时长不合法", 10);
			return;
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String start = "";
		String end = "";

		if (startDate == null) {
			GroupsHelper.showToast("请选择开始时间", 10);
			return;
		}
		start = format.format(startDate.getTime());

		if (endDate == null) {
			GroupsHelper.showToast("请选择结束时间", 10);
			return;
		}
		end = format.format(endDate.getTime());

		// after() is strict, so an end equal to the start is rejected too.
		if (!endDate.after(startDate)) {
			GroupsHelper.showToast("结束必须晚于开始时间时间", 10);
			return;
		}

		// Approvers and followers come from the host activity, not from this fragment's views.
		ArrayList<String> leaderIds = activity.getApproverIdList();
		if (leaderIds.isEmpty()) {
			GroupsHelper.showToast("请选择审批人", 10);
			return;
		}

		ItemData itemData = new ItemData();
		itemData.setStime(start);
		itemData.setEtime(end);
		itemData.setDuration(days);
		ArrayList<String> ccIds = activity.getFollowerUids();
		// An empty string is passed as the extra description, while the note text goes in the
		// detail argument.
		String des = "";

		activity.submitWithUpload(activity.getApplicationType(), itemData,
				null, leaderIds, ccIds, detail, des,
				attachmentUploader.getFileItems());
	}

	public void openAlbum() {
		ActivityLauncher.openPhotoSelectorDefault(activity, false);
	}

	/**
	 * Needs the views from initViews. The description and its attachments are optional, but the
	 * item and its start and end strings are read without null checks.
	 */
	public void fillData(ApplicationWrapper wrapper) {

		if (wrapper.getDesc() != null) {
			detailSetting.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> items = wrapper.getDesc()
					.getAttachments();
			if (items != null) {
				attachmentUploader.setFileItems(items);
			}
		}

		daysSetting.setTextContent(wrapper.getItem().getDuration());

		// The stored time strings are parsed with date4j, whose months are one-based, so 1 is
		// subtracted to match GregorianCalendar; seconds are kept, unlike picker-made times.
		DateTime his_start = new DateTime(wrapper.getItem().getStime());
		startDate = new GregorianCalendar(his_start.getYear(),
				his_start.getMonth() - 1, his_start.getDay(),
				his_start.getHour(), his_start.getMinute(),
				his_start.getSecond());

		DateTime his_end = new DateTime(wrapper.getItem().getEtime());
		endDate = new GregorianCalendar(his_end.getYear(),
				his_end.getMonth() - 1, his_end.getDay(), his_end.getHour(),
				his_end.getMinute(), his_end.getSecond());

		// The display text is built from the raw strings through splitDateTime rather than from
		// the calendars just parsed.
		startDateSetting.setTextContent(GroupsHelper.splitDateTime(wrapper
				.getItem().getStime()));
		endDateSetting.setTextContent(GroupsHelper.splitDateTime(wrapper
				.getItem().getEtime()));

		this.resetDaysItems();
		this.resetDateItems();
	}

	/**
	 * Choices are matched by their label text in the click handler, so a renamed label must be
	 * changed in both places; the last entry has no branch and only closes the menu.
	 */
	public void showAttachmentMenu() {

		ArrayList<String> items = new ArrayList<String>();

		items.add("相机");
		items.add("从相册选择");
		items.add("附件");
		items.add("取消");

		final CharSequence[] charSequences = items.toArray(new CharSequence[items.size()]);

		AlertDialog dialog = DialogHelper.createTitledDialog(activity, "")
				.setItems(charSequences, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						dialog.dismiss();
						CharSequence text = charSequences[which];

						if (text.equals("相机")) {
							takePhoto();
						} else if (text.equals("从相册选择")) {
							openAlbum();
						} else if (text.equals("附件")) {
							ActivityLauncher.openFileChooser(activity);
						}

					}
				}).setTitle("请选择").create();
		
		dialog.show();

	}

	public void takePhoto() {

		// The file name is the current time in milliseconds with no extension, and request code 8
		// is the one onActivityResult checks for the camera.
		cameraImagePath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(cameraIntent, 8);
	}

	/**
	 * Only stores its arguments and touches no views, so it can run before onCreateView.
	 */
	@Override
	public void bindData(Activity activity, Object data, int position) {

		this.activity = (CreateApplicationActivity) activity;
		this.fragmentIndex = position;
		wrapper = (ApplicationWrapper) data;

	}

	/**
	 * The flag is ignored; whenever a wrapper is present, its values replace whatever the fields
	 * currently hold.
	 */
	@Override
	public void setRefreshing(boolean refresh) {

		if (wrapper != null) {
			fillData(wrapper);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The capture is copied through saveTempUpload, and a null or empty result adds nothing.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// 相机返回

			String tempPath = GroupsHelper.saveTempUpload(cameraImagePath);
			if (tempPath != null && !tempPath.equals("")) {

				ArrayList<String> paths = new ArrayList<String>();
				paths.add(tempPath);
				addAttachments(paths);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// Results under code 11 carry a serialized list of photo paths under "key_photos", all
			// added as image attachments.
			addAttachments((List) data.getExtras().getSerializable(
					"key_photos"));
		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {

			String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = data
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

			if (path != null && !path.equals("")) {
				// A chosen file that is an image is attached like a photo; any other file keeps
				// its name through addLocalFile.
				if (GroupsHelper.isImageFile(path)) {

					ArrayList<String> paths = new ArrayList<String>();
					paths.add(path);
					addAttachments(paths);
				} else {
					addLocalFile(path, name);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.layoutInflater = inflater;
		// The saved camera path is restored before initViews, so a pending capture result still
		// points at the right file.
		if (savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("camera_image_path", "");
		}
		View layout = inflater.inflate(R.layout.page_create_application_work,
				container, false);

		initViews(layout);

		return layout;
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

	/**
	 * Each path becomes its own type "1" item with no file name set; an empty list adds nothing.
	 */
	public void addAttachments(List<String> pathList) {

		for (String path : pathList) {
			FileItemContent file = new FileItemContent();
			file.setFile_path(path);
			file.setType("1");
			attachmentUploader.add(file);
		}
	}

	/**
	 * Returns true as soon as any one input is filled, including approvers held by the host; false
	 * only when every check fails.
	 */
	public boolean hasContent() {
		if (!detailSetting.getTextContent().equals("")) {
			return true;
		}

		if (!attachmentUploader.getFileItems().isEmpty()) {
			return true;
		}

		if (!activity.getApproverIdList().isEmpty()) {
			return true;
		}

		if (startDate != null) {
			return true;
		}

		if (endDate != null) {
			return true;
		}

		if (!daysSetting.getTextContent().equals("")) {
			return true;
		}

		return false;
	}
}
