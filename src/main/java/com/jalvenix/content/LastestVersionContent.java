/*
 * Holds app version details: system, program, version name and code, a notice and a force_update
 * value. All are strings that default to "" and are returned unchanged.
 */
package com.jalvenix.content;

public class LastestVersionContent extends BaseContent
{
	private String id = "";
	private String system = "";
	private String program = "";
	private String version = "";
	private String version_code = "";
	private String notice = "";
	/**
	 * Kept as a String, not a boolean, so callers must interpret its text.
	 */
	private String force_update = "";
	
	public String getForce_update()
	{
		return force_update;
	}
	public String getId()
	{
		return id;
	}
	public String getNotice()
	{
		return notice;
	}
	public String getProgram()
	{
		return program;
	}
	public String getSystem()
	{
		return system;
	}
	public String getVersion()
	{
		return version;
	}
	public String getVersion_code()
	{
		return version_code;
	}
	public void setForce_update(String force_update)
	{
		this.force_update = force_update;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public void setNotice(String notice)
	{
		this.notice = notice;
	}
	public void setProgram(String program)
	{
		this.program = program;
	}
	public void setSystem(String system)
	{
		this.system = system;
	}
	public void setVersion(String version)
	{
		this.version = version;
	}
	public void setVersion_code(String version_code)
	{
		this.version_code = version_code;
	}
}
