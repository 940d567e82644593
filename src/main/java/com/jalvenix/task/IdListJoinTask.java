/*
 * Updates a file folder's name, groups and viewers. Each id list is joined with "|" and sent as a
 * string along with the folder id and name.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class IdListJoinTask extends NetTask
{
	private String folderId;
	private String folderName;

	private ArrayList<String> groupIds;
	private ArrayList<String> viewerIds;

	public IdListJoinTask(String folderId, String folderName, ArrayList<String> groupIds, ArrayList<String> viewerIds)
	{
		this.folderId = folderId;
		this.folderName = folderName;
		this.groupIds = groupIds;
		this.viewerIds = viewerIds;
	}

	@Override
	protected BaseContent buildContent () {
		// Example: ["a","b","c"] becomes "a|b|c". A single id gets no separator, and a null or
		// empty list becomes "".
		StringBuilder groupIdsBuilder = new StringBuilder();
		if (groupIds != null) {
			for (int i = 0; i < groupIds.size(); i++) {
				groupIdsBuilder.append(groupIds.get(i));
				if (i != groupIds.size() - 1) {
					groupIdsBuilder.append("|");
				}
			}
		}

		// Viewer ids follow the same rules. Order is kept, and the separator goes only between
		// entries.
		StringBuilder viewerIdsBuilder = new StringBuilder();
		if (viewerIds != null) {
			for (int i = 0; i < viewerIds.size(); i++) {
				viewerIdsBuilder.append(viewerIds.get(i));
				if (i != viewerIds.size() - 1) {
					viewerIdsBuilder.append("|");
				}
			}
		}

		return GroupApi.updateFileFolderInfo(folderId, folderName, groupIdsBuilder.toString(), viewerIdsBuilder.toString());
	}
}
