/*
 * Handles taps on the detail area of a read-only member field, reading its type and values through
 * the owning ValueClickListener. For type "24", one user opens that user's profile, or shows a
 * toast if the user is no longer found; several users open a member list. For type "25", one id
 * opens that group's settings and several open a department list.
 */
package com.jalvenix.activity;

import android.view.View;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.GroupDataService;

class ValueDetailClickListener implements View.OnClickListener {
    final ValueClickListener parent;

    ValueDetailClickListener(ValueClickListener listener) {
        this.parent = listener;
    }

    @Override
    public void onClick(View view) {
        // The values list is read without a null check, which relies on the attaching code adding
        // this listener only when the list is non-empty.
        if (this.parent.content.getValue().getType().equals("24")) {
            if (this.parent.content.getValue().getValues().size() == 1) {
                GroupUser user = GroupDataService.getInstance().getUserById(this.parent.content.getValue().getValues().get(0));
                if (user != null) {
                    ActivityLauncher.openUserInfo(this.parent.excelActivity, user);
                    return;
                } else {
                    GroupsHelper.showToast("该用户已被移除公司", 10);
                    return;
                }
            }
            ActivityLauncher.openMemberList(this.parent.excelActivity, this.parent.content.getValue().getValues(), "成员");
        } else if (this.parent.content.getValue().getType().equals("25")) {
            if (this.parent.content.getValue().getValues().size() == 1) {
                ActivityLauncher.openGroupSettingsByType(this.parent.excelActivity, this.parent.content.getValue().getValues().get(0));
            } else {
                ActivityLauncher.openDepartmentList(this.parent.excelActivity, this.parent.content.getValue().getValues());
            }
        }
    }
}
