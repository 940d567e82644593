/*
 * Holds a list of feed entries. Each entry has an id, content text, type, read flag and creation
 * time, all as strings, plus an optional params object. FeedItemContent getters return their
 * fields unchanged, while FeedItemParamContent getters replace null with an empty string, so
 * msg_type and task_id can be compared with equals without a null check.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class FeedListContent extends BaseContent {

    private ArrayList<FeedItemContent> data = null;

    public FeedListContent() {
    }

    public ArrayList<FeedItemContent> getData() {
        return data;
    }

    public void setData(ArrayList<FeedItemContent> data) {
        this.data = data;
    }

    public static class FeedItemContent {

        private String feed_id = "";
        private String content = "";
        private String type = "";
        /**
         * Kept as a string like every other field here rather than as a boolean, so callers decide
         * how its value is read.
         */
        private String is_read = "";
        private String created = "";
        /**
         * Starts null and getParams returns it unchanged, so callers check for null before reading
         * msg_type or task_id.
         */
        private FeedItemParamContent params = null;

        public String getContent() {
            return content;
        }

        public String getCreated() {
            return created;
        }

        public String getFeed_id() {
            return feed_id;
        }

        public String getIs_read() {
            return is_read;
        }

        public FeedItemParamContent getParams() {
            return params;
        }

        public String getType() {
            return type;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setFeed_id(String feed_id) {
            this.feed_id = feed_id;
        }

        public void setIs_read(String is_read) {
            this.is_read = is_read;
        }

        public void setParams(FeedItemParamContent params) {
            this.params = params;
        }

        public void setType(String type) {
            this.type = type;
        }

    }

    public static class FeedItemParamContent {

        private String msg_type = "";
        private String task_id = "";

        public String getMsg_type() {
            return msg_type == null ? "" : msg_type;
        }

        public String getTask_id() {
            return task_id == null ? "" : task_id;
        }

        public void setMsg_type(String msg_type) {
            this.msg_type = msg_type;
        }

        public void setTask_id(String task_id) {
            this.task_id = task_id;
        }
    }
}
