/*
 * Fetches data from GroupApi.getTeamWorking; the task takes no parameters.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class PlainNetTask extends NetTask {

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getTeamWorking();
    }
}
