/*
 * Holds one record of a configurable approval flow, together with the nested types that describe
 * its steps. The record's user_list is an ordered list of blocks (ExcelAppApproverItem), and each
 * block carries its assigned user or users, allowed action codes, content items and per-user
 * sign/read results. The field curr_pos names the current block by its excel_key, and most lookups
 * go through findBlockById or scan user_list in order. Permission checks read the logged-in user
 * from UserSession, and buildApproverItem turns a block into a ShenpiCustomItemContent for
 * display. Getters marked @JSONField(serialize = false) are computed views that fastjson leaves
 * out of the serialized form.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.service.GroupDataService;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Top-level flow record; compareTo orders lists so that records needing a signature come first,
 * then by creation time.
 */
public class ExcelAppModuleContent extends BaseContent implements Serializable, Comparable<ExcelAppModuleContent> {
	
	
	
	/**
	 * 数据流阅批对象
	 *
	 */
	public static class AprInfoContent implements Serializable
	{
		//阅批详情结果
		public static class AprResultInfo implements Serializable
		{
			private static final long serialVersionUID = -963653722785417608L;

			/**
			 * Parsed by GroupsHelper.parseDateTimeSeconds in getLatsetRets to find the newest
			 * result; defaults to an empty string.
			 */
			private String dtime = "";		//返回结果 时间
			private String descr = "";		//返回结果 内容
			
			public AprResultInfo()
			{}

			public String getDescr() {
				return descr;
			}

			public String getDtime() {
				return dtime;
			}

			public void setDescr(String descr) {
				this.descr = descr;
			}

			public void setDtime(String dtime) {
				this.dtime = dtime;
			}
			
		}
		

		
		
		private static final long serialVersionUID = 2074686434090466312L;
		
		
		
		private String user_id = ""; //阅批人员id
		private String nickname = "";//阅批人员名字	
		private String avatar = "";	//阅批人头像
		/**
		 * Read through getStatus, which maps null or empty to "0"; isUserNeedHandleCurBlock treats
		 * "0" as not yet handled by that user.
		 */
		private String status = ""; //阅批人员阅批状态
		/**
		 * Stays null until set, and getLatsetRets then returns null.
		 */
		private ArrayList<AprResultInfo> rets = null;  //阅批详情结果
		
		public AprInfoContent()
		{}
		

		public String getAvatar() {
			return avatar;
		}
		
		//取最新的一条
		public AprResultInfo getLatsetRets()
		{
			// With no result list there is no latest entry, so null is returned rather than an
			// empty object.
			if(rets == null)
				return null;
			
			// A single result is returned directly, without parsing its time.
			if(rets.size() == 1)
				return rets.get(0);
			
			// The first entry is the starting candidate, and the loop compares it against every
			// entry, itself included. The candidate is replaced only on a strictly later time, so
			// among equal times the earliest-listed entry wins. Example: entries whose times parse
			// to 100, 300 and 300 yield the second entry.
			AprResultInfo aprLatset = rets.get(0);
			
			for(AprResultInfo info:rets)
			{
				//如果第二个比较大
				int latsetSeconds = GroupsHelper.parseDateTimeSeconds( aprLatset.getDtime());
				int infoSeconds = GroupsHelper.parseDateTimeSeconds( info.getDtime());
				if(latsetSeconds < infoSeconds)
				{
					aprLatset = info;
				}
			}
			
			return aprLatset;
		}

		public String getNickname() {
			return nickname;
		}


		public ArrayList<AprResultInfo> getRets() {
			return rets;
		}
		
		/**
		 * Null and empty both read as "0", so callers can compare against "0" without a null
		 * check.
		 */
		public String getStatus() {
			if(status == null)
				return "0";
			
			if(status.equals(""))
				return "0";
			
			return status;
		}
		public String getUser_id() {
			return user_id;
		}
		
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}


		public void setRets(ArrayList<AprResultInfo> rets) {
			this.rets = rets;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		
		
	}
	
	/**
	 * Condition descriptor that ties an action or a person field to a set of selectable users.
	 * getActionLogic finds one by its action, and buildApproverItem creates one with logic
	 * "uids.from.uids_opts" to limit the choice to a block's ids_opts.
	 */
	public static class ApproverReferenceContent implements Serializable
	{

		private static final long serialVersionUID = 849029950723414947L;
		
		private String action = "";				//对应的审批操作类型 [按钮类型] 
		private String block_key = "";
		private String item_key = "";
		private String logic = "";
		/**
		 * Candidate user ids for the selection; null unless set.
		 */
		private ArrayList<String> uids_opts = null;	//人员选项值
		/**
		 * Kept as a string; buildApproverItem sets "1" so that only one user can be picked.
		 */
		private String select_num = "";   //可选择的人员个数
		
		public String getAction() {
			return action;
		}

		public String getBlock_key() {
			return block_key;
		}

		public String getItem_key() {
			return item_key;
		}

		/**
		 * Returns "" for a null logic so callers can call equals on the result.
		 */
		public String getLogic() {
			if(logic == null)
				return "";
			
			return logic;
		}

		public String getSelect_num() {
			return select_num;
		}

		public ArrayList<String> getUids_opts() {
			return uids_opts;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public void setBlock_key(String block_key) {
			this.block_key = block_key;
		}

		public void setItem_key(String item_key) {
			this.item_key = item_key;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}

		
		public void setSelect_num(String select_num) {
			this.select_num = select_num;
		}

		public void setUids_opts(ArrayList<String> uids_opts) {
			this.uids_opts = uids_opts;
		}
	}
	
	//流程审批 审批元素
	public static class ExcelAppApproverItem extends BaseContent implements Serializable
	{
		private static final long serialVersionUID = -7495931398039829885L;

		
		/**
		 * Content items of this block, searched by key here and by the outer record's finders;
		 * null means the block has no items, and each search then returns false, null or "".
		 */
		private ArrayList<ShenpiCustomItemContent> excel_content_list = null;
		
		/**
		 * Block key; the outer record's curr_pos names the current block by this value, and
		 * findBlockById matches on it.
		 */
		private String excel_key = ""; //流程key值
		private String excel_user_id = ""; //流程审批人id
		private String excel_nickname = ""; //如果用户id 为空 用户离职 或者删除了
		/**
		 * Code "1" marks the operator block and "2" an approver block, as read by checkIsOperater,
		 * checkIsApprover and findOperaterItem. Code "3" makes buildApproverItem use value type
		 * "24".
		 */
		private String excel_user_type = "";
		/**
		 * Codes "1" to "5" are read by the editability checks; "1" and "5" are never editable
		 * there, and "2" is the creator-editable type.
		 */
		private String approver_type = "";
		/**
		 * checkIsShowUserTable returns true only if this list contains "phone".
		 */
		private ArrayList<String> show_type = null;
		private String is_option = "";
		
		
		
