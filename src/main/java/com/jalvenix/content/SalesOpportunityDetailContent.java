/*
 * Carries one sales opportunity: the outer type wraps it in a data field, and the nested
 * SalesOpportunityContent keeps each attribute as a string, with file ids, files and comments as
 * lists. Some getters normalise their values. The description, estimated deal date and is_miss
 * turn null into an empty string. The two deal sums and the sale phase value turn an empty string
 * into "0". The other getters return their fields unchanged.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class SalesOpportunityDetailContent extends BaseContent
{
	private SalesOpportunityContent data = null;

	public SalesOpportunityContent getData()
	{
		return data;
	}

	public void setData(SalesOpportunityContent data)
	{
		this.data = data;
	}

	/**
	 * Its superclass is Object, so the clone method below yields a shallow, field-by-field copy.
	 */
	public static class SalesOpportunityContent implements Serializable, Cloneable
	{
		private static final long serialVersionUID = 8770264169471932549L;

		private String id = "";
		private String name = "";
		private String customer_id = "";
		private String customer_com_id = "";

		private String estimated_deal_date = "";
		private String estimated_deal_sum = "";
		private String real_deal_sum = "";
		private String real_deal_date = "";
		private String desc = "";
		private String sale_source = "";
		private String sale_phase_key = "";
		private String sale_phase_value = "";
		private String province = "";
		private String creator_nickname = "";
		private String city = "";
		private String creator_uid = "";
		private String created = "";
		private String is_miss = "";
		/**
		 * Starts as an empty list, so getFile_ids is non-null by default, unlike files and
		 * comments, which start as null.
		 */
		private ArrayList<String> file_ids = new ArrayList<String>();
		private ArrayList<FileItemContent> files = null;
		private ArrayList<CustomerCommentsItemContent> comments = null;

		/**
		 * Object.clone copies field references, so the clone shares the file_ids, files and
		 * comments lists with the original, and adding to one list changes both. Because the class
		 * implements Cloneable, Object.clone does not throw, so the catch branch that prints and
		 * returns null is not reached.
		 */
		public Object clone()
		{
			SalesOpportunityContent o = null;
			try
			{
				o = (SalesOpportunityContent) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				System.out.println(e.toString());
			}
			return o;
		}

		public String getCity()
		{
			return city;
		}

		public ArrayList<CustomerCommentsItemContent> getComments()
		{
			return comments;
		}

		public String getCreated()
		{
			return created;
		}

		public String getCreator_nickname()
		{
			return creator_nickname;
		}

		public String getCreator_uid()
		{
			return creator_uid;
		}

		public String getCustomer_com_id()
		{
			return customer_com_id;
		}

		public String getCustomer_id()
		{
			return customer_id;
		}

		public String getDesc()
		{
			return desc == null ? "" : desc;
		}

		public String getEstimated_deal_date()
		{
			return estimated_deal_date == null ? "" : estimated_deal_date;
		}

		/**
		 * An empty stored sum is reported as "0"; any other value, including non-numeric text, is
		 * returned exactly as stored.
		 */
		public String getEstimated_deal_sum()
		{
			if(this.estimated_deal_sum.equals(""))
				return "0";
			
			return estimated_deal_sum;
		}

		public ArrayList<String> getFile_ids()
		{
			return file_ids;
		}

		public ArrayList<FileItemContent> getFiles()
		{
			return files;
		}

		public String getId()
		{
			return id;
		}

		public String getIs_miss()
		{
			return is_miss == null ? "" : is_miss;
		}

		public String getName()
		{
			return name;
		}

		public String getProvince()
		{
			return province;
		}

		/**
		 * Unlike real_deal_sum, the date has no default and is returned as stored.
		 */
		public String getReal_deal_date()
		{
			return real_deal_date;
		}

		/**
		 * Follows the same rule as getEstimated_deal_sum: "" becomes "0".
		 */
		public String getReal_deal_sum()
		{
			if(this.real_deal_sum.equals(""))
				return "0";
			
			return real_deal_sum;
		}

		public String getSale_phase_key()
		{
			return sale_phase_key;
		}

		/**
		 * Returns "0" when the phase value is empty, whereas sale_phase_key has no such default
		 * and can come back as "".
		 */
		public String getSale_phase_value()
		{
			if(this.sale_phase_value.equals(""))
				return "0";
				
			return sale_phase_value;
		}

		public String getSale_source()
		{
			return sale_source;
		}

		public void setCity(String city)
		{
			this.city = city;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments)
		{
			this.comments = comments;
		}

		public void setCreated(String created)
		{
			this.created = created;
		}

		public void setCreator_nickname(String creator_nickname)
		{
			this.creator_nickname = creator_nickname;
		}

		public void setCreator_uid(String creator_uid)
		{
			this.creator_uid = creator_uid;
		}

		public void setCustomer_com_id(String customer_com_id)
		{
			this.customer_com_id = customer_com_id;
		}

		public void setCustomer_id(String customer_id)
		{
			this.customer_id = customer_id;
		}

		public void setDesc(String desc)
		{
			this.desc = desc;
		}

		public void setEstimated_deal_date(String estimated_deal_date)
		{
			this.estimated_deal_date = estimated_deal_date;
		}

		public void setEstimated_deal_sum(String estimated_deal_sum)
		{
			this.estimated_deal_sum = estimated_deal_sum;
		}

		public void setFile_ids(ArrayList<String> file_ids)
		{
			this.file_ids = file_ids;
		}

		public void setFiles(ArrayList<FileItemContent> files)
		{
			this.files = files;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public void setIs_miss(String is_miss)
		{
			this.is_miss = is_miss;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setProvince(String province)
		{
			this.province = province;
		}

		public void setReal_deal_date(String real_deal_date)
		{
			this.real_deal_date = real_deal_date;
		}

		public void setReal_deal_sum(String real_deal_sum)
		{
			this.real_deal_sum = real_deal_sum;
		}

		public void setSale_phase_key(String sale_phase_key)
		{
			this.sale_phase_key = sale_phase_key;
		}

		public void setSale_phase_value(String sale_phase_value)
		{
			this.sale_phase_value = sale_phase_value;
		}

		public void setSale_source(String sale_source)
		{
			this.sale_source = sale_source;
		}

	}
}
