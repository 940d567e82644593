package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.net.GroupApi;

/**
 * Sends the whole company detail as fastjson JSON; here the company id goes before the JSON.
 */
public class CrmCompanyUpdateTask extends NetTask {

    private String companyId = "";

    private CrmCompanyDetailContent companyDetail = null;

    public CrmCompanyUpdateTask(String companyId, CrmCompanyDetailContent companyDetail) {
        this.companyId = companyId;
        this.companyDetail = companyDetail;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.createOrUpdateCrmCompany("", "", companyId, JSON.toJSONString(companyDetail));
    }
}
