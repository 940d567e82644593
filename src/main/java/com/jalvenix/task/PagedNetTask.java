/*
 * Fetches one page of a list for an app and list type through GroupApi.getPagedList.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class PagedNetTask extends NetTask {

    private String appId;
    private String listType;
    private int page;
    private int size;

    public PagedNetTask(String appId, String listType, int page, int size) {
        this.appId = appId;
        this.listType = listType;
        this.page = page;
        this.size = size;
    }

    @Override
    protected BaseContent buildContent() {
        // Size goes before page in this call, the reverse of the constructor order.
        return GroupApi.getPagedList(appId, listType, size, page);
    }
}
