/*
 * Requests GroupApi.getDetailById for the stored id, sending two empty strings before it.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class StringArgNetTask2 extends NetTask {

    private String id;

    public StringArgNetTask2(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getDetailById("", "", id);
    }
}
