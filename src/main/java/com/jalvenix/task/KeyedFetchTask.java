package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Deletes the given flow on the server
 */
public class KeyedFetchTask extends NetTask {
    private String flowId = "";

    /**
     * @param flowId The flow to delete
     */
    public KeyedFetchTask(String flowId) {
        this.flowId = flowId;
    }

    @Override
    protected BaseContent buildContent() {
        // Each run passes the flow id to GroupApi.deleteFlow and returns its result as is.
        return GroupApi.deleteFlow("", "", flowId);
    }
}
