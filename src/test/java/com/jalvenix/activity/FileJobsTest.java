package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TitleBarMenu.pickMenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.VisitFileGroupListContent.FileTypeContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileGroupSyncTask;
import com.valmedor.threadmission.DownloadManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.FileChoice;
import testsupport.SignedIn;

/**
 * Job 56: the files tile of the app grid lists the user's folders; a folder is made, a file from
 * the phone's storage is uploaded into it, opened (downloaded), moved into another folder and
 * deleted there, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	/** The files screen as the app grid's "文件" tile opens it. */
	private static UserFileActivity filesTile() {
		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ApplicationConfigItem tile = new ApplicationConfigItem();
		tile.setName("文件");
		GroupDataService.getInstance().onAppItemClick(top, tile);
		return open(UserFileActivity.class, shadowOf(top).getNextStartedActivity());
	}

	/** The rows of a list as its adapter holds them, header and footer rows left out. */
	private static List<Object> rows(ListView list) {
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	private static List<String> folders(Activity screen) {
		List<String> names = new ArrayList<String>();
		for (Object row : rows(screen.findViewById(R.id.folder_list)))
			names.add(((VisitFileGroupContent) row).getFolder_name());
		return names;
	}

	/** Makes a folder through the files screen's menu; the list then shows it. */
	private static void makeFolder(UserFileActivity files, String name) {
		pickMenu(files, "新建文件夹");
		Intent making = SignedIn.nextStarted();
		CreateFolderActivity create = open(CreateFolderActivity.class, making);
		((EditText) create.findViewById(R.id.folder_name_edit)).setText(name);
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(create::isFinishing);
		shadowOf(files).receiveResult(making, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		SignedIn.runUntil(() -> folders(files).contains(name));
	}

	/** The folder's file list, opened from the files screen. */
	private static GroupFilePicListActivity openFolder(UserFileActivity files, String name) {
		ListView list = files.findViewById(R.id.folder_list);
		list.getAdapter().getView(folders(files).indexOf(name) + 1, null, list).findViewById(R.id.folder_layout).performClick();
		return open(GroupFilePicListActivity.class, SignedIn.nextStarted());
	}

	/** The titles that the folder's file tab lists. */
	private static List<String> titles(GroupFilePicListActivity folder) {
		List<String> titles = new ArrayList<String>();
		for (Object row : rows(folder.findViewById(R.id.page_groups_chat_file_list)))
			titles.add(((GroupFileContent) row).getTitle());
		return titles;
	}

	/** The action sheet of the file tab's row. */
	private static Dialog fileMenu(GroupFilePicListActivity folder, int row) {
		ListView list = folder.findViewById(R.id.page_groups_chat_file_list);
		list.performItemClick(null, row + 1, 0);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void job56FolderMadeFileUploadedOpenedMovedAndDeleted() throws Exception {
		UserFileActivity files = filesTile();
		SignedIn.runUntil(() -> folders(files).contains("仅我可见"));
		assertTrue(folders(files).containsAll(List.of("Test Co", "临时讨论组", "项目文件")));
		makeFolder(files, "Plans");
		makeFolder(files, "Archive");
		GroupFilePicListActivity plans = openFolder(files, "Plans");
		assertEquals("Plans", ((TextView) plans.findViewById(R.id.groups_titlebar_left_text)).getText().toString());

		// A file from the phone's storage, picked in the chooser and uploaded into the folder.
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.writeString(notes.toPath(), "meeting notes");
		plans.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		FileChoice.choose(plans, "notes.txt");
		SignedIn.runUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		SignedIn.runUntil(() -> titles(plans).equals(List.of("notes.txt")));
		JSONObject stored = signedIn.server.records("file").get(1);
		assertEquals(signedIn.server.records("folder").get(0).getString("id"), stored.getString("folder_id"));
		assertNull(stored.getString("from_group_id"));

		// Opened on another phone of the user's (no copy here): it is downloaded, then opened.
		new File(GroupsHelper.buildCachePath(stored.getString("file_url"))).delete();
		fileMenu(plans, 0).findViewById(R.id.file_download_or_open_btn).performClick();
		Intent view = SignedIn.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("meeting notes", Files.readString(new File(view.getData().getPath()).toPath()));

		// Moved into the other folder: it leaves this one and shows there.
		fileMenu(plans, 0).findViewById(R.id.file_move_folder_btn).performClick();
		Intent moving = SignedIn.nextStarted();
		MoveOrUploadFileActivity move = open(MoveOrUploadFileActivity.class, moving);
		SignedIn.runUntil(() -> folders(move).contains("Archive"));
		ListView targets = move.findViewById(R.id.folder_list);
		targets.getAdapter().getView(folders(move).indexOf("Archive") + 1, null, targets).findViewById(R.id.folder_layout).performClick();
		SignedIn.runUntil(move::isFinishing);
		shadowOf(plans).receiveResult(moving, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
		SignedIn.runUntil(() -> titles(plans).isEmpty());
		GroupFilePicListActivity archive = openFolder(files, "Archive");
		SignedIn.runUntil(() -> titles(archive).equals(List.of("notes.txt")));

		// Deleted from that folder.
		fileMenu(archive, 0).findViewById(R.id.file_delete_btn).performClick();
		SignedIn.runUntil(() -> titles(archive).isEmpty());
		assertEquals(1, signedIn.server.records("file").size());
	}

	@Test
	public void folderNeedsANameAndOnlyAnEmptyOneIsDeleted() {
		UserFileActivity files = filesTile();
		SignedIn.runUntil(() -> folders(files).contains("仅我可见"));
		pickMenu(files, "新建文件夹");
		CreateFolderActivity create = open(CreateFolderActivity.class, SignedIn.nextStarted());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> "文件夹名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(create.isFinishing());

		makeFolder(files, "Plans");
		String plans = signedIn.server.records("folder").get(0).getString("id");
		JSONObject file = signedIn.server.store("file", new JSONObject().fluentPut("folder_id", plans).fluentPut("type", "files").fluentPut("title", "a.txt"));
		ListView list = files.findViewById(R.id.folder_list);
		for (String expected : new String[] { "只能删除空文件夹", "删除成功" }) {
			list.getAdapter().getView(folders(files).indexOf("Plans") + 1, null, list).findViewById(R.id.folder_layout).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			ProfileJobsTest.confirm();
			SignedIn.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
			signedIn.server.removeIf("file", file::equals);
		}
		assertFalse(folders(files).contains("Plans"));
		assertTrue(signedIn.server.records("folder").isEmpty());
	}

	@Test
	public void failedUploadLeavesNoFileAndTheNextOneGoesOn() throws Exception {
		UserFileActivity files = filesTile();
		SignedIn.runUntil(() -> folders(files).contains("仅我可见"));
		makeFolder(files, "Photos");
		GroupFilePicListActivity photos = openFolder(files, "Photos");
		File kept = new File(Environment.getExternalStorageDirectory(), "kept.jpg");
		Files.writeString(kept.toPath(), "picture");
		File gone = new File(Environment.getExternalStorageDirectory(), "gone.jpg");
		photos.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = SignedIn.nextStarted();
		shadowOf(photos).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("key_photos", new ArrayList<String>(List.of(gone.getPath(), kept.getPath()))));
		SignedIn.runUntil(() -> photos.uploadTasks.isEmpty());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("上传失败"));
		List<JSONObject> stored = signedIn.server.records("file");
		assertEquals(2, stored.size());
		assertEquals("pic", stored.get(1).getString("type"));
		assertEquals(stored.get(0).getString("url"), stored.get(1).getString("file_url"));
	}

	@Test
	public void visitDocumentsLeftHalfDownloadedOrNewAreDownloadedWholeAlsoOnceTheScreenIsLeft() throws Exception {
		GlobalDefine.createLocalDirs();
		byte[] brochure = new byte[5000];
		for (int i = 0; i < brochure.length; i++)
			brochure[i] = (byte) i;
		File upload = File.createTempFile("brochure", ".bin");
		Files.write(upload.toPath(), brochure);
		String url = GroupApi.uploadFile("files", upload.getPath(), null).getData().getUrl();
		// An earlier download of it stopped after its first 2000 bytes.
		Files.write(new File(GlobalDefine.fileDir + url.substring(url.lastIndexOf('/') + 1)).toPath(), Arrays.copyOf(brochure, 2000));
		File leaflet = File.createTempFile("leaflet", ".bin");
		Files.writeString(leaflet.toPath(), "leaflet");
		String leafletUrl = GroupApi.uploadFile("files", leaflet.getPath(), null).getData().getUrl();
		signedIn.server.store("folder", new JSONObject().fluentPut("folder_name", "Visits").fluentPut("folder_special", "crm")
				.fluentPut("documents", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", "71").fluentPut("document_name", "Brochure")
						.fluentPut("document_type", "file").fluentPut("document_info", new JSONArray().fluentAdd(
								new JSONObject().fluentPut("file_url", url).fluentPut("size", "5000").fluentPut("title", "brochure.bin"))))
						.fluentAdd(new JSONObject().fluentPut("id", "72").fluentPut("document_name", "Leaflet").fluentPut("document_type", "file")
								.fluentPut("document_info", new JSONArray().fluentAdd(
										new JSONObject().fluentPut("file_url", leafletUrl).fluentPut("size", "7").fluentPut("title", "leaflet.bin"))))));
		new FileGroupSyncTask().executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getCrmFolder() != null);

		ActivityLauncher.openVisitDemonstration(Robolectric.buildActivity(Activity.class).get(), GroupDataService.getInstance().getCrmFolder().getId());
		ActivityController<VisitDemonstrationActivity> visits = Robolectric.buildActivity(VisitDemonstrationActivity.class, SignedIn.nextStarted()).setup();
		// The folder's documents show in the grid.
		android.widget.GridView grid = visits.get().findViewById(R.id.file_grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Brochure", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_name)).getText().toString());
		// Downloaded with the folder's other new documents, one after the other; the user leaves
		// the screen meanwhile.
		visits.get().findViewById(R.id.refesh_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		visits.pause();
		List<FileTypeContent> documents = GroupDataService.getInstance().getCrmFolder().getDocuments();
		File local = new File(documents.get(0).formatLocalFilePath(url)), localLeaflet = new File(documents.get(1).formatLocalFilePath(leafletUrl));
		SignedIn.runUntil(() -> DownloadManager.getTaskCount() == 0);
		assertArrayEquals(brochure, Files.readAllBytes(local.toPath()));
		assertEquals("leaflet", Files.readString(localLeaflet.toPath()));
	}
}
