/*
 * Response model extending BaseContent whose data is a list of file entries, each carrying a
 * file_id and a file_url string. The list stays null until setData is called, so callers must
 * check it, while each entry's strings default to empty.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class UploadServerFileContent extends BaseContent {

    private ArrayList<UploadServerFileResultContent> data = null;

    public ArrayList<UploadServerFileResultContent> getData() {
        return data;
    }

    public void setData(ArrayList<UploadServerFileResultContent> data) {
        this.data = data;
    }

    public static class UploadServerFileResultContent {

        private String file_id = "";

        private String file_url = "";

        public String getFile_id() {
            return file_id;
        }

        public String getFile_url() {
            return file_url;
        }

        public void setFile_id(String file_id) {
            this.file_id = file_id;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }
    }

}
