/*
 * Groups check-in records per user: each CompanyCheckinItemContent pairs a user ID and nickname
 * with that user's list of CheckinItemContent entries from CheckinListContent.
 */
package com.jalvenix.content;

import com.jalvenix.content.CheckinListContent.CheckinItemContent;

import java.util.ArrayList;

public class CompanyCheckinListContent extends BaseContent {
    private ArrayList<CompanyCheckinItemContent> data;

    public ArrayList<CompanyCheckinItemContent> getData() {
        return data;
    }

    public void setData(ArrayList<CompanyCheckinItemContent> data) {
        this.data = data;
    }

    public CompanyCheckinListContent(){
        // data is null until setData runs, whereas each item's duty_list starts as an empty list.
        data = null;
    }

    public static class CompanyCheckinItemContent
    {
        private String user_id;
        private ArrayList<CheckinItemContent> duty_list;
        private String nickname;
        public ArrayList<CheckinItemContent> getDuty_list() {
            return duty_list;
        }
        public String getNickname() {
            return nickname;
        }
        public String getUser_id() {
            return user_id;
        }
        public void setDuty_list(ArrayList<CheckinItemContent> duty_list) {
            this.duty_list = duty_list;
        }
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
        public CompanyCheckinItemContent()
        {
            user_id = "";
            duty_list = new ArrayList<>();
            nickname = "";
        }
    }
}
