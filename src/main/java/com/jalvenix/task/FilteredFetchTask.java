package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches a page of home feeds, restricted to a given module unless it is empty
 */
public class FilteredFetchTask extends NetTask {
    private int page;
    private String module;

    /**
     * Creates a filtered fetch task
     * @param module The module to which to restrict the returned feeds
     */
    public FilteredFetchTask(String module, int page) {
        this.module = module;
        this.page = page;
    }

    @Override
    protected BaseContent buildContent() {
        // module must be non-null; "" selects getHomeFeeds2, and any other value filters by
        // that module.
        if (module.equals("")) {
            return GroupApi.getHomeFeeds2("", "",page);
        } else {
            return GroupApi.getHomeFeedsByModule("",  "", module,page);
        }
    }
}
