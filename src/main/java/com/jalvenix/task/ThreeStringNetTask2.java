/*
 * Transfers a file to a folder: buildContent passes fileId, folderId and folderSpecial, in
 * constructor order, to GroupApi.transferFileForFolder. The values are stored as given.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class ThreeStringNetTask2 extends NetTask {

    private String fileId;
    private String folderId;
    private String folderSpecial;

    public ThreeStringNetTask2(String fileId, String folderId, String folderSpecial) {
        this.fileId = fileId;
        this.folderId = folderId;
        this.folderSpecial = folderSpecial;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.transferFileForFolder(this.fileId, this.folderId, this.folderSpecial);
    }
}
