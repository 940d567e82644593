/*
 * Lists application items and lets the user link them to a project or customer, in one of two
 * modes chosen by an intent flag. In select mode the pull-to-refresh listener loads every table
 * app from the server. selectedMap, keyed by app id, marks which apps are linked. Each add or
 * remove tap runs a ConfigAppTask against the server, flips the map on success, and back returns
 * the map's values with result 70. In the other mode the list comes from the intent, and tapping
 * an app opens its table if the cached application config holds it. A result 70 for request 92
 * replaces the list, and back returns the list with result 69.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.AddConfigContent;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddConfigAppActivity extends GroupsBaseActivity {

    /**
     * Backs the adapter in both modes. It is replaced by the server list in select mode, taken
     * from the intent otherwise, and returned by returnOriginal.
     */
    private ArrayList<ApplicationConfigItem> selectedItems = new ArrayList<ApplicationConfigItem>();
    /**
     * Apps already linked when the screen opens; they are copied into selectedMap after each load.
     */
    private ArrayList<ApplicationConfigItem> hasSelectItems = new ArrayList<ApplicationConfigItem>();
    private LinearLayout rightBtn;
    private LinearLayout leftBtn;
    private TextView titleText;
    private TextView subtitleText;
    private PullToRefreshListView listView;
    private ApplicationConfigContent appConfig;
    private ConfigAppAdapter adapter;
    private String projectId;
    /**
     * The presence of an app id means the app is linked. Because it is a HashMap, returnSelected
     * hands back items in hash order, not list order.
     */
    private HashMap<String, ApplicationConfigItem> selectedMap = new HashMap<String, ApplicationConfigItem>();
    private boolean isRootUpdate;
    private boolean isSelect;
    private LinearLayout headerLayout;
    /**
     * Selects which field hasFields must contain, "project" or "customer", and which type code,
     * "11" or "9", goes to getItemTypeString. A missing extra leaves type at -1: getView then
     * leaves configJson empty, and AppClickListener takes the customer branch.
     */
    public static int TYPE_PROJECT = 0;
    public static int TYPE_CUSTOMER = 1;
    private int type;

    private class LoadConfigAppTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AddConfigContent doInBackground(Object[] params) {
            return GroupApi.getSimpleAllTableApps();
        }

        @Override
        protected void onPostExecute(Object result) {
            AddConfigContent tableApp = (AddConfigContent) result;
            // The intent extra may be absent, so the list can still be null here.
            if (selectedItems == null) {
                selectedItems = new ArrayList<ApplicationConfigItem>();
            }
            // Cleared before the response check, so a failed response leaves the list empty.
            selectedItems.clear();
            if (GroupsHelper.checkResponse(tableApp, AddConfigAppActivity.this, false)) {
                if (tableApp != null && tableApp.getData() != null) {
                    selectedItems.addAll(tableApp.getData());
                }
            }
            // Seeding runs only when the load returned items. Because the map is never cleared,
            // toggles made earlier survive a refresh, and a repeated app id keeps the last item
            // put.
            if (hasSelectItems != null && !selectedItems.isEmpty()) {
                for (ApplicationConfigItem item : hasSelectItems) {
                    selectedMap.put(item.getApp_id(), item);
                }
            }

            adapter.notifyDataSetChanged();
            listView.finishRefresh();
            super.onPostExecute(result);
        }

    }

    /**
     * Linear scan of the cached table_app_list by app id. It returns false when the config data or
     * the list is null.
     */
    private boolean hasAppInTable(ApplicationConfigItem item) {
        if (appConfig.getData() == null || appConfig.getData().getTable_app_list() == null) {
            return false;
        }

        boolean isHas = false;
        for (ApplicationConfigItem itemc : appConfig.getData().getTable_app_list()) {
            if (itemc.getApp_id().equals(item.getApp_id()) == true) {
                isHas = true;
                break;
            }
        }
        return isHas;
    }


    /**
     * Same scan as hasAppInTable, but returns the first item whose app id matches, or null.
     */
    private ApplicationConfigItem findTableAppItem(ApplicationConfigItem item) {
        if (appConfig.getData() == null || appConfig.getData().getTable_app_list() == null) {
            return null;
        }

        for (ApplicationConfigItem itemc : appConfig.getData().getTable_app_list()) {
            if (itemc.getApp_id().equals(item.getApp_id()) == true) {
                return itemc;
            }
        }
        return null;
    }

    /**
     * Carries the request arguments, and buildContent picks the server call from action. Any
     * action other than "add" or "delete" yields null content.
     */
    private class ConfigAppTask extends NetTask {
        private String projectId;
        private String appId;
        private String action;
        private int type;

        public ConfigAppTask(String projectId, String appId, String action, int type) {
            this.projectId = projectId;
            this.appId = appId;
            this.action = action;
            this.type = type;
        }

        @Override
        protected BaseContent buildContent() {
            if (action.equals("add")) {
                return GroupApi.addTableApp(this.projectId, appId, this.type);
            } else if (action.equals("delete")) {
                return GroupApi.removeTableApp(this.projectId, appId, this.type);
            }
            return null;
        }
    }

    /**
     * On any result the dialog is closed; on a successful response the item's entry in selectedMap
     * is flipped. That flip is what switches its button between add and remove.
     */
    private void runConfigTask(ConfigAppTask task, final ApplicationConfigItem item) {
        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
                // The submitting dialog opens on start, and onResult closes it whatever the
                // outcome.
                showSubmittingDialog();
            }

            @Override
            public void onResult(BaseContent result) {
                dismissProgressDialog();
                if (GroupsHelper.checkResponse(result, AddConfigAppActivity.this, false)) {
                    toggleSelected(item);
                }
            }
        });
        task.executeTask();
    }

    private void initViews() {

        listView = (PullToRefreshListView) findViewById(R.id.config_app_listview);
        // Outside select mode pulling does nothing. Inside it, each pull reloads the full app
        // list.
        if (isSelect == false) {
            listView.setEnableRefresh(false);
        } else {
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (isSelect == true) {
                        new LoadConfigAppTask().execute();
                    }
                }
            });
        }
        leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelect) {
                    returnSelected();
                } else {
                    returnOriginal();
                }
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("关联应用");

        rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightBtn.setVisibility(View.GONE);

        // initViews runs before initData, so the footer is added before setAdapter, an order that
        // older ListView versions require.
        View footView = View.inflate(topActivity, R.layout.listarray_config_app_footview, null);
        listView.addFooterView(footView);
        // Net effect: the footer shows only when isRootUpdate is true and isSelect is false. In
        // select mode it is first made visible and then hidden again.
        if (isRootUpdate == true || isSelect == true) {
            footView.setVisibility(View.VISIBLE);
        } else {
            footView.setVisibility(View.GONE);
        }

        if (isSelect) {
            footView.setVisibility(View.GONE);
        } else {
            footView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openAddConfigAppWithSelected(topActivity, null, selectedItems, projectId, true, type);
                }
            });
        }
    }

    /**
     * Asks the list to refresh; in select mode this runs the listener that loads the data. The
     * cached application config is then read for the table lookups.
     */
    private void initData() {
        listView.refresh();
        appConfig = GroupDataService.getInstance().getApplicationConfig();
        adapter = new ConfigAppAdapter();
        listView.setAdapter(adapter);
    }

    private class ConfigAppAdapter extends BaseAdapter {

        public ConfigAppAdapter() {

        }

        @Override
        public int getCount() {
            if (selectedItems == null) {
                return 0;
            }
            return selectedItems.size();
        }

        @Override
        public Object getItem(int postion) {

            return selectedItems.get(postion);
        }

        @Override
        public long getItemId(int postion) {

            return postion;

        }

        @Override
        public View getView(int postion, View convertView, final ViewGroup parent) {
            // Standard view-holder reuse: a recycled row keeps its holder in the tag, so
            // findViewById runs only once per inflated row.
            AppItemHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(topActivity, R.layout.activity_config_app_item, null);
                holder = new AppItemHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.config_app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.config_app_name);
                holder.handle = (TextView) convertView.findViewById(R.id.config_app_handle);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.config_app_root);
                convertView.setTag(holder);
            } else {
                holder = (AppItemHolder) convertView.getTag();
            }

            final ApplicationConfigItem item = (ApplicationConfigItem) getItem(postion);

            holder.name.setText(item.getName());

            ImageLoader.getInstance().displayDisk(item.getIcon_url(), holder.icon,
                    DefaultBitmaps.getWebAppDefaultIcon(), topActivity.imageCache);

            // Reset on every bind because recycled rows may still show the button from an earlier
            // item.
            holder.handle.setVisibility(View.GONE);
            if (isSelect == true) {
                // Linked apps whose is_common is "1" get no button. Other linked apps show the
                // remove label, and unlinked apps show the add label. AppClickListener reads this
                // label to choose its action.
                if (selectedMap.containsKey(item.getApp_id()) &&
                        selectedMap.get(item.getApp_id()).getIs_common().equals("1")) {

                } else {
                    holder.handle.setVisibility(View.VISIBLE);
                    if (selectedMap.containsKey(item.getApp_id())) {
                        holder.handle.setText("移除");
                        holder.handle.setBackgroundResource(R.drawable.com_round_btn_cancle);
                        holder.handle.setTextColor(0xff999999);
                    } else {
                        holder.handle.setText("添加");
                        holder.handle.setTextColor(0xff4385f5);
                        holder.handle.setBackgroundResource(R.drawable.com_round_btn_n);
                    }
                }
            }

            if (isSelect == true) {
                // common apps get no click action
                if (selectedMap.containsKey(item.getApp_id()) &&
                        selectedMap.get(item.getApp_id()).getIs_common().equals("1")) {
                    holder.root.setOnClickListener(new GroupsHelper.NoopClickListener());
                } else {
                    holder.root.setOnClickListener(new AppClickListener(holder, item, item.getHas_fields()));
                }
            } else {
                // Outside select mode a tap opens the app's table with a config string built for
                // the screen type. An app missing from the cached table list only shows a
                // no-permission toast.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasAppInTable(item)) {
                            ApplicationConfigItem tableItem = findTableAppItem(item);
                            String configJson = "";
                            if (type == TYPE_PROJECT) {
                                if (tableItem != null) {
                                    configJson = item.getItemTypeString(tableItem, "11");
                                } else {
                                    configJson = item.getItemTypeString(item, "11");
                                }
                            } else if (type == TYPE_CUSTOMER) {
                                if (tableItem != null) {
                                    configJson = item.getItemTypeString(tableItem, "9");
                                } else {
                                    configJson = item.getItemTypeString(item, "9");
                                }
                            }
                            ActivityLauncher.openExcelTable(topActivity, item.getApp_id(),
                                    configJson, projectId);
                        } else {
                            GroupsHelper.showToast("你无权限查看", 10);
                        }
                    }
                });
            }

            return convertView;
        }
    }

    private class AppItemHolder {
        ImageView icon;
        TextView name;
        TextView handle;
        RelativeLayout root;
    }

    /**
     * The action is chosen from the button's label, not from selectedMap, so the label and the map
     * must stay in step through notifyDataSetChanged.
     */
    private class AppClickListener implements View.OnClickListener {
        private ArrayList<String> hasFields;
        private AppItemHolder holder;
        private ApplicationConfigItem item;

        public AppClickListener(AppItemHolder holder, ApplicationConfigItem item, ArrayList<String> hasFields) {
            this.holder = holder;
            this.item = item;
            this.hasFields = hasFields;
        }

        @Override
        public void onClick(View v) {
            // A one-element array lets the dialog's anonymous listener assign the task.
            final ConfigAppTask[] task = new ConfigAppTask[1];

            if (holder.handle.getText().toString().equals("添加")) {
                boolean isBack = false;
                // Example: with type TYPE_PROJECT and no "project" in hasFields, a confirmation
                // dialog appears. Confirming runs the add, and cancelling sends nothing.
                if (AddConfigAppActivity.this.type == TYPE_PROJECT) {
                    if (hasFields.contains("project") == false) {
                        isBack = true;
                    }
                } else {
                    if (hasFields.contains("customer") == false) {
                        isBack = true;
                    }
                }

                if (isBack) {
                    AlertDialog.Builder builder = DialogHelper.createTitledDialog(topActivity,
                            "该应用没有可以关联的字段，确定是否关联?");

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            task[0] = new ConfigAppTask(projectId, item.getApp_id(), "add", type);
                            runConfigTask(task[0], item);
                        }
                    });
                    AlertDialog dia = builder.create();
                    dia.show();
                } else {
                    task[0] = new ConfigAppTask(projectId, item.getApp_id(), "add", type);
                    runConfigTask(task[0], item);
                }
            } else {
                task[0] = new ConfigAppTask(projectId, item.getApp_id(), "delete", type);
                runConfigTask(task[0], item);
            }
        }
    }

    /**
     * Called only after the server confirms. It adds or removes the app id, and the redraw swaps
     * that row's label.
     */
    private void toggleSelected(ApplicationConfigItem item) {
        if (selectedMap.containsKey(item.getApp_id())) {
            selectedMap.remove(item.getApp_id());
        } else {
            selectedMap.put(item.getApp_id(), item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the linked items and returns them under result code 70.
     */
    public void returnSelected() {
        ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        Iterator<Map.Entry<String, ApplicationConfigItem>> itor = selectedMap.entrySet().iterator();
        while (itor.hasNext()) {
            items.add(itor.next().getValue());
        }
        Intent i = new Intent();
        i.putExtra("INTENT_PROJECT_CHOOSE_CONFIG_APP_KEY", items);
        setResult(70, i);
        finish();
    }

    /**
     * Returns the unchanged or replaced list under result code 69.
     */
    public void returnOriginal() {
        Intent i = new Intent();
        i.putExtra("PROJECT_CONFIG_RESULT_TO_DETAIL", selectedItems);
        setResult(69, i);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result 70 answering request 92 is handled. A missing extra leaves the current list
        // untouched.
        if (resultCode == 70) {
            if (requestCode == 92) {
                ArrayList<ApplicationConfigItem> chooseApp = (ArrayList<ApplicationConfigItem>)
                        data.getSerializableExtra("INTENT_PROJECT_CHOOSE_CONFIG_APP_KEY");
                if (selectedItems == null) {
                    selectedItems = new ArrayList<ApplicationConfigItem>();
                }

                if (chooseApp != null) {
                    selectedItems.clear();
                    selectedItems.addAll(chooseApp);
                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_config_app);
        // These extras may be absent, so selectedItems and hasSelectItems can start as null.
        selectedItems = (ArrayList<ApplicationConfigItem>)
                getIntent().getSerializableExtra("INTENT_JOB_CONFIG_APP_ITEM_KEY");
        hasSelectItems = (ArrayList<ApplicationConfigItem>)
                getIntent().getSerializableExtra("INTENT_PROJECT_CONFIG_APP__HAS_SELECT_ITEM_KEY");
        isSelect = getIntent().getBooleanExtra("INTENT_PROJECT_CONFIG_APP_ISSELECT_KEY", false);
        isRootUpdate = getIntent().getBooleanExtra("INTENT_PROJECT_CONFIG_APP_ISROOTUPDATE_KEY", false);

        projectId = getIntent().getStringExtra("INTENT_PROJECT_CONFIG_APP_PROJECTID_KEY");

        this.type = getIntent().getIntExtra("INTENT_PROJECT_CONFIG_APP_TYPE_KEY", -1);

        initViews();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same return path as the title bar's left button. Returning true
        // consumes the key, so the default back handling does not also finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSelect == true) {
                returnSelected();
            } else {
                returnOriginal();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCurrentUserChanged(boolean success) {

    }
}
