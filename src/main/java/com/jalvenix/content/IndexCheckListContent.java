/*
 * Wraps a single IndexCheckContent holding a total count string and a list of check-in items, and
 * neither of its getters returns null. IndexCheckContent is an inner, non-static class, so
 * constructing one needs an enclosing IndexCheckListContent instance.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class IndexCheckListContent extends BaseContent {
    private IndexCheckContent data;

    public IndexCheckContent getData() {
        return data;
    }

    public void setData(IndexCheckContent data) {
        this.data = data;
    }

    public class IndexCheckContent {
        private String total_count;
        private ArrayList<CheckinListContent.CheckinItemContent> user_list;

        public String getTotal_count() {
            if (total_count == null)
            {
                return "";
            }
            return total_count;
        }

        public ArrayList<CheckinListContent.CheckinItemContent> getUser_list() {
            // Creates and stores an empty list on first access, so items a caller adds to the
            // returned list stay in this object.
            if(user_list == null)
            {
                user_list = new ArrayList<CheckinListContent.CheckinItemContent>();
            }
            return user_list;
        }

        public void setTotal_count(String total_count) {
            this.total_count = total_count;
        }

        public void setUser_list(ArrayList<CheckinListContent.CheckinItemContent> user_list) {
            this.user_list = user_list;
        }
    }
}
