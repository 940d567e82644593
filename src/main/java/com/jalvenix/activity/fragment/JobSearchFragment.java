/*
 * Shows the job search results page inside the search screen: a keyword starts a background
 * search, and the results are listed as text, voice or picture rows. A search of the first page
 * replaces the shared items list, while later pages append to it through the load-more footer. The
 * searchTask field allows only one request at a time, and page holds the next page number to
 * request. The host calls bind first and then, when the view exists, either refreshData or
 * setSearchKeyword to start or reuse a search.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SearchActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.JobSearchContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class JobSearchFragment extends SearchActivity.SearchPageFragment {
	
	/**
	 * Row layout kinds returned by getItemViewType; the ListView recycles rows by type, so each
	 * value must be below VIEW_TYPE_COUNT.
	 */
	private static final int VIEW_TYPE_TEXT = 0;
	private static final int VIEW_TYPE_VOICE = 1;
	private static final int VIEW_TYPE_PIC = 2;

	private static final int VIEW_TYPE_COUNT = 3;
	
	private LoadingView loadingView = null;
	private RelativeLayout searchInitRoot = null;
	
	private ListView listView = null;
	
	private JobAdapter adapter = null;
	
	private LoadMoreFooter moreLoader = null;

	/**
	 * Keyword of the current results, compared with the activity's search key in refreshData to
	 * tell whether the results are stale.
	 */
	private String keyword = null;
	
	/**
	 * Null means no search has finished for the current keyword, and an empty list means a search
	 * found nothing; updateResultHint treats these two cases differently.
	 */
	private ArrayList<JobItemContent> items = null;
	
	/**
	 * Non-null while a request is running; the footer click and setSearchKeyword check it so that
	 * only one SearchTask runs at a time.
	 */
	private SearchTask searchTask = null;
	/**
	 * Next page to ask for when loading more; it only moves forward after a page comes back with
	 * exactly 20 items.
	 */
	private int page = 1;
	private TextView resultHint = null;
	
	/**
	 * Runs one search request off the UI thread; mode is the page number, and 1 means a fresh
	 * search that replaces the list.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {
		private int mode = 1;
		private JobSearchContent result = null;
		
		public SearchTask(int mode) {
			this.mode = mode;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile user = UserSession.getCurrentUser();
			
			// With no signed-in user, no request is made and result stays null.
			if (user != null) {
			result = GroupApi.searchTasks(
					user.getId(), user.getToken(), 
					JobSearchFragment.this.keyword, 
					this.mode);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Cleared first so the footer can start another request once this one has finished.
			searchTask = null;
			
			if (mode == 1) {
				loadingView.setVisibility(View.INVISIBLE);
				searchInitRoot.setVisibility(View.VISIBLE);
			} else {
				moreLoader.showIdle();
			}
			
			if (GroupsHelper.checkResponse(this.result, activity, false)) {
				
				if (mode == 1) {
					// A first page replaces the list; later pages keep adding to the existing
					// list.
					items = new ArrayList<JobItemContent>();
					items.clear();
				}
				
				ArrayList<JobItemContent> newItem = null;
				
				if (this.result.getData() != null && this.result.getData().getItems() != null) {		
					newItem = this.result.getData().getItems();
					items.addAll(newItem);
				}
				
				// a full page of 20 means more results may follow
				if (newItem != null && newItem.size() == 20) {
					moreLoader.showLoadMore();
					// For example, the first search (mode 1) returns 20 items, so page becomes 2
					// and the next footer click runs SearchTask(2); a page with fewer than 20
					// items leaves the footer without its load-more state.
					page = mode + 1;
				}
			} 
			
			updateResultHint();
			
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			if (mode == 1) {
				loadingView.setVisibility(View.VISIBLE);
				searchInitRoot.setVisibility(View.INVISIBLE);
			} else {
				moreLoader.showLoading();
			}
			
			super.onPreExecute();
		}

	}
	
/**
 * Feeds the items list to the ListView and picks one of three row layouts per item; a click on any
 * row opens the job detail.
 */
public class JobAdapter extends KeyedMapAdapter {
		
		/**
		 * Caches the row's child views in the row's tag; voiceIcon, picIcon and content are only
		 * set for the layout type that has them.
		 */
		public class ViewHolder {
			RelativeLayout root;
			ImageView priorityIcon;
			TextView time;
			TextView member;
			RelativeLayout finishBtn;
			ImageView voiceIcon;
			ImageView picIcon;
			TextView content;
			RelativeLayout infoRoot;
		}
		
