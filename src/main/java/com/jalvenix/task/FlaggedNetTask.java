package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class FlaggedNetTask extends NetTask {

    private String id = "";
    private String type = "";
    private String moduleId = "";
    private boolean clearHome = false;

    /**
     * The single-id form selects clearHomeFeeds2; type and moduleId stay empty.
     */
    public FlaggedNetTask(String id) {
        this.id = id;
        this.clearHome = true;
    }

    @Override
    protected BaseContent buildContent() {
        return clearHome ? GroupApi.clearHomeFeeds2("", "", id)
                        : GroupApi.readHomeFeeds("", "", type, moduleId, id);
    }

    /**
     * The three-argument form selects readHomeFeeds and sends type, moduleId and id.
     */
    public FlaggedNetTask(String type, String moduleId, String id) {
        this.id = id;
        this.type = type;
        this.moduleId = moduleId;
        this.clearHome = false;
    }
}
