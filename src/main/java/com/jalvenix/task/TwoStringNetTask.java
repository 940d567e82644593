package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class TwoStringNetTask extends NetTask {

    private String first;
    private String second;

    public TwoStringNetTask(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    protected BaseContent buildContent() {
        // The two strings are passed in constructor order, first then second.
        return GroupApi.changeFollowerUids(first, second);
    }
}
