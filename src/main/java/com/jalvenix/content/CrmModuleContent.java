/*
 * Keeps five strings (group_id, payed_level, payed_time, init_date, person_num) and implements
 * both Serializable and Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR
 * reads them back in that same order through the setters. Adding or reordering a field therefore
 * requires changing both sides together. Getters return "" for null fields, including nulls
 * restored from a parcel.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CrmModuleContent extends BaseContent implements Serializable, Parcelable{

	private static final long serialVersionUID = 3875751646789972948L;
	
	private String group_id = "";
	private String payed_level = "";
	private String payed_time = "";
	private String init_date = "";
	private String person_num = "";
	
	/**
	 * Reads the strings in exactly the order writeToParcel writes them; any mismatch would
	 * silently put values into the wrong fields.
	 */
	public static final Creator<CrmModuleContent> CREATOR = new Creator<CrmModuleContent>() {
		public CrmModuleContent createFromParcel(Parcel in) {
			CrmModuleContent module = new CrmModuleContent();
			module.setGroup_id(in.readString());
			module.setPayed_level(in.readString());
			module.setPayed_time(in.readString());
			module.setInit_date(in.readString());
			module.setPerson_num(in.readString());
			return module;
		}

		public CrmModuleContent[] newArray(int size) {
			return new CrmModuleContent[size];
		}
	};
	
	public String getGroup_id() {
		return group_id == null ? "" : group_id;
	}
	public String getInit_date() {
		return init_date == null ? "" : init_date;
	}
	public String getPayed_level() {
		return payed_level == null ? "" : payed_level;
	}
	public String getPayed_time() {
		return payed_time == null ? "" : payed_time;
	}
	public String getPerson_num() {
		return person_num == null ? "" : person_num;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public void setInit_date(String init_date) {
		this.init_date = init_date;
	}
	public void setPayed_level(String payed_level) {
		this.payed_level = payed_level;
	}
	public void setPayed_time(String payed_time) {
		this.payed_time = payed_time;
	}
	public void setPerson_num(String person_num) {
		this.person_num = person_num;
	}
	/**
	 * Exposes the serialVersionUID constant through a static getter.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * Returns 0 because the parcel carries no special objects such as file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes the raw fields rather than the getters, so a null field is written as null and read
	 * back as null; the getters then map it to "".
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(group_id);
		parcel.writeString(payed_level);
		parcel.writeString(payed_time);
		parcel.writeString(init_date);
		parcel.writeString(person_num);
	}
	
}
