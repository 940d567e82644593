/*
 * Submits a folder's group and viewer id lists, with parentId and folderName, through
 * GroupApi.updateMemberLists; buildContent joins each list into one string just before the call.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

/**
 * 将两个列表分别以"|"拼接后提交
 *
 */
public class ListsNetTask extends NetTask {
    private ArrayList<String> groupIds;
    private ArrayList<String> viewerIds;
    private String parentId;
    private String folderName;

    public ListsNetTask(String parentId, String folderName, ArrayList<String> groupIds, ArrayList<String> viewerIds) {
        this.parentId = parentId;
        this.folderName = folderName;
        this.groupIds = groupIds;
        this.viewerIds = viewerIds;
    }

    @Override
    protected BaseContent buildContent() {
        StringBuilder groupIdsBuilder = new StringBuilder();
        // A null or empty list becomes an empty string. Example: ["a","b","c"] joins to "a|b|c",
        // and ["a"] to "a" with no separator.
        if (groupIds != null) {
            for (int i = 0; i < groupIds.size(); i++) {
                groupIdsBuilder.append(groupIds.get(i));
                if (i != groupIds.size() - 1) {
                    groupIdsBuilder.append("|");
                }
            }
        }

        StringBuilder viewerIdsBuilder = new StringBuilder();
        if (viewerIds != null) {
            for (int i = 0; i < viewerIds.size(); i++) {
                viewerIdsBuilder.append(viewerIds.get(i));
                if (i != viewerIds.size() - 1) {
                    viewerIdsBuilder.append("|");
                }
            }
        }

        // The third and sixth arguments are always null; only the folder fields and the two joined
        // strings vary.
        return GroupApi.updateMemberLists(parentId, folderName, null, groupIdsBuilder.toString(), viewerIdsBuilder.toString(), null);
    }
}
