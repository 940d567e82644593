/*
 * Describes one emoji entry (id, character, face name, width, height) and makes it Parcelable so
 * it can pass between Android components. writeToParcel writes the five fields in a fixed order,
 * and CREATOR reads them back in that same order into a fresh instance.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatEmojiContent extends BaseContent implements Parcelable{
	private int id;
	private String character;
	private String faceName;
	private String width;
	private String height;
	
	
	public ChatEmojiContent()
	{
		
	}
	
	public static final Parcelable.Creator<ChatEmojiContent> CREATOR = new Parcelable.Creator<ChatEmojiContent>() {  

		@Override
		public ChatEmojiContent createFromParcel(Parcel source) {
		  // Reads must mirror writeToParcel exactly: the int id first, then character, faceName,
		  // width and height as strings. Reordering either side would shift every later string
		  // into the wrong field.
		  ChatEmojiContent p = new ChatEmojiContent();  
				  
		   p.setId(source.readInt());  
		   p.setCharacter(source.readString());  
		   p.setFaceName(source.readString());  
		   p.setWidth(source.readString());  
		   p.setHeight(source.readString());  
		   return p;  
		}

		@Override
		public ChatEmojiContent[] newArray(int size) {
			return new ChatEmojiContent[size];
		}  
	};
	
	

	public String getCharacter() {
		return character;
	}


	public String getFaceName() {
		return faceName;
	}


	public String getHeight() {
		return height;
	}


	public int getId() {
		return id;
	}


	public String getWidth() {
		return width;
	}


	public void setCharacter(String character) {
		this.character = character;
	}


	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}


	public void setHeight(String height) {
		this.height = height;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setWidth(String width) {
		this.width = width;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);  
		dest.writeString(this.character);  
		dest.writeString(this.faceName);  
		dest.writeString(this.width);  
		dest.writeString(this.height);  
	}

}
