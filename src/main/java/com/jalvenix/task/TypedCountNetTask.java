/*
 * Fetches a page for a target id from one of two GroupApi endpoints chosen by type, sending the
 * page number as a string.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class TypedCountNetTask extends NetTask {

    private String targetId = "";
    private int page = 1;
    private int type = 0;

    public TypedCountNetTask(String targetId, int type, int page) {
        this.targetId = targetId;
        this.page = page;
        this.type = type;
    }

    @Override
    protected BaseContent buildContent() {
        // Type 1 uses getFirstTypePage and type 2 getSecondTypePage; 0 and any other value return
        // null without a request. Example: page 3 is sent as "3".
        switch (type) {
            case 0:
                break;
            case 1:
                return GroupApi.getFirstTypePage("", "", targetId, page + "");
            case 2:
                return GroupApi.getSecondTypePage("", "", targetId, page + "");
            default:
                break;
        }
        return null;
    }
}
