/*
 * Requests default data through GroupApi.getDefaultData; the task carries no parameters.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class DefaultNetTask extends NetTask {

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getDefaultData();
    }
}
