package com.jalvenix.content;

/**
 * The reply posted under a chat message: data holds the new message, null until set.
 */
public class ChatCommentResult extends BaseContent
{
	private GroupChatContent data = null;

	public GroupChatContent getData()
	{
		return data;
	}

	public void setData(GroupChatContent data)
	{
		this.data = data;
	}
}
