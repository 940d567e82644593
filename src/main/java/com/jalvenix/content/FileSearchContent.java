/*
 * Holds a file search result: data wraps a count string and a list of
 * GroupFileListContent.GroupFileContent items, and getData returns null until setData is called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class FileSearchContent extends BaseContent {

    private WrapperContent data = null;

    public WrapperContent getData() {
        return data;
    }

    public void setData(WrapperContent data) {
        this.data = data;
    }

    public static class WrapperContent {

        private String count = "";
        /**
         * Has no initializer, so items is null until setItems runs and getItems returns it
         * unchanged; count instead defaults to an empty string.
         */
        private ArrayList<GroupFileListContent.GroupFileContent> items;

        public String getCount() {
            return count;
        }

        public ArrayList<GroupFileListContent.GroupFileContent> getItems() {
            return items;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public void setItems(ArrayList<GroupFileListContent.GroupFileContent> items) {
            this.items = items;
        }
    }
}
