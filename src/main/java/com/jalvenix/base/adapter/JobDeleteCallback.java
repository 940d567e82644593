/*
 * Receives the result of the JobSubmitTask that JobDeleteClickListener starts for one job.
 */
package com.jalvenix.base.adapter;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.JobSubmitTask;
import com.jalvenix.service.GroupDataService;

class JobDeleteCallback implements JobSubmitTask.ResultCallback {
    final JobDeleteClickListener clickListener;

    JobDeleteCallback(JobDeleteClickListener jobDeleteClickListener) {
        this.clickListener = jobDeleteClickListener;
    }

    @Override
    public void onResult(String tid, boolean ret) {
        // On success the job leaves todayTasks, and its subtask order entries are removed, before
        // the list redraws.
        if (ret) {
            this.clickListener.adapter.todayTasks.remove(this.clickListener.job);
            this.clickListener.adapter.removeSubtaskOrders(this.clickListener.job);
            this.clickListener.adapter.notifyDataSetChanged();
            return;
        }
        // On failure the job is passed back to GroupDataService.updateJob, the list redraws and a
        // "删除失败" toast is shown.
        GroupDataService.getInstance().updateJob(this.clickListener.job);
        this.clickListener.adapter.notifyDataSetChanged();
        GroupsHelper.showToast("删除失败", 10);
    }
}
