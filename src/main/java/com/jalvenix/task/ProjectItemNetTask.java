/*
 * Favorites or unfavorites a project: buildContent sends the project's id and the favorite flag to
 * GroupApi.favOrUnFavProject.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.net.GroupApi;

public class ProjectItemNetTask extends NetTask {
    private ProjectListContent.ProjectItemContent project = null;
    private boolean favorite;

    public ProjectItemNetTask(ProjectListContent.ProjectItemContent project, boolean favorite) {
        this.project = project;
        this.favorite = favorite;
    }

    @Override
    protected BaseContent buildContent() {
        // project must be non-null by the time the request is built, since its id is read here.
        return GroupApi.favOrUnFavProject("", "", project.getId(), favorite);
    }
}
