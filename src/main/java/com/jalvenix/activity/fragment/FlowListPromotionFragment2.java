/*
 * Shows one flow app's items as a pull-to-refresh list that loads pages of 20 from the server and
 * can append more pages through a footer. The host calls bind to store the app id, list type and
 * the app's config from the fragment arguments, and onCreateView builds the list, footer and
 * adapter. Both a pull refresh and a footer tap go through loadPage, which runs one PagedNetTask
 * at a time and merges its result into the shared flowItems list. The inner adapter reads
 * flowItems and picks a row layout according to each item's flow type.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomFlowListContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.task.PagedNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

public class FlowListPromotionFragment2 extends TabBaseFragment {

    public static final String FRAGMENT_TAG = "FlowListPromotionFragment";

    private PullToRefreshListView listView = null;
    /**
     * Stays null until the first successful response, so refreshData can tell a list that was
     * never loaded apart from one that loaded empty.
     */
    private ArrayList<ExcelAppModuleContent> flowItems = null;
    private FlowListAdapter adapter = null;
    private LoadMoreFooter loadMoreHelper = null;
    /**
     * The request in flight; onResult sets it back to null, so a non-null value means a page is
     * still loading.
     */
    private PagedNetTask listTask = null;
    private String appId;
    private String listType;
    private LayoutInflater inflater = null;
    private RelativeLayout emptyHintView = null;
    /**
     * Looked up in bind from the app id; it may be null when no config matches, and isSignFlow
     * treats that case as a sign flow.
     */
    private ApplicationConfigContent.ApplicationConfigItem flowConfig;


    /**
     * Runs from onCreateView, so listView, loadMoreHelper and adapter exist only after the view is
     * created; refresh and loadPage depend on them.
     */
    private void initViews(View view) {
        emptyHintView = (RelativeLayout) view.findViewById(R.id.empty_hint);

        listView = (PullToRefreshListView) view.findViewById(R.id.promotion_list);

        // With 40 items loaded, the footer requests page 40 / 20 + 1 = 3; this works only while
        // every earlier page came back full.
        loadMoreHelper = new LoadMoreFooter(activity, listView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // pages hold 20 items, so the next page follows from the loaded count
                loadPage(flowItems.size() / 20 + 1);
            }
        });

        // A pull always starts again from page 1, and onResult then replaces the list instead of
        // appending to it.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadPage(1);
            }
        });



        adapter = new FlowListAdapter();
        listView.setAdapter(adapter);

    }

    /**
     * Counts items whose need-to-sign flag is the string "true", but only when the app is a sign
     * flow; for the SHOUWEN type, or for a null or empty list, it returns 0.
     */
    private int countNeedSign(ArrayList<ExcelAppModuleContent> excelAppModuleContents) {
        int count = 0;
        if (excelAppModuleContents != null) {
            for (ExcelAppModuleContent content : excelAppModuleContents) {
                if (isSignFlow()) {
                    if (content.getNeed2sign().equals("true")) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only an app whose config has type FLOW_APP_TYPE_SHOUWEN is not a sign flow; a missing config
     * counts as a sign flow.
     */
    private boolean isSignFlow() {
        if (flowConfig == null) {
            return true;
        }
        if (flowConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")) {
            return false;
        } else {
            return true;
        }
    }

    public void refresh() {
        listView.refresh();
    }

    /**
     * Must run before any page loads, because loadPage builds its request from the appId and
     * listType read here. The bundle parameter is not read; the values come from getArguments.
     */
    @Override
    public void bind(GroupsBaseActivity activity, Object bundle,
                         int index, TabPagerAdapter adapter) {
        Bundle args = getArguments();

        appId = args.getString("INTENT_EXCEL_APP_ID");
        flowConfig = AppSettingsStore.findIflowAppById(appId);
        listType = args.getString("INTENT_EXCEL_LIST_TYPE");

        super.attachHost(activity, index, adapter);
    }

    /**
     * Starts a pull refresh only when nothing has loaded yet and no request is running, so
     * switching back to a tab that already has data does not fetch it again.
     */
    @Override
    public void refreshData(boolean force) {
        if (flowItems == null && listTask == null) {
            listView.refresh();
        }
    }

    @Override
    public void onReset() {
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so the adapter can inflate row views in getView.
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_flow_list_page_promition, container, false);
        initViews(v);

        return v;
    }


    /**
     * Redraws the visible rows from the current flowItems each time the fragment comes back to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancels any running request first, so a refresh that starts during a load-more, or the other
     * way round, cannot have two results writing into flowItems.
     */
    public void loadPage(final int page) {
        if (listTask != null) {
            listTask.cancelTask();
            listTask = null;
        }
        if (listTask == null) {
            listTask = new PagedNetTask(appId,listType, page, 20);
            listTask.setListener(new TaskListener() {
                @Override
                public void onStart() {

                    // Page 1 shows the pull-to-refresh header instead, so the footer spinner is
                    // used only for later pages.
                    if (page > 1) {
                        loadMoreHelper.showLoading();
                    }
                }

                @Override
                public void onResult(BaseContent result) {
                    // Cleared before anything else, so refreshData and later loadPage calls see
                    // the fragment as idle even when the response is an error.
                    listTask = null;
                    if (page == 1) {
                        listView.finishRefresh();
                    }
                    CustomFlowListContent content = (CustomFlowListContent) result;
                    // On failure flowItems is left as it was; for page 1 only the refresh header
                    // is closed.
                    if (GroupsHelper.checkResponse(content, activity,false) && content.getData() != null) {

                        if (flowItems == null) {
                            flowItems = new ArrayList<ExcelAppModuleContent>();
                        }
                        // Page 1 replaces the whole list and scrolls back to the top, while later
                        // pages are appended.
                        if (page == 1) {
                            flowItems.clear();
                            listView.setSelection(0);
                        }
                        flowItems.addAll(content.getData());

                        // Only the first page is sorted; later pages are appended in server order
                        // after it.
                        if (page == 1) {
                            Collections.sort(flowItems);
                        }

                        // A short page means there is nothing more to load: 13 items give an idle
                        // footer. A full page of 20 keeps the load-more button, even if the next
                        // page turns out to be empty.
                        if (content.getData().size() < 20) {
                            loadMoreHelper.showIdle();
                        } else {
                            loadMoreHelper.showLoadMore();
                        }

                        adapter.notifyDataSetChanged();

                    } else {
                        // A failed load-more brings back the button so the user can try the same
                        // page again.
                        if (page > 1) {
                            loadMoreHelper.showLoadMore();
                        }
                    }
                }
            });

            listTask.executeTask();
        }
    }

    /**
     * Reads flowItems straight from the fragment, so it must be notified after every change that
     * loadPage makes to that list.
     */
    public class FlowListAdapter extends KeyedMapAdapter {
        /**
         * Caches the row's child views in the view's tag so recycled rows skip the findViewById
         * lookups.
         */
        public class ViewHolder {
            ImageView updateIcon;
            TextView titleText;
            TextView statusText;
            TextView dateText;
            RelativeLayout flipperRoot;
        }
        @Override
        public int getCount() {
            // Reports zero rows before the first successful load.
            if (flowItems == null) {
                return 0;
            }

            return flowItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (flowItems == null) {
                return null;
            }

            return flowItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds "nickname date · field value · status". The field value comes from sub-item
         * item_378 and is left out if that sub-item is missing, which leaves an empty gap between
         * two separators.
         */
        private void bindFawenItem(ViewHolder holder, ExcelAppModuleContent content) {
            if (content.getNeed2sign().equals("true")) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.INVISIBLE);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(content.getNickname() + " ");
            sb.append(GroupsHelper.formatDateSmart(content.getCreated()));
            sb.append(" · ");

            // The value is looked up by a fixed sub-item id; the caigou and wenjian rows use the
            // same lookup with their own ids.
            ShenpiCustomItemContent item = content.findSubBlockBySubItemId("item_378");
            if (item != null) {
                sb.append(item.getValue().getValue_name());
            }


            // Status codes 1, 2, 7, 10 and 4 each add a fixed label. Any other code shows the
            // current approval step's title and its users' names, or nothing if there is no
            // current step.
            if (content.getStatus().equals("1")) {
                sb.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                sb.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                sb.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                sb.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                sb.append(" · 已终止");
            } else {


                ExcelAppModuleContent.ExcelAppApproverItem approver = content.findCurBlock();
                if (approver != null) {
                    sb.append(" · " + approver.getTitle());
                    sb.append("(" + GroupsHelper.getUserNames(approver.getExcel_user_ids()) + ")");
                }
            }

            holder.dateText.setText(sb.toString());
        }

        /**
         * Used for any flow type not matched in getView. It shows nickname, date and status with
         * no sub-item field, and the icon is visible only when need-to-sign is "true".
         */
        private void bindDefaultItem(ViewHolder holder, ExcelAppModuleContent content) {

            holder.updateIcon.setVisibility(View.INVISIBLE);
            if (content.getNeed2sign().equals("true")) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.INVISIBLE);
            }


            StringBuilder sb = new StringBuilder();
            sb.append(content.getNickname() + " ");
            sb.append(GroupsHelper.formatDateSmart(content.getCreated()));
            if (content.getStatus().equals("1")) {
                sb.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                sb.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                sb.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                sb.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                sb.append(" · 已终止");
            } else {


                ExcelAppModuleContent.ExcelAppApproverItem approver = content.findCurBlock();
                if (approver != null) {
                    sb.append(" · " + approver.getTitle());
                    sb.append("(" + GroupsHelper.getUserNames(approver.getExcel_user_ids()) + ")");
                }
            }

            holder.dateText.setText(sb.toString());
        }

        /**
         * Shows the date, the issuer's nickname and whether the item has been read-confirmed. The
         * reminder icon is visible only while the item is unconfirmed, and the need-to-sign flag
         * is not used.
         */
        private void bindShouwenItem(ViewHolder holder, ExcelAppModuleContent content) {

            StringBuilder sb = new StringBuilder();

            sb.append(GroupsHelper.formatDateSmart(content.getCreated()));
            sb.append(" · 签发：" + content.getNickname());

            if (content.isReadConfirm()) {
                sb.append(" · 已确认");
            } else {
                sb.append(" · 未确认");
            }
            if (!content.isReadConfirm()) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.INVISIBLE);
            }
            holder.dateText.setText(sb.toString());
        }

        /**
         * Same layout as the fawen row, but the field value comes from sub-item item_464.
         */
        private void bindWenjianItem(ViewHolder holder, ExcelAppModuleContent content) {
            if (content.getNeed2sign().equals("true")) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.INVISIBLE);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(content.getNickname() + " ");
            sb.append(GroupsHelper.formatDateSmart(content.getCreated()));
            sb.append(" · ");

            ShenpiCustomItemContent item = content.findSubBlockBySubItemId("item_464");
            if (item != null) {
                sb.append(item.getValue().getValue_name());
            }


            if (content.getStatus().equals("1")) {
                sb.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                sb.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                sb.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                sb.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                sb.append(" · 已终止");
            } else {


                ExcelAppModuleContent.ExcelAppApproverItem approver = content.findCurBlock();
                if (approver != null) {
                    sb.append(" · " + approver.getTitle());
                    sb.append("(" + GroupsHelper.getUserNames(approver.getExcel_user_ids()) + ")");
                }
            }

            holder.dateText.setText(sb.toString());
        }
        /**
         * Shows nickname, date and status with no sub-item field. The icon follows the
         * need-to-sign flag.
         */
        private void bindBaogaoItem(ViewHolder holder, ExcelAppModuleContent content) {
            StringBuilder sb = new StringBuilder();
            sb.append(content.getNickname() + " ");
            sb.append(GroupsHelper.formatDateSmart(content.getCreated()));

            if (content.getStatus().equals("1")) {
                sb.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                sb.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                sb.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                sb.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                sb.append(" · 已终止");
            } else {
                ExcelAppModuleContent.ExcelAppApproverItem approver = content.findCurBlock();
                if (approver != null) {
                    sb.append(" · " + approver.getTitle());
                    sb.append("(" + GroupsHelper.getUserNames(approver.getExcel_user_ids()) + ")");
                }
            }

            if (content.getNeed2sign().equals("true")) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.INVISIBLE);
            }
            holder.dateText.setText(sb.toString());
        }

        /**
         * Same layout as the fawen row, but the field value comes from sub-item item_440.
         */
        private void bindCaigouItem(ViewHolder holder, ExcelAppModuleContent content) {
            if (content.getNeed2sign().equals("true")) {
                holder.updateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.updateIcon.setVisibility(View.INVISIBLE);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(content.getNickname() + " ");
            sb.append(GroupsHelper.formatDateSmart(content.getCreated()));
            sb.append(" · ");

            ShenpiCustomItemContent item = content.findSubBlockBySubItemId("item_440");
            if (item != null) {
                sb.append(item.getValue().getValue_name());
            }


            if (content.getStatus().equals("1")) {
                sb.append(" · 已通过");
            } else if (content.getStatus().equals("2")) {
                sb.append(" · 已驳回");
            } else if (content.getStatus().equals("7")) {
                sb.append(" · 已发布");
            } else if (content.getStatus().equals("10")) {
                sb.append(" · 已归档");
            } else if (content.getStatus().equals("4")) {
                sb.append(" · 已终止");
            } else {


                ExcelAppModuleContent.ExcelAppApproverItem approver = content.findCurBlock();
                if (approver != null) {
                    sb.append(" · " + approver.getTitle());
                    sb.append("(" + GroupsHelper.getUserNames(approver.getExcel_user_ids()) + ")");
                }
            }

            holder.dateText.setText(sb.toString());
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder holder;

            // A new row is inflated and its holder is attached as the tag. A recycled row reuses
            // the holder stored there, so both branches leave holder pointing at v's children.
            if (convertView == null) {
                holder = new ViewHolder();

                v = inflater.inflate(R.layout.listarray_flow_list_promotion, null);

                holder.updateIcon = (ImageView) v.findViewById(R.id.flow_list_update_icon);
                holder.titleText = (TextView) v
                        .findViewById(R.id.flow_list_promotion_title);
                holder.dateText = (TextView) v
                        .findViewById(R.id.flow_list_promotion_date);
                holder.statusText = (TextView) v
                        .findViewById(R.id.flow_list_promotion_status);


                holder.flipperRoot = (RelativeLayout) v.findViewById(R.id.flipper_root);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            final ExcelAppModuleContent content = (ExcelAppModuleContent) getItem(position);

            // The icon image and hidden status text are set on every bind, so a recycled row does
            // not keep state from the item it showed before. Each bind method then sets only the
            // icon's visibility and the date line.
            if (content != null) {
                holder.updateIcon.setImageResource(R.drawable.icon_contacts_task_remind);
                holder.titleText.setText(content.getTitle());
                holder.statusText.setVisibility(View.GONE);
                // The item's own flow type chooses the row format, not the fragment's flowConfig,
                // so one list can mix formats.
                if (content.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")) {
                    bindFawenItem(holder, content);
                } else if (content.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")) {
                    bindShouwenItem(holder, content);
                } else if (content.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO")) {
                    bindBaogaoItem(holder, content);
                }  else if (content.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
                    bindCaigouItem(holder, content);
                }  else if (content.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) {
                    bindWenjianItem(holder, content);
                } else {
                    bindDefaultItem(holder, content);
                }
            }

            // Set again on every bind, so a recycled row opens the item now at this position and
            // not the one captured when the row was first created.
            holder.flipperRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCustomFlowDetail(activity,appId, content.getId());

                }
            });

            return v;
        }

    }
}
