/*
 * Calls GroupApi.delProject with two empty strings and holds no parameters of its own.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class EmptyArgsNetTask extends NetTask {

    @Override
    protected BaseContent buildContent() {
        return GroupApi.delProject("", "");
    }
}
