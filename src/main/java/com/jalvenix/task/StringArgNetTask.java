/*
 * Requests GroupApi.getExcelDetail for the stored id, which is passed unchanged when the request
 * is built.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class StringArgNetTask extends NetTask {

    private String id;

    public StringArgNetTask(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getExcelDetail(id);
    }
}
