package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvenix.base.AppSettingsStore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The company's application configuration: the app groups and the apps of each kind (web,
 * table, flow, second-generation flow, hybrid web apps and shortcuts). data is null until set.
 */
public class ApplicationConfigContent extends BaseContent implements Serializable
{
	private static final long serialVersionUID = 1L;
	private ApplicationConfigList data = null;

	public ApplicationConfigList getData()
	{
		return data;
	}

	public void setData(ApplicationConfigList data)
	{
		this.data = data;
	}

	public ApplicationConfigItem getTableAppById(String appId)
	{
		return data == null ? null : find(data.getTable_app_list(), appId, false);
	}

	public ApplicationConfigItem getTableAppByShowId(String showId)
	{
		return data == null ? null : find(data.getTable_app_list(), showId, true);
	}

	public ApplicationConfigItem getIflowAppById(String appId)
	{
		return data == null ? null : find(data.getIflow_list(), appId, false);
	}

	public ApplicationConfigItem getIflowAppByShowId(String showId)
	{
		return data == null ? null : find(data.getIflow_list(), showId, true);
	}

	public ApplicationConfigItem getIflow2AppById(String appId)
	{
		return data == null ? null : find(data.getIflow2_list(), appId, false);
	}

	public ApplicationConfigItem getIflow2AppByShowId(String showId)
	{
		return data == null ? null : find(data.getIflow2_list(), showId, true);
	}

	/**
	 * Hybrid apps are web apps whose module names them.
	 */
	public ApplicationConfigItem getHybridAppByModule(String module)
	{
		if (data == null || data.getWeb_app_list() == null || module == null)
			return null;
		for (ApplicationConfigItem item : data.getWeb_app_list())
		{
			if (module.equals(item.getModule()))
				return item;
		}
		return null;
	}

	/**
	 * The name of a default app that the company removed from its grid, or null when it keeps it.
	 */
	public String getDeleteApp(String name)
	{
		return data != null && data.getDelete_apps() != null && data.getDelete_apps().contains(name) ? name : null;
	}

	/**
	 * Adds a table app, or replaces the one with the same app_id.
	 */
	public void addTableApp(ApplicationConfigItem app)
	{
		if (data == null)
			data = new ApplicationConfigList();
		removeTableAppById(app.getApp_id());
		data.getTable_app_list().add(app);
	}

	/**
	 * Returns whether a table app with that id was there.
	 */
	public boolean removeTableAppById(String appId)
	{
		ApplicationConfigItem item = getTableAppById(appId);
		return item != null && data.getTable_app_list().remove(item);
	}

	private static ApplicationConfigItem find(ArrayList<ApplicationConfigItem> items, String id, boolean byShowId)
	{
		if (items == null || id == null)
			return null;
		for (ApplicationConfigItem item : items)
		{
			if (id.equals(byShowId ? item.getShow_id() : item.getApp_id()))
				return item;
		}
		return null;
	}

	public static class ApplicationConfigList implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private ArrayList<String> app_groups = new ArrayList<String>(java.util.Arrays.asList("工作协同", "销售管理", "办公流程", "自建应用"));
		private ArrayList<ApplicationConfigItem> web_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> table_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> iflow_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> iflow2_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> shortcut_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<String> delete_apps = null;

		public ArrayList<String> getApp_groups()
		{
			return app_groups;
		}

		public ArrayList<ApplicationConfigItem> getWeb_app_list()
		{
			return web_app_list;
		}

		public ArrayList<ApplicationConfigItem> getTable_app_list()
		{
			return table_app_list;
		}

		public ArrayList<ApplicationConfigItem> getIflow_list()
		{
			return iflow_list;
		}

		public ArrayList<ApplicationConfigItem> getIflow2_list()
		{
			return iflow2_list;
		}

		public ArrayList<ApplicationConfigItem> getShortcut_list()
		{
			return shortcut_list;
		}

		public ArrayList<String> getDelete_apps()
		{
			return delete_apps;
		}

		public void setDelete_apps(ArrayList<String> delete_apps)
		{
			this.delete_apps = delete_apps;
		}

		public void setApp_groups(ArrayList<String> app_groups)
		{
			this.app_groups = app_groups;
		}

		public void setWeb_app_list(ArrayList<ApplicationConfigItem> web_app_list)
		{
			this.web_app_list = web_app_list;
		}

		public void setTable_app_list(ArrayList<ApplicationConfigItem> table_app_list)
		{
			this.table_app_list = table_app_list;
		}

		public void setIflow_list(ArrayList<ApplicationConfigItem> iflow_list)
		{
			this.iflow_list = iflow_list;
		}

