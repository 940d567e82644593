/*
 * Holds a list of ScoreItem entries, each a pair of strings (dayis and score) that can be passed
 * between Android components as a Parcelable.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ScoreListContent extends BaseContent
{
	private ArrayList<ScoreItem> data = null;

	public ArrayList<ScoreItem> getData()
	{
		return data;
	}

	public void setData(ArrayList<ScoreItem> data)
	{
		this.data = data;
	}
	
	public static class ScoreItem implements Parcelable
	{
		private String dayis = "";
		
		private String score = "";

		public String getDayis()
		{
			return dayis;
		}

		public String getScore()
		{
			return score;
		}

		public void setDayis(String dayis)
		{
			this.dayis = dayis;
		}

		public void setScore(String score)
		{
			this.score = score;
		}

		/**
		 * Android uses this static CREATOR to rebuild a ScoreItem. It reads dayis and then score,
		 * the same order writeToParcel writes them, and the two must change together or the values
		 * arrive swapped.
		 */
		public static final Creator<ScoreItem> CREATOR = new Creator<ScoreItem>()
		{

			@Override
			public ScoreItem createFromParcel(Parcel parcel)
			{
				ScoreItem c = new ScoreItem();
				c.setDayis(parcel.readString());
				c.setScore(parcel.readString());
				return c;
			}

			@Override
			public ScoreItem[] newArray(int size)
			{
				return new ScoreItem[size];
			}
		};

		/**
		 * Returns 0 because the item carries no file descriptors, only two strings.
		 */
		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeString(dayis);
			parcel.writeString(score);
		}
		
		
	}
	
	
}
