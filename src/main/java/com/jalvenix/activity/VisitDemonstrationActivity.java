/*
 * Shows one visit-demonstration folder as a grid of its viewable subfolders and documents, and
 * handles downloading, opening and syncing those documents plus a remote expert support button.
 * onCreate wires the views and sizes the grid; onCurrentUserChanged reloads the folder from
 * GroupDataService, rebuilds the items list that FileAdapter reads, refreshes the modified-files
 * badge and registers the activity as a DownloadManager listener, which onPause removes again.
 * Download callbacks carry a file id as userData, map it to the grid cell through the adapter's
 * key map and switch that cell's hint icon. The support button's state survives in a static field,
 * so a new instance can restore it.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.cloudcc.CloudCcClient;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.FileTypeContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FolderFileTask;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.DownloadManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.photoselector.ui.PhotoPreviewActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import util.ActivityNavigator;

public class VisitDemonstrationActivity extends GroupsBaseActivity implements DownloadManager.TaskListener {
	// last remote support event: 16 connected, 17 connect failed, 18 disconnected
	private static int connectState = 17;
	/**
	 * Read from the "INTENT_FOLDER_ID_KEY" extra in onCreate and looked up on every
	 * onCurrentUserChanged.
	 */
	private String folderId = "";
	/**
	 * Folder being shown; findFileType and the "不同步" sync choice read its documents, so it must be
	 * loaded before any cell is clicked or a download callback arrives.
	 */
	private VisitFileGroupContent folder = null;
	/**
	 * Grid rows of mixed types: subfolders first, then documents, which is why getView branches
	 * with instanceof.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private FileAdapter adapter;
	private GridView fileGrid;
	private LinearLayout leftButton;
	private TextView supportText;
	private TextView refreshText;
	private TextView breakText;
	private RelativeLayout titleLayout;
	private RelativeLayout refreshLayout;
	private RelativeLayout fullLayout;
	/**
	 * Edge length in pixels of each square cell, set by computeGridColumns and applied to every
	 * newly inflated cell.
	 */
	private int itemSize;
	/**
	 * Alias of the activity for use inside anonymous listeners, where this would be the listener.
	 */
	private VisitDemonstrationActivity activity = this;
	private ImageView refreshIcon;
	/**
	 * Formatted total size of modified files, written by updateModifyBadge and appended to the
	 * download-all prompt; it keeps its last value when the count drops to zero.
	 */
	private String sizeText = "";
	private TextView titleText;
	 /**
	  * Cached crm folder from onCurrentUserChanged; onFinish and onError refresh the badge from it
	  * instead of fetching again.
	  */
	 VisitFileGroupContent currentFolder = null;

	/**
	 * View holder stored in each cell's tag so recycled cells skip findViewById.
	 */
	class ItemHolder {
		ImageView image;
		ImageView hintIcon;
		TextView nameText;
		RelativeLayout layout;
	}

	/**
	 * getView passes each holder and the item it now shows to put, and findHolder later asks
	 * findKey for the holder of an item, which is how download callbacks reach the right cell.
	 */
	public class FileAdapter extends KeyedMapAdapter {
		private Context context;

		public FileAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return VisitDemonstrationActivity.this.items.size();
		}

		public Object getItem(int position) {
			return VisitDemonstrationActivity.this.items.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so the grid has no stable ids.
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ItemHolder ithd = null;
			// New cells are inflated and forced square at itemSize; recycled cells reuse the
			// holder from their tag.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.file_item,
						null);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
				view.setLayoutParams(layoutParams);
				ithd = new ItemHolder();
				ithd.image = (ImageView) view.findViewById(R.id.file_img);
				ithd.hintIcon = (ImageView) view.findViewById(R.id.file_hint);
				ithd.nameText = (TextView) view.findViewById(R.id.file_name);
				ithd.layout = (RelativeLayout) view
						.findViewById(R.id.file_layout);
				view.setTag(ithd);
			} else {
				ithd = (ItemHolder) view.getTag();
			}
			Object item = getItem(position);
			// Called on every bind, including recycled cells, so the holder is paired with the
			// item it shows now rather than the one it showed before.
			put(ithd, item);
			if (item instanceof VisitFileGroupContent) {
				final VisitFileGroupContent subFolder = (VisitFileGroupContent) item;
				bindFolder(ithd, subFolder);
			} else if (item instanceof FileTypeContent) {
				final FileTypeContent content = (FileTypeContent) item;
				bindFile(ithd, content);
			}
			return view;
		}

	}

	@Override
	public void onCurrentUserChanged(boolean loginStateChanged) {
		// finish does not return, so the method goes on; with folder null the items list is simply
		// left empty.
		folder = GroupDataService.getInstance().getVisitFolder(folderId);
		if (folder == null) {
			GroupsHelper.showToast("文件夹不存在", 10);
			finish();
		}
		currentFolder = GroupDataService.getInstance()
				.getCrmFolder();
		if (currentFolder != null) {
			updateModifyBadge(currentFolder);

		}
		// Restores the support button from the static state: 16 shows the connected label, 17, 18
		// or the initial value show the plain support button.
		if (connectState == 16) {
			showConnectedState();
		} else {
			showSupportState();
		}
		// Rebuilt from scratch each time so a reload never duplicates rows; subfolders are added
		// before documents.
		items.clear();
		if (folder != null) {
			titleText.setText(folder.getFolder_name());
			final ArrayList<VisitFileGroupContent> subFolders = folder
					.getCanViewFolder_subs();
			if (subFolders != null) {
				items.addAll(subFolders);
			}
			if (folder.getDocuments() != null) {
				items.addAll(folder.getDocuments());
			}
		}
		adapter.notifyDataSetChanged();
		// Paired with removeListener in onPause, so callbacks arrive only while this screen is
		// active.
		DownloadManager.addListener(this);
	}

	@Override
	public void handleEvent(final int eventType, final Object eventObj) {
		super.handleEvent(eventType, eventObj);
		// Stored only for the remote support events handled below. It is static, so a new
		// instance of this screen restores the support button from it in onCurrentUserChanged.
		if (eventType == 16 || eventType == 17 || eventType == 18) {
			connectState = eventType;
		}
		// 16 shows the connected label; 18 and 17 both return to the support button, each with its
		// own long toast.
		switch (eventType) {
		case 16:
			showConnectedState();
			break;
		case 18:
			showSupportState();
			GroupsHelper.showToast("远程支持已断开",
					Toast.LENGTH_LONG);
			break;
		case 17:
			GroupsHelper.showToast("连接失败",
					Toast.LENGTH_LONG);
			showSupportState();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_demonstration);
		Intent intent = getIntent();
		folderId = intent.getStringExtra("INTENT_FOLDER_ID_KEY");
		initViews();
		// Must follow initViews, because it sets the column count on fileGrid.
		computeGridColumns();
	}

	private void initViews() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(clickListener);
		supportText = (TextView) findViewById(R.id.professor_support);
		supportText.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showRemoteSupportDialog();

			}
		});
		fileGrid = (GridView) findViewById(R.id.file_grid);
		adapter = new FileAdapter(this);
		fileGrid.setAdapter(adapter);
		refreshText = (TextView) findViewById(R.id.refesh_text);
		refreshLayout = (RelativeLayout) findViewById(R.id.refesh_layout);
		refreshLayout.setOnClickListener(clickListener);
		fullLayout = (RelativeLayout) findViewById(R.id.full_layout);
		fullLayout.setOnClickListener(clickListener);
		titleLayout = (RelativeLayout) findViewById(R.id.visit_title);
		breakText = (TextView) findViewById(R.id.break_text);
		breakText.setOnClickListener(clickListener);
		refreshIcon = (ImageView) findViewById(R.id.refesh_to_download);
		titleText = (TextView) findViewById(R.id.title_text);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops download callbacks while paused; onCurrentUserChanged adds the listener back.
		DownloadManager.removeListener(this);
	}

	/**
	 * Linear search by id over this folder's own documents only; returns null when the id is
	 * absent or the folder has no documents.
	 */
	private FileTypeContent findFileType(String fileId) {
		if (folder.getDocuments() != null) {
			for (FileTypeContent fileType : folder.getDocuments()) {
				if (fileType.getId().equals(fileId)) {
					return fileType;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the file is not in this folder or no cell has been bound to it; callers
	 * then skip the per-cell icon.
	 */
	private ItemHolder findHolder(String fileId) {
		final FileTypeContent fileType = findFileType(fileId);
		ItemHolder holder = null;
		if (fileType != null) {
			holder = (ItemHolder) adapter.findKey(fileType);
		}
		return holder;
	}

	/**
	 * Confirming stops the support client and restores the button exactly as showSupportState
	 * does; cancelling does nothing.
	 */
	private void showDisconnectDialog() {
		final RelativeLayout textLayout = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.dialog_text, null);
		TextView textView = (TextView) textLayout.findViewById(R.id.text);
		textView.setText("是否确认断开连接？");
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setView(textLayout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				CloudCcClient.getInstance().stop();
				supportText.setText("技术支持");
				supportText.setClickable(true);
				supportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				supportText.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						showRemoteSupportDialog();

					}
				});
				breakText.setVisibility(View.GONE);

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Confirming calls setServer(null) on the support client, shows the connecting label, disables
	 * the button and shows the break link; handleEvent changes the button again when event 16 or
	 * 17 arrives.
	 */
	private void showRemoteSupportDialog() {
		final RelativeLayout textLayout = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.dialog_text, null);
		TextView textView = (TextView) textLayout.findViewById(R.id.text);
		textView.setText("使用远程专家支持，对方将可以查看您的当前屏幕，是否确定？");
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setView(textLayout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				CloudCcClient.getInstance().setServer(null);
				supportText.setText("连接中……");
				supportText.setClickable(false);
				breakText.setVisibility(View.VISIBLE);

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Shared by the back button, the break link and the refresh area; other ids fall to the empty
	 * default.
	 */
	OnClickListener clickListener = new OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.groups_titlebar_left_btn:
				finish();
				break;
			case R.id.break_text:
				showDisconnectDialog();
				break;
			case R.id.refesh_layout:
				showDownloadAllDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Works on the crm folder from GroupDataService, not on the folder shown here, and shows no
	 * dialog when there is no crm folder or no list of files to fetch.
	 */
	private void showDownloadAllDialog() {
		final VisitFileGroupContent crmFolder = GroupDataService.getInstance()
				.getCrmFolder();
		if (crmFolder != null) {
			final ArrayList<Map<String, String>> UrlWithFileId = crmFolder
					.getNeedDownFileUrl_Id(true);
			if (UrlWithFileId != null) {
				final RelativeLayout textLayout = (RelativeLayout) LayoutInflater
						.from(this).inflate(R.layout.dialog_text, null);
				TextView textView = (TextView) textLayout
						.findViewById(R.id.text);
				textView.setText("是否下载全部文件\n" + sizeText);
				AlertDialog.Builder builder = DialogHelper.createTitledDialog(
						activity, "");
				builder.setView(textLayout);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Set before enqueueing so onStart spins the refresh icon;
								// onFinish and onError reset it once no tasks remain.
								GlobalDefine.visitBulkDownloading = true;
								for (Map<String, String> map : UrlWithFileId) {
									// "url" holds several urls, each followed by "|"
									String urls = map.get("url");
									// Example: "a|b|" gives index 1, url "a", rest "b|"; then
									// index 1, url "b", and since index + 1 equals the length the
									// loop ends with urls "".
									while (urls.length() != 0
											&& !urls.equals("")) {
										int index = urls.indexOf("|");
										String url = urls.substring(0, index);
										// The map's "id" is passed as userData, so every callback
										// for this url reports that file id.
										DownloadManager.enqueue(url, null,
												map.get("id"));
										Log.i("url_id", "url " + url
												+ "   id " + map.get("id"));
										if (index + 1 < urls.length()) {
											urls = urls.substring(index + 1);
										} else {
											urls = "";
										}
									}
								}
								// Rebinds every cell so each picks its icon from its document's
								// current state.
								adapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
				builder.create().show();
			}
		}
	}

	/**
	 * Icon rules: unmodified with local files gets no icon, unmodified without files gets the
	 * download icon, modified and downloading gets the update icon, modified and idle gets the
	 * download icon.
	 */
	private void bindFile(final ItemHolder holder, final FileTypeContent content) {
		holder.nameText.setText(content.getDocument_name());
		holder.layout.setOnClickListener(new GroupsHelper.NoopClickListener());
		holder.image.setImageResource(content.getDocmentFileTypeRes());
		// A getIsModify value of "1" marks a document that has a newer version.
		if (!content.getIsModify().equals("1")) {
			if (content.exsitFiles()) {
				clearIcon(holder);
			} else {
				showIdleIcon(holder);
			}
		} else if (content.isDownloading()) {
			showUpdateIcon(holder);
		} else {
			showIdleIcon(holder);
		}
		holder.layout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final ArrayList<String> file_url = new ArrayList<String>();
				// Links open the first entry's url in a web view; other types are treated as
				// downloadable files.
				if (content.getDocument_type().equals("link")) {
					if (content.getDocument_info() != null
							&& !content.getDocument_info().isEmpty()) {
						String url = content.getDocument_info().get(0)
								.getFile_url();
						if (url.startsWith("www.")) {
							url = "http://" + url;
						}
						ActivityLauncher.openWebApp(activity, url, content
								.getDocument_info().get(0).getTitle());
						// Runs a FolderFileTask for this document id on the shared NetTask
						// executor each time the link is opened.
						final FolderFileTask folderTask = new FolderFileTask(
								content.getId());
						folderTask.executeOnExecutor(NetTask.executor);
						// Clears the flag on the document held in GroupDataService's group list,
						// not on content, and stores the group back so the change is kept there.
						if (content.getIsModify().equals("1")) {
							final VisitFileGroupListContent group = GroupDataService
									.getInstance().getVisitFileGroupList();
							final FileTypeContent doc = group
									.getDocmentWithId(content.getId());
							if (doc != null) {
								doc.setIsModify("0");
								GroupDataService.getInstance().setVisitFileGroup(
										group);
							}
						}
					}
				} else {
					if (content.getDocument_info() != null
							&& !content.getDocument_info().isEmpty()) {
						// Sums the sizes of all entries, counting an unparsable size as 0; "1024"
						// and "abc" give 1024.
						int  size = 0;
						for (FileItemContent item : content.getDocument_info()) {
							file_url.add(item.getFile_url());
							size = size+ GroupsHelper.parseIntOr(item.getSize(),0);
						}
						// No local files asks to download; modified picture lists ask to download
						// again; other modified types offer sync or open; unmodified picture lists
						// open the preview at the first url; anything else opens the file.
						if (!content.exsitFiles()) {
							confirmDownload(file_url, content.getId(),size, holder);
						} else {
							if (content.getIsModify().equals("1")) {
								if (content.getDocument_type().equals(
										"pic_list")) {
									confirmDownload(file_url, content.getId(),
											size,holder);
								} else {
									showSyncChoice(file_url, content.getId(),
											size,holder);
								}
							} else {
								if (content.getDocument_type().equals(
										"pic_list")) {
									Bundle bundle = new Bundle();
									bundle.putSerializable("photos", file_url);
									bundle.putInt("position", 0);
									ActivityNavigator.launchActivity(
											VisitDemonstrationActivity.this,
											PhotoPreviewActivity.class, bundle);
									final FolderFileTask folderTask = new FolderFileTask(
											content.getId());
									folderTask.executeOnExecutor(NetTask.executor);
								} else {
									content.openFile();

								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Enqueues every url under the same fileId so callbacks map back to this document; the update
	 * icon is shown once per task that enqueue actually returned.
	 */
	private void confirmDownload(final ArrayList<String> urls, final String fileId,long size,
			final ItemHolder holder) {
		final RelativeLayout textLayout = (RelativeLayout) LayoutInflater.from(
				activity).inflate(R.layout.dialog_text, null);
		TextView textView = (TextView) textLayout.findViewById(R.id.text);
		textView.setText("该资料尚未下载，是否现在下载？\n("+GroupsHelper.formatFileSize(size)+")");
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity,
				"");
		builder.setView(textLayout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (urls != null) {
					for (String url : urls) {
						DownloadManager.DownloadTask downloadFile = DownloadManager.enqueue(url, null,
								fileId);
						if (downloadFile != null) {
							showUpdateIcon(holder);
						}
					}
				}

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * A subfolder shows the download icon when it still has files not yet downloaded; clicking it
	 * opens another instance of this screen for that subfolder.
	 */
	private void bindFolder(final ItemHolder holder,
			final VisitFileGroupContent subFolder) {
		holder.nameText.setText(subFolder.getFolder_name());
		holder.image.setImageResource(R.drawable.btn_folder);
		if (subFolder.isHaveNoDownloadFile(subFolder)) {
			showIdleIcon(holder);
		} else {
			clearIcon(holder);
		}
		holder.layout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ActivityLauncher.openVisitDemonstration(activity,
						subFolder.getId());

			}
		});
	}


	/**
	 * While a bulk download is running and tasks remain, the refresh icon spins and cannot be
	 * clicked; otherwise it stops and can be clicked again.
	 */
	private void updateModifyBadge(VisitFileGroupContent crmFolder) {
		// [0]: number of modified files, [1]: their total size
		final int[] updateInfo = crmFolder.getModifyCount();
		if (updateInfo[0] > 0) {
			if (GlobalDefine.visitBulkDownloading&&DownloadManager.getTaskCount()!=0) {
				startRotation(refreshIcon);
				refreshLayout.setClickable(false);
			} else {
				refreshLayout.setClickable(true);
				refreshIcon.clearAnimation();
			}
			refreshText.setVisibility(View.VISIBLE);
			// The badge text is capped: a count of 150 shows "99+", a count of 7 shows "7".
			if (updateInfo[0] > 99) {
				refreshText.setText("99+");
			} else {
				refreshText.setText("" + updateInfo[0]);
			}
			sizeText = GroupsHelper.formatFileSize(updateInfo[1]);
		} else {
			// With nothing modified the badge is hidden and the refresh area disabled.
			refreshLayout.setClickable(false);
			refreshIcon.clearAnimation();

			refreshText.setVisibility(View.GONE);
		}

	}

	/**
	 * Stops any spin from showUpdatingIcon before showing the static download icon.
	 */
	private void showIdleIcon(final ItemHolder holder) {
		holder.hintIcon.clearAnimation();
		holder.hintIcon.setImageResource(R.drawable.icon_download_file);
	}

	private void showUpdateIcon(final ItemHolder holder) {
		holder.hintIcon.clearAnimation();
		holder.hintIcon.setImageResource(R.drawable.icon_update_file);
	}


	/**
	 * Resource id 0 removes the image, leaving the cell without a hint icon.
	 */
	private void clearIcon(final ItemHolder holder) {
		holder.hintIcon.clearAnimation();
		holder.hintIcon.setImageResource(0);

	}

	/**
	 * Keeps any running animation, so repeated onStart calls for one file do not restart the spin.
	 */
	private void showUpdatingIcon(final ItemHolder holder) {

		holder.hintIcon.setImageResource(R.drawable.icon_update_file);
		if (holder.hintIcon.getAnimation() == null) {
			final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(600);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			holder.hintIcon.startAnimation(rotateAnimation);
		}
	}

	/**
	 * The local items array hides the field of the same name; the handler compares the picked
	 * label to decide what to do.
	 */
	private void showSyncChoice(final ArrayList<String> urls,
			final String fileId,long size, final ItemHolder holder) {
		ArrayList<String> choices = new ArrayList<String>();
		choices.add("现在同步");
		choices.add("不同步");
		choices.add("取消");
		final CharSequence[] items = choices
				.toArray(new CharSequence[choices.size()]);
		AlertDialog.Builder builder = DialogHelper
				.createTitledDialog(activity, "");
		builder.setTitle("该资料有更新的版本，是否现在同步？\n("+GroupsHelper.formatFileSize(size)+")").setItems(
				items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed first, so the list closes whatever the choice; "取消" does
						// nothing more.
						dialog.dismiss();
						final CharSequence item = items[which];
						if (item.equals("现在同步")) {
							if (urls != null) {
								for (String url : urls) {
									DownloadManager.DownloadTask downloadFile = DownloadManager
											.enqueue(url, null, fileId);
									if (downloadFile != null) {
										showUpdateIcon(holder);
									}
								}
							}

						} else if (item.equals("不同步")) {
							// Skipping sync opens the local copy found in this folder and runs a
							// FolderFileTask for its id.
							if (folder != null) {
								final FileTypeContent doc = folder
										.getDocmentWithId(fileId);
								if (doc != null) {
									doc.openFile();
								}
								final FolderFileTask folderTask = new FolderFileTask(
										doc.getId());
								folderTask.executeOnExecutor(NetTask.executor);
							}
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A full turn every 600 ms around the view's centre, repeated without end; the null check
	 * avoids restarting a spin already in progress.
	 */
	private void startRotation(final ImageView rotateView) {
		if (rotateView.getAnimation() == null) {
			final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(600);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateView.startAnimation(rotateAnimation);
		}
	}

	private void showSupportState() {
		supportText.setText("技术支持");
		supportText.setClickable(true);
		supportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		supportText.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showRemoteSupportDialog();

			}
		});
		breakText.setVisibility(View.GONE);
	}

	/**
	 * The smaller 13 dp text fits the two-line label, and clicking now offers a call instead of a
	 * new connection.
	 */
	private void showConnectedState() {
		supportText.setText("专家已连接\n400-555-0100");
		supportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		supportText.setClickable(true);
		breakText.setVisibility(View.VISIBLE);
		supportText.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showCallDialog();

			}
		});
	}

	/**
	 * Cancelling only closes the dialog.
	 */
	private void showCallDialog() {
		final RelativeLayout textLayout = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.dialog_text, null);
		TextView textView = (TextView) textLayout.findViewById(R.id.text);
		textView.setText("是否拨打电话？");
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setView(textLayout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Confirming sends the call intent. ACTION_CALL needs the CALL_PHONE permission.
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:400-555-0100"));
				//启动
				startActivity(phoneIntent);

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Example with dpToPx(120) = 240: a 1080 px screen gives baseSize 135, max 240, ratio 4.5,
	 * rounded half up to 5 columns of 216 px; a 2560 px screen gives baseSize 320, ratio 8, so 8
	 * columns of 320 px.
	 */
	private void computeGridColumns() {
		final int ROW_ITEM_WIDTH = 120;
		final int screenWidth = GroupsHelper.getScreenWidth(this, 0);
		float baseSize = GroupsHelper.dpToPx(ROW_ITEM_WIDTH)
				* screenWidth
				/ 1920f;
		float minSize = GroupsHelper.dpToPx(ROW_ITEM_WIDTH);
		// Once the screen is 1920 px or wider, baseSize wins and the ratio is always 1920 /
		// dpToPx(120), so wider screens only get larger cells.
		float widthRate = screenWidth / Math.max(minSize, baseSize);
		int column = new BigDecimal("" + widthRate).setScale(0,
				BigDecimal.ROUND_HALF_UP).intValue();
		fileGrid.setNumColumns(column);
		itemSize = screenWidth / column;// 一行n张;
	}

	@Override
	public void onStart(String taskId, Object userData) {
		final ItemHolder holder = findHolder((String) userData);
		if (GlobalDefine.visitBulkDownloading) {
			startRotation(refreshIcon);

		}
		if (holder != null) {
			showUpdatingIcon(holder);
		}
		
	}

	@Override
	public void onProgress(String taskId, int progress, Object userData) {

	}

	@Override
	public void onFinish(String taskId, String path, Object userData) {
		final ItemHolder holder = findHolder((String) userData);
		
		VisitFileGroupContent crmFolder = currentFolder;
		if (crmFolder != null) {
			updateModifyBadge(crmFolder);

		}
        if (GlobalDefine.visitBulkDownloading&&DownloadManager.getTaskCount()==0) {
			
			GlobalDefine.visitBulkDownloading = false;
		}

		if (holder != null) {
			clearIcon(holder);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onError(String taskId, Object userData) {
		final String fileId = (String) userData;
		final ItemHolder holder = findHolder(fileId);
		VisitFileGroupContent crmFolder = currentFolder;
		if (crmFolder != null) {
			updateModifyBadge(crmFolder);
			final FileTypeContent doc = crmFolder.getDocmentWithId(fileId);
			if (doc != null) {
				GroupsHelper.showToast(doc.getDocument_name() + "下载失败",
						Toast.LENGTH_LONG);

			}
		}
		if (GlobalDefine.visitBulkDownloading&&DownloadManager.getTaskCount()==0) {
			 
			GlobalDefine.visitBulkDownloading = false;
		}
		if (holder != null) {
			showIdleIcon(holder);
		}
		adapter.notifyDataSetChanged();

	}

}
