package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * A one-shot NetTask that fetches the detail of the given project
 */
public class FlagSetTask extends NetTask {
    String projectId; // The project whose detail is fetched
    boolean simple; // Whether only the simple detail is asked for

    /**
     * @param projectId The project whose detail is fetched
     * @param simple Whether only the simple detail is asked for
     */
    public FlagSetTask(String projectId, boolean simple) {
        this.projectId = projectId;
        this.simple = simple;
    }

    @Override
    protected BaseContent buildContent() {
        // Project id and simple are sent as given; an empty or null project id is not rejected.
        return GroupApi.getProjectDetail("", "", projectId, simple);
    }
}
