/*
 * Calls GroupApi.logDevice with two empty strings; the task takes no parameters.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class NoArgNetTask extends NetTask {

    @Override
    protected BaseContent buildContent() {
        return GroupApi.logDevice("", "");
    }
}
