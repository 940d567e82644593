/*
 * Builds and submits a leave-request form whose fields are a leave type chosen from a fixed list,
 * a duration in days, start and end dates, a free-text note and attachments. The host activity
 * hands over itself and an optional existing application through bindData. setRefreshing then
 * copies that application into the form through bindWrapper. Camera, album and file-chooser
 * results come back through onActivityResult and are added to the shared AttachmentListView. The
 * activity's right button runs submit, which checks fields in a fixed order, stops at the first
 * failure and passes the assembled ItemData, approvers, followers and files to the activity for
 * upload.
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
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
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

public class CreateLeaveApplicationFragment extends DataFragment {
	/**
	 * Set from bindData; nothing else in this class reads it.
	 */
	private int index = 0;

	private View rootView;
	private CreateApplicationActivity activity;
	private LayoutInflater inflater = null;
	/**
	 * The position in this array carries meaning. submit sends index + 1 as the subtype, and
	 * bindWrapper maps a stored subtype back with subtype - 1, so reordering or inserting entries
	 * changes what existing records mean.
	 */
	private static final String[] LEAVE_TYPES = new String[] { "事假", "病假", "丧假",
			"婚假", "年休假", "调休假", "产假", "陪产假", "探亲假" };
	private ApplicationSettingItemView typeView;
	private ApplicationSettingItemView daysView;
	private ApplicationSettingItemView startDateView;
	private ApplicationSettingItemView endDateView;
	private ApplicationSettingItemView detailView;

	/**
	 * Null until the user picks a date or bindWrapper loads one; submit and hasInput treat null as
	 * "not chosen".
	 */
	private GregorianCalendar startDate = null;
	private GregorianCalendar endDate = null;

	private ApplicationContent.ApplicationWrapper wrapper = null;

	private AttachmentListView uploader;
	private HorizontalScrollView scrollView;
	private LinearLayout attachmentLayout;
	private LinearLayout filesLayout;
	private LinearLayout addFileButton;

	/**
	 * Each check shows a toast and returns at the first failing field, so nothing reaches the
	 * activity until every check passes.
	 */
	private void submit() {
		String detail = detailView.getTextContent();
		String typeStr = typeView.getTextContent();
		if (typeStr.equals("")) {
			GroupsHelper.showToast("请选择类型", 10);
			return;
		}
		int type = 0;
		// If the shown text matches no entry, type stays 0 and the first leave type is sent.
		for (int i = 0; i < LEAVE_TYPES.length; i++) {
			if (typeStr.equals(LEAVE_TYPES[i])) {
				type = i;
				break;
			}
		}
		String daysStr = daysView.getTextContent();
		if (daysStr.equals("")) {
			GroupsHelper.showToast("请输入时长", 10);
			return;
		}
		if (!GroupsHelper.isPositiveNumber(daysStr)) {
			GroupsHelper.showToast("时长不合法", 10);
			return;
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		if (startDate == null) {
			GroupsHelper.showToast("请选择开始时间", 10);
			return;
		}
		String start = simpleDateFormat.format(startDate.getTime());

		if (endDate == null) {
			GroupsHelper.showToast("请选择结束时间", 10);
			return;
		}
		String end = simpleDateFormat.format(endDate.getTime());

		// Rejects only an end earlier than the start. Picked dates are set to midnight, so
		// choosing the same day for both gives equal calendars and passes.
		if (!startDate.before(endDate) && !startDate.equals(endDate)) {
			GroupsHelper.showToast("结束必须晚于开始时间时间", 10);
			return;
		}

		ArrayList<String> approvers = activity.getApproverIdList();
		if (approvers.isEmpty()) {
			GroupsHelper.showToast("请选择审批人", 10);
			return;
		}

		ArrayList<String> followers = activity.getFollowerUids();

		ApplicationContent.ItemData data = new ApplicationContent.ItemData();
		// Converts to a 1-based code: the third list entry (index 2) is sent as "3".
		data.setSubtype("" + (type + 1));
		data.setStime(start);
		data.setEtime(end);
		data.setDuration(daysStr);

		// The progress dialog is created right after this call returns, so the upload is expected
		// to run asynchronously.
		activity.submitWithUpload(activity.getApplicationType(), data, null,
				approvers, followers, detail, "", uploader.getFileItems());

		DialogUtils.createTitledProgressDialog(activity, "提交中...");
	}

	/**
	 * Must run after bindData, because several listeners and setHalfWidth read the activity field.
	 */
	private void initViews(View rootView) {
		typeView = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_type);
		typeView.bind(0, "类型",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
						activity.showTypeDialog(LEAVE_TYPES,
								new CreateApplicationActivity.TypeSelectListener() {

									@Override
									public void onSelected(String type) {
										typeView.setTextContent(type);
									}

									@Override
									public void onDismiss() {
										typeView.refresh();
									}
								});
					}
				});
		// setHalfWidth casts to LinearLayout.LayoutParams, so each of these views must sit
		// directly inside a LinearLayout in the layout file.
		setHalfWidth(typeView);
		daysView = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_days);
		daysView.bind(1, "时长(天)",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
					}
				});
		// The duration field is limited to one decimal place, as in 1.5 days.
		daysView.setNumberDecima(1);
		daysView.setSingleLine(true);
		setHalfWidth(daysView);
		startDateView = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_start_date);
		startDateView.bind(0, "开始",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
						showDatePicker(true);
					}
				});
		setHalfWidth(startDateView);
		endDateView = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_end_date);
		endDateView.bind(0, "结束",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
						showDatePicker(false);
					}
				});
		setHalfWidth(endDateView);
		detailView = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_detail);
		detailView.bind(1, "说明",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
					}
				});

		scrollView = (HorizontalScrollView) rootView
				.findViewById(R.id.create_announcement_scrollview);
		// Both containers start hidden; the AttachmentListView built below receives them and
		// decides when they appear.
		scrollView.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout) rootView
				.findViewById(R.id.create_announcement_attachment);
		filesLayout = (LinearLayout) rootView
				.findViewById(R.id.create_announcement_files_root);
		filesLayout.setVisibility(View.GONE);
		uploader = new AttachmentListView(activity, true, scrollView,
				attachmentLayout, filesLayout, null,
				new AttachmentListView.AttachmentListener() {

					@Override
					public void onUploadResult(Object target,
							UploadFileResultContent result, String type) {

					}

					@Override
					public void onDelete(Object target) {
						uploader.remove(target);
					}
				});
		addFileButton = (LinearLayout) rootView
				.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAttachDialog();
			}
		});
		// When the soft keyboard closes, the duration and note views are refreshed after 100 ms.
		// The delay is posted through scrollView so it runs on the UI thread once the layout has
		// settled.
		final Runnable refresh = new Runnable() {

			@Override
			public void run() {
				resetDurationAndDetail();
			}
		};
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				if (state == KeyboardLayout.STATE_CLOSED) {
					scrollView.postDelayed(refresh, 100);
				}
			}
		});
		// Replaces the host activity's right-button handler, so while this fragment is bound that
		// button submits a leave request.
		activity.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
	}

	/**
	 * 设置控件宽度为屏幕的一半
	 */
	private void setHalfWidth(View v) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		// With a 1080 px screen width, each paired field is set to 540 px.
		params.width = GroupsHelper.getScreenWidth(activity, 0) / 2;
		v.setLayoutParams(params);
	}

	/**
	 * Opens the picker on the currently stored date, or on today if none is stored yet. The picker
	 * dialog then writes to startDate or endDate depending on isStart.
	 */
	private void showDatePicker(final boolean isStart) {
		int year;
		int month;
		int day;
		GregorianCalendar time = isStart ? startDate : endDate;
		if (time == null) {
			GregorianCalendar cd = new GregorianCalendar();
			year = cd.get(GregorianCalendar.YEAR);
			month = 1 + cd.get(GregorianCalendar.MONTH);
			day = cd.get(GregorianCalendar.DAY_OF_MONTH);
		} else {
			year = time.get(GregorianCalendar.YEAR);
			month = 1 + time.get(GregorianCalendar.MONTH);
			day = time.get(GregorianCalendar.DAY_OF_MONTH);
		}
		final DateTimePicker picker = new DateTimePicker(activity);
		// GregorianCalendar months are 0-based and were shifted to 1-based above, so month - 1
		// passes a 0-based month to the picker again. The OK handler, by contrast, treats getMonth
		// as 1-based.
		picker.initDateTimeWheels(year, month - 1, day);
		final AlertDialog dialog = DialogHelper
				.createTitledDialog(activity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int month = picker.getMonth();
						int day = picker.getDay();
						int year = picker.getYear();

						// Hour and minute are forced to 0, so any time of day loaded earlier by
						// bindWrapper is dropped once the user re-picks.
						GregorianCalendar cd = new GregorianCalendar(year,
								month - 1, day, 0, 0);
						SimpleDateFormat simple = new SimpleDateFormat(
								"yyyy-MM-dd");
						if (isStart) {
							startDate = cd;
							startDateView
									.setTextContent(simple.format(cd.getTime()));
						} else {
							endDate = cd;
							endDateView
									.setTextContent(simple.format(cd.getTime()));
						}

					}

				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						}).show();
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				dialog.setTitle(picker.getDateString());
			}
		});
		dialog.setTitle(picker.getDateString());
		// Cancelling and confirming both dismiss the dialog, so the type and date views are
		// refreshed either way.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				resetTypeAndDates();
			}
		});
	}

	private void resetDurationAndDetail() {
		daysView.refresh();
		detailView.refresh();
	}

	private void resetTypeAndDates() {
		typeView.refresh();
		startDateView.refresh();
		endDateView.refresh();
	}

	/**
	 * Type "3" marks a non-image file; addFiles uses "1" for images.
	 */
	private void addFileAttachment(String filepath, String fileName) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(filepath);
		item.setType("3");
		item.setFile_name(fileName);
		uploader.add(item);
	}

	/**
	 * Returns true as soon as any field differs from its empty state, including approvers held by
	 * the activity.
	 */
	public boolean hasInput() {
		if (!detailView.getTextContent().equals(""))
			return true;
		if (!uploader.getFileItems().isEmpty())
			return true;
		if (!activity.getApproverIdList().isEmpty())
			return true;
		if (!typeView.getTextContent().equals(""))
			return true;
		if (!daysView.getTextContent().equals(""))
			return true;
		if (startDate != null)
			return true;
		if (endDate != null)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public void addFiles(List<String> photos) {
		for (String photoPath : photos) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(photoPath);
			item.setType("1");
			uploader.add(item);
		}
	}

	public void pickFromAlbum() {
		ActivityLauncher.openPhotoSelectorDefault(activity, false);
	}

	private String cameraImagePath = "";

	/**
	 * Fills the form from a stored application. The subtype goes through the same 1-based mapping
	 * as submit, so "3" selects LEAVE_TYPES[2].
	 */
	public void bindWrapper(final ApplicationContent.ApplicationWrapper wrapper) {
		if (wrapper.getDesc() != null) {
			detailView.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> files = wrapper.getDesc()
					.getAttachments();
			uploader.setFileItems(files);

		}
		int type = GroupsHelper.parseIntOr(wrapper.getItem().getSubtype(), 0);
		typeView.setTextContent(LEAVE_TYPES[type - 1]);
		daysView.setTextContent(wrapper.getItem().getDuration());

		// date4j months are 1-based and GregorianCalendar months are 0-based, hence the - 1. The
		// full time of day is kept, but only the date is shown.
		DateTime time = new DateTime(wrapper.getItem().getStime());
		startDate = new GregorianCalendar(time.getYear(),
				time.getMonth() - 1, time.getDay(), time.getHour(),
				time.getMinute(), time.getSecond());
		time = new DateTime(wrapper.getItem().getEtime());
		endDate = new GregorianCalendar(time.getYear(), time.getMonth() - 1,
				time.getDay(), time.getHour(), time.getMinute(),
				time.getSecond());
		SimpleDateFormat simple = new SimpleDateFormat(
				"yyyy-MM-dd");
		startDateView.setTextContent(simple.format(startDate.getTime()));
		endDateView.setTextContent(simple.format(endDate.getTime()));
		resetDurationAndDetail();
		resetTypeAndDates();
	}

	/**
	 * Items are matched by their label text, so the "取消" entry only closes the dialog.
	 */
	public void showAttachDialog() {
		final List<String> itemList = new ArrayList<String>();
		itemList.add("相机");
		itemList.add("从相册选择");
		itemList.add("附件");
		itemList.add("取消");
		final CharSequence[] items = itemList.toArray(new CharSequence[itemList
				.size()]);
		DialogHelper
				.createTitledDialog(activity, "")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						CharSequence item = items[arg1];

						if (item.equals("相机")) {
							takePhoto();
						} else if (item.equals("从相册选择")) {
							pickFromAlbum();
						} else if (item.equals("附件")) {
							ActivityLauncher.openFileChooser(activity);
						}

					}
				}).setTitle("请选择").create().show();
	}

	public void takePhoto() {
		// The path is kept in a field and saved in onSaveInstanceState. onActivityResult needs it
		// under request code 8 even if the fragment was recreated while the camera was open.
		cameraImagePath = GlobalDefine.imageDir + System.currentTimeMillis();

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, 8);
	}

	@Override
	public void bindData(Activity a, Object dataItem, int i) {
		// Only stores references. The form is filled later, when setRefreshing calls bindWrapper.
		this.activity = (CreateApplicationActivity) a;
		index = i;
		wrapper = (ApplicationContent.ApplicationWrapper) dataItem;
	}

	@Override
	public void setRefreshing(boolean isRefreshing) {
		// Re-applies the wrapper on every refresh, which overwrites any edits the user made to the
		// same fields.
		if (wrapper != null)
			bindWrapper(wrapper);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 matches takePhoto. The captured file goes through saveTempUpload and is
		// added only if a non-empty path comes back.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			String path = GroupsHelper.saveTempUpload(cameraImagePath);
			if (path != null && !path.equals("")) {
				List<String> images = new ArrayList<String>();
				images.add(path);
				addFiles(images);
			}

		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			List<String> files = (List<String>) bundle
					.getSerializable("key_photos");
			addFiles(files);
		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String path = data
					.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (path != null && !path.equals("")) {
				// Files from the chooser that are images are added as photos (type "1"); all
				// others become type "3" attachments with their original name.
				if (GroupsHelper.isImageFile(path)) {
					List<String> images = new ArrayList<String>();
					images.add(path);
					addFiles(images);
				} else {
					addFileAttachment(path, fileName);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// Restores the camera path before the views are built, so a pending code 8 result can
		// still find the photo.
		if (savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("camera_image_path", "");
		}
		View view = inflater.inflate(
				R.layout.page_create_application_leave, container,
				false);
		rootView = view;
		initViews(view);
		return view;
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
