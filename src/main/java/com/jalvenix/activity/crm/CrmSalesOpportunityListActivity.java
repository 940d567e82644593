/*
 * Shows one paged, pull-to-refresh list of sales opportunities, filtered by a target id and list
 * type taken from the launching intent. Pull-to-refresh and the load-more footer both feed
 * loadOpportunities, which keeps at most one request in flight and uses page 1 to mean replace the
 * list. Each response appends to the shared opportunities list, updates the footer state, and on
 * page 1 resizes a footer section that shows how many items the user cannot view. onActivityResult
 * reloads after code 71 and patches a single edited item in place after code 72.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CrmLockOverlay;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.adapter.SalesOpportunityAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.TypedCountNetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;

public class CrmSalesOpportunityListActivity extends GroupsBaseActivity {

    /**
     * Values for the intent's type extra, passed unchanged into TypedCountNetTask; onCreate
     * defaults to TYPE_ALL.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_CUSTOMER = 1;
    public static final int TYPE_OTHER = 2;

    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private PullToRefreshListView listView;
    private SalesOpportunityAdapter listAdapter;
    private LoadMoreFooter footerLoader;
    private CrmLockOverlay accessChecker;

    private int listType;
    private RelativeLayout sectionContainer;
    private TextView sectionText;
    private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> opportunities = new ArrayList<>();
    /**
     * Non-null only while a request is running; onResult clears it, which lets the next page load
     * start.
     */
    private TypedCountNetTask listTask = null;
    private String targetId = "";

    private void initViews() {
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("销售机会");
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("新建");
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GroupsHelper.showCrmExpireDialog(CrmSalesOpportunityListActivity.this, "")) {
                    // For a customer-scoped list, the new opportunity is prefilled with the
                    // customer id only when that customer is found and the current user is its
                    // manager; every other case passes "".
                    if (listType == TYPE_CUSTOMER) {
                        CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance()
                                .findCustomerById(targetId);
                        if (customer == null || !customer.isCustomerManager(currentUser.getId())) {
                            ActivityLauncher.createSalesOpportunityForCustomer(CrmSalesOpportunityListActivity.this, "");
                        } else {
                            ActivityLauncher.createSalesOpportunityForCustomer(CrmSalesOpportunityListActivity.this, targetId);
                        }
                    } else {
                        ActivityLauncher.createSalesOpportunityForCustomer(CrmSalesOpportunityListActivity.this, "");
                    }
                }
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.sales_opportunity_list);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        listAdapter = new SalesOpportunityAdapter(this);

        View v = getLayoutInflater().inflate(R.layout.listarray_crm_sale_target_section, null);
        // The section view is added as a list footer before setAdapter is called, an order
        // ListView requires on older platform versions.
        listView.addFooterView(v);
        sectionContainer = (RelativeLayout) v.findViewById(R.id.section_root);
        sectionText = (TextView) v.findViewById(R.id.section_text);

        footerLoader = new LoadMoreFooter(this, listView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Derives the next page from what is already loaded at 20 per page: 40 items give
                // 40/20 + 1 = 3, and 45 items also give page 3 because of integer division.
                loadOpportunities(opportunities.size() / 20 + 1);
            }
        });
        listView.setAdapter(listAdapter);

        boolean hasCrmAccess = GroupDataService.getInstance().hasUserInAnyGroup(currentUser.getId());
        // Without group membership the lock overlay is shown and no initial list load is started.
        if (!hasCrmAccess) {
            accessChecker = new CrmLockOverlay(this);
            accessChecker.show();
        } else {
            listView.refresh();
        }
        // Collapses the no-auth section at start, whether or not access was granted.
        updateNoAuthSection(0);
    }

    private void loadOpportunities(final int page) {
        // A page-1 request cancels any running task, so a refresh always replaces a pending
        // load-more.
        if (page == 1) {
            if (listTask != null) {
                listTask.cancelTask();
                listTask = null;
            }
        }

        // For later pages, a running task turns this call into a no-op, which prevents duplicate
        // load-more requests.
        if (listTask != null) {
            return;
        }

        listTask = new TypedCountNetTask(targetId, listType, page);
        listTask.setListener(new TaskListener() {
            @Override
            public void onStart() {
                // Page 1 already shows the pull-to-refresh indicator, so the footer spinner is
                // used only for later pages.
                if (page > 1) {
                    footerLoader.showLoadMore();
                }
            }

            @Override
            public void onResult(BaseContent result) {
                // Cleared first so that a new request can start even if the handling below throws.
                listTask = null;

                if (page == 1) {
                    listView.finishRefresh();
                }

                if (GroupsHelper.checkResponse(result, CrmSalesOpportunityListActivity.this, false)) {
                    SalesOpportunityListContent content = (SalesOpportunityListContent) result;
                    if (page == 1) {
                        // Page 1 replaces the list, and later pages append to it.
                        opportunities.clear();
                    }
                    // When the data is null, nothing is appended and the footer keeps its current
                    // state.
                    if (content.getData() != null) {
                        opportunities.addAll(content.getData());

                        // pages hold 20 items; a full page means more may follow
                        if (content.getData().size() == 20) {
                            footerLoader.showIdle();
                        } else {
                            footerLoader.showLoading();
                        }
                    }
                    // Only the first page's no-auth count is used; a missing or unparsable value
                    // falls back to 0 and hides the section.
                    if (page == 1) {
                        updateNoAuthSection(GroupsHelper.parseIntOr(content.getNoauth_count(), 0));
                    }
                    listAdapter.setItems(opportunities);
                } else {
                    // On a failed response, a later page resets the footer to idle, while page 1
                    // calls showLoading.
                    if (page > 1) {
                        footerLoader.showIdle();
                    } else {
                        footerLoader.showLoading();
                    }
                }
            }
        });
        listTask.executeTask();
    }

    private void updateNoAuthSection(int count) {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) sectionContainer.getLayoutParams();

        // A positive count shows the section at 30dp and turns off the list's empty hint; zero or
        // less collapses it to 0dp and turns the hint back on.
        if (count > 0) {
            sectionText.setText(count + "条无权限查看销售机会");
            layoutParams.height = GroupsHelper.dpToPx(30.0F);
            listView.setEmptyHintEnabled(false);
        } else {
            layoutParams.height = GroupsHelper.dpToPx(0.0F);
            listView.setEmptyHintEnabled(true);
        }

        sectionContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void onCurrentUserChanged(boolean isSwitchUser) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sales_opportunity_list);
        Intent intent = getIntent();

        // Both extras are read before initViews, which may start a load that uses them; the type
        // defaults to TYPE_ALL.
        targetId = intent.getStringExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY");
        listType = intent.getIntExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", TYPE_ALL);
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 68
                && resultCode == RESULT_OK) {
            data.getStringExtra("INTENT_SOURCE_NAME_KEY");
        } else if (requestCode == 69 &&
                resultCode == RESULT_OK) {
            SaleStepContent.SaleStep salePhase = (SaleStepContent.SaleStep) data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
        } else if (requestCode == 71
                && resultCode == RESULT_OK) {
            // Code 71 reloads everything from page 1.
            refreshList();
        } else if (requestCode == 72
                && resultCode == RESULT_OK) {
            // Code 72 updates the matching item in place instead of reloading, so the scroll
            // position and loaded pages are kept.
            SalesOpportunityDetailContent.SalesOpportunityContent sales = (SalesOpportunityDetailContent.SalesOpportunityContent)
                    data.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
            if (opportunities != null) {
                Iterator<SalesOpportunityDetailContent.SalesOpportunityContent> it = opportunities.iterator();
                while (it.hasNext()) {
                    SalesOpportunityDetailContent.SalesOpportunityContent o = it.next();
                    // Matches on id and copies six fields (customer, estimated and real sums,
                    // name, phase key and value), then stops at the first match.
                    if (o.getId().equals(sales.getId())) {
                        o.setCustomer_id(sales.getCustomer_id());
                        o.setEstimated_deal_sum(sales.getEstimated_deal_sum());
                        o.setReal_deal_sum(sales.getReal_deal_sum());
                        o.setName(sales.getName());
                        o.setSale_phase_key(sales.getSale_phase_key());
                        o.setSale_phase_value(sales.getSale_phase_value());
                        break;
                    }
                }
                // Runs even when no item matched, so the list view is redrawn from the current
                // data either way.
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public void refreshList() {
        // Always restarts from page 1, cancelling any load-more that is still in flight.
        loadOpportunities(1);
    }
}
