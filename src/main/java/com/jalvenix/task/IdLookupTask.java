package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Deletes a folder by id
 */
public class IdLookupTask extends NetTask {
    private String folderId;

    public IdLookupTask(String folderId) {
        this.folderId = folderId;
    }

    @Override
    protected BaseContent buildContent() {
        // The folder id goes to deleteFolder unchecked; a null id is passed on as is.
        return GroupApi.deleteFolder(folderId);
    }
}
