/*
 * Requests GroupApi.getDetail for the stored id, which is passed unchanged when the request is
 * built.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class SingleStringNetTask2 extends NetTask {

    private String id;

    public SingleStringNetTask2(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getDetail(id);
    }
}
