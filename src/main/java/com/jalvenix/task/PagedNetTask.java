package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class PagedNetTask extends NetTask {

    private String first;
    private String second;
    private int page;
    private int size;

    public PagedNetTask(String first, String second, int page, int size) {
        this.first = first;
        this.second = second;
        this.page = page;
        this.size = size;
    }

    @Override
    protected BaseContent buildContent() {
        // The API takes size before page, which is the reverse of the constructor's order.
        return GroupApi.getPagedList(first, second, size, page);
    }
}
