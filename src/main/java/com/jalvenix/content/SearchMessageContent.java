/*
 * Defines three holders for search hits, each pairing a GroupChatContent message with its context:
 * a group, a user, or a HistoryChatListContentEx chat record. The outer class adds no fields of
 * its own.
 */
package com.jalvenix.content;

public class SearchMessageContent extends BaseContent
{
	/**
	 * Pairs a matched chat message with the group it belongs to; both fields start null.
	 */
	public static class GroupMessageContent
	{
		private GroupInfoContent.GroupInfo group = null;
		private GroupChatContent chatContent = null;

		public GroupChatContent getChatContent()
		{
			return chatContent;
		}
		
		public GroupInfoContent.GroupInfo getGroup()
		{
			return group;
		}

		public void setChatContent(GroupChatContent chatContent)
		{
			this.chatContent = chatContent;
		}
		
		public void setGroup(GroupInfoContent.GroupInfo group)
		{
			this.group = group;
		}

	}

	/**
	 * Makes the same pairing as GroupMessageContent, but with a single user in place of a group.
	 */
	public static class PersonMessageContent
	{
		private GroupInfoContent.GroupUser user = null;
		private GroupChatContent chatContent = null;

		public GroupChatContent getChatContent()
		{
			return chatContent;
		}

		public GroupInfoContent.GroupUser getUser()
		{
			return user;
		}

		public void setChatContent(GroupChatContent chatContent)
		{
			this.chatContent = chatContent;
		}

		public void setUser(GroupInfoContent.GroupUser user)
		{
			this.user = user;
		}

	}

	public static class ChatRecordMessageContent
	{
		/**
		 * Declared without private, so code in the same package can read and write it directly as
		 * well as through getChat and setChat.
		 */
		HistoryChatListContentEx chat = null;
		private GroupChatContent chatContent = null;

		public HistoryChatListContentEx getChat()
		{
			return chat;
		}

		public GroupChatContent getChatContent()
		{
			return chatContent;
		}

		public void setChat(HistoryChatListContentEx chat)
		{
			this.chat = chat;
		}

		public void setChatContent(GroupChatContent chatContent)
		{
			this.chatContent = chatContent;
		}

	}
}
