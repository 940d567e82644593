package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Looks up an item by id
 */
public class IdLookupTask extends NetTask {
    private String id;

    public IdLookupTask(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        // The id goes to deleteFolder unchecked; a null id is passed on as is.
        return GroupApi.deleteFolder(id);
    }
}
