package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.net.GroupApi;

/**
 * Sends the whole company detail as fastjson JSON; here the session id goes before the JSON.
 */
public class CrmCompanyUpdateTask extends NetTask {

    private String sessionId = "";

    private CrmCompanyDetailContent companyDetail = null;

    public CrmCompanyUpdateTask(String sessionId, CrmCompanyDetailContent companyDetail) {
        this.sessionId = sessionId;
        this.companyDetail = companyDetail;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.createOrUpdateCrmCompany("", "", sessionId, JSON.toJSONString(companyDetail));
    }
}
