/*
 * Requests GroupApi.getFileDetail for the stored id, which is passed unchanged when the request is
 * built.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class SingleStringNetTask3 extends NetTask {

    String id;

    public SingleStringNetTask3(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getFileDetail(id);
    }
}
