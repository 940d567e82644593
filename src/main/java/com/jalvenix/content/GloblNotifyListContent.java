/*
 * Holds the group chat notification list as a single field that stays null until setData stores
 * the caller's list.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class GloblNotifyListContent extends BaseContent {

    // 群聊通知列表
    private ArrayList<GroupChatContent> data;

    public GloblNotifyListContent() {
        data = null;
    }
    public ArrayList<GroupChatContent> getData() {
        return data;
    }
    public void setData(ArrayList<GroupChatContent> data) {
        this.data = data;
    }

}
