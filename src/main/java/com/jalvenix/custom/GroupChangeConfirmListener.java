/*
 * Confirm handler for the edit-scope dialog; it saves the group change picked in a
 * GroupChooseClickListener, reusing that listener's activity, target and callback.
 */
package com.jalvenix.custom;

import android.content.DialogInterface;

import com.jalvenix.task.NetTask;

class GroupChangeConfirmListener implements
DialogInterface.OnClickListener {
final String groupId;

final GroupChooseClickListener clickListener;

GroupChangeConfirmListener(GroupChooseClickListener clickListener,
	String groupId) {
this.clickListener = clickListener;
this.groupId = groupId;
}

@Override
public void onClick(DialogInterface dialog, int which) {
// The clicked button's index, as a string, is sent as the action type.
new GroupChooserDialog.SaveGroupTask(clickListener.activity,
	clickListener.targetId, groupId, "" + which,
	clickListener.callback).executeOnExecutor(
		NetTask.executor);
}

}
