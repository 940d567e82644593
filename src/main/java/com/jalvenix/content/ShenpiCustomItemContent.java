/*
 * Models one field of a custom approval form: its label, hint, value, display types, edit
 * permissions and optional logic links to approvers or other app items. The @JSONField(serialize =
 * false) methods derive flags from that state and are kept out of fastjson output, so only the
 * plain fields go out as JSON. Most flags read value_ref4logic's logic string: creator and
 * group-manager links mark a default value, table-item links mark an auto-computed one, and both
 * make the field uneditable. getValue fills in the creator's identity from UserSession, so the
 * value can change just by being read.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvenix.base.UserSession;

import java.io.Serializable;
import java.util.ArrayList;

public class ShenpiCustomItemContent extends BaseContent implements Serializable 
{	
	private static final long serialVersionUID = 230759041117908187L;

	private String name = "";//显示名称
	private ShenpiCustomValueContent value = null;//所有value都封闭在内
	private String is_option = "";//是否选填
	private String hint = "";//填写提示文字
	private String key = "";
	private ArrayList<String> show_type = null;//显示类型
	private ArrayList<String> editable = null;//可编辑权限
	private ExcelAppModuleContent.ApproverReferenceContent value_ref4logic = null;
	private ExcelAppModuleContent.AppItemReferenceContent app_ref4logic = null;
    private OptionRefContent options_ref = null;
    /**
     * Read only through isCan_edit, which overrides it with false for default and auto-computed
     * fields.
     */
    private boolean can_edit = false;
    
    /**
     * Points options at another app by id and url; both default to "" rather than null.
     */
    public static class OptionRefContent implements Serializable
    {
		private static final long serialVersionUID = 6904971921204054991L;
		
		private String app_id = "";
    	private String url = "";
    	
		public String getApp_id()
		{
			return app_id;
		}
		public String getUrl()
		{
			return url;
		}
		public void setApp_id(String app_id)
		{
			this.app_id = app_id;
		}
		public void setUrl(String url)
		{
			this.url = url;
		}
    }
    
	@JSONField(serialize = false)
	public boolean isLogicDefaultValue()
	{
		// Matches the logic string exactly, unlike isAutoComputeValue, which matches substrings.
		if(value_ref4logic != null 
				&& (value_ref4logic.getLogic().equals("creator.id") 
						|| value_ref4logic.getLogic().equals("group.manager.uids"))){
			return true;
		}
		return false;
	}
	
	@JSONField(serialize = false)
	public boolean isAutoComputeValue()
	{
		if(value_ref4logic != null 
				&& (value_ref4logic.getLogic().contains("table.item") 
						|| value_ref4logic.getLogic().contains("sum.table.items"))){
			return true;
		}
		return false;
	}
	
	@JSONField(serialize = false)
	public boolean isCan_edit()
	{
		//发起人、管理员及自动计算的值一律不可编辑
		if((value_ref4logic != null 
			&& (value_ref4logic.getLogic().equals("creator.id") 
					|| value_ref4logic.getLogic().equals("group.manager.uids"))) || isAutoComputeValue()){
			return false;
		}
		return can_edit;
	}

	@JSONField(serialize = false)
	public boolean isReferenceItem()
	{
		// True when the app reference's source key names this very item.
		if(app_ref4logic != null 
				&& app_ref4logic.getSrc_item_key().equals(getKey())){
			return true;
		}
		return false;
	}
	
	// 列表界面是否需要显示
	@JSONField(serialize = false)
	public boolean isNeedToShowItem()
	{
		// Items with no app reference always show; referenced items show only when they are the
		// source item and the reference's master key is "".
		if (app_ref4logic == null) {
			return true;
		} else if (app_ref4logic.getMaster_ref_item_key().equals("") && app_ref4logic.getSrc_item_key().equals(getKey())) {
			return true;
		}
		
		return false;
	}
	
    @JSONField(serialize = false)
    public boolean checkIsShowItemTable()
    {
		// show_type may be null, and the null check makes a missing list count as not containing
		// "phone".
		if(getShow_type() != null && getShow_type().contains("phone")){
			return true;
		}
		
    	return false;
    }
    
	@JSONField(serialize = false)
	public boolean isEditable(String uid)
	{
		ArrayList<String> editables = getEditable();
		// A null or empty permission list means nobody may edit.
		if(editables == null || editables.isEmpty())
			return false;
		
		for(String editable : editables){
			// "all" grants every user; otherwise uid must appear in the list exactly.
			if(editable.equals("all") || editable.equals(uid))
				return true;
		}
		
		return false;
	}
	
	@JSONField(serialize = false)
	public boolean isArrayHaveEditable(String uid)
	{
		// Only type "26" values with a table template are checked; the field counts as editable if
		// any column item of the template is editable by uid, so one column listing "all" makes it
		// true for everyone.
		if(this.getValue().getType().equals("26") 
				&& this.getValue().getTable_tpl() != null 
				&& this.getValue().getTable_tpl().getExcel_content_list() != null)
		{
			for(ShenpiCustomItemContent item : this.getValue().getTable_tpl().getExcel_content_list())
			{
				if(item.isEditable(uid))
					return true;
			}
		}
		
		return false;
	}
	
	@JSONField(serialize = false)
	public boolean isSpecial()
	{
		// Type codes are compared as strings, and getType and getType_extra return "" for null, so
		// a missing code yields false.
		return this.getValue().getType().equals("26") && this.getValue().getType_extra().equals("100");
	}
	
	@JSONField(serialize = false)
	public String getShowValue()
	{
		String showValue = "";
		// Reads the field directly, so unlike getValue it never triggers the creator autofill.
		if(value != null)
		{
			// A non-empty value_name takes precedence over values and files.
			if(!value.getValue_name().equals(""))
			{
				showValue = value.getValue_name();
			}else if(value.getValues() != null && !value.getValues().isEmpty()){
				for(int i = 0; i < value.getValues().size() ; i++)
				{
					// Each value gets a trailing "|" and the last one is then cut off: ["a","b"]
					// builds "a|b|" and returns "a|b".
					showValue = showValue + value.getValues().get(i) + "|";
				}
				showValue = showValue.substring(0, showValue.length() - 1);
			}else if(value.getFiles() != null && !value.getFiles().isEmpty()){
				// Attachments alone show the fixed label "附件"; with nothing set the result stays
				// "".
				showValue = "附件";
			}
		}
				
		return showValue;
	}
	
	@JSONField(serialize = false)
	public boolean isChooseYear()
	{
		return this.getValue().getType().equals("5") && this.getValue().getType_extra().equals("1");
	}

	public ExcelAppModuleContent.AppItemReferenceContent getApp_ref4logic()
	{
		return app_ref4logic;
	}

	public ArrayList<String> getEditable()
	{
		return editable;
	}

	public String getHint()
	{
		return hint;
	}

	public String getIs_option()
	{
		// Unlike the other getters of this class, a null is returned here as "".
		return is_option == null ? "" : is_option;
	}


	public String getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}

	public ArrayList<String> getShow_type()
	{
		return show_type;
	}

	public ShenpiCustomValueContent getValue()
	{
		// Only creator-linked fields are filled in: a null value becomes a new one with type "12",
		// and an empty value_name takes the current user's nickname and id, with the id also
		// stored as the single entry of values.
		if(value_ref4logic != null &&value_ref4logic.getLogic().equals("creator.id")){
			if(value == null){
				value = new ShenpiCustomValueContent();
				value.setType("12");
			}
			if(value.getValue_name().equals("")){
				UserProfile userProfile = UserSession.getCurrentUser();
				// With no current user the value stays unfilled, and a later call tries again.
				if(userProfile != null){
					value.setValue_name(userProfile.getNickname());
					value.setValue(userProfile.getId());
					ArrayList<String> values = new ArrayList<String>();
					values.add(userProfile.getId());
					value.setValues(values);
				}
			}
		}
		return value;
	}
	
	public ExcelAppModuleContent.ApproverReferenceContent getValue_ref4logic()
	{
		return value_ref4logic;
	}

	public void setApp_ref4logic(ExcelAppModuleContent.AppItemReferenceContent app_ref4logic)
	{
		this.app_ref4logic = app_ref4logic;
	}

	public void setCan_edit(boolean can_edit)
	{
		this.can_edit = can_edit;
	}

	public void setEditable(ArrayList<String> editable)
	{
		this.editable = editable;
	}

	public void setHint(String hint)
	{
		this.hint = hint;
	}

	public void setIs_option(String is_option)
	{
		this.is_option = is_option;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setShow_type(ArrayList<String> show_type)
	{
		this.show_type = show_type;
	}

	public void setValue(ShenpiCustomValueContent value)
	{
		this.value = value;
	}

	public void setValue_ref4logic(ExcelAppModuleContent.ApproverReferenceContent value_ref4logic)
	{
		this.value_ref4logic = value_ref4logic;
	}

	public OptionRefContent getOptions_ref()
	{
		return options_ref;
	}

	public void setOptions_ref(OptionRefContent options_ref)
	{
		this.options_ref = options_ref;
	}
}
