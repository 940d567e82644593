package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class TwoStringNetTask extends NetTask {

    private String flowId;
    private String followerUids;

    public TwoStringNetTask(String flowId, String followerUids) {
        this.flowId = flowId;
        this.followerUids = followerUids;
    }

    @Override
    protected BaseContent buildContent() {
        // The two strings are passed in constructor order, flowId then followerUids.
        return GroupApi.changeFollowerUids(flowId, followerUids);
    }
}
