/*
 * Backs a swipeable, date-sectioned task list in one of five modes fixed at construction. Each
 * notifyDataSetChanged reloads jobItems from GroupDataService for the mode, regroups them through
 * rebuildSections, reports the new item count to the OnCountChangedListener and then redraws.
 * getTaskView binds a row's time labels, importance icon, owners and done look, and registers its
 * ViewHolder so the swipe callbacks can reach it. onMove recolors the back views during a swipe,
 * and onRelease picks the action by direction and distance, deferring a full finish through
 * pendingActions to onDismiss. Finishing runs through handleFinish and completeTask, and deleting
 * through confirmDelete and the Delete listener classes.
 */
package com.jalvenix.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.activity.TaskActivity;
import com.jalvenix.base.adapter.SmartCoverAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.custom.JobDelayDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.LocationNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ProgressCommentTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskListAdapter3 extends SectionedAdapter implements com.fortysevendeg.swipelistview.SwipeListViewListener {
    /**
     * Backing list for the sections. It is package-visible because DeleteResultCallback removes
     * from it, and notifyDataSetChanged refills it whenever the mode's loader returns a list.
     */
    ArrayList<JobListContent.JobItemContent> jobItems = new ArrayList<JobListContent.JobItemContent>();
    /**
     * Mode values. Besides choosing the loader, mode sets the row layout: only TYPE_TODAY and
     * TYPE_LATER show the finish button, only TYPE_ASSIGNED and TYPE_WATCHING bind owner names,
     * and only TYPE_TODAY gets a single untitled section and its own time labels.
     */
    public static final int TYPE_TODAY = 1;
    public static final int TYPE_LATER = 2;
    public static final int TYPE_COMPLETED = 3;
    public static final int TYPE_ASSIGNED = 4;
    public static final int TYPE_WATCHING = 5;
    /**
     * Set once in the constructor and never changed, so every row of one adapter takes the same
     * layout branches.
     */
    private int mode;
    /**
     * Package-visible so the delete listeners and callbacks can call updateListView on it.
     */
    TaskActivity activity;
    /**
     * Read once at construction. Its id finds the user's owner entry in canComplete, completeTask,
     * markCompletedByMe and the progress swipe, and its nickname goes to the job detail screen.
     */
    private UserProfile currentUser;
    /**
     * Used only for getHeaderViewsCount, to turn swipe positions, which count list headers, into
     * adapter positions.
     */
    private BottomAlignPullToRefreshUISwipeTableView listView;
    /**
     * Returned by getChildViewType: VIEW_TYPE_TASK for job items and VIEW_TYPE_SECTION for
     * anything else. getViewTypeCount reports these two.
     */
    private static final int VIEW_TYPE_TASK = 1;
    private static final int VIEW_TYPE_SECTION = 2;
    /**
     * Values stored in pendingActions for onDismiss to act on.
     */
    private static final int ACTION_FINISH = 1;
    private static final int ACTION_DELETE = 2;
    /**
     * Swipe actions waiting to run, keyed by adapter position with list headers already
     * subtracted, valued ACTION_FINISH or ACTION_DELETE. onRelease fills it and onDismiss
     * drains it.
     */
    private HashMap<Integer, Integer> pendingActions = new HashMap<>();
    /**
     * Told the total item count after each rebuild in notifyDataSetChanged. While it is null,
     * nobody is told.
     */
    private OnCountChangedListener listener = null;
    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }
    /**
     * Receives the jobs that need feedback when finished, through handleFinish.
     */
    private TaskActivity.OnJobItemClickListener taskCallback = null;

    /**
     * Loads nothing. jobItems stays empty until the first notifyDataSetChanged runs loadJobs.
     */
    public TaskListAdapter3(
            TaskActivity activity,
            int mode,
            BottomAlignPullToRefreshUISwipeTableView listView,
            TaskActivity.OnJobItemClickListener jobItemClickListener
    ) {
        this.activity = activity;
        this.mode = mode;
        this.listView = listView;
        currentUser = SessionManager.getCurrentUser();
        taskCallback = jobItemClickListener;
    }

    /**
     * Replaces jobItems with the list for the current mode. A null result, or a mode with no
     * branch here such as TYPE_COMPLETED, leaves the previous items in place.
     */
    private void loadJobs() {
        ArrayList<JobListContent.JobItemContent> loadedJobs = null;
        if (mode == TYPE_TODAY)
            loadedJobs = GroupDataService.getInstance().getTodayJobs();
        else if (mode == TYPE_LATER)
            loadedJobs = GroupDataService.getInstance().getLaterJobs();
        else if (mode == TYPE_ASSIGNED)
            loadedJobs = GroupDataService.getInstance().getJobsAssignedToOthers();
        else if (mode == TYPE_WATCHING)
            loadedJobs = GroupDataService.getInstance().getFollowedJobs();
        // Refilled in place rather than reassigned, so jobItems stays the same object that
        // TYPE_TODAY passes to addSection and that DeleteResultCallback edits.
        if (loadedJobs != null) {
            jobItems.clear();
            jobItems.addAll(loadedJobs);
        }
    }

    /**
     * Removes every id listed in the job's subtasks_order from GroupDataService. jobItems is left
     * alone, and a null order removes nothing. DeleteResultCallback runs this before
     * notifyDataSetChanged reloads the list.
     */
    final void removeSubtasks(JobListContent.JobItemContent job) {
        if (job.getSubtasks_order() != null) {
            for (String id : job.getSubtasks_order()) {
                GroupDataService.getInstance().removeJobById(id);
            }
        }
    }

    /**
     * TYPE_TODAY gets one untitled section. Other modes group by day offset of the sort time. Expired
     * jobs go to the today section, and in TYPE_ASSIGNED that happens before the sort time is
     * looked at. Jobs without a sort time go to a last section. The rest get one section per run
     * of equal offsets. Only consecutive items share a section: offsets 2, 2, 3 give two dated
     * sections, but 2, 3, 2 give three.
     */
    private void rebuildSections() {
        clearSections();
        if (mode == TYPE_TODAY) {
            // The whole list becomes one section titled with an empty string, and getSectionView
            // gives it the transparent header.
            addSection("", jobItems, null);
        } else {
            ArrayList<Object> todayItems = new ArrayList<>();
            // Sentinel meaning no dated section is open yet, so the first dated job takes the else
            // branch and creates currentSectionItems before anything is added to it.
            int lastDaysDiff = Integer.MIN_VALUE;
            ArrayList<Object> noDeadlineItems = new ArrayList<>();
            ArrayList<Object> currentSectionItems = null;
            for (JobListContent.JobItemContent item : jobItems) {
                // In TYPE_ASSIGNED an expired job goes to today even with no sort time. In other
                // modes the sort-time check comes first, so an expired job without a sort time
                // lands in the no-deadline section.
                if (mode == TYPE_ASSIGNED && item.isJobExired()) {
                    todayItems.add(item);
                    // Setting 0 closes the open dated run. Offset 0 is caught before the equality
                    // test, so the next job with a non-zero offset always starts a new section:
                    // offsets 2, expired, 2 give two sections with the same label.
                    lastDaysDiff = 0;
                    continue;
                }
                String sortTime = item.getSortTime(false);
                // A null or empty sort time means no deadline. Outside TYPE_ASSIGNED this check
                // runs before the expiry check.
                if (sortTime == null || sortTime.equals("")) {
                    noDeadlineItems.add(item);
                } else if (!item.isJobExired()) {
                    // Day offset of the sort time. It is used both for grouping and, through
                    // formatDateLabel, for the section title.
                    int diff = GroupsHelper.getDaysToDate(sortTime);
                    if (diff == 0) {
                        todayItems.add(item);
                        lastDaysDiff = 0;
                    } else if (diff == lastDaysDiff) {
                        // Same offset as the previous dated job, so this job joins the section
                        // opened for that offset.
                        currentSectionItems.add(item);
                    } else {
                        currentSectionItems = new ArrayList<>();
                        currentSectionItems.add(item);
                        // The section is added as soon as its first job is met, so dated sections
                        // follow the order of jobItems and are not sorted here.
                        addSection(formatDateLabel(diff), currentSectionItems, null);
                        lastDaysDiff = diff;
                    }
                } else {
                    // In modes other than TYPE_ASSIGNED, expired jobs that have a sort time also
                    // go to today and close the dated run.
                    todayItems.add(item);
                    lastDaysDiff = 0;
                }
            }
            // The today section is made only after the whole scan, because due-today and expired
            // jobs can sit anywhere in jobItems. An empty one is skipped, so no bare header
            // appears.
            if (!todayItems.isEmpty()) {
                insertSection(formatDateLabel(0), todayItems, null, true);
            }
            if (!noDeadlineItems.isEmpty()) {
                // Added after the loop, so it follows every dated section that addSection added.
                addSection("无截止日期", noDeadlineItems, null);
            }
        }
    }

    @Override
    public View getChildView(int index, View convertView) {
        // Only task rows are built here; any other index gets null.
        View result = null;
        if (getItemViewType(index) == VIEW_TYPE_TASK) {
            result = getTaskView(index, convertView);
        }
        return result;
    }

    @Override
    public int getChildViewType(Object item) {
        if (item instanceof JobListContent.JobItemContent) {
            return VIEW_TYPE_TASK;
        }
        return VIEW_TYPE_SECTION;
    }

    @Override
    public View getSectionView(int index, View convertView) {
        // TYPE_TODAY has a single untitled section, so its header is a plain transparent view with no
        // title bound.
        if (mode == TYPE_TODAY) {
            return activity.getLayoutInflater().inflate(R.layout.home_task_transparent_header, null);
        } else {
            // A new header is inflated on every call; the passed-in view is not reused.
            convertView = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
            // The item at a header index is expected to be the Section object itself.
            Section section = (Section) this.getItem(index);
            TextView headerText = (TextView) convertView.findViewById(R.id.task_section_text);
            headerText.setText(section.getTitle());
        }
        return convertView;
    }

    /**
     * Builds or rebinds one task row. Most view properties are set on both sides of each
     * condition, because a reused row keeps what the previous task left, such as a red time color
     * or a strikethrough.
     */
    public View getTaskView(int position, View convertView) {
        ViewHolder holder;
        View resultView;
        // With no view to reuse, the layout is inflated and each view is looked up once, then kept
        // in a ViewHolder stored as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            resultView = activity.getLayoutInflater().inflate(R.layout.home_task_my_task_listarray, null);
            holder.root = (RelativeLayout) resultView.findViewById(R.id.home_task_my_task_root);
            holder.content = (TextView) resultView.findViewById(R.id.task_content);
            holder.time = (TextView) resultView.findViewById(R.id.task_time);
            holder.finishBtn = (RelativeLayout) resultView.findViewById(R.id.task_finish_btn);
            holder.finishIcon = (ImageView) resultView.findViewById(R.id.task_finish_icon);
            holder.stateIcon = (ImageView) resultView.findViewById(R.id.task_state_icon);
            holder.bottomDivider = (LinearLayout) resultView.findViewById(R.id.task_bottom_divider);
            holder.owner = (TextView) resultView.findViewById(R.id.task_owner);
            holder.timeTip = (TextView) resultView.findViewById(R.id.task_time_tip);
            holder.timeRoot = (LinearLayout) resultView.findViewById(R.id.task_time_root);
            holder.taskRoot = (LinearLayout) resultView.findViewById(R.id.task_root);
            holder.back = (RelativeLayout) resultView.findViewById(R.id.back);
            holder.backBtn = (LinearLayout) resultView.findViewById(R.id.back_btn);
            holder.backImage = (ImageView) resultView.findViewById(R.id.back_image);
            holder.backText = (TextView) resultView.findViewById(R.id.back_text);
            holder.backLeft = (RelativeLayout) resultView.findViewById(R.id.back_left);
            holder.backLeftBtn = (LinearLayout) resultView.findViewById(R.id.back_left_btn);
            holder.backLeftImage = (ImageView) resultView.findViewById(R.id.back_left_image);
            holder.backLeftText = (TextView) resultView.findViewById(R.id.back_left_text);
            resultView.setTag(holder);
        } else {
            resultView = convertView;
            holder = (ViewHolder) resultView.getTag();
        }

        ViewGroup.LayoutParams params = resultView.getLayoutParams();
        if (params != null) {
            // Set on every bind so a reused row never keeps a height assigned elsewhere.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            resultView.setLayoutParams(params);
        }

        // getChildView calls this only for VIEW_TYPE_TASK indexes, so the cast holds there.
        final JobListContent.JobItemContent currentTask = (JobListContent.JobItemContent) getItem(position);
        // Records this holder for the task. onMove gets it back with findKey(job) to recolor the
        // row's back views.
        put(holder, currentTask);

        final CharSequence styledTitle = GroupsHelper.buildJobTitleSpan(currentTask, activity);
        holder.content.setText(styledTitle);
        // Default time color, reset on each bind because the expired branches turn it red.
        holder.time.setTextColor(0xff555555);
        // An empty string means unset for these three values. They are compared with equals, so
        // they must not be null.
        final String remindTime = currentTask.getTodayVaildRemindTime();
        final String startDate = currentTask.getStart_date();
        final String endDate = currentTask.getEnd_date_normal();
        boolean isExpired = currentTask.isJobExired();
        // TYPE_TODAY picks labels in this order. Remind plus start shows the remind time; start
        // alone shows the start; start and end put the end in timeTip and the start in time;
        // remind alone shows the remind time; otherwise the end is shown. Start and end appear as
        // a time of day when on today, and as month, day, hour and minute otherwise.
        if (mode == TYPE_TODAY) {
            if (isExpired) {
                holder.time.setText("\u8fc7\u671f");
                holder.time.setTextColor(0xffea6363);
                holder.timeTip.setVisibility(View.GONE);
            } else {
                holder.timeTip.setVisibility(View.VISIBLE);
                // The remind time string is parsed as an int, falling back to 0 if it isn't one,
                // and getRemindTime turns that into the time formatted here.
                if (!remindTime.equals("") && !startDate.equals("")) {
                    holder.timeTip.setText("\u63d0\u9192");
                    holder.time.setText(GroupsHelper.getTimeOfDay(currentTask.getRemindTime(GroupsHelper.parseIntOr(remindTime, 0))));
                } else if (!startDate.equals("")) {
                    if (endDate.equals("")) {
                        holder.timeTip.setText("\u5f00\u59cb");
                        if (currentTask.isJobStartToday()) {
                            holder.time.setText(GroupsHelper.getTimeOfDay(startDate));
                        } else {
                            holder.time.setText(GroupsHelper.toMonthDayHourMinute(startDate));
                        }
                    } else {
                        if (currentTask.isJobEndToday()) {
                            holder.timeTip.setText(GroupsHelper.getTimeOfDay(endDate));
                        } else {
                            holder.timeTip.setText(GroupsHelper.toMonthDayHourMinute(endDate));
                        }
                        if (currentTask.isJobStartToday()) {
                            holder.time.setText(GroupsHelper.getTimeOfDay(startDate));
                        } else {
                            holder.time.setText(GroupsHelper.toMonthDayHourMinute(startDate));
                        }
                    }
                } else if (!remindTime.equals("")) {
                    holder.timeTip.setText("\u63d0\u9192");
                    holder.time.setText(GroupsHelper.getTimeOfDay(currentTask.getRemindTime(GroupsHelper.parseIntOr(remindTime, 0))));
                } else {
                    holder.timeTip.setText("\u5230\u671f");
                    holder.time.setText(GroupsHelper.getTimeOfDay(endDate));
                }
            }
        } else {
            // In other modes, a job with neither date hides the time column and gives the task
            // block a 10dp left margin. Any date brings the column back with a 0 margin.
            RelativeLayout.LayoutParams taskParams = (RelativeLayout.LayoutParams) holder.taskRoot.getLayoutParams();
            if (startDate.equals("") && endDate.equals("")) {
                holder.timeRoot.setVisibility(View.GONE);
                taskParams.leftMargin = GroupsHelper.dpToPx(10.0F);
            } else {
                taskParams.leftMargin = 0;
                holder.timeRoot.setVisibility(View.VISIBLE);
                if (isExpired) {
                    holder.time.setText("\u8fc7\u671f");
                    holder.time.setTextColor(0xffea6363);
                    holder.timeTip.setVisibility(View.GONE);
                } else if (!startDate.equals("") && !endDate.equals("")) {
                    holder.timeTip.setVisibility(View.VISIBLE);
                    holder.time.setText(GroupsHelper.getTimeOfDay(startDate));
                    if (currentTask.isStartEndSameday()) {
                        holder.timeTip.setText(GroupsHelper.getTimeOfDay(endDate));
                    } else {
                        holder.timeTip.setText(GroupsHelper.toMonthDayHourMinute(endDate));
                    }
                } else if (!startDate.equals("") && endDate.equals("")) {
                    holder.timeTip.setText("\u5f00\u59cb");
                    holder.timeTip.setVisibility(View.VISIBLE);
                    holder.time.setText(GroupsHelper.getTimeOfDay(startDate));
                } else if (!endDate.equals("")) {
                    holder.timeTip.setText("\u5230\u671f");
                    holder.timeTip.setVisibility(View.VISIBLE);
                    holder.time.setText(GroupsHelper.getTimeOfDay(endDate));
                }
            }
            // Written back on every bind, because a reused row may carry the margin set for
            // another job.
            holder.taskRoot.setLayoutParams(taskParams);
        }

        // Only these two level strings show an icon, 50dp wide for very important and 30dp for
        // important. Any other level hides it.
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
        if (currentTask.getLevel().equals("3-very_important")) {
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.veryimportant);
            iconParams.width = GroupsHelper.dpToPx(50.0F);
            holder.stateIcon.setLayoutParams(iconParams);
        } else if (currentTask.getLevel().equals("2-important")) {
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.important);
            iconParams.width = GroupsHelper.dpToPx(30.0F);
            holder.stateIcon.setLayoutParams(iconParams);
        } else {
            holder.stateIcon.setVisibility(View.GONE);
        }

        // Other modes hide the finish button and add a 10dp right margin. Since mode never
        // changes, no row of this adapter ever needs that margin undone.
        if (mode == TaskListAdapter3.TYPE_TODAY || mode == TaskListAdapter3.TYPE_LATER) {
            holder.finishBtn.setVisibility(View.VISIBLE);
        } else {
            holder.finishBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) holder.taskRoot.getLayoutParams();
            mainParams.rightMargin = GroupsHelper.dpToPx(10.0F);
            holder.taskRoot.setLayoutParams(mainParams);
        }

        // Owner text is bound only in these modes; elsewhere the owner view keeps the layout's own
        // setting.
        if (mode == TaskListAdapter3.TYPE_ASSIGNED || mode == TaskListAdapter3.TYPE_WATCHING) {
            if (currentTask.getOwners() == null || currentTask.getOwners().isEmpty()) {
                holder.owner.setVisibility(View.GONE);
            } else {
                String ownerNames = buildOwnerText(currentTask.getFrom_group_id(), currentTask.getOwners());
                holder.owner.setText(ownerNames);
                holder.owner.setVisibility(View.VISIBLE);
            }
        }

        // A new listener is made on every bind, so a reused row's button acts on the task now
        // shown rather than the one the row was built for.
        holder.finishBtn.setOnClickListener(new OnFinishClickListener(this, holder, currentTask));

        // While a completion submit for this id is pending, the row keeps the done look and the
        // button is disabled, so a second tap can't start another submit. Otherwise every part of
        // that look is reset.
        if (TaskSubmitTask.isPending(currentTask.getId())) {
            holder.finishIcon.setImageResource(R.drawable.ic_select);
            int flags = holder.content.getPaintFlags();
            holder.content.getPaint().setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.content.setTextColor(0xff777777);
            holder.finishBtn.setEnabled(false);
        } else {
            holder.finishIcon.setImageResource(R.drawable.btn_finish_n);
            int flags = holder.content.getPaintFlags();
            holder.content.getPaint().setFlags(flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.content.setTextColor(0xff333333);
            holder.finishBtn.setEnabled(true);
        }

        // Tapping the row opens this task's job detail through openTaskChat.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTaskChat(currentTask.getId());
            }
        });
        return resultView;
    }

    /**
     * Builds owner text from group user list
     */
    public String buildOwnerText(String groupId, ArrayList<GroupInfoContent.GroupUser> owners) {
        // Names at most three owners, and a user that GroupDataService no longer knows gets the
        // (已离职) suffix. Owners A, B give "A,B负责" and A, B, C give "A,B,C负责". Five owners A to E
        // give "A,B,C等5人负责", because the loop stops after the third name. No owners give an empty
        // string.
        if (owners == null || owners.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < owners.size(); idx++) {
            if (GroupDataService.getInstance().getUserById(owners.get(idx).getUser_id()) != null) {
                sb.append(owners.get(idx).getNickname());
            } else {
                sb.append(owners.get(idx).getNickname()).append("(已离职)");
            }
            if (idx == 2 && owners.size() > 3) {
                sb.append("等" + owners.size() + "人负责");
                break;
            }
            if (idx < owners.size() - 1) {
                sb.append(",");
            } else {
                sb.append("负责");
            }
        }
        return sb.toString();
    }

    /**
     * Finds the section holding the position and checks whether the item is its last entry.
     * indexOf matches the first equal item, so with duplicates the first one decides. A missing
     * section or item list gives false.
     */
    public boolean isLastInSection(int position, Object item) {
        Section section = this.getSectionForPosition(position);
        if (section != null && section.getItems() != null) {
            int count = section.getItems().size();
            int sectionPos = section.getItems().indexOf(item);
            return sectionPos == count - 1;
        }
        return false;
    }

    /**
     * True only if the current user is one of the task's owners and that owner's status isn't
     * 5-complete.
     */
    public boolean canComplete(JobListContent.JobItemContent task) {
        GroupInfoContent.GroupUser owner = task.findOwner(currentUser.getId());
        return owner != null && !owner.getStatu().equals("5-complete");
    }

    /**
     * Renames the first job whose id matches, then stops. It calls the superclass's
     * notifyDataSetChanged, skipping loadJobs and rebuildSections, so the current sections are
     * redrawn with the edited item.
     */
    public void replaceTaskId(String oldId, String newId) {
        if (jobItems != null) {
            for (int idx = 0; idx < jobItems.size(); idx++) {
                if (jobItems.get(idx).getId().equals(oldId)) {
                    jobItems.get(idx).setId(newId);
                    super.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Updates the first matching job and leaves a field alone when its argument is null. Unlike
     * replaceTaskId, it calls this class's notifyDataSetChanged, which reloads jobItems from
     * GroupDataService and regroups the sections.
     */
    public void updateTaskDates(String taskId, String startDate, String endDate, ArrayList<String> noticeSearch) {
        if (jobItems != null) {
            for (int idx = 0; idx < jobItems.size(); idx++) {
                if (jobItems.get(idx).getId().equals(taskId)) {
                    if (startDate != null) jobItems.get(idx).setStart_date(startDate);
                    if (endDate != null) jobItems.get(idx).setEnd_date_normal(endDate);
                    if (noticeSearch != null) jobItems.get(idx).setNotice_set(noticeSearch);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Marks the current user's owner entry 5-complete before anything is sent, so the row shows
     * done at once; if the user isn't an owner, nothing happens. Without a network, or for an id
     * starting with offline, the completion goes to OfflineTaskSyncTask and counts as a success
     * right away. Otherwise a TaskSubmitTask sends it, and its listener keeps or rolls back the
     * status.
     */
    public void completeTask(final JobListContent.JobItemContent task, String comment) {
        final GroupInfoContent.GroupUser owner = task.findOwner(currentUser.getId());
        TaskSubmitTask.TaskSubmitListener listener = new TaskSubmitTask.TaskSubmitListener() {
            @Override
            public void onStart() {}

            @Override
            public void onFinished(GroupInfoContent.GroupUser user, boolean success) {
                if (success) {
                    markCompletedByMe(task);
                } else {
                    // Failure sets the status to 3-accept whatever it was before the call, then
                    // shows a retry toast and redraws.
                    owner.setStatu("3-accept");
                    GroupsHelper.showToast("任务完成失败，请重新提交", 10);
                    notifyDataSetChanged();
                }
            }
        };
        if (owner != null) {
            owner.setStatu("5-complete");
            boolean isOffline = !GroupsHelper.isNetworkConnected(activity) || task.getId().startsWith("offline");
            if (isOffline) {
                OfflineTaskSyncTask.completeJob(activity, task.getId(), "", comment);
                // Called directly with success, so markCompletedByMe runs before this method
                // returns.
                listener.onFinished(owner, true);
            } else {
                TaskSubmitTask submitTask = new TaskSubmitTask(
                        null,
                        "5-complete",
                        owner,
                        "",
                        task.getId(),
                        comment,
                        listener
                );
                // Submitted on NetTask's shared executor.
                submitTask.executeOnExecutor(NetTask.executor, new Void[0]);
            }
            // Redraws with the 5-complete status on both the offline and the online path.
            notifyDataSetChanged();
        }
    }

    /**
     * Offsets 0 and 1 get a fixed prefix before the date label. Any other offset, negative ones
     * included, gets the date label alone.
     */
    public String formatDateLabel(int diff) {
        if (diff == 0) {
            return "\u4eca\u5929 " + GroupsHelper.getDateLabel(0);
        }
        if (diff == 1) {
            return "\u660e\u5929 " + GroupsHelper.getDateLabel(1);
        }
        return GroupsHelper.getDateLabel(diff);
    }

    /**
     * Sets the status only; nothing is redrawn here.
     */
    public void markCompletedByMe(JobListContent.JobItemContent task) {
        GroupInfoContent.GroupUser owner = task.findOwner(currentUser.getId());
        if (owner != null) {
            owner.setStatu("5-complete");
        }
    }

    public OnCountChangedListener getListener() {
        return this.listener;
    }

    public void setListener(OnCountChangedListener callback) {
        this.listener = callback;
    }

    /**
     * Removes the job from GroupDataService before asking, then refreshes so its row is gone while
     * the dialog is open. Yes starts the delete through DeleteConfirmListener. No, or dismissing
     * the dialog, hands the job back to updateJob and refreshes, as DeleteCancelCallback does for
     * a cancelled submission.
     */
    public void confirmDelete(final JobListContent.JobItemContent task) {
        GroupDataService.getInstance().removeJobById(task.getId());
        AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(activity, "确定删除任务?");
        dialogBuilder.setPositiveButton("是", new DeleteConfirmListener(this, task));
        dialogBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupDataService.getInstance().updateJob(task);
                activity.updateListView();
            }
        });
        AlertDialog dialog = dialogBuilder.show();
        // Set on the dialog that show returned. It covers back-button and outside dismissal, which
        // neither button handles.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GroupDataService.getInstance().updateJob(task);
                activity.updateListView();
            }
        });
        activity.updateListView();
    }

    /**
     * A job that needs feedback when done goes to the activity's item-click callback instead of
     * being completed here. Any other job is completed with an empty comment.
     */
    public void handleFinish(JobListContent.JobItemContent job) {
        if (job.isJobDoneFeedback()) {
            taskCallback.onJobItemClick(job);
        } else {
            completeTask(job, "");
        }
    }

    @Override
    public boolean canSwipeRight(int position) {
        // Header rows and section headers can't be swiped right; only job rows can.
        int realPos = position - listView.getHeaderViewsCount();
        if (position < listView.getHeaderViewsCount()) {
            return false;
        }
        Object item = getItem(realPos);
        if (!(item instanceof JobListContent.JobItemContent)) {
            return false;
        }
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

    /**
     * Recolors the row's back views while swiping. The thresholds (90dp right; 80dp and 140dp
     * left) must stay equal to those in onRelease, or the look during the swipe won't match what
     * happens on release.
     */
    @Override
    public void onMove(int position, float offset) {
        if (position < listView.getHeaderViewsCount()) {
            return;
        }
        int realPos = position - listView.getHeaderViewsCount();
        JobListContent.JobItemContent job = (JobListContent.JobItemContent) getItem(realPos);
        if (job != null) {
            // The holder that put registered for this job in getTaskView.
            ViewHolder holder = (ViewHolder) this.findKey(job);
            // Past 90dp to the right, the color and percent text come from SmartCoverAdapter, and
            // the button moves by offset minus 90dp to follow the finger, so 40px past the
            // threshold moves it 40px. Below 90dp it sits at rest on grey.
            if (offset > 0.0F) {
                if (offset > GroupsHelper.dpToPx(90.0F)) {
                    int percent = SmartCoverAdapter.swipeToPercent(offset);
                    holder.backLeft.setBackgroundColor(SmartCoverAdapter.swipeToColor(offset));
                    holder.backLeftText.setText(percent + "%");
                    holder.backLeftImage.setVisibility(View.GONE);
                    com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backLeftBtn, offset - GroupsHelper.dpToPx(90.0F));
                } else {
                    holder.backLeft.setBackgroundColor(0xff999999);
                    holder.backLeftText.setText("\u8c03\u6574\u8fdb\u5ea6");
                    holder.backLeftImage.setVisibility(View.GONE);
                    com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backLeftBtn, 0.0F);
                }
            } else if (offset < -GroupsHelper.dpToPx(140.0F)) {
                holder.back.setBackgroundColor(0xffdc4437);
                holder.backText.setText("\u63a8\u8fdf");
                holder.backImage.setVisibility(View.INVISIBLE);
                com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backBtn, GroupsHelper.getScreenWidth(activity, 68) + (offset + GroupsHelper.dpToPx(80.0F)));
            } else if (offset < -GroupsHelper.dpToPx(80.0F)) {
                holder.back.setBackgroundColor(0xfff5b400);
                holder.backText.setText("\u5f00\u59cb");
                holder.backImage.setVisibility(View.INVISIBLE);
                com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backBtn, GroupsHelper.getScreenWidth(activity, 68) + (offset + GroupsHelper.dpToPx(80.0F)));
            } else {
                holder.back.setBackgroundColor(0xff999999);
                holder.backText.setText("\u5f00\u59cb");
                holder.backImage.setVisibility(View.INVISIBLE);
                com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backBtn, GroupsHelper.getScreenWidth(activity, 68));
            }
        }
    }

    @Override
    public void onStartClose(int position, boolean right) {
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

    public void openTaskChat(String taskId) {
        ArrayList<String> order = new ArrayList<String>();
        ArrayList<Object> allItems = getAllItems();
        int pos = -1;
        for (int idx = 0; idx < allItems.size(); idx++) {
            JobListContent.JobItemContent task = (JobListContent.JobItemContent) allItems.get(idx);
            order.add(task.getId());
            if (task.getId().equals(taskId)) {
                pos = idx;
            }
        }
        if (pos != -1) {
            ActivityLauncher.openJobDetailWithIndex(activity, currentUser.getNickname(), pos, order);
        }
    }

    /**
     * True, so the swipe list hands every release to onRelease.
     */
    @Override
    public boolean handlesRelease(int position) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Order matters: jobs are reloaded, then regrouped, then the listener gets the count of
        // the rebuilt items, and only then does the list redraw from the new sections.
        loadJobs();
        rebuildSections();
        if (listener != null) {
            listener.onCountChanged(getAllItems().size());
        }
        super.notifyDataSetChanged();
    }

    /**
     * Runs the actions onRelease stored for these positions, then drops each so it runs once.
     * Positions include headers and are shifted the same way as in onRelease.
     */
    @Override
    public void onDismiss(int[] positions) {
        for (int idx = 0; idx < positions.length; idx++) {
            int realPos = positions[idx] - listView.getHeaderViewsCount();
            JobListContent.JobItemContent job = (JobListContent.JobItemContent) getItem(realPos);
            if (pendingActions.containsKey(realPos)) {
                int action = pendingActions.get(realPos).intValue();
                if (action == ACTION_FINISH) {
                    handleFinish(job);
                } else if (action == ACTION_DELETE) {
                    confirmDelete(job);
                }
                pendingActions.remove(realPos);
            }
        }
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
     * Decides what a released swipe does. Flags dismiss and toRight start false on each call. Only
     * a full-percent finish that needs no feedback sets them (and animate) true and leaves the
     * action to onDismiss. Right swipes under 90dp do nothing.
     */
    @Override
    public void onRelease(int position, float offset, SwipeListView.ReleaseResult swipeResult) {
        swipeResult.dismiss = false;
        swipeResult.toRight = false;
        // Releases on header rows do nothing and leave both flags false.
        if (position >= listView.getHeaderViewsCount()) {
            final int realPos = position - listView.getHeaderViewsCount();
            final JobListContent.JobItemContent job = (JobListContent.JobItemContent) getItem(realPos);
            if (job != null) {
                if (offset > 0.0F) {
                    if (offset > GroupsHelper.dpToPx(90.0F)) {
                        int percent = SmartCoverAdapter.swipeToPercent(offset);
                        // At 100 percent the swipe finishes the task. A lower percent is posted as
                        // progress and, once the server accepts it, stored on the user's owner entry.
                        if (percent == 100) {
                            // A job needing feedback is handed on at once and the row springs
                            // back, rather than waiting for a dismissal.
                            if (job.isJobDoneFeedback()) {
                                swipeResult.dismiss = false;
                                handleFinish(job);
                            } else {
                                // Keyed by realPos, the same header-shifted index that onDismiss
                                // looks up.
                                pendingActions.put(realPos, ACTION_FINISH);
                                swipeResult.dismiss = true;
                                swipeResult.toRight = true;
                                swipeResult.animate = true;
                            }
                        } else {
                            // Posts the percent as a string with an empty comment. dismiss is
                            // false, so the row springs back instead of being dismissed.
                            ProgressCommentTask task = new ProgressCommentTask(job.getId(), percent + "", "", currentUser.getId());
                            task.setListener(new TaskListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onResult(BaseContent result) {
                                    // The owner entry is looked up when the response arrives. A
                                    // failed check, or a user who isn't an owner, leaves the
                                    // progress unchanged.
                                    GroupInfoContent.GroupUser owner = job.findOwner(currentUser.getId());
                                    if (GroupsHelper.checkResponse(result, activity, false) && owner != null) {
                                        owner.setProgress(percent + "");
                                        GroupsHelper.showProgressToast(job, owner);
                                    }
                                }
                            });
                            task.executeWithComment();
                            swipeResult.dismiss = false;
                        }
                    }
                } else if (offset < -GroupsHelper.dpToPx(140.0F)) {
                    if (job.getId().startsWith("offline")) {
                        AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
                        builder.setMessage("\u4efb\u52a1\u8fd8\u6ca1\u6709\u521b\u5efa").setPositiveButton("\u77e5\u9053\u4e86", null).show();
                        swipeResult.dismiss = false;
                    } else if (job.checkEditRight()) {
                        JobDelayDialog delayDialog = new JobDelayDialog(activity, job, new JobDelayDialog.OnDelayChangeListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    GroupsHelper.showToast("操作成功", 10);
                                    notifyDataSetChanged();
                                } else {
                                    GroupsHelper.showToast("操作失败", 10);
                                }
                            }
                        });
                        delayDialog.show();
                    } else {
                        AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
                        builder.setMessage("\u8fd9\u662f\u522b\u4eba\u5206\u914d\u7ed9\u4f60\u7684\u4efb\u52a1\uff0c\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539\u622a\u6b62\u65e5\u671f\u3002").setPositiveButton(
                                "\u77e5\u9053\u4e86", null).show();
                    }
                } else if (offset < -GroupsHelper.dpToPx(80.0F)) {
                    if (job.getId().startsWith("offline")) {
                        AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
                        builder.setMessage("\u4efb\u52a1\u8fd8\u6ca1\u6709\u521b\u5efa").setPositiveButton("\u77e5\u9053\u4e86", null).show();
                    } else {
                        LocationNetTask locationTask = new LocationNetTask(job.getId(), GroupsHelper.getContentSummary(job));
                        locationTask.setListener(new TaskListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onResult(BaseContent result) {
                                // The progress dialog is closed on every result. Only a response
                                // that passes checkResponse shows success and stores the returned
                                // work data, with its start times refreshed against the server
                                // time.
                                activity.dismissProgressDialog();
                                if (GroupsHelper.checkResponse(result, activity, false)) {
                                    GroupsHelper.showToast("操作成功", 10);
                                    // The cast assumes that a response passing the check is a
                                    // WorkBoardMyNowContent.
                                    WorkBoardMyNowContent worksResult = (WorkBoardMyNowContent) result;
                                    worksResult.getData().refreshStartTime(worksResult.getServer_time());
                                    GroupDataService.getInstance().setTodayWorks(worksResult.getData());
                                }
                            }
                        });
                        activity.showSubmittingDialog();
                        locationTask.requestLocation(activity);
                    }
                    swipeResult.dismiss = false;
                }
            }
        }
    }

    /**
     * Every position may swipe left, headers included; onMove and onRelease skip header rows
     * themselves.
     */
    @Override
    public boolean canSwipeLeft(int position) {
        return true;
    }

    /**
     * Two types, matching VIEW_TYPE_TASK and VIEW_TYPE_SECTION.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Views of one task row, kept as the row's tag and registered with put. backLeft and its
     * children sit behind right swipes (positive offsets), and back and its children sit behind
     * left swipes.
     */
    public class ViewHolder {
        RelativeLayout root;
        ImageView finishIcon;
        TextView time;
        TextView content;
        RelativeLayout finishBtn;
        LinearLayout timeRoot;
        LinearLayout taskRoot;
        ImageView stateIcon;
        LinearLayout bottomDivider;
        TextView owner;
        TextView timeTip;
        ImageView extraIcon;
        TextView stateText;
        RelativeLayout back;
        LinearLayout backBtn;
        ImageView backImage;
        TextView backText;
        RelativeLayout backLeft;
        LinearLayout backLeftBtn;
        ImageView backLeftImage;
        TextView backLeftText;
    }
}
