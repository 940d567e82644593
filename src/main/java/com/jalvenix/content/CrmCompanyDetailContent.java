package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A customer company of the CRM. Its lists stay null until set.
 */
public class CrmCompanyDetailContent implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String id = "";
	private String title = "";
	private String alias = "";
	private String category = "";
	private String level = "";
	private String logo = "";
	private String country = "";
	private String province = "";
	private String city = "";
	private String address = "";
	private String website = "";
	private String descr = "";
	private ArrayList<String> phones = null;
	private ArrayList<String> emails = null;
	private ArrayList<String> file_ids = null;
	private ArrayList<FileItemContent> files = null;

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getCategory()
	{
		return category;
	}

	public String getLevel()
	{
		return level;
	}

	public String getLogo()
	{
		return logo;
	}

	public String getCountry()
	{
		return country;
	}

	public String getProvince()
	{
		return province;
	}

	public String getCity()
	{
		return city;
	}

	public String getAddress()
	{
		return address;
	}

	public String getWebsite()
	{
		return website;
	}

	public String getDescr()
	{
		return descr;
	}

	public ArrayList<String> getPhones()
	{
		return phones;
	}

	public ArrayList<String> getEmails()
	{
		return emails;
	}

	public ArrayList<String> getFile_ids()
	{
		return file_ids;
	}

	public ArrayList<FileItemContent> getFiles()
	{
		return files;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public void setLevel(String level)
	{
		this.level = level;
	}

	public void setLogo(String logo)
	{
		this.logo = logo;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setProvince(String province)
	{
		this.province = province;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public void setDescr(String descr)
	{
		this.descr = descr;
	}

	public void setPhones(ArrayList<String> phones)
	{
		this.phones = phones;
	}

	public void setEmails(ArrayList<String> emails)
	{
		this.emails = emails;
	}

	public void setFile_ids(ArrayList<String> file_ids)
	{
		this.file_ids = file_ids;
	}

	public void setFiles(ArrayList<FileItemContent> files)
	{
		this.files = files;
	}
}
