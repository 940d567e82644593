/*
 * Holds six string fields (rid, from, nickname, p2p_another_uid, company_id and user_id), each
 * defaulting to an empty string. The getters return the stored value unchanged, so a null passed
 * to a setter comes back as null.
 */
package com.jalvenix.content;

public class SendReceiptContent extends BaseContent
{
	private String rid = "";
	
	private String from = "";

	private String nickname = "";
	
	private String p2p_another_uid = "";
	
	private String company_id = "";
	
	private String user_id = "";

	public String getCompany_id()
	{
		return company_id;
	}

	public String getFrom()
	{
		return from;
	}

	public String getNickname()
	{
		return nickname;
	}

	public String getP2p_another_uid()
	{
		return p2p_another_uid;
	}

	public String getRid()
	{
		return rid;
	}

	public String getUser_id()
	{
		return user_id;
	}

	public void setCompany_id(String company_id)
	{
		this.company_id = company_id;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public void setP2p_another_uid(String p2p_another_uid)
	{
		this.p2p_another_uid = p2p_another_uid;
	}

	public void setRid(String rid)
	{
		this.rid = rid;
	}

	public void setUser_id(String user_id)
	{
		this.user_id = user_id;
	}
	
	
}
