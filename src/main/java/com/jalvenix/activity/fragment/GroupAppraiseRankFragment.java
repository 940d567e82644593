/*
 * Shows a group's members ranked by score for one of five time periods, and caches the results per
 * period. bind supplies the group and the column width before onCreateView builds the views.
 * selectPeriod either re-sorts a cached wrapper or starts a RankLoadTask, which fetches that
 * period on NetTask.executor and stores it in cachedRanks. The task refreshes the list only if
 * that period is still selected. RankAdapter always reads cachedRanks[selectedIndex]. The header
 * toggle flips a static sort direction, so the chosen order is shared by all instances. onResume
 * loads data only when the host's pending request matches this tab.
 */
package com.jalvenix.activity.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AnalyseSortComparator;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseGroupUserContent;
import com.jalvenix.content.AnalyseGroupUserContent.AnalyseGroupUserItem;
import com.jalvenix.content.AnalyseGroupUserContent.AnalyseGroupUserWrapper;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.SelectListDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.jalvenix.base.TabPagerAdapter;

import java.util.Collections;

public class GroupAppraiseRankFragment extends TabBaseFragment {
	/**
	 * Labels shown in the period picker. Index i matches periodKeys[i] and the slot
	 * cachedRanks[i], so the three arrays must keep the same length and order.
	 */
	public static final String periodLabels[] = { "本周", "上周", "本月", "上月", "最近90天" };
	/**
	 * Period keys sent to GroupApi.getGroupUserAnalyse, indexed the same way as the labels.
	 */
	private static final String periodKeys[] = { "this_week", "last_week", "this_month", "last_month", "90days" };
	private LayoutInflater layoutInflater = null;
	private UserProfile userProfile = null;
	private LoadingView loadingView;
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	private LinearLayout titleRoot;
	private ListView rankList;
	private RankAdapter adapter;
	private LinearLayout titleNameRoot;
	private LinearLayout titleRankRoot;
	private ImageView rankIcon;
	private int columnWidth;
	private int selectedIndex = 0;

	/**
	 * One slot per period; null means that period has not loaded yet. Entries are never cleared
	 * here, so switching back to a loaded period reuses its data without a new request.
	 */
	private AnalyseGroupUserWrapper cachedRanks[] = new AnalyseGroupUserWrapper[5];

	private RankLoadTask loadTask = null;
	/**
	 * Static, so it outlives the fragment and is shared by every instance. A value of true shows
	 * the down icon, and false shows the up icon.
	 */
	private static boolean sortAscending = true;

	private GroupInfo groupInfo = null;