		public void setIflow2_list(ArrayList<ApplicationConfigItem> iflow2_list)
		{
			this.iflow2_list = iflow2_list;
		}

		public void setShortcut_list(ArrayList<ApplicationConfigItem> shortcut_list)
		{
			this.shortcut_list = shortcut_list;
		}
	}

	/**
	 * How a table app starts in a new company: its name, the teams it is shown to, the company
	 * size it suits, and be_changed, "0" until the user has set it up.
	 */
	public static class InitConfigContent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String name = "";
		private String be_changed = "";
		private String level = "";
		private ArrayList<String> team = null;

		public String getName()
		{
			return name;
		}

		public String getBe_changed()
		{
			return be_changed;
		}

		public String getLevel()
		{
			return level;
		}

		public ArrayList<String> getTeam()
		{
			return team;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setBe_changed(String be_changed)
		{
			this.be_changed = be_changed;
		}

		public void setLevel(String level)
		{
			this.level = level;
		}

		public void setTeam(ArrayList<String> team)
		{
			this.team = team;
		}
	}

	/**
	 * One app of the grid, or a folder of apps (folder_apps is then not null). type tells the
	 * kind: "1" web app, "3" table app, "6" custom flow. The feed message types of an app are its
	 * module followed by "_" and the event (comment, new, update, delete, create, notice,
	 * need_handle, need_read, handled); the module of a table app is "tableapp" and its app_id,
	 * of a flow app "iflow" and its app_id, of a second-generation flow "iflowⅡ" and its app_id,
	 * and of a hybrid web app the module the server gives. Flags are "1" for yes.
	 */
	public static class ApplicationConfigItem extends BaseContent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String app_id = "";
		private String show_id = "";
		private String name = "";
		private String type = "";
		private String module = "";
		private String icon_url = "";
		private String app_url = "";
		private String catalog = "";
		private String describe = "";
		private String disable_add = "";
		private String iflow_type = "";
		private String folder_id = "";
		private String is_common = "";
		private int unread_count = 0;
		private String show_add_btn = "1";
		private String show_edit_btn = "1";
		private String hide_creator = "0";
		private String cant_edit = "0";
		private String save_local = "0";
		private String all_member_operate = "0";
		private ArrayList<String> data_managers = null;
		private ArrayList<String> data_operators = null;
		private ArrayList<String> flow_creators = null;
		private ArrayList<String> has_fields = null;
		private ArrayList<ApplicationConfigItem> folder_apps = null;
		private ExcelAppModuleContent excel_app = null;
		private InitConfigContent config_init = null;

		public ApplicationConfigItem()
		{}

		public ApplicationConfigItem(String name)
		{
			this.name = name;
		}

		/**
		 * The flow type (for example FLOW_APP_TYPE_CAIGOU) of the flow app with that id, or ""
		 * when there is none.
		 */
		public static String getiFlowType(String appId)
		{
			ApplicationConfigItem item = AppSettingsStore.findIflowAppById(appId);
			return item == null ? "" : item.getiFlowType();
		}

		/**
		 * The key of the first field of app's table whose value type is type ("" when none), as
		 * the filter field that opens the table at one project ("11") or customer ("9").
		 */
		public static String getItemTypeString(ApplicationConfigItem app, String type)
		{
			if (app.getExcel_app() != null && app.getExcel_app().getUser_list() != null)
			{
				for (ExcelAppModuleContent.ExcelAppApproverItem block : app.getExcel_app().getUser_list())
				{
					if (block.getExcel_content_list() == null)
						continue;
					for (ShenpiCustomItemContent field : block.getExcel_content_list())
					{
						if (field.getValue() != null && type.equals(field.getValue().getType()))
							return field.getKey();
					}
				}
			}
			return "";
		}

		@JSONField(serialize = false)
		public boolean isFolder()
		{
			return folder_apps != null;
		}

		/**
		 * A folder counts the unread items of its apps.
		 */
		@JSONField(serialize = false)
		public int getAppUnReadCount()
		{
			if (!isFolder())
				return unread_count;
			int count = 0;
			for (ApplicationConfigItem app : folder_apps)
			{
				if (app != null)
					count += app.getAppUnReadCount();
			}
			return count;
		}

		@JSONField(serialize = false)
		public String getAddNewIconUrl()
		{
			return icon_url;
		}

		@JSONField(serialize = false)
		public String getSmartCoverIconUrl()
		{
			return icon_url;
		}

		@JSONField(serialize = false)
		public String getAppJumpUrl()
		{
			return app_url;
		}

		public boolean isDataManager(String userId)
		{
			return data_managers != null && data_managers.contains(userId);
		}

		public boolean isDataOperator(String userId)
		{
			return isAllMemberDataOperator() || (data_operators != null && data_operators.contains(userId));
		}

		@JSONField(serialize = false)
		public boolean isAllMemberDataOperator()
		{
			return "1".equals(all_member_operate);
		}

		/**
		 * Without a list of flow creators everyone may create one.
		 */
		public boolean isUserCanCreateCustomFlow(String userId)
		{
			return flow_creators == null || flow_creators.isEmpty() || flow_creators.contains(userId);
		}

		@JSONField(serialize = false)
		public boolean isCanSaveDataToLocal()
		{
			return "1".equals(save_local);
		}

		@JSONField(serialize = false)
		public boolean isCantEdit()
		{
			return "1".equals(cant_edit);
		}

		@JSONField(serialize = false)
		public boolean isHideCreator()
		{
			return "1".equals(hide_creator);
		}

		@JSONField(serialize = false)
		public boolean isShowAddBtn()
		{
			return "1".equals(show_add_btn);
		}

		@JSONField(serialize = false)
		public boolean isShowEidtBtn()
		{
			return "1".equals(show_edit_btn);
		}

		/**
		 * The user ids of every approver of the app's table, each once, in block order.
		 */
		public ArrayList<String> buildAllApproverList()
		{
			ArrayList<String> ids = new ArrayList<String>();
			if (excel_app == null || excel_app.getUser_list() == null)
				return ids;
			for (ExcelAppModuleContent.ExcelAppApproverItem block : excel_app.getUser_list())
			{
				ArrayList<String> blockIds = new ArrayList<String>();
				if (block.getExcel_user_ids() != null)
					blockIds.addAll(block.getExcel_user_ids());
				blockIds.add(block.getExcel_user_id());
				for (String id : blockIds)
				{
					if (id != null && !id.equals("") && !ids.contains(id))
						ids.add(id);
				}
			}
			return ids;
		}

		@JSONField(serialize = false)
		public String getTableAppModule()
		{
			return "tableapp" + app_id;
		}

		@JSONField(serialize = false)
		public String getTableAppCommentType()
		{
			return getTableAppModule() + "_comment";
		}

		@JSONField(serialize = false)
		public String getTableAppNewType()
		{
			return getTableAppModule() + "_new";
		}

		@JSONField(serialize = false)
		public String getTableAppUpdateType()
		{
			return getTableAppModule() + "_update";
		}

		@JSONField(serialize = false)
		public String getTableAppDeleteType()
		{
			return getTableAppModule() + "_delete";
		}

		@JSONField(serialize = false)
		public String getTableAppCreateType()
		{
			return getTableAppModule() + "_create";
		}

		@JSONField(serialize = false)
		public String getTableAppNoticeType()
		{
			return getTableAppModule() + "_notice";
		}

		@JSONField(serialize = false)
		public String getTableItemUpdateModule()
		{
			return getTableAppModule() + "_item";
		}

		@JSONField(serialize = false)
		public String getIflowAppModule()
		{
			return "iflow" + app_id;
		}

		@JSONField(serialize = false)
		public String getIflowAppCommentType()
		{
			return getIflowAppModule() + "_comment";
		}

		@JSONField(serialize = false)
		public String getIflowAppNewType()
		{
			return getIflowAppModule() + "_new";
		}

		@JSONField(serialize = false)
		public String getIflowAppUpdateType()
		{
			return getIflowAppModule() + "_update";
		}

		@JSONField(serialize = false)
		public String getIflowAppDeleteType()
		{
			return getIflowAppModule() + "_delete";
		}

		@JSONField(serialize = false)
		public String getIflowAppNoticeType()
		{
			return getIflowAppModule() + "_notice";
		}

		@JSONField(serialize = false)
		public String getIflowAppNeedHandleType()
		{
			return getIflowAppModule() + "_need_handle";
		}

		@JSONField(serialize = false)
		public String getIflowAppNeedReadType()
		{
			return getIflowAppModule() + "_need_read";
		}

		@JSONField(serialize = false)
		public String getIflowAppHandledType()
		{
			return getIflowAppModule() + "_handled";
		}

		@JSONField(serialize = false)
		public String getIflowItemUpdateModule()
		{
			return getIflowAppModule() + "_item";
		}

		@JSONField(serialize = false)
		public String getIflow2AppModule()
		{
			return "iflow\u2161" + app_id;
		}

		@JSONField(serialize = false)
		public String getHybridCommentType()
		{
			return module + "_comment";
		}

		@JSONField(serialize = false)
		public String getHyBridAppNewType()
		{
			return module + "_new";
		}

		@JSONField(serialize = false)
		public String getHybridUpdateType()
		{
			return module + "_update";
		}

		@JSONField(serialize = false)
		public String getHyBridCreateType()
		{
			return module + "_create";
		}

		@JSONField(serialize = false)
		public String getHybridNeedHandleType()
		{
			return module + "_need_handle";
		}

		@JSONField(serialize = false)
		public String getHyBridHandledType()
		{
			return module + "_handled";
		}

		public String getApp_id()
		{
			return app_id;
		}

		public String getShow_id()
		{
			return show_id;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public String getModule()
		{
			return module;
		}

		public String getIcon_url()
		{
			return icon_url;
		}

		public String getApp_url()
		{
			return app_url;
		}

		public String getCatalog()
		{
			return catalog;
		}

		public String getDescribe()
		{
			return describe;
		}

		public String getDisable_add()
		{
			return disable_add;
		}

		@JSONField(name = "iflow_type")
		public String getiFlowType()
		{
			return iflow_type;
		}

		public String getFolder_id()
		{
			return folder_id;
		}

		public String getIs_common()
		{
			return is_common;
		}

		public void setIs_common(String is_common)
		{
			this.is_common = is_common;
		}

		public int getUnread_count()
		{
			return unread_count;
		}

		public String getShow_add_btn()
		{
			return show_add_btn;
		}

		public String getShow_edit_btn()
		{
			return show_edit_btn;
		}

		public String getHide_creator()
		{
			return hide_creator;
		}

		public String getCant_edit()
		{
			return cant_edit;
		}

		public String getSave_local()
		{
			return save_local;
		}

		public String getAll_member_operate()
		{
			return all_member_operate;
		}

		public ArrayList<String> getData_managers()
		{
			return data_managers;
		}

		public ArrayList<String> getData_operators()
		{
			return data_operators;
		}

		public ArrayList<String> getFlow_creators()
		{
			return flow_creators;
		}

		public ArrayList<String> getHas_fields()
		{
			return has_fields;
		}

		public ArrayList<ApplicationConfigItem> getFolder_apps()
		{
			return folder_apps;
		}

		public ExcelAppModuleContent getExcel_app()
		{
			return excel_app;
		}

		public InitConfigContent getConfig_init()
		{
			return config_init;
		}

		public void setApp_id(String app_id)
		{
			this.app_id = app_id;
		}

		public void setShow_id(String show_id)
		{
			this.show_id = show_id;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setModule(String module)
		{
			this.module = module;
		}

		public void setIcon_url(String icon_url)
		{
			this.icon_url = icon_url;
		}

		public void setApp_url(String app_url)
		{
			this.app_url = app_url;
		}

		public void setCatalog(String catalog)
		{
			this.catalog = catalog;
		}

		public void setDescribe(String describe)
		{
			this.describe = describe;
		}

		public void setDisable_add(String disable_add)
		{
			this.disable_add = disable_add;
		}

		@JSONField(name = "iflow_type")
		public void setiFlowType(String iflow_type)
		{
			this.iflow_type = iflow_type;
		}

		public void setFolder_id(String folder_id)
		{
			this.folder_id = folder_id;
		}

		public void setUnread_count(int unread_count)
		{
			this.unread_count = unread_count;
		}

		public void setShow_add_btn(String show_add_btn)
		{
			this.show_add_btn = show_add_btn;
		}

		public void setShow_edit_btn(String show_edit_btn)
		{
			this.show_edit_btn = show_edit_btn;
		}

		public void setHide_creator(String hide_creator)
		{
			this.hide_creator = hide_creator;
		}

		public void setCant_edit(String cant_edit)
		{
			this.cant_edit = cant_edit;
		}

		public void setSave_local(String save_local)
		{
			this.save_local = save_local;
		}

		public void setAll_member_operate(String all_member_operate)
		{
			this.all_member_operate = all_member_operate;
		}

		public void setData_managers(ArrayList<String> data_managers)
		{
			this.data_managers = data_managers;
		}

		public void setData_operators(ArrayList<String> data_operators)
		{
			this.data_operators = data_operators;
		}

		public void setFlow_creators(ArrayList<String> flow_creators)
		{
			this.flow_creators = flow_creators;
		}

		public void setHas_fields(ArrayList<String> has_fields)
		{
			this.has_fields = has_fields;
		}

		public void setFolder_apps(ArrayList<ApplicationConfigItem> folder_apps)
		{
			this.folder_apps = folder_apps;
		}

		public void setExcel_app(ExcelAppModuleContent excel_app)
		{
			this.excel_app = excel_app;
		}

		public void setConfig_init(InitConfigContent config_init)
		{
			this.config_init = config_init;
		}
	}
}
