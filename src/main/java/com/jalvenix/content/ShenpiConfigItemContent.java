/*
 * Holds one selectable approval configuration entry (category, name, id, flow type and an attached
 * application wrapper) and orders entries by the first character of their name. The String getters
 * turn a null field into "", so compareTo and callers can use String methods on them without null
 * checks, while the setters store whatever they are given. compareTo converts the first character
 * with PinyinUtils and upper-cases it, so sorting a list of these groups entries by their initial.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import app.text.CharKind;

import java.io.Serializable;

public class ShenpiConfigItemContent extends BaseContent implements Serializable,Comparable<ShenpiConfigItemContent>
{
	private static final long serialVersionUID = 3227915246434838109L;
	
	private ApplicationContent.ApplicationWrapper value = null;
	private String category_name = "";
	private String category_id = "";
	private String name = "";
	private String id = "";
	private String flow_type = "";
	
	public String getCategory_id()
	{
		return category_id == null ? "" : category_id;
	}
	public String getCategory_name()
	{
		return category_name == null ? "" : category_name;
	}
	public String getFlow_type()
	{
		return flow_type == null ? "" : flow_type;
	}
	public String getId()
	{
		return id == null ? "" : id;
	}
	public String getName()
	{
		return name == null ? "" : name;
	}
	public ApplicationContent.ApplicationWrapper getValue() {
		return value;
	}
	public void setCategory_id(String category_id)
	{
		this.category_id = category_id;
	}
	public void setCategory_name(String category_name)
	{
		this.category_name = category_name;
	}
	public void setFlow_type(String flow_type)
	{
		this.flow_type = flow_type;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setValue(ApplicationContent.ApplicationWrapper value) {
		this.value = value;
	}
	@Override
	public int compareTo(ShenpiConfigItemContent another)
	{
		// Only the first character of each name is compared, so names must be non-empty, and
		// "Apple" and "Ant" tie with 0.
		String temp = PinyinUtils.toPinyin(another.getName().substring(0, 1)).toUpperCase();
		String thisTemp = PinyinUtils.toPinyin(this.getName().substring(0, 1)).toUpperCase();
		
		// Numeric initials come first and sort largest first: this "9" against other "3" gives -1,
		// so 9 precedes 3.
		if(GroupsHelper.isNumeric(temp) && GroupsHelper.isNumeric(thisTemp))
		{
			int otherData = GroupsHelper.parseIntOr(temp, 0);
			int thisData = GroupsHelper.parseIntOr(thisTemp, 0);
			
			if(thisData == otherData)
				return 0;
			else if(thisData > otherData)
				return -1;
			else
				return 1;
			
		}else if(GroupsHelper.isNumeric(temp)){
			return 1;
		}else if(GroupsHelper.isNumeric(thisTemp)){
			return -1;
		}else if(!CharKind.isLetter(temp.charAt(0)) && !CharKind.isLetter(thisTemp.charAt(0))){
			return 0;
		}else if(!CharKind.isLetter(temp.charAt(0))){
			return 1;
		}else if(!CharKind.isLetter(thisTemp.charAt(0))){
			return -1;
		}
		
		// The other key is compared against this one, which reverses natural order: this "A"
		// against other "B" is positive, so B sorts before A.
		return temp.compareTo(thisTemp);
	}
}
