/*
 * Shows today's task list on the cover screen, with header buttons, a connection-state label, a
 * pop-up "new" menu and a job form panel opened from list items. onCreateView builds the views and
 * the SmartCoverAdapter, and it must run before onResume, refreshData or the event handlers,
 * because they all use those views and the adapter. onResume and refreshData start three
 * AsyncTasks: one for the recommended picture, one for the team working count and one for today's
 * check-in status. Each task clears its own field in onPostExecute, so only one of each runs at a
 * time. The check-in task may open a CheckinDialog at most once per day, and its photo callback
 * stores the state that onActivityResult later reads.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.LocationBase;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.adapter.SmartCoverAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.RecommendPicsContent;
import com.jalvenix.content.WorkingCountContent;
import com.jalvenix.custom.AutoAjustSizeTextView;
import com.jalvenix.custom.CheckinDialog;
import com.jalvenix.custom.SmartCoverNewButton;
import com.jalvenix.custom.treeview.ApplicationFormPanel;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.TimeZone;

public class SmartCoverTodayFragment extends TabBaseFragment implements ApplicationFormPanel.PanelListener {

    private SmartCoverActivity coverActivity;
    private View titleView;
    private TextView timeText;

    private SwipeListView swipeListView;
    private SmartCoverAdapter taskAdapter;
    private RelativeLayout emptyRoot,emptyTaskLayout,timeDivider;
    private ImageView titleLineImage;

    private AutoAjustSizeTextView companyNameView;
    private RelativeLayout rightButton, leftButton,settingButtonLayout;
    private TextView networkStateText;
    private ImageView rightIcon, leftIcon;
    private SmartCoverNewButton newButton;
    private ApplicationFormPanel jobTreeView = null;
    /**
     * Created in the instance initializer below, so it already exists when onCreateView passes it
     * to the adapter; selecting a list item opens the job form panel.
     */
    private JobItemListener jobItemListener;
    private CheckinDialog checkinDialog;
    /**
     * Set by the dialog's onPhotoRequested callback, then replaced by fillCheckinItem before the
     * photo check-in screen is launched.
     */
    private CheckinListContent.CheckinItemContent checkinItem;
    /**
     * Upload type passed to onPhotoRequested; onActivityResult gives it to
     * GroupsHelper.saveTempUpload to get the local path of the captured photo.
     */
    private String checkinCode;
    private String pendingCheckinKey;
    private RecommendPicsTask recommendPicsTask;
    private String recommendPicUrl;
    /**
     * Day of the last successful picture fetch; while it equals today, refreshData starts no new
     * RecommendPicsTask.
     */
    private DateTime recommendDate;
    private WorkingCountTask workingCountTask;
    /**
     * Static, so every instance of this fragment shares the last successful working-count response
     * that getWorkingCount returns.
     */
    private static WorkingCountContent workingCountCache;

    private RelativeLayout rootLayout;


    /**
     * Both locations come from the dialog's onPhotoRequested; fillCheckinItem uses forceLocation
     * to set the force flag, and copies coordinates only when both are non-null.
     */
    private LocationBase.LocationContent forceLocation = null;
    private LocationBase.LocationContent checkinLocation = null;

    /**
     * Starts at 0, so the first staleness check always passes: any current time minus 0 exceeds
     * 30000 ms.
     */
    private Long lastRefreshTime = 0L;

    private LayoutInflater layoutInflater;

    /**
     * Non-null while a status request is in flight; loadCheckinStatus starts no second one until
     * onPostExecute clears it.
     */
    private CheckinStatusTask checkinStatusTask = null;

    // pref key holding the date on which the check-in dialog was last shown
    private static String todayCheckDialogKey = "is_today_show_check_dialog";

    {
        jobItemListener = new JobItemListener() {

            @Override
            public void onItemSelected(JobListContent.JobItemContent job) {
                showJobTree(job);
            }
        };

    }

    /**
     * Sets the inherited activity field, which the adapter, the launchers and the dialogs all use
     * as their context.
     */
    public void setActivity(GroupsBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bind(GroupsBaseActivity context,
                     Object compositeObj, int index, TabPagerAdapter adapter) {
        // Only the host, the index and the adapter are kept; compositeObj is ignored.
        super.attachHost(context, index, adapter);
    }

    @Override
    public void refreshData(boolean controllerInvokedSync) {
        if( recommendDate == null || !recommendDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))){
            if( recommendPicsTask  == null){
                recommendPicsTask = new RecommendPicsTask();
                recommendPicsTask.executeOnExecutor(NetTask.executor);
            }
        }

        reloadWorkRecordCountIfStale();
        // Every refresh also clears all notifications posted through GroupNotificationManager.
        GroupNotificationManager.getInstance().cancelAll();
    }

    public boolean isListAtTop() {
        // True when the list has no child views, or when the first adapter position is showing
        // with its top edge exactly at 0; a list scrolled even one pixel returns false.
        return swipeListView.getChildCount() == 0 || (swipeListView.getFirstVisiblePosition() == 0 && swipeListView.getChildAt(0).getTop() == 0);
    }

    @Override
    public void onSubmitted(String jobTemId, Object data) {
        // The panel gives back the job passed to it in showJobTree, so data is expected to be a
        // JobItemContent; the adapter marks that job done with the template id.
        JobListContent.JobItemContent jobItem = (JobListContent.JobItemContent) data;
        taskAdapter.completeJob(jobItem, jobTemId);
    }

    public void refreshTaskList(){
        taskAdapter.refreshWorkBoard();
    }

    public void showJobTree(JobListContent.JobItemContent job) {
        // Only one panel at a time: a call made while a panel is open is ignored until
        // onPanelClosed clears the reference. The panel is attached to the cover layout of the
        // host, which must be a SmartCoverActivity.
        if (jobTreeView == null) {
            jobTreeView = new ApplicationFormPanel(activity, ((SmartCoverActivity) activity).getCoverLayout(),
                    job.getJobDoneTemplateId(), job, this);
            jobTreeView.showPanel(true);
        }
    }

    public boolean hasJobTreeView(){
        return jobTreeView != null;
    }

    @Override
    public void onPanelClosed(boolean rootPanel) {
        // Clearing the reference lets showJobTree open a panel again, and the redraw updates the
        // list after the form closes.
        if (!rootPanel) {
            jobTreeView = null;
            taskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPanelOpened(boolean rootPanel) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While a form panel is open, every result goes to the panel; the check-in branches run
        // only when no panel is open.
        if (jobTreeView != null) {
            jobTreeView.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // This branch needs checkinDialog set by CheckinStatusTask.
            // fillCheckinItem replaces the checkinItem stored by onPhotoRequested.
            if (requestCode == 8
                    && resultCode == Activity.RESULT_OK) {
                // Request 8 returns from the photo capture started through the check-in dialog.
                // The saved file's local path must be non-empty before the dialog is dismissed and
                // the check-in screen is opened with that photo.
                String saveLocalUrl = GroupsHelper.saveTempUpload(checkinCode);
                if (saveLocalUrl != null && !saveLocalUrl.equals("")) {
                    checkinDialog.dismiss();
                    fillCheckinItem();
                    ActivityLauncher.openCheckInWithPhoto(activity,
                            saveLocalUrl, null, checkinItem);
                }
            } else if( requestCode == 77 && resultCode == Activity.RESULT_OK ){
                // Request 77 returns a submitted check-in item in the extra shown. The field is
                // cleared, and a new dialog is opened for that item; its photo callback stores
                // nothing.
                CheckinListContent.CheckinItemContent item = (CheckinListContent.CheckinItemContent)data.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
                checkinDialog = null;
                new CheckinDialog(activity,
                        new CheckinDialog.CheckinListener() {

                            @Override
                            public void onPhotoRequested(String uploadType,
                                                         CheckinListContent.CheckinItemContent checkinItem,
                                                         LocationBase.LocationContent mLocationCtx,
                                                         LocationBase.LocationContent mLocationCache) {
                            }

                            @Override
                            public void onCheckinResult(boolean result) {
                                if (result) {
                                    taskAdapter.notifyDataSetChanged();
                                }
                            }
                        }, item).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        // The layout's root must be a RelativeLayout, since it is cast and kept as rootLayout,
        // whose height the new-button callbacks later change.
        View rootView = inflater.inflate(R.layout.fragment_smart_cover_today,
                container, false);

        titleView = rootView.findViewById(R.id.today_title);
        rootLayout = (RelativeLayout) rootView;
        rootLayout.setBackgroundColor(Color.WHITE);
        timeText = (TextView) rootView.findViewById(R.id.today_time);
        swipeListView = (SwipeListView) rootView
                .findViewById(R.id.today_list);
        bindSearchButton(rootView);

        emptyRoot = (RelativeLayout) rootView.findViewById(R.id.today_empty_root);
        timeDivider = (RelativeLayout) rootView.findViewById(R.id.today_time_divider);
        titleLineImage = (ImageView) rootView.findViewById(R.id.title_line_img);
        // The title underline is always hidden on this screen.
        titleLineImage.setVisibility(View.GONE);

        emptyTaskLayout = (RelativeLayout) rootView.findViewById(R.id.today_empty_task);
        emptyTaskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty placeholder opens the task activity with argument 2.
                ActivityLauncher.openTaskActivity(activity, 2);
            }
        });


        // Although named headView, this layout is added as a list footer, so it stays below the
        // last task.
        View headView = inflater.inflate(R.layout.foot_smart_cover_task, null);
        LinearLayout headRoot = (LinearLayout)headView.findViewById(R.id.foot_root);
        swipeListView.addFooterView(headView);

        taskAdapter = new SmartCoverAdapter(activity, swipeListView,jobItemListener);
        taskAdapter.setHeaderCountListener(new SmartCoverAdapter.OnTaskCountChangedListener() {
            // The adapter reports its task count; with a count of 0 the list and the time divider
            // are hidden and the empty placeholder is shown, and any positive count reverses this.
            @Override
            public void onCountChanged(int count) {
                if(count > 0){
                    swipeListView.setVisibility(View.VISIBLE);
                    emptyRoot.setVisibility(View.GONE);
                    timeDivider.setVisibility(View.VISIBLE);
                }else {
                    swipeListView.setVisibility(View.GONE);
                    emptyRoot.setVisibility(View.VISIBLE);
                    timeDivider.setVisibility(View.GONE);
                }
            }
        });

        taskAdapter.notifyDataSetChanged();
        // The adapter also receives the swipe callbacks. Setting the listener and swipe options
        // after setAdapter keeps the same list instance, so their order does not change the
        // result.
        swipeListView.setSwipeListViewListener(taskAdapter);
        swipeListView.setAdapter(taskAdapter);
        swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
        swipeListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        swipeListView.setSwipeActionRight(3);
        swipeListView.setOffsetLeft(GroupsHelper.getScreenWidth(getActivity().getApplicationContext(),80));
        swipeListView.setOffsetRight(0);
        // An animation time of 0 makes swipes open and close at once.
        swipeListView.setAnimationTime(0);

        companyNameView = (AutoAjustSizeTextView) rootView.findViewById(R.id.user_company_name);

        rightButton = (RelativeLayout) rootView.findViewById(R.id.right_btn);
        rightIcon = (ImageView) rootView.findViewById(R.id.right_icon);
        rightButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right header button toggles the pop-up new-item menu set up in
                // initNewButton.
                newButton.toggle();
            }
        });

        leftButton = (RelativeLayout) rootView.findViewById(R.id.left_btn);

        leftIcon = (ImageView) rootView.findViewById(R.id.left_icon);
        leftButton
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The left header button opens the history feed with an empty string
                        // argument.
                        ActivityLauncher.openHistoryFeed(activity, "");
                    }
                });

        newButton = (SmartCoverNewButton) rootView.findViewById(R.id.smart_cover_new_button);
        initNewButton();

        settingButtonLayout = (RelativeLayout) rootView.findViewById(R.id.click_to_setting_btn);
        settingButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String connectState = GroupDataService.getInstance().connectState;
                // Only in the two failure states does a tap restart the data service sync and ask
                // the host activity to start polling the status; in any other state the tap does
                // nothing.
                if( connectState.equals("SOCKET_CONNECT_FIAL") || connectState.equals("SOCKET_CONNECT_NONE_FAIL")){
                    GroupDataService.getInstance().startSync(false);
                    ((SmartCoverActivity)activity).scheduleStatusPolling(true);
                }
        }});
        networkStateText = (TextView) rootView.findViewById(R.id.network_state_text);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // updateCompanyName checks the user again itself, so this outer check only skips the call.
        if(GroupsBaseActivity.currentUser != null){
            updateCompanyName();
        }
        if(taskAdapter != null){
            taskAdapter.notifyDataSetChanged();
        }

        // Runs on every resume, so the date label follows the current day after the fragment comes
        // back to the foreground.
        timeText.setText(GroupsHelper.getTodayLabel());
        reloadWorkRecordCountIfStale();
        // The working count is fetched on every resume unless a fetch is still running; the result
        // goes only to the static cache.
        if( workingCountTask == null){
            workingCountTask = new WorkingCountTask();
            workingCountTask.execute();
        }
        loadCheckinStatus();
    }


    public void updateCompanyName() {
        if(GroupsBaseActivity.currentUser != null && GroupsBaseActivity.currentUser.getCom_info() != null  && GroupsBaseActivity.currentUser.getCom_info().getCompany_name() != null){
            String network = "";
            String companyName = GroupsBaseActivity.currentUser.getCom_info().getCompany_name();
            companyNameView.setText(companyName);
            String connectState = GroupDataService.getInstance().connectState;

            // The company name gets a narrower max width (195dp instead of 230dp) while a network
            // label is shown beside it. The connecting label appears only when the service also
            // has a sync running; otherwise the label is blank.
            if(connectState.equals("SOCKET_CONNECT_FIAL") || connectState.equals("SOCKET_CONNECT_NONE_FAIL")){
                companyNameView.setMaxWidth(GroupsHelper.dpToPx(195));
                network = "(未连接)";
                networkStateText.setText(network);
            }else if(connectState.equals("SOCKET_CONNECT_START") && GroupDataService.getInstance().isSyncRunning()){
                companyNameView.setMaxWidth(GroupsHelper.dpToPx(195));
                network = "(连接中...)";
                networkStateText.setText(network);
            }else {
                companyNameView.setMaxWidth(GroupsHelper.dpToPx(230));
                network = "";
                networkStateText.setText(network);
            }
        }

    }

    /**
     * The search button starts the host's cover transition, which receives the title height, the
     * root layout and the button itself.
     */
    private void bindSearchButton(View rootView) {
        final View searchButton = rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SmartCoverActivity)activity).animateCoverTransition(titleView.getHeight(), rootLayout, searchButton, true);
            }
        });
    }

    private void initNewButton() {
        newButton.setLayoutInflater(activity);
        newButton.setupAdapter();
        newButton.setListener(new SmartCoverNewButton.ButtonListener() {
            @Override
            public void onShow() {
                // When the menu is shown, the root takes the full screen height minus the status
                // bar.
                int parentHeight = GroupsHelper.getScreenHeight(activity,0) - GroupsHelper.getStatusBarHeight(activity);
                setViewHeight(rootLayout, parentHeight);
            }

            @Override
            public void onHide() {
                // When the menu is hidden, the root is another 50dp shorter than in onShow.
                int parentHeight = GroupsHelper.getScreenHeight(activity,0) - GroupsHelper.getStatusBarHeight(activity) - GroupsHelper.dpToPx(50) ;
                setViewHeight(rootLayout, parentHeight);
            }

            @Override
            public void onItemSelected(ApplicationConfigContent.ApplicationConfigItem config) {
                String appName = config.getName();
                // The type string picks the action: "3" opens an excel form, "6" a custom flow and
                // "1" a web app; any other type, null included, goes to the host's quick-action
                // handler by app name.
                if (config.getType().equals("3")){
                    // excel form
                    ActivityLauncher.openCreateExcel(activity, config.getApp_id(), null, true);
                }else if (config.getType().equals("6")){
                    ActivityLauncher.openCreateCustomFlow(activity, config.getApp_id(), null);
                }else if (config.getType().equals("1")){
                    // web app
                    if(!TextUtils.isEmpty(config.getModule())){
                        String url = "http://oa.workspace.example/mobile/hybrid/" + config.getModule() + "/create";
                        ActivityLauncher.openWebApp(activity, url, config.getName());
                    }else{
                        ActivityLauncher.openWebApp(activity, config.getAppJumpUrl(), appName);
                    }
                }else{
                    SmartCoverActivity.handleQuickAction(activity, appName);
                }
            }
        });
    }

    /**
     * Changes the view's existing layout params in place and sets them again so that a layout pass
     * runs; the view must already have layout params.
     */
    private void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }
    
    public void refreshNewButtonMenu(){
        newButton.collapse();
    }

    /**
     * Returns whether a panel was open to be hidden, so the caller can tell whether this fragment
     * handled the request. The reference is not cleared here; onPanelClosed does that.
     */
    public boolean closeJobTreeView() {
        if (jobTreeView != null) {
            jobTreeView.hidePanel(true);
            return true;
        }

        return false;
    }

    public TextView getTodayTitleView() {
        return taskAdapter.getWorkBoardTimeView();
    }


    /**
     * Returns null until a WorkingCountTask has passed the response check, or when the cached
     * response has no data.
     */
    public static WorkingCountContent.IndexWorkingCountContent getWorkingCount() {
        if (workingCountCache != null && workingCountCache.getData() != null) {
            return workingCountCache.getData();
        }
        return null;
    }

    private void loadCheckinStatus(){
        // Formatted as year-month-day, the same form written to the preference, so both can be
        // compared as plain strings.
        String checkinDate = DateTime.now(TimeZone.getDefault())
                .format("YYYY-MM-DD");

        // The query continues only when isModuleEnabled returns true for this app name; otherwise
        // nothing is fetched.
        if (!GroupDataService.getInstance().isModuleEnabled("考勤"))
            return;

        String isOpenPhotoDialog = AppSettingsStore.getUserCompanyString(todayCheckDialogKey);

        // If the stored date differs from today, for example because the dialog was last shown the
        // day before, the status is fetched; once the dialog is shown, the stored value is today
        // and loading stops for the rest of the day.
        if((isOpenPhotoDialog.equals("")) || !isOpenPhotoDialog.equals(checkinDate)){
            if (checkinStatusTask == null) {
                checkinStatusTask = new CheckinStatusTask(checkinDate);
                checkinStatusTask.execute();
            }
        }
    }

    private void fillCheckinItem() {
        // Builds a new item each time, so any fields the dialog had set are dropped. It reads the
        // current user's id and company, so a user must be logged in.
        checkinItem = new CheckinListContent.CheckinItemContent();
        checkinItem.setType("1");
        checkinItem.setUpload_type("on");
        checkinItem.setUser_id(GroupsBaseActivity.currentUser.getId());
        checkinItem.setCompany_id(GroupsBaseActivity.currentUser.getCom_info().getId());
        // The time uses the device's default zone; in date4j "hh" is the 24-hour hour.
        String checkTime = DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss");
        checkinItem.setTime(checkTime);
        checkinItem.setDevice_name(GroupsHelper.getDeviceModel());
        checkinItem.setDevice_no(GroupsHelper.getAndroidId());

        // Force flag "0" when the dialog gave a forced location and "1" when it did not.
        if(forceLocation != null){
            checkinItem.setIs_force("0");
        }else {
            checkinItem.setIs_force("1");
        }

        if (forceLocation != null && checkinLocation != null){
            checkinItem.setLng(checkinLocation.getLongitude() + "");
            checkinItem.setLat(checkinLocation.getLatitude() + "");
            checkinItem.setLocation(checkinLocation.getAddress());
        }
    }

    public SmartCoverAdapter getTaskAdapter(){
        return taskAdapter;
    }

    /**
     * Types 9, 6 and 5 only redraw the list. Type 0 needs a HashMap and swaps the offline task id
     * for the online id in the adapter; any other type is ignored.
     */
    public void onEventReceived(int type, Object data){
        if (type == 9) {
            taskAdapter.notifyDataSetChanged();
        } else if(type == 0 && data instanceof HashMap){
            HashMap<String, String> map = (HashMap<String, String>)data;
            String oldTaskId = map.get("offlineTaskId");
            String newTaskId = map.get("onlineTaskId");
            if(taskAdapter != null){
                taskAdapter.replaceTaskId(oldTaskId, newTaskId);
            }
        }else if(type == 6){
            taskAdapter.notifyDataSetChanged();
        }else if( type == 5 ){
            taskAdapter.notifyDataSetChanged();
        }
    }
    public interface JobItemListener {
        public void onItemSelected(JobListContent.JobItemContent job);
    }

    private void reloadWorkRecordCountIfStale(){
        // Reloads at most once every 30 * 1000 = 30000 ms, and never while the data service has a
        // sync running. The timestamp is set before the load, so a failed load also waits the full 30
        // s.
        if( System.currentTimeMillis() - lastRefreshTime > 30 * 1000 && !GroupDataService.getInstance().isSyncRunning() ){
            lastRefreshTime = System.currentTimeMillis();
            GroupDataService.getInstance().loadWorkRecordCount();
        }
    }

    /**
     * Runs on the shared NetTask executor rather than AsyncTask's default one; the result is read
     * only on the main thread in onPostExecute.
     */
    public class RecommendPicsTask extends AsyncTask<Void, Void, Void> {

        private RecommendPicsContent recommendPicsResult;

        @Override
        protected Void doInBackground(Void... params) {
            recommendPicsResult = GroupApi
                    .getRecommendPics();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            // Cleared before any check, so refreshData can start a new task even when this
            // response is rejected.
            recommendPicsTask = null;
            if (!GroupsHelper.checkResponse(recommendPicsResult, activity, false))
                return;
            // A response that passes the check but has no data or no android URL leaves both the
            // URL and the date unchanged, so the next refresh fetches again.
            if( recommendPicsResult.getData() == null || recommendPicsResult.getData().getAndroid() == null)
                return;
            recommendPicUrl = recommendPicsResult.getData().getAndroid();
            recommendDate = DateTime.today(TimeZone.getDefault());
        }
    }


    /**
     * Started with plain execute(), so it uses AsyncTask's default executor.
     */
    private class WorkingCountTask extends
            AsyncTask<Object, Object, Object> {
        private WorkingCountContent workingCountResult;

        @Override
        protected Object doInBackground(Object... params) {
            workingCountResult = GroupApi
                    .getTeamWorkingCount();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object data) {
            // Cleared first so the next onResume can start a new task even when this one failed;
            // on failure the previous cache stays.
            workingCountTask = null;
            if (!GroupsHelper.checkResponse(workingCountResult, activity, false))
                return;

            workingCountCache = workingCountResult;
        }
    }


    /**
     * Holds the date it was created with, so the request and the preference write both use that
     * date even if midnight passes while the request is in flight.
     */
    private class CheckinStatusTask extends
            AsyncTask<Object, Object, Object> {
        private CheckinListContent checkinResult;
        private String checkinDate;

        public CheckinStatusTask(String checkinDate) {
            this.checkinDate = checkinDate;
        }

        @Override
        protected Object doInBackground(Object... params) {
            checkinResult = GroupApi.fetchTodayDutyInfo(checkinDate);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object data) {
            checkinStatusTask = null;

            if (!GroupsHelper.checkResponse(checkinResult, activity, false))
                return;

            // The same isModuleEnabled check runs again after the network call, because the result
            // can change while the request is in flight.
            if (!GroupDataService.getInstance().isModuleEnabled("考勤"))
                return;

            // The dialog appears only when the server returns no check-in records for the date,
            // the current time is inside the clock-in window and the adapter still has an
            // unpunched check-in.
            if ((checkinResult.getData() == null || checkinResult.getData().isEmpty())
                    && isInCheckinTime() && taskAdapter.hasUnpunchedCheckin()) {
                checkinDialog = new CheckinDialog(activity, new CheckinDialog.CheckinListener() {
                    @Override
                    public void onPhotoRequested(String uploadType, CheckinListContent.CheckinItemContent checkinItem, LocationBase.LocationContent mLocationCtx, LocationBase.LocationContent mLocationCache) {
                        // These values are kept for onActivityResult: the upload type locates the
                        // captured photo, and the two locations drive fillCheckinItem.
                        checkinCode = uploadType;

                        SmartCoverTodayFragment.this.checkinItem = checkinItem;
                        forceLocation = mLocationCtx;
                        checkinLocation = mLocationCache;
                    }

                    @Override
                    public void onCheckinResult(boolean result) {
                        if( result ){
                            taskAdapter.notifyDataSetChanged();
                        }
                    }
                },null);
                try {
                    // The date is saved only after show() returns. If showing throws, for example
                    // because the window is gone, the exception is caught, nothing is saved and
                    // the next resume tries again.
                    checkinDialog.show();
                    AppSettingsStore.putUserCompanyString(todayCheckDialogKey, checkinDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private boolean isInCheckinTime() {
        // Returns true only when isClockInTime accepts the current 24-hour time.
        String time = DateTime.now(TimeZone.getDefault()).format("hh:mm:ss");
        if( GroupDataService.getInstance().isClockInTime(time)){
            return true;
        }
        return false;
    }
}