		private String title = "";  
		private String hint = "";
		
		
		/**
		 * When non-empty, buildApproverItem swaps the block's reference for one that restricts
		 * selection to these ids.
		 */
		private ArrayList<String> ids_opts = null;
		/**
		 * Multi-user assignment, used when excel_user_id is empty; getExcel_user_ids creates it on
		 * first read.
		 */
		private ArrayList<String> excel_user_ids = null;
		
		//流转阅批相关
		private ArrayList<AprInfoContent> aprs_info = null; //阅批相关信息 
		/**
		 * Action codes allowed in this block, filtered and labelled by getShowShenpiOperation,
		 * getShowShenpiActionWithOperation and getOperationName.
		 */
		private ArrayList<String> actions = null;
		/**
		 * Block state; getStatus maps null or empty to "0", which isUserNeedHandleCurBlock
		 * requires for the current block.
		 */
		private String status = "";
		
		private ApproverReferenceContent approver_ref4logic = null; //审批字段条件设置[select item时] [关联字段]
		private ArrayList<MutextContent> mutex_or = null;
		private ArrayList<ApproverReferenceContent> actions_logic = null;
		
		public ExcelAppApproverItem()
		{}
		
		
		//创建审批元素
		public ShenpiCustomItemContent buildApproverItem(boolean canEdit)
		{
			ShenpiCustomItemContent itemContent = new ShenpiCustomItemContent();
			
			// Fields are copied through the null-safe getters, so key, is_option, user type and
			// approver type arrive as "" rather than null. Title and hint are passed as stored.
			itemContent.setCan_edit(canEdit);
			itemContent.setName(getTitle());
			itemContent.setHint(getHint());
			itemContent.setIs_option(getIs_option());
			itemContent.setKey(getExcel_key());
			// The user type is stored in check_hint, and the value-type choice just below reads it
			// back from there.
			itemContent.setCheck_hint(getExcel_user_type());
			itemContent.setSave(getApprover_type());
			
			itemContent.setValue(new ShenpiCustomValueContent());
			// User type "3" always gets value type "24". Otherwise "24" is used only if the new
			// item already carries a reference, and "12" if it does not. The block's own reference
			// is assigned after this choice.
			if(itemContent.getCheck_hint().equals("3"))
			{
				itemContent.getValue().setType("24");
			}
			else
			{
				if(itemContent.getValue_ref4logic() != null)
				{
					itemContent.getValue().setType("24");
				}
				else {
					
					itemContent.getValue().setType("12");
				}
				
			}
			
			//设置人员选择 [条件 逻辑]
			itemContent.setValue_ref4logic( getApprover_ref4logic());
			//如果存在关联配置项 替换为select
			if(getIds_opts() != null && !getIds_opts().isEmpty())
			{
				//手动创建字段列表 以便进行操作..
				ApproverReferenceContent referenceContent = new ApproverReferenceContent();
				// This synthetic reference replaces the approver_ref4logic assigned just above,
				// limiting the selection to one id out of ids_opts.
				referenceContent.setLogic("uids.from.uids_opts");
				referenceContent.setUids_opts(getIds_opts());
				referenceContent.setSelect_num("1");
				
				itemContent.setValue_ref4logic(referenceContent);
			}
			
			//设置当前人员信息
			if(getExcel_user_id().equals("") == false)
			{
				// A single assigned user takes precedence over excel_user_ids, and its display
				// name is looked up in the group directory.
				itemContent.getValue().setValue(getExcel_user_id());
				GroupInfoContent.GroupUser groupUser = GroupDataService.getInstance().getUserById(getExcel_user_id());
				if(groupUser == null)
				{
					// When the user is no longer in the directory, the stored nickname is shown
					// with "(已离职)" appended. When no nickname was stored, "已删除用户" is shown
					// instead.
					String itemValueName = getExcel_nickname().equals("")?"已删除用户":(getExcel_nickname()+"(已离职)");
					itemContent.getValue().setValue_name(itemValueName);
				}
				else {
					itemContent.getValue().setValue_name(groupUser.getNickname());
					
				}

			}
			else {
				// getExcel_user_ids never returns null, so only emptiness is tested. The ids are
				// copied into a new list, so later changes to the item's values don't alter this
				// block's list.
				if(getExcel_user_ids().isEmpty() == false)
				{
					itemContent.getValue().setValues(new ArrayList<String>(getExcel_user_ids()));
					itemContent.getValue().setValue_name(GroupsHelper.getUserNames(getExcel_user_ids()));
				}
			}
			
			return itemContent;
		}
		
