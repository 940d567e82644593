/*
 * Models a response whose data is a list of per-date groups. Each GroupUserLogListItem pairs a
 * date string with a list of GroupUserLogItem entries for individual users in a group. Callers
 * walk two levels, dates and then users, and both list levels are null until set. Only getNickname
 * guards against a stored null, by returning an empty string.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class GroupUserLogScoreListContent extends BaseContent {
    private ArrayList<GroupUserLogListItem> data = null;

    public ArrayList<GroupUserLogListItem> getData() {
        return data;
    }

    public void setData(ArrayList<GroupUserLogListItem> data) {
        this.data = data;
    }

    public static class GroupUserLogItem {
        private String user_id = "";
        private String group_id = "";
        private String nickname = "";
        /**
         * Kept as a string like the other fields; it defaults to the empty string, which
         * Integer.parseInt would reject.
         */
        private String wr_count = "";

        public String getGroup_id() {
            return group_id;
        }

        public String getNickname() {
            if (nickname == null)
            {
                return "";
            }
            return nickname;
        }

        public String getUser_id() {
            return user_id;
        }

        public String getWr_count() {
            return wr_count;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setWr_count(String wr_count) {
            this.wr_count = wr_count;
        }
    }

    public static class GroupUserLogListItem {
        private String date = "";
        /**
         * Null on a fresh instance, so an entry with no users must be checked before iterating
         * over it.
         */
        private ArrayList<GroupUserLogItem> list = null;

        public String getDate() {
            return date;
        }

        public ArrayList<GroupUserLogItem> getList() {
            return list;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setList(ArrayList<GroupUserLogItem> list) {
            this.list = list;
        }
    }
}
