/*
 * Returns the server's file-folder list, or an empty list when the request gives null, extended
 * with one folder for each locally stored project. Projects are ordered favourites first, sorted
 * by ProjectCompartor, then the rest sorted by ProjectCreateCompartor. Each project becomes a
 * viewable folder of the project folder type that carries the project's id and title.
 */
package com.jalvenix.task;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectCreateCompartor;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;

import java.util.ArrayList;
import java.util.Collections;

public class VisitGroupListTask extends NetTask {
	/**
	 * Filled by buildGroupList and never cleared.
	 */
	private ArrayList<VisitFileGroupContent> groups = new ArrayList<VisitFileGroupContent>();

	/**
	 * A null store list adds nothing and null projects are skipped. Every folder gets can_view "1"
	 * and the project folder type.
	 */
	private void buildGroupList() {
		VisitFileGroupContent group = null;
		ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
		if (projects != null) {
			projects = sortProjects(projects);
			for (ProjectItemContent project : projects) {
				if (project == null)
					continue;
				group = new VisitFileGroupListContent.VisitFileGroupContent();
				group.setId(project.getId());
				group.setFolder_name(project.getTitle());
				group.setFolder_special(GlobalDefine.projectFolderType);
				group.setCan_view("1");
				this.groups.add(group);
			}
		}
	}
	
	/**
	 * A project is a favourite only when is_fav is exactly "1"; any other value, null included,
	 * counts as normal. Example: [A fav, B, C fav] splits into top [A, C] and normal [B], each
	 * list is sorted, and the result is top followed by normal.
	 */
	private ArrayList<ProjectItemContent> sortProjects(ArrayList<ProjectItemContent> projects) {
		ArrayList<ProjectItemContent> results = new ArrayList<ProjectListContent.ProjectItemContent>();
		ArrayList<ProjectItemContent> top = new ArrayList<ProjectListContent.ProjectItemContent>();
		ArrayList<ProjectItemContent> normal = new ArrayList<ProjectListContent.ProjectItemContent>();
		if (projects != null) {
			for (int i = 0; i < projects.size(); i++) {
				if (projects.get(i) == null)
					continue;
				if ("1".equals(projects.get(i).getIs_fav()))
					top.add(projects.get(i));
				else
					normal.add(projects.get(i));
			}
		}
		Collections.sort(top, new ProjectCompartor(true));
		Collections.sort(normal, new ProjectCreateCompartor());

		results.addAll(top);
		results.addAll(normal);

		return results;
	}

	@Override
	protected BaseContent buildContent() {
		VisitFileGroupListContent result = GroupApi.getNewFileFolderList();
		// A null response is replaced with an empty list so the project folders are still
		// returned.
		if (result == null)
			result = new VisitFileGroupListContent();

		buildGroupList();
		// Project folders are placed after the server's folders.
		result.getData().addAll(this.groups);

		return result;
	}

}
