package com.jalvenix.content;

import java.io.Serializable;

/**
 * One member of a voice conference: a colleague (type 0), a customer (1) or a phone number (2).
 */
public class ConferrenceMemberContent implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String member_id = "";
	private String member_name = "";
	private String member_phone = "";
	private String member_type = "";

	public String getMember_id()
	{
		return member_id;
	}

	public String getMember_name()
	{
		return member_name;
	}

	public String getMember_phone()
	{
		return member_phone;
	}

	public void setMember_id(String member_id)
	{
		this.member_id = member_id;
	}

	public void setMember_name(String member_name)
	{
		this.member_name = member_name;
	}

	public void setMember_phone(String member_phone)
	{
		this.member_phone = member_phone;
	}

	public void setMember_type(String member_type)
	{
		this.member_type = member_type;
	}
}