		//检查是否包含审批元素内容
		public boolean checkIsContainItem(String item_key)
		{
			// Linear scan by exact key; returns false when the list is null.
			if(excel_content_list != null)
			{
				for(ShenpiCustomItemContent itemContent:excel_content_list)
				{
					if(itemContent.getKey().equals(item_key))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		//检查数据流元素是否显示列表
		public boolean checkIsShowItemTable(String keyValue)
		{
			// Keeps scanning after a matching key whose item shows no table, so a later item with
			// the same key can still return true.
			if(excel_content_list != null)
			{
				for(ShenpiCustomItemContent contentItem:excel_content_list)
				{
					if(contentItem.getKey().equals(keyValue))
					{
						//如果 当前 元素 是否显示列表(只针对 表格元素)
						if(contentItem.checkIsShowItemTable())
							return true;
					}
				}
			}
			
			return false;
		}
		
		
		
		//用于数据流元素显示  是否显示列表
		//true  显示列表元素 false不显示列表元素
		public boolean checkIsShowUserTable()
		{
			// True only for the exact string "phone" in show_type; a null list gives false.
			if(show_type != null)
			{
				if(show_type.contains("phone"))
				{
					return true;
				}
			}
			
			return false;
		}
		
		//判断数据流审批action是否包含具体事件
		public boolean containAction(String keyAction)
		{
			// Exact string comparison of action codes; returns false when actions is null.
			if(actions != null)
			{
				for(String action:actions)
				{
					if(action.equals(keyAction))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		
		//根据列表KEY 查找对应内容item
		public ShenpiCustomItemContent findItem(String item_key)
		{
			// Returns the first item whose key matches, or null.
			if(excel_content_list != null)
			{
				for(ShenpiCustomItemContent itemContent:excel_content_list)
				{
					if(itemContent.getKey().equals(item_key))
					{
						return itemContent;
					}
				}
			}
			
			return null;
		}
		
		//根据索引 查找对应内容item
		public ShenpiCustomItemContent findItemByIndex(int index)
		{
			if(excel_content_list != null)
			{
				// Indexes at or beyond the size give null instead of throwing.
				if(excel_content_list.size() > index)
					return excel_content_list.get(index);
			}
			
			return null;
		}
		
		//根据action 查找对应的动作 条件判断
		@JSONField(serialize = false)
		public ApproverReferenceContent getActionLogic(String key)
		{
			// Returns the first reference whose action equals key, or null.
			if(actions_logic != null)
			{
				for(ApproverReferenceContent referenceItem:actions_logic)
				{
					if(referenceItem.getAction().equals(key))
						return referenceItem;
				}
			}
			
			return null;
		}
		
	
		public ArrayList<String> getActions() {
			return actions;
		}
		
		public ArrayList<ApproverReferenceContent> getActions_logic() {
			return actions_logic;
		}

		public ApproverReferenceContent getApprover_ref4logic() {
			return approver_ref4logic;
		}

		/**
		 * Null-safe, because the editability checks call equals on this value directly.
		 */
		public String getApprover_type() {
			if(approver_type == null)
				return "";
			return approver_type;
		}

		public ArrayList<AprInfoContent> getAprs_info() {
			return aprs_info;
		}

		//根据用户id 取得阅批内容
		public AprInfoContent getArpUserInfo(String user_id)
		{
			// Returns the first sign/read entry for the user, or null; isUserNeedHandleCurBlock
			// treats null as not yet handled.
			if(aprs_info != null)
			{
				for(AprInfoContent infoItem:aprs_info)
				{
					if(infoItem.getUser_id().equals(user_id))
						return infoItem;
				}
			}
			
			return null;
		}
		
		//获取区域中某项名称
		@JSONField(serialize = false)
		public String getArraySubItemTitle()
		{
			// The first item's display name (value_name, or the first of showValue_names when
			// value_name is empty) is kept as a fallback. The first item whose is_option is not
			// "1" then overrides it. Example: items A (is_option "1", name "x") and B (is_option
			// "0", name "y") give "y"; if every item is optional, the fallback is returned.
			String itemTitle = "";
			
			if(excel_content_list != null)
			{
				for(ShenpiCustomItemContent itemContent:excel_content_list)
				{
					if(itemTitle.equals(""))
					{
						itemTitle = itemContent.getValue().getValue_name();
						if(itemTitle.equals("") && itemContent.getValue().getShowValue_names() != null && itemContent.getValue().getShowValue_names().isEmpty() == false)
						{
							itemTitle = itemContent.getValue().getShowValue_names().get(0);
						}
					}
					
					//is_option 为 1 时检查下一个item
					if(itemContent.getIs_option().equals("1"))
						continue;
					
					// The first non-optional item replaces the fallback and ends the scan, even
					// when its own name is empty.
					itemTitle = itemContent.getValue().getValue_name();
					if(itemTitle.equals("") && itemContent.getValue().getShowValue_names() != null && itemContent.getValue().getShowValue_names().isEmpty() == false)
					{
						itemTitle = itemContent.getValue().getShowValue_names().get(0);
					}
					
					break;
				}
			}
			
			return itemTitle;
		}
		
		@JSONField(serialize = false)
		public String getArraySubItemValue()
		{
			// The first pass prefers type "3" items that carry a reference, whether optional or
			// not. The second pass takes the first non-optional type "3" item. The result is ""
			// when neither pass matches or the list is null.
			if(excel_content_list != null)
			{
				for(ShenpiCustomItemContent vitem:excel_content_list)
				{
					if(vitem.getValue_ref4logic() != null && vitem.getValue().getType().equals("3"))
					{
						return vitem.getValue().getValue_name();
					}
				}
				
				for(ShenpiCustomItemContent vitem:excel_content_list)
				{
					if(vitem.getIs_option().equals("1"))
						continue;
					
					if(vitem.getValue().getType().equals("3"))
					{
						return vitem.getValue().getValue_name();
					}
				}
			}
			
			return "";
		}

		public ArrayList<ShenpiCustomItemContent> getExcel_content_list() {
			return excel_content_list;
		}

		public String getExcel_key() {
			// Null-safe like the other string getters here, because lookups and path builders call
			// equals on the result.
			if(excel_key == null)
				return "";
			
			return excel_key;
		}

		public String getExcel_nickname() {
			if(excel_nickname == null)
				return "";
			
			return excel_nickname;
		}

		public String getExcel_user_id() {
			if(excel_user_id == null)
				return "";
			return excel_user_id;
		}

		public ArrayList<String> getExcel_user_ids() {
			
			// Created lazily and stored, so callers can call contains or isEmpty directly. Changes
			// made to the returned list persist in the block.
			if(excel_user_ids == null)
			{
				excel_user_ids = new ArrayList<String>();
			}
			
			return excel_user_ids;
		}

		public String getExcel_user_type() {
			
			if(excel_user_type == null)
				return "";
			
			return excel_user_type;
		}

		public String getHint() {
			return hint;
		}

		public ArrayList<String> getIds_opts() {
			return ids_opts;
		}

		public String getIs_option() {
			if(is_option == null)
				return "";
			return is_option;
		}

		public ArrayList<MutextContent> getMutex_or() {
			return mutex_or;
		}

		@JSONField(serialize = false)
		public String getOperationName(ExcelAppModuleContent appContent,String itemName,String operationType)
		{
			// Labels are built from the actions filtered for this operation. No action gives "",
			// several give itemName plus ": 立刻审批", and exactly one is mapped to a fixed label.
			ArrayList<String> showActions = getShowShenpiActionWithOperation(operationType);
			
			if(showActions.size() == 0)
				return "";
			

			if(showActions.size() == 1)
			{
				if(showActions.get(0).equals("1"))
				{
					// Action "1" shows itemName plus ": 请处理" when the record's current block is
					// "block_cgz" or "block_apcg", and "批示" otherwise.
					if(appContent.getCurr_pos().equals("block_cgz"))
					{
						return itemName+": 请处理";
					}
					else if(appContent.getCurr_pos().equals("block_apcg"))
					{
						return itemName+": 请处理";
					}
					else {
						return "批示";
					}
				}
				else if(showActions.get(0).equals("2"))
				{
					return "驳回";
				}
				else if(showActions.get(0).equals("6"))
				{
					return itemName+": 请处理";
				}
				else if(showActions.get(0).equals("7"))
				{
					return "确认发布";
				}
				else if(showActions.get(0).equals("8"))
				{
					return "转承办人";
				}
				else if(showActions.get(0).equals("9"))
				{
					return "转领导批示";
				}
				else if(showActions.get(0).equals("10"))
				{
					return "归档";
				}
				else if(showActions.get(0).equals("12"))
				{
					return "转发文";
				}
				else if(showActions.get(0).equals("4"))
				{
					return "确定";
				}
				
				// Any other single action code falls back to "请处理".
				return "请处理";
			}
			
			return itemName+": 立刻审批";
		}
	
		//根据操作类型 返回对应的审批动作
		@JSONField(serialize = false)
		public ArrayList<String> getShowShenpiActionWithOperation(String operationType)
		{
			// Example: actions ["1","2","6"] with operation "1" give ["1","2"], and ["6","10"]
			// with operation "10" give ["10"]. With operation "1", ["6","10"] collect nothing in
			// the loop, then fall back to ["6"].
			ArrayList<String> resultActions = new ArrayList<String>();
			
			if(actions == null || actions.isEmpty())
				return resultActions;
			
			// A block with one action returns it unchanged, whatever operationType is.
			if(actions.size() == 1)
			{
				resultActions.addAll(actions);
				return resultActions;
			}
			
			for(String operationAction:actions)
			{
				// Action "6" never joins the result inside the loop; it is only added as the
				// fallback for operation "1" below.
				if(operationAction.equals("6"))
					continue;
				
				//检查是普通操作 批示 驳回 确定
				if(operationType.equals("1"))
				{
					if(operationAction.equals("1") || operationAction.equals("2") || operationAction.equals("4"))
						resultActions.add(operationAction);
				}
				else {
					
					//检查其他操作 你只需要是一种直接操作就可以
					if(operationType.equals("7") || operationType.equals("9") || operationType.equals("3") || operationType.equals("12") || operationType.equals("8") || operationType.equals("10"))
					{
						// The operation code itself is added, not the action, on the first action
						// that isn't "6", and the loop stops there. Any other operation code
						// collects nothing.
						resultActions.add(operationType);
						break;
					}
					
				}
			}
			
			// Operation "1" with none of "1", "2" or "4" present still shows "6" if the block
			// allows it.
			if(operationType.equals("1"))
			{
				if(resultActions.size() == 0)
				{
					if(containAction("6"))
						resultActions.add("6");
				}
			}
			
			return resultActions;
		}
		
		//返回当前审批元素需要显示的操作行为
		@JSONField(serialize = false)
		public ArrayList<String> getShowShenpiOperation()
		{
			// Operations come out in the fixed order 1, 10, 7, 3, 8, 9, 12. Actions "1", "2", "4"
			// and "6" all fold into operation "1", which getShowShenpiActionWithOperation expands
			// back into actions.
			ArrayList<String> resultOperations = new ArrayList<String>();
			
			
			//检查是否有 普通操作 批示 驳回 确定
			if(containAction("1") || containAction("2") || containAction("4") || containAction("6"))
			{
				resultOperations.add("1");
			}
			
			if(containAction("10"))
				resultOperations.add("10");
			
			if(containAction("7"))
				resultOperations.add("7");
			
			if(containAction("3"))
				resultOperations.add("3");
			
			if(containAction("8"))
				resultOperations.add("8");
			
			if(containAction("9"))
				resultOperations.add("9");
			
			if(containAction("12"))
				resultOperations.add("12");
			
			return resultOperations;
		}
		
		public ArrayList<String> getShow_type() {
			return show_type;
		}

		//根据最新阅批时间排序
		@JSONField(serialize = false)
		public ArrayList<AprInfoContent> getSortAprs_infoByTime()
		{
			// Returns null, not an empty list, for missing or empty sign info. Otherwise the sort
			// works on a copy, so aprs_info keeps its order.
			if(aprs_info == null || aprs_info.isEmpty())
				return null;
			
			ArrayList<AprInfoContent> sortResult = new ArrayList<AprInfoContent>();
			sortResult.addAll(aprs_info);
			
			int userCount = sortResult.size();
			// Exchange sort into descending latest-result time: every later entry with a newer
			// time is swapped into position i. Example: times 100, 300, 200 become 300, 200, 100.
			if(userCount > 1)
			{
				//两两比较 排序
				for(int i = 0; i < userCount - 1;i++)
				{
					int index = i + 1;
					
					for(int j = index;j < userCount;j++)
					{
						// Both entries' latest results are re-read and re-parsed on every
						// comparison, since swaps move entries between positions.
						int iiSeconds = GroupsHelper.parseDateTimeSeconds( sortResult.get(i).getLatsetRets().getDtime());
						int jjSeconds = GroupsHelper.parseDateTimeSeconds( sortResult.get(j).getLatsetRets().getDtime());
						
						if(iiSeconds < jjSeconds)
						{
							AprInfoContent iUserItem = sortResult.get(i);
							AprInfoContent jUserItem = sortResult.get(j);
							
							// Replacing position i first and then position j swaps the two
							// entries. The list size is unchanged after each remove/add pair, so
							// index j still points at the right slot.
							sortResult.remove(i);
							sortResult.add(i, jUserItem);
							
							sortResult.remove(j);
							sortResult.add(j, iUserItem);
						}
					}
				}
			}
			
			return sortResult;
		}
		
		
		
		public String getStatus() {
			
			// Null and empty map to "0", the state isUserNeedHandleCurBlock requires.
			if(status == null || status.equals(""))
				return "0";
			
			return status;
		}

		public String getTitle() {
			return title;
		}

		//判断用户id  是否对应
		public boolean isCurApprover(String checkUserId)
		{
			// Matches either the single assigned user or membership in the multi-user list; the
			// list is created on demand, so this never sees null.
			if(getExcel_user_id().equals(checkUserId) == true)
				return true;
			
			if(getExcel_user_ids().contains(checkUserId) == true)
				return true;
					
					
			return false;
		}

		public void setActions(ArrayList<String> actions) {
			this.actions = actions;
		}
		public void setActions_logic(ArrayList<ApproverReferenceContent> actions_logic) {
			this.actions_logic = actions_logic;
		}

		public void setApprover_ref4logic(ApproverReferenceContent approver_ref4logic) {
			this.approver_ref4logic = approver_ref4logic;
		}

		public void setApprover_type(String approver_type) {
			this.approver_type = approver_type;
		}

		public void setAprs_info(ArrayList<AprInfoContent> aprs_info) {
			this.aprs_info = aprs_info;
		}


		
		public void setExcel_content_list(ArrayList<ShenpiCustomItemContent> excel_content_list) {
			this.excel_content_list = excel_content_list;
		}

		public void setExcel_key(String excel_key) {
			this.excel_key = excel_key;
		}

		public void setExcel_nickname(String excel_nickname) {
			this.excel_nickname = excel_nickname;
		}

		public void setExcel_user_id(String excel_user_id) {
			this.excel_user_id = excel_user_id;
		}

		public void setExcel_user_ids(ArrayList<String> excel_user_ids) {
			this.excel_user_ids = excel_user_ids;
		}

		public void setExcel_user_type(String excel_user_type) {
			this.excel_user_type = excel_user_type;
		}

		public void setHint(String hint) {
			this.hint = hint;
		}

		public void setIds_opts(ArrayList<String> ids_opts) {
			this.ids_opts = ids_opts;
		}

		public void setIs_option(String is_option) {
			this.is_option = is_option;
		}

		public void setMutex_or(ArrayList<MutextContent> mutex_or) {
			this.mutex_or = mutex_or;
		}

		public void setShow_type(ArrayList<String> show_type) {
			this.show_type = show_type;
		}

		public void setStatus(String status) {
			this.status = status;
		}
		public void setTitle(String title) {
			this.title = title;
		}

	}
	
	//已读未读 用户内容
	//只有读确认才有 read_info
	public static class ReadInfo implements Serializable
	{

		private static final long serialVersionUID = 5558281448059239482L;
		
		private ArrayList<String> signing_uids;		//未读用户
		private ArrayList<String> done_uids;		//已读用户
		public ReadInfo()
		{}
		public ArrayList<String> getDone_uids() {
			return done_uids;
		}
		public ArrayList<String> getSigning_uids() {
			return signing_uids;
		}
		public void setDone_uids(ArrayList<String> done_uids) {
			this.done_uids = done_uids;
		}
		public void setSigning_uids(ArrayList<String> signing_uids) {
			this.signing_uids = signing_uids;
		}
	}
	
	//流程区域内 部分人员 只能选择其中一个
	public static class MutextContent implements Serializable
	{
		private static final long serialVersionUID = -413333489686195037L;
		
		private ArrayList<String> list = null;
		
		public MutextContent()
		{}

		public ArrayList<String> getList() {
			return list;
		}

		public void setList(ArrayList<String> list) {
			this.list = list;
		}
	}
	
	//关联其他应用的数据项
	public static class AppItemReferenceContent implements Serializable
	{
		private String is_strong_ref;
		private String master_ref_item_key;
		private String ref_app_id;
		private String ref_item_key;
		private String show_item_key;
		private ArrayList<String> show_other_ref;
		private String src_item_key;
		private String src_item_name;
		
		public String getIs_strong_ref() {
			if(is_strong_ref == null)
				return "";
			return is_strong_ref;
		}
		
		public String getMaster_ref_item_key() {
			if(master_ref_item_key == null)
				return "";
			return master_ref_item_key;
		}
		
		public String getRef_app_id() {
			if(ref_app_id == null)
				return "";
			return ref_app_id;
		}
		
		public String getRef_item_key() {
			if(ref_item_key == null)
				return "";
			return ref_item_key;
		}
		
		public String getShow_item_key() {
			if(show_item_key == null)
				return "";
			return show_item_key;
		}
		
		public ArrayList<String> getShow_other_ref() {
			if(show_other_ref == null)
				return new ArrayList<String>();
			return show_other_ref;
		}
		
		public String getSrc_item_key() {
			if(src_item_key == null)
				return "";
			return src_item_key;
		}
		
		public String getSrc_item_name() {
			if(src_item_name == null)
				return "";
			return src_item_name;
		}
		
		public void setIs_strong_ref(String is_strong_ref) {
			this.is_strong_ref = is_strong_ref;
		}
		
		public void setMaster_ref_item_key(String master_ref_item_key) {
			this.master_ref_item_key = master_ref_item_key;
		}
		
		public void setRef_app_id(String ref_app_id) {
			this.ref_app_id = ref_app_id;
		}
		
		public void setRef_item_key(String ref_item_key) {
			this.ref_item_key = ref_item_key;
		}
		
		public void setShow_item_key(String show_item_key) {
			this.show_item_key = show_item_key;
		}
		
		public void setShow_other_ref(ArrayList<String> show_other_ref) {
			this.show_other_ref = show_other_ref;
		}
		
		public void setSrc_item_key(String src_item_key) {
			this.src_item_key = src_item_key;
		}
		
		public void setSrc_item_name(String src_item_name) {
			this.src_item_name = src_item_name;
		}
	}

	private static final long serialVersionUID = 6597308857061217785L;
	
	private String created = "";
	private String user_id = "";
	private String id = "";
	private String app_id = "";
	
	/**
	 * Ordered blocks of the flow. Position matters: findCurNextBlock takes the following block,
	 * and the editability checks look at the preceding one.
	 */
	private ArrayList<ExcelAppApproverItem> user_list = null; //审批相关数据 [表格展示 下次审批]
	private String describe = "";  //流程正文
	private String authority_type = "";
	private String show_id = "";         //数据显示id
	/**
	 * Record state; getStatus maps null or empty to "0", and only "0" lets
	 * isUserNeedHandleCurBlock report work to do.
	 */
	private String status = "";
	/**
	 * excel_key of the current block; findCurBlock and isUserInCurBlock resolve it through
	 * findBlockById.
	 */
	private String curr_pos = "";
	private String nickname = "";
	private String avatar = "";
	private String title = "";          //[读确认必选字段]
	private ArrayList<String> confirm_uids = null;	//[ 读确认必选字段]
	private String iflow_blocks = "";
	/**
	 * Compared against "true" in compareTo, unless the flow type switches the check to
	 * readConfirm.
	 */
	private String need2sign = "";	//true :需要阅批 false :不用阅批
	/**
	 * Only the exact string "true" counts as confirmed in isReadConfirm.
	 */
	private String readConfirm; //是否是传阅并确认
	private ArrayList<String> follower_uids = null;
	private ArrayList<CustomerCommentsItemContent> comments = null;
	private ReadInfo read_info = null;	//读取数据
	
	
	public ExcelAppModuleContent()
	{}
	
	//当前 当前审批人是否可以编辑
	public boolean CheckApproverEditable(ExcelAppApproverItem approverItem)
	{
		// The operator block and approver types "1" and "5" are refused before the session is
		// read. Without a logged-in user the result is false.
		if(approverItem.getExcel_user_type().equals("1"))
			return false;
		
		if(approverItem.getApprover_type().equals("1"))
		{
			return false;
		}
		
		//确认发布人员 不可编辑
		if(approverItem.getApprover_type().equals("5"))
			return false;
			
		UserProfile userProfile = UserSession.getCurrentUser();
		if(userProfile == null)
			return false;
			
		// An empty id means the record has not been submitted yet; only approver type "2" is then
		// editable.
		if(getId().equals(""))//如果是首次提交
		{
			if(approverItem.getApprover_type().equals("2"))
			{
				return true;
			}
		}
		else{
			//操作者可以编辑
			if(checkIsOperater(userProfile.getId()))
			{
				// The operator of a saved record may edit blocks of approver type "2".
				if(approverItem.getApprover_type().equals("2"))
					return true;
			}
				
			//显示可编辑人员
			int currentIndex = user_list.indexOf(approverItem);
			// Only blocks at position 2 or later are checked against the block before them.
			// Approver types "3" and "4" become editable when that preceding block is assigned to
			// the current user, singly or through its id list.
			if(currentIndex > 1)
			{
				ExcelAppApproverItem oldApprover = user_list.get(currentIndex - 1);
			
				//如果是当前审批人员 同意或者拒绝 可以编辑当前 可编辑内容
				if(approverItem.getApprover_type().equals("3") || approverItem.getApprover_type().equals("4"))
				{
					if(oldApprover.getExcel_user_id().equals(userProfile.getId()) || oldApprover.getExcel_user_ids().contains(userProfile.getId()))
					{
						return true;
					}
				}
					
			}
		}
			
		return false;
	}
	
	//检测user_list是否包含块信息
	public boolean checkContainUser(String key)
	{
		// Matches by block key.
		for(ExcelAppApproverItem approverItem:user_list)
		{
			if(approverItem.getExcel_key().equals(key))
				return true;
		}
		
		return false;
	}
	
	//是否是创建人员 创建修改内容编辑权限
	public boolean checkCustomeFlowCreateApproverEditable(ExcelAppApproverItem approverItem)
	{
		// Only approver type "2" grants create-time editing, with no session or position check.
		if(approverItem.getApprover_type().equals("2"))
		{
			return true;
		}
		
		return false;
	}
	
	//是否是创建人员 重新发起编辑权限
	public boolean checkCustomeFlowUpdateApproverEditable(ExcelAppApproverItem approverItem)
	{
		// Same early refusals as CheckApproverEditable: the operator block, approver types "1" and
		// "5", and no logged-in user.
		if(approverItem.getExcel_user_type().equals("1"))
			return false;
		
		if(approverItem.getApprover_type().equals("1"))
		{
			return false;
		}
		
		//确认发布人员 不可编辑
		if(approverItem.getApprover_type().equals("5"))
			return false;
			
		UserProfile userProfile = UserSession.getCurrentUser();
		if(userProfile == null)
			return false;
		
		
		//显示可编辑人员
		int currentIndex = user_list.indexOf(approverItem);
		// Any block after the first is checked. The preceding block must also be the current
		// position and list the user in excel_user_ids; then types "3" and "4" are editable.
		if(currentIndex > 0)
		{
			ExcelAppApproverItem oldApprover = user_list.get(currentIndex - 1);
		
			//如果是当前审批人员 同意或者拒绝 可以编辑当前 可编辑内容
			if(oldApprover.getExcel_key().equals(getCurr_pos()) == true && oldApprover.getExcel_user_ids().contains(userProfile.getId()))
			{
				if(approverItem.getApprover_type().equals("3") || approverItem.getApprover_type().equals("4"))
				{
					return true;
				}
			}
				
		}
		
			
		return false;
	}
	
	//流程是否 包含审批人uid 2是审批人
	public boolean checkIsApprover(String uid)
	{
		// Matches only the single excel_user_id field with user type "2"; ids in excel_user_ids
		// are not considered here.
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem != null)
				{
					if(approverItem.getExcel_user_id().equals(uid) && approverItem.getExcel_user_type().equals("2"))
						return true;
				}
			}
		}
		
		return false;
	}
	
	//判断 创建人 id
	public boolean checkIsCreator(String uid)
	{
		if(uid.equals(user_id))
		{
			return true;
		}
		
		return false;
	}
	
	//流程是否 包含操作者uid 1是操作者
	public boolean checkIsOperater(String uid)
	{
		// Matches only the single excel_user_id field with user type "1".
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem != null)
				{
					//判断[理论只有一个 操作者]
					if(approverItem.getExcel_user_id().equals(uid) && approverItem.getExcel_user_type().equals("1"))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True when the block with this key has "phone" in its show_type.
	 */
	public boolean checkIsShowTable(String item_key)
	{
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem != null)
				{
					if(approverItem.getExcel_key().equals(item_key) && approverItem.checkIsShowUserTable())
						return true;
				}
			}
		}
		
		return false;
	}
	
