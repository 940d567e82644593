package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class FlaggedNetTask extends NetTask {

    private String module = "";
    private String identifyId = "";
    private String feedId = "";
    private boolean clearHome = false;

    /**
     * The single-module form selects clearHomeFeeds2; identifyId and feedId stay empty.
     */
    public FlaggedNetTask(String module) {
        this.module = module;
        this.clearHome = true;
    }

    @Override
    protected BaseContent buildContent() {
        return clearHome ? GroupApi.clearHomeFeeds2("", "", module)
                        : GroupApi.readHomeFeeds("", "", identifyId, feedId, module);
    }

    /**
     * The three-argument form selects readHomeFeeds and sends identifyId, feedId and module.
     */
    public FlaggedNetTask(String identifyId, String feedId, String module) {
        this.module = module;
        this.identifyId = identifyId;
        this.feedId = feedId;
        this.clearHome = false;
    }
}
