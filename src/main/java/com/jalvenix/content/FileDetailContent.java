/*
 * Wraps one GroupFileListContent.GroupFileContent, exposed through getData and setData although
 * the field is named groupFile.
 */
package com.jalvenix.content;

/*
 * 文件详细信息
 */

public class FileDetailContent extends BaseContent {

    /**
     * Package-private with no initializer, so it is null until set, and it can also be assigned
     * directly from this package.
     */
    GroupFileListContent.GroupFileContent groupFile;

    public GroupFileListContent.GroupFileContent getData() {
        return groupFile;
    }

    public void setData(GroupFileListContent.GroupFileContent groupFile) {
        this.groupFile = groupFile;
    }
}
