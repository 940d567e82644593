/*
 * Searches group files by keyword, one page at a time, and lists the matches. setSearchKeyword
 * resets the results and the page counter, cancels any running FileSearchTask, and starts page 1.
 * The load-more footer starts the next page only when no task is running. Each task fetches one
 * page on NetTask.executor, replaces the list for page 1 or appends to it otherwise, and advances
 * the page counter only after a full page. FileResultAdapter reads the shared results list.
 * Tapping a row opens a FileOperateDialog whose delete callback removes the file from that list.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SearchActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.FileSearchContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class GroupFileSearchFragment extends SearchActivity.SearchPageFragment {
	private LayoutInflater layoutInflater = null;
	private String keyword;
	private LoadingView loadingView;
	private RelativeLayout initRoot;
	private ListView listView;
	private FileResultAdapter adapter;
	private LoadMoreFooter loadMoreHelper = null;
	/**
	 * null means no search has completed for the current keyword. An empty list means a search
	 * returned nothing, which is the only case that shows the hint.
	 */
	private ArrayList<GroupFileListContent.GroupFileContent> results = null;
	private TextView resultHint;
	private FileSearchTask searchTask = null;
	/**
	 * The next page the footer will request. It moves forward only after a full page arrives.
	 */
	private int page = 1;

	private void initViews(View view) {
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);

		initRoot = (RelativeLayout) view.findViewById(R.id.page_search_init_root);

		listView = (ListView) view.findViewById(R.id.page_search_list);

		loadMoreHelper = new LoadMoreFooter(activity, listView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The footer click is ignored while any search is in flight, so the same page is
				// not requested twice.
				if (searchTask == null) {
					searchTask = new FileSearchTask(page);
					searchTask.executeOnExecutor(NetTask.executor);
				}
			}
		});

		resultHint = (TextView) view.findViewById(R.id.page_search_result_hint);

	}

	private void updateResultHint() {
		// The hint appears only after a search completes with no items. Before any result arrives
		// (null), it stays hidden.
		if (results != null && results.size() == 0) {
			resultHint.setVisibility(View.VISIBLE);
		} else {
			resultHint.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * loadMoreHelper and adapter are created in onCreateView, so this must run after the view
	 * exists. An empty keyword clears the list without searching.
	 */
	@Override
	public void setSearchKeyword(String keyword) {
		this.keyword = keyword;
		results = null;
		page = 1;
		loadMoreHelper.showIdle();
		if (searchTask != null) {
			// Cancelling skips the old task's onPostExecute, so its results cannot overwrite the
			// list for the new keyword.
			searchTask.cancel(true);
			searchTask = null;
		}
		adapter.notifyDataSetChanged();
		if (!this.keyword.equals("")) {
			searchTask = new FileSearchTask(1);
			searchTask.executeOnExecutor(NetTask.executor);
		}
	}


	@Override
	public void bind(GroupsBaseActivity activity, Object params, int tabId, TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, tabId, pagerAdapter);
		keyword = (String) params;
	}

	@Override
	public void refreshData(boolean force) {
		if (!force) {
			// The host's current search key replaces the stored one. A changed key drops the old
			// results, so a search starts below.
			if (!((SearchActivity) activity).getSearchKey().equals(keyword)) {
				results = null;
				keyword = ((SearchActivity) activity).getSearchKey();
			}
		}
		// A forced refresh never starts a search; it only updates the hint for existing results.
		if (!force && results == null) {
			setSearchKeyword(keyword);
		} else if (results != null) {
			updateResultHint();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.page_search, container, false);
		initViews(view);
		// The adapter is kept when the view is recreated, because it reads results, which stay in
		// the fragment.
		if (adapter == null) {
			adapter = new FileResultAdapter();
		}
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.activity.getPendingRequest() == this.tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public class FileSearchTask extends AsyncTask<Void, Void, Void> {

		private FileSearchContent result;
		/**
		 * This shadows the outer field: it is the page this task fetches, while the outer field
		 * holds the next page to request.
		 */
		private int page;

		public FileSearchTask(int page) {
			super();
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If no user is signed in, result stays null and is passed to checkResponse as is.
			UserProfile user = UserSession.getCurrentUser();
			if (user != null) {
				result = GroupApi.searchGroupFiles(user.getId(), user.getToken(), keyword, page);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			searchTask = null;
			// Page 1 uses the full-screen spinner and the initial view; later pages use the
			// footer's loading state.
			if (page == 1) {
				loadingView.setVisibility(View.INVISIBLE);
				initRoot.setVisibility(View.VISIBLE);
			} else {
				loadMoreHelper.showIdle();
			}
			if (GroupsHelper.checkResponse(this.result, activity, false)) {
				if (page == 1) {
					// Page 1 starts a fresh list, so items from an earlier keyword are dropped.
					results = new ArrayList<GroupFileContent>();
					results.clear();
				}
				ArrayList<GroupFileContent> tmpResults = null;
				if (this.result.getData() != null && this.result.getData().getItems() != null) {
					tmpResults = this.result.getData().getItems();
					results.addAll(tmpResults);
				}
				// a full page of 20 items means more results may follow
				if (tmpResults != null && tmpResults.size() == 20) {
					loadMoreHelper.showLoadMore();
					// Example: page 1 returns 20 items, so the footer shows load more and the next
					// request asks for page 2. A page of 19 items leaves the footer idle.
					GroupFileSearchFragment.this.page = page + 1;
				}
			}
			// This runs even when the response fails, so the hint reflects whatever the list
			// holds.
			updateResultHint();
			adapter.notifyDataSetChanged();

		}

		@Override
		protected void onPreExecute() {
			if (page == 1) {
				loadingView.setVisibility(View.VISIBLE);
				initRoot.setVisibility(View.INVISIBLE);
			} else {
				loadMoreHelper.showLoading();
			}
			super.onPreExecute();
		}

	}

	public class FileResultAdapter extends KeyedMapAdapter {

		public class ViewHolder {
			public TextView title;
			public TextView desc;
			public ImageView icon;
			public TextView time;
		}

		/**
		 * Opens a FileOperateDialog for the file. Its delete callback removes that file from
		 * results and redraws the list.
		 */
		private void deleteFile(GroupFileContent file) {
			FileOperateDialog fDialog = new FileOperateDialog(activity, file, new FileOperateDialog.OnFileDeleteListener() {

				@Override
				public void onFileDeleted(boolean isSucceed, GroupFileContent file) {
					results.remove(file);
					adapter.notifyDataSetChanged();
				}
			});
			fDialog.show();
		}

		@Override
		public int getCount() {
			return results == null ? 0 : results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = activity.getLayoutInflater().inflate(R.layout.user_file_listarray, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.group_file_type_icon);
				holder.title = (TextView) convertView.findViewById(R.id.group_file_title);
				holder.desc = (TextView) convertView.findViewById(R.id.group_file_desc);
				holder.time = (TextView) convertView.findViewById(R.id.group_file_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupFileContent file = (GroupFileContent) getItem(position);

			// The listener is reset on each bind because rows are recycled. The captured file is
			// effectively final, which Java requires for the anonymous class.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteFile(file);
				}
			});

			holder.title.setText(file.getTitle());

			int iconId = GlobalDefine.getFileIconRes(file.getFile_url());
			holder.icon.setImageResource(iconId);

			String desc = "";

			// The uploader line names the source group only when that name is non-empty. Otherwise
			// it shows just the nickname with the fixed suffix.
			if (!file.getFrom_group_name().equals("")) {
				desc = file.getNickname() + "在" + file.getFrom_group_name() + "上传";
			} else {
				desc = file.getNickname() + "上传";
			}
			holder.desc.setText(desc);
			holder.time.setText(file.getCreated());
			return convertView;
		}

	}
}
