/*
 * Lists log entries in a plain BaseAdapter. setLogs copies the given entries into the adapter's
 * own list and refreshes. getView then binds each entry into a listarray_log_detail_work_record
 * row by building an HTML string and rendering it with Html.fromHtml. The string holds the entry's
 * status or content, its type-specific task or sales-chance detail, and the customer name. Tapping
 * a row opens the work record detail for that log's id.
 */
package com.jalvenix.base.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.UserLogDetailContent.LogItemContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class UserLogAdapter extends BaseAdapter {
    private GroupsBaseActivity activity;
    /**
     * The adapter owns this list. setLogs copies entries into it, so later changes to the caller's
     * list do not reach the adapter until setLogs is called again.
     */
    private ArrayList<LogItemContent> logs = new ArrayList<>();

    public class LogViewHolder {
        LinearLayout rootLayout;
        TextView timeView;
        TextView contentView;
        ImageView dividerView;
    }

    public UserLogAdapter(GroupsBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * A null argument leaves the adapter empty instead of failing.
     */
    public void setLogs(ArrayList<LogItemContent> logs) {
        this.logs.clear();
        if (logs != null) {
            this.logs.addAll(logs);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LogViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listarray_log_detail_work_record, null);
            holder = new LogViewHolder();

            holder.rootLayout = (LinearLayout) view.findViewById(R.id.root);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.contentView = (TextView) view.findViewById(R.id.content);
            holder.dividerView = (ImageView) view.findViewById(R.id.divider);
            view.setTag(holder);
        } else {
            holder = (LogViewHolder) view.getTag();
        }

        final LogItemContent logItem = (LogItemContent) getItem(position);

        holder.timeView.setText(GroupsHelper.getTimeOfDay(logItem.getCreated()));

        StringBuilder builder = new StringBuilder();
        // A non-empty customer status renders as "marked customer as" plus the status mapped
        // through GlobalDefine.getCustomerStatusText. Otherwise the log content is shown.
        // getCustomer_status, getType and getCustomer_id must be non-null.
        if (!logItem.getCustomer_status().equals("")) {
            builder.append("<font color=#3b3c3e>将客户标记为 </font>"
                        + "<font color=#9b9b9b>\"" + GlobalDefine.getCustomerStatusText(logItem.getCustomer_status()) + "\"</font>");
        } else {
            builder.append("<font color=#3b3c3e>" + logItem.getContent() + "</font>");
        }
        
        // Types "4" and "6" append the task text with the log content plus a colon removed.
        // Example: content "Call" and task_content "Call:follow up" render ": follow up".
        if ((logItem.getType().equals("4") || logItem.getType().equals("6")) && logItem.getTask_info() != null) {
            builder.append("<font color=#3b3c3e>: " + logItem.getTask_info().getTask_content().replace((logItem.getContent() + ":"),"")
                    + "</font>");
        } else if (logItem.getType().equals("5") && logItem.getSale_chance_info() != null) {
            builder.append("<font color=#3b3c3e>将销售机会 \"" + logItem.getSale_chance_info().getSale_chance_name()
                        + "\" 标记为 </font><font color=#9b9b9b>" + "\"" + logItem.getSale_chance_info().getSale_phase_key() + " "
                        + logItem.getSale_chance_info().getSale_phase_value() + "%\"</font>");
        }

        // The customer name comes from the GroupDataService record first, then from the log's own
        // customer_name. Nothing is added when both are missing.
        if (!logItem.getCustomer_id().equals("")) {
            CustomerItemContent customerItem = GroupDataService.getInstance().findCustomerById(logItem.getCustomer_id());
            if (customerItem != null) {
                builder.append(" <font color=#9b9b9b>" + customerItem.getName() + "</font>");
            } else if (!TextUtils.isEmpty(logItem.getCustomer_name())) {
                builder.append(" <font color=#9b9b9b>" + logItem.getCustomer_name() + "</font>");
            }
        }
        
        holder.contentView.setText(Html.fromHtml(builder.toString()));

        // A new listener on each bind captures this row's logItem, so a recycled row opens the
        // correct record.
        holder.rootLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openCrmWorkRecordDetail(activity, logItem.getId());
            }
        });

        // Only the last row hides its divider; for example, with 3 logs only position 2 does. The
        // divider is set back to VISIBLE on other rows, because a recycled row may have been last
        // before.
        if (position == getCount() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return view;
    }

}
