package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class IndexedNetTask extends NetTask {

    private String groupIds;
    private int count;
    private int index;

    public IndexedNetTask(String groupIds, int count, int index) {
        this.groupIds = groupIds;
        this.count = count;
        this.index = index;
    }

    @Override
    protected BaseContent buildContent() {
        // The API order is index before count, unlike the constructor.
        return GroupApi.getIndexedList(groupIds, index, count);
    }
}
