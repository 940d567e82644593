/*
 * When the task that JobDeleteClickListener started is cancelled, the job goes back to
 * GroupDataService.updateJob and the adapter redraws, the same recovery JobDeleteCallback uses on
 * failure.
 */
package com.jalvenix.base.adapter;

import com.jalvenix.base.JobSubmitTask;
import com.jalvenix.service.GroupDataService;

class JobDeleteCancelCallback implements JobSubmitTask.CancelCallback {
    final JobDeleteClickListener clickListener;

    JobDeleteCancelCallback(JobDeleteClickListener jobDeleteClickListener) {
        this.clickListener = jobDeleteClickListener;
    }

    @Override
    public void onCancel() {
        GroupDataService.getInstance().updateJob(this.clickListener.job);
        this.clickListener.adapter.notifyDataSetChanged();
    }
}
