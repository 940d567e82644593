package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class FourStringNetTask extends NetTask {

    private String first = null;
    private String second = null;
    private String third = null;
    private String fourth = null;

    public FourStringNetTask(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.fourth = fourth;
        this.third = third;
    }

    @Override
    protected BaseContent buildContent() {
        // The fields are passed in constructor order, whatever order they were assigned in. Any
        // field not given stays null.
        return GroupApi.updateFields(first, second, third, fourth);
    }
}
