package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * A one-shot NetTask that sets a flag for the given key
 */
public class FlagSetTask extends NetTask {
    String key; // The key sent to the server
    boolean flag; // The flag value to set

    /**
     * @param key The key sent to the server
     * @param flag The flag value to set
     */
    public FlagSetTask(String key, boolean flag) {
        this.key = key;
        this.flag = flag;
    }

    @Override
    protected BaseContent buildContent() {
        // Key and flag are sent as given; an empty or null key is not rejected.
        return GroupApi.getProjectDetail("", "", key, flag);
    }
}
