/*
 * Dialog button handler that starts deletion of one job. It builds a JobSubmitTask from the
 * adapter's activity, the job id and its is_cycle value, attaches JobDeleteCallback for the result
 * and JobDeleteCancelCallback for cancellation, then starts it with startCancellable.
 */
package com.jalvenix.base.adapter;

import android.content.DialogInterface;

import com.jalvenix.base.JobSubmitTask;
import com.jalvenix.content.JobListContent;

class JobDeleteClickListener implements DialogInterface.OnClickListener {
    final JobListContent.JobItemContent job;
    final SmartCoverAdapter adapter;

    JobDeleteClickListener(SmartCoverAdapter smartCoverAdapter, JobListContent.JobItemContent jobItemContent) {
        this.adapter = smartCoverAdapter;
        this.job = jobItemContent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String is_schedule = job.getIs_cycle();
        JobSubmitTask jobSubmitTask = new JobSubmitTask(adapter.activity, this.job.getId(), is_schedule, new JobDeleteCallback(this));
        jobSubmitTask.setCancelCallback(new JobDeleteCancelCallback(this));
        jobSubmitTask.startCancellable();
    }
}
