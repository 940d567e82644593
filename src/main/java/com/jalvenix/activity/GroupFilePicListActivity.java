/*
 * Lists the files and images of a group, a private chat or a folder in two tabbed pages, and
 * uploads new ones from the camera, the photo album or a file chooser. Each picked source returns
 * through onActivityResult, which queues an UploadTask. Uploads run one at a time: each task
 * uploads the file, registers it with the group, chat or folder, caches the local copy, tells the
 * matching page, and then starts the next task from onPostExecute. hasUploaded is set once
 * anything changes, so the back button and back key report fileChangedResultCode to the caller.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.GroupFileListFragment;
import com.jalvenix.activity.fragment.GroupFileListFragment2;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupFilePicListActivity extends GroupsBaseActivity {
	/**
	 * Tab titles double as lookup keys. The tab listener and notifyFragmentFileAdded find page
	 * indexes with indexOf on tabTitles, so these titles must stay in the same order as the
	 * fragment classes in initPager.
	 */
	private static final String FILE_TAB_NAME = "文件";
	private static final String PIC_TAB_NAME = "图片";
	private ViewPager filePager;
	private LinearLayout backBtn;
	private TextView titleText;
	private LinearLayout uploadBtn;
	private TextView uploadText;
	private String groupId;
	private IndicateTabView tabView;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Target path of the pending camera capture. It is kept until the result comes back and is
	 * saved in onSaveInstanceState, because the activity may be recreated while the camera app is
	 * in front.
	 */
	private String cameraPhotoPath = "";
	/**
	 * When set from the Parcelable intent extra, uploads and page binding target this folder
	 * instead of groupId.
	 */
	private VisitFileGroupListContent.VisitFileGroupContent folderInfo;
	/**
	 * Set after any successful upload or a change reported back from a child screen, and read on
	 * back navigation to pick the result code.
	 */
	public boolean hasUploaded = false;
	/**
	 * Upload queue in arrival order. The head is the running task and is removed only when it
	 * finishes.
	 */
	public ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();
	private ArrayList<String> tabTitles = new ArrayList<String>();
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

	/**
	 * Routes a finished upload to the page for its type. The file tab's page must be a
	 * GroupFileListFragment2 and the picture tab's page a GroupFileListFragment; the instanceof
	 * checks skip the call when that page holds no fragment of the expected class.
	 */
	private void notifyFragmentFileAdded(
			GroupFileListContent.GroupFileContent fileContent, String fileType) {

		// 添加文件以后需要更新ui
		if (fileType == "files") {
			TabBaseFragment obj = pagerAdapter.getFragment(tabTitles
					.indexOf(GroupFilePicListActivity.FILE_TAB_NAME));
			if (obj instanceof GroupFileListFragment2) {
				GroupFileListFragment2 fileListFragment = (GroupFileListFragment2) obj;
				fileListFragment.onFileAdded(fileContent, fileType);
			}
		} else if (fileType == "pic") {
			TabBaseFragment obj = pagerAdapter.getFragment(tabTitles
					.indexOf(GroupFilePicListActivity.PIC_TAB_NAME));
			if (obj instanceof GroupFileListFragment) {
				GroupFileListFragment picListFragment = (GroupFileListFragment) obj;
				picListFragment.onFileAdded(fileContent, fileType);
			}
		}
	}

	/**
	 * Sets up the tabs, the title bar and the upload button. A folder passed in overrides the
	 * title and can hide uploading altogether.
	 */
	private void initViews() {
		// 隐藏下方多余的小条
		LinearLayout bottom_divider = (LinearLayout) this
				.findViewById(R.id.groups_titlebar_bottom_divider);
		// The divider view may be absent from this layout, so it is hidden only when found.
		if (bottom_divider != null) {
			bottom_divider.setVisibility(View.INVISIBLE);
		}

		tabTitles.add(FILE_TAB_NAME);
		tabTitles.add(PIC_TAB_NAME);
		tabView = (IndicateTabView) findViewById(R.id.file_indicate_tab);
		tabView.addTabs(tabTitles);
		tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String title) {
				int pos = tabTitles.indexOf(title);
				selectTab(pos);
			}
		});
		filePager = (ViewPager) findViewById(R.id.file_page);
		backBtn = (LinearLayout) this
				.findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reporting the change lets the caller refresh its own list; otherwise the result
				// is left as it was.
				if (hasUploaded) {
					setResult(GlobalDefine.fileChangedResultCode);
				}
				finish();
			}
		});
		titleText = (TextView) this
				.findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("文件");

		uploadBtn = (LinearLayout) this
				.findViewById(R.id.groups_titlebar_right_btn);
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The source chooser opens only when showProfessionalUpgradeDialog returns true.
				if (GroupsHelper.showProfessionalUpgradeDialog(
						GroupFilePicListActivity.this, null)) {
					showChooseDialog();
				}
			}
		});
		uploadText = (TextView) this
				.findViewById(R.id.groups_titlebar_right_text);
		uploadText.setText("上传");

		if (folderInfo != null) {
			titleText.setText(folderInfo.getFolder_name());

			// Read-only folders remove the upload button, so no upload can be started from this
			// screen.
			if (folderInfo.getFolder_special().equals(GlobalDefine.readOnlyFolderSpecial)) {
				uploadBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Private chats are marked by a "p2p_" prefix on groupId; for example, "p2p_42" is not a group
	 * chat and getPureGroupId returns "42".
	 */
	private boolean isGroupChat() {
		return !groupId.startsWith("p2p_");
	}

	private String getPureGroupId() {
		return groupId.replaceFirst("p2p_", "");
	}

	/**
	 * Ignores a tap on the tab already selected; otherwise it scrolls the pager, whose
	 * onPageSelected callback then updates the tab view.
	 */
	public void selectTab(int pos) {
		if (pos == tabView.getCurSelectTab()) {
			return;
		}
		filePager.setCurrentItem(pos, true);
	}

	public void showChooseDialog() {
		ArrayList<CharSequence> data = new ArrayList<CharSequence>();
		data.add("相机");
		data.add("从相册选择");
		data.add("附件");

		data.add("取消");
		// Actions are matched by label text rather than index, so "取消" falls through every branch
		// and only dismisses the dialog.
		final CharSequence[] X = data.toArray(new CharSequence[data.size()]);
		DialogHelper.createTitledDialog(this, "")
				.setItems(X, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (X[which].equals("相机")) {
							launchCamera();
						} else if (X[which].equals("从相册选择")) {
							openAlbum();
						} else if (X[which].equals("附件")) {

							ActivityLauncher
									.openFileChooser(GroupFilePicListActivity.this);
						}
					}
				}).setTitle("请选择").create().show();
	}

	public void launchCamera() {
		// The file name is the current time in milliseconds under imageDir, with no extension.
		cameraPhotoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraPhotoPath)));
		// Request code 15 is the camera branch in onActivityResult.
		startActivityForResult(intent, 15);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera photo is copied by saveTempUpload and queued with keepOriginal false, so
		// after a successful upload that temporary copy is renamed into the cache rather than
		// duplicated.
		if (requestCode == 15 && resultCode == RESULT_OK) {
			String saveFile = GroupsHelper.saveTempUpload(cameraPhotoPath);
			if (saveFile != null && !saveFile.equals("")) {
				enqueueUpload(saveFile, "", "pic", false);
			}
		} else if (requestCode == 17 && resultCode == RESULT_OK) {
			// Album picks arrive as a serializable list under "key_photos". Each is queued with
			// keepOriginal true, so the user's photo is copied into the cache, not moved.
			Bundle bd = data.getExtras();
			List<String> mData = (List<String>) bd
					.getSerializable("key_photos");
			for (String ks : mData) {
				enqueueUpload(ks, "", "pic", true);
			}
		} else if (requestCode == 31 && resultCode == RESULT_OK) {
			String chooseFile = data
					.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String chooseFileName = data
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			// Chosen files are split by isImageFile: images upload as "pic" with an empty name,
			// and other files upload as "files" with the chooser's display name.
			if (chooseFile != null && !chooseFile.equals("")) {
				if (GroupsHelper.isImageFile(chooseFile)) {
					enqueueUpload(chooseFile, "", "pic", true);
				} else {
					enqueueUpload(chooseFile, chooseFileName,
							"files", true);
				}
			}
		}else if(requestCode == GlobalDefine.fileListRequestCode && resultCode == RESULT_OK){
			// A change reported by a child list screen is forwarded to the current page and marks
			// this screen as changed for the caller.
			hasUploaded = true;
			TabBaseFragment fragment = pagerAdapter.getCurrentFragment();
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_file_pic_list);
		groupId = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			folderInfo = (VisitFileGroupListContent.VisitFileGroupContent) extras
					.getParcelable(GlobalDefine.visitFileGroupKey);
		}
		if (savedInstanceState != null) {
			// Restores the pending capture path so a result arriving after recreation still finds
			// the photo.
			cameraPhotoPath = savedInstanceState.getString("camera_photo_path", "");
		}
		initViews();
		initPager();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_photo_path", cameraPhotoPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key reports changes the same way as the title-bar back button, before default
		// handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasUploaded)
				setResult(GlobalDefine.fileChangedResultCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onCurrentUserChanged(boolean isRefresh) {

	}

	/**
	 * Starts the task only when it is the sole queue entry; otherwise it waits and is started by
	 * the previous task's onPostExecute. For example, with three album photos the first runs while
	 * the second and third wait in order.
	 */
	public void enqueueUpload(String filePath, String fileName,
			String uploadType, boolean keepOriginal) {
		UploadTask task = new UploadTask(filePath, fileName, uploadType,
				keepOriginal);
		uploadTasks.add(task);
		if (uploadTasks.size() == 1) {
			task.executeOnExecutor(NetTask.executor);
		}
	}

	public class UploadTask extends AsyncTask<Void, Void, Void> {
		private String filePath;
		private String fileType;
		private boolean keepLocal;
		private UploadFileResultContent uploadFileResult;
		private UploadFileContent uploadResponse;
		private ProgressDialog progressDialog;
		private String fileName;

		UploadTask(String filePath, String fileName, String fileType,
				boolean keepLocal) {
			this.filePath = filePath;
			this.fileName = fileName;
			this.fileType = fileType;
			this.keepLocal = keepLocal;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The raw file is uploaded first. If checkResponse rejects the result, the task
			// returns without registering the file and leaves uploadResponse null.
			uploadFileResult = GroupApi.uploadFile(fileType, filePath, null);
			// 检查返回结果
			if (GroupsHelper.checkResponse(uploadFileResult,
					GroupFilePicListActivity.this, false) == false) {
				return null;
			}

			// Personal folders register the file with the non-group flag and no target id.
			// Department and project folders pass folderInfo's id under folderIdKey or
			// projectIdKey, and any other folder uses fromGroupIdKey.
			if (folderInfo != null) {
				if (folderInfo.getFolder_special().equals(GlobalDefine.personalFolderSpecial)) {// 个人任务
					uploadResponse = GroupApi.addFileToGroupOrP2P(
							GroupsBaseActivity.currentUser.getId(),
							GroupsBaseActivity.currentUser.getToken(),
							uploadFileResult.getData().getUrl(), uploadFileResult.getData().getWidth(),
							uploadFileResult.getData().getHeight(), uploadFileResult.getData().getSize(),
							false, "", false, fileType,fileName);
				} else {
					String keyid = GlobalDefine.fromGroupIdKey;
					if (folderInfo.getFolder_special().equals(GlobalDefine.departmentFolderSpecial)) {// 部门任务
						keyid = GlobalDefine.folderIdKey;
					} else if (folderInfo.getFolder_special().equals(GlobalDefine.projectFolderSpecial)) {// 项目任务
						keyid = GlobalDefine.projectIdKey;
					}
					uploadResponse = GroupApi
							.uploadTaskFile(GroupsBaseActivity.currentUser.getId(),
									GroupsBaseActivity.currentUser.getToken(),
									uploadFileResult.getData().getUrl(), uploadFileResult.getData()
											.getWidth(), uploadFileResult.getData()
											.getHeight(),
									uploadFileResult.getData().getSize(),
									keyid, folderInfo.getId(), false,
									fileType, fileName);
				}
			} else {// 上传到群组或者私聊
				// Without a folder, a group chat passes the full groupId with the group flag true,
				// while a private chat passes the id with its "p2p_" prefix removed and the flag
				// false.
				if (isGroupChat()) {
					uploadResponse = GroupApi.addFileToGroupOrP2P(
							GroupsBaseActivity.currentUser.getId(),
							GroupsBaseActivity.currentUser.getToken(),
							uploadFileResult.getData().getUrl(), uploadFileResult.getData().getWidth(),
							uploadFileResult.getData().getHeight(), uploadFileResult.getData().getSize(),
							true, groupId, false, fileType,fileName);
				} else {
					uploadResponse = GroupApi.addFileToGroupOrP2P(
							GroupsBaseActivity.currentUser.getId(),
							GroupsBaseActivity.currentUser.getToken(),
							uploadFileResult.getData().getUrl(), uploadFileResult.getData().getWidth(),
							uploadFileResult.getData().getHeight(),
							uploadFileResult.getData().getSize(), false,
							getPureGroupId(), false, fileType,fileName);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the dialog opened in onPreExecute before reporting the outcome.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(uploadResponse,
					GroupFilePicListActivity.this, false)) {
				GroupsHelper.showToast("上传成功", 10);
				hasUploaded = true;
				// Pictures are cached under getCachePathTruncated of the returned URL and other
				// files under buildCachePath. keepLocal chooses copying over renaming, so files
				// the user picked stay where they were.
				if (fileType.equals("pic")) {
					if (keepLocal) {
						GroupsHelper
								.copyFileSafe(
										filePath,
										GroupsHelper
												.getCachePathTruncated(uploadFileResult
														.getData().getUrl()));
					} else {
						GroupsHelper.renameFile(
								filePath,
								GroupsHelper.getCachePathTruncated(uploadFileResult
										.getData().getUrl()));
					}
				} else {
					if (keepLocal) {
						GroupsHelper
								.copyFileSafe(
										filePath,
										GroupsHelper
												.buildCachePath(uploadFileResult
														.getData().getUrl()));
					} else {
						GroupsHelper.renameFile(
								filePath,
								GroupsHelper.buildCachePath(uploadFileResult
										.getData().getUrl()));
					}
				}
				// The entry is built locally from the current user and the ids returned by the
				// server, so the page can show the upload without reloading the list.
				GroupFileListContent.GroupFileContent fileContent = new GroupFileListContent.GroupFileContent();
				fileContent.setUser_id(GroupsBaseActivity.currentUser.getId());
				fileContent.setAvatar(GroupsBaseActivity.currentUser.getAvatar());
				fileContent.setNickname(GroupsBaseActivity.currentUser.getNickname());
				fileContent.setFile_url(uploadFileResult.getData().getUrl());
				fileContent.setType(fileType);
				fileContent.setTitle(fileName);
				fileContent.setId(uploadResponse.getData().getId());
				notifyFragmentFileAdded(fileContent, fileType);
			} else {
				GroupsHelper.showToast("上传失败", 10);
			}
			// This task is removed before the new head starts, so the one-at-a-time chain
			// continues whether the upload succeeded or failed.
			uploadTasks.remove(this); // 移除任务
			// 继续处理下一个任务
			if (uploadTasks.isEmpty() == false) {
				uploadTasks.get(0).executeOnExecutor(NetTask.executor);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so it blocks the screen for the length of each
			// upload.
			progressDialog = ProgressDialogs.createTitledProgressDialog(
					GroupFilePicListActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public void openAlbum() {
		// Request code 17 is the album branch in onActivityResult.
		ActivityLauncher.openPhotoSelector(GroupFilePicListActivity.this,
				false, 17);
	}

	/**
	 * Page order here, the file list then the picture list, must match tabTitles. The factory
	 * binds each fragment to folderInfo when one is set and to groupId otherwise, and page changes
	 * update the tab view.
	 */
	public void initPager() {
		fragmentClasses.add(GroupFileListFragment2.class);
		fragmentClasses.add(GroupFileListFragment.class);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), filePager);
		pagerAdapter
				.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
					@Override
					public void onFragmentInstantiated(TabBaseFragment fragment,
							int position) {
						if (folderInfo != null) {
							fragment.bind(GroupFilePicListActivity.this,
									folderInfo, position, pagerAdapter);
						} else {
							fragment.bind(GroupFilePicListActivity.this,
									groupId, position, pagerAdapter);
						}
					}

					@Override
					public TabBaseFragment createFragment(int position) {
						return null;
					}

					@Override
					public void onPageSelected(int position) {
						tabView.selectTab(tabTitles.get(position));
					}
				});
		pagerAdapter.setPageItems(fragmentClasses);
		filePager.setAdapter(pagerAdapter);
		// The first tab, files, is selected once the adapter is attached.
		pagerAdapter.selectPage(0);
	}
}
