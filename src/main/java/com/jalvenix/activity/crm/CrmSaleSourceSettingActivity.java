/*
 * Edits the ordered list of sale-opportunity sources. The list loads through CrmConfigTask, grows
 * through a footer dialog, shrinks through each row's delete button and is reordered by dragging.
 * Every action reads and writes the one sources list that the adapter shows directly. The done
 * button uploads the list with SubmitSourcesTask. On success it stores the list in
 * GroupDataService and closes the screen after a delay.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.DynamicListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmSaleSourceSettingActivity extends GroupsBaseActivity {
    private LinearLayout titleLeftButton;
    private TextView titleText;
    private LinearLayout titleRightButton;
    private TextView titleRightText;

    private DynamicListView sourceList;
    private SaleSourceAdapter sourceAdapter;
    /**
     * Shared by the adapter, the add dialog, the delete handler, swapItems and the upload. Adding
     * refuses duplicates, so deleting by value removes exactly one row.
     */
    private ArrayList<String> sources = new ArrayList<String>();
    /**
     * Exact, case-sensitive comparison. Because the input is trimmed first, "Web " collides with
     * "Web" but "web" does not.
     */
    private boolean containsSource(String newSource) {
        for (String source : sources) {
            if (source.equals(newSource)) {
                return true;
            }
        }
        return false;
    }

    //添加“新增来源”footer
    private void addAddButton(ListView listView) {
        // The footer row opens a text-entry dialog for a new source. It is added before
        // setAdapter, an order older ListView versions require for footers.
        View footView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_add_item, null);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(CrmSaleSourceSettingActivity.this, "新增销售机会来源");
                View editView = DialogHelper.createTextEntryView(CrmSaleSourceSettingActivity.this);
                dialogBuilder.setView(editView);
                final EditText edit = (EditText)editView.findViewById(R.id.dialog_edit);
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed, then rejected if empty or already present. A
                        // rejected entry still closes the dialog, since the builder's buttons
                        // dismiss it, and the typed text is lost.
                        String newSource = edit.getText().toString().trim();
                        if ("".equals(newSource)) {
                            GroupsHelper.showToast("来源不能为空", 10);
                            return;
                        }
                        if (containsSource(newSource)) {
                            GroupsHelper.showToast("该来源已经存在", 10);
                            return;
                        }
                        sources.add(newSource);
                        sourceAdapter.notifyDataSetChanged();
                    }
                });
                dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialogBuilder.show();
                // Called after show() so the edit box is on screen when it takes focus.
                GroupsHelper.focusAndShowKeyboard(CrmSaleSourceSettingActivity.this, edit);
            }
        });

        listView.addFooterView(footView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_source_setting);

        initViews();
    }

    @Override
    public void onCurrentUserChanged(boolean currentUserChanged) {
    }

    public void initViews() {
        this.titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        this.titleText.setText("销售机会来源");
        titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check blocks a second upload while one is running. onPostExecute clears
                // the field when the upload finishes.
                if (submitTask == null) {
                    submitTask = new SubmitSourcesTask();
                    submitTask.executeOnExecutor(NetTask.executor);
                }
            }
        });
        titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("完成");

        sourceList = (DynamicListView)findViewById(R.id.source_list);
        sourceList.setDragListener(new DynamicListView.DragListener() {
            @Override
            public void onDrop() {
                // Resets the flag that swapItems sets, so each drop starts clean.
                if (sourceAdapter.orderChanged) {
                    sourceAdapter.orderChanged = false;
                }
            }

            @Override
            public Drawable styleHoverCell(Drawable originDrawable) {
                // An alpha of 178 out of 255 draws the dragged cell at about 70% opacity.
                originDrawable.setAlpha(178);
                return originDrawable;
            }
        });
        addAddButton(sourceList);
        sourceAdapter = new SaleSourceAdapter();
        sourceList.setAdapter(sourceAdapter);

        // A successful load replaces the list wholesale. On failure the list stays as it was,
        // empty on first open.
        CrmConfigTask.load(CrmConfigTask.TYPE_SOURCE, new CrmConfigTask.ConfigCallback() {
            @Override
            public void onConfigResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    ArrayList<String> settings = (ArrayList<String>)result;
                    sources.clear();
                    sources.addAll(settings);
                    sourceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Displays sources and swaps entries when DynamicListView reports a drag over another row.
     */
    public class SaleSourceAdapter extends BaseAdapter implements DynamicListView.Swappable, AdapterView.OnItemClickListener{
        public class SaleSourceViewHolder {
            TextView titleText;
            ImageButton deleteButton;
            ImageView moveIcon;
        }

        @Override
        public int getCount() {
            return sources.size();
        }

        @Override
        public Object getItem(int position) {
            return sources.get(position);
        }

        /**
         * Ids come from the string's hashCode, so a row keeps its id as it moves. hasStableIds
         * reports this.
         */
        @Override
        public long getItemId(int position) {
            if (position >= 0 && position < getCount()) {
                return getItem(position).hashCode();
            }
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SaleSourceViewHolder viewHolder;
            View view = null;
            if(null == convertView)
            {
                viewHolder = new SaleSourceViewHolder();
                view = getLayoutInflater().inflate(R.layout.listarray_crm_sale_source_setting, null);
                viewHolder.titleText = (TextView)view.findViewById(R.id.sale_source_title);
                viewHolder.deleteButton = (ImageButton)view.findViewById(R.id.sale_source_delete_btn);
                viewHolder.moveIcon = (ImageView)view.findViewById(R.id.sale_source_move_icon);

                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
                viewHolder = (SaleSourceViewHolder) view.getTag();
            }

            final String title = (String) getItem(position);
            viewHolder.titleText.setText(title);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least one source must remain, so deleting the last one is refused before
                    // any dialog appears.
                    if (sources.size() == 1) {
                        GroupsHelper.showToast("销售机会来源不能为空", 10);
                        return;
                    }

                    final AlertDialog dialog = DialogHelper.createTitledDialog(CrmSaleSourceSettingActivity.this, "确定删除来源\"" + title + "\"?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by value, not position, so the right entry goes even if
                                // the list changed order after the row was bound.
                                sources.remove(title);
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                    dialog.show();
                }
            });
            viewHolder.moveIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press on the move icon starts the drag on the next UI pass. Returning
                    // false lets the touch continue to the list, which then tracks the drag.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sourceList.post(new Runnable() {
                            @Override
                            public void run() {
                                sourceList.startDragging();
                            }
                        });
                    }
                    return false;
                }
            });

            return view;
        }

        /**
         * Set by every valid swap and cleared on drop.
         */
        private boolean orderChanged = false;
        @Override
        public void swapItems(int startPosition, int endPosition) {
            // Both positions must lie inside the list, or nothing changes. Swapping 0 and 2 in [A,
            // B, C] gives [C, B, A].
            if (startPosition >= 0 && startPosition < getCount()
                    && endPosition >= 0 && endPosition < getCount()) {
                String startSource = sources.get(startPosition);
                String endSource = sources.get(endPosition);
                sources.set(startPosition, endSource);
                sources.set(endPosition, startSource);

                orderChanged = true;
            }
        }
    }

    private SubmitSourcesTask submitTask = null;
    public class SubmitSourcesTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private BaseContent result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user cannot act on the screen until the
            // response arrives.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledProgressDialog(CrmSaleSourceSettingActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Sends the current ordered sources with the user's id and token. This runs off the
            // main thread, and the response is kept for onPostExecute.
            result = GroupApi.createSourceConfig(currentUser.getId(), currentUser.getToken(), sources);
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The field is cleared before the result is checked, so the done button can retry
            // after a failure.
            submitTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (GroupsHelper.checkResponse(result, CrmSaleSourceSettingActivity.this, false)) {
                // Only a response accepted by checkResponse updates the stored sources and closes
                // the screen. Otherwise the edits stay on screen.
                GroupDataService.getInstance().setCustomerSources(sources);
                IKanApplication.finishActivityDelayed(CrmSaleSourceSettingActivity.this);
            }
        }
    }
}
