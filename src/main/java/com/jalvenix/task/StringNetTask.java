/*
 * Requests GroupApi.readConfirm for the stored id, passing it unchanged when the request is built.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class StringNetTask extends NetTask {

    String id;

    public StringNetTask(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.readConfirm(id);
    }
}
