/*
 * Shows a table of group members with three per-member counts (on time, after time, completed) for
 * a chosen time period, fetched from the group API and sorted on the device. Each period's result
 * is cached in pageData by index, so switching back to a loaded period only re-sorts and redraws.
 * Header clicks choose the sort column and direction, which the adapter then renders. bind must
 * run before onCreateView, because initViews reads the column widths that bind computes.
 */
package com.jalvenix.activity.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AnalyseSortComparator;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseGroupUserContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.SelectListDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.Collections;

/**
 * Tab fragment holding one cached data set per period. currentPage, sortColumn and sortAscending
 * decide what the adapter shows and in which order.
 */
public class AppraiseCompleteFragment3 extends TabBaseFragment {

    /**
     * Period keys sent to the server. The index matches pageLabels and pageData, so page i is
     * fetched with pageKeys[i] and shown with pageLabels[i].
     */
    private static final String[] pageKeys = {"this_week", "last_week", "this_month", "last_month", "90days"};

    public static final String[] pageLabels = {"本周", "上周", "本月", "上月", "最近90天"};

    /**
     * Comparator type for each sortable column. The index matches sortTitles and rankIcons, so
     * clicking header 1 sorts by AFTER_TIME_COUNT.
     */
    private static final AnalyseSortComparator.SORT_DATA_TYPE[] sortTypes = {
            AnalyseSortComparator.SORT_DATA_TYPE.ON_TIME_COUNT, AnalyseSortComparator.SORT_DATA_TYPE.AFTER_TIME_COUNT,
            AnalyseSortComparator.SORT_DATA_TYPE.COMPLETE_COUNT};

    private RelativeLayout selectTimeRoot;
    private TextView selectTimeText;

    private LoadingView loadingView;
    /**
     * Set in bind from the screen width. If the helper returns 900, the name column is 300 and
     * each number column is 200, so 300 + 3 × 200 fills 900.
     */
    private int nameColumnWidth;
    private int numColumnWidth;

    private ListView appraiseList;
    private LinearLayout titleNameRoot;// title name root
    private CompleteAdapter adapter;
    private LinearLayout titleRoot;

    private RelativeLayout tipRoot; // 提示
    private LayoutInflater inflater = null;
    private UserProfile userProfile = null;

    private ImageView[] rankIcons = new ImageView[3];
    private LinearLayout[] sortTitles = new LinearLayout[3];

    private int currentPage = 0;
    private int sortColumn = 2;//当前排序的指标，默认为第3列
    /**
     * Static, so the direction is shared by every instance of this fragment and keeps its value
     * across new instances in the same process.
     */
    private static boolean sortAscending = true;

    /**
     * Null means the period has not been loaded yet. selectPage and refreshData use that null to
     * decide between showing cached rows and starting a LoadTask.
     */
    private AnalyseGroupUserContent.AnalyseGroupUserWrapper pageData[] =
            new AnalyseGroupUserContent.AnalyseGroupUserWrapper[pageLabels.length];

    /**
     * At most one load runs at a time. selectPage cancels the previous task, and onPostExecute
     * clears this field.
     */
    private LoadTask loadTask = null;
    private GroupInfoContent.GroupInfo groupInfo = null;

