/*
 * Passes appId, groupIds, userIds and approvers unchanged to GroupApi.updateFields.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class FourStringNetTask extends NetTask {

    private String appId = null;
    private String groupIds = null;
    private String userIds = null;
    private String approvers = null;

    /**
     * Values are stored as given; buildContent passes them in constructor order, appId, groupIds,
     * userIds, approvers, although the assignments here run in another order.
     */
    public FourStringNetTask(String appId, String groupIds, String userIds, String approvers) {
        this.appId = appId;
        this.groupIds = groupIds;
        this.approvers = approvers;
        this.userIds = userIds;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.updateFields(appId, groupIds, userIds, approvers);
    }
}
