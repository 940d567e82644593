/*
 * Lets the user browse external storage and pick one file, returning its path, name and file Uri
 * to the caller. onCreate may build an extension filter from the "filterFileExtension" extra, then
 * lists the storage root. listDirectory rebuilds the adapter for currentDir on every move. Tapping
 * a folder or ".." relists, tapping a file finishes with RESULT_OK, and Back climbs one level
 * until the storage root or filesystem root.
 */
package com.jalvenix.filechooser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends GroupsBaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private LinearLayout leftButton;
	private TextView titleText;
	private File currentDir;
	private FileListAdapter adapter;
	private String rootName;
	private FileFilter fileFilter;
	private ArrayList<String> filterExtensions;
	private File selectedFile;

	// 加载指定目录下的文件
	private void listDirectory(File dir) {
		File[] files;
		if (fileFilter != null)
			files = dir.listFiles(fileFilter);
		else
			files = dir.listFiles();

		// 排序
		List<FileItem> dirs = new ArrayList<FileItem>();
		List<FileItem> fils = new ArrayList<FileItem>();
		// If dir cannot be listed, listFiles returns null, the loop throws, and the empty catch
		// leaves both lists empty, so at most the ".." row appears.
		try {
			for (File file : files) {
				// Hidden entries are skipped, whether folders or files; folders show the folder
				// label instead of a size.
				if (file.isDirectory() && file.isHidden() == false) {
					dirs.add(new FileItem(file.getName(), FileChooser.this.getString(R.string.folder), file.getAbsolutePath(), true, false));
				} else {
					if (file.isHidden() == false) {
						fils.add(new FileItem(file.getName(), GroupsHelper.formatFileSize(file.length()), file.getAbsolutePath(), false, false));
					}
				}
			}
		} catch (Exception e) {
		}

		Collections.sort(dirs);
		Collections.sort(fils);
		// Each list is sorted by case-insensitive name and files are appended after folders, so
		// all folders come first.
		dirs.addAll(fils);

		// Added after sorting so ".." is always row 0. It is flagged as parent, not directory; the
		// filesystem root has no parent and gets no such row.
		if (dir.getParentFile() != null)
			dirs.add(0, new FileItem("..", FileChooser.this.getString(R.string.parentDirectory), dir.getParent(), false, true));

		adapter = new FileListAdapter(FileChooser.this, R.layout.file_view, dirs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	// 初始化视图
	private void initViews() {
		listView = (ListView) findViewById(R.id.list);
		
		// 左上角返回按钮
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择文件");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechooser);

		initViews();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.getStringArrayList("filterFileExtension") != null) {
			filterExtensions = bundle.getStringArrayList("filterFileExtension");
			// Folders always pass so navigation still works. The extension includes the dot and is
			// matched case-sensitively: with [".pdf"], "a.pdf" passes but "a.PDF" and "README"
			// fail, and "x.tar.gz" is checked as ".gz".
			fileFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory()) {
						return true;
					} else if (file.getName().contains(".")) {
						return filterExtensions.contains(file.getName().substring(file.getName().lastIndexOf(".")));
					} else {
						return false;
					}
				}
			};
		}

		rootName = Environment.getExternalStorageDirectory().getName();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();

		currentDir = new File(root);
		listDirectory(currentDir);

		// Default result, so leaving by Back or the title-bar button reports RESULT_CANCELED; only
		// a file tap replaces it.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onCurrentUserChanged(boolean isSwitch) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = adapter.getItem(position);
		// The ".." row has isDirectory false, so isParent must also be checked or it would be
		// returned as a chosen file.
		if (item.isDirectory() || item.isParent()) {
			currentDir = new File(item.getPath());
			listDirectory(currentDir);
		} else {
			selectedFile = new File(item.getPath());

			Intent result = new Intent();
			result.putExtra("INTENT_CHOOSE_FILE_KEY", selectedFile.getAbsolutePath());
			result.putExtra("INTENT_CHOOSE_FILE_NAME_KEY", selectedFile.getName());
			result.putExtra("INTENT_CHOOSE_FILE_URI_KEY", Uri.fromFile(selectedFile));

			setResult(RESULT_OK, result);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back stops at the storage root directory, or at the filesystem root.
			// Otherwise it goes up one level.
			if(currentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()) || currentDir.getParentFile() == null) {
				finish();
			}
			else {
				currentDir = currentDir.getParentFile();
				listDirectory(currentDir);
			}
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
