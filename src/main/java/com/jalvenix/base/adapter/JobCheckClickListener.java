/*
 * Handles a tap on a job's finish control in a SmartCoverAdapter row: it sets the icon to
 * ic_select, strikes through and recolors the title, then posts a JobCheckRunnable that passes the
 * job to the adapter's handleJobDone 200 ms later, so the finished look shows first.
 */
package com.jalvenix.base.adapter;

import android.graphics.Paint;
import android.view.View;

import com.jalvenix.content.JobListContent;
import com.valmedor.www.R;

class JobCheckClickListener implements View.OnClickListener {
    final JobListContent.JobItemContent job;
    final SmartCoverAdapter.FeedViewHolder holder;
    final SmartCoverAdapter adapter;

    JobCheckClickListener(SmartCoverAdapter smartCoverAdapter, SmartCoverAdapter.FeedViewHolder feedViewHolder, JobListContent.JobItemContent jobItemContent) {
        this.adapter = smartCoverAdapter;
        this.holder = feedViewHolder;
        this.job = jobItemContent;
    }

    @Override
    public void onClick(View v) {
        this.holder.taskFinishIcon.setImageResource(R.drawable.ic_select);
        // strike through the title, then mark the job done after a short delay
        this.holder.taskContent.getPaint().setFlags(this.holder.taskContent.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.holder.taskContent.setTextColor(-8947849);
        // The runnable reads the job from this listener, not from the holder, so handleJobDone
        // still gets the tapped job if the row is rebound during the delay.
        this.holder.taskContent.postDelayed(new JobCheckRunnable(this), 200);
    }
}
