/*
 * Wraps one SelectCheckRuleContent, which holds a list of CheckinSettingContent configs and two
 * uid lists. These can be passed between Android components as a Parcelable.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectCheckRuleListContent extends BaseContent
{
	private SelectCheckRuleContent data;

	public SelectCheckRuleContent getData()
	{
		return data;
	}

	public void setData(SelectCheckRuleContent data)
	{
		this.data = data;
	}
	
	public static class SelectCheckRuleContent extends BaseContent implements Serializable, Parcelable
	{
		/**
		 * All three lists start empty rather than null; createFromParcel relies on this because it
		 * reads straight into the lists returned by the getters.
		 */
		private ArrayList<String> atd_admin_uids = new ArrayList<String>();
		private ArrayList<CheckinSettingContent> atd_configs = new ArrayList<CheckinSettingContent>();
		private ArrayList<String> no_atd_uids = new ArrayList<String>();
		
		public ArrayList<String> getAtd_admin_uids()
		{
			return atd_admin_uids;
		}
		public ArrayList<CheckinSettingContent> getAtd_configs()
		{
			return atd_configs;
		}
		
		public ArrayList<String> getNo_atd_uids()
		{
			return no_atd_uids;
		}
		
		public void setAtd_admin_uids(ArrayList<String> atd_admin_uids)
		{
			this.atd_admin_uids = atd_admin_uids;
		}
		public void setAtd_configs(ArrayList<CheckinSettingContent> atd_configs)
		{
			this.atd_configs = atd_configs;
		}
		public void setNo_atd_uids(ArrayList<String> no_atd_uids)
		{
			this.no_atd_uids = no_atd_uids;
		}
		/**
		 * Reads in the same order writeToParcel writes: atd_configs first, then atd_admin_uids,
		 * then no_atd_uids, so a change to one method needs the matching change in the other. Only
		 * these three lists pass through the parcel, so nothing inherited from BaseContent is
		 * restored here.
		 */
		public static final Creator<SelectCheckRuleContent> CREATOR = new Creator<SelectCheckRuleContent>()
		{

			@Override
			public SelectCheckRuleContent createFromParcel(Parcel parcel)
			{
				SelectCheckRuleContent c = new SelectCheckRuleContent();		
				parcel.readTypedList(c.getAtd_configs(), CheckinSettingContent.CREATOR);
				parcel.readStringList(c.getAtd_admin_uids());
				parcel.readStringList(c.getNo_atd_uids());
				return c;
			}

			@Override
			public SelectCheckRuleContent[] newArray(int size)
			{
				return new SelectCheckRuleContent[size];
			}
		};
		
		@Override
		public int describeContents()
		{
			return 0;
		}
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeTypedList(atd_configs);
			parcel.writeStringList(atd_admin_uids);
			parcel.writeStringList(no_atd_uids);
		}
	}
}
