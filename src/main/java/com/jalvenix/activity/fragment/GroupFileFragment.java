/*
 * Shows the signed-in user's files in a tab as 20-item pages loaded by a background task.
 * Pull-to-refresh reloads page 1, and a footer loads the next page. files stays null until the
 * first successful load and is shared by the adapter, addFile, the delete callback and the task. A
 * non-null loadTask blocks any new load from starting. Tapping a row opens FileOperateDialog, and
 * a successful delete removes the item from the local list.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.UserFileNewActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class GroupFileFragment extends TabBaseFragment {

	public static final String TAG = "FilePageFileFragment";

	private PullToRefreshListView fileList = null;
	private ArrayList<GroupFileContent> files = null;
	private FileListAdapter adapter = null;
	private LoadMoreFooter loadMoreHelper = null;

	private FileListTask loadTask = null;
	private LayoutInflater inflater = null;
	private RelativeLayout emptyHint = null;
	
	/**
	 * The host is cast to UserFileNewActivity, and the hint changes only while its tab titled "文件"
	 * is current, so other tabs' hints are not touched.
	 */
	private void updateEmptyHint() {
		//只有当前标签为“文件”的时候，才去切换emptyhint。
		if (! ((UserFileNewActivity)activity).getCurrentTabTitle().equals("文件")) {
			return;
		}
		if (files == null || files.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
		}
	}
	
	private void confirmDelete(final GroupFileContent file) {
		
		FileOperateDialog dialog = new FileOperateDialog(activity, file, new FileOperateDialog.OnFileDeleteListener() {
			
			@Override
			public void onFileDeleted(boolean successed, GroupFileContent deletedFile) {
				if (successed) {
					// The list is updated locally without reloading from the server.
					files.remove(deletedFile);
					adapter.notifyDataSetChanged();
					updateEmptyHint();
				}
			}
		});
		
		dialog.show();
		
	}
	
	private void initViews(View view) {
		
		emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);
		fileList = (PullToRefreshListView) view.findViewById(R.id.file_list);
		
		loadMoreHelper = new LoadMoreFooter(activity, fileList, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 点击异步加载更多...
				if (loadTask == null) {
					// The next page is derived from the loaded count, e.g. 40 items give 40/20+1 =
					// page 3, and 45 items also give page 3.
					loadTask = new FileListTask(files.size() / 20 + 1, 2, false);
					loadTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		fileList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Refresh and load-more share the one loadTask slot, so only one request runs at a
				// time.
				if (loadTask == null) {
					loadTask = new FileListTask(1, 1, false);
					loadTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		adapter = new FileListAdapter();
		fileList.setAdapter(adapter);
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int position,
			TabPagerAdapter tabAdapter) {
		// The data argument is ignored; the list is fetched by the task instead.
		super.attachHost(activity, position, tabAdapter);
	}

	@Override
	public void refreshData(boolean reloadData) {
		
		updateEmptyHint();
		
		// The first load starts only when nothing has been loaded and no task is running.
		if (files == null && loadTask == null) {
			//这里调用手动刷新。
			fileList.refresh();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful move result triggers a full reload of the list.
		if (requestCode == GlobalDefine.moveFileRequestCode
				&& resultCode == Activity.RESULT_OK) {
			fileList.refresh();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		View layout = inflater.inflate(R.layout.fragment_file_page_file,
				container, false);
		initViews(layout);

		return layout;
	}

	public void addFile(GroupFileContent file) {
		
		if (files == null) {
			files = new ArrayList<GroupFileContent>();
		}
		
		// At a full page boundary the last item is dropped before inserting, so 20 items stay 20
		// and page arithmetic still gives 20/20+1 = 2; at 25 items the list grows to 26.
		if (files.size() % 20 == 0 && files.size() != 0) {
			//列表条数为20的倍数时，先移除最后一条
			files.remove(files.size() - 1);
		}

		files.add(0, file);
		updateEmptyHint();
		adapter.notifyDataSetChanged();
	}


	public class FileListAdapter extends KeyedMapAdapter {

		@Override
		public int getCount() {

			if (files == null) {
				return 0;
			}

			return files.size();
		}

		@Override
		public Object getItem(int position) {

			if (files == null) {
				return null;
			}

			return files.get(position);
		}

		@Override
		public long getItemId(int position) {

			// All rows report id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.user_file_listarray,
						null);
				
				holder.icon = (ImageView) convertView.findViewById(R.id.group_file_type_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.group_file_title);
				holder.desc = (TextView) convertView.findViewById(R.id.group_file_desc);
				holder.time = (TextView) convertView.findViewById(R.id.group_file_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each bind sets a fresh click listener, so a recycled row always acts on its current
			// file.
			final GroupFileContent file = (GroupFileContent) getItem(position);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmDelete(file);
				}
			});

			String title = file.getTitle();

			if (!title.equals("")) {
				holder.title.setText(file.getTitle());
			} else if (!file.getFile_name().equals("")) {
				holder.title.setText(file.getFile_name());
			}
			
			int iconId = GlobalDefine.getFileIconRes(file.getFile_url());
			holder.icon.setImageResource(iconId);

			String nickname = file.getNickname();
			String fromGroup = file.getFrom_group_name();
			String from_user_id = file.getUser_id();
			String from_group_id = file.getFrom_group_id();

			// The locally cached user and group names take priority over the names sent with the
			// file when the ids are found.
			if (!from_user_id.equals("")) {
				GroupUser user = GroupDataService.getInstance().getUserById(from_user_id);
				if (user != null) {
					nickname = user.getNickname();
				}
			}

			if (!from_group_id.equals("")) {
				GroupInfo group = GroupDataService.getInstance().findGroupInfo(from_group_id);
				if (group != null) {
					fromGroup = group.getGroup_name();
				}
			}

			// Yields "nickname在group上传" when both names are known, "nickname上传" with no group, and
			// an empty string without a nickname.
			String authorString = "";
			if (!fromGroup.equals("") && !nickname.equals("")) {
				authorString = nickname + "在" + fromGroup + "上传";
			} else if (!nickname.equals("")) {
				authorString = nickname + "上传";
			}

			holder.desc.setText(authorString);
			holder.time.setText(file.getCreated());

			return convertView;
		}

		public class ViewHolder {
			ImageView icon;
			TextView title;
			TextView desc;
			TextView time;
		}
	}

	public class FileListTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Besides choosing the request, the type decides whether the pull-to-refresh finishes, the
		 * list is cleared first, and which footer state follows a failure.
		 */
		private int loadType = 1; // 1刷新加载 2加载更多
		private int page;
		private GroupFileListContent result;

		FileListTask(int page, int type, boolean isKeepStatus) {
			this.page = page;
			this.loadType = type;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the response is only read in onPostExecute.
			result = GroupApi.getItemsByUserId(
					GroupsBaseActivity.currentUser.getId(),
					GroupsBaseActivity.currentUser.getToken(), page, false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// The slot is cleared before the response is checked, so a failed request does not
			// block later loads.
			loadTask = null;
			
			if (loadType == 1) {
				//这里调用的是完成刷新
				fileList.finishRefresh();
			}

			if (GroupsHelper.checkResponse(this.result, activity, false)) {

				if (files == null) {
					files = new ArrayList<GroupFileContent>();
				}

				if (loadType == 1) {
					// A refresh replaces the list, while load-more appends to it.
					files.clear();
				}

				if (this.result.getData() != null) {
					files.addAll(this.result.getData());

					// A full page of 20 suggests more data and shows the load-more footer; e.g. 13
					// items set it idle.
					if (this.result.getData().size() == 20) {
						loadMoreHelper.showLoadMore();
					} else {
						loadMoreHelper.showIdle();
					}

				}
				
				updateEmptyHint();

				adapter.notifyDataSetChanged();
			} else {
				// A failed load-more leaves the footer clickable for a retry, and a failed refresh
				// sets it idle.
				if (loadType == 2) {
					loadMoreHelper.showLoadMore();
				} else {
					loadMoreHelper.showIdle();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only load-more shows the footer spinner, since a refresh already shows the
			// pull-to-refresh indicator.
			if (loadType == 2)
				loadMoreHelper.showLoading();
		}
	}

}
