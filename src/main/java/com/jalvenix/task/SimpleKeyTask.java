package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Passes the sale target id to GroupApi.delSalesTargetItem without any check.
 */
public class SimpleKeyTask extends NetTask {

    private String saleTargetId = "";

    public SimpleKeyTask(String saleTargetId) {
        this.saleTargetId = saleTargetId;
    }

    @Override
    protected BaseContent buildContent() {

        return GroupApi.delSalesTargetItem("", "", saleTargetId);
    }
}
