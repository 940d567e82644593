/*
 * When the delete submission is cancelled, passes the job to GroupDataService.updateJob and
 * refreshes the activity's list, as confirmDelete does for a dismissed dialog.
 */
package com.jalvenix.base;

import com.jalvenix.service.GroupDataService;

class DeleteCancelCallback implements JobSubmitTask.CancelCallback {
    final DeleteConfirmListener owner;

    DeleteCancelCallback(DeleteConfirmListener listener) {
        owner = listener;
    }

    @Override
    public void onCancel() {
        GroupDataService.getInstance().updateJob(owner.item);
        owner.adapter.activity.updateListView();
    }
}
