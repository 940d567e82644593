/*
 * Carries a response whose payload is a list of group chat messages, nested one level down in
 * ChatCheckListContent. Neither data nor messages has an initial value, so both stay null until
 * set.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class ChatCheckContent extends BaseContent{

	public static class ChatCheckListContent
	{
		ArrayList<GroupChatContent> messages;

		public ChatCheckListContent() {
		}

		public ArrayList<GroupChatContent> getMessages() {
			return messages;
		}

		public void setMessages(ArrayList<GroupChatContent> messages) {
			this.messages = messages;
		}
	}

	private ChatCheckListContent data;

	public ChatCheckListContent getData() {
		return data;
	}

	public void setData(ChatCheckListContent data) {
		this.data = data;
	}

	public ChatCheckContent() {
	}
}