		/**
		 * Looks up the views shared by all three row layouts; each getXxxView then adds its own
		 * extra view.
		 */
		public void findViews(ViewHolder holder, View v) {
			holder.root = (RelativeLayout) v.findViewById(R.id.task_root);
			holder.priorityIcon = (ImageView) v.findViewById(R.id.task_priority_icon);
			holder.time = (TextView) v.findViewById(R.id.task_time);
			holder.member = (TextView) v.findViewById(R.id.task_member);
			holder.finishBtn = (RelativeLayout) v.findViewById(R.id.task_finish_btn);
			holder.infoRoot = (RelativeLayout) v.findViewById(R.id.task_info_root);
		}
		
		public View getVoiceView(int position, View view) {
			final ViewHolder holder;
			View v;
			if(view == null) {
				holder = new ViewHolder();
				v = activity.getLayoutInflater().inflate(R.layout.task_voice_listarray, null);
				findViews(holder, v);
				holder.voiceIcon = (ImageView) v.findViewById(R.id.task_voice_icon);
				v.setTag(holder);
			} else {
				v=view;
				holder = (ViewHolder)v.getTag();
			}
			
			final JobItemContent item = (JobItemContent) getItem(position);
			
			put(holder, item);
			
			bindCommon(holder, item);
			
			return v;
		}

