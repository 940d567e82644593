/*
 * Fetches the home task list through GroupApi.getHomeTasksByUserId. It passes the child task
 * visibility setting stored for the current user, or the setting for an empty id when NetTask has
 * no user.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

public class UserGroupListTask extends NetTask {

    @Override
    protected BaseContent buildContent() {
        String userId = user == null ? "" : user.getId();
        boolean showChildTask = AppSettingsStore.isChildTaskShown(userId);
        return GroupApi.getHomeTasksByUserId(
                "",
                "",
                1000,
                1,
                false,
                false,
                showChildTask);
    }
}
