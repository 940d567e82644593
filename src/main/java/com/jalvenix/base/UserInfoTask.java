/*
 * Fetches the current user's company profile. It passes the user's id twice, plus the token and
 * company id, and returns null when there is no user or the id is empty.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

public class UserInfoTask extends NetTask {

    @Override
    protected BaseContent buildContent() {
        if (user != null && !"".equals(user.getId())) {
            return GroupApi.getCompanyUserInfo(
                    user.getId(),
                    user.getToken(),
                    user.getCom_info().getId(),
                    user.getId());

        } else {
            return null;
        }
    }

}
