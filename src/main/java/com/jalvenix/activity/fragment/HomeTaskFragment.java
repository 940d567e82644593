/*
 * Shows the tasks for one calendar day chosen elsewhere, with a header row for creating a new
 * task. A caller supplies the full task list through setTasks and the day through setSelectedDate.
 * TaskAdapter.refresh then calls getTasksForDate, which filters that list for today or future days
 * and, for today and past days, adds completed tasks cached per day in tasksByDate. When a day up
 * to today has no cache entry, refresh starts LoadTasksTask, which fetches that day's tasks on
 * NetTask.executor, caches the ones isTaskHidden accepts, and refreshes again if the same day is
 * still selected. setActivity must be called before onCreateView, because views are inflated
 * through that activity.
 */
package com.jalvenix.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.JobListContent.JobSortNoRemindCompartor;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.calendar.CalendarListener;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("DefaultLocale") public class HomeTaskFragment extends Fragment {
    public String tag = "HomeCaldroidTaskFragment";


    /**
     * Header row from onCreateView. It stays in the list and is shown or hidden by changing its
     * height, so it is null until the view exists.
     */
    RelativeLayout newTaskRow;

    /**
     * Makes the header visible at a fixed 50dp, converted to pixels for the current screen
     * density.
     */
    private void expandNewTaskRow() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newTaskRow.getLayoutParams();
        int h = GroupsHelper.dpToPx(50.0F);
        params.height = h;
        newTaskRow.setLayoutParams(params);
    }

    /**
     * A height of zero hides the row but keeps it attached as the list header, so expandNewTaskRow
     * can show it again later.
     */
    private void collapseNewTaskRow() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newTaskRow.getLayoutParams();
        int h = 0;
        params.height = h;
        newTaskRow.setLayoutParams(params);
    }


    private Activity activity;

    /**
     * Resets the selected day to today each time the view is created, so a recreated view starts
     * on today rather than on the previous selection.
     */
    private void bindViews(View view) {
        selectedDate = DateTime.today(TimeZone.getDefault());
        taskList = (ListView) view.findViewById(R.id.page_day_task_list);
        emptyHint = (TextView) view.findViewById(R.id.empty_hint);
        emptyHint.setVisibility(View.INVISIBLE);

    }

    private CalendarListener calendar;

    /**
     * Date-only value; setSelectedDate removes the time part so the gteq, lteq and isSameDayAs
     * comparisons work on whole days.
     */
    private DateTime selectedDate = null;
    /**
     * Per-day cache of fetched completed tasks, keyed by the "YYYY-MM-DD" date4j format. Every
     * reader and writer must use that same pattern or lookups miss.
     */
    private HashMap<String, ArrayList<JobItemContent>> tasksByDate = new HashMap<String, ArrayList<JobItemContent>>();
    /**
     * Full task list from setTasks; getTasksForDate only filters it and never changes it.
     */
    private ArrayList<JobItemContent> tasks = new ArrayList<JobItemContent>();

    /**
     * Dropping the entry makes needsLoad true again for that day, so the next refresh fetches it
     * again.
     */
    public void clearSelectedDayCache() {
        if (selectedDate != null) {
            String key = selectedDate.format("YYYY-MM-DD");
            tasksByDate.remove(key);
        }
    }

    public interface TaskLoadListener {
        public void onLoadStarted();

        public void onLoadFinished(boolean success);
    }

    public TaskLoadListener listener = null;

    /**
     * Restores only what saveState stored under the same tag, and it replaces the fragment's
     * arguments.
     */
    public void restoreState(Bundle savedState, String tag) {
        if (savedState != null) {
            if (savedState.containsKey(tag)) {
                Bundle args = savedState.getBundle(tag);
                this.setArguments(args);
            }
        }
    }


    /**
     * createBundle returns an empty Bundle, so this stores an empty entry under the tag.
     */
    public void saveState(Bundle outState, String tag) {
        Bundle args = createBundle();
        outState.putBundle(tag, args);
    }

    public void setCalendar(CalendarListener calendar) {
        this.calendar = calendar;
    }


    /**
     * Days up to yesterday collapse the new-task row, and today or later expands it. newTaskRow is
     * used directly, so this must run after onCreateView.
     */
    public void setSelectedDate(DateTime date) {
        selectedDate = DateTime
                .forDateOnly(date.getYear(), date.getMonth(), date.getDay());

        DateTime today = DateTime.today(TimeZone.getDefault());
        if (selectedDate.gteq(today)) {
            expandNewTaskRow();
        } else {
            collapseNewTaskRow();
        }
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Copies the given items into the existing list instead of keeping the caller's list; null
     * just clears it.
     */
    public void setTasks(ArrayList<JobItemContent> tasks) {
        this.tasks.clear();
        if (tasks != null) {
            this.tasks.addAll(tasks);
        }
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public void setListener(TaskLoadListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is ignored, so that day keeps whatever it had. An empty list is stored, which
     * counts as loaded for needsLoad.
     */
    public void cacheTasks(DateTime date, ArrayList<JobItemContent> tasks) {
        if (tasks != null) {
            String key = date.format("YYYY-MM-DD");
            tasksByDate.put(key, tasks);
        }
    }

    public CalendarListener getCalendar() {
        return calendar;
    }

    public DateTime getSelectedDate() {
        return selectedDate;
    }


    /**
     * Holds its own copy of the rows for the selected day, rebuilt by refresh, and binds each row
     * to item_content layout views.
     */
    public class TaskAdapter extends BaseAdapter {
        private ArrayList<JobItemContent> items;

        public TaskAdapter() {
            super();
            items = new ArrayList<JobItemContent>();
        }

        public class ViewHolder {
            RelativeLayout rowRoot;
            TextView contentView;
            TextView timeView;
            TextView timeTipView;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled rows through ViewHolder. Every style is set on both branches, so a
         * recycled row never keeps the strike-through or colors of the task it showed before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = activity.getLayoutInflater().inflate(R.layout.home_task_caldroid_listarray, null);

                holder.rowRoot = (RelativeLayout) convertView.findViewById(R.id.home_task_my_task_root);
                holder.contentView = (TextView) convertView.findViewById(R.id.task_content);
                holder.timeView = (TextView) convertView.findViewById(R.id.task_time);
                holder.timeTipView = (TextView) convertView.findViewById(R.id.task_time_tip);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final JobItemContent item = (JobItemContent) getItem(position);

            SpannableStringBuilder builder = GroupsHelper.buildJobTitleSpan(item, activity);
            holder.contentView.setText(builder);


            // Hidden (completed) tasks are struck through and greyed, and they show the time of
            // day of the completion date instead of start and end times.
            if (isTaskHidden(item)) {
                int style = holder.contentView.getPaintFlags();
                style = style | Paint.STRIKE_THRU_TEXT_FLAG;
                holder.contentView.getPaint().setFlags(style);
                holder.contentView.setTextColor(0xFFAAAAAA);
                holder.timeView.setTextColor(0xFFAAAAAA);
                holder.timeView.setText(GroupsHelper.getTimeOfDay(item.getComplete_date()));
                holder.timeTipView.setVisibility(View.GONE);
            } else {
                // The strike-through flag is cleared explicitly because the paint may come from a
                // recycled row that showed a completed task.
                int style = holder.contentView.getPaintFlags();
                style = style & (~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.contentView.getPaint().setFlags(style);
                holder.contentView.setTextColor(0xFF333333);

                String start_date = item.getStart_date();
                String end_date = item.getEnd_date_normal();

                if (item.isJobExired()) {
                    holder.timeView.setText("过期");
                    holder.timeView.setTextColor(0xFFEA6363);
                    holder.timeTipView.setVisibility(View.GONE);
                } else {
                    // With both dates, the tip shows the end and the main text shows the start.
                    // Each uses only the time of day when it falls on the selected day, and month,
                    // day, hour and minute otherwise.
                    holder.timeView.setTextColor(0xFF555555);
                    holder.timeTipView.setVisibility(View.VISIBLE);
                    // Only a start date: the tip gets a fixed label, and the main text shows the
                    // start time.
                    if (!start_date.equals("")) {
                        if (end_date.equals("")) {
                            holder.timeTipView.setText("开始");
                            if (isSameDay(item.getStart_date())) {
                                holder.timeView.setText(GroupsHelper.getTimeOfDay(start_date));
                            } else {
                                holder.timeView.setText(GroupsHelper.toMonthDayHourMinute(start_date));
                            }
                        } else {
                            if (isSameDay(item.getEnd_date_normal())) {
                                holder.timeTipView.setText(GroupsHelper.getTimeOfDay(end_date));
                            } else {
                                holder.timeTipView.setText(GroupsHelper.toMonthDayHourMinute(end_date));
                            }
                            if (isSameDay(item.getStart_date())) {
                                holder.timeView.setText(GroupsHelper.getTimeOfDay(start_date));
                            } else {
                                holder.timeView.setText(GroupsHelper.toMonthDayHourMinute(start_date));
                            }
                        }
                    } else {
                        // Only an end date: a fixed label and the end's time of day. With neither
                        // date, the time is blank and the tip is hidden.
                        if (!end_date.equals("")) {
                            holder.timeTipView.setText("到期");
                            holder.timeView.setText(GroupsHelper.getTimeOfDay(end_date));
                        } else {
                            holder.timeView.setText("");
                            holder.timeTipView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // A new listener is set on every bind, so a recycled row opens the task it currently
            // shows.
            holder.rowRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTask(item.getId());
                }
            });

            return convertView;
        }

        /**
         * Changes only the current user's owner entry in memory. Nothing is sent to the server,
         * and nothing happens if the user is not an owner.
         */
        public void markComplete(JobItemContent task) {
            GroupUser user = task.findOwner(SessionManager.getCurrentUser().getId());
            if (user != null) {
                user.setStatu("5-complete");
            }
        }

        /**
         * Passes every id in the current rows plus the tapped row's position, so the detail screen
         * can page through the list. If an id appears twice, the last match wins. If the id is not
         * found, nothing opens.
         */
        public void openTask(String job_id) {
            int index = -1;
            ArrayList<String> job_ids = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                JobItemContent jobItem = items.get(i);
                job_ids.add(jobItem.getId());
                if (jobItem.getId().equals(job_id)) {
                    index = i;
                }
            }
            if (index != -1) {
                ActivityLauncher.openJobDetailWithIndex(activity, SessionManager.getCurrentUser().getNickname(), index, job_ids);
            }
        }

        /**
         * For a day up to today with no cache entry, it starts a fetch and shows the rows
         * available now, such as today's filtered tasks. When the fetch finishes, onPostExecute
         * calls refresh again, and the cached list then appears after them.
         */
        public void refresh() {
            items.clear();
            if (needsLoad(selectedDate)) {
                loadTasks();
                emptyHint.setVisibility(View.INVISIBLE);
                taskList.setVisibility(View.VISIBLE);
                ArrayList<JobItemContent> tasks = getTasksForDate(selectedDate);
                items.addAll(tasks);
            } else {
                ArrayList<JobItemContent> tasks = getTasksForDate(selectedDate);
                items.addAll(tasks);
                taskList.setVisibility(View.VISIBLE);
            }

            // Refers to the fragment's single adapter, which is this same instance once
            // onCreateView has run.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private ListView taskList;
    private TextView emptyHint;

    private TaskAdapter adapter;

    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        return bundle;
    }

    /**
     * Fetches one day's tasks for the current user and keeps the completed ones. The day is
     * captured at construction, so later selection changes do not affect it.
     */
    public class LoadTasksTask extends AsyncTask<Void, Void, Void> {

        private JobListContent result = null;

        private DateTime date;

        LoadTasksTask(DateTime date) {
            this.date = date;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLoadStarted();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile user = SessionManager.getCurrentUser();
            if (user != null) {
                // If no user is signed in, result stays null and is passed to checkResponse as is.
                result = GroupApi.fetchCompletedTasksByDate(user.getId(), user.getToken(), date.format("YYYY-MM-DD"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void nothing) {
            // Clearing the reference first means the next loadTasks call has no finished task to
            // cancel.
            loadTask = null;

            if (GroupsHelper.checkResponse(result, null, false)) {
                ArrayList<JobListContent.JobItemContent> tasks = new ArrayList<JobListContent.JobItemContent>();
                for (JobListContent.JobItemContent item : result.getData()) {
                    // Only tasks isTaskHidden accepts are cached, so the cache holds completed
                    // work and does not duplicate open tasks from setTasks.
                    if (isTaskHidden(item)) {
                        tasks.add(item);
                    }
                }
                cacheTasks(date, tasks);
                // A result for a day the user has already left is still cached, but the list is
                // redrawn only when that day is still selected.
                if (date.isSameDayAs(selectedDate)) {
                    adapter.refresh();
                }
                if (listener != null) {
                    listener.onLoadFinished(true);
                }
            } else {
                if (listener != null) {
                    listener.onLoadFinished(false);
                }
            }
        }
    }

    private LoadTasksTask loadTask = null;

    /**
     * Cancelling with AsyncTask semantics skips onPostExecute for the replaced task, so only the
     * latest requested day gets cached and shown.
     */
    public void loadTasks() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTasksTask(selectedDate);
        loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.calendar_task_view, container, false);

        bindViews(view);

        // The adapter is created once and kept across view recreation, so its rows and the caches
        // survive.
        if (adapter == null) {
            adapter = new TaskAdapter();
        }

        // The header reuses the task row layout, and its root doubles as the new-task button.
        View headView = activity.getLayoutInflater().inflate(R.layout.home_task_caldroid_listarray, null);
        newTaskRow = (RelativeLayout) headView.findViewById(R.id.home_task_my_task_root);
        newTaskRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops when showProfessionalUpgradeDialog returns false. A past day does nothing
                // further, which matches the row being collapsed there.
                if (!GroupsHelper.showProfessionalUpgradeDialog(activity, null)) {
                    return;
                }
                DateTime today = DateTime.today(TimeZone.getDefault());
                if (getSelectedDate().isSameDayAs(today)) {
                    ActivityLauncher.openCreateTaskWithTimeFlag(activity, GroupsHelper.getDefaultTaskStartTime(), GroupsHelper.getDefaultTaskEndTime(), false);
                } else if (getSelectedDate().gt(today)) {

                    // future day: one hour starting at 08:00
                    Calendar c = Calendar.getInstance();
                    // Calendar months are zero-based while date4j months start at 1, hence the
                    // minus one. For example, a selected day in month 3 becomes Calendar month 2
                    // at 08:00, formatted start to end as 08:00 to 09:00. Seconds are left over
                    // but the format drops them.
                    c.set(getSelectedDate().getYear(), getSelectedDate().getMonth() - 1, getSelectedDate().getDay(), 8, 0);

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String start_date = df.format(c.getTime());

                    c.add(Calendar.HOUR_OF_DAY, 1);
                    String end_date = df.format(c.getTime());
                    ActivityLauncher.openCreateTaskWithTimeFlag(activity, start_date, end_date, false);
                }
            }
        });
        TextView todoText = (TextView) headView.findViewById(R.id.task_content);
        todoText.setText("+新建任务");
        todoText.setTextColor(0xFF999999);
        expandNewTaskRow();

        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView after an adapter is set.
        taskList.addHeaderView(headView);
        taskList.setAdapter(adapter);

        adapter.refresh();

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the private child fragment manager field of Fragment through reflection. If that
        // field does not exist in the Fragment class at runtime, detaching throws a
        // RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Today: tasks that GroupsHelper.isJobNeedRemind accepts. Future days: tasks it rejects whose
     * sort time falls on that day, ignoring blank sort times. Both are sorted with
     * JobSortNoRemindCompartor. Past days take nothing from the list. For today and earlier,
     * cached completed tasks are then appended unsorted after the rest.
     */
    public ArrayList<JobItemContent> getTasksForDate(DateTime date) {
        ArrayList<JobItemContent> tasks = new ArrayList<JobItemContent>();
        DateTime today = DateTime.today(TimeZone.getDefault());
        if (date.isSameDayAs(today)) {
            for (int i = 0; i < this.tasks.size(); i++) {
                JobItemContent item = this.tasks.get(i);
                if (GroupsHelper.isJobNeedRemind(item, false)) {
                    tasks.add(item);
                }
            }
            Collections.sort(tasks, new JobSortNoRemindCompartor());
        } else if (date.gt(today)) {
            for (int i = 0; i < this.tasks.size(); i++) {
                JobItemContent item = this.tasks.get(i);
                if (!GroupsHelper.isJobNeedRemind(item, false)) {
                    String cal_date = item.getSortTime(false);
                    if (!cal_date.equals("")) {
                        DateTime date_time_stamp = new DateTime(cal_date);
                        if (date.isSameDayAs(date_time_stamp)) {
                            tasks.add(item);
                        }
                    }
                }
            }
            Collections.sort(tasks, new JobSortNoRemindCompartor());
        }

        if (date.lteq(today)) {
            String key = date.format("YYYY-MM-DD");
            ArrayList<JobItemContent> mytasks = tasksByDate.get(key);
            if (mytasks != null) {
                tasks.addAll(mytasks);
            }
        }
        return tasks;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parses the timestamp with date4j and compares only the day part with the selected day.
     */
    public boolean isSameDay(String timestamp) {
        DateTime date = new DateTime(timestamp);
        if (date.isSameDayAs(getSelectedDate())) {
            return true;
        }
        return false;
    }

    /**
     * Hidden means complete as a whole, or marked complete by the current user as an owner on a
     * job that this user neither added as owner nor created. A signed-in user is required here.
     */
    public boolean isTaskHidden(JobItemContent item) {
        if (item.isJobComplete()) {
            return true;
        }

        GroupUser user = item.findOwner(SessionManager.getCurrentUser().getId());
        if (user != null && user.getStatu().equals("5-complete")) {
            if (!item.isMyAddOwnerJob() && !item.getUser_id().equals(SessionManager.getCurrentUser().getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Future days never load. Today and past days load only when the cache has no entry at all, so
     * an empty cached list still counts as loaded.
     */
    public boolean needsLoad(DateTime date) {
        DateTime today = DateTime.today(TimeZone.getDefault());
        if (date.lteq(today)) {
            String key = date.format("YYYY-MM-DD");
            ArrayList<JobItemContent> tasks = tasksByDate.get(key);
            if (tasks == null) {
                return true;
            }
        }
        return false;
    }
}
