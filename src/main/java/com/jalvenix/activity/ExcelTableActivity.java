/*
 * Shows the records of one table app in a grid with a fixed header row and a fixed order-number
 * column, with paging, header-tap sorting, text search and filters. onCreate reads the intent
 * extras and calls initViews before loadAppConfig, because loadAppConfig writes the title view.
 * loadAppConfig builds columnItems, and then either the init panel is shown or reloadList fetches
 * page 1. Each load runs an ExcelPageTask that picks the search or the list endpoint; its result
 * fills excelList. ExcelTableAdapter maps table coordinates onto columnItems and excelList, using
 * -1 for the header row and the order-number column. onActivityResult applies results from child
 * screens: reload, remove, replace or filter.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.InitTableAppPanel;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleListContent;
import com.jalvenix.content.FilterListContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.tableFixHeaders.TableAdapter;
import com.jalvenix.custom.tableFixHeaders.TableFixHeaders;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class ExcelTableActivity extends GroupsBaseActivity implements InitTableAppPanel.InitTableAppListener{
    
    public final static String ACTION_NOTIFY_EXCEL_TABLE = "action.notify.exceltable";
    
    /**
     * View type ids returned by getItemViewType and dispatched in getView; getViewTypeCount
     * reports 5 to cover these values 0 to 4.
     */
    private static final int VIEW_TYPE_FIRST_HEADER = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FIRST_BODY = 2;
    private static final int VIEW_TYPE_BODY = 3;
    private static final int VIEW_TYPE_ORDER_NUMBER = 4;

    private static final int COLUMN_MIN_WIDTH = 80;

    
    /**
     * Taken from the INTENT_EXCEL_APP_ID extra and passed to every API request and screen launch.
     */
    private String appId = "";
    
    private TextView titleText;
    private TextView titleSubText;
    private LinearLayout titleLeftBtn;
    private LinearLayout titleRightLayout;
    private LinearLayout titleLeftLayout;
    private LinearLayout titleBottomDivider;
    private ImageView createBtn;
    private ImageView explainBtn;
    private ImageView filterBtn;
        
    private TableFixHeaders excelTable;
    private LoadingView loadingView;
    
    /**
     * Rows of the grid; the list index is the table row. Page 1 replaces the contents and later
     * pages append to them.
     */
    private ArrayList<ExcelAppModuleContent> excelList = new ArrayList<ExcelAppModuleContent>();
    /**
     * Set by loadAppConfig and null before that; click handlers and the adapter read it without a
     * null check.
     */
    private ApplicationConfigItem appConfig = null;
    /**
     * Index 0 is a placeholder for the creator column, with an empty name, followed by approver
     * and content columns. When showCreator is false the adapter adds one to each column index so
     * that index 0 is skipped.
     */
    private ArrayList<ShenpiCustomItemContent> columnItems = new ArrayList<ShenpiCustomItemContent>();
    
    /**
     * Last page that loaded successfully; load-more asks for pageIndex + 1.
     */
    private int pageIndex = 1;
    /**
     * Non-null while a request is in flight; onSortClick ignores taps while it is set.
     */
    private ExcelPageTask loadTask = null;
    private ExcelTableAdapter adapter = null;
    
    /**
     * An empty sortField means the creator column is the sort key, so the first header shows its
     * arrow when this is "".
     */
    private String sortField = "";
    private boolean sortDesc = false;
    
    /**
     * Non-null while the init panel is active; during that time onActivityResult forwards every
     * result to it.
     */
    private InitTableAppPanel configInitHelper = null;
    
    private EditText searchEdit;
    private ImageView cleanBtn;

    /**
     * False when the config hides the creator; this makes the column count one smaller and shifts
     * column indexes by one.
     */
    private boolean showCreator = true;

    /**
     * Filter returned by the filter screen and sent as JSON with list requests. It is dropped when
     * search text is present or the clean button is tapped.
     */
    private FilterListContent filterValues = null;
    /**
     * Read once from the intent and passed unchanged to every list request.
     */
    private String filterField;
    private String filterValue;
    
    /**
     * Removes the first row whose id matches. The break right after the remove ends the for-each
     * before its iterator advances; continuing would throw ConcurrentModificationException. An id
     * that matches nothing leaves the list as it was, but the grid is still redrawn.
     */
    private void removeExcelById(String excel_id){
        
        for(ExcelAppModuleContent item:excelList)
        {
            if(item.getId().equals(excel_id))
            {
                excelList.remove(item);
                break;
            }
        }
        
        this.adapter.notifyDataSetChanged();
    }
    
    /**
     * Wires the title bar, the create, explain and filter buttons, the table listener, the adapter
     * and the search box. The explain and filter handlers read appConfig when tapped, not here.
     */
    private void initViews() {
        
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        excelTable = (TableFixHeaders) findViewById(R.id.excel_table);
        
        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        createBtn = (ImageView) findViewById(R.id.create_excel_btn);

        titleBottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        titleBottomDivider.setVisibility(View.GONE);
        
        explainBtn = (ImageView) findViewById(R.id.groups_titlebar_right_image);
        explainBtn.setImageResource(R.drawable.explain_btn);
        explainBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openExplain(topActivity, appConfig.getDescribe());
            }
        });
        
        filterBtn = (ImageView) findViewById(R.id.groups_titlebar_right_image2);
        filterBtn.setImageResource(R.drawable.com_filter_btn);
        
        
        createBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openCreateExcel(ExcelTableActivity.this, appId, null,false);
            }
        });
        
        filterBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openExcelFilter(topActivity, appConfig,filterValues);
            }
        });
        
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        
        
        // Load-more requests the page after the last successful one. Pull-to-refresh is left
        // empty.
        excelTable.setListener(new TableFixHeaders.TableListener() {
            
            @Override
            public void onLoadMore() {
                
                loadPage(pageIndex + 1);
            }
            
            @Override
            public void onRefresh() {
                
            }
        });
        
        // Created before any load runs, so the notifyDataSetChanged calls in loadPage and
        // reloadList always find an adapter.
        adapter = new ExcelTableAdapter();
        excelTable.setAdapter(adapter);
        
        initSearch();
    }
    
    /**
     * Cancels any request still in flight before starting a new one, so only the newest request's
     * result is applied. Page 1 shows the full-screen loading view and later pages show the
     * table's loading footer.
     */
    private void loadPage(final int page)
    {
        if(loadTask != null)
        {
            loadTask.cancelTask();
            loadTask = null;
        }
        
        loadTask = new ExcelPageTask(page);
        loadTask.setListener(new TaskListener() {
            
            @Override
            public void onStart() {
                if(page == 1)
                    loadingView.setVisibility(View.VISIBLE);
                else
                    excelTable.showLoadingFooter();
            }
            
            @Override
            public void onResult(BaseContent result) {
                // Clearing loadTask here lets header sort taps work again; the full loading view
                // is hidden for every page.
                loadTask = null;
                loadingView.setVisibility(View.GONE);
                ExcelAppModuleListContent content = (ExcelAppModuleListContent) result;
                
                if(GroupsHelper.checkResponse(content, ExcelTableActivity.this, false))
                {
                    // The clear happens only inside the success branch, so a failed page-1 load
                    // keeps whatever rows are already in the list.
                    if(page == 1) excelList.clear();
                    
                    if(content.getData() != null)
                    {
                        if(page == 1){

                            // On page 1, rows that GroupDataService reports as pending go first
                            // and keep their server order. For example, server rows A, B, C with
                            // only B pending become B, A, C. Later pages are appended without this
                            // reordering.
                            ArrayList<ExcelAppModuleContent> n_excelList = new ArrayList<ExcelAppModuleContent>();
                            ArrayList<ExcelAppModuleContent> n_excelList_else = new ArrayList<ExcelAppModuleContent>();

                            for(ExcelAppModuleContent item:content.getData()){
                                if(GroupDataService.getInstance().hasPendingItem(appConfig.getShow_id(), item.getId())){
                                    n_excelList.add(item);
                                }else {
                                    n_excelList_else.add(item);
                                }
                            }

                            excelList.addAll(n_excelList);
                            excelList.addAll(n_excelList_else);
                            
                            // When a filter is active, shows a toast with the server's total count
                            // after the first page.
                            if(filterValues != null && content.getData() != null) {
                                GroupsHelper.showToast("筛选到" + content.getTotal_count() + "条数据",10);
                            }

                        }else{
                            excelList.addAll(content.getData());
                        }
                        
                    }
                    
                    // Only a page with exactly 20 rows allows another load-more; 20 rows enables
                    // it, while 7 rows or no data disables it.
                    if(content.getData() != null && content.getData().size() == 20)
                        excelTable.enableLoadMore();
                    else
                        excelTable.disableLoadMore();
                    
                    // Updated only on success, so a failed load-more leaves pageIndex unchanged
                    // and the next attempt asks for the same page.
                    pageIndex = page;
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // A failed response stops further load-more until the next reloadList.
                    excelTable.disableLoadMore();
                }
            }
        });
        
        loadTask.executeTask();
    }
    
    /**
     * Empties the grid and disables load-more before fetching page 1, so old rows are not shown
     * while the new query runs.
     */
    private void reloadList()
    {
        excelTable.disableLoadMore();
        excelList.clear();
        adapter.notifyDataSetChanged();
        
        loadPage(1);
    }
    
    /**
     * Maps a column key to the server's sort field through the app's excel config. Returns "" when
     * the config or its excel app is missing.
     */
    private String getSortField(String branch_id){
        if(appConfig != null && appConfig.getExcel_app() != null){
            return appConfig.getExcel_app().getSortFiled(branch_id);
        }
        return "";
    }
    
    /**
     * Rebuilds columnItems from the app's user list. The placeholder creator column is added only
     * when the list is non-null, and null entries are skipped. Approvers of type "2" that are
     * shown in the table add their own column. Each approver's content items marked for the table
     * follow as further columns.
     */
    private void buildColumns(){
        columnItems.clear();
        if(appConfig.getExcel_app().getUser_list() != null) {
            
            ShenpiCustomItemContent creator = new ShenpiCustomItemContent();
            creator.setName("");
            
            columnItems.add(creator);
            
            for (ExcelAppModuleContent.ExcelAppApproverItem item : appConfig.getExcel_app().getUser_list()) {
                
                if(item == null){
                    continue;
                }
                
                if(item.getExcel_user_type().equals("2") && item.checkIsShowUserTable())
                {
                    ShenpiCustomItemContent content = item.buildApproverItem(false);
                    columnItems.add(content);
                }
                
                if(item.getExcel_content_list() != null){
                    for (ShenpiCustomItemContent child : item.getExcel_content_list()) {
                        if(child.checkIsShowItemTable())
                        {
                            columnItems.add(child);
                            child.setCan_edit(false);//详情表的内容都不可编辑
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks up the stored table app by appId. If none exists it finishes the activity, shows a
     * toast and returns false, and onCreate stops at that point. Otherwise it stores the config,
     * sets the title and rebuilds the columns.
     */
    private boolean loadAppConfig() {
        
        BaseContent tableApp = AppSettingsStore.findTableAppById(appId);
        
        if(tableApp == null)
        {
            finish();
            GroupsHelper.showToast("应用不存在",10);
            return false;
        }
        
        this.appConfig = (ApplicationConfigItem) tableApp.deepCopy();
        this.titleText.setText(appConfig.getName());
        this.buildColumns();
        
        return true;
    }
    
    /**
     * The search box starts centred with no cursor. Touching it or typing switches it to
     * left-aligned with a visible cursor.
     */
    private void initSearch() {
        searchEdit = (EditText) findViewById(R.id.search_view_edit);
        searchEdit.clearFocus();
        searchEdit.setCursorVisible(false);
        
        
        cleanBtn = (ImageView) findViewById(R.id.clean_btn);
        
        cleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also drops any filter before reloading, so the list returns to the
                // unsearched, unfiltered query.
                searchEdit.setText("");
                if(filterValues != null) filterValues =null;
                reloadList();
            }
        });
        
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action hides the keyboard and reloads; every editor action is consumed
        // because the method returns true.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    
                    GroupsHelper.hideKeyboard(topActivity, searchEdit);
                    reloadList();
                }
                
                return true;
            }
        });
        
        TextWatcher searchTextWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            // Text that is blank after trimming, including only spaces, counts as empty: the box
            // is centred, the cursor hidden and the clean button removed. Gravity is set only when
            // it differs from the current value.
            @Override
            public void afterTextChanged(Editable s) {
                if(!s.toString().trim().equals(""))
                {
                    cleanBtn.setVisibility(View.VISIBLE);
                    searchEdit.setCursorVisible(true);
                    if(searchEdit.getGravity() != (Gravity.LEFT | Gravity.CENTER_VERTICAL))
                        searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                else
                {
                    if(searchEdit.getGravity() != Gravity.CENTER)
                        searchEdit.setGravity(Gravity.CENTER);
                    searchEdit.setCursorVisible(false);
                    cleanBtn.setVisibility(View.GONE);
                }
            }
        };
        
        searchEdit.addTextChangedListener(searchTextWatcher);
        
        // Returning true consumes the touch, so the EditText's own touch handling does not run;
        // focus and the keyboard come from the helper call instead.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GroupsHelper.focusAndShowKeyboard(topActivity, searchEdit);
                searchEdit.setCursorVisible(true);
                searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                return true;
            }
        });
    }
    
    @Override
    public void onAppCleared() {
        finish();
    }
    
    /**
     * Event 21 redraws the grid from the current rows without a network request.
     */
    @Override
    public void handleEvent(int eventId, Object data)
    {
        super.handleEvent(eventId, data);
        if(eventId == 21 ){
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Called by the init panel when it finishes. It reloads the config and the first page, then
     * removes the panel and clears the helper, so onActivityResult stops forwarding results.
     */
    @Override
    public void onInitCompleted() {
        loadAppConfig();
        reloadList();
        
        configInitHelper.removeInitView();
        configInitHelper = null;
    }
    
    /**
     * While the init panel is active, every result goes to the panel only. Otherwise request 83
     * with RESULT_OK reloads the list. The codes 62, 63 and 75 are matched on resultCode alone,
     * whatever the request was, and these branches read extras from data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        if(configInitHelper != null)
        {
            configInitHelper.onActivityResult(requestCode, resultCode, data);
            return;
        }
        
        if(requestCode == 83 && resultCode == Activity.RESULT_OK)
        {
            reloadList();
        }else if(resultCode == 62){
            
            removeExcelById(data.getStringExtra("INTENT_EXCEL_ID"));
            
        }else if(resultCode == 63){
            
            ExcelAppModuleContent excel = (ExcelAppModuleContent) data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
            
            if(excel != null){
                for (ExcelAppModuleContent item : excelList) {
                    if(item.getId().equals(excel.getId())){
                        // ArrayList.set does not change the list's structure, so replacing during
                        // the for-each is allowed; the loop still breaks after the first id match.
                        excelList.set(excelList.indexOf(item), excel);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                
            }
            
        }else if(resultCode == 75){
            // The search text is cleared when a filter is applied because buildContent drops the
            // filter whenever search text is present. The filter icon shows whether a filter is
            // set.
            searchEdit.setText("");
            searchEdit.clearFocus();

            filterValues = (FilterListContent) data.getSerializableExtra("INTENT_EXCEL_FILTER_VALUES");

            if(filterValues ==null) {
                filterBtn.setImageResource(R.drawable.com_filter_btn);
            }else{
                filterBtn.setImageResource(R.drawable.com_filter_p_btn);
            }
            reloadList();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_table);

        this.appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");

        this.filterField = getIntent().getStringExtra("INTENT_EXCEL_FILTER_FIELD");
        this.filterValue = getIntent().getStringExtra("INTENT_EXCEL_FILTER_VALUE");

        initViews();
        
        // Stops here when the app was not found, since finish has already been called.
        if(!loadAppConfig())
            return;
        
        if(appConfig.isShowAddBtn()){
            createBtn.setVisibility(View.VISIBLE);
        } else {
            createBtn.setVisibility(View.GONE);
        }
        
        if(appConfig.isHideCreator()){
            this.showCreator = false;
        }
        
        // The init panel is used only when config_init exists and its be_changed value is "0". If
        // show returns false, the list loads directly and the helper is dropped so results are not
        // forwarded to it.
        if(appConfig != null && appConfig.getConfig_init() != null && 
                appConfig.getConfig_init().getBe_changed().equals("0"))
        {
            configInitHelper = new InitTableAppPanel(ExcelTableActivity.this, appId, appConfig.getConfig_init().getName(), this);
            boolean show = configInitHelper.show();
            if(!show)
            {
                reloadList();
                configInitHelper = null;
            }
        }else{
            reloadList();
        }
    }

    @Override
    public void onCurrentUserChanged(boolean state) {
    }

    /**
     * Request for one page. buildContent reads the search text and filter state at execution time,
     * not when the task is created.
     */
    public class ExcelPageTask extends NetTask{
        private int page = 1;
        private ExcelAppModuleListContent listContent;
        private FilterListContent filterContent;
        
        public ExcelPageTask(int page) {
            super();
            this.page = page;
        }
        
        @Override
        protected BaseContent buildContent() {
            // A non-empty trimmed search text takes priority: any filter is cleared and its icon
            // reset, so search and filter are never sent together.
            String searchStr = ExcelTableActivity.this.searchEdit != null ? searchEdit.getText().toString().trim() : "";
            if(searchStr != null && !searchStr.equals("")){

                if(filterValues !=null) {
                    filterBtn.setImageResource(R.drawable.com_filter_btn);
                    filterValues = null;
                }

                return GroupApi.searchTableApp(appId, searchEdit.getText().toString().trim(), "",page+"");
            }else{
                String filterStr = "";
                if(filterValues == null) {
                    filterStr = "";
                }else{
                    // The filter is sent as JSON serialized with EmptyValueFilter, or as "" when
                    // there is none. It goes together with the sort field, the sort direction and
                    // the intent's filter field and value.
                    filterStr = JSON.toJSONString(filterValues, new GroupsHelper.EmptyValueFilter(), new SerializerFeature[0]);
                }
                return GroupApi.getTableAppDatas("", "", appId, page+"", sortField, sortDesc,filterField,filterValue,filterStr);
            }
        }
    }
    
    /**
     * Feeds TableFixHeaders, where row -1 is the header row and column -1 is the order-number
     * column. Columns from 0 up map to columnItems, shifted by one when the creator is hidden.
     */
    public class ExcelTableAdapter extends TableAdapter{

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Tapping the current sort field flips the direction; tapping a new field switches to it
         * and keeps the current direction. For example, with field "a" ascending, tapping "a"
         * makes it descending, and then tapping "b" sorts by "b" descending.
         */
        private void onSortClick(String sortField){
            if(ExcelTableActivity.this.loadTask == null){
                if(ExcelTableActivity.this.sortField.equals(sortField))
                    ExcelTableActivity.this.sortDesc = !ExcelTableActivity.this.sortDesc;
                else
                    ExcelTableActivity.this.sortField = sortField;
                
                ExcelTableActivity.this.reloadList();
            }
        }
        
        /**
         * Always inflates a new view instead of reusing convertView. Example with the creator
         * hidden: column 0 reads columnItems[1]. The arrow shows when this column's mapped sort
         * field is the current one, and a tap sorts by that field.
         */
        private View headerView(int row, int column, View convertView, ViewGroup parent){
            
            convertView = getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
            
            int _c = column;
            
            if(!showCreator)
                _c++;
                
            final ShenpiCustomItemContent column_head = columnItems.get(_c);
            
            TextView title = (TextView) convertView.findViewById(R.id.excel_head_title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            title.setText(column_head.getName());
            title.setMaxLines(2);
            
            ImageView sortArrow = (ImageView) convertView.findViewById(R.id.excel_sort_arrow);

            if(ExcelTableActivity.this.sortField.equals(getSortField(column_head.getKey())))
            {
                sortArrow.setVisibility(View.VISIBLE);
                sortArrow.setImageResource(sortDesc?R.drawable.excel_arrow_top:R.drawable.excel_arrow_down);
            }else
            {
                sortArrow.setVisibility(View.GONE);
            }
            
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onSortClick(getSortField(column_head.getKey()));
                }
            });
            
            return convertView;
        }

        /**
         * Header of the creator column. Its arrow shows while sortField is "", and tapping it
         * sorts with the "" key.
         */
        private View firstHeaderView(int row, int column, View convertView, ViewGroup parent){
            
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
            
            TextView textView = (TextView) convertView.findViewById(R.id.excel_head_title);
            textView.setText("提交人\n提交时间");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            ImageView sortArrow = (ImageView) convertView.findViewById(R.id.excel_sort_arrow);
            
            if(ExcelTableActivity.this.sortField.equals(""))
            {
                sortArrow.setVisibility(View.VISIBLE);
                sortArrow.setImageResource(sortDesc?R.drawable.excel_arrow_top:R.drawable.excel_arrow_down);
            }else
            {
                sortArrow.setVisibility(View.GONE);
            }
            
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ExcelTableAdapter.this.onSortClick("");
                }
            });

            return convertView;
        }
        
        /**
         * Tapping a cell opens the editor for pending rows and the detail screen for other rows.
         * The text is chosen in order: the item's non-empty show value, then the row count of a
         * sub-table, then a prompt. The sub-table count applies to type "26" whose type_extra is
         * not "100"; a table of 3 rows gives "3项". The prompt is used when getValueInExcelData
         * flagged the item for display on a non-option column.
         */
        private View bodyView(final int row, int column, View convertView, ViewGroup parent){
            
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_body, parent, false);
            
            int _c = column;
            
            if(!showCreator)
                _c++;
            
            final ExcelAppModuleContent excelRow = excelList.get(row);
            final ShenpiCustomItemContent column_head = columnItems.get(_c);
            
            // A one-element array serves as an out parameter so that getValueInExcelData can also
            // report whether the item should be shown.
            boolean[] isShowItem = new boolean[1];
            final ShenpiCustomItemContent itemValue = excelRow.getValueInExcelData(column_head.getKey(),isShowItem);

            ShenpiCustomItemContent subBlock = null;
            if(itemValue != null){
                subBlock = appConfig.getExcel_app().findSubBlockBySubItemId(itemValue.getKey());
            }

            if(GroupDataService.getInstance().hasPendingItem(appConfig.getShow_id() , excelRow.getId())){
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openCreateExcel(ExcelTableActivity.this, appId, excelRow,false);
                    }
                });
            }else {
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openExcelDetail(ExcelTableActivity.this, appId, excelRow.getId());
                    }
                });
            }

            TextView content = (TextView) convertView.findViewById(R.id.excel_body_content);
            // Colour and text are set on every bind because recycled views may still carry the
            // yellow colour and editor click handler of an earlier prompt cell.
            content.setTextColor(0xff333333);
            content.setMaxLines(2);
            
            
            String text = "";

            if(itemValue != null && !itemValue.getShowValue().equals("")) {
                text = itemValue.getShowValue();
            } else if (subBlock != null && subBlock.getValue() != null && subBlock.getValue().getType().equals("26")
                    && !subBlock.getValue().getType_extra().equals("100")
                    && itemValue != null && itemValue.getValue().getTable() != null) {
                //显示子表格的项数
                text = itemValue.getValue().getTable().size() + "项";
            } else if (!column_head.getIs_option().equals("1") && isShowItem[0] && subBlock.isNeedToShowItem()) {
                content.setTextColor(0xffffce66);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openCreateExcel(ExcelTableActivity.this, appId, excelRow,false);
                    }
                });
                text = "请填写";
            }

            content.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

            // A column of type "28" with no text yet falls back to the column hint, and then to
            // the column's own value.
            if (TextUtils.isEmpty(text) && column_head.getValue() != null
                    && "28".equals(column_head.getValue().getType())) {
                text = column_head.getHint();
                if (TextUtils.isEmpty(text)) {
                    text = column_head.getValue().getValue();
                }
            }
            content.setText(text);

            return convertView;
        }
        
        /**
         * The creator cell shows the user's nickname from local group data, or the row's stored
         * nickname with the "(已离职)" suffix when the user is not found. The date is the creation
         * time formatted with the date4j pattern "MM-DD", a two-digit month and day. A tap always
         * opens the detail screen, pending or not.
         */
        private View firstBodyView(final int row, int column, View convertView, ViewGroup parent){
            
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_first_body, parent, false);

            final ExcelAppModuleContent excelRow = excelList.get(row);

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openExcelDetail(ExcelTableActivity.this, appId, excelRow.getId());
                }
            });

            TextView content = (TextView) convertView.findViewById(R.id.excel_body_content);
            
            GroupUser listItem = GroupDataService.getInstance().getUserById(excelRow.getUser_id());
            
            String userName = "";
            if(listItem != null)
                userName = listItem.getNickname();
            else
                userName = excelRow.getNickname() + "(已离职)";

            content.setText(userName + "\n" + new DateTime(excelRow.getCreated()).format("MM-DD"));
            
            content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            
            return convertView;
        }
        
        /**
         * Row -1 is the top-left corner: blank text, shadow background and no icon. Other rows
         * show a 1-based number, so row 0 shows "1". Pending rows show the icon instead of the
         * number. The background is reset to 0 because recycled views may carry the corner's
         * shadow.
         */
        private View orderNumberView(final int row, int column, View convertView, ViewGroup parent){
            
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_order_number, parent, false);
            
            TextView textView = (TextView) convertView.findViewById(R.id.excel_order_number);
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.order_number_root);

            ImageView icon = (ImageView) convertView.findViewById(R.id.excel_body_img);
            icon.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);

            if(row == -1){
                textView.setText("");
                textView.setVisibility(View.VISIBLE);
                rl.setBackgroundResource(R.drawable.com_topbar_shadow_btn);
                icon.setVisibility(View.INVISIBLE);
                
            }else{
                int _r = row + 1;

                rl.setBackgroundResource(0);

                ExcelAppModuleContent excelRow = excelList.get(row);
                if(GroupDataService.getInstance().hasPendingItem(appConfig.getShow_id() , excelRow.getId())){
                    icon.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                }else{
                    icon.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }

                textView.setText(_r+"");
            }
            
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            
            return convertView;
        }
        
        /**
         * Delegates to the builder for the type from getItemViewType; an unmatched type returns
         * null.
         */
        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            
            View view = null;
            
            int cType = getItemViewType(row, column);
            
            switch (cType) {
            case VIEW_TYPE_FIRST_HEADER:
                view = firstHeaderView(row, column, convertView, parent);
                break;
            case VIEW_TYPE_HEADER:
                view = headerView(row, column, convertView, parent);
                break;
            case VIEW_TYPE_FIRST_BODY:
                view = firstBodyView(row, column, convertView, parent);
                break;
            case VIEW_TYPE_BODY:
                view = bodyView(row, column, convertView, parent);
                break;
            case VIEW_TYPE_ORDER_NUMBER:
                view = orderNumberView(row, column, convertView, parent);
                break;

            default:
                break;
            }
            
            return view;
        }

        /**
         * Excludes the order-number column; hiding the creator removes one column.
         */
        @Override
        public int getColumnCount() {
            if(showCreator)
                return columnItems.size();
            else
                return columnItems.size() - 1;
        }

        @Override
        public int getRowCount() {
            return excelList.size();
        }
        
        /**
         * With the creator shown: (-1,-1) is the order-number corner, (-1,0) the first header and
         * (-1,>0) an ordinary header. For data rows, column -1 is the order number, column 0 the
         * creator cell and other columns body cells. With the creator hidden there are no first
         * types, so every header above column 0 or later is ordinary.
         */
        @Override
        public int getItemViewType(int row, int column) {
            int viewType = VIEW_TYPE_HEADER;
            //用两个标志表示最特殊的2个位置
            if(showCreator)
            {
                if (row == -1 && column == -1) {
                    viewType = VIEW_TYPE_ORDER_NUMBER;
                }else if(row == -1 && column == 0){
                    viewType = VIEW_TYPE_FIRST_HEADER;
                } else if(row != -1) {
                    if (column == -1) {
                        viewType = VIEW_TYPE_ORDER_NUMBER;
                    } else if (column == 0) {
                        viewType = VIEW_TYPE_FIRST_BODY;
                    } else {
                        viewType = VIEW_TYPE_BODY;
                    }
                }
            }else{
                viewType = VIEW_TYPE_HEADER;
                //用两个标志表示最特殊的2个位置
                if (row == -1 && column == -1) {
                    viewType = VIEW_TYPE_ORDER_NUMBER;
                } else if(row != -1) {
                    if (column == -1) {
                        viewType = VIEW_TYPE_ORDER_NUMBER;
                    } else {
                        viewType = VIEW_TYPE_BODY;
                    }
                }
            }

            return viewType;
        }
        
        /**
         * Column -1 is 30dp wide. Other columns share the screen width minus 80dp, divided by the
         * full columnItems size including the placeholder, with an 80dp minimum. For example, a
         * 1080px screen at 3px per dp with 4 columns gives (1080-240)/4 = 210, which is raised to
         * 240.
         */
        @Override
        public int getWidth(int column) {
            int width = 0;

            if(column == -1)
                width = GroupsHelper.dpToPx(30);
            else
            {
                int sWidth = GroupsHelper.getScreenWidth(ExcelTableActivity.this, 0);
                if(columnItems.size() ==0)
                    width = 0;
                else
                {
                    width = (sWidth - GroupsHelper.dpToPx(80)) / columnItems.size();
                    if(width < GroupsHelper.dpToPx(80))
                        width = GroupsHelper.dpToPx(80);
                }
            }
            
            return width;
        }
        
        /**
         * The header row is 40dp tall and data rows are 45dp.
         */
        @Override
        public int getHeight(int row) {
            
            if(row == -1)
                return GroupsHelper.dpToPx(40);
            
            return GroupsHelper.dpToPx(45);
        }

    }
}
