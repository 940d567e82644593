package com.jalvenix.content;

/**
 * Whether an account is registered: data.isRegister is 1 for an existing account and 0 for a new one.
 */
public class RegisterUserPullContent extends BaseContent
{
	private UserData data = null;

	public UserData getData()
	{
		return data;
	}

	public void setData(UserData data)
	{
		this.data = data;
	}

	public static class UserData
	{
		private int isRegister = 0;
		private String nickname = "";

		public int getIsRegister()
		{
			return isRegister;
		}

		public String getNickname()
		{
			return nickname;
		}

		public void setIsRegister(int isRegister)
		{
			this.isRegister = isRegister;
		}

		public void setNickname(String nickname)
		{
			this.nickname = nickname;
		}
	}
}
