/*
 * Submits a custom form definition together with its approver ids and follower uids, identified by
 * templateId and templateName. The constructor only stores references to the three lists, and
 * buildContent serializes them to JSON when the request is built, so changes the caller makes to
 * the lists before then are sent.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class CustomItemNetTask extends NetTask {

    private ArrayList<ShenpiCustomItemContent> customItems;
    private ArrayList<String> approverIds;
    private ArrayList<String> followerUids;
    private String templateId = "";
    private String templateName = "";

    /**
     * No copies or null checks are made here; the lists are read only when buildContent runs.
     */
    public CustomItemNetTask(String templateId, String templateName, ArrayList<ShenpiCustomItemContent> items, ArrayList<String> approverIds, ArrayList<String> followerUids) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.customItems = items;
        this.approverIds = approverIds;
        this.followerUids = followerUids;
    }

    @Override
    protected BaseContent buildContent() {
        // Only customItems goes through EmptyValueFilter; approverIds and followerUids are
        // serialized plainly. templateId and templateName come after the three JSON strings.
        return GroupApi.submitCustomItems("", "", JSON.toJSONString(customItems, new GroupsHelper.EmptyValueFilter()),
                JSON.toJSONString(approverIds), JSON.toJSONString(followerUids), templateId, templateName);
    }
}
