/*
 * Carries a list of ManageJoinOrganizationItem records on top of BaseContent, where each item is a
 * plain holder of six string fields that its getters return exactly as stored.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class ManageJoinOrganizationList extends BaseContent{

    /**
     * Stays null until setData runs, so callers must check getData for null before iterating.
     */
    private ArrayList<ManageJoinOrganizationItem> data = null;

    public ArrayList<ManageJoinOrganizationItem> getData() {
        return data;
    }

    public void setData(ArrayList<ManageJoinOrganizationItem> data) {
        this.data = data;
    }
    
    /**
     * All six fields start as "", but the setters store null as given and no getter replaces it,
     * so a field set to null reads back as null.
     */
    public static class ManageJoinOrganizationItem{
        private String user_id = "";
        private String nickname = "";
        private String msg = "";
        private String state = "";
        private String id = "";
        private String handler_uid = "";
        
        public String getHandler_uid() {
            return handler_uid;
        }
        public String getId() {
            return id;
        }
        public String getMsg() {
            return msg;
        }
        public String getNickname() {
            return nickname;
        }
        public String getState() {
            return state;
        }
        public String getUser_id() {
            return user_id;
        }
        public void setHandler_uid(String handler_uid) {
            this.handler_uid = handler_uid;
        }
        public void setId(String id) {
            this.id = id;
        }
        public void setMsg(String msg) {
            this.msg = msg;
        }
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
        public void setState(String state) {
            this.state = state;
        }
        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
        
    }
}
