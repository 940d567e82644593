package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class ThreeStringNetTask extends NetTask {

    private String first;
    private String second;
    private String third;

    public ThreeStringNetTask(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    protected BaseContent buildContent() {
        // All three strings reach logoutDemoAccount unchanged and in constructor order.
        return GroupApi.logoutDemoAccount(first, second, third);
    }
}
