/*
 * Gives a tapped finish button instant feedback: a checked icon and a struck-through grey title.
 * It then posts ResetColorRunnable on the title view to run 200 ms later, which passes the job to
 * adapter.handleFinish. The look is set only on the views, so the next getTaskView bind resets it
 * unless TaskSubmitTask still reports the job pending.
 */
package com.jalvenix.base;

import android.graphics.Paint;
import android.view.View;

import com.jalvenix.content.JobListContent;
import com.valmedor.www.R;

class OnFinishClickListener implements View.OnClickListener {
    final TaskListAdapter3 adapter;
    final TaskListAdapter3.ViewHolder holder;
    final JobListContent.JobItemContent content;

    OnFinishClickListener(TaskListAdapter3 adapter, TaskListAdapter3.ViewHolder holder, JobListContent.JobItemContent content) {
        this.adapter = adapter;
        this.holder = holder;
        this.content = content;
    }

    @Override
    public void onClick(View v) {
        holder.finishIcon.setImageResource(R.drawable.ic_select);
        holder.content.getPaint().setFlags(holder.content.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.content.setTextColor(0xff777777);
        holder.content.postDelayed(new ResetColorRunnable(this), 200L);
    }
}
