/*
 * Shows a user's tasks in a list adapter divided into sections by due day, with a section for
 * undated tasks at the end. setTasks copies the new list and calls rebuildSections, which turns
 * the tasks into titled sections and tells the list to redraw. The SectionedAdapter base then asks
 * getSectionView for header rows and getChildView, which uses getItemView, for task rows. Every
 * task row is drawn as completed: struck through and in grey. Tapping a row passes the ids of all
 * tasks, in adapter order, to the job-detail screen through showTaskDetail.
 */
package com.jalvenix.base;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.UITableView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class TaskListAdapter extends SectionedAdapter {
    
    /**
     * The shared source of truth: rebuildSections and showTaskDetail both read this list, and only
     * setTasks replaces its contents.
     */
    private GroupsBaseActivity activity;
    private ArrayList<JobItemContent> tasks;
    private UserProfile userProfile;
    private UITableView tableView;
    /**
     * Opaque white by default; getSectionView reads it each time it builds a header.
     */
    private int headerBackgroundColor = 0xFFFFFFFF;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    
    public static interface OnTaskClickListener {
        void onTaskClick(JobItemContent task);
    }
    
    private OnTaskClickListener listener;
    /**
     * The current user is read once here, so a later change of session does not reach an adapter
     * that already exists.
     */
    public TaskListAdapter(GroupsBaseActivity activity, OnTaskClickListener listener) {
        tasks = new ArrayList<JobListContent.JobItemContent>();
        this.activity = activity;
        userProfile = SessionManager.getCurrentUser();
        this.listener = listener;
    }
    
    public class TaskViewHolder {
        RelativeLayout rootLayout;
        TextView memberText;
        TextView contentText;
    }
    
    /**
     * Joins up to three owner nicknames with commas and then adds a suffix. A user whose id
     * GroupDataService cannot find also gets "(已离职)". Four users A to D give "A,B,C等4人负责", three
     * give "A,B,C负责", one gives "A负责", and a null or empty list gives "".
     */
    public static String formatOwnerNames(String groupId, ArrayList<GroupUser> users) {
        if ((users != null) && !users.isEmpty()) {
            StringBuilder ownerBuilder = new StringBuilder();
            for (int i = 0; i < users.size(); i++) {
                GroupUser userProfile = GroupDataService.getInstance().getUserById(users.get(i).getUser_id());
                if (userProfile != null) {
                    ownerBuilder.append(users.get(i).getNickname());
                } else {
                    ownerBuilder.append(users.get(i).getNickname() + "(已离职)");
                }

                // At index 2 with more than three owners the loop stops early and prints the total
                // count instead of the remaining names.
                if (i == 2 && users.size() > 3) {
                    ownerBuilder.append("等" + users.size() + "人负责");
                    break;
                } else if (i < users.size() - 1) {
                    ownerBuilder.append(",");
                } else {
                    ownerBuilder.append("负责");
                }
            }

            return ownerBuilder.toString();
        } else {
            return "";
        }
    }
    
    /**
     * The click listener is set again on every bind, so a recycled row always opens the task it
     * currently shows.
     */
    private void bindViewHolder(TaskViewHolder holder,  final JobItemContent item) {
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTaskDetail(item.getId());
            }
        });
        holder.memberText.setText(formatOwnerNames(item.getFrom_group_id(), item.getOwners()));
    }
    
    /**
     * Starts a new section each time the day offset differs from the previous dated task. Only
     * consecutive equal offsets merge, so offsets 0, 0, 1, 0 give today (2), tomorrow (1) and then
     * a second today section (1).
     */
    private void rebuildSections() {
        clearSections();
        
        ArrayList<JobItemContent> noDateTasks = new ArrayList<JobItemContent>();
        // A sentinel value, so the first dated task always opens a section; tasksInSameDay is
        // therefore set before the else branch can use it.
        int previousDate = Integer.MIN_VALUE;
        ArrayList<JobItemContent> tasksInSameDay = null;
        for (JobItemContent task : tasks) {
            // Tasks with a null or empty completion date skip the grouping and keep their original
            // order in the final section.
            if (task.getComplete_date() == null || task.getComplete_date().equals("")) {
                noDateTasks.add(task);
                continue;
            }

            int daysUntil = GroupsHelper.getDaysToDate(task.getComplete_date());
            if (daysUntil != previousDate) {
                tasksInSameDay = new ArrayList<JobItemContent>();
                tasksInSameDay.add(task);
                addSection(formatSectionTitle(daysUntil), tasksInSameDay, null);
                previousDate = daysUntil;
            } else {
                tasksInSameDay.add(task);
            }
        }
        
        // An undated section is added only when such tasks exist, and it always comes after the
        // dated ones.
        if (!noDateTasks.isEmpty()) {
            addSection("无完成日期", noDateTasks, null);
        }
        notifyDataSetChanged();        
    }

    @Override
    public int getChildViewType(Object item) {
        return TYPE_ITEM;
    }
    
    @Override
    public int getViewTypeCount() {
        // Two row types, header and task, even though getChildViewType only ever reports the task
        // type.
        return 2;
    }

    @Override
    public View getChildView(int section, View convertView) {
        return getItemView(section, convertView);
    }
    
    @Override
    public View getSectionView(int section, View convertView) {
        // A fresh header is inflated on every call instead of reusing convertView.
        View layout = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
        Section secMsg = (Section) getItem(section);
        ((TextView) layout.findViewById(R.id.task_section_text)).setText(secMsg.getTitle());
        layout.setBackgroundColor(headerBackgroundColor);
        return layout;
    }
    
    /**
     * An offset of 0 adds the "今天" prefix, 1 adds "明天", and any other value, past dates included,
     * shows only GroupsHelper's date label.
     */
    public String formatSectionTitle(int daysUntilDate) {
        if (daysUntilDate == 0) {
            return "今天 " + GroupsHelper.getDateLabel(0);
        } else if ((daysUntilDate == 1)) {    
            return "明天 " + GroupsHelper.getDateLabel(1);
        } else {
            return GroupsHelper.getDateLabel(daysUntilDate);
        }

    }

    public View getItemView(int position, View convertView) {
        TaskViewHolder holder;
        View taskItemView = convertView;
        // View-holder reuse: a convertView from this adapter already carries a TaskViewHolder as
        // its tag, so the findViewById lookups run only once per inflated row.
        if (convertView == null) {
            holder = new TaskViewHolder();
            taskItemView = activity.getLayoutInflater().inflate(R.layout.home_task_my_complete_listarray, null);
            holder.rootLayout = (RelativeLayout) taskItemView.findViewById(R.id.task_root);
            holder.memberText = (TextView) taskItemView.findViewById(R.id.task_member);
            holder.contentText = (TextView) taskItemView.findViewById(R.id.task_content);
            taskItemView.setBackgroundColor(Color.WHITE);
            taskItemView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }
        
        final JobItemContent item = (JobItemContent) getItem(position);
        bindViewHolder(holder, item);
        
        int flags = holder.contentText.getPaintFlags();

        // completed tasks are shown struck through and greyed out
        holder.contentText.getPaint().setFlags(flags |= Paint.STRIKE_THRU_TEXT_FLAG);
        holder.contentText.setTextColor(0xFFAAAAAA);
        holder.contentText.setText(GroupsHelper.buildJobTitleSpan(item, activity));
        
        return taskItemView;
    }

    /**
     * A null list is ignored and leaves the current tasks and sections as they are. Otherwise the
     * contents are copied in, so later changes to the caller's list do not show up.
     */
    public void setTasks(ArrayList<JobItemContent> list) {
        if (list != null) {
            tasks.clear();
            tasks.addAll(list);
            rebuildSections();
        }
    }

    /**
     * Headers built after this call use the new colour; it does not refresh the list by itself.
     */
    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }


    /**
     * Passes the full list of ids so the detail screen can move between tasks, along with the
     * index of the tapped one. If an id appears twice the last index wins, and an id that is not
     * found opens nothing.
     */
    public void showTaskDetail(String jobId) {
        ArrayList<String> jobIds = new ArrayList<String>();
        int jobPosition = -1;
        for (int i = 0; i < tasks.size(); i++) {  
            jobIds.add(tasks.get(i).getId());
            if (tasks.get(i).getId().equals(jobId)) {
                jobPosition = i;
            }
        }
        
        if (jobPosition != -1) {
            ActivityLauncher.openJobDetailWithIndex(activity, "", jobPosition, jobIds);
        }
    }

}
