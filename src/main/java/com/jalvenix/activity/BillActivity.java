/*
 * Shows a bill as a table with a fixed header row and a fixed left column, drawn by the inner
 * BillTableAdapter from billRows and columnTitles. onCreate reads the bill kind from the launching
 * intent, binds the views, and then calls setupHeaders, which fills the rows and columns and
 * attaches the adapter. Loading runs through BillLoadTask, and the loadTask field doubles as a
 * busy flag: load-more and sort requests are ignored while it is non-null, and onPostExecute
 * clears it. reloadBill cancels any running task, empties the table and starts again from page 1.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CallMeetingTotalBillContent;
import com.jalvenix.content.ExcelAppModuleListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.tableFixHeaders.TableAdapter;
import com.jalvenix.custom.tableFixHeaders.TableFixHeaders;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class BillActivity extends GroupsBaseActivity
{
    /**
     * Keeps a reference to the outer activity so that the inner adapter and the click listeners
     * can use it as the inflater source and the Toast context.
     */
    BillActivity activity = this;
    
    public static final String ACTION_EXCEL_TABLE_NOTIFY = "action.notify.exceltable";
    
    /**
     * Used as the default in onCreate when the intent has no "GlobalDefine.BILL_KIND" extra, and
     * setupHeaders builds the summary table only when the bill kind equals this value.
     */
    public static  int KIND_SUMMARY = 1; // 总简介
    
    public static   int currentBillKind;
    
    private LoadingView loadingView;
    
    private TableFixHeaders tableView;
    
    private LinearLayout titleBackButton; // 标题左边的返回显示
    
    private TextView titleLeftText;  // 标题左边的文字显示
    
    private TextView titleText; // 标题文字显示
    
    /**
     * Set once in onCreate from the intent extra and compared only against KIND_SUMMARY.
     */
    private int currentMode; // 当前应用的账单类型（总简介，局部账单）
    
    /**
     * Holds one entry per body row: getRowCount returns its size, and the body and left-column
     * cells index it by row, so clearing it must be followed by notifyDataSetChanged, as
     * reloadBill does.
     */
    private ArrayList<CallMeetingTotalBillContent> billRows = new ArrayList<CallMeetingTotalBillContent>();
    
    /**
     * Sets both the column count and the header text, so getColumnCount, getWidth and
     * createHeaderView all depend on it being filled before the adapter is used.
     */
    private ArrayList<String> columnTitles = new ArrayList<String>();
    
    /**
     * Non-null only while a load is in flight; onLoadMore and sortBy check it to avoid starting a
     * second task, and it is reset in onPostExecute and in reloadBill.
     */
    private BillActivity.BillLoadTask loadTask;
    
    private BillActivity.BillTableAdapter tableAdapter;
    
    /**
     * onLoadMore requests the page after this one.
     */
    private int currentPage = 1;
    
    private String sortKey = "";
    
    /**
     * Flipped by sortBy when the same key is chosen twice in a row; a new key leaves the direction
     * unchanged.
     */
    private boolean sortDescending = false;
 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_bill);
        // The key is the literal string "GlobalDefine.BILL_KIND" and must match the putExtra key
        // used by the launching screens.
        currentMode = getIntent().getIntExtra("GlobalDefine.BILL_KIND", BillActivity.KIND_SUMMARY);
        // bindViews must run first, because setupHeaders writes into titleText, titleLeftText and
        // tableView, which are only looked up there.
        bindViews();
        setupHeaders();
    }
    
    /**
     * Restarts loading from scratch: it cancels any running task, resets the table, empties
     * billRows, notifies the adapter and then starts page 1.
     */
    private void reloadBill()
    {
        if (loadTask != null)
        {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so loadTask is
            // cleared here by hand; otherwise the busy flag would stay set.
            loadTask.cancel(true);
            loadTask = null;
        }
        tableView.reset();
        billRows.clear();
        
        // Called after clearing billRows so that the table sees a row count of zero and does not
        // ask for rows that no longer exist.
        tableAdapter.notifyDataSetChanged();
        
        loadTask = new BillLoadTask(1);
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Reloads only when request code 83 comes back with RESULT_OK; the branch for result code
        // 62 below applies to any request code.
        if (requestCode == 83 && resultCode == RESULT_OK)
        {
            reloadBill();
        }
        else if (resultCode == 62)
        {
            returnedIntent.getStringExtra("INTENT_EXCEL_ID");
        }
    }

    @Override
    public void onCurrentUserChanged(boolean logout)
    {
        
    }
    
    private void setupHeaders()
    {       
        // In the summary kind it fills the rows and the four column titles and attaches the
        // adapter. Any other kind only sets the title, so no adapter is attached.
        if(currentMode == BillActivity.KIND_SUMMARY)
        {
            titleText.setText("账单");
            
            // Adds 20 default-constructed rows, so the table has rows to draw before any load
            // runs.
            for(int i = 0; i < 20;i++)
            {
                final CallMeetingTotalBillContent content = new CallMeetingTotalBillContent();
                billRows.add(content);
            }
            
            this.columnTitles.add("说明");
            this.columnTitles.add("费用");
            this.columnTitles.add("时长");
            this.columnTitles.add("参会人数");
            // The adapter is attached after columnTitles is filled, because getColumnCount and
            // getWidth read its size.
            tableAdapter = new BillTableAdapter();
            tableView.setAdapter(tableAdapter);
            tableView.setFooterText("合计1000元");
        }
        else
        {
            titleText.setText("详细账单");
        }
        
        // Set in both branches, so the back label is shown whatever the bill kind.
        titleLeftText.setText("返回");
    }

    private void bindViews()
    {
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        tableView = (TableFixHeaders) findViewById(R.id.bill_table);
        
        titleBackButton = (LinearLayout) findViewById(R.id.bill_titlebar_left_btn);
        titleBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BillActivity.this.finish();
            }
        });
        
        titleLeftText = (TextView) findViewById(R.id.bill_titlebar_left_text);
        
        titleText = (TextView) findViewById(R.id.bill_titlebar_middle_text);
        
        // When the table scrolls to its end, it asks for the next page, but only if no task is
        // running; a refresh does nothing.
        tableView.setListener(new TableFixHeaders.TableListener()
        {            
            @Override
            public void onLoadMore()
            {
                if (loadTask == null)
                {
                    loadTask = new BillLoadTask(currentPage + 1);
                    loadTask.execute();
                }
            }
            @Override
            public void onRefresh() 
            {
                
            }
        });
    }

    /**
     * Serves as the fixed width of the left column, as the width reserved for that column when the
     * data columns are sized, and as the minimum width of a data column.
     */
    private static final int COLUMN_MIN_DP = 80;
    
    /**
     * getViewTypeCount returns VIEW_TYPE_COUNT, so every type returned by getItemViewType must
     * stay in 0..3.
     */
    private static final int VIEW_TYPE_CORNER = 0;
    
    private static final int VIEW_TYPE_HEADER = 1;
    
    private static final int VIEW_TYPE_LEFT = 2;
    
    private static final int VIEW_TYPE_CELL = 3;
    
    private static final int VIEW_TYPE_COUNT = 4;
    
    public class BillTableAdapter extends TableAdapter
    {
        /**
         * Does nothing while a load is running. Choosing the same key again flips sortDescending,
         * while a different key replaces sortKey and keeps the current direction; either way the
         * bill reloads from page 1.
         */
        private void sortBy(String key)
        {
            if (loadTask == null)
            {
                if (sortKey.equals(key))
                {
                    sortDescending = !sortDescending;
                }
                else
                {
                    sortKey = key;
                }
                reloadBill();
            }
        }
        
        /**
         * Draws a body cell and reuses convertView when one is supplied. The text size is 16dp if
         * the value's display width fits the number of 18dp units across the column, and 12dp
         * otherwise.
         */
        private View createBodyView(final int row, int column, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.listarray_excel_body,parent, false);
            }
            
            TextView contentView = (TextView) convertView.findViewById(R.id.excel_body_content);
            CallMeetingTotalBillContent content = billRows.get(row);
            
            String columnTitle = columnTitles.get(column);
            // The text comes from the row object by column position, so the order of columnTitles
            // has to match the indexes that getIndex uses.
            String value = content.getIndex(column);
            
            // The listener is set again on every bind because a recycled view may still hold a
            // listener that captured a different row.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                   Toast.makeText(activity, "跳转详情" + row, Toast.LENGTH_SHORT).show();
                }
            });
            
            // The colour is reset on every bind so that a recycled view does not keep a colour set
            // elsewhere.
            contentView.setTextColor(0xFF333333);
            int columnWidth = getWidth(column);
            // For example, a 300px column with dpToPx(18) equal to 54px gives 5 units, so a value
            // whose display width is 6 drops to 12dp.
            int stringCount = columnWidth / GroupsHelper.dpToPx(18);
            
            contentView.setText(value);
            
            if(GroupsHelper.getStringDisplayWidth(value) <= stringCount)
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            else
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            
            return convertView;
        }
        
        /**
         * Draws the fixed left cell for a row. It looks up the launcher through GroupDataService
         * and puts the name over a second line of text, applying the same 16dp or 12dp size rule
         * as the body cells.
         */
        private View createLauncherCell(final int row, final int column, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.listarray_excel_body,parent, false);
            }
            TextView contentView = (TextView) convertView.findViewById(R.id.excel_body_content);
            CallMeetingTotalBillContent content = billRows.get(row);
            GroupInfoContent.GroupUser launcher = GroupDataService.getInstance().getUserById(content.getLauncherId());
            // Shown when getUserById finds no user for the row's launcher id.
            String launcherName = "已删除用户";
            if (launcher != null)
            {
                launcherName = launcher.getNickname();
            }
            
            DateTime date = new DateTime(content.getLaunchDate());
            String cellContent = launcherName + "\n" + "7-5";
            int columnWidth = getWidth(column);
            int stringCount = columnWidth / GroupsHelper.dpToPx(18);
            
            contentView.setText(cellContent);
            if(GroupsHelper.getStringDisplayWidth(cellContent) <= stringCount)
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            else
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                   Toast.makeText(activity, "跳转详情" + row, Toast.LENGTH_SHORT).show();
                   // Unlike body cells, a click on the left cell also tells the table that a row
                   // was clicked.
                   tableView.notifyRowClicked();
                }
            });
            
          return convertView;  
        }
        
        /**
         * Draws the top-left corner cell with a fixed two-line title at 12dp, reusing convertView
         * when one is supplied.
         */
        private View createFirstHeaderView(final int row, final int column, View convertView, ViewGroup parent) 
        {
            if (convertView == null)
            {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.listarray_excel_first_header, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.excel_head_title);
            String currentTitle = "";
            currentTitle = "发起人\n发起时间";
            title.setText(currentTitle);
            
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            
            return convertView;
        }
        
        private View createHeaderView(final int row, final int column, View convertView, ViewGroup parent)
        {
            // Inflates a new view on every call, whether or not convertView is supplied.
            convertView = activity.getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
            final String currentTitle = columnTitles.get(column);
            
            int columnWidth = getWidth(column);
            int stringCount = columnWidth / GroupsHelper.dpToPx(18);
            
            TextView title = (TextView) convertView.findViewById(R.id.excel_head_title);
            
            if(GroupsHelper.getStringDisplayWidth(currentTitle) <= stringCount)
            {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            else
            {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            
            title.setText(currentTitle);
            
            return convertView;
        }
        
        @Override
        public int getRowCount()
        {
            return billRows.size();
        }
        
        @Override
        public View getView(final int row, final int column, View convertView, ViewGroup parent)
        {
            // The view type alone picks the builder, so the split between header, left and body
            // cells is decided entirely in getItemViewType.
            int vt = getItemViewType(row, column);
            
            switch (vt)
            {
                case VIEW_TYPE_CORNER:
                {
                    return createFirstHeaderView(row, column, convertView, parent);
                }
                case VIEW_TYPE_HEADER:
                {
                    return createHeaderView(row, column, convertView, parent);
                }
                case VIEW_TYPE_LEFT:
                {
                    return createLauncherCell(row, column, convertView, parent);
                }
                case VIEW_TYPE_CELL:
                {
                    return createBodyView(row, column, convertView, parent);
                }                
                default:
                {
                    return null;
                }
            }
            
        }
        
        @Override
        public int getHeight(int row)
        {
            // A row of -1 means the header row, which is 40dp tall; body rows are 45dp.
            if (row == -1) return GroupsHelper.dpToPx(40);
            return GroupsHelper.dpToPx(45);
        }
        
        /**
         * A column of -1 is the left column, which is fixed at COLUMN_MIN_DP. Data columns share
         * the screen width left after that column, with COLUMN_MIN_DP as their minimum. For
         * example, with a 1080px screen and 80dp at 240px, (1080-240)/4 = 210 is below 240, so
         * each column is 240px.
         */
        @Override
        public int getWidth(int column)
        {
            if (column != -1)
            {
                int remain = GroupsHelper.getScreenWidth(activity,0);
                int count = columnTitles.size();
                // Returning early with no columns avoids a division by zero.
                if (count == 0)
                {
                    return 0;
                }
                int baseWidth = remain -GroupsHelper.dpToPx(COLUMN_MIN_DP);
                int width = baseWidth / count;
                if (width < GroupsHelper.dpToPx(COLUMN_MIN_DP)) return GroupsHelper.dpToPx(COLUMN_MIN_DP);
                
                return width;
            }
            else
            {
                return GroupsHelper.dpToPx(COLUMN_MIN_DP);
            }
        }
        
        @Override
        public int getColumnCount()
        {
            return columnTitles.size();
        }
        
        /**
         * A row or column of -1 marks the header row or left column, so (-1,-1) is the corner,
         * (-1,c) a header, (r,-1) a left cell and anything else a body cell.
         */
        @Override
        public int getItemViewType(int row, int column)
        {
            int viewType;
            if (row == -1 && column == -1)
            {
                viewType = VIEW_TYPE_CORNER;
            }
            else if (row == -1 && column > -1)
            {
                viewType = VIEW_TYPE_HEADER;
            }
            else if (row > -1 && column == -1)
            {
                viewType = VIEW_TYPE_LEFT;
            }
            else
            {
                viewType = VIEW_TYPE_CELL;
            }
            return viewType;
        }
        
        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }
    }
    
    /**
     * Loads one page of the bill. The page number is chosen by the caller: reloadBill passes 1 and
     * onLoadMore passes currentPage + 1.
     */
    public class BillLoadTask extends AsyncTask<Void, Void, Void>
    {
        private int page = 1;
        
        private ExcelAppModuleListContent excelList;
        
        public BillLoadTask(int page) 
        {
            super();
            
            this.page = page;
        }
        
        @Override
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            
            // Clearing the busy flag here is what lets onLoadMore and sortBy start another task.
            BillActivity.this.loadTask = null;
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            // The first page shows the full-screen loading view; later pages show the table's
            // loading footer instead.
            if (page == 1)
            {                
                BillActivity.this.loadingView.setVisibility(View.VISIBLE);
            }
            else
            {
                BillActivity.this.tableView.showLoadingFooter();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) 
        {
            return null;
        }
        
    }
    
}