		@SuppressWarnings("unchecked")
		private void bindCommon(ViewHolder holder, final JobItemContent item) {
			holder.finishBtn.setVisibility(View.GONE);
			holder.root.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openItem(item.getId());
					
				}
			});
			
			holder.priorityIcon.setImageResource(GroupsHelper.getPriorityIcon(item.getLevel()));
			
			// Completed jobs show no end date; open jobs show it, with a different color once the
			// job is overdue.
			if (!item.isJobComplete()) {
				holder.time.setText(item.getEnd_date());
				
				if (item.isJobExired()) {
					holder.time.setTextColor(0xFFF24F53);
				} else {
					holder.time.setTextColor(0xFFCDCDCD);
				}
				
			} else {
				holder.time.setText("");
			}
			
			holder.member.setText(buildOwnerNames(item.getFrom_group_id(), item.getOwners()));
			
			// Hides the info strip only when both the date and the owner text are empty, for
			// example for a completed job with no owners.
			if (holder.time.getText().toString().equals("") && holder.member.getText().toString().equals("")) {
				holder.infoRoot.setVisibility(View.INVISIBLE);
			} else {
				holder.infoRoot.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Joins the owner nicknames with commas and adds a fixed suffix after the last one, so
		 * owners A and B give "A,B" followed by the suffix; null or empty owners give "".
		 */
		public String buildOwnerNames(String gid, ArrayList<GroupUser> owners) {
			if (owners == null || owners.isEmpty()) {
				return "";
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < owners.size(); i++) {
				
				sb.append(owners.get(i).getNickname());
				
				if (i < owners.size() - 1) 
					sb.append(",");
				else
					sb.append("负责");
			}
			return sb.toString();
		}
		
		
		public View getPicView(int position, View view) {
			final ViewHolder holder;
			final View v;
			if(view == null) {
				holder = new ViewHolder();
				v = activity.getLayoutInflater().inflate(R.layout.task_pic_listarray, null);
				findViews(holder, v);
				holder.picIcon = (ImageView) v.findViewById(R.id.task_pic);
				v.setTag(holder);
			} else {
				v=view;
				holder = (ViewHolder)v.getTag();
			}
			
			final JobItemContent item = (JobItemContent) getItem(position);
			
			put(holder, item);
			
			bindCommon(holder, item);
			
			// Only the first resource is shown; getItemViewType sends an item here only if its
			// resource list is non-empty.
			String pic = item.getResource().get(0);
			
			ImageLoader.getInstance().displayDisk(pic, holder.picIcon, DefaultBitmaps.getTransparent(), activity.imageCache);
			
			return v;
		}
		
		public View getTextView(int position, View view) {
			final ViewHolder holder;
			final View v;
			if(view == null) {
				holder = new ViewHolder();
				v = activity.getLayoutInflater().inflate(R.layout.task_text_listarry, null);
				findViews(holder, v);
				holder.content = (TextView) v.findViewById(R.id.task_content);
				v.setTag(holder);
			} else {
				v=view;
				holder = (ViewHolder)v.getTag();
			}
			
			final JobItemContent item = (JobItemContent) getItem(position);
			put(holder, item);
			bindCommon(holder, item);
			holder.content.setText(item.getContent());
			
			// Both branches set the strike-through flag explicitly, because a recycled row may
			// still carry the flag from the item it showed before.
			if (item.isJobComplete()) {
				int flag = holder.content.getPaintFlags( );		
				flag = flag | Paint.STRIKE_THRU_TEXT_FLAG;
				holder.content.getPaint().setFlags(flag);
				
				holder.content.setTextColor(0xFFAAAAAA);
			} else {
				holder.content.setTextColor(0xFF000000);
				int flag = holder.content.getPaintFlags( );		
				flag = flag & ~Paint.STRIKE_THRU_TEXT_FLAG;
				holder.content.getPaint().setFlags(flag);
			}
			
			return v;
		}
		
		/**
		 * Passes the ids of all loaded results, in list order, together with the position of the
		 * clicked one, so the detail screen can move between results; if the id is not found,
		 * nothing opens.
		 */
		public void openItem(String id) {
			
			ArrayList<String> ids = new ArrayList<String>();
			
			int index = -1;
			
			for (int i = 0; i < JobSearchFragment.this.items.size(); i++) {
				ids.add(JobSearchFragment.this.items.get(i).getId());
				if (JobSearchFragment.this.items.get(i).getId().equals(id)) {
					index = i;
				}
			}
			
			if (index != -1) 
				ActivityLauncher.openJobDetailWithIndex(activity, "", index, ids);
		}
		
		@Override
		public int getCount() {
			if (JobSearchFragment.this.items == null)
				return 0;
			else
				return JobSearchFragment.this.items.size();
		}

		@Override
		public Object getItem(int index) {
			if (JobSearchFragment.this.items == null || JobSearchFragment.this.items.isEmpty())
				return null;
			
			return JobSearchFragment.this.items.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Any non-empty content makes a text row even when resources exist; otherwise the
			// first resource decides between a voice row and a picture row.
			JobItemContent item = (JobItemContent) getItem(position);
			
			if (!item.getContent().equals(""))
				return VIEW_TYPE_TEXT;
			
			if (item.getResource() == null || item.getResource().isEmpty())
				return VIEW_TYPE_TEXT;
			
			if (GroupsHelper.isAudioFile(item.getResource().get(0)))
				return VIEW_TYPE_VOICE;
			
			return VIEW_TYPE_PIC;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			
			if (type == VIEW_TYPE_TEXT) {
				return getTextView(position, convertView);
			} else if (type == VIEW_TYPE_VOICE){
				return getVoiceView(position, convertView);
			} else
			if (type == VIEW_TYPE_PIC){
				return getPicView(position, convertView);
			} else
				return null;
		}
		
	}
	
	/**
	 * Also sets up the load-more footer, whose click asks for page only when no other request is
	 * running.
	 */
	private void initViews(View v) {
		loadingView = (LoadingView) v.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		
		searchInitRoot = (RelativeLayout) v.findViewById(R.id.page_search_init_root);
		
		listView = (ListView) v.findViewById(R.id.page_search_list);
		
		moreLoader = new LoadMoreFooter(activity, listView, new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (searchTask == null) {
					searchTask = new SearchTask(page);
					searchTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		resultHint = (TextView) v.findViewById(R.id.page_search_result_hint);
	}
	
	/**
	 * The "no results" hint shows only after a search has returned an empty list; null items (no
	 * search yet) keep it hidden.
	 */
	private void updateResultHint() {
		if (items != null && items.size() == 0) {
			resultHint.setVisibility(View.VISIBLE);
		} else
			resultHint.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object params,	int tabId, TabPagerAdapter adapter) {
		super.attachHost(activity, tabId, adapter);
		
		keyword = (String) params;
	}
	
	/**
	 * A non-forced call drops the results when the activity's search key has changed, then starts
	 * a search if there are no results. A forced call only refreshes the hint for the results
	 * already loaded.
	 */
	@Override
	public void refreshData(boolean force) {
		if (!force && !((SearchActivity)activity).getSearchKey().equals(keyword)) {
			items = null;
			keyword = ((SearchActivity)activity).getSearchKey();
		}
		
		// only a non-forced call starts a new search; otherwise the current results are kept
		if (!force && items == null) {
			setSearchKeyword(keyword);
		} else {
			if (items != null)
				updateResultHint();
		}
		
	}
	
	@Override
	public void setSearchKeyword(String key) {
		// Clears the current results before the new search, so the list goes blank at once.
		keyword = key;
		items = null;
		if (searchTask != null) {
			// Cancelling makes AsyncTask skip onPostExecute, so the view states that the task
			// would have reset are restored here.
			searchTask.cancel(true);
			searchTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			searchInitRoot.setVisibility(View.VISIBLE);
			moreLoader.showIdle();
		}
		adapter.notifyDataSetChanged();
		// An empty keyword leaves the list empty and starts no request.
		if (!keyword.equals("")) {
		
		searchTask = new SearchTask(1);
		searchTask.executeOnExecutor(NetTask.executor);
		}
	}
	
	private LayoutInflater inflater = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.page_search, container, false);
		initViews(v);
		// The adapter is kept when the view is recreated, and it reads the fragment's items, so
		// results loaded earlier show again.
		if (adapter == null)
			adapter = new JobAdapter();
		
		listView.setAdapter(adapter);
		
		return v;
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
		
		// Refreshes only when the activity has a pending request for this tab, and clears that
		// request so a later resume does not repeat it.
		if (activity.getPendingRequest() == tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


}
