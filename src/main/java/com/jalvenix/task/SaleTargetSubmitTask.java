package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.net.GroupApi;

/**
 * Submits the whole sale target as fastjson JSON; the JSON goes before the sale target id here.
 */
public class SaleTargetSubmitTask extends NetTask {

    private String saleTargetId = "";

    private SaleTargetContent saleTarget = null;

    public SaleTargetSubmitTask(String saleTargetId, SaleTargetContent saleTarget) {
        this.saleTargetId = saleTargetId;
        this.saleTarget = saleTarget;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.saveSalesTarget("", "", JSON.toJSONString(saleTarget), saleTargetId);
    }
}
