package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class ThreeStringNetTask2 extends NetTask {

    private String first;
    private String second;
    private String third;

    public ThreeStringNetTask2(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    protected BaseContent buildContent() {
        // The strings reach transferFileForFolder in constructor order; none is checked or given a
        // default here.
        return GroupApi.transferFileForFolder(this.first, this.second, this.third);
    }
}
