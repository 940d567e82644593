/*
 * Models a response holding a list of HistoryFeedItem entries. Each entry carries string fields
 * for one feed record plus an optional HistoryFeedParam with extra identifiers and an
 * advertisement info object. HistoryFeedItem implements Comparable so a list can be sorted
 * directly, with the order computed from created_normal through GroupsHelper rather than by
 * comparing strings. String fields start empty, while the list and the nested objects stay null
 * until their setters run.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;

import java.util.ArrayList;

public class HistoryFeedListContent extends BaseContent {
    /**
     * Null until setData is called; sorting it with Collections.sort uses
     * HistoryFeedItem.compareTo.
     */
    private ArrayList<HistoryFeedItem> data = null;

    public ArrayList<HistoryFeedItem> getData() {
        return data;
    }

    public void setData(ArrayList<HistoryFeedItem> data) {
        this.data = data;
    }

    public static class HistoryFeedItem implements Comparable<HistoryFeedItem> {
        private String feed_id = "";
        private String content = "";
        private String type = "";
        private String module = "";
        private String is_read = "";
        private String created = "";
        private String created_normal = "";
        /**
         * Null on a fresh item, so callers reading identifiers through getParams must check it
         * first.
         */
        private HistoryFeedParam params = null;

        public String getContent() {
            return content;
        }

        public String getCreated() {
            return created;
        }

        public String getCreated_normal() {
            return created_normal;
        }

        public String getFeed_id() {
            return feed_id;
        }

        public String getIs_read() {
            return is_read;
        }

        public String getModule() {
            return module;
        }

        public HistoryFeedParam getParams() {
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

        public void setCreated_normal(String created_normal) {
            this.created_normal = created_normal;
        }

        public void setFeed_id(String feed_id) {
            this.feed_id = feed_id;
        }

        public void setIs_read(String is_read) {
            this.is_read = is_read;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public void setParams(HistoryFeedParam params) {
            this.params = params;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public int compareTo(HistoryFeedItem arg1) {
            int nTimeCreated = GroupsHelper.getMinutesUntil(created_normal);
            int nTimeArg1 = GroupsHelper.getMinutesUntil(arg1
                    .getCreated_normal());
            if (nTimeCreated > nTimeArg1) {
                return -1;
            } else if (nTimeCreated < nTimeArg1) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static class HistoryFeedParam {
        private String msg_type = "";
        private String identify_id = "";
        private String item_id = "";
        private String app_id = "";
        /**
         * Null until set; when present it holds an advertisement info object nested in
         * AdvertisementContent.
         */
        private AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent ad_info = null;

        public AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent getAd_info() {
            return ad_info;
        }

        /**
         * Maps a stored null to the empty string; the other getters in this class return null
         * unchanged.
         */
        public String getApp_id() {
            if (app_id == null) {
                return "";
            }
            return app_id;
        }

        public String getIdentify_id() {
            return identify_id;
        }

        public String getItem_id() {
            return item_id;
        }

        public String getMsg_type() {
            return msg_type;
        }

        public void setAd_info(
                AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent ad_info) {
            this.ad_info = ad_info;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public void setIdentify_id(String identify_id) {
            this.identify_id = identify_id;
        }

        public void setItem_id(String item_id) {
            this.item_id = item_id;
        }

        public void setMsg_type(String msg_type) {
            this.msg_type = msg_type;
        }
    }
}
