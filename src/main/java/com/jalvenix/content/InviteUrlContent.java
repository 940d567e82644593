package com.jalvenix.content;

/**
 * An invitation link under data, null until set.
 */
public class InviteUrlContent extends BaseContent
{
	private InviteUrl data = null;

	public InviteUrl getData()
	{
		return data;
	}

	public void setData(InviteUrl data)
	{
		this.data = data;
	}

	public static class InviteUrl
	{
		private String invite_url = "";

		public String getInvite_url()
		{
			return invite_url;
		}

		public void setInvite_url(String invite_url)
		{
			this.invite_url = invite_url;
		}
	}
}
