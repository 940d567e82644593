/*
 * Requests GroupApi.getNewFileFolderList; the task takes no parameters.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class PlainNetTask2 extends NetTask {

    @Override
    protected BaseContent buildContent() {
        return GroupApi.getNewFileFolderList();
    }
}
