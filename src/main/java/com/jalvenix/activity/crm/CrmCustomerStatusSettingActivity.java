/*
 * Screen for editing the ordered list of customer status names. It loads the current names into
 * statusList through a config task. The user can add a name from a footer dialog, delete one per
 * row, or reorder rows by dragging. Tapping the title bar's right button uploads the whole list.
 * statusList is the one shared data source: the adapter reads it for every row, the add, delete
 * and swap paths change it, and the save task sends it and, once the response is accepted, copies
 * it into GroupDataService before the screen closes.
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
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmCustomerStatusSettingActivity extends GroupsBaseActivity {

    private LinearLayout  titleLeftButton, titleRightButton;

    private TextView      titleLeftText, titleRightText;

    /**
     * Status names in display order; the save task uploads this order, so every drag swap changes
     * what gets saved.
     */
    private ArrayList<String> statusList = new ArrayList<String>();
    private DynamicListView statusListView;
    private CustomerStatusAdapter adapter;
    /**
     * Non-null only while an upload is running, so repeated taps on the right button start one
     * task at a time; onPostExecute clears it so a later tap can try again.
     */
    private CustomerStatusSaveTask saveTask = null;

    /**
     * 查找是否已经存在相同状态
     * @param status 状态名
     * @return 是否已经存在相同状态名
     */
    private boolean containsStatus(String status) {
        // Exact, case-sensitive match, so "Lead" and "lead" are both allowed; the add dialog trims
        // input before calling, so "Lead " matches "Lead".
        for (String item : statusList) {
            if (item.equals(status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run after setContentView, because every view here is looked up by id from that layout.
     */
    private void initViews() {
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("客户状态");
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a running save is ignored instead of starting a second upload of
                // the same list.
                if(saveTask == null) {
                    saveTask = new CustomerStatusSaveTask();
                    saveTask.executeOnExecutor(NetTask.executor);
                }
            }
        });
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("完成");

        statusListView = (DynamicListView)findViewById(R.id.status_list);
        statusListView.setDragListener(new DynamicListView.DragListener() {
            @Override
            public void onDrop() {
                if(adapter.orderChanged) {
                    adapter.orderChanged = false;
                }
            }

            @Override
            public Drawable styleHoverCell(Drawable drawable) {
                // 178 of 255 makes the dragged row about 70% opaque.
                drawable.setAlpha(178);
                return drawable;
            }
        });

        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        addFooterAddItem(statusListView);
        adapter = new CustomerStatusAdapter();
        statusListView.setAdapter(adapter);
        //加载客户状态配置
        CrmConfigTask.load(CrmConfigTask.TYPE_CUSTOMER_STATUS, new CrmConfigTask.ConfigCallback() {
            @Override
            public void onConfigResult(boolean success, Object result) {
                //noinspection unchecked
                if(success) {
                    // Clearing first makes the loaded list the whole content instead of an append;
                    // on failure this callback leaves the list as it was.
                    statusList.clear();
                    // The cast assumes this config type returns an ArrayList of strings.
                    statusList.addAll((ArrayList<String>) result);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Appends an "add" row as the list footer; tapping it opens a text-entry dialog whose
     * confirmed value is validated and then appended to statusList.
     */
    private void addFooterAddItem(ListView list) {
        View view = getLayoutInflater().inflate(
                R.layout.listarray_crm_sale_add_item, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmCustomerStatusSettingActivity.this, "新增客户状态");
                View dialogView = DialogHelper.createTextEntryView(CrmCustomerStatusSettingActivity.this);
                builder.setView(dialogView);
                final EditText input = (EditText) dialogView.findViewById(R.id.dialog_edit);
                input.setHint("状态名称");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: "  " trims to "" and is rejected as empty; "VIP" when "VIP"
                        // already exists is rejected as a duplicate; anything else goes to the end
                        // of the list.
                        String status = input.getText().toString().trim();
                        if (status.equals("")) {
                            GroupsHelper.showToast("状态名称不能为空", 10);
                        } else if (containsStatus(status)) {
                            GroupsHelper.showToast("该状态已经存在", 10);
                        } else {
                            statusList.add(status);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                builder.show();
                // Called after show() so the input is attached to a visible window when it takes
                // focus.
                GroupsHelper.focusAndShowKeyboard(CrmCustomerStatusSettingActivity.this, input);
            }
        });

        list.addFooterView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_customer_status_setting);
        initViews();
    }

    @Override
    public void onCurrentUserChanged(boolean isCurrentUserAvailable) {

    }

    /**
     * 提交状态设置任务
     */
    public class CustomerStatusSaveTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
         * main thread only after doInBackground has returned.
         */
        private BaseContent result;

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the list in its current on-screen order, using the signed-in user's id and
            // token.
            result = GroupApi.createCustomerStatusConfig(currentUser.getId(), currentUser.getToken(), statusList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared before the response is checked, so a failed save leaves the button usable
            // for a retry.
            saveTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only an accepted response updates the local cache and closes the screen; otherwise
            // the screen stays open with the edited list intact.
            if(GroupsHelper.checkResponse(result, CrmCustomerStatusSettingActivity.this, false)) {
                //更新本地缓存
                GroupDataService.getInstance().setContactStatuses(statusList);
                IKanApplication.finishActivityDelayed(CrmCustomerStatusSettingActivity.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = ProgressDialogs.createTitledProgressDialog(
                        CrmCustomerStatusSettingActivity.this, "提交中...");
                // Not cancelable, so the list cannot be edited while the upload is in flight.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * 客户状态列表适配器
     */
    public class CustomerStatusAdapter extends BaseAdapter implements DynamicListView.Swappable, AdapterView.OnItemClickListener {
        /**
         * Set by swapItems when rows actually trade places and reset by the drag listener's
         * onDrop.
         */
        private boolean orderChanged = false;

        /**
         * Called by DynamicListView as a dragged row passes another; with ["A","B","C"],
         * swapItems(2, 1) gives ["A","C","B"]. Positions outside the data, such as the footer at
         * index getCount(), fail the bounds check and are ignored.
         */
        @Override
        public void swapItems(int firstPosition, int secondPosition) {
            //更新显示顺序
            if(firstPosition >= 0 && firstPosition < getCount() &&
                    secondPosition >= 0 && secondPosition < getCount()) {
                String temp = statusList.get(firstPosition);
                statusList.set(firstPosition, statusList.get(secondPosition));
                statusList.set(secondPosition, temp);

                orderChanged = true;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public int getCount() {
            return statusList.size();
        }

        @Override
        public Object getItem(int position) {
            return statusList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the name's hash, so a row keeps its id when it moves; this matches
            // hasStableIds() returning true. Out-of-range positions return 0.
            if (position >= 0 && position < getCount())
                return getItem(position).hashCode();
            return 0;
        }

        /**
         * Caches the row's child views in the view tag so recycled rows skip repeated findViewById
         * calls.
         */
        public class StatusViewHolder {
            TextView titleView;
            ImageButton deleteButton;
            ImageView moveIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            StatusViewHolder holder = null;

            // A null convertView means a fresh row must be inflated; otherwise the recycled row's
            // holder is reused and only its contents are rebound below.
            if (view == null) {
                holder = new StatusViewHolder();
                view = getLayoutInflater().inflate(R.layout.listarray_crm_customer_status_setting, null);
                holder.titleView = (TextView) view.findViewById(R.id.customer_status_title);
                holder.deleteButton = (ImageButton) view.findViewById(R.id.customer_status_delete_btn);
                holder.moveIcon = (ImageView) view.findViewById(R.id.customer_status_move_icon);

                view.setTag(holder);
            } else {
                holder = (StatusViewHolder) view.getTag();
            }

            final String title = (String)getItem(position);
            holder.titleView.setText(title);
            // The listener is set again on every bind because a recycled row may now show a
            // different title, which the final local captures.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least one status must remain, so deleting the last one is refused with a
                    // toast.
                    if (statusList.size() == 1) {
                        GroupsHelper.showToast("客户状态不能为空", 10);
                    } else {
                        DialogHelper.createTitledDialog(CrmCustomerStatusSettingActivity.this,
                                "确定删除状态\"" + title + "\"?")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes by value rather than by position, so the named
                                        // status is still the one removed even if rows were
                                        // dragged while the dialog was open; only the first equal
                                        // entry goes.
                                        statusList.remove(title);
                                        CustomerStatusAdapter.this.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create().show();
                    }
                }
            });

            // Dragging starts only from the move handle: a press there posts startDragging to run
            // after the current touch dispatch.
            holder.moveIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        statusListView.post(new Runnable() {
                            @Override
                            public void run() {
                                statusListView.startDragging();
                            }
                        });
                    }
                    // Returning false leaves the event unconsumed, so the list still receives the
                    // touch sequence that drives the drag.
                    return false;
                }
            });

            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Declares ids stable, which the hash-based getItemId supports because ids follow
            // names rather than positions.
            return true;
        }
    }
}
