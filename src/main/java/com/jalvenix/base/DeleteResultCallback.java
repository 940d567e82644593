/*
 * Reacts to the delete submission's outcome. Success drops the job from the adapter's jobItems,
 * removes its subtasks from GroupDataService and rebuilds the list. Failure hands the job to
 * GroupDataService.updateJob, refreshes the activity's list and shows a delete-failed toast.
 */
package com.jalvenix.base;

import com.jalvenix.service.GroupDataService;

class DeleteResultCallback implements JobSubmitTask.ResultCallback {
    final DeleteConfirmListener owner;

    DeleteResultCallback(DeleteConfirmListener listener) {
        owner = listener;
    }

    @Override
    public void onResult(String result, boolean success) {
        if (success) {
            owner.adapter.jobItems.remove(owner.item);
            owner.adapter.removeSubtasks(owner.item);
            owner.adapter.notifyDataSetChanged();
        } else {
            GroupDataService.getInstance().updateJob(owner.item);
            owner.adapter.activity.updateListView();
            GroupsHelper.showToast("删除失败", 10);
        }
    }
}
