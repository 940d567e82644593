/*
 * Carries a location error report: an error code plus the device's Android release, brand and
 * model.
 */
package com.jalvenix.content;

import android.os.Build;

public class LocationErrorContent extends BaseContent
{
	private LocationErrorItemContent data = null;
	
	public LocationErrorItemContent getData()
	{
		return data;
	}

	public void setData(LocationErrorItemContent data)
	{
		this.data = data;
	}

	public static class LocationErrorItemContent
	{
		private String error_code = "";
		/**
		 * These default to the running device's android.os.Build values when the object is
		 * created. A report about the current device therefore only needs error_code set.
		 */
		private String android_version = Build.VERSION.RELEASE;
		private String brand = Build.BRAND;
		private String model = Build.MODEL;
		
		public String getAndroid_version()
		{
			return android_version;
		}
		public String getBrand()
		{
			return brand;
		}
		public String getError_code()
		{
			return error_code;
		}
		public String getModel()
		{
			return model;
		}
		public void setAndroid_version(String android_version)
		{
			this.android_version = android_version;
		}
		public void setBrand(String brand)
		{
			this.brand = brand;
		}
		public void setError_code(String error_code)
		{
			this.error_code = error_code;
		}
		public void setModel(String model)
		{
			this.model = model;
		}
	}
}
