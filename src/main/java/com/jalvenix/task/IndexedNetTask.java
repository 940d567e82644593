package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class IndexedNetTask extends NetTask {

    private String sourceItemKey;
    private int page;
    private int pageSize;

    public IndexedNetTask(String sourceItemKey, int page, int pageSize) {
        this.sourceItemKey = sourceItemKey;
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    protected BaseContent buildContent() {
        // The API takes pageSize before page, the reverse of the constructor order.
        return GroupApi.getIndexedList(sourceItemKey, pageSize, page);
    }
}
