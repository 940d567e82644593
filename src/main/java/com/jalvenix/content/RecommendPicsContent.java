/*
 * Response wrapper holding one RecommendPics record with id, title and android string fields.
 * Every field, including data itself, starts as null and is returned unchanged by its getter.
 */
package com.jalvenix.content;

public class RecommendPicsContent extends BaseContent
{
	private RecommendPics data;

	public RecommendPics getData()
	{
		return data;
	}

	public void setData(RecommendPics data) 
	{
		this.data = data;
	}
	
	public static class RecommendPics
	{
		private String id;
		private String title;
		private String android;
		public String getAndroid()
		{
			return android;
		}
		public String getId() 
		{
			return id;
		}
		public String getTitle() 
		{
			return title;
		}
		public void setAndroid(String android)
		{
			this.android = android;
		}
		public void setId(String id)
		{
			this.id = id;
		}
		public void setTitle(String title) 
		{
			this.title = title;
		}
		
		
	}
	
	
}
