package com.jalvenix.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;

import java.util.ArrayList;

/**
 * Lists the members who share one value on an appraise board, titled with that value. Picking a
 * member opens that member's appraise page in the group.
 */
public class MultipleUserDialog {

	private final AlertDialog dialog;

	public MultipleUserDialog(final GroupsBaseActivity activity, final String groupId, String value, final ArrayList<String> uids) {
		String[] names = new String[uids.size()];
		for (int i = 0; i < uids.size(); i++) {
			GroupUser user = GroupDataService.getInstance().getUserById(uids.get(i));
			// A member the data service no longer knows is shown by id.
			names[i] = user == null ? uids.get(i) : user.getNickname();
		}
		dialog = new AlertDialog.Builder(activity).setTitle(value).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				ActivityLauncher.openGroupOneUserAppraise(activity, uids.get(which), groupId);
			}
		}).setNegativeButton("取消", null).create();
	}

	public void show() {
		dialog.show();
	}
}
