package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class ApproverListNetTask extends NetTask {

    ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approvers = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
    ArrayList<String> followerUids = new ArrayList<String>();
    private String appId = "";

    /**
     * Each non-null approver is deep-copied, so later edits by the caller do not change what is
     * sent. Null entries are dropped. followerUids is stored by reference without a copy.
     */
    public ApproverListNetTask(String appId, ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approvers, ArrayList<String> followerUids) {
        this.followerUids = followerUids;
        this.appId = appId;
        if (approvers != null) {
            for (ExcelAppModuleContent.ExcelAppApproverItem item : approvers) {
                if (item == null) continue;
                ExcelAppModuleContent.ExcelAppApproverItem copy = (ExcelAppModuleContent.ExcelAppApproverItem) item.deepCopy();
                this.approvers.add(copy);
            }
        }
    }

    @Override
    protected BaseContent buildContent() {
        // Only the approvers go through EmptyValueFilter; the follower uids are serialized plainly.
        return GroupApi.submitApproverList("", "", appId, JSON.toJSONString(approvers, new GroupsHelper.EmptyValueFilter()), JSON.toJSONString(followerUids));
    }
}
