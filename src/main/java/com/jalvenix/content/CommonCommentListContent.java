package com.jalvenix.content;

/**
 * The comments of an item of any module: id names the item and module its kind.
 */
public class CommonCommentListContent extends FlowCommentListContent
{
	private String id = "";
	private String module = "";

	public String getId()
	{
		return id;
	}

	public String getModule()
	{
		return module;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setModule(String module)
	{
		this.module = module;
	}
}
