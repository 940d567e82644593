/*
 * Fetches sale target items, passing the key and integer value to GroupApi.getSaleTargetItems as
 * given.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class IntFieldTask extends NetTask {

    private String key;
    private int value;

    public IntFieldTask(String key, int value) {
        this.key = key;
        this.value = value;
    }

    @Override
    protected BaseContent buildContent() {

        return GroupApi.getSaleTargetItems("", "", key, value);
    }
}
