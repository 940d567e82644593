/*
 * Runs one parameterless GroupApi.getNowWorking request and returns its result.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Basic one-shot request without parameters
 */
public class SimpleFetchTask extends NetTask {
    @Override
    protected BaseContent buildContent() {
        return GroupApi.getNowWorking();
    }
}
