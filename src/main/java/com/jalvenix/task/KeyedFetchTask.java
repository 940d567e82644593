package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Sends a request for the given key to the server
 */
public class KeyedFetchTask extends NetTask {
    private String key = "";

    /**
     * @param key The key sent with the request
     */
    public KeyedFetchTask(String key) {
        this.key = key;
    }

    @Override
    protected BaseContent buildContent() {
        // Each run passes the key to GroupApi.deleteFlow and returns its result as is.
        return GroupApi.deleteFlow("", "", key);
    }
}