	//具体一个具体的Block
	public ExcelAppApproverItem findBlockById(String blockKey)
	{
		// Returns the first block whose key matches, or null; null entries in the list are
		// skipped.
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem != null)
				{
					if(approverItem.getExcel_key().equals(blockKey))
						return approverItem;
				}
			}
		}
		
		return null;
	}
	
	//根据子元素key 查找所在区域 (包括表格元素内的子元素)
	public ExcelAppApproverItem findBlockBySubItemId(String subItemId)
	{
		// Searches each block's top-level items and, for items of value type "26", the items of
		// their table template. The first block containing the key in either place is returned.
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem.getExcel_content_list() != null)
				{
					for(ShenpiCustomItemContent cItemContent:approverItem.getExcel_content_list())
					{
						if(cItemContent.getKey().equals(subItemId))
						{
							return approverItem;
						}
						else {
							
							if(cItemContent.getValue() != null)
							{
								// Type "26" items hold a nested table template whose own content
								// list is searched as well.
								if(cItemContent.getValue().getType().equals("26"))
								{
									if(cItemContent.getValue().getTable_tpl() != null)
									{
										if(cItemContent.getValue().getTable_tpl().getExcel_content_list() != null)
										{
											for(ShenpiCustomItemContent vItemContent:cItemContent.getValue().getTable_tpl().getExcel_content_list())
											{
												if(vItemContent.getKey().equals(subItemId))
												{
													return approverItem;
												}
											}
										}
									}
									
								}
								
							}
							
						}
						
					}
				}
				
			}
		}
		
		return null;
	}
	
	//返回 当前pos] 项目 区域
	public ExcelAppApproverItem findCurBlock()
	{
		// Returns null when curr_pos names no block, including when curr_pos is empty.
		return findBlockById(curr_pos);
	}
	
	//返回 当前下一个审批区域
	public ExcelAppApproverItem findCurNextBlock()
	{
		ExcelAppApproverItem curBlockItem = findCurBlock();
		if(curBlockItem != null)
		{
			//检查后面是否有 可显示局域
			int curBlockIndex = user_list.indexOf(curBlockItem);
			// Returns the block after the current one, or null when the current block is last or
			// not found.
			if(curBlockIndex + 1 < user_list.size())
			{
				ExcelAppApproverItem nextBlockItem = user_list.get(curBlockIndex + 1);
				return nextBlockItem;
			}
		}
		
		return null;
	}
	
	public ArrayList<String> findMuxtexBySubItemId(String subItemId)
	{
		// Returns the stored mutex group list that contains the id within the id's block. Null is
		// returned when the id is in no block or in no group.
		ExcelAppApproverItem curBlock = findBlockBySubItemId(subItemId);
		if(curBlock != null)
		{
			if(curBlock.getMutex_or() != null)
			{
				for(MutextContent mutext:curBlock.getMutex_or())
				{
					if(mutext.getList() != null)
					{
						if(mutext.getList().contains(subItemId))
						{
							return mutext.getList();
						}
					}
				}
			}
		}
		return null;
	}
	
	//只检测第一个操作者区域
	public ExcelAppApproverItem findOperaterItem()
	{
		// Returns the first block of user type "1", or null.
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				//判断[理论只有一个 操作者]
				if(approverItem.getExcel_user_type().equals("1"))
					return approverItem;
			}
		}
		
		return null;
		
	}
	
	//具体区域列表中的块信息
	public ShenpiCustomItemContent findSubBlockBySubItemId(String subItemId)
	{
		// Searches top-level items only; unlike findBlockBySubItemId it does not look inside type
		// "26" tables.
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem != null && approverItem.getExcel_content_list() != null)
				{
					for(ShenpiCustomItemContent itemContent:approverItem.getExcel_content_list())
					{
						if(itemContent != null)
						{
							if(itemContent.getKey().equals(subItemId))
								return itemContent;
						}
					}
				}
			}
		}
		
		return null;
		
	}
	
	//data stream 内容 中取得一级 审批人员
	public ExcelAppApproverItem getFirstStableApprover()
	{
		if(user_list != null)
		{
			for(ExcelAppApproverItem approverItem:user_list)
			{
				if(approverItem != null)
				{
					// Returns the first approver block (user type "2") whose approver type is "1".
					if(approverItem.getExcel_user_type().equals("2") && approverItem.getApprover_type().equals("1"))
					{
						return approverItem;
					}
				}
			}
		}
		
		return null;
		
	}
	
	public String getApp_id() {
		return app_id;
	}
	
	
	public String getAuthority_type() {
		return authority_type;
	}
	
	public String getAvatar() {
		return avatar;
	}

	public ArrayList<CustomerCommentsItemContent> getComments() {
		return comments;
	}
	
	public ArrayList<String> getConfirm_uids() {
		return confirm_uids;
	}

	public String getCreated() {
		return created;
	}

	public String getCurr_pos() {
		// Null-safe so that findBlockById and the string comparisons on it don't fail.
		if(curr_pos == null)
			return "";
		return curr_pos;
	}
	
	public String getDescribe() {
		return describe;
	}
	
	public ArrayList<String> getFollower_uids() {
		return follower_uids;
	}

	public String getId() {
		return id;
	}
	
	public String getIflow_blocks() {
		if(iflow_blocks == null)
			return "";
		return iflow_blocks;
	}

	public String getNeed2sign() {
		// Read by compareTo, which compares it against "true".
		if(need2sign == null)
			return "";
		return need2sign;
	}

	public String getNickname() {
		return nickname;
	}
	
	public String getReadConfirm() {
		if(readConfirm == null)
			return "";
		return readConfirm;
	}
	public ReadInfo getRead_info() {
		return read_info;
	}

	//获取当前审批流程显示id 显示作用
	public String getShow_id() {
		return show_id;
	}
	
	//筛选排序内容 数据字段
	@JSONField(serialize = false)
	public String getSortFiled(String item_key)
	{
		// Example: key "f1" of type "7" in block "b1" gives
		// "user_list.b1.excel_content_list.f1.value.values". Type "4" ends in ".value.files", and
		// other types end in ".value.value". A key equal to a block's own key gives that block's
		// ".excel_user_id" path.
		String resultSort = "";
		
		if(item_key == null || item_key.equals(""))
			return resultSort;
				
		for(ExcelAppApproverItem approverItem:getUser_list())
		{
			if(approverItem == null)
				continue;
			
			if(approverItem.getExcel_key().equals(item_key))
			{
				return "user_list."+approverItem.getExcel_key()+".excel_user_id";
			}
			
			if(approverItem.getExcel_content_list() != null)
			{
				for(ShenpiCustomItemContent itemContent:approverItem.getExcel_content_list())
				{
					if(itemContent.getKey().equals(item_key))
					{
						//区域
						if(itemContent.getValue().getType().equals("7") || itemContent.getValue().getType().equals("8") || itemContent.getValue().getType().equals("16"))
						{
							resultSort = "user_list."+approverItem.getExcel_key()+".excel_content_list."+itemContent.getKey()+".value.values";
						}
						else if(itemContent.getValue().getType().equals("4"))
						{
							resultSort = "user_list."+approverItem.getExcel_key()+".excel_content_list."+itemContent.getKey()+".value.files";
						}
						else {
							
							resultSort = "user_list."+approverItem.getExcel_key()+".excel_content_list."+itemContent.getKey()+".value.value";
						}
						
						// This break leaves only the inner loop, so the scan goes on through later
						// blocks. A later block whose own key matches returns its path, and a
						// later content match overwrites resultSort.
						break;
					}
				}
				
			}
			
		}
		
		return resultSort;
	}
	
	@JSONField(serialize = false)
	public String getSortFiledNotEndValue(String item_key)
	{
		// Same search as getSortFiled, but every content item's path stops at ".value" whatever
		// its type.
		String resultSort = "";
		
		if(item_key == null || item_key.equals(""))
			return resultSort;
		
		for(ExcelAppApproverItem approverItem:getUser_list())
		{
			if(approverItem == null)
				continue;
			
			if(approverItem.getExcel_key().equals(item_key))
			{
				return "user_list."+approverItem.getExcel_key()+".excel_user_id";
			}

			if(approverItem.getExcel_content_list() != null)
			{
				for(ShenpiCustomItemContent itemContent:approverItem.getExcel_content_list())
				{
					if(itemContent.getKey().equals(item_key))
					{
						//区域
						if(itemContent.getValue().getType().equals("7") || itemContent.getValue().getType().equals("8") || itemContent.getValue().getType().equals("16"))
						{
							resultSort = "user_list."+approverItem.getExcel_key()+".excel_content_list."+itemContent.getKey()+".value";
						}
						else if(itemContent.getValue().getType().equals("4"))
						{
							resultSort = "user_list."+approverItem.getExcel_key()+".excel_content_list."+itemContent.getKey()+".value";
						}
						else {
							
							resultSort = "user_list."+approverItem.getExcel_key()+".excel_content_list."+itemContent.getKey()+".value";
						}
						
						break;
					}
				}
			}
		}
		
		return resultSort;
	}
	
	//流程 数据状态 为空时返回 0
	public String getStatus() {
		
		// Null and empty map to "0", which isUserNeedHandleCurBlock requires.
		if(status == null)
			return "0";
		
		if(status.equals(""))
		{
			return "0";
		}
		
		return status;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUser_id() {
		return user_id;
	}
	
	public ArrayList<ExcelAppApproverItem> getUser_list() {
		return user_list;
	}
	
	//根据key 返回对应的内容
	@JSONField(serialize = false)
	public ShenpiCustomItemContent getValueInExcelData(String key,boolean[] checkValue)
	{
		// checkValue, when given, is an out-parameter: its first slot is set to false up front and
		// later to true when the matched block's single assigned user is the current user.
		ShenpiCustomItemContent itemContent = null;
		
		UserProfile user_profile = UserSession.getCurrentUser();
		
		if(checkValue != null)
			checkValue[0] = false;
		
		if(getUser_list() != null)
		{
			for(ExcelAppApproverItem appItem:getUser_list())
			{
				if(appItem == null)
					continue;
				
				if(appItem.getExcel_key().equals(key))
				{
					// A block-key match returns a freshly built item with can_edit false, not a
					// stored one, and ends the search at once.
					itemContent = appItem.buildApproverItem(false);
					
					if(user_profile != null && checkValue != null)
					{
						if(appItem.getExcel_user_id().equals(user_profile.getId()))
						{
							checkValue[0] = true;
						}
					}
					
					return itemContent;
				}
				else {
					
					if(appItem.getExcel_content_list() != null)
					{
						for(ShenpiCustomItemContent item:appItem.getExcel_content_list())
						{
							if(item.getKey().equals(key))
							{
								// A content match returns the stored item. The inner break lets
								// later blocks overwrite the result, and checkValue[0] is never
								// reset to false once it has been set to true.
								itemContent = item;
								if(user_profile != null && checkValue != null)
								{
									if(appItem.getExcel_user_id().equals(user_profile.getId()))
									{
										checkValue[0] = true;
									}
								}
								break;
							}
						}
					}
					
				}
				
			}
		}
		
		return itemContent;
	}
	
	//判断是否已读
	public boolean isReadConfirm()
	{
		// Only the exact string "true" counts as confirmed.
		if(readConfirm == null)
			return false;
		if(readConfirm.equals("true"))
			return true;
		
		return false;
	}
	
	//用户是否在当前流程区域内
	public boolean isUserInCurBlock(String uid)
	{
		// An unsaved record lets every user act. Otherwise only the current block's excel_user_ids
		// list is consulted.
		if(this.getId().equals(""))
		{
			return true;
		}
		
		ExcelAppApproverItem curApprover = findBlockById(this.getCurr_pos());
		if(curApprover != null)
		{
			if(curApprover.getExcel_user_ids().contains(uid))
				return true;
		}
		
		return false;
	}

	//判断当前用户是否需要处理当前操作
	public boolean isUserNeedHandleCurBlock(String uid)
	{
		// An unsaved record always needs handling, and a record whose status is not "0" never
		// does.
		if(this.getId().equals(""))
			return true;
		
		//当前用户不需要处理
		if(getStatus().equals("0") == false)
		{
			return false;
		}
		
		// If this lookup yields null, isUserInCurBlock returns false, so the && below never
		// reaches the null block.
		ExcelAppApproverItem curApprover = findBlockById(this.getCurr_pos());
		
		//用户在当前处理区间
		if(isUserInCurBlock(uid) && curApprover.getStatus().equals("0"))
		{
			// The user still has work when they have no sign entry in this block or their entry's
			// status is "0".
			AprInfoContent infoContent = curApprover.getArpUserInfo(uid);
			if(infoContent == null || infoContent.getStatus().equals("0"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
	public void setAuthority_type(String authority_type) {
		this.authority_type = authority_type;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
		this.comments = comments;
	}
	public void setConfirm_uids(ArrayList<String> confirm_uids) {
		this.confirm_uids = confirm_uids;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public void setCurr_pos(String curr_pos) {
		this.curr_pos = curr_pos;
	}
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	public void setFollower_uids(ArrayList<String> follower_uids) {
		this.follower_uids = follower_uids;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIflow_blocks(String iflow_blocks) {
		this.iflow_blocks = iflow_blocks;
	}
	public void setNeed2sign(String need2sign) {
		this.need2sign = need2sign;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setReadConfirm(String readConfirm) {
		this.readConfirm = readConfirm;
	}
	public void setRead_info(ReadInfo read_info) {
		this.read_info = read_info;
	}
	public void setShow_id(String show_id) {
		this.show_id = show_id;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	
	public void setUser_list(ArrayList<ExcelAppApproverItem> user_list) {
		this.user_list = user_list;
	}
	
	@JSONField(serialize = false)
	public String getiFlowType()
	{
		// Resolved from the application config by app_id; compareTo reads it on every comparison.
		return ApplicationConfigContent.ApplicationConfigItem.getiFlowType(getApp_id());
	}
	
	/**
	 * Entries needing signature sort first; for FLOW_APP_TYPE_SHOUWEN that means entries not yet
	 * read-confirmed. Within the same group, the larger getClockMinutesUntil value of created
	 * sorts first. Example: with values 600 and 540, the 600 entry comes first.
	 */
	@Override
	public int compareTo(ExcelAppModuleContent appcontent) {
		
		//特殊排序 需要签阅排序在前
		boolean theEndNeed2sign = appcontent.getNeed2sign().equals("true");
		// need2sign must be exactly "true"; getNeed2sign turns null into "".
		boolean curNeed2sign = getNeed2sign().equals("true");
		
		//如果是收文 按照阅读确认处理
		if(getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN"))
		{
			// For this flow type read confirmation replaces need2sign entirely, so an unconfirmed
			// record counts as needing a signature whatever need2sign says.
			theEndNeed2sign = appcontent.isReadConfirm() == false;
			curNeed2sign = isReadConfirm() == false;
		}
		
		//都同被 需要阅批或者 不需要阅批 看时间先后
		if((theEndNeed2sign && curNeed2sign) || (theEndNeed2sign == false && curNeed2sign == false))
		{
	        int dtime1 = GroupsHelper.getClockMinutesUntil( getCreated(), 0 );
	        int dtime2 = GroupsHelper.getClockMinutesUntil( appcontent.getCreated(), 0 );
	        
	        if( dtime2 < dtime1 )
	            return -1;
	        
	        if( dtime2 > dtime1 )
	        	 return 1;
	        
	        return 0;
		}
		else {
			
			// The flags differ here, so exactly one of them is true, and the record needing a
			// signature is ordered before the other.
			if(curNeed2sign)  //当前为需要阅批
			{
				return -1;
			}
			else if(theEndNeed2sign)
			{
				return 1;
			}
		}
		
	   return 0;
	}
}
