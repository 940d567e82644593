package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.net.GroupApi;

/**
 * Submits the whole sale target as fastjson JSON; the JSON goes before the session id here.
 */
public class SaleTargetSubmitTask extends NetTask {

    private String sessionId = "";

    private SaleTargetContent saleTarget = null;

    public SaleTargetSubmitTask(String sessionId, SaleTargetContent saleTarget) {
        this.sessionId = sessionId;
        this.saleTarget = saleTarget;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.saveSalesTarget("", "", JSON.toJSONString(saleTarget), sessionId);
    }
}
