/*
 * Wraps an id and check token pair in DataWrapper, which implements Android's Parcelable so the
 * pair can be written to a Parcel and rebuilt from it.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

public class TuishibenIDContent extends BaseContent
{
	private DataWrapper data = null;

	public DataWrapper getData()
	{
		return data;
	}

	public void setData(DataWrapper data)
	{
		this.data = data;
	}
	
	public static class DataWrapper implements Parcelable
	{
		private String tuishiben_id = "";
		private String check_token = "";
		
		public String getCheck_token() {
			return check_token;
		}
		
		public String getTuishiben_id() {
			return tuishiben_id;
		}
		
		public void setCheck_token(String check_token) {
			this.check_token = check_token;
		}
		
		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}
		
		@Override
		public int describeContents()
		{
			// 0 means the parcel carries no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// writeToParcel and createFromParcel must keep the same order, id then token; swapping
			// one side would load the token into the id.
			dest.writeString(tuishiben_id);
			dest.writeString(check_token);
		}	
		
		public static final Parcelable.Creator<DataWrapper> CREATOR = new Parcelable.Creator<DataWrapper>()
		{
			@Override
			public DataWrapper createFromParcel(Parcel in)
			{
				DataWrapper temp = new DataWrapper();
				temp.setTuishiben_id(in.readString());
				temp.setCheck_token(in.readString());
				
				return temp;
			}

			@Override
			public DataWrapper[] newArray(int size)
			{
				return new DataWrapper[size];
			}
		};
	}
}
