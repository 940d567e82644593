/*
 * Handles the confirming button of the delete dialog built in TaskListAdapter3.confirmDelete. A
 * click starts a cancellable JobSubmitTask for the job's id and cycle flag. DeleteResultCallback
 * handles its outcome and DeleteCancelCallback a cancellation, both through this listener's
 * adapter and item fields. The clicked button index is not used.
 */
package com.jalvenix.base;

import android.content.DialogInterface;

import com.jalvenix.content.JobListContent;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final TaskListAdapter3 adapter;
    final JobListContent.JobItemContent item;

    DeleteConfirmListener(TaskListAdapter3 adapter, JobListContent.JobItemContent content) {
        this.adapter = adapter;
        this.item = content;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String cycleFlag = item.getIs_cycle();
        JobSubmitTask submitTask = new JobSubmitTask(
                adapter.activity,
                item.getId(),
                cycleFlag,
                new DeleteResultCallback(this)
        );
        submitTask.setCancelCallback(new DeleteCancelCallback(this));
        submitTask.startCancellable();
    }
}
