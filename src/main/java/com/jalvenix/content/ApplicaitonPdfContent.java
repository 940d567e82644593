package com.jalvenix.content;

/**
 * A flow saved as a PDF file: data holds the file, null until set.
 */
public class ApplicaitonPdfContent extends BaseContent
{
	private FileItemContent data = null;

	public FileItemContent getData()
	{
		return data;
	}

	public void setData(FileItemContent data)
	{
		this.data = data;
	}
}
