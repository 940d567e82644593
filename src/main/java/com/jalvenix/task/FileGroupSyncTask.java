/*
 * Syncs the visit file folder tree with the server and stores the merged result. The listener's
 * onStart reads the stored list. buildContent asks for changes since that list's
 * last_modified_stamp, or "0" when there is none. onResult updates the crm folder unread count,
 * merges fresh folders with local ones, and saves the result. The two fields are shared across
 * these callbacks, so buildContent sees the stored list only if onStart has run first.
 */
package com.jalvenix.task;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TaskScheduler;
import com.jalvenix.base.UnreadStatus;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.FileTypeContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;

import java.util.ArrayList;

public class FileGroupSyncTask extends NetTask {

    private VisitFileGroupListContent fileGroupList = null;
    private VisitFileGroupListContent localFileGroupList = null;

    public FileGroupSyncTask() {
        setListener(new TaskListener() {
            @Override
            public void onStart() {
                localFileGroupList = GroupDataService.getInstance().getVisitFileGroupList();
            }

            @Override
            public void onResult(BaseContent result) {
                fileGroupList = (VisitFileGroupListContent) result;

                // The scheduler is told the task finished before the response is checked, so
                // failed runs are reported as well.
                TaskScheduler.getInstance().onTaskFinished(FileGroupSyncTask.this);

                if (!GroupsHelper.checkResponse(fileGroupList, null, false)) {
                    return;
                }

				if (fileGroupList != null && fileGroupList.getData() != null) {

					VisitFileGroupContent crmFolder = fileGroupList.getCrmFolder();
					if (crmFolder != null) {
						GroupDataService.getInstance().setCrmFolderUnreadCount(crmFolder.getFileCount());
						UnreadStatus.refreshFeeds();
					}
                }

                syncFileGroups(fileGroupList,localFileGroupList);

				// The saved stamp comes from the local list read in onStart. Without a local list
				// it is "0", so the next run asks from "0".
				if (localFileGroupList != null) {
					String stamp = localFileGroupList.getLatelyFileModifyDate(false);

					fileGroupList.setLast_modified_stamp(stamp);
					GroupDataService.getInstance().setVisitFileGroup(fileGroupList);
				} else {
					fileGroupList.setLast_modified_stamp("0");
					GroupDataService.getInstance().setVisitFileGroup(fileGroupList);
				}
			}
		});
	}

	private boolean containsFileType(String id, ArrayList<FileTypeContent> documents)
	{
		if (documents != null) {
			for (FileTypeContent type : documents) {
				if (type.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	// Enabled fresh types first, then local types that the fresh list lacks
	private ArrayList<FileTypeContent> mergeFileTypes(ArrayList<FileTypeContent> freshTypes, ArrayList<FileTypeContent> localTypes) {
		ArrayList<FileTypeContent> results = new ArrayList<FileTypeContent>();

		ArrayList<FileTypeContent> lefts = new ArrayList<FileTypeContent>();

		// Example: local types a and b, fresh types a (enabled) and c (enable "0"). The leftover
		// list is [b], results are [a], and the merge gives [a, b]. Type c is dropped.
		if (localTypes != null) {
			for (FileTypeContent type : localTypes) {
				if (!containsFileType(type.getId(), freshTypes)) {
					lefts.add(type);
				}
			}
		}
		if (freshTypes != null) {
			for (FileTypeContent type : freshTypes) {
				if (!type.getEnable().equals("0")) {
					type.setIsModify("1");
					results.add(type);
				}
			}
		}
		results.addAll(lefts);
		return results;
	}

	private void syncFolders(ArrayList<VisitFileGroupContent> folders, VisitFileGroupListContent localRoot) {
		if (folders == null || folders.isEmpty()) {
			return;
		}

		// The loop walks backward so that removing index i does not shift folders that are still
		// to be visited.
		for (int i = folders.size()-1; i >= 0; i--) {
			VisitFileGroupContent iterator = folders.get(i);
			if (iterator.getEnable().equals("0")) {
				folders.remove(i);
			} else {
				VisitFileGroupContent localChild = null;
				if (localRoot != null) {
					// Every folder, at any depth, is looked up on the local root, not on a
					// matching local parent.
					localChild = localRoot.getFolderWithId(iterator.getId());
				}
				if (localChild != null) {
					iterator.setDocuments(mergeFileTypes(iterator.getDocuments(),
							localChild.getDocuments()));
				} else if (iterator.getDocuments() != null) {
					// A folder with no local counterpart has all its types marked "1" and its
					// disabled types removed, walking backward for the same reason.
					for (int j = iterator.getDocuments().size()-1; j >= 0; j--) {
						FileTypeContent type = iterator.getDocuments().get(j);
						type.setIsModify("1"); 

						if (type.getEnable().equals("0")) {
							iterator.getDocuments().remove(j);
						}
					}
				}
			}
		}

		// Recursion runs after pruning, so only the sub-folders of enabled folders are synced.
		for (VisitFileGroupContent folder : folders) {
			syncFolders(folder.getFolder_subs(), localRoot);
		}
	}


	private void syncFileGroups(VisitFileGroupListContent fresh, VisitFileGroupListContent localGroups) {
		if (fresh == null || fresh.getData() == null) {
			return;
		}

		syncFolders(fresh.getData(), localGroups);

	}

    @Override
    protected BaseContent buildContent() {

        if (localFileGroupList != null) {
            fileGroupList = GroupApi.getFileFolderList(localFileGroupList.getLast_modified_stamp(),1);
        } else {
            fileGroupList = GroupApi.getFileFolderList("0",1);
        }

        return fileGroupList;
    }

}
