/*
 * Either submits a new photo check-in or shows an existing one, depending on the intent extras. In
 * submit mode the local photo is displayed beside a remark field. Save first uploads the photo
 * with FileUploadManager, then attaches the uploaded file to submitItem and sends it with
 * CheckinTask. On success the server's check-in data is returned as the result and the item is
 * stored in GroupDataService. In view mode the stored image and remark are shown read-only; with
 * neither set of extras the screen closes. loadDetail runs from onCurrentUserChanged, not from
 * onCreate.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CheckinTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CheckInWithPhotoActivity extends GroupsBaseActivity {
	private TextView leftTitleText;
	private TextView rightTitleText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private String photoPath;

	private ImageView photoImage;
	private EditText remarkEdit;

	private ScrollView detailScroll;
	private TextView detailText;
	private LinearLayout remarkRoot;

	/**
	 * Non-null while a submission is in flight; startUpload does nothing then, and the result
	 * handler clears it.
	 */
	private CheckinTask uploadTask = null;
 
	/** 签到项 */
	private CheckinListContent.CheckinItemContent checkinItem;
	/** 签到上传数据项 */
	private CheckinListContent.CheckinItemContent submitItem;

	private void initViews() {
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("返回");
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("保存");

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String remark = remarkEdit.getText().toString().trim();
				submitItem.setRemark(remark);
				uploadPhoto();
			}
		});

		photoImage = (ImageView) findViewById(R.id.check_in_photo_img);
		remarkEdit = (EditText) findViewById(R.id.check_in_photo_remark_edit);
		detailScroll = (ScrollView) findViewById(R.id.check_in_photo_detail_root);
		detailText = (TextView) findViewById(R.id.check_in_photo_detail);
		remarkRoot = (LinearLayout) findViewById(R.id.check_in_photo_remark_root);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoImage.getLayoutParams();
		// The photo fills the screen below the status bar and the 50dp title bar; for example 1920
		// - 60 - 150 px at 3x density gives 1710 px.
		params.height = GroupsHelper.getScreenHeight(this, 0)
				- GroupsHelper.getStatusBarHeight(this)
				- GroupsHelper.dpToPx(50.0F);
		photoImage.setLayoutParams(params);
	}

	private FileItemContent buildFileItem() {
		FileItemContent item = new FileItemContent();
		// Wraps the captured photo as the single file for FileUploadManager.
		item.setFile_path(photoPath);
		item.setType("1");
		return item;
	}
	
	/**
	 * 开始打卡
	 */
	private void startUpload() {
		// Guards against a second submission while one is running.
		if (uploadTask == null) {
			uploadTask = new CheckinTask(submitItem);

			uploadTask.setListener(new TaskListener() {
				@Override
				public void onStart() {

				}

				@Override
				public void onResult(BaseContent result) {
					dismissProgressDialog();
					// Cleared before the response is checked, so a failed attempt can be retried
					// with Save.
					uploadTask = null;
					if (GroupsHelper.checkResponse(result,
							CheckInWithPhotoActivity.this, false)) {

						GroupsHelper.showToast("打卡成功", 10);
						
						Intent data = new Intent();

						// The server's check-in data goes back under the same key the intent used
						// for the submit item.
						data.putExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY", ((CheckinContent) result).getData());
						setResult(RESULT_OK, data);
						GroupDataService.getInstance().setCheckinItem(submitItem);
						finish();
					} else {
						GroupsHelper.showToast("打卡失败", 10);
					}
				}
			});

			uploadTask.executeTask();
		}
	}

	/**
	 * 载入打卡详情
	 */
	private void loadDetail() {
		// Submit mode needs a non-empty photo path and a submit item; it hides the detail text and
		// decodes the local file.
		if (photoPath != null && !photoPath.equals("") && submitItem != null) {
			detailScroll.setVisibility(View.GONE);
			Bitmap bitmap = ImageCache.decodeBitmapFile(photoPath);
			photoImage.setImageBitmap(bitmap);
		} else if (checkinItem != null) {
			// View mode hides the remark input and the Save button, and loads the remote image
			// only when the item has a file.
			remarkRoot.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			if (checkinItem.getFile() != null) {
				ImageLoader.getInstance().displayDisk(checkinItem.getFile()
						.getFile_url(), photoImage, null,
						imageCache);
			}
			detailText.setText(checkinItem.getRemark());
		} else {
			// Without data for either mode there is nothing to show.
			finish();
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadPhoto() {
		ArrayList<FileItemContent> list = new ArrayList<FileItemContent>();
		list.add(buildFileItem());

		FileUploadManager fileUploadManager = new FileUploadManager(list,
				new FileUploadManager.UploadListener() {

					@Override
					public void onUploadStart() {
						showSubmittingDialog();
					}

					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> list) {
						// A successful upload that returns no files is treated as a failure.
						// Otherwise the first file's record and ID are attached before the
						// check-in is sent.
						if (!list.isEmpty()) {
							submitItem.setFile(list.get(0));
							submitItem.setFile_id(list.get(0).getFile_id());
							startUpload();
						} else {
							dismissProgressDialog();
							GroupsHelper.showToast("打卡失败", 10);
						}
					}

					@Override
					public void onUploadFailure() {
						// The dialog opened in onUploadStart is closed on every failure path.
						dismissProgressDialog();
						GroupsHelper.showToast("打卡失败", 10);
					}
				});

		fileUploadManager.startUpload();
	}

	@Override
	public void onCurrentUserChanged(boolean isRemarkp2pName) {
		loadDetail();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_in_with_photo);

		// The photo path and submit item select submit mode; the check-in item alone selects view
		// mode.
		photoPath = getIntent().getStringExtra("INTENT_CHECK_IN_PHOTO_PATH_KEY");
		checkinItem = (CheckinListContent.CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_ITEM_KEY");
		submitItem = (CheckinListContent.CheckinItemContent) getIntent().getSerializableExtra(
				"INTENT_CHECK_IN_SUBMIT_DATA_KEY");

		initViews();
	}
}