    private void initViews(View root) {

        selectTimeRoot = (RelativeLayout) root.findViewById(R.id.select_time_root);
        selectTimeText = (TextView) root.findViewById(R.id.select_time_text);
        selectTimeText.setText(pageLabels[currentPage]);

        appraiseList = (ListView) root.findViewById(R.id.appraise_complete_list);
        loadingView = (LoadingView) root.findViewById(R.id.wait_loading);
        titleRoot = (LinearLayout) root.findViewById(R.id.title_root);
        titleRoot.setVisibility(View.INVISIBLE);

        titleNameRoot = (LinearLayout) root.findViewById(R.id.title_name_root);
        sortTitles[0] = (LinearLayout) root.findViewById(R.id.title_on_time_root);
        sortTitles[1] = (LinearLayout) root.findViewById(R.id.title_expire_root);
        sortTitles[2] = (LinearLayout) root.findViewById(R.id.title_total_root);

        // Header columns get the same widths that getView gives each row, so headers line up with
        // the cells below them.
        setColumnWidth(titleNameRoot, nameColumnWidth);
        for (int i = 0; i < sortTitles.length; i++) {
            setColumnWidth(sortTitles[i], numColumnWidth);
            // The tag is the column index the click handler reads, so the tag order must match
            // rankIcons and sortTypes.
            sortTitles[i].setTag(i);
            sortTitles[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No rows are loaded for this period, so there is nothing to sort.
                    if (pageData[currentPage] == null) {
                        return;
                    }
                    int column = (Integer) v.getTag();
                    // Clicking the active column flips the direction. Clicking another column
                    // switches to it and always starts ascending.
                    if (sortColumn == column) {
                        sortAscending = !sortAscending;
                        updateSortArrows(sortColumn, sortAscending);
                        sortPageItems(currentPage, sortColumn);
                        adapter.notifyDataSetChanged();
                        appraiseList.setSelection(0);
                    } else {
                        sortColumn = column;
                        sortAscending = true;
                        updateSortArrows(sortColumn, sortAscending);
                        sortPageItems(currentPage, sortColumn);
                        adapter.notifyDataSetChanged();
                        appraiseList.setSelection(0);
                    }
                }
            });
        }

        selectTimeRoot = (RelativeLayout) root.findViewById(R.id.select_time_root);
        selectTimeRoot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
        selectTimeText = (TextView) root.findViewById(R.id.select_time_text);
        appraiseList = (ListView) root.findViewById(R.id.appraise_complete_list);


        adapter = new CompleteAdapter();

        appraiseList.setAdapter(adapter);

        rankIcons[0] = (ImageView) root.findViewById(R.id.title_on_time_rank_icon);
        rankIcons[1] = (ImageView) root.findViewById(R.id.title_expire_rank_icon);
        rankIcons[2] = (ImageView) root.findViewById(R.id.title_total_rank_icon);

        tipRoot = (RelativeLayout) root.findViewById(R.id.tip_root);
        tipRoot.setVisibility(View.INVISIBLE);
        // Any touch on the guide tip turns the guide setting off for good. Returning false lets
        // the touch reach the views underneath.
        tipRoot.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppSettingsStore.setAppraiseSortTypeGuide(activity, false);
                    tipRoot.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        updateSortArrows(sortColumn, sortAscending);
    }

    /**
     * Shows the arrow only on the active column. Ascending uses the down icon and descending uses
     * the up icon, and the other two icons are hidden.
     */
    private void updateSortArrows(int sortcolumn, boolean sortascending) {
        for (int i = 0; i < rankIcons.length; i++) {
            if (i == sortcolumn) {
                rankIcons[i].setVisibility(View.VISIBLE);
                if (sortascending) {
                    rankIcons[i].setImageResource(R.drawable.icon_down_white);
                } else {
                    rankIcons[i].setImageResource(R.drawable.icon_up_white);
                }
            } else {
                rankIcons[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called after every sort, so the guide tip appears once data is shown, for as long as the
     * stored guide flag is set.
     */
    private void refreshTipVisibility() {
        if (AppSettingsStore.isAppraiseSortTypeGuide(activity)) {
            tipRoot.setVisibility(View.VISIBLE);
        } else {
            tipRoot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The view must already have LinearLayout.LayoutParams, so it has to be a child of a
     * LinearLayout. Otherwise the cast throws.
     */
    public void setColumnWidth(View view, int width) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * With cached data the page is re-sorted with the current column and direction and scrolled to
     * the top. Without data, any running load is cancelled and a fresh one is started on the
     * shared network executor.
     */
    public void selectPage(int i) {
        currentPage = i;
        if (pageData[i] != null) {
            updateSortArrows(sortColumn, sortAscending);
            sortPageItems(i, sortColumn);
            adapter.notifyDataSetChanged();
            appraiseList.setSelection(0);
            loadingView.setVisibility(View.INVISIBLE);
            appraiseList.setVisibility(View.VISIBLE);
            titleRoot.setVisibility(View.VISIBLE);
        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadTask(i);
            loadTask.executeOnExecutor(NetTask.executor);
        }
    }


    /**
     * Always reads from pageData[currentPage], so changing currentPage and calling
     * notifyDataSetChanged is enough to switch the displayed period.
     */
    public class CompleteAdapter extends BaseAdapter {

        public class ViewHolder {
            LinearLayout nameRoot;
            LinearLayout onTimeNumRoot;
            LinearLayout expireNumRoot;
            LinearLayout totalNumRoot;

            TextView nameText;
            TextView onTimeNumText;
            TextView expireNumText;
            TextView totalNumText;
        }

        @Override
        public int getCount() {
            // Returns zero while the current period is unloaded or has no item list. getItem needs
            // neither guard, because the list only asks for positions below this count.
            if (pageData == null || pageData[currentPage] == null || pageData[currentPage].getItems() == null) {
                return 0;
            }
            return pageData[currentPage].getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return pageData[currentPage].getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused. The holder is created and the widths set only once for each
            // inflated view, and recycled views get them back from the tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_appraise_complete_table_listarray, null);
                holder = new ViewHolder();
                holder.nameRoot = (LinearLayout) convertView.findViewById(R.id.name_root);

                holder.onTimeNumRoot = (LinearLayout) convertView.findViewById(R.id.on_time_num_root);
                holder.totalNumRoot = (LinearLayout) convertView.findViewById(R.id.total_num_root);
                holder.expireNumRoot = (LinearLayout) convertView.findViewById(R.id.expire_num_root);
                setColumnWidth(holder.nameRoot, nameColumnWidth);
                setColumnWidth(holder.onTimeNumRoot, numColumnWidth);
                setColumnWidth(holder.totalNumRoot, numColumnWidth);
                setColumnWidth(holder.expireNumRoot, numColumnWidth);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.onTimeNumText = (TextView) convertView.findViewById(R.id.on_time_num);
                holder.expireNumText = (TextView) convertView.findViewById(R.id.expire_num);
                holder.totalNumText = (TextView) convertView.findViewById(R.id.total_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AnalyseGroupUserContent.AnalyseGroupUserItem item =
                    (AnalyseGroupUserContent.AnalyseGroupUserItem) getItem(position);
            // Names come from the locally held group member data, matched by user id. A member not
            // found there is shown with a fixed placeholder label.
            GroupInfoContent.GroupUser user = GroupDataService.getInstance().findGroupUser(groupInfo.getGroup_id()
                    , item.getUser_id());
            if (user != null) {
                holder.nameText.setText(user.getNickname());
            } else {
                holder.nameText.setText("已删除用户");
            }
            // The counts are passed to setText as returned. If they are ints, Android treats them
            // as string resource ids and not as numbers to print.
            holder.onTimeNumText.setText(item.getOn_time_count());
            holder.expireNumText.setText(item.getAfter_time_count());
            holder.totalNumText.setText(item.getComplete_count());

            // A new listener is set on every bind, so a recycled row opens the user of its current
            // item and not of the one it showed before.
            holder.nameRoot.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityLauncher.openGroupOneUserAppraise(activity, item.getUser_id(), groupInfo.getGroup_id());
                }
            });

            return convertView;
        }
    }

    /**
     * Choosing the period already shown does nothing. Any other choice updates the label and loads
     * or shows that page.
     */
    public void showTimeDialog() {
        SelectListDialog.create(activity, pageLabels, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (currentPage != which) {
                    selectTimeText.setText(pageLabels[which]);
                    selectPage(which);
                }
            }
        }).show();
    }

    /**
     * Fetches one period in the background and stores it in its own slot in pageData.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {

        AnalyseGroupUserContent result;
        private int pageIndex;

        LoadTask(int i) {
            pageIndex = i;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Always asks the server for "complete_count" ordering. The columns the user picks are
            // sorted afterwards in sortPageItems.
            result = GroupApi.getGroupUserAnalysisSort(userProfile.getId(),
                    userProfile.getToken(), groupInfo.getGroup_id(), "complete_count", pageKeys[pageIndex]);
            return null;
        }

        @Override
        protected void onPostExecute(Void rslt) {
            // AsyncTask does not call onPostExecute for a cancelled task, so only the last started
            // load clears this field and updates the views.
            loadTask = null;
            loadingView.setVisibility(View.INVISIBLE);
            appraiseList.setVisibility(View.VISIBLE);
            titleRoot.setVisibility(View.VISIBLE);
            // A failed or rejected response leaves pageData[pageIndex] null, so the next
            // selectPage for that period tries the load again.
            if (GroupsHelper.checkResponse(result, activity, false)) {
                pageData[pageIndex] = result.getData();
                sortPageItems(pageIndex, sortColumn);
                // The data is cached even if the user has moved to another period. The list is
                // only redrawn when this page is still the one shown.
                if (currentPage == pageIndex) {
                    adapter.notifyDataSetChanged();
                    appraiseList.setSelection(0);
                }
            }
            super.onPostExecute(rslt);
        }

        @Override
        protected void onPreExecute() {
            // Hides the tip, list and header while loading, so stale rows from another period are
            // not shown under the spinner.
            tipRoot.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            appraiseList.setVisibility(View.INVISIBLE);
            titleRoot.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Sorts the cached list in place using the static direction, so later redraws keep this order
     * until the next sort. The caller must make sure pageData[pageindex] is not null.
     */
    public void sortPageItems(int pageindex, int sortcolumn) {
        if (pageData[pageindex].getItems() != null && pageData[pageindex].getItems().size() > 0) {
            AnalyseSortComparator comparator = new AnalyseSortComparator(sortAscending, sortTypes[sortcolumn]);
            Collections.sort(pageData[pageindex].getItems(), comparator);
        }
        // Runs even when the list is empty or null, so the tip state stays in step with the stored
        // flag.
        refreshTipVisibility();
    }

    @Override
    public void bind(GroupsBaseActivity groupBaseActivity, Object data, int tabid, TabPagerAdapter pager) {
        super.attachHost(groupBaseActivity, tabid, pager);
        this.groupInfo = (GroupInfoContent.GroupInfo) data;
        // The screen width is split so that the name column gets a third of it and each of the
        // three number columns gets two thirds of the name column.
        nameColumnWidth = GroupsHelper.getScreenWidth(activity, 26) / 3;
        numColumnWidth = nameColumnWidth * 2 / 3;
    }

    @Override
    public void refreshData(boolean isRefresh) {
        userProfile = UserSession.getCurrentUser();
        if (pageData[currentPage] != null) {
            updateSortArrows(sortColumn, sortAscending);
            sortPageItems(currentPage, sortColumn);
            adapter.notifyDataSetChanged();
            appraiseList.setSelection(0);
            loadingView.setVisibility(View.INVISIBLE);
            appraiseList.setVisibility(View.VISIBLE);
            titleRoot.setVisibility(View.VISIBLE);
        } else {
            if (!isRefresh) {
                selectPage(currentPage);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.page_group_appraise_complete_table, container, false);
        initViews(root);
        return root;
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
        // The user is read again here and in refreshData, because LoadTask reads its id and token
        // when it runs.
        userProfile = UserSession.getCurrentUser();
        // Reloads only when the host activity has a pending request aimed at this tab. The request
        // is cleared first, so it is handled just once.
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
