package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Passes the key to GroupApi.delSalesTargetItem without any check.
 */
public class SimpleKeyTask extends NetTask {

    private String key = "";

    public SimpleKeyTask(String key) {
        this.key = key;
    }

    @Override
    protected BaseContent buildContent() {

        return GroupApi.delSalesTargetItem("", "", key);
    }
}
