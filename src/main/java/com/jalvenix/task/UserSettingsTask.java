package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Loads the user's own member details in the company.
 */
public class UserSettingsTask extends NetTask {

    private String userId;
    private String token;
    private String companyId;

    public UserSettingsTask(String userId, String token, String companyId) {
        this.userId = userId;
        this.token = token;
        this.companyId = companyId;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getCompanyUserInfo(userId, token, companyId, userId);
    }
}
