/*
 * Carries a response whose payload is a flat list of group chat messages, null until setData is
 * called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class ChatListContent extends BaseContent{

	private ArrayList<GroupChatContent> data = null;

	public ChatListContent() {
	}
	
	public ArrayList<GroupChatContent> getData() {
		return data;
	}

	public void setData(ArrayList<GroupChatContent> data) {
		this.data = data;
	}
	
}
