/*
 * Passes userId, token and companyId, in constructor order, to GroupApi.logoutDemoAccount; the
 * values are stored as given at construction.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class ThreeStringNetTask extends NetTask {

    private String userId;
    private String token;
    private String companyId;

    public ThreeStringNetTask(String userId, String token, String companyId) {
        this.userId = userId;
        this.token = token;
        this.companyId = companyId;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.logoutDemoAccount(userId, token, companyId);
    }
}
