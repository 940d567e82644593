package com.jalvenix.content;

/**
 * An uploaded file as the server stored it: data holds its address, its size and, for a picture,
 * its width and height in pixels (0 otherwise). data is null until set.
 */
public class UploadFileResultContent extends BaseContent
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

	public static class DataWrapper
	{
		private String url = "";
		private int width = 0;
		private int height = 0;
		private String size = "";

		public String getUrl()
		{
			return url;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public String getSize()
		{
			return size;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public void setSize(String size)
		{
			this.size = size;
		}
	}
}
