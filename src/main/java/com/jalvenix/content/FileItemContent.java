/*
 * Describes a file or media item by id, type code, URL, path, name, title, dimensions, size and
 * modification time, all as strings. Java serialization carries every instance field, while the
 * Android Parcelable path carries only file_url, size, title, width and height. writeToParcel and
 * CREATOR.createFromParcel must handle those five strings in the same order, because a Parcel is
 * read back by position. Every other field comes out of a parcel as its empty-string default.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FileItemContent extends BaseContent implements Serializable, Parcelable {

	private static final long serialVersionUID = 8738418610250050484L;
	public FileItemContent(){
	}

	private String _id = "";
	private String type = "";
	private String company_id = "";
	private String file_url = "";
	private String file_name = "";
	private String width = "";
	private String height = "";
	private String length = "";
	private String size = "";
	private String file_id = "";
	private String file_path = "";
	private String title = "";
	private String modified = "";

	public String getCompany_id() {
		return company_id;
	}
	public String getFile_id() {
		return file_id;
	}
	public String getFile_name() {
		// Falls back to title when file_name is null or empty; if title is also empty or null,
		// that value is what the caller gets.
		if(file_name==null || file_name.equals("")) return title;
		return file_name;
	}
	
	public String getFile_path() {
		return file_path;
	}
	public String getFile_url() {
		return file_url;
	}
	public String getHeight() {
		return height;
	}
	public String getLength() {
		return length;
	}
	
	public String getModified() {
		return modified;
	}
	
	/**
	 * Maps type code "1" to "pic", "2" to "voice" and "3" to "files"; any other code is returned
	 * unchanged and null becomes an empty string.
	 */
	public String getShowType(){
		if(type==null) return "";
		if(type.equals("1")){
			return "pic";
		} else if(type.equals("2")){
			return "voice";
		} else if(type.equals("3")){
			return "files";
		}
		return type;
	}
	public String getSize() {
		return size;
	}
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	public String getWidth() {
		return width;
	}
	public String get_id() {
		return _id;
	}
	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}
	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}
	
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}
	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public void setModified(String modified) {
		this.modified = modified;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public void set_id(String _id) {
		this._id = _id;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	// 以下是Parcelable序列化的代理方法
	public static final Parcelable.Creator<FileItemContent> CREATOR = new Creator<FileItemContent>() {

		@Override
		public FileItemContent createFromParcel(Parcel source) {

			FileItemContent item = new FileItemContent();
			item.setFile_url(source.readString());
			item.setSize(source.readString());
			item.setTitle(source.readString());
			item.setWidth(source.readString());
			item.setHeight(source.readString());
			return item;
		}

		@Override
		public FileItemContent[] newArray(int size) {

			return new FileItemContent[size];
		}
	};

	@Override
	public int describeContents() {

		// No file descriptors are written to the parcel, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flags is not used. Adding a field to the parcel means writing it here and reading it at
		// the same position in createFromParcel.
		dest.writeString(file_url);
		dest.writeString(size);
		dest.writeString(title);
		dest.writeString(width);
		dest.writeString(height);
	}
	
}
