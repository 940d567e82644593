package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches items from the server, restricted to a given filter unless it is empty
 */
public class FilteredFetchTask extends NetTask {
    private int id;
    private String filter;

    /**
     * Creates a filtered fetch task
     * @param filter The filter by which to restrict the list of returned items
     */
    public FilteredFetchTask(String filter, int id) {
        this.filter = filter;
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        // filter must be non-null; "" selects getHomeFeeds2, and any other value filters by
        // module.
        if (filter.equals("")) {
            return GroupApi.getHomeFeeds2("", "",id);
        } else {
            return GroupApi.getHomeFeedsByModule("",  "", filter,id);
        }
    }
}
