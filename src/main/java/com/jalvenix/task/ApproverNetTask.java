/*
 * Sends an app's approver list to the server: the constructor keeps deep copies of the given
 * approvers, and buildContent serializes them to JSON and passes them with appId to
 * GroupApi.storeIflowData.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class ApproverNetTask extends NetTask {

    ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approvers = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
    private String appId = "";

    public ApproverNetTask(String appId, ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approvers) {
        this.appId = appId;
        // A null list leaves approvers empty, so it serializes as an empty array; null entries are
        // skipped rather than copied.
        if (approvers != null) {
            for (ExcelAppModuleContent.ExcelAppApproverItem item : approvers) {
                if (item == null) continue;
                // Deep copies keep the caller's later edits out of the request built here.
                ExcelAppModuleContent.ExcelAppApproverItem copy = (ExcelAppModuleContent.ExcelAppApproverItem) item.deepCopy();
                this.approvers.add(copy);
            }
        }
    }

    @Override
    protected BaseContent buildContent() {
        // The approvers are serialized with EmptyValueFilter and stored under appId.
        return GroupApi.storeIflowData(appId, JSON.toJSONString(approvers, new GroupsHelper.EmptyValueFilter()));
    }
}
