/*
 * Fetches the sale target detail for the given id through GroupApi.getSaleTargetDetail, without
 * checking the id.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class IdQueryTask extends NetTask {

    private String id = "";

    public IdQueryTask(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {

        return GroupApi.getSaleTargetDetail("", "", id);
    }
}
