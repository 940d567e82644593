package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Sends an approval action on the block at currPos of a table record. userIds and deptIds name
 * the people and departments the action passes the record to ("" for none). The answer is an
 * ExcelDetailContent with the updated record.
 */
public class ExcelDetailTask extends NetTask {

    private String excelId;
    private String currPos;
    private String action;
    private String remark;
    private String userIds;
    private String deptIds;

    public ExcelDetailTask(String excelId, String currPos, String action, String remark, String userIds, String deptIds) {
        this.excelId = excelId;
        this.currPos = currPos;
        this.action = action;
        this.remark = remark;
        this.userIds = userIds;
        this.deptIds = deptIds;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.handleExcel(user == null ? "" : user.getId(), user == null ? "" : user.getToken(),
                excelId, currPos, action, remark, userIds, deptIds);
    }
}
