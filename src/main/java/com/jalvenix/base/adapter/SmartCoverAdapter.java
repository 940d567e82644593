/*
 * Feeds the home-screen SwipeListView with one flat list that mixes unread feed rows, a work-board
 * row, today's tasks, a later-tasks link and an optional project section, and turns swipes on
 * those rows into task and feed actions. notifyDataSetChanged reloads everything from
 * GroupDataService and UnreadStatus, rebuilds the enabled-module map and the visible projects, and
 * clears the holder map. getCount then caches feedCount and projectCount, which getItem and
 * getItemViewType use to map a flat position onto a section. Each getView variant registers its
 * view holder against the bound item, so onMove and refreshWorkBoard can find the row on screen by
 * its item. onRelease picks an action from the swipe distance and either runs it at once or
 * records it in swipeActions for onDismiss; network results then trigger another full refresh.
 */
package com.jalvenix.base.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.LocalSearch;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.TaskActivity;
import com.jalvenix.activity.fragment.SmartCoverTodayFragment;
import com.jalvenix.activity.fragment.SmartCoverTodayFragment.JobItemListener;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupsHelper.NoopClickListener;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.base.TaskSubmitTask.TaskSubmitListener;
import com.jalvenix.base.UnreadStatus;
import com.jalvenix.base.UnreadStatus.FeedItem;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.content.WorkingCountContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.JobDelayDialog;
import com.jalvenix.custom.JobDelayDialog.OnDelayChangeListener;
import com.jalvenix.custom.ProgressWheel;
import com.jalvenix.custom.RoundProgressBar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.LocationNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ProgressCommentTask;
import com.jalvenix.task.SingleStringNetTask2;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class SmartCoverAdapter extends BaseAdapter implements SwipeListViewListener {

    /**
     * Section labels double as list items: getItem returns these strings for header and footer
     * rows, and the view builders compare against them to pick text and click targets.
     * PROJECT_LABEL is also the key checked in enabledModules for the project module, so the
     * project section's existence and its header share one string.
     */
    private static final String PROJECT_LABEL = "项目";
    private static final String ALL_COLLEAGUES_LABEL = "全部同事";
    private static final String LATER_TASKS_LABEL = "明天及以后的任务";
    private static final String ALL_PROJECTS_LABEL = "全部项目";

    /**
     * Public cache handed to ImageLoader when the current user's avatar is drawn in the resting
     * state of the work-board row, both in getWorkBoardView and in refreshWorkBoard.
     */
    public ImageCache imageLoader = new ImageCache();
    
    /**
     * Row type codes returned by getItemViewType. getViewTypeCount reports VIEW_TYPE_COUNT, which
     * is larger than the largest code, so every value from 0 to 6 is a valid type for the
     * ListView's per-type recycling.
     */
    private static final int VIEW_TYPE_FEED = 1;
    private static final int VIEW_TYPE_TASK = 2;
    private static final int VIEW_TYPE_HEAD = 3;
    private static final int VIEW_TYPE_PROJECT = 4;
    private static final int VIEW_TYPE_WORK_BOARD = 5;
    private static final int VIEW_TYPE_FOOT = 6;
    
    private static final int VIEW_TYPE_COUNT = 7;
    
    /**
     * Values stored in swipeActions by onRelease and acted on in onDismiss; DONE leads to
     * handleJobDone and DELETE to confirmDeleteTask.
     */
    private static final int SWIPE_ACTION_DONE = 1;
    private static final int SWIPE_ACTION_DELETE = 2;
    
    private static final String FEED_LABEL = "动态";
    private static final String TODAY_TASKS_LABEL = "今日待办";
    
    /**
     * Number of feed rows as last read from UnreadStatus in getCount. getItem, getItemViewType,
     * setupFeedView and getHeadView all read this cached value, so positions are consistent only
     * with the most recent getCount call.
     */
    private int feedCount;
    /**
     * Cleared and refilled in place by refreshData rather than replaced, so the field is never
     * null; the position arithmetic in getItem and getItemViewType uses its size directly.
     */
    ArrayList<JobListContent.JobItemContent> todayTasks = new ArrayList<JobListContent.JobItemContent>();
    /**
     * Replaced by refreshData with whatever the service returns, which may be null; getFootView
     * shows a null list as a count of zero.
     */
    private ArrayList<JobListContent.JobItemContent> laterTasks;
    /**
     * All projects from GroupDataService, assigned in notifyDataSetChanged. refreshProjectList
     * filters it into visibleProjects, while the all-projects footer shows the size of this full
     * list.
     */
    private ArrayList<ProjectListContent.ProjectItemContent> projects = new ArrayList<ProjectListContent.ProjectItemContent>();
    /**
     * Needed for its header-view count, because every position the swipe callbacks receive
     * includes the list's own header rows; notifyDataSetChanged also casts it to SwipeListView to
     * close open rows.
     */
    private ListView listView;
    
    /**
     * Holds the action chosen in onRelease for a row, keyed by the header-adjusted adapter
     * position. onDismiss reads and removes the entry for that same position.
     */
    private HashMap<Integer, Integer> swipeActions = new HashMap<Integer, Integer>();
    /**
     * Cast from the constructor argument; used as the context for inflating rows, building dialogs
     * and launching screens, and for its submitting and progress dialog helpers.
     */
    SmartCoverActivity activity;

    /**
     * Current user captured once at construction; used to find the user's own entry among a task's
     * owners and to load the avatar.
     */
    private UserProfile userProfile;

    /**
     * Vertical padding applied above and below each task row: 2 dp converted to pixels once, when
     * the adapter is created.
     */
    private int itemPadding = GroupsHelper.dpToPx(2);
    
    /**
     * Receives the today-task count at the very start of notifyDataSetChanged, before todayTasks
     * is reloaded, so the value it gets is the count from the previous refresh.
     */
    private OnHeaderCountChangedListener countListener = null;
    public interface OnHeaderCountChangedListener {
        public void onCountChanged(int todayTaskCount);
    }

    /**
     * Installs the listener stored in headerCountListener, which receives the full getCount()
     * after each refresh; setCountListener installs the other listener, which receives the
     * today-task count.
     */
    public void setHeaderCountListener(OnTaskCountChangedListener headerCountListener) {
        this.headerCountListener = headerCountListener;
    }

    /**
     * Called last in notifyDataSetChanged with the total row count; null means no notification.
     */
    private OnTaskCountChangedListener headerCountListener = null;
    public interface OnTaskCountChangedListener {
        public void onCountChanged(int taskCount);
    }
    
    /**
     * Stores the listener that notifyDataSetChanged calls first, with the size of todayTasks as it
     * stands before the reload.
     */
    public void setCountListener(OnHeaderCountChangedListener listener) {
        countListener = listener;
    }

    public OnHeaderCountChangedListener getCountListener() {
        return countListener;
    }
    
    /**
     * Receives jobs whose completion needs done feedback; handleJobDone routes them here instead
     * of completing them directly.
     */
    private JobItemListener doneFeedbackHandler = null;

    /**
     * The activity must be a SmartCoverActivity or the cast throws ClassCastException, and
     * listView must be a SwipeListView for notifyDataSetChanged to close open rows.
     * notifyDataSetChanged has to run once before the list asks for rows, because enabledModules
     * is first assigned there.
     */
    public SmartCoverAdapter(GroupsBaseActivity activity, ListView listView, JobItemListener doneHandler) {
        this.activity = (SmartCoverActivity) activity;
        this.listView = listView;
        this.userProfile = SessionManager.getCurrentUser();
        this.doneFeedbackHandler = doneHandler;
    }
    
    /**
     * Maps each view holder to the item it currently shows. A recycled holder overwrites its own
     * entry when rebound, so each holder maps to its latest item; notifyDataSetChanged empties the
     * map before the list rebinds its rows.
     */
    public HashMap<Object, Object> viewHolders = new HashMap<Object, Object>();
    
    /**
     * Every caller in this adapter passes the view holder first and the bound item second, so
     * despite the parameter names the holder is the key and the item the value.
     */
    public void putViewHolder(Object item, Object viewHolder) {
        viewHolders.put(item, viewHolder);
    }
    
    /**
     * Returns the key whose bound value is the given object.
     */
    public Object findPositionByValue(Object value) {
        // Linear scan over all bound holders comparing by identity through isSameObject, so an
        // equal but distinct item does not match. If several holders are bound to the same item,
        // the one the HashMap iterates first is returned. Callers get the holder back and cast it
        // to its concrete type.
        Iterator iter = viewHolders.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object,Object> entry = (Map.Entry)iter.next();
            if(isSameObject(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Identity comparison, not equals: after a reload, items from the new lists only match holders
     * that have been rebound to them.
     */
    public boolean isSameObject(Object first, Object second) {
        return first == second;
    }

    /**
     * Allows left swipes only on task rows. The position still includes the list's own header
     * rows, so the header count is subtracted before getItem; when there is no list view the raw
     * position is used.
     */
    @Override
    public boolean canSwipeLeft(int position) {
        Object item = getItem(listView != null ? position - listView.getHeaderViewsCount() : position);
        if(item != null && item instanceof JobItemContent) return true;
        if(item != null && item instanceof FeedItem) {
            ((FeedItem) item).getType().equals("TYPE_FEED_WORK_BORAD");
        }
        return false;
    }

    /**
     * Left empty, as are the other listener callbacks below that do nothing; row behaviour comes
     * from the canSwipe methods, onMove, onRelease and onDismiss.
     */
    @Override
    public void onStartClose(int position, boolean right) {
    }

    /**
     * Right swipes are allowed on task rows and on every feed row except the work-board feed. List
     * header rows are refused before the header count is subtracted, so getItem never receives a
     * negative position.
     */
    @Override
    public boolean canSwipeRight(int position) {
        // A position inside the ListView's own header rows has no adapter item behind it.
        if(position < listView.getHeaderViewsCount()) return false;
        Object item = getItem(position - listView.getHeaderViewsCount());
        if(item == null) return false;
        if(item instanceof JobItemContent) return true;
        // The work-board feed is refused a right swipe here, while onRelease only uses its left
        // swipe, to stop a running session.
        if(item instanceof FeedItem) return !((FeedItem) item).getType().equals("TYPE_FEED_WORK_BORAD");
        return false;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public boolean onLongPress(int position) {
        return false;
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public boolean handlesRelease(int position) {
        return true;
    }

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
    }

    /**
     * Updates the back views of a row while it is being swiped.
     */
    @Override
    public void onMove(int position, float offset) {
        // Positions inside the list's own header rows have no adapter item, so nothing is drawn
        // for them.
        if(position < listView.getHeaderViewsCount()) return;
        Object item = getItem(position - listView.getHeaderViewsCount());
        if(item == null) return;

        // These offset thresholds match those in onRelease, so the label shown while dragging names
        // the action taken on release. Right past 90 dp sets progress, left past 80 dp starts work,
        // and left past 140 dp postpones.
        if(item instanceof JobItemContent) {
            // Looks up the holder currently bound to this job; a null result means no row is
            // registered for it, and nothing is updated.
            FeedViewHolder vh = (FeedViewHolder) findPositionByValue((JobItemContent) item);
            if(vh == null) return;
            if(offset > 0) { //right
                // Right swipes past 90 dp show the progress value the release would submit, on a
                // background blended by swipeToColor.
                if(offset > GroupsHelper.dpToPx(90)) {
                    // Shows the same rounded percentage that onRelease submits on release.
                    int percent = swipeToPercent(offset);
                    vh.backLeftLayout.setBackgroundColor(swipeToColor(offset));
                    vh.backLeftText.setText(percent + "%");
                    vh.backLeftImage.setVisibility(View.GONE);
                    // Past the threshold the back button follows the finger, staying 80 dp behind
                    // it; at 150 dp of swipe it sits 70 dp in from the left.
                    ViewHelper.setTranslationX(vh.backLeftButton, offset - GroupsHelper.dpToPx(80));
                } else {
                    // Below the threshold a gray hint with a fixed 10 px offset is shown instead
                    // of a percentage, because releasing here does nothing.
                    vh.backLeftLayout.setBackgroundColor(0xff999999);
                    vh.backLeftText.setText("调整进度");
                    vh.backLeftImage.setVisibility(View.GONE);
                    ViewHelper.setTranslationX(vh.backLeftButton, 10.0f);
                }
            } else if(offset < -GroupsHelper.dpToPx(140)) {
                // Beyond 140 dp to the left: red background and the postpone label. The 140 dp
                // test has to come before the 80 dp test, since every offset past 140 dp also
                // passes 80 dp.
                vh.backLayout.setBackgroundColor(0xffdc4437);
                vh.backText.setText("推迟");
                vh.backImage.setVisibility(View.INVISIBLE);
                // The back button starts 100 dp in and slides left by however far the swipe goes
                // past 80 dp; at 120 dp of left swipe it sits at 100 + (-120 + 80) = 60 dp.
                ViewHelper.setTranslationX(vh.backButton, GroupsHelper.dipToPx(activity, 100) + (offset + GroupsHelper.dpToPx(80)));
            } else if(offset < -GroupsHelper.dpToPx(80)) {
                // Between 80 and 140 dp to the left: amber background with the start label, with
                // the button moving the same way as in the postpone state.
                vh.backLayout.setBackgroundColor(0xfff5b400);
                vh.backText.setText("开始");
                vh.backImage.setVisibility(View.INVISIBLE);
                ViewHelper.setTranslationX(vh.backButton, GroupsHelper.dipToPx(activity, 100) + (offset + GroupsHelper.dpToPx(80)));
            } else {
                // Under 80 dp the label already reads start, but on gray, and the button rests at
                // its 100 dp starting place, matching a release that does nothing.
                vh.backLayout.setBackgroundColor(0xff999999);
                vh.backText.setText("开始");
                vh.backImage.setVisibility(View.INVISIBLE);
                ViewHelper.setTranslationX(vh.backButton, GroupsHelper.dipToPx(activity, 100));
            }
        } else if(item instanceof FeedItem) {
            FeedItem feed = (FeedItem) item;
            FeedViewHolder vh = (FeedViewHolder) findPositionByValue(feed);
            if(vh == null) return;
            // Feed rows only change colour on a right swipe: amber past 90 dp, which is the
            // threshold at which onRelease dismisses the feed.
            if(offset > 0) {
                if(offset > GroupsHelper.dpToPx(90)) {
                    vh.backLeftLayout.setBackgroundColor(0xffffbc00);
                } else {
                    vh.backLeftLayout.setBackgroundColor(0xff999999);
                }
            } else if(feed.getType().equals("TYPE_FEED_WORK_BORAD")) {
                // Left swipes only mean something on the work-board feed while a session exists,
                // that is while today's works has a non-empty id; the stop label then turns red
                // past 80 dp, the threshold onRelease uses to stop the session.
                WorksInOneDayContent todayWorks = GroupDataService.getInstance().getTodayWorks();
                if(todayWorks != null && !todayWorks.getId().equals("")) {
                    vh.backText.setText("停止");
                    if(offset < -GroupsHelper.dpToPx(80)) {
                        vh.backLayout.setBackgroundColor(0xffdc4437);
                    } else {
                        vh.backLayout.setBackgroundColor(0xff999999);
                    }
                } else {
                    // With no running session the label is cleared so the swipe shows no action.
                    vh.backText.setText("");
                    vh.backLayout.setBackgroundColor(0xff999999);
                }
            } else {
                // Other feed rows have no left action, so the back label is blank and the
                // background stays gray.
                vh.backText.setText("");
                vh.backLayout.setBackgroundColor(0xff999999);
            }
        }
    }

    /**
     * Runs the action recorded for each dismissed row.
     */
    @Override
    public void onDismiss(int[] reverseSortedPositions) {
        // Each position arrives with list headers included; subtracting the header count gives the
        // same key onRelease stored in swipeActions.
        int position = 0;
        for (int i = 0; i < reverseSortedPositions.length; i++) {
            position = reverseSortedPositions[i] - listView.getHeaderViewsCount();
            Object item = getItem(position);
            // A null item returns from the whole method, so any positions later in the array are
            // not processed.
            if(item == null) return;
            if(item instanceof JobItemContent) {
                JobItemContent job = (JobItemContent) item;
                // Jobs dismissed without a recorded action are left alone; the recorded action is
                // removed after use so a later dismissal at the same position does not replay it.
                if(swipeActions.containsKey(position)) {
                    int action = swipeActions.get(position);
                    if(action == SWIPE_ACTION_DONE) {
                        handleJobDone(job);
                    }else if(action == SWIPE_ACTION_DELETE) {
                        confirmDeleteTask(job);
                    }

                    swipeActions.remove(position);
                }
            }else if(item instanceof FeedItem) {
                // Feed rows only dismiss on a right swipe, so any dismissed feed is hidden and its
                // dismissal persisted through dismissFeedItem.
                FeedItem feed = (FeedItem) item;
                dismissFeedItem(feed);
            }
        }
    }

    /**
     * Decides what a released swipe does with the row.
     */
    @Override
    public void onRelease(int position, float offset, SwipeListView.ReleaseResult swipeResult) {
        // Both flags are cleared first, so every early return below leaves the row in place rather
        // than dismissing it.
        swipeResult.dismiss = false;
        swipeResult.toRight = false;
        if(position < listView.getHeaderViewsCount()) return;
        // From here on, position is the adapter position, the same key onDismiss uses for
        // swipeActions.
        position = position - listView.getHeaderViewsCount();
        Object item = getItem(position);
        if(item == null) return;
        
        if (item instanceof JobItemContent) {
            final JobItemContent job = (JobItemContent) item;
            // Right swipes of 90 dp or less on a task do nothing, matching the gray hint drawn in
            // onMove.
            if(offset > 0) { //right                
                if(offset > GroupsHelper.dpToPx(90)) {
                    // For example, 155 dp of swipe gives swipeToPercent 50, so progress 50 is
                    // submitted, while 250 dp caps at 100 and completes the job.
                    int percent = swipeToPercent(offset);
                    // Only a full 100% swipe completes the task. Jobs that need done feedback go
                    // straight to handleJobDone; others are recorded for onDismiss.
                    if(percent == 100) {
                        // Feedback jobs keep the row in place and go to handleJobDone at once,
                        // which hands them to doneFeedbackHandler.
                        if(job.isJobDoneFeedback()) {
                            swipeResult.dismiss = false;
                            handleJobDone(job);
                        }else {
                            // Other jobs are animated off to the right, and the recorded action
                            // makes onDismiss call handleJobDone for this position once the row is
                            // dismissed.
                            swipeActions.put(position, SWIPE_ACTION_DONE);
                            swipeResult.dismiss = true;
                            swipeResult.toRight = true;
                            swipeResult.animate = true;
                        }
                    } else {
                        // Any value from 0 to 90 is posted as a progress comment for the current
                        // user, with an empty comment text; the row stays in place.
                        ProgressCommentTask task = new ProgressCommentTask(job.getId(), percent + "", "", userProfile.getId());
                        task.setListener(new TaskListener() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResult(BaseContent result) {
                                // On success only the local owner entry gets the new progress and
                                // a toast is shown; the list is not refreshed here. If the current
                                // user is not among the owners nothing changes locally.
                                GroupUser owner = job.findOwner(userProfile.getId());
                                if(GroupsHelper.checkResponse(result, activity, false) && owner != null) {
                                    owner.setProgress(percent + "");
                                    GroupsHelper.showProgressToast(job,owner);
                                }
                            }

                        });
                        task.executeTask();
                        swipeResult.dismiss = false;
                    }
                }
            } else { //left    
                // Left swipes past 140 dp postpone and past 80 dp start the job; shorter left
                // swipes do nothing.
                if(offset < -GroupsHelper.dpToPx(140)) {
                    // Ids starting with "offline" mark jobs not yet created on the server
                    // (completeJob sends such jobs through OfflineTaskSyncTask), so they cannot be
                    // postponed and a notice dialog is shown instead.
                    if (job.getId().startsWith("offline")) {
                        DialogHelper.createTitledDialog(activity, "").setMessage("任务还没有创建").setPositiveButton("知道了", null).show();
                    } else {
                        // Only jobs that pass checkEditRight get the delay dialog, whose callback
                        // toasts and refreshes on success and only toasts on failure; other jobs
                        // get a dialog saying the deadline cannot be changed.
                        if (job.checkEditRight()) {
                            JobDelayDialog dialog = new JobDelayDialog(activity, job, new OnDelayChangeListener() {

                                @Override
                                public void onResult(boolean result) {
                                    if(result) {
                                        GroupsHelper.showToast("操作成功", 10);
                                        SmartCoverAdapter.this.notifyDataSetChanged();
                                    } else {
                                        GroupsHelper.showToast("操作失败", 10);
                                    }
                                }
                                
                            });
                            dialog.show();
                        } else {
                            AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
                            builder.setMessage("这是别人分配给你的任务，你没有权限修改截止日期。").setPositiveButton("知道了", null).show();
                        }
                    }
                } else if(offset < -GroupsHelper.dpToPx(80)) {
                    // Starting work has the same offline-id guard as postponing.
                    if (job.getId().startsWith("offline")) {
                        DialogHelper.createTitledDialog(activity, "").setMessage("任务还没有创建").setPositiveButton("知道了", null).show();
                    } else {
                        // The submitting dialog is shown before requestLocation and dismissed
                        // first thing in onResult, whatever the outcome, so it does not stay open
                        // after a failed request.
                        LocationNetTask task = new LocationNetTask(job.getId(), GroupsHelper.getContentSummary(job));
                        task.setListener(new TaskListener() {
                            @Override
                            public void onStart() {
                                
                            }
                            
                            @Override
                            public void onResult(BaseContent result) {
                                activity.dismissProgressDialog();
                                if(GroupsHelper.checkResponse(result, activity, false)) {
                                    GroupsHelper.showToast("操作成功", 10);
                                    // A successful reply is read as a WorkBoardMyNowContent; its
                                    // work record gets its start time aligned to the server time
                                    // before being stored as today's works, so the work-board row
                                    // shows the new session after the refresh.
                                    WorkBoardMyNowContent data = (WorkBoardMyNowContent)result;
                                    WorksInOneDayContent work = data.getData();
                                    work.refreshStartTime(data.getServer_time());
                                    GroupDataService.getInstance().setTodayWorks(data.getData());
                                    SmartCoverAdapter.this.notifyDataSetChanged();
                                } 
                            }
                        });
                        activity.showSubmittingDialog();
                        task.requestLocation(activity);
                    }
                    // Starting work never dismisses the row, whether or not the job is offline.
                    swipeResult.dismiss = false;
                }
            }
        } else if (item instanceof FeedItem) {
            // A feed row dismisses on a right swipe past 90 dp; onDismiss then calls
            // dismissFeedItem for it.
            if(offset > GroupsHelper.dpToPx(90)) {
                swipeResult.dismiss = true;
                swipeResult.toRight = true;
                swipeResult.animate = true;
            } else if(offset < -GroupsHelper.dpToPx(80)) {
                // Only the work-board feed has a left action; other feeds ignore left releases.
                FeedItem feed = (FeedItem) item;
                if(feed.getType().equals("TYPE_FEED_WORK_BORAD")) {
                    WorksInOneDayContent todayWorks = GroupDataService.getInstance().getTodayWorks();
                    // With no running session there is nothing to stop, and the release ends with
                    // the row in place.
                    if(todayWorks == null || todayWorks.getId().equals("")) return;
                    
                    // Stops the running session by its id, the same request stopWorkTask sends; on
                    // success the list refreshes and the stored session is cleared.
                    NetTask task = new SingleStringNetTask2(todayWorks.getId());
                    task.setListener(new TaskListener() {
                        @Override
                        public void onStart() {
                            activity.showSubmittingDialog();
                        }
                        
                        @Override
                        public void onResult(BaseContent result) {
                            activity.dismissProgressDialog();
                            if(GroupsHelper.checkResponse(result, activity, false)) {
                                GroupsHelper.showToast("操作成功", 10);
                                SmartCoverAdapter.this.notifyDataSetChanged();
                                GroupDataService.getInstance().setTodayWorks(null);
                            } 
                        }
                    });
                    task.executeTask();
                    
                    swipeResult.dismiss = false;
                }
            }
        }
    }

    /**
     * Binds one feed row: picks icon, label text and count for the feed's type, and installs a
     * click handler that opens the matching screen. i is the adapter position, so the row at
     * position feedCount, the last feed row, gets the footer card background and no divider. Type
     * strings are tested before the app-based predicates, and the first match wins.
     */
    private void setupFeedView(final FeedItem feed, final FeedViewHolder vh, final int i) {
        vh.feedText.setSingleLine(false);
        vh.feedText.setEllipsize(null);
        String count = "";
        // Counts above 99 are capped, so 150 unread items show as 99; the capped string is reused
        // by most branches below.
        if (feed.getCount() > 99) {
            count = "99";
        } else {
            count = "" + feed.getCount();
        }
       
        // Visibility, spinner and background are reset on every bind because holders are recycled
        // between feed rows of different types.
        vh.feedCountView.setVisibility(View.VISIBLE);
        vh.feedProgressBar.setVisibility(View.GONE);
        vh.dividerLine.setVisibility(View.VISIBLE);
        vh.feedProgressBar.stopSpinning();
        vh.feedRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
        if(i == feedCount) {
            vh.feedRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_foot);
            vh.dividerLine.setVisibility(View.GONE);
        }
        String text = "";
        // Each branch sets the icon, count and label for one feed type; branches that do not set
        // the count leave whatever the recycled row showed.
        if (feed.getType().equals("公告")) {
            vh.feedCountView.setText(count);
            vh.feedIcon.setImageResource(R.drawable.ic_announcement_feed);
            text = "公告";
        } else if (feed.getType().equals("TYPE_FEED_TASK")) {
            vh.feedCountView.setText(count);
            vh.feedIcon.setImageResource(R.drawable.ic_assignment_feed);
            text = "任务动态";
        } else if (feed.getType().equals("消息")) {
            // Message feeds list group names instead of a fixed label: unread group ids are
            // resolved to names, duplicates skipped, up to three names joined by commas, and a
            // suffix added once a fourth distinct name appears. Ids naming A, A, B, C, D give
            // A,B,C plus the suffix; ids with no known group are skipped.
            ArrayList<String> ids = GroupDataService.getInstance().getUnreadGroupIds();
            if (ids != null) {
                HashMap<String, String> set = new HashMap<String, String>();
                int c = 0;
                for (int x = 0; x < ids.size(); x++) {
                    GroupInfoContent.GroupInfo item = GroupDataService.getInstance().findGroupInfo(ids.get(x));
                    if (item != null) {
                        if (set.containsKey(item.getGroup_name()))
                            continue;
                        if (c == 3) {
                            text = text + "等人";
                            break;
                        }
                        if (!text.equals("")) {
                            text = text + ",";
                        }
                        text = text + item.getGroup_name();
                        c++;
                        set.put(item.getGroup_name(), "");
                    }
                }

                // The count is only set when unread ids exist; with null ids the row keeps its
                // previous count text and an empty label.
                vh.feedCountView.setText(count);
            }
            vh.feedIcon.setImageResource(R.drawable.ic_message_feed);
        } else if (feed.getType().equals("申请")) {
            vh.feedCountView.setText(count);
            vh.feedIcon.setImageResource(R.drawable.ic_application_feed);
            text = "[申请审批]动态";
        } else if (feed.getType().equals("TYPE_FEED_APPLICATION_HANDLE")) {
            vh.feedCountView.setText(count);
            vh.feedIcon.setImageResource(R.drawable.ic_application_feed);
            text = "[申请审批]待处理";
        } else if (feed.getType().equals("TYPE_FEED_CHECKIN")) {
            // The check-in label depends on whether now falls in the clock-in or the clock-out
            // window as GroupDataService decides; outside both the label stays empty.
            DateTime dateTimeValue = DateTime.now(TimeZone.getDefault());
            String currentTime = dateTimeValue.format("hh:mm:ss");
            if (GroupDataService.getInstance().isClockInTime(currentTime)) {
                text = "上班了,请打卡";
            } else {
                if (GroupDataService.getInstance().isClockOutTime(currentTime)) {
                    text = "下班了,请打卡";
                }
            }
            
            // INVISIBLE rather than GONE keeps the count's space, so the label lines up with other
            // feed rows.
            vh.feedCountView.setVisibility(View.INVISIBLE);
            vh.feedIcon.setImageResource(R.drawable.icon_clock_chickin);
        } else if (feed.getType().equals("TYPE_FEED_CUSTOMER")) {
            vh.feedIcon.setImageResource(R.drawable.ic_customer_feed);
            vh.feedCountView.setText(count);
            text = "客户动态";
        } else if (feed.getType().equals("TYPE_FEED_WORK_RECORD")) {
            vh.feedIcon.setImageResource(R.drawable.ic_record_feed);
            vh.feedCountView.setText(count);
            text = "工作记录动态";
        } else if (feed.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
            vh.feedIcon.setImageResource(R.drawable.smart_cover_handover_ico);
            vh.feedCountView.setText(count);
            text = "工作交接动态";
        } else if (feed.getType().equals("工作计划")) {
            vh.feedIcon.setImageResource(R.drawable.ic_record_feed);
            vh.feedCountView.setText(count);
            text = "工作计划动态";
        } else if (feed.getType().equals("TYPE_FEED_PAY_EXPIRE")) {
            vh.feedIcon.setImageResource(R.drawable.smart_cover_message_ico);
            vh.feedCountView.setText(count);
            text = "系统动态";
        } else if (feed.getType().equals("TYPE_FEED_JOIN")) {
            vh.feedIcon.setImageResource(R.drawable.ic_join_feed);
            vh.feedCountView.setText(count);
            text = "申请加入公司";
        } else if (feed.getType().equals("TYPE_FEED_BIRTHDAY")) {
        	// Birthday counts come from the service rather than from the feed; a zero count marks
        	// the feed dismissed while it is being drawn and blanks the count.
        	int birthdayCount = GroupDataService.getInstance().getNearBirthdayCount();
    		
    		if(birthdayCount == 0) {
    		    feed.setDismissed(true);
                vh.feedCountView.setText("");
    		} else {
    		    vh.feedCountView.setText(birthdayCount + "");
    		}
        	
            vh.feedIcon.setImageResource(R.drawable.ic_birthday_feed);
            text = "客户生日提醒";
        } else if (feed.getType().equals("工作记录")) {
            vh.feedIcon.setImageResource(R.drawable.ic_record_feed);
            vh.feedCountView.setText(count);
            text = "新工作记录";
        } else if (feed.getType().equals("TYPE_FEED_DAILY_LOG")) {
            vh.feedIcon.setImageResource(R.drawable.ic_daily_feed);
            vh.feedCountView.setText(count);
            text = "日报动态";
        } else if (feed.getType().equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
            vh.feedIcon.setImageResource(R.drawable.ic_sale_opportunity_feed);
            vh.feedCountView.setText(count);
            text = "销售机会动态";
        } else if (feed.getType().equals("TYPE_FEED_SALE_TARGET")) {
            vh.feedIcon.setImageResource(R.drawable.ic_sale_target_feed);
            vh.feedCountView.setText(count);
            text = "销售目标动态";
        } else if (feed.getType().equals("项目")) {
            vh.feedIcon.setImageResource(R.drawable.ic_project_feed);
            vh.feedCountView.setText(count);
            text = "项目动态";
        } else if (feed.getType().equals("邮箱")) {
            vh.feedIcon.setImageResource(R.drawable.ic_mail_feed);
            vh.feedCountView.setText(count);
            text = "新邮件";
        } else if (feed.isTableFeed()) {
            // App-based feeds look up their app configuration; when none is found the label stays
            // empty and the icon is left as the recycled row had it, while the count is still
            // shown.
            ApplicationConfigItem item = AppSettingsStore.findTableAppByShowId(feed.getAppShowId());
            if(item != null) {
                text = "[" + item.getName() + "] 动态";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            } 
            vh.feedCountView.setText(count);
        } else if (feed.isTablePending()) {
            ApplicationConfigItem item = AppSettingsStore.findTableAppByShowId(feed.getAppShowId());
            if(item != null) {
                text = "[" + item.getName() + "] 待处理";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        } else if (feed.isIflow2Feed()) {
            ApplicationConfigItem item = AppSettingsStore.findIflow2AppByShowId(feed.getIflow2ShowId());
            if(item != null) {
                text = "[" + item.getName() + "] 动态";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        } else if (feed.isIflow2Pending()) {
            ApplicationConfigItem item = AppSettingsStore.findIflow2AppByShowId(feed.getIflow2ShowId());
            if(item != null) {
                text = "[" + item.getName() + "] 待处理";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        } else if (feed.isHybridPending()) {
            ApplicationConfigItem item = AppSettingsStore.findHybridAppByModule(feed.getHybridModule());
            if(item != null) {
                text = "[" + item.getName() + "] 待处理";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        } else if (feed.isHybridFeed()) {
            // Hybrid feeds look up their app by the feed type itself, whereas hybrid pending feeds
            // use getHybridModule.
            ApplicationConfigItem item = AppSettingsStore.findHybridAppByModule(feed.getType());
            if(item != null) {
                text = "[" + item.getName() + "] 动态";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        } else if (feed.isIflowFeed()) {
            ApplicationConfigItem item = AppSettingsStore.findIflowAppByShowId(feed.getIflowShowId());
            if(item != null) {
                text = "[" + item.getName() + "] 动态";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        } else if(feed.isSystemTask()) {
            vh.feedIcon.setImageResource(R.drawable.ic_record_feed);
            vh.feedCountView.setText(count);
            text = "[系统任务] 动态";
        } else if(feed.isSystemTaskLink()) {
            // System task links take their title from the service by feed type instead of a fixed
            // label.
            text = GroupDataService.getInstance().getSystemTaskTitle(feed.getType());
            vh.feedIcon.setImageResource(R.drawable.ic_record_feed);
            vh.feedCountView.setText(count);
        } else if(feed.isIflowPending()) {
            ApplicationConfigItem item = AppSettingsStore.findIflowAppByShowId(feed.getIflowShowId());
            if(item != null) {
                text = "[" + item.getName() + "] 待处理";
                ImageLoader.getInstance().displayDisk(item.getSmartCoverIconUrl(), vh.feedIcon, DefaultBitmaps.getWebAppDefaultIcon(), ImageCache.instance);
            }
            vh.feedCountView.setText(count);
        }else if (feed.getType().equals("TYPE_FEED_FILE")) {
            vh.feedIcon.setImageResource(R.drawable.icon_csp);
            vh.feedCountView.setText(count);
            text = "[拜访演示] 资料更新";
        }
        
        // Every type ends with single-line text truncated at the end.
        vh.feedText.setSingleLine(true);
        vh.feedText.setEllipsize(TextUtils.TruncateAt.END);
        vh.feedText.setText(text);
        // The click handler closes over this feed, so each bind replaces the handler a recycled
        // row had before; it dispatches on the type again, independently of the drawing code
        // above.
        vh.feedRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feed.getType().equals("公告")) {
                    // More than one announcement opens the list; a single one opens its detail,
                    // using the segment taken from the first stored key with the announcement
                    // prefix. With no stored key nothing opens.
                    if (feed.getCount() > 1) {
                        ActivityLauncher.openAnnouncementList(activity);
                    } else {
                        String id = getFirstFeedId(feed);
                        if (!id.equals("")) {
                            id = GroupsHelper.getSegmentFromName(id);
                            ActivityLauncher.openAnnouncementDetail(activity, id);
                                    
                        }
                    }
                } else if (feed.getType().equals("申请")) {
                    ActivityLauncher.openHistoryFeed(activity, "flow");
                } else if (feed.getType().equals("TYPE_FEED_APPLICATION_HANDLE")) {
                    ActivityLauncher.openFlowList(activity, true, false);
                } else if (feed.getType().equals("消息")) {
                    // message feeds open nothing here
                } else if (feed.getType().equals("TYPE_FEED_TASK")) {
                	ActivityLauncher.openHistoryFeed(activity, "task");
                } else if (feed.getType().equals("TYPE_FEED_CHECKIN")) {
                    ActivityLauncher.openCompanyCheckIn(activity);
                } else if (feed.getType().equals("TYPE_FEED_CUSTOMER")) {
                    ActivityLauncher.openHistoryFeed(activity, "customer");
                } else if (feed.getType().equals("TYPE_FEED_WORK_RECORD")) {
                    ActivityLauncher.openHistoryFeed(activity, "workrecord");
                } else if (feed.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
                    ActivityLauncher.openHistoryFeed(activity, "workhandover");
                } else if (feed.getType().equals("工作计划")) {
                    ActivityLauncher.openHistoryFeed(activity, "workplan");
                } else if (feed.getType().equals("TYPE_FEED_PAY_EXPIRE")) {
                    ActivityLauncher.openHistoryFeed(activity, "tuishiben");
                } else if (feed.getType().equals("TYPE_FEED_JOIN")) {
                    ActivityLauncher.openManageJoinOrganization(activity);
                } else if (feed.getType().equals("TYPE_FEED_BIRTHDAY")) {
                    // Opening birthdays also records now as the ignore date and zeroes the count,
                    // then refreshes so the row redraws without a count.
                    ActivityLauncher.openCrmCustomerList(activity, "最近生日");
                    GroupDataService.getInstance().setBirthdayIgnoreDate(GroupsHelper.getCurrentDateTime());
                    feed.setCount(0);
                    SmartCoverAdapter.this.notifyDataSetChanged();
                } else if (feed.getType().equals("工作记录")) {
                	ActivityLauncher.openCrmWorkRecordList(activity, 3, "");
                } else if (feed.getType().equals("TYPE_FEED_DAILY_LOG")) {
                	ActivityLauncher.openHistoryFeed(activity, "dailylog");
                } else if (feed.getType().equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
                	ActivityLauncher.openHistoryFeed(activity, "salechance");
                } else if (feed.getType().equals("TYPE_FEED_SALE_TARGET")) {
                	ActivityLauncher.openHistoryFeed(activity, "salestarget");
                } else if (feed.getType().equals("项目")) {
                    ActivityLauncher.openHistoryFeed(activity, "project");
                }else if (feed.getType().equals("邮箱")) {
                    // Mail opens the default account's inbox through a local search limited to
                    // that folder and account; with no preferences or no default account nothing
                    // happens.
                    Preferences prefs = Preferences.getPreferences(activity);
                    if (prefs != null && prefs.getDefaultAccount() != null) {
                        Account account = prefs.getDefaultAccount();
                        LocalSearch tempSearch = new LocalSearch(account.getInboxFolderName());
                        tempSearch.addAllowedFolder(account.getInboxFolderName());
                        tempSearch.addAccountUuid(account.getUuid());
                        ActivityLauncher.openMailListRefresh(activity, tempSearch, false);
                    }
                } else if (feed.isTableFeed()) {
                    // App-based feeds open only when their app configuration is still found;
                    // otherwise the click does nothing.
                    ApplicationConfigItem item = AppSettingsStore.findTableAppByShowId(feed.getAppShowId());
                    if(item != null) {
                        ActivityLauncher.openHistoryFeed(activity, feed.getType());
                    }
                } else if (feed.isTablePending()) {
                    ApplicationConfigItem item = AppSettingsStore.findTableAppByShowId(feed.getAppShowId());
                    if(item != null) {
                        // Table pending feeds open the table screen for the app id, with empty
                        // extra arguments.
                        ActivityLauncher.openExcelTable(activity, item.getApp_id(), "", "");
                    }
                } else if (feed.isIflow2Feed()) {
                    ApplicationConfigItem item = AppSettingsStore.findIflow2AppByShowId(feed.getIflow2ShowId());
                    if(item != null) {
                        ActivityLauncher.openHistoryFeed(activity, feed.getType());
                    }
                } else if (feed.isHybridPending()) {
                    // Hybrid pending feeds open a web list page whose path is built from the
                    // module name, titled with the app name.
                    String module = feed.getHybridModule();
                    ApplicationConfigItem item = AppSettingsStore.findHybridAppByModule(module);
                    if(item != null) {
                        String url = "http://oa.company.example/mobile/hybrid/" + module + "/list";
                        ActivityLauncher.openWebAppChat(activity, url, item.getName(), "hybrid", false);
                    }
                } else if (feed.isHybridFeed()) {
                    ApplicationConfigItem item = AppSettingsStore.findHybridAppByModule(feed.getType());
                    if(item != null) {
                        ActivityLauncher.openHistoryFeed(activity, feed.getType());
                    }
                } else if (feed.isIflowFeed()) {
                    ApplicationConfigItem item = AppSettingsStore.findIflowAppByShowId(feed.getIflowShowId());
                    if(item != null) {
                        ActivityLauncher.openHistoryFeed(activity, feed.getType());
                    }
                } else if(feed.isSystemTaskLink()) {
                    // The system task page path is the feed type with GlobalDefine.systemPrefix
                    // removed.
                    String url = "https://www.vendor.example/systemtask/" + feed.getType().replace(GlobalDefine.systemPrefix, "");
                    ActivityLauncher.openWebApp(activity, url, "工作日志");
                }else if(feed.isSystemTask()) {
                    ActivityLauncher.openHistoryFeed(activity, GlobalDefine.systemName);
                } else if (feed.isIflow2Pending()) {
                    ApplicationConfigItem item = AppSettingsStore.findIflow2AppByShowId(feed.getIflow2ShowId());
                    if(item != null) {
                        // The page path is built from the app id, the user id and the session
                        // token, and opened with the app id attached.
                        String url = "https://oa.company.example/mobile/createApp/list/" + item.getApp_id() + "/" + SessionManager.getUserId() + "/" + SessionManager.getJwt();
                        ActivityLauncher.openWebAppWithAppId(activity, url, item.getName(), "7", item.getApp_id(), true);
                    }
                }else if(feed.isIflowPending()) {
                    ApplicationConfigItem item = AppSettingsStore.findIflowAppByShowId(feed.getIflowShowId());
                    if(item != null) {
                        ActivityLauncher.openCustomFlowList(activity, item.getApp_id());
                    }
                }else if (feed.getType().equals("TYPE_FEED_FILE")) {
                    // Before opening the files screen, the newest file modification stamp is
                    // written into the stored group list as its last-modified stamp and saved back
                    // to the service.
                    VisitFileGroupListContent demoList = GroupDataService.getInstance().getVisitFileGroupList();
                    if(demoList != null) {
                        String timeStamp = demoList.getLatelyFileModifyDate(false);
                        demoList.setLast_modified_stamp(timeStamp);
                        GroupDataService.getInstance().setVisitFileGroup(demoList);
                    }
                    
                    VisitFileGroupContent group = GroupDataService.getInstance().getCrmFolder();
                    if(group != null) {
                        // Launched from GroupsBaseActivity.topActivity rather than this adapter's
                        // activity, and only when the service has a folder for it.
                        ActivityLauncher.openVisitDemonstration(GroupsBaseActivity.topActivity, group.getId());
                    }
                } else if (feed.getType().equals("TYPE_FEED_WORK_BORAD")) {
                    WorksInOneDayContent work = GroupDataService.getInstance().getTodayWorks();
                    // A live, unexpired session opens the work-time board; otherwise the approval
                    // list opens.
                    if(work != null && !work.isExpire()) {
                        ActivityLauncher.openWorkTimeCountBoard(activity, -1);
                    } else {
                        openApprovalList();
                    }
                }
            }
        });
    }
    
    /**
     * Opens the related-application chooser with a value object of type "13" and an empty extra
     * argument; used whenever the work board has no live session.
     */
    private void openApprovalList() {
        ShenpiCustomValueContent data = new ShenpiCustomValueContent();
        data.setType("13");
        ActivityLauncher.openApplicationChooseRelatedWithComponent(activity, data, "");
    }
    
    /**
     * Maps a feed type to a key prefix stored in GroupDataService and returns the first key with
     * that prefix, or an empty string when the type has no prefix or no key exists. The click
     * handler in setupFeedView uses it for single announcements.
     */
    private String getFirstFeedId(FeedItem feed) {
        ArrayList<String> ids = null;
        if (feed.getType().equals("TYPE_FEED_TASK")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("task");
        } else if (feed.getType().equals("TYPE_FEED_CUSTOMER")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("customer");
        } else if (feed.getType().equals("TYPE_FEED_WORK_RECORD")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("workrecord");
        } else if (feed.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("workhandover");
        } else if (feed.getType().equals("TYPE_FEED_DAILY_LOG")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("dailylog");
        } else if (feed.getType().equals("公告")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("an");
        } else if (feed.getType().equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("salechance");
        }else if (feed.getType().equals("TYPE_FEED_SALE_TARGET")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("salestarget");
        }else if (feed.getType().equals("项目")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("project");
        }else if (feed.getType().equals("工作计划")) {
            ids = GroupDataService.getInstance().getKeysWithPrefix("workplan");
        }
        if (ids != null && !ids.isEmpty()) {
        	return ids.get(0);
        }
        
        return "";
    }
    
    /**
     * Maps a right swipe distance to a progress value in steps of 10.
     */
    public static int swipeToPercent(float offset) {
        // The result is linear from 90 dp (0) to 220 dp (100), computed in pixels. For 155 dp: 65
        // * 100 / 130 = 50. For 200 dp: 110 * 100 / 130 = 84.6, cast to 84, then 84 / 10 * 10 =
        // 80. Anything past 220 dp is capped at 100. Callers only pass offsets above 90 dp.
        int percent = (int) ((offset - GroupsHelper.dpToPx(90)) * 100.0f / (GroupsHelper.dpToPx(220) - GroupsHelper.dpToPx(90)));
        percent = Math.min(100, percent);
        percent = percent / 10 * 10;
        return percent;
    }
    
    /**
     * Blends the swipe background from green to blue with the swipe distance.
     */
    public static int swipeToColor(float offset) {
        int width = GroupsHelper.dpToPx(220) - GroupsHelper.dpToPx(90);
        // Fraction of the 90 to 220 dp span, clamped to 0..1, so short swipes keep the start
        // colour and long ones the end colour.
        float percent =  Math.max(0, Math.min(1, (offset  - GroupsHelper.dpToPx(90)) / width));
        int start = 0xff96D757;
        int end = 0xff4183F1;
        int a = 0xff;
        // Each channel is interpolated separately and truncated. At 155 dp (fraction 0.5) red is
        // (150 + 65) / 2 = 107, green (215 + 131) / 2 = 173 and blue (87 + 241) / 2 = 164, giving
        // 0xff6BADA4.
        int r = (int) ((1 - percent) * (start >> 16 & 0xff) + percent * (end >> 16 & 0xff));
        int g = (int) ((1 - percent) * (start >> 8 & 0xff) + percent * (end >> 8 & 0xff));
        int b = (int) ((1 - percent) * (start & 0xff) + percent * (end & 0xff));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Reloads the task lists and the working count from their sources; called only from
     * notifyDataSetChanged.
     */
    private void refreshData() {
        // todayTasks is cleared and refilled so the field keeps the same list object; a null
        // source leaves it empty.
        todayTasks.clear();
        ArrayList<JobItemContent> src = GroupDataService.getInstance().getTodayJobs();
        if (src != null) {
            todayTasks.addAll(src);
        }
        
       laterTasks = GroupDataService.getInstance().getLaterJobs();
       // The working count comes from SmartCoverTodayFragment and may be null; the work-board
       // texts show 0 in that case.
       workingCountContent = SmartCoverTodayFragment.getWorkingCount();
    }

    @Override
    public int getCount() {
        // getCount is where feedCount and projectCount are refreshed, so getItem and
        // getItemViewType see the values from the latest getCount call. enabledModules is only
        // assigned in notifyDataSetChanged, which therefore has to run before the list first asks
        // for its count.
        feedCount = UnreadStatus.getFeedCount();
        // Covers feed rows, the feed label, today's label, today's tasks and the later-tasks
        // footer: this + 1 and the + 2 at the end together count the three label rows.
        int count = feedCount + todayTasks.size() + 1;
        if(enabledModules.containsKey(PROJECT_LABEL)) {
            // The project section adds its visible projects plus a header and an all-projects
            // footer. With 2 feeds, 1 task and 2 visible projects the total is 2 + 1 + 1 + 2 + 2 +
            // 2 = 10 rows.
            projectCount = visibleProjects.size();
            count = count + projectCount + 1 + 1;
        }
        
        return count + 2 ;
    }

    /**
     * Maps a flat position onto the sections in order: feed label and feeds, today label, today's
     * tasks, later-tasks label, then, with the project module on, project label, visible projects
     * and all-projects label. With 2 feeds, 1 task and 2 projects, positions 0 to 9 give label,
     * feed, feed, today label, task, later label, project label, project, project, all-projects
     * label. Positions past the last section return null.
     */
    @Override
    public Object getItem(int position) {
        // With the work board on, the first feed is placed above the feed label and the remaining
        // feeds follow it; the section still spans feedCount + 1 positions, so the mapping below
        // is unchanged.
        if(enabledModules.containsKey("工作板")) {
            if (position == 0) {
                return UnreadStatus.getFeedItem(position);
            } else if (position == 1) {
                return FEED_LABEL;
            } else {
                if (position - 1 < feedCount) {
                    return UnreadStatus.getFeedItem(position - 1);
                }
            }
        } else {
            // Without the work board the feed label comes first and feed n sits at position n + 1.
            if (position == 0) {
                return FEED_LABEL;
            } else {
                int delta = position - 1;
                if(delta < feedCount) {
                    return UnreadStatus.getFeedItem(delta); 
                }
            }
        }
        
        // delta is the offset past the feed section; 0 is today's label.
        int delta = position - feedCount - 1;
        if(delta == 0) {
            return TODAY_TASKS_LABEL;
        }
        
        delta = delta - 1;
        // With no tasks the later-tasks label comes right after today's label.
        if(todayTasks.size() == 0) {
            if(delta == todayTasks.size()) {
                return LATER_TASKS_LABEL;
            }
            delta = delta - todayTasks.size();
        } else {
            if(delta < todayTasks.size()) {
                return todayTasks.get(delta);
            }   
            
            if(delta == todayTasks.size()) {
                return LATER_TASKS_LABEL;
            }
            delta = delta - todayTasks.size();
        }
        
        // Steps past the later-tasks label to the start of the project section.
        delta = delta - 1;
        if(enabledModules.containsKey(PROJECT_LABEL)) {
            int projects = projectCount;
            // An empty project section still shows its label followed by the all-projects footer.
            if(projects == 0) {
                if(delta == 0) {
                    return PROJECT_LABEL;
                }
                
                return ALL_PROJECTS_LABEL;
            }
            
            if(delta == 0) {
                return PROJECT_LABEL;
            }
            
            delta = delta -1;
            // Visible projects are indexed from the row after the project label; the row after the
            // last one is the footer.
            if(delta < projects) {
                return visibleProjects.get(delta);
            }
            
            return ALL_PROJECTS_LABEL;
        }
        
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are not used; every row reports 0.
        return 0;
    }
    
    /**
     * Builds a throwaway check-in feed and asks it for its count; true only when, after counting,
     * the probe is not dismissed and the count is positive.
     */
    public boolean hasUnpunchedCheckin() {
        FeedItem feed = new FeedItem();
        feed.setDismissed(false);
        feed.setType("TYPE_FEED_CHECKIN");
        feed.setCount(feed.calculateCount());
        return !feed.isDismissed() && feed.getCount() > 0;
    }
    
    /**
     * Mirrors the section layout of getItem: feed-section positions are typed by their item,
     * today's label is a head, tasks are task rows, the later label is a foot, and the project
     * section is head, project rows, foot. It has to stay in step with getItem and getCount,
     * because getView and the row builders cast the item and the recycled holder according to this
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        
        // In the feed section a String item is the feed label, the work-board feed gets its own
        // type, and every other feed is a feed row.
        if (position < feedCount + 1) {
            if(getItem(position) instanceof FeedItem) {
                FeedItem feed = (FeedItem) getItem(position);
                if(feed.getType().equals("TYPE_FEED_WORK_BORAD")) return VIEW_TYPE_WORK_BOARD;
            }
            
            if(getItem(position) instanceof String) {
                return VIEW_TYPE_HEAD;
            }
            
            return VIEW_TYPE_FEED;
        }
        
        int delta = 0;
        // With no tasks the later label sits at feedCount + 2 and the project section starts at
        // feedCount + 3; with tasks both move down by the task count. With 2 feeds and 1 task the
        // project header is at 2 + 2 + 1 + 1 = 6.
        if(todayTasks.size() == 0) {
            delta = feedCount + 2;
            if(position - (feedCount + 1) == 0) return VIEW_TYPE_HEAD;
            else if(position - delta == 0) return VIEW_TYPE_FOOT;
            delta = delta + 1;
        } else {
            if(position - (feedCount + 1) == 0) return VIEW_TYPE_HEAD;
            if(position - (feedCount + 2) < todayTasks.size()) return VIEW_TYPE_TASK;
            if(position - (feedCount + 2) == todayTasks.size()) {
                return VIEW_TYPE_FOOT;
            }
            delta = feedCount + 2 + todayTasks.size() + 1;
        }
        
        // Matches the project branch of getItem: header, then projectCount project rows, then the
        // footer, or just header and footer when there are none.
        if(enabledModules.containsKey(PROJECT_LABEL)) {
            int projects = projectCount;
            if(projects == 0) {
                if(position - delta == 0) {
                    return VIEW_TYPE_HEAD;
                }
                
                return VIEW_TYPE_FOOT;
            }
            
            if(position - delta == 0) {
                return VIEW_TYPE_HEAD;
            }
            
            if(position - delta - 1 < projects) {
                return VIEW_TYPE_PROJECT;
            }
            
            return VIEW_TYPE_FOOT;
        }
        
        return 0;
    }
    
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each builder inflates its layout on first use and reuses its holder through the view tag
        // afterwards; the ListView only hands back a convertView of the same type, so the tag
        // casts in the builders line up.
        int type = getItemViewType(position);
        
        if(type == VIEW_TYPE_TASK) return getTaskView(position,convertView, 0);
        else if(type == VIEW_TYPE_FEED) return getFeedView(position,convertView);
        else if(type == VIEW_TYPE_HEAD) return getHeadView(position,convertView);
        else if(type == VIEW_TYPE_PROJECT) return getProjectView(position, convertView);
        else if(type == VIEW_TYPE_WORK_BOARD) return getWorkBoardView(position, convertView);
        else if(type == VIEW_TYPE_FOOT) return getFootView(position , convertView);
        
        return null;
    }

    /**
     * Full refresh, where the order matters. Feeds and tasks are reloaded before super so the
     * ListView re-queries against new data; open swipe rows are closed and the holder map emptied
     * because all rows are rebound; enabledModules is rebuilt before super since getCount reads
     * it. headerCountListener runs last, and its getCount call also refreshes feedCount and
     * projectCount.
     */
    @Override
    public void notifyDataSetChanged() {
        if (countListener != null) {
            countListener.onCountChanged(todayTasks.size());
        }
        Log.i("smartdebug", "1");
        UnreadStatus.refreshFeeds();
        refreshData();
        ((SwipeListView) listView).closeOpenedItems();
        viewHolders.clear();
        // Projects are loaded before refreshProjectList, which filters this list into
        // visibleProjects.
        projects = GroupDataService.getInstance().getProjects();
        refreshProjectList();
        // A new map is built on every refresh, so a module switched off since the last refresh
        // drops out.
        enabledModules = new HashMap<String, String>();
        if (GroupDataService.getInstance().isModuleEnabled("项目")) {
            enabledModules.put("项目", "项目");
        }
        if (GroupDataService.getInstance().isModuleEnabled("考勤")) {
            enabledModules.put("考勤", "考勤");
        }
        if (GroupDataService.getInstance().isModuleEnabled("工作板")) {
            enabledModules.put("工作板", "工作板");
        }
        super.notifyDataSetChanged();
        if (headerCountListener != null) {
            headerCountListener.onCountChanged(getCount());
        }
    }
    
    /**
     * False when the current user is not an owner of the task or has already completed it; true
     * otherwise.
     */
    public boolean isTaskUnfinished(JobListContent.JobItemContent tasks) {
        GroupUser self = tasks.findOwner(userProfile.getId());
        return !(self == null || self.getStatu().equals("5-complete"));
    }

    /**
     * Renames the first task with the old id and stops. It calls BaseAdapter's
     * notifyDataSetChanged directly, which redraws without the reload, listener calls and holder
     * reset that this class's override performs.
     */
    public void replaceTaskId(String oldId, String newId) {
        if (todayTasks != null) {
            for (JobItemContent job : todayTasks) {
                if (job.getId().equals(oldId)) {
                    job.setId(newId);
                    super.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Updates only the fields whose arguments are non-null on the first task with that id, then
     * runs the full refresh; with no match nothing changes and no refresh happens.
     */
    public void updateTaskTimes(String taskId, String startDate, String endDate, ArrayList<String> noticeSet) {
        if (todayTasks != null) {
            for (JobItemContent job : todayTasks) {
                if (job.getId().equals(taskId)) {
                    if (startDate != null) {
                        job.setStart_date(startDate);
                    }
                    if (endDate != null) {
                        job.setEnd_date_normal(endDate);
                    }
                    if (noticeSet != null) {
                        job.setNotice_set(noticeSet);
                    }
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
    
    /**
     * Removes every job listed in the given job's subtask order from GroupDataService; a null
     * order does nothing.
     */
    final void removeSubtaskOrders(JobItemContent job) {
        if(job.getSubtasks_order() == null) return;
        for(String childId : job.getSubtasks_order()) {
            GroupDataService.getInstance().removeJobById(childId);
        }
    }
    
    /**
     * Shared holder for feed rows and task rows: getFeedView fills the feed fields and the back
     * views onMove needs for feeds, getTaskView the task fields and both back sides, so each use
     * leaves the other fields null. onMove casts holders from viewHolders to this type for both
     * kinds of row.
     */
    public class FeedViewHolder {
        public RelativeLayout spareRoot;
        public RelativeLayout feedIgnoreButton;
        public RelativeLayout dividerLine;
        public RelativeLayout feedRoot;
        public ImageView spareIcon;
        public TextView spareText;
        public ProgressWheel feedProgressBar;
        public RelativeLayout frontLayout;
        public RelativeLayout backLeftLayout;
        public TextView feedText;
        public TextView feedCountView;
        public ImageView feedIcon;
        LinearLayout backLeftButton;
        ImageView backLeftImage;
        TextView backLeftText;
        View spareView;
        RelativeLayout backLayout;
        LinearLayout backButton;
        ImageView backImage;
        TextView backText;
        TextView taskContent;
        TextView taskTime;
        TextView taskTimeTip;
        TextView taskOwner;
        RelativeLayout myTaskRoot;
        LinearLayout taskTimeRoot;
        LinearLayout taskRoot;
        ImageView taskStateIcon;
        RelativeLayout taskFinishButton;
        ImageView taskFinishIcon;
        RelativeLayout taskBackgroundLayout;
        View topMarginView;
    }
    
    /**
     * Holder for project rows, filled once by getProjectView and reused through the view tag.
     */
    public class ProjectViewHolder {
        public RelativeLayout root;
        public LinearLayout collectRoot;
        public ImageView collectIcon;
        public TextView progressText;
        public TextView numText;
        public TextView nameText;
        public TextView groupNameText;
        public TextView progressPercent;
        public RoundProgressBar sectorView;
    }
    
    /**
     * Holder for footer rows; the text is chosen by the footer's label.
     */
    private final class FootViewHolder {
        RelativeLayout root;
        TextView text;
    }
    
    /**
     * Holder for the work-board row; refreshWorkBoard finds it through viewHolders and updates the
     * row in place.
     */
    private final class WorkBoardViewHolder {
        LinearLayout progressTextRoot;
        LinearLayout taskRoot;
        ImageView avatar;
        ImageView coffeeImage;
        ImageView stopIcon;
        ImageView finishButton;
        TextView progressText;
        TextView taskName;
        RelativeLayout headRoot;
        RelativeLayout footRoot;
        TextView footText;
        RelativeLayout stopRoot;
        RelativeLayout root;
        RelativeLayout checkRoot;
        ProgressWheel progressWheel;
        TextView checkOutText;
        TextView timeCountText;
        ImageView checkRightImage;
        RelativeLayout avatarRoot;
        LinearLayout fromRoot;
        TextView fromText;
        ImageView fromIcon;
    }
    
    /**
     * Holder for section header rows, including the check-in banner and the prompt row shown for
     * empty sections.
     */
    private final class HeadViewHolder {
        RelativeLayout root;
        RelativeLayout headRoot;
        RelativeLayout moreRoot;
        TextView titleText;
        TextView countText;
        TextView moreButton;
        RelativeLayout checkRoot;
        TextView checkOutText;
        ImageView moreBtnLeftImage;
        RelativeLayout dividerLine1;
        ImageView checkRightImage;
        ImageView addMoreButtonImage;
        View topMarginView;
    }
    
    private class SimpleViewHolder {
        RelativeLayout root;
        TextView text;
    }
    
    private class SwipeBackViewHolder {
        RelativeLayout root;
        RelativeLayout backRoot;
        TextView titleText;
        TextView leftText;
        TextView rightText;
    }

    /**
     * Time text view of the most recently bound work-board row, exposed through
     * getWorkBoardTimeView.
     */
    private TextView workBoardTimeView;

    /**
     * Keys of enabled modules, rebuilt in notifyDataSetChanged; null until the first call.
     */
    private HashMap<String,String> enabledModules;

    /**
     * Visible project count cached by getCount; zero until then.
     */
    int projectCount;

    /**
     * Working count loaded in refreshData; null shows as 0 in the work-board texts.
     */
    private WorkingCountContent.IndexWorkingCountContent workingCountContent;
    /**
     * Projects actually shown in the project section, rebuilt by refreshProjectList.
     */
    private ArrayList<ProjectListContent.ProjectItemContent> visibleProjects = new ArrayList<>();

    public TextView getWorkBoardTimeView() {
        return workBoardTimeView;
    }
    
    /**
     * Shows the check-in banner on the work-board row only when now falls in a clock-in or
     * clock-out window, a check-in is still outstanding and the attendance module is enabled; the
     * clock-in test is tried first. Both the banner and its arrow open check-in.
     */
    public void updateWorkBoardCheckin(final WorkBoardViewHolder vh) {
        DateTime dateTimeValue = DateTime.now(TimeZone.getDefault());
        String currentTime = dateTimeValue.format("hh:mm:ss");
        if (GroupDataService.getInstance().isClockInTime(currentTime) 
                && hasUnpunchedCheckin() && enabledModules.containsKey("考勤")) {
            vh.checkRoot.setVisibility(View.VISIBLE);
            vh.checkOutText.setText("上班了还未打卡，请及时打卡");
        } else {
            if (GroupDataService.getInstance().isClockOutTime(currentTime)
                    && hasUnpunchedCheckin() && enabledModules.containsKey("考勤")) {
                vh.checkRoot.setVisibility(View.VISIBLE);
                vh.checkOutText.setText("下班了还未打卡，请及时打卡");
            } else {
                vh.checkRoot.setVisibility(View.GONE);
            }
        }
        
        vh.checkRoot.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openCompanyCheckIn(activity);
            }
        });
        
        vh.checkRightImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openCompanyCheckIn(activity);
            }
        });
    }

    public void updateHeadCheckin(final HeadViewHolder vh, String item) {
        // With the work board enabled the banner lives on the work-board row, so headers never
        // show it; without it only the feed label header carries it, using the same tests as
        // updateWorkBoardCheckin.
        if (enabledModules.containsKey("工作板")) {
            vh.checkRoot.setVisibility(View.GONE);
        } else if (item.equals(FEED_LABEL)) {
            DateTime dateTimeValue = DateTime.now(TimeZone.getDefault());
            String currentTime = dateTimeValue.format("hh:mm:ss");
            if (GroupDataService.getInstance().isClockInTime(currentTime)
                    && hasUnpunchedCheckin() && enabledModules.containsKey("考勤")) {
                vh.checkRoot.setVisibility(View.VISIBLE);
                vh.checkOutText.setText("上班了还未打卡，请及时打卡");
            } else if (GroupDataService.getInstance().isClockOutTime(currentTime)
                    && hasUnpunchedCheckin() && enabledModules.containsKey("考勤")) {
                vh.checkRoot.setVisibility(View.VISIBLE);
                vh.checkOutText.setText("下班了还未打卡，请及时打卡");
            } else {
                vh.checkRoot.setVisibility(View.GONE);
            }

            vh.checkRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCompanyCheckIn(activity);
                }
            });

            vh.checkRightImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCompanyCheckIn(activity);
                }
            });
        } else {
            vh.checkRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Builds or rebinds the work-board row. A live, unexpired session shows its progress wheel,
     * its content, and stop and finish buttons; otherwise a resting state with today's worked
     * hours and the user's avatar is shown. Head and foot both open the work-time board.
     */
    public View getWorkBoardView(int position, View view) {
        WorkBoardViewHolder vh = null;
        if(view == null) {
            vh = new WorkBoardViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.listarray_smart_cover_work_board, null);
            vh.progressWheel = (ProgressWheel) view.findViewById(R.id.progress_bar);
            vh.progressText = (TextView) view.findViewById(R.id.progress_text);
            vh.progressTextRoot = (LinearLayout) view.findViewById(R.id.progress_text_root);
            vh.avatar = (CircleAvatar) view.findViewById(R.id.avatar);
            vh.taskName = (TextView) view.findViewById(R.id.task_name);
            vh.taskRoot = (LinearLayout) view.findViewById(R.id.task_root);
            vh.stopRoot = (RelativeLayout) view.findViewById(R.id.stop_root);
            vh.root = (RelativeLayout) view.findViewById(R.id.root);
            vh.stopIcon = (ImageView) view.findViewById(R.id.stop_name);
            vh.finishButton = (ImageView) view.findViewById(R.id.finish_btn);
            vh.footRoot = (RelativeLayout) view.findViewById(R.id.home_cover_foot_root);
            vh.headRoot = (RelativeLayout) view.findViewById(R.id.home_cover_head_root);
            vh.footText = (TextView) view.findViewById(R.id.home_cover_foot_text);
            vh.checkRoot = (RelativeLayout) view.findViewById(R.id.home_cover_check_root);
            vh.checkOutText = (TextView) view.findViewById(R.id.home_cover_check_out);
            vh.coffeeImage = (ImageView) view.findViewById(R.id.work_board_coffee_img);
            vh.timeCountText = (TextView) view.findViewById(R.id.home_cover_time_count);
            vh.checkRightImage = (ImageView) view.findViewById(R.id.index_check_right_img);
            vh.fromRoot = (LinearLayout) view.findViewById(R.id.from_root);
            vh.fromIcon = (ImageView) view.findViewById(R.id.from_icon);
            vh.fromText = (TextView) view.findViewById(R.id.from_text);
            vh.avatarRoot = (RelativeLayout) view.findViewById(R.id.avatar_root);
            view.setTag(vh);
        } else {
            vh = (WorkBoardViewHolder) view.getTag();
        }
        
        FeedItem item = (FeedItem) getItem(position);
        
        // The holder is registered before binding so refreshWorkBoard and onMove can find this row
        // by its feed item.
        putViewHolder(vh, item);
        
        updateWorkBoardCheckin(vh);
        
        // Source info is hidden first and only shown again by bindFromInfo below, so a recycled
        // row does not keep an old source.
        vh.fromRoot.setVisibility(View.GONE);
        vh.headRoot.setBackgroundResource(R.drawable.title_bg);
        vh.headRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
        vh.footRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_foot);
        
        // The footer shows the working count, or 0 before it is loaded.
        vh.footText.setText("全部同事(" + (workingCountContent != null ? workingCountContent.getWorking_count() : "0") + ")");
        
        vh.footRoot.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openWorkTimeCountBoard(activity, 0);
            }
        });
        
        vh.headRoot.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityLauncher.openWorkTimeCountBoard(activity, 0);
            }
        });
        
        if(item != null) {
            final WorksInOneDayContent todayWorks = GroupDataService.getInstance().getTodayWorks();
            vh.root.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
            if (todayWorks != null)
                WorkBoardAdapter.bindFromInfo(activity, vh.fromRoot, vh.fromIcon, vh.fromText, todayWorks);
            if(todayWorks != null && !todayWorks.isExpire()) {
                vh.stopIcon.setImageResource(R.drawable.btn_stop_n);
                vh.finishButton.setImageResource(R.drawable.btn_finished_smart_n);
                vh.avatar.setVisibility(View.GONE);
                vh.progressTextRoot.setVisibility(View.VISIBLE);
                vh.avatarRoot.setVisibility(View.GONE);
                vh.stopIcon.setVisibility(View.VISIBLE);
                vh.finishButton.setVisibility(View.VISIBLE);
                vh.taskRoot.setPadding(GroupsHelper.dpToPx(30), 0, 0, 0);
                // getPercent is scaled by 3.6 into wheel degrees; 50 percent gives 180.
                int value = (int) (todayWorks.getPercent() * 3.6f);
                vh.progressWheel.setProgress(value);
                vh.progressText.setText(todayWorks.getLastMinute() + "");
                vh.taskName.setText(todayWorks.getContent());
                vh.taskName.setTextColor(0xFF333333);
                vh.timeCountText.setVisibility(View.VISIBLE);
                // The time view is kept in workBoardTimeView for callers of getWorkBoardTimeView.
                workBoardTimeView = vh.timeCountText;
                vh.stopRoot.setVisibility(View.VISIBLE);
                vh.stopRoot.setOnClickListener(new NoopClickListener());
                
                vh.stopIcon.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        stopWorkTask();
                    }
                });
                
                final WorkBoardViewHolder holder = vh;
                vh.finishButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Completion runs 200 ms after the click. If the job is not in the
                        // service, a minimal job with the session's task id and the current user
                        // as sole owner is built, so completeJob can still find an owner entry.
                        holder.finishButton.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                JobItemContent job = GroupDataService.getInstance().findJobById(todayWorks.getTask_id());
                                if(job == null) {
                                    job = new JobItemContent();
                                    job.setId(todayWorks.getTask_id());

                                    ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
                                    owners.add(GroupDataService.getInstance().getUserById(userProfile.getId()));
                                    job.setOwners(owners);
                                }

                                handleJobDone(job);
                            }
                            
                        }, 200);
                    }
                });
                
                vh.root.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Tapping the live row opens the detail of the session's task.
                        ActivityLauncher.openJobDetailWithId(activity, todayWorks.getTask_id());
                    }
                });
            } else {
                vh.timeCountText.setVisibility(View.VISIBLE);
                // The resting text shows today's worked hours from workingCountContent, or 0.
                vh.taskName.setText("今日已工作" + (workingCountContent != null ? workingCountContent.getToday() : "0") + "h,现在休息中");
                vh.taskName.setTextColor(0xff999999);
                vh.stopRoot.setVisibility(View.VISIBLE);
                vh.avatarRoot.setVisibility(View.VISIBLE);
                vh.coffeeImage.setImageResource(R.drawable.smart_cell_icon_coffee);
                vh.taskRoot.setPadding(0, 0, 0, 0);
                vh.stopIcon.setVisibility(View.GONE);
                vh.finishButton.setVisibility(View.GONE);
                vh.timeCountText.setText("");
                workBoardTimeView = vh.timeCountText;
                
                vh.avatar.setVisibility(View.VISIBLE);
                // The avatar is loaded through ImageLoader into this adapter's imageLoader cache,
                // with a default bitmap.
                ImageLoader.getInstance().displayDisk(userProfile.getAvatar(), vh.avatar, DefaultBitmaps.getAvatarNull(), imageLoader);
                vh.progressWheel.setProgress(0);
                vh.progressTextRoot.setVisibility(View.GONE);
                vh.root.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        openApprovalList();
                    }
                });
                
                vh.stopRoot.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        openApprovalList();
                    }
                });
                
            }
        }
        return view;
    }
    
    /**
     * Stops the current session. The submitting dialog opens in onStart and closes on the result;
     * on success today's works is cleared before the full refresh, so the row redraws in its
     * resting state. With no session no request is sent.
     */
    private void stopWorkTask() {
        final WorksInOneDayContent todayWorks = GroupDataService.getInstance().getTodayWorks();
        if(todayWorks != null) {
            NetTask task = new SingleStringNetTask2(todayWorks.getId());
            task.setListener(new TaskListener() {
                @Override
                public void onStart() {
                    activity.showSubmittingDialog();
                }
                
                @Override
                public void onResult(BaseContent result) {
                    activity.dismissProgressDialog();
                    if(GroupsHelper.checkResponse(result, activity, false)) {
                        GroupDataService.getInstance().setTodayWorks(null);
                        GroupsHelper.showToast("操作成功", 10);
                        SmartCoverAdapter.this.notifyDataSetChanged();
                    } 
                }
            });
            task.executeTask();
        }
    }
    
    /**
     * Offsets 0 and 1 get a day-word prefix before the date label; other offsets get the date
     * label only.
     */
    public String formatDayLabel(int offset) {
        if(offset == 0) return "今天 " + GroupsHelper.getDateLabel(offset);
        if(offset == 1) return "明天 " + GroupsHelper.getDateLabel(offset);
        return GroupsHelper.getDateLabel(offset);
    }
    
    /**
     * Applied after every feed bind, so each feed row's front layout ends up light gray.
     */
    private void setFeedBackgroundGray(final FeedViewHolder vh) {
        vh.frontLayout.setBackgroundColor(0xfff5f5f5);
    }
    
    /**
     * Joins owner nicknames with commas and a responsibility suffix; with more than three owners
     * it stops after three names with a count phrase. Five owners A to E give A,B,C followed by
     * the phrase for 5; two give A,B followed by the suffix; null or empty gives an empty string.
     */
    public String buildOwnerNames(String owners, ArrayList<GroupUser> ownerList) {
        StringBuilder sb = new StringBuilder();
        if(ownerList == null || ownerList.isEmpty()) return "";
        for(int i = 0 ; i < ownerList.size() ; i++) {
            sb.append(ownerList.get(i).getNickname());

            if(i == 2 && ownerList.size() > 3) {
                sb.append("等" + ownerList.size() + "人负责");
                break;
            } else if(i < ownerList.size() - 1) {
                sb.append(",");
            } else {
                sb.append("负责");
            }
        }

        return sb.toString();
    }
    
    /**
     * Opens task detail paged over today's tasks: ids are collected in list order and the clicked
     * one's index is passed along. If the id is not among today's tasks nothing opens.
     */
    public void openTaskList(String clickedJobId) {
        ArrayList<String> jobs = new ArrayList<String>();
        int clickedPosition = -1;
        for(int i = 0 ; i < todayTasks.size() ; i++) {
            JobItemContent job = todayTasks.get(i);
            jobs.add(job.getId());
            if (job.getId().equals(clickedJobId)) {
                clickedPosition = i;
            }
        }
        
        if(clickedPosition != -1) {
            ActivityLauncher.openJobDetailWithIndex(activity, userProfile.getNickname(), clickedPosition, jobs);
        }
    }
    
    /**
     * Binds a section header; the item is the label string returned by getItem. moreRoot is hidden
     * on every bind and only shown again for empty sections, since holders are recycled between
     * different headers.
     */
    public View getHeadView(int position, View view) {
        HeadViewHolder vh = null;
        if(view == null) {
            vh = new HeadViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.listarray_smart_cover_head, null);
            vh.headRoot = (RelativeLayout) view.findViewById(R.id.home_cover_head_root);
            vh.titleText = (TextView) view.findViewById(R.id.home_cover_head_title);
            vh.countText = (TextView) view.findViewById(R.id.home_cover_head_count);
            
            vh.root = (RelativeLayout) view.findViewById(R.id.root);
            vh.moreRoot = (RelativeLayout) view.findViewById(R.id.new_more_root);
            vh.moreButton = (TextView) view.findViewById(R.id.new_more_btn);
            view.setTag(vh);
            
            vh.checkRoot = (RelativeLayout) view.findViewById(R.id.home_cover_check_root);
            vh.checkOutText = (TextView) view.findViewById(R.id.home_cover_check_out);
            vh.dividerLine1 = (RelativeLayout) view.findViewById(R.id.divide_line1);
            
            vh.moreBtnLeftImage = (ImageView) view.findViewById(R.id.new_more_btn_left_img);
            vh.checkRightImage = (ImageView) view.findViewById(R.id.index_check_right_img);
            
            vh.addMoreButtonImage = (ImageView) view.findViewById(R.id.add_more_btn);
            
            vh.topMarginView = view.findViewById(R.id.top_margin_view_task);
            
            view.setTag(vh);
        } else {
            vh = (HeadViewHolder) view.getTag();
        }
        
        final String item = (String) getItem(position); 
        // The check-in banner is decided before the title is set; only the feed label header can
        // show it.
        updateHeadCheckin(vh, item);
        vh.titleText.setText(item);
        vh.moreRoot.setVisibility(View.GONE);
        vh.headRoot.setBackgroundResource(R.drawable.title_bg);
        vh.moreRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
        
        if(item.equals(FEED_LABEL)) {
            // With the work board on, one feed is the work-board row above this label, so the
            // header appears only when there is more than one feed; without it any feed at all
            // shows the header.
            if(enabledModules.containsKey("工作板")) {
                if(feedCount > 1) {
                    vh.headRoot.setVisibility(View.VISIBLE);
                    vh.headRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityLauncher.openHistoryFeed(activity, "");
                        }
                    });
                    vh.topMarginView.setVisibility(View.VISIBLE);
                    vh.dividerLine1.setVisibility(View.VISIBLE);
                    vh.countText.setText("");
                } else {
                    vh.headRoot.setVisibility(View.GONE);
                    vh.topMarginView.setVisibility(View.GONE);
                    vh.dividerLine1.setVisibility(View.GONE);
                }
                
            } else {
                if(feedCount > 0) {
                    vh.headRoot.setVisibility(View.VISIBLE);
                    vh.topMarginView.setVisibility(View.VISIBLE);
                    vh.dividerLine1.setVisibility(View.VISIBLE);
                    vh.countText.setText("");
                    vh.headRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityLauncher.openHistoryFeed(activity, "");
                        }
                    });
                } else {
                    vh.headRoot.setVisibility(View.GONE);
                    vh.topMarginView.setVisibility(View.GONE);
                    vh.dividerLine1.setVisibility(View.GONE);
                }
            }
        } else if(item.equals(TODAY_TASKS_LABEL)) {
            vh.headRoot.setVisibility(View.VISIBLE);
            vh.topMarginView.setVisibility(View.VISIBLE);
            vh.dividerLine1.setVisibility(View.VISIBLE);
            // The today header shows the number of tasks due today and opens the today tab.
            vh.countText.setText("" + todayTasks.size());
            vh.headRoot.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openTaskActivity(activity, TaskActivity.TAB_TODAY);
                }
            });
            
            // An empty today list shows a prompt row and an add button that open task creation
            // with default start and end times.
            if(todayTasks == null || todayTasks.size() == 0) {
                vh.moreRoot.setVisibility(View.VISIBLE);
                vh.moreButton.setText("你今天完成了所有任务！");
                vh.moreBtnLeftImage.setImageResource(R.drawable.smart_cell_icon_good);
                vh.moreRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Creation runs only when showProfessionalUpgradeDialog returns true.
                        if(GroupsHelper.showProfessionalUpgradeDialog(activity,"")) {
                            String startTime = GroupsHelper.getDefaultTaskStartTime();
                            String endTime = GroupsHelper.getDefaultTaskEndTime();
                            ActivityLauncher.openCreateTaskWithTimes(activity, "","","",startTime, endTime,true);
                        }
                    }
                });
                
                vh.addMoreButtonImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(GroupsHelper.showProfessionalUpgradeDialog(activity,"")) {
                            String startTime = GroupsHelper.getDefaultTaskStartTime();
                            String endTime = GroupsHelper.getDefaultTaskEndTime();
                            ActivityLauncher.openCreateTaskWithTimes(activity, "","","",startTime, endTime,true);
                        }
                    }
                });
            }
        } else if(item.equals(PROJECT_LABEL)) {
            vh.headRoot.setVisibility(View.VISIBLE);
            vh.topMarginView.setVisibility(View.VISIBLE);
            vh.dividerLine1.setVisibility(View.VISIBLE);
            vh.countText.setText("");
            vh.headRoot.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openChooseProjectTab(activity);
                }
            });
            
            // With no visible projects the prompt row and the add button open the project picker,
            // again only when the upgrade check returns true.
            if(visibleProjects.size() == 0 || visibleProjects == null) {
                vh.moreRoot.setVisibility(View.VISIBLE);
                vh.moreButton.setText("新建项目");
                vh.moreBtnLeftImage.setImageResource(R.drawable.smart_cover_project_index);
                vh.moreRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(GroupsHelper.showProfessionalUpgradeDialog(activity,"")) {
                            showProjectPicker();
                        }
                    }
                });
                
                vh.addMoreButtonImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(GroupsHelper.showProfessionalUpgradeDialog(activity,"")) {
                            showProjectPicker();
                        }
                    }
                });
            }
        } 
        
        return view;
    }
    
    /**
     * Binds footer rows by their label. The all-projects count uses the full project list, not
     * only the visible ones; the later-tasks count treats a null list as zero.
     */
    public View getFootView(int position, View view) {
        FootViewHolder vh = null;
        if(view == null) {
            vh = new FootViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.listarray_smart_cover_foot, null);
            vh.root = (RelativeLayout) view.findViewById(R.id.home_cover_foot_root);
            vh.text = (TextView) view.findViewById(R.id.home_cover_foot_text);
            view.setTag(vh);
        } else {
            vh = (FootViewHolder) view.getTag();
        }
        
        vh.root.setBackgroundResource(R.drawable.listselect_common_effect_card_foot);
        String item = (String) getItem(position); 
        if(item.equals(ALL_PROJECTS_LABEL)) {
            vh.text.setText("全部项目" + "(" + projects.size() + ")");
            
            vh.root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openChooseProjectTab(activity);
                }
            });
        } else if(item.equals(ALL_COLLEAGUES_LABEL)) {
            vh.text.setText("全部同事(" + 0 + ")");
            vh.root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openWorkTimeCountBoard(activity, 0);
                }
            });
            
        } else if(item.equals(LATER_TASKS_LABEL)) {
            vh.text.setText("明天及以后的任务(" + (laterTasks == null ? 0 : laterTasks.size()) + ")");
            vh.root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openTaskActivity(activity, TaskActivity.TAB_LATER);
                }
            });
        }
        
        return view;
    }
    
    /**
     * Binds one project row. The last list position gets the bottom card background, every other
     * row the middle one. The star toggles the favourite flag through ProjectFavTask, sending the
     * opposite of the current value.
     */
    public View getProjectView(int position, View view) {
        ProjectViewHolder vh = null;
        if(view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listarray_group_project_list_index, null);
            vh = new ProjectViewHolder();
            vh.root = (RelativeLayout) view.findViewById(R.id.project_root);
            vh.collectRoot = (LinearLayout) view.findViewById(R.id.project_collect_root);
            vh.collectIcon = (ImageView) view.findViewById(R.id.project_collect_icon);
            vh.progressText = (TextView) view.findViewById(R.id.project_progress_text);
            vh.nameText = (TextView) view.findViewById(R.id.project_name);
            vh.progressPercent = (TextView) view.findViewById(R.id.project_progress_percent);
            vh.numText = (TextView) view.findViewById(R.id.project_num_text);
            vh.groupNameText = (TextView) view.findViewById(R.id.group_name);
            vh.sectorView = (RoundProgressBar) view.findViewById(R.id.project_sector_root);
            view.setTag(vh);
        } else {
            vh = (ProjectViewHolder) view.getTag();
        }
        
        final ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) getItem(position);
        
        vh.root.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
        if(position == getCount() - 1) {
            vh.root.setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);
        }
        vh.nameText.setText(project.getTitle());
        vh.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.openProjectDetail(activity, project.getId());
            }
        });
        
        vh.collectRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A favourite is marked by the string "1"; the task is run on the shared NetTask
                // executor.
                boolean isFav = project.getIs_fav().equals("1");
                ProjectFavTask task = new ProjectFavTask(project, isFav ? false : true);
                task.executeOnExecutor(NetTask.executor);
            }
        });
        
        if(project.getIs_fav().equals("1")) {
            vh.collectIcon.setImageResource(R.drawable.btn_star_p);
        } else {
            vh.collectIcon.setImageResource(R.drawable.btn_star_n);
        }
        
        // A progress value that is not a number shows as 0.
        int progress = GroupsHelper.parseIntOr(project.getProgress(), 0);
        vh.sectorView.setProgress(progress);
        vh.progressText.setText(progress + "");
        
        vh.numText.setText(project.getComplete_count() + "/" + project.getTotal_count());
        String status = "";
        // Only two status texts produce a coloured HTML label; any other status hides the line.
        if(project.getProjectStatusText().equals("延期")) {
            status = status + "<font color=#999999>延期</font>";
        } else if(project.getProjectStatusText().equals("未开始")) {
            status = status + "<font color=#AAAAAA>未开始</font>";
        }
        
        if(status.equals("")) {
            vh.groupNameText.setVisibility(View.GONE);
        } else {
            vh.groupNameText.setVisibility(View.VISIBLE);
            vh.groupNameText.setText(Html.fromHtml(status));
        }
        
        return view;
    }

    /**
     * Toggles a project's favourite flag on the server behind a non-cancelable progress dialog,
     * then mirrors the result in the row's project and in the service's copy, saves the project
     * list and refreshes the adapter.
     */
    public class ProjectFavTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog = null;
        private ProjectFavOrUnFavContent result = null;
        private ProjectItemContent project = null;
        private boolean isFav;

        ProjectFavTask(ProjectItemContent data, boolean isFav) {
            this.project = data;
            this.isFav = isFav;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile user = SessionManager.getCurrentUser();
            // Runs off the main thread with the current session user's id and token.
            result = GroupApi.favOrUnFavProject(user.getId(), user.getToken(), project.getId(), isFav);
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);
            // The dialog closes whatever the result; checkResponse then decides success.
            dialog.cancel();

            if (GroupsHelper.checkResponse(result, activity, false)) {
                ProjectListContent.ProjectItemContent targetProject = null;
                // Both the row's project and the service's copy are updated; when the service has
                // no copy only the row's project changes.
                targetProject = GroupDataService.getInstance().findProject(project.getId());
                if(isFav) {
                    project.setIs_fav("1");
                    if(targetProject != null) targetProject.setIs_fav("1");
                }else {
                    project.setIs_fav("0");
                    if(targetProject != null) targetProject.setIs_fav("0");
                }
                
                if (targetProject != null && result.getData() != null) {
                    targetProject.setFav_created(result.getData().getFav_created());
                }

                if(targetProject != null) {
                    targetProject.setIs_fav(project.getIs_fav());
                    ArrayList<ProjectItemContent> all = GroupDataService.getInstance().getProjects();
                    // Saving the whole list writes the changed flag into the stored projects.
                    GroupDataService.getInstance().saveProjects(all);
                }
                
                refreshProjectList();
                SmartCoverAdapter.this.notifyDataSetChanged();
            } 
        }

    }

    /**
     * Shows favourite projects, or at most four others when none is a favourite.
     */
    private void refreshProjectList() {
        // Favourites are sorted with ProjectCompartor(true) and all shown; with none, the first
        // four non-favourites in source order are shown, or all of them when there are three or
        // fewer. A null project list gives an empty result.
        visibleProjects.clear();
        ArrayList<ProjectItemContent> fav = new ArrayList<>();
        ArrayList<ProjectItemContent> unfav = new ArrayList<>();
        if(projects != null) {
            for(int i = 0 ; i < projects.size() ; i++) {
                if(projects.get(i).getIs_fav().equals("1")) {
                    fav.add(projects.get(i));
                }else {
                    unfav.add(projects.get(i));
                }
            }
        }
        
        Collections.sort(fav, new ProjectCompartor(true));
        if(fav.size() != 0) {
            visibleProjects.addAll(fav);
        }else if(unfav.size() > 3){
            for(int i = 0 ; i < 4; i++) {
                visibleProjects.add(unfav.get(i));
            }
        } else {
            visibleProjects.addAll(unfav);
        }
        
    }

    /**
     * Updates the work-board row in place without a full refresh. It finds the holder bound to the
     * top feed and returns if there is no top feed or no bound row. The holder is cast to
     * WorkBoardViewHolder, so this serves the case where the top feed is the work-board row.
     */
    public void refreshWorkBoard(){
        FeedItem item = UnreadStatus.getTopFeed();
        if(item == null) return;
        Object value = findPositionByValue(item);
        if(value == null) return;
        final WorkBoardViewHolder vh = (WorkBoardViewHolder) value;
        
        final WorksInOneDayContent todayWorks = GroupDataService.getInstance().getTodayWorks();
        vh.root.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
        if(todayWorks != null && !todayWorks.isExpire()) {
            WorkBoardAdapter.bindFromInfo(activity, vh.fromRoot, vh.fromIcon, vh.fromText, todayWorks);
            vh.avatar.setVisibility(View.GONE);
            vh.stopIcon.setImageResource(R.drawable.btn_stop_n);
            vh.finishButton.setImageResource(R.drawable.btn_finished_smart_n);
            vh.stopIcon.setVisibility(View.VISIBLE);
            vh.finishButton.setVisibility(View.VISIBLE);
            vh.progressTextRoot.setVisibility(View.VISIBLE);
            // Percent to wheel degrees, as in getWorkBoardView.
            int progressDegrees = (int) (todayWorks.getPercent() * 3.6f);
            vh.progressWheel.setProgress(progressDegrees);
            vh.progressText.setText(todayWorks.getLastMinute() + "");
            vh.avatarRoot.setVisibility(View.GONE);
            vh.taskName.setText(todayWorks.getContent());
            vh.taskName.setTextColor(0xFF333333);
            vh.taskRoot.setPadding(GroupsHelper.dpToPx(30), 0, 0, 0);
            vh.stopRoot.setVisibility(View.VISIBLE);
            vh.timeCountText.setVisibility(View.VISIBLE);
            
            vh.stopIcon.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    stopWorkTask();
                }
            });
            
            vh.finishButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Same delayed completion as in getWorkBoardView, including the minimal job
                    // built when the service does not know the task.
                    vh.finishButton.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            JobItemContent job = GroupDataService.getInstance().findJobById(todayWorks.getTask_id());
                            if(job == null) {
                                job = new JobItemContent();
                                job.setId(todayWorks.getTask_id());

                                ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
                                owners.add(GroupDataService.getInstance().getUserById(userProfile.getId()));
                                job.setOwners(owners);
                            }
                            
                            handleJobDone(job);
                        }
                        
                    }, 200);
                }
            });
            
            workBoardTimeView = vh.timeCountText;
            vh.root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openJobDetailWithId(activity, todayWorks.getTask_id());
                }
            });
        } else {
            // The resting state hides the source info and shows today's worked hours.
            vh.fromRoot.setVisibility(View.GONE);
            vh.taskName.setText("今日已工作" + (workingCountContent != null ? workingCountContent.getToday() : "0") + "h,现在休息中");
            vh.taskName.setTextColor(0xff999999);
            vh.timeCountText.setVisibility(View.VISIBLE);
            vh.avatarRoot.setVisibility(View.VISIBLE);
            vh.stopRoot.setVisibility(View.VISIBLE);
            vh.avatar.setVisibility(View.VISIBLE);
            vh.timeCountText.setText("");
            vh.taskRoot.setPadding(0, 0, 0, 0);
            vh.coffeeImage.setImageResource(R.drawable.smart_cell_icon_coffee);
            workBoardTimeView = vh.timeCountText;
            vh.stopIcon.setVisibility(View.GONE);
            vh.finishButton.setVisibility(View.GONE);
            ImageLoader.getInstance().displayDisk(userProfile.getAvatar(), vh.avatar, DefaultBitmaps.getAvatarNull(), imageLoader);
            
            vh.progressWheel.setProgress(0);
            vh.progressTextRoot.setVisibility(View.GONE);
            vh.root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    openApprovalList();
                }
            });
        }
    }

    /**
     * Binds a feed row. The holder is registered against the feed before binding so onMove can
     * find it during a swipe; a null item leaves the row's previous content apart from the gray
     * front.
     */
    public View getFeedView(int position, View view) {
        FeedViewHolder vh = null;
        if(view == null) {
            vh = new FeedViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.listarray_smartcover_feed, null);
            
            vh.feedText = (TextView) view.findViewById(R.id.feed_text);
            vh.feedIgnoreButton = (RelativeLayout) view.findViewById(R.id.feed_ignore_btn);
            vh.backLeftLayout = (RelativeLayout) view.findViewById(R.id.back_left);
            vh.feedRoot = (RelativeLayout) view.findViewById(R.id.feed_root);
            vh.feedIcon = (ImageView) view.findViewById(R.id.feed_icon);
            vh.feedCountView = (TextView) view.findViewById(R.id.feed_count);
            vh.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
            vh.dividerLine = (RelativeLayout) view.findViewById(R.id.divide_line);
            vh.feedProgressBar = (ProgressWheel) view.findViewById(R.id.feed_progress_bar);
            vh.backLayout = (RelativeLayout) view.findViewById(R.id.back);
            vh.backText = (TextView) view.findViewById(R.id.back_text);
            view.setTag(vh);
        } else {
            vh = (FeedViewHolder) view.getTag();
        }
        
        FeedItem item = (FeedItem)getItem(position);
        putViewHolder(vh, item);

        if(item != null) {
            setupFeedView(item, vh, position);
        }
        
        setFeedBackgroundGray(vh);
        return view;
    }
    
    /**
     * Binds a task row. subCount chooses the margins for grouped rows; getView always passes 0. A
     * single task gets 3 px top and 6 px bottom margins on both back layouts; otherwise 0 gives 3
     * and 3, 1 gives 0 and 6 with no divider, and larger values give no margins.
     */
    public View getTaskView(int position, View view, int subCount) {
        FeedViewHolder vh = null;
        if(view == null) {
            vh = new FeedViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.listarray_smart_cover_task, null);
            
            vh.myTaskRoot = (RelativeLayout) view.findViewById(R.id.home_task_my_task_root);
            vh.taskContent = (TextView) view.findViewById(R.id.task_content);
            vh.taskTime = (TextView) view.findViewById(R.id.task_time);
            vh.taskFinishButton = (RelativeLayout) view.findViewById(R.id.task_finish_btn);
            vh.taskFinishIcon = (ImageView) view.findViewById(R.id.task_finish_icon);
            vh.taskStateIcon = (ImageView) view.findViewById(R.id.task_state_icon);
            vh.taskOwner = (TextView) view.findViewById(R.id.task_owner);
            vh.taskTimeTip = (TextView) view.findViewById(R.id.task_time_tip);
            
            vh.taskTimeRoot = (LinearLayout) view.findViewById(R.id.task_time_root);
            vh.taskRoot = (LinearLayout) view.findViewById(R.id.task_root);
            
            vh.backLayout = (RelativeLayout) view.findViewById(R.id.back);
            vh.backButton = (LinearLayout) view.findViewById(R.id.back_btn);
            vh.backImage = (ImageView) view.findViewById(R.id.back_image);
            vh.backText = (TextView) view.findViewById(R.id.back_text);
            
            vh.backLeftLayout = (RelativeLayout) view.findViewById(R.id.back_left);
            vh.backLeftButton = (LinearLayout) view.findViewById(R.id.back_left_btn);
            vh.backLeftImage = (ImageView) view.findViewById(R.id.back_left_image);
            vh.backLeftText = (TextView) view.findViewById(R.id.back_left_text);
            vh.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
            
            vh.dividerLine = (RelativeLayout) view.findViewById(R.id.divide_line);
            
            vh.taskBackgroundLayout = (RelativeLayout) view.findViewById(R.id.background_layout_task);
            vh.topMarginView = view.findViewById(R.id.top_margin_view_task);
            view.setTag(vh);
        } else {
            vh = (FeedViewHolder) view.getTag();
        }
        
        // The recycled view's height is reset to WRAP_CONTENT, so a height set on the view earlier
        // does not carry over.
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (null != lp) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            view.setLayoutParams(lp);

        }
        
        final JobItemContent job = (JobItemContent)getItem(position);
        putViewHolder(vh, job);
        if(job != null) {
            vh.dividerLine.setVisibility(View.VISIBLE);
            if(todayTasks.size() == 1) {
                vh.topMarginView.setVisibility(View.GONE);
                vh.myTaskRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
                vh.myTaskRoot.setPadding(0, itemPadding, 0, itemPadding);
                RelativeLayout.LayoutParams backLeftParams = (RelativeLayout.LayoutParams) vh.backLeftLayout.getLayoutParams();
                backLeftParams.setMargins(0, 3, 0, 6);
                vh.backLeftLayout.setLayoutParams(backLeftParams);
                
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.backLayout.getLayoutParams();
                params.setMargins(0, 3, 0, 6);
                vh.backLayout.setLayoutParams(params);
                
                vh.dividerLine.setVisibility(View.VISIBLE);
            } else {
                if(subCount == 0) {
                    vh.topMarginView.setVisibility(View.GONE);
                    vh.myTaskRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
                    vh.myTaskRoot.setPadding(0, itemPadding, 0, itemPadding);
                    RelativeLayout.LayoutParams backLeftParams = (RelativeLayout.LayoutParams) vh.backLeftLayout.getLayoutParams();
                    backLeftParams.setMargins(0, 3, 0, 3);
                    vh.backLeftLayout.setLayoutParams(backLeftParams);
                    
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.backLayout.getLayoutParams();
                    params.setMargins(0, 3, 0, 3);
                    vh.backLayout.setLayoutParams(params);
                } else if(subCount == 1) {
                    // Same card setup as the other branches, with the divider hidden below.
                    vh.topMarginView.setVisibility(View.GONE);
                    vh.myTaskRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
                    vh.myTaskRoot.setPadding(0, itemPadding, 0, itemPadding);
                    RelativeLayout.LayoutParams backLeftParams = (RelativeLayout.LayoutParams) vh.backLeftLayout.getLayoutParams();
                    backLeftParams.setMargins(0, 0, 0, 6);
                    vh.backLeftLayout.setLayoutParams(backLeftParams);
                    
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.backLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 6);
                    vh.backLayout.setLayoutParams(params);
                    
                    vh.dividerLine.setVisibility(View.GONE);
                } else {
                    vh.topMarginView.setVisibility(View.GONE);
                    vh.myTaskRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
                    vh.myTaskRoot.setPadding(0, itemPadding, 0, itemPadding);
                    RelativeLayout.LayoutParams backLeftParams = (RelativeLayout.LayoutParams) vh.backLeftLayout.getLayoutParams();
                    backLeftParams.setMargins(0, 0, 0, 0);
                    vh.backLeftLayout.setLayoutParams(backLeftParams);
                    
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.backLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    vh.backLayout.setLayoutParams(params);
                }
            }
            
        }
        
        // From here the job is used without a null check, so getItem must return a job for every
        // task position.
        vh.taskContent.setText(GroupsHelper.buildJobTitleSpan(job,activity));
        String normalRemindTime = job.getTodayVaildRemindTime();
        String startDate = job.getStart_date();
        String endDate = job.getEnd_date_normal();
        
        // Time label precedence: expired first, then reminder with a start date, start only, start
        // and end, reminder only, and otherwise the due time from the end date. With both dates
        // the tip shows the end and the main text the start, each as a time of day when it falls
        // today and as month, day and time otherwise.
        if(job.isJobExired()) {
            vh.taskTime.setText("过期");
            vh.taskTime.setTextColor(0xffff5544);
            vh.taskTimeTip.setVisibility(View.GONE);
        } else {
            vh.taskTime.setTextColor(0xff555555);
            vh.taskTimeTip.setVisibility(View.VISIBLE);
            if(!normalRemindTime.equals("") && !startDate.equals("")) {
                vh.taskTimeTip.setText("提醒");
                // The reminder string is parsed as an integer, defaulting to 0, and the job turns
                // it into a time.
                String itemRemindTime = job.getRemindTime(GroupsHelper.parseIntOr(normalRemindTime, 0));
                vh.taskTime.setText(GroupsHelper.getTimeOfDay(itemRemindTime));
            } else if(!startDate.equals("")) {
                if(endDate.equals("")) {
                    vh.taskTimeTip.setText("开始");   
                    if(job.isJobStartToday()) {
                        vh.taskTime.setText(GroupsHelper.getTimeOfDay(startDate));
                    } else {
                        vh.taskTime.setText(GroupsHelper.toMonthDayHourMinute(startDate));
                    }
                } else {
                    if(job.isJobEndToday()) {
                        vh.taskTimeTip.setText(GroupsHelper.getTimeOfDay(endDate));
                    }else {
                        vh.taskTimeTip.setText(GroupsHelper.toMonthDayHourMinute(endDate));
                    }
                    
                    if(job.isJobStartToday()) {
                        vh.taskTime.setText(GroupsHelper.getTimeOfDay(startDate));
                    } else {
                        vh.taskTime.setText(GroupsHelper.toMonthDayHourMinute(startDate));
                    }
                }
            } else if(!normalRemindTime.equals("")) {
                vh.taskTimeTip.setText("提醒");
                String itemRemindTime = job.getRemindTime(GroupsHelper.parseIntOr(normalRemindTime, 0));
                vh.taskTime.setText(GroupsHelper.getTimeOfDay(itemRemindTime));
            } else {
                vh.taskTimeTip.setText("到期");
                vh.taskTime.setText(GroupsHelper.getTimeOfDay(endDate));
            } 
        }

        LinearLayout.LayoutParams offOnIconParams = (LinearLayout.LayoutParams) vh.taskStateIcon.getLayoutParams();
        
        // The two importance levels set the icon and its width, 50 dp or 30 dp; any other level
        // hides it.
        if(job.getLevel().equals("3-very_important")) {
            vh.taskStateIcon.setVisibility(View.VISIBLE);
            vh.taskStateIcon.setImageResource(R.drawable.veryimportant);
            offOnIconParams.width = GroupsHelper.dpToPx(50);
            vh.taskStateIcon.setLayoutParams(offOnIconParams);
        } else if(job.getLevel().equals("2-important")){
            vh.taskStateIcon.setVisibility(View.VISIBLE);
            vh.taskStateIcon.setImageResource(R.drawable.important);
            offOnIconParams.width = GroupsHelper.dpToPx(30);
            vh.taskStateIcon.setLayoutParams(offOnIconParams);
        } else {
            vh.taskStateIcon.setVisibility(View.GONE);
        }

        vh.taskFinishButton.setVisibility(View.VISIBLE);
        // The finish button is handled by JobCheckClickListener, which is given this adapter, the
        // holder and the job.
        vh.taskFinishButton.setOnClickListener(new JobCheckClickListener(this, vh, job));
        
        // A pending submit draws the task struck through and gray with the button disabled; the
        // else branch clears the strike flag because recycled rows keep their paint flags.
        if(TaskSubmitTask.isPending(job.getId())) {
            vh.taskFinishIcon.setImageResource(R.drawable.ic_select);
            int flags = vh.taskContent.getPaintFlags();
            vh.taskContent.getPaint().setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
            vh.taskContent.setTextColor(0xff777777);
            vh.taskFinishButton.setEnabled(false);
        } else {
            vh.taskFinishIcon.setImageResource(R.drawable.btn_finish_n);
            int flags = vh.taskContent.getPaintFlags();
            vh.taskContent.getPaint().setFlags(flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
            vh.taskContent.setTextColor(0xff333333);
            vh.taskFinishButton.setEnabled(true);
        }
        
        vh.myTaskRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTaskList(job.getId());
            }
        });
        
        return view;
    }
    
    /**
     * Offers cross-department, in-department or cancel. Choices are matched by label, so the
     * cancel entry only dismisses the dialog.
     */
    public void showProjectPicker() {

        CharSequence[] items = null;

        ArrayList<String> list = new ArrayList<String>();
        list.add("跨部门项目");
        list.add("部门内项目");
        list.add("取消");

        items = list.toArray(new CharSequence[list.size()]);

        final CharSequence[] dataItems = items;

        AlertDialog.Builder dialog = DialogHelper.createTitledDialog(activity, "");
        String title = "请选择";
        dialog.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                dialogInterface.dismiss();
                if (dataItems[index].equals("部门内项目")) {
                    ActivityLauncher.openCreateProject(activity, "", false);
                } else if (dataItems[index].equals("跨部门项目")) {
                    ActivityLauncher.openCreateProject(activity, "", true);
                }
            }
        }).setTitle(title).create().show();

    }

    /**
     * The job is removed from the service before the dialog shows, and the list refreshes without
     * it. Confirming hands off to JobDeleteClickListener; declining or cancelling puts the job
     * back with updateJob and refreshes again.
     */
    public void confirmDeleteTask(final JobListContent.JobItemContent job) {
        GroupDataService.getInstance().removeJobById(job.getId());
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "确定删除任务?");
        builder.setPositiveButton("是", new JobDeleteClickListener(SmartCoverAdapter.this, job));
        
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupDataService.getInstance().updateJob(job);
                SmartCoverAdapter.this.notifyDataSetChanged();
            }
        });
        
        AlertDialog dialog = builder.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GroupDataService.getInstance().updateJob(job);
                SmartCoverAdapter.this.notifyDataSetChanged();
            }
        });
        
        SmartCoverAdapter.this.notifyDataSetChanged();
    }

    /**
     * Hides a feed and stores the dismissal for types that have one: the work board ignores
     * today's works, birthdays record now as the ignore date and zero the count, and check-in
     * stores the ignore time under a key suffixed with the company id. Then it refreshes.
     */
    public void dismissFeedItem(FeedItem feed) {
        feed.setDismissed(true);

        if(feed.getType().equals("TYPE_FEED_WORK_BORAD")) {
            GroupDataService.getInstance().ignoreTodayWorks();
        } else if(feed.getType().equals("TYPE_FEED_BIRTHDAY")) {
            GroupDataService.getInstance().setBirthdayIgnoreDate(GroupsHelper.getCurrentDateTime());
            feed.setCount(0);
        } else if(feed.getType().equals("TYPE_FEED_CHECKIN")) {
            String uid = SessionManager.getCurrentUser().getCom_info().getId();
            DateTime dateTimeValue = DateTime.now(TimeZone.getDefault());
            // A null company id skips saving the check-in ignore time; the dismissed flag is still
            // set.
            if(uid != null) {
                AppSettingsStore.putConfigString("CHECK_IN_IGNORED_TIME_KEY" + uid, dateTimeValue.format("YYYY-MM-DD hh:mm:ss"));
            }
        }
        
        SmartCoverAdapter.this.notifyDataSetChanged();
    }
    
    /**
     * Marks only the current user's owner entry complete; other owners are untouched, and a user
     * who is not an owner changes nothing.
     */
    public void markTaskComplete(JobItemContent job) {
        GroupUser self = job.findOwner(userProfile.getId());
        if(self != null) {
            self.setStatu("5-complete");
        }
    }
    
    /**
     * 处理任务完成，可能弹出反馈框
     */
    public void handleJobDone(JobItemContent job) {
        // Non-feedback jobs complete at once with an empty remark.
        if(job.isJobDoneFeedback()) {
            doneFeedbackHandler.onItemSelected(job);
        } else{
            completeJob(job,"");
        }
    }
    
    /**
     * Completes a job for the current user. The owner's status is set to complete before anything
     * is sent, so the row redraws as done at once; a failed submit sets it back to the accepted
     * status and shows a toast. A job the user does not own returns without a request.
     */
    public void completeJob(final JobItemContent job,String remark ) {
        final GroupUser owner = job.findOwner(userProfile.getId());
        
        TaskSubmitListener listener = new TaskSubmitListener() {

            @Override
            public void onStart() {
                
            }

            @Override
            public void onFinished(GroupUser user, boolean success) {
                if(success) {
                    markTaskComplete(job);
                    SmartCoverAdapter.this.notifyDataSetChanged();
                } else {
                    owner.setStatu("3-accept");
                    GroupsHelper.showToast("任务完成失败，请重新提交", 10);
                    SmartCoverAdapter.this.notifyDataSetChanged();
                }
            }
        };
        
        final WorksInOneDayContent todayWorks = GroupDataService.getInstance().getTodayWorks();
        if(owner != null) {
            owner.setStatu("5-complete");
        } else {
            return;
        }
        
        // Online jobs that exist on the server go through TaskSubmitTask, with the session id
        // attached when the job is today's running work. Offline or unsynced jobs are queued with
        // OfflineTaskSyncTask and reported as succeeded at once.
        if (GroupsHelper.isNetworkConnected(activity) && !job.getId().startsWith("offline")) {
            String workId = null;
            if(todayWorks != null && job.getId().equals(todayWorks.getTask_id())) {
                workId = todayWorks.getId();
            } 
            
            TaskSubmitTask doneTask = new TaskSubmitTask(null, "5-complete",
                    owner, "", job.getId(), remark, workId, listener);
            doneTask.executeOnExecutor(NetTask.executor, new Void[0]);
        } else {
            OfflineTaskSyncTask.completeJob(activity, job.getId(), "", remark);
            listener.onFinished(owner, true);
        }

        // Refreshes at once with the optimistic status; the listener refreshes again when the
        // result arrives.
        SmartCoverAdapter.this.notifyDataSetChanged();
    }

}
