package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class CustomItemNetTask extends NetTask {

    private ArrayList<ShenpiCustomItemContent> customItems;
    private ArrayList<String> values;
    private ArrayList<String> extras;
    private String first = "";
    private String second = "";

    public CustomItemNetTask(String first, String second, ArrayList<ShenpiCustomItemContent> items, ArrayList<String> values, ArrayList<String> extras) {
        this.first = first;
        this.second = second;
        this.customItems = items;
        this.values = values;
        this.extras = extras;
    }

    @Override
    protected BaseContent buildContent() {
        // Only customItems goes through EmptyValueFilter; values and extras are serialized
        // plainly. first and second come after the three JSON strings.
        return GroupApi.submitCustomItems("", "", JSON.toJSONString(customItems, new GroupsHelper.EmptyValueFilter()),
                JSON.toJSONString(values), JSON.toJSONString(extras), first, second);
    }
}
