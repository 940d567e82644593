/*
 * Turns a picked row of the group chooser into a group change. It first ignores rows that need no
 * action, then checks that every responsible user belongs to the picked group. Next it saves the
 * change on the server, asking for an edit scope first when the action type is "1". With no target
 * id, it only reports the chosen id to the callback.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.DialogInterface;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.task.NetTask;

import java.util.ArrayList;

class GroupChooseClickListener implements
DialogInterface.OnClickListener {
final GroupChooserDialog.GroupListAdapter adapter;
/**
 * Must be non-null, because it is compared with equals against the picked row.
 */
final String currentGroupId;
final ArrayList users;
final Activity activity;
final String targetId;
final GroupChooserDialog.GroupChooseCallback callback;
final String actionType;

GroupChooseClickListener(GroupChooserDialog.GroupListAdapter adapter,
	String currentGroupId, ArrayList users,
	Activity activity, String targetId,
	GroupChooserDialog.GroupChooseCallback callback,String actionType) {
super();
this.adapter = adapter;
this.currentGroupId = currentGroupId;
this.users = users;
this.activity = activity;
this.targetId = targetId;
this.callback = callback;
this.actionType = actionType;
}

@Override
public void onClick(DialogInterface dialog, int which) {
Object item = adapter.getItem(which);

String selectedGroupId = "";

if (item instanceof GroupInfoContent.GroupInfo) {
GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) item;
selectedGroupId = groupInfo.getGroup_id();
// Picking the current group stops here. Picking a group that lacks any of the users also stops
// here, after showing a message dialog.
if (currentGroupId.equals(selectedGroupId)) {
// do nothing
return;
} else if (!GroupChooserDialog
		.allUsersInGroup(users, groupInfo)) {
	DialogHelper
			.createTitledDialog(activity, "")
			.setMessage(
					"有责任人不属于“"
							+ groupInfo.getGroup_name() + "”,请返回修改")
			.setPositiveButton("知道了",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
						}
					}).create().show();
	return;
}
} else if (item instanceof String) {
String itemStr = (String) item;
if (itemStr.equals("取消")) {
// do nothing
return;
} else if (currentGroupId.equals("")) {
// do nothing
return;
}
}

// do fire here
if (targetId != null && !targetId.equals("")) {
if(actionType.equals("1")){

	TaskEditScopeDialog.create(activity, false, false, new GroupChangeConfirmListener(this, selectedGroupId)).show();
	
}else{
new GroupChooserDialog.SaveGroupTask(activity, targetId,
		selectedGroupId, actionType, callback).executeOnExecutor(
				NetTask.executor);
}
} else {
// With no target id nothing is sent to the server; the callback alone receives the id, which may
// be empty.
if (callback != null) {
callback.onGroupChosen(selectedGroupId);
}
}
}

}