	private void initViews(View view) {
		titleNameRoot = (LinearLayout) view.findViewById(R.id.title_name_root);
		titleRankRoot = (LinearLayout) view.findViewById(R.id.title_rank_root);
		titleRankRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is nothing to sort until the selected period has loaded, so the toggle
				// does nothing before then.
				if (cachedRanks[selectedIndex] == null) {
					return;
				}
				sortAscending = !sortAscending;
				updateSortIcon(sortAscending);
				sortRanks(selectedIndex);
				adapter.notifyDataSetChanged();
				// Jump back to the top so the first row after the flip is visible.
				rankList.setSelection(0);
			}
		});
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		titleRoot = (LinearLayout) view.findViewById(R.id.title_root);
		// The header stays hidden until a load finishes or cached data is shown.
		titleRoot.setVisibility(View.INVISIBLE);
		rankIcon = (ImageView) view.findViewById(R.id.rank_icon);
		updateSortIcon(sortAscending);

		// columnWidth is set in bind, so bind must run before onCreateView, or the header columns
		// get width 0.
		setColumnWidth(titleNameRoot);
		setColumnWidth(titleRankRoot);
		selectTimeRoot = (RelativeLayout) view.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPeriodDialog();
			}
		});
		selectTimeText = (TextView) view.findViewById(R.id.select_time_text);
		selectTimeText.setText(periodLabels[selectedIndex]);

		rankList = (ListView) view.findViewById(R.id.appraise_rank_list);
		adapter = new RankAdapter();
		rankList.setAdapter(adapter);
	}

	private void updateSortIcon(boolean asc) {
		if (asc) {
			rankIcon.setImageResource(R.drawable.icon_down_white);
		} else {
			rankIcon.setImageResource(R.drawable.icon_up_white);
		}

	}

	/**
	 * The view's layout params must be LinearLayout.LayoutParams, or the cast throws.
	 */
	public void setColumnWidth(View view) {

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = columnWidth;
		view.setLayoutParams(params);
	}

	/**
	 * A cached period shows at once after being re-sorted in the current direction. Otherwise the
	 * empty slot makes the adapter report zero rows while a new load runs.
	 */
	public void selectPeriod(int index) {
		selectedIndex = index;
		if (cachedRanks[index] != null) {
			sortRanks(index);
			adapter.notifyDataSetChanged();
			rankList.setSelection(0);
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			updateSortIcon(sortAscending);
		} else {
			updateSortIcon(sortAscending);
			adapter.notifyDataSetChanged();
			if (loadTask != null) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older
				// request's response never reaches cachedRanks.
				loadTask.cancel(true);
			}
			loadTask = new RankLoadTask(index);
			loadTask.executeOnExecutor(NetTask.executor);
		}
	}

	public void showPeriodDialog() {
		SelectListDialog dlg = SelectListDialog.create(activity, periodLabels, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the period that is already selected does nothing, so there is no reload
				// or re-sort.
				if (selectedIndex != which) {
					selectTimeText.setText(periodLabels[which]);
					selectPeriod(which);
				}
			}
		});
		dlg.show();
	}

	/**
	 * Sorts the cached list in place by score in the current direction, and leaves empty lists
	 * untouched. Callers must make sure cachedRanks[index] is non-null first.
	 */
	public void sortRanks(int index) {
		if (cachedRanks[index].getItems() != null && cachedRanks[index].getItems().size() > 0) {
			AnalyseSortComparator cp = new AnalyseSortComparator(sortAscending, AnalyseSortComparator.SORT_DATA_TYPE.SCORE);
			Collections.sort(cachedRanks[index].getItems(), cp);
		}
	}

	public class RankAdapter extends BaseAdapter {

		public class RankViewHolder {
			public ImageView rankIcon;
			public TextView rankNum;
			public TextView name;
			public LinearLayout rankNumRoot;
			public LinearLayout nameRoot;
		}

		/**
		 * The row count follows the currently selected period, so calling notifyDataSetChanged
		 * after selectedIndex changes swaps the whole list.
		 */
		@Override
		public int getCount() {
			if (cachedRanks == null || cachedRanks[selectedIndex] == null) {
				return 0;
			}
			if (cachedRanks[selectedIndex].getItems() != null) {
				return cachedRanks[selectedIndex].getItems().size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return cachedRanks[selectedIndex].getItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RankViewHolder holder = null;

			if (convertView == null) {
				// New rows get the same fixed column widths as the header, so the columns line up.
				convertView = layoutInflater.inflate(R.layout.group_appraise_rank_listarray, null);
				holder = new RankViewHolder();
				holder.nameRoot = (LinearLayout) convertView.findViewById(R.id.name_root);
				holder.rankNumRoot = (LinearLayout) convertView.findViewById(R.id.rank_num_root);
				setColumnWidth(holder.nameRoot);
				setColumnWidth(holder.rankNumRoot);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.rankNum = (TextView) convertView.findViewById(R.id.rank_num);
				holder.rankIcon = (ImageView) convertView.findViewById(R.id.rank_icon);
				convertView.setTag(holder);

			} else {
				holder = (RankViewHolder) convertView.getTag();
			}
			final AnalyseGroupUserItem item = (AnalyseGroupUserItem) getItem(position);

			// The nickname is looked up locally by group and user id each time a row is bound. A
			// member who is not found gets a fixed placeholder name.
			GroupUser user = GroupDataService.getInstance().findGroupUser(groupInfo.getGroup_id(), item.getUser_id());
			if (user != null) {
				holder.name.setText(user.getNickname());
			} else {
				holder.name.setText("已删除用户");
			}

			holder.rankNum.setText(item.getScore());
			// A new listener is attached on every bind because rows are recycled. It opens that
			// member's appraisal page for this group.
			holder.nameRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityLauncher.openGroupOneUserAppraise(activity, item.getUser_id(), groupInfo.getGroup_id());
				}
			});

			// An empty icon value hides the arrow, "up" shows the gray up arrow, and any other
			// value shows the gray down arrow.
			if (item.getIcon().equals("")) {
				holder.rankIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.rankIcon.setVisibility(View.VISIBLE);
				if (item.getIcon().equals("up")) {
					holder.rankIcon.setImageResource(R.drawable.icon_up_gray);
				} else {
					holder.rankIcon.setImageResource(R.drawable.icon_down_gray);
				}
			}

			return convertView;
		}

	}

	public class RankLoadTask extends AsyncTask<Void, Void, Void> {

		AnalyseGroupUserContent result;
		private int periodIndex;

		/**
		 * The period is captured at creation, so the result goes into that slot even if the
		 * selection changes during the load.
		 */
		RankLoadTask(int index) {
			periodIndex = index;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and reads the userProfile and groupInfo fields. refreshData
			// and onResume re-read userProfile.
			result = GroupApi.getGroupUserAnalyse(userProfile.getId(), userProfile.getToken(), groupInfo.getGroup_id(), "score", periodKeys[periodIndex]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The loading UI is cleared whether or not the response passes checkResponse.
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			loadTask = null;
			// On failure nothing is cached, so the next selectPeriod for this period issues a new
			// request.
			if (GroupsHelper.checkResponse(this.result, activity, false)) {
				cachedRanks[periodIndex] = this.result.getData();
				sortRanks(periodIndex);
				// Example: the user picks period 2, then switches to an already cached period 0
				// before the load ends. When it finishes, cachedRanks[2] is filled but the visible
				// list is left alone.
				if (selectedIndex == periodIndex) {
					adapter.notifyDataSetChanged();
					rankList.setSelection(0);
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			rankList.setVisibility(View.INVISIBLE);
			titleRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

	}

	@Override
	public void refreshData(boolean force) {
		// The session user is re-read first, so a later load uses current credentials.
		userProfile = UserSession.getCurrentUser();
		if (cachedRanks[selectedIndex] != null) {
			sortRanks(selectedIndex);
			adapter.notifyDataSetChanged();
			rankList.setSelection(0);
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			updateSortIcon(sortAscending);
		} else {
			// With force set and no cached data, nothing happens; only a non-forced refresh
			// triggers a load.
			if (!force) {
				selectPeriod(selectedIndex);
			}
		}
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object params, int tabId, TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, tabId, pagerAdapter);
		groupInfo = (GroupInfo) params;
		// Each column is half the value returned by GroupsHelper.getScreenWidth for this activity.
		// The header and every row use this width.
		columnWidth = GroupsHelper.getScreenWidth(this.activity, 22) / 2;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.page_group_appraise_rank, container, false);
		initViews(view);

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
		userProfile = UserSession.getCurrentUser();
		// The request is cleared before refreshing, so a later resume does not load again unless
		// the host sets it anew.
		if (this.activity.getPendingRequest() == this.tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
