/*
 * Sends a group id and enabled flag to GroupApi.changeCrmGroups and returns its result.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Simple toggle task for CRM groups
 */
public class ToggleTask extends NetTask {

    private String groupId = "";

    /**
     * The default of true is always overwritten by the constructor.
     */
    private boolean enabled = true;

    public ToggleTask(String groupId, boolean enabled) {
        this.groupId = groupId;
        this.enabled = enabled;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.changeCrmGroups("", "", groupId, enabled);

    }
}
