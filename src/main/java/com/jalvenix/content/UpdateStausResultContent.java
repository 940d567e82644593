package com.jalvenix.content;

/**
 * A check-in's result: data.index is its place among today's check-ins.
 */
public class UpdateStausResultContent extends BaseContent
{
	private UpdateStatus data = null;

	public UpdateStatus getData()
	{
		return data;
	}

	public void setData(UpdateStatus data)
	{
		this.data = data;
	}

	public static class UpdateStatus
	{
		private String index = "";

		public String getIndex()
		{
			return index;
		}

		public void setIndex(String index)
		{
			this.index = index;
		}
	}
}
