/*
 * Carries the value of one custom approval field: its type codes, choice options, selected ids and
 * names, attachments and table rows. String getters map null to "", while list getters return the
 * stored list, which is empty by default except for files, table and filter_iptions, which stay
 * null until set. getShowValue_names is the one getter with a side effect: it fills value_names
 * from values when no names are present.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class ShenpiCustomValueContent extends BaseContent implements Serializable
{		
	private static final long serialVersionUID = 7430114455191156497L;

	private String type = "";
	private String type_extra = "";
	private ArrayList<String> options = new ArrayList<String>();//类型为单选或多选时的选项
	private ArrayList<String> options_ratio = new ArrayList<String>();
	private String value = "";
	private String value_name = "";
	private String ref_value_id = "";
	private ArrayList<String> values = new ArrayList<String>();//选中的值
	private ArrayList<String> value_names = new ArrayList<String>();//选中的值的名称
	private ArrayList<FileItemContent> files = null;//附件
	private ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table = null;
	private ExcelAppModuleContent.ExcelAppApproverItem table_tpl = null;
	/**
	 * Not initialised, so null until setFilter_iptions is called.
	 */
	private ArrayList<FilterListContent.OptionContent> filter_iptions;
	
	public ArrayList<FileItemContent> getFiles()
	{
		return files;
	}
	public ArrayList<FilterListContent.OptionContent> getFilter_iptions()
	{
		return filter_iptions;
	}
	public ArrayList<String> getOptions()
	{
		return options;
	}

	public ArrayList<String> getOptions_ratio()
	{
		return options_ratio;
	}

	public String getRef_value_id()
	{
		return ref_value_id == null ? "" : ref_value_id;
	}
	
	public ArrayList<String> getShowValue_names()
	{
		// A null list, for example after setValue_names(null), is replaced by a new empty one and
		// kept.
		if(value_names == null){
			value_names = new ArrayList<String>();
		}
		
		// Ids are copied in as names only when no names exist, so values ["u1","u2"] with empty
		// names yield ["u1","u2"]; the copy is stored, so getValue_names sees it afterwards and
		// repeated calls do not add it twice.
		if(value_names.isEmpty() && values != null){
			value_names.addAll(values);
		}
		
		return value_names;
	}

	public ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> getTable()
	{
		return table;
	}

	public ExcelAppModuleContent.ExcelAppApproverItem getTable_tpl()
	{
		return table_tpl;
	}

	public String getType()
	{
		// ShenpiCustomItemContent compares type and type_extra with equals against codes such as
		// "26" or "5", and returning "" for null keeps those calls from failing.
		return type == null ? "" : type;
	}

	public String getType_extra()
	{
		return type_extra == null ? "" : type_extra;
	}

	public String getValue()
	{
		return value == null ? "" : value;
	}

	public String getValue_name()
	{
		return value_name == null ? "" : value_name;
	}

	public ArrayList<String> getValue_names()
	{
		return value_names;
	}

	public ArrayList<String> getValues()
	{
		return values;
	}

	public void setFiles(ArrayList<FileItemContent> files)
	{
		this.files = files;
	}

	public void setFilter_iptions(ArrayList<FilterListContent.OptionContent> filter_iptions)
	{
		this.filter_iptions = filter_iptions;
	}
	public void setOptions(ArrayList<String> options)
	{
		this.options = options;
	}

	public void setOptions_ratio(ArrayList<String> options_ratio)
	{
		this.options_ratio = options_ratio;
	}

	public void setRef_value_id(String ref_value_id)
	{
		this.ref_value_id = ref_value_id;
	}

	public void setTable(ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table)
	{
		this.table = table;
	}

	public void setTable_tpl(ExcelAppModuleContent.ExcelAppApproverItem table_tpl)
	{
		this.table_tpl = table_tpl;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setType_extra(String type_extra)
	{
		this.type_extra = type_extra;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setValue_name(String value_name)
	{
		this.value_name = value_name;
	}

	public void setValue_names(ArrayList<String> value_names)
	{
		this.value_names = value_names;
	}

	public void setValues(ArrayList<String> values)
	{
		this.values = values;
	}
}
