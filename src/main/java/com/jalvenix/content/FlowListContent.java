/*
 * Carries a list of approval flow records, where each FlowContent is a string-only record that can
 * move between Android components as a Parcelable or be stored through Java serialization. The
 * list itself is null until setData is called. The constructor sets every FlowContent field to the
 * empty string, but setters accept null, and only getFlow_nickname and getCur_apr_uid guard
 * against it. Parceling and Java serialization carry different data: the parcel holds just
 * user_id, token and type.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 审批任务列表
 *
 */
public class FlowListContent extends BaseContent {

    private ArrayList<FlowContent> data;


    public FlowListContent() {
        data = null;
    }


    public ArrayList<FlowContent> getData() {
        return data;
    }

    public void setData(ArrayList<FlowContent> data) {
        this.data = data;
    }

    /**
     *
     *审批任务列表data
     *
     */
    public static class FlowContent implements Parcelable, Serializable{

        /**
         * Fixed so Java deserialization accepts streams written by a class with matching fields;
         * changing it makes existing serialized instances fail to load with InvalidClassException.
         */
        private static final long serialVersionUID = -3399706374452342062L;
        private String user_id;
        private String token;
        private String type;
        private String flow_id;
        private String flow_uid;
        private String flow_type;
        private String flow_stime;
        private String flow_status;
        private String flow_nickname;
        private String cur_apr_uid;
        private String flow_title;
        private String flow_tid;
        private String flow_tname;

//		user_id 当前用户工号
//		token 用户token
//		flow_nickname 流程发起者昵称
//		flow_title 流程标题


        public FlowContent() {
            user_id = "";
            token = "";
            type = "";
            flow_id = "";
            flow_uid = "";
            flow_type = "";
            flow_stime = "";
            flow_status = "";
            flow_nickname = "";
            cur_apr_uid = "";
            flow_title = "";
            flow_tid = "";
            flow_tname = "";
        }


        public String getCur_apr_uid() {
            // Returns "" for null without storing it, unlike getFlow_nickname, which writes the
            // replacement back into the field.
            return cur_apr_uid == null ? "":cur_apr_uid;
        }


        public String getFlow_id() {
            return flow_id;
        }


        public String getFlow_nickname() {
            // Replaces a null nickname in place, so after this call the field itself is no longer
            // null.
            if (flow_nickname == null) {
                flow_nickname = "";
            }
            return flow_nickname;
        }


        public String getFlow_status() {
            return flow_status;
        }


        public String getFlow_stime() {
            return flow_stime;
        }

        public String getFlow_tid() {
            return flow_tid;
        }


        public String getFlow_title() {
            return flow_title;
        }


        public String getFlow_tname() {
            return flow_tname;
        }


        public String getFlow_type() {
            return flow_type;
        }


        public String getFlow_uid() {
            return flow_uid;
        }


        public String getToken() {
            return token;
        }


        public String getType() {
            return type;
        }


        public String getUser_id() {
            return user_id;
        }


        public void setCur_apr_uid(String cur_apr_uid) {
            this.cur_apr_uid = cur_apr_uid;
        }


        public void setFlow_id(String flow_id) {
            this.flow_id = flow_id;
        }


        public void setFlow_nickname(String flow_nickname) {
            this.flow_nickname = flow_nickname;
        }


        public void setFlow_status(String flow_status) {
            this.flow_status = flow_status;
        }


        public void setFlow_stime(String flow_stime) {
            this.flow_stime = flow_stime;
        }


        public void setFlow_tid(String flow_tid) {
            this.flow_tid = flow_tid;
        }


        public void setFlow_title(String flow_title) {
            this.flow_title = flow_title;
        }


        public void setFlow_tname(String flow_tname) {
            this.flow_tname = flow_tname;
        }


        public void setFlow_type(String flow_type) {
            this.flow_type = flow_type;
        }

        public void setFlow_uid(String flow_uid) {
            this.flow_uid = flow_uid;
        }


        public void setToken(String token) {
            this.token = token;
        }


        public void setType(String type) {
            this.type = type;
        }


        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }


        @Override
        public int describeContents() {
            // Zero means the parcel carries no file descriptors or other special objects.
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only these three fields go into the parcel, and createFromParcel must read them in
            // this same order; every other field of an unparceled copy keeps the constructor's
            // empty string.
            dest.writeString(user_id);
            dest.writeString(token);
            dest.writeString(type);
        }

        /**
         * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<FlowContent> CREATOR = new Parcelable.Creator<FlowContent>() {

				@Override
				public FlowContent createFromParcel(Parcel source) {
					FlowContent content = new FlowContent();
					// Reads mirror the write order user_id, token, type; reordering either side
					// would put values into the wrong fields.
					content.setUser_id(source.readString());
					content.setToken(source.readString());
					content.setType(source.readString());
					return content;
				}


				@Override
				public FlowContent[] newArray(int size) {
					// Returns an array of nulls of the requested size for the framework to fill.
					return new FlowContent[size];
				}
			};
    }






}
