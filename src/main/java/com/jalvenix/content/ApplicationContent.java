/*
 * Describes one approval application as carried in a response: the outer holder wraps a single
 * ApplicationWrapper. The wrapper holds the flow's identifying strings, the form item or line
 * items, the approver trail, comments, custom fields and followers. Dynamic approver rules sit in
 * ConditionContent, a list of DnyAproConditionContent, each pairing a condition string with
 * approver and follower lists of CoditonContent. ApprIsManagerSetting combines those rules with
 * the is_dyn_approver flag to decide whether approvers are chosen dynamically. String fields start
 * as "" and lists as null, and only some getters turn null back into "".
 */
package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationContent extends BaseContent
{
	/**
	 * Null until setData is called; getData does not create a default.
	 */
	private ApplicationWrapper data = null;

	public ApplicationWrapper getData()
	{
		return data;
	}

	public void setData(ApplicationWrapper data)
	{
		this.data = data;
	}

	/**
	 * Single-form details of an application: start and end times, duration, subtype, locations, a
	 * destination list and free text, all stored as strings exactly as set.
	 */
	public static class ItemData implements Serializable
	{
		private static final long serialVersionUID = 2165166863432829259L;
		private String stime = "";
		private String etime = "";
		private String duration = "";
		private String subtype = "";
		private String dstloc = "";
		private String startloc = "";
		private String backloc = "";
		/**
		 * The only list in this class; it stays null until setDsts is called.
		 */
		private ArrayList<DestinationItem> dsts = null;
		private String title = "";
		private String content = "";
		
		public String getBackloc()
		{
			return backloc;
		}
		
		public String getContent()
		{
			return content;
		}
		
		public String getDstloc()
		{
			return dstloc;
		}
		
		public ArrayList<DestinationItem> getDsts()
		{
			return dsts;
		}
		
		public String getDuration()
		{
			return duration;
		}
		
		public String getEtime()
		{
			return etime;
		}
		
		public String getStartloc()
		{
			return startloc;
		}
		
		public String getStime()
		{
			return stime;
		}
		
		public String getSubtype()
		{
			return subtype;
		}
		
		public String getTitle()
		{
			return title;
		}
		
		public void setBackloc(String backloc)
		{
			this.backloc = backloc;
		}
		
		public void setContent(String content)
		{
			this.content = content;
		}

		public void setDstloc(String dstloc)
		{
			this.dstloc = dstloc;
		}

		public void setDsts(ArrayList<DestinationItem> dsts)
		{
			this.dsts = dsts;
		}

		public void setDuration(String duration)
		{
			this.duration = duration;
		}

		public void setEtime(String etime)
		{
			this.etime = etime;
		}

		public void setStartloc(String startloc)
		{
			this.startloc = startloc;
		}

		public void setStime(String stime)
		{
			this.stime = stime;
		}

		public void setSubtype(String subtype)
		{
			this.subtype = subtype;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}
	}

	/**
	 * One destination entry, pairing a name with an arrival date string.
	 */
	public static class DestinationItem implements Serializable
	{
		private static final long serialVersionUID = 4512457552472246581L;
		private String name = "";
		private String arrdate = "";

		public String getArrdate()
		{
			return arrdate;
		}

		public String getName()
		{
			return name;
		}

		public void setArrdate(String arrdate)
		{
			this.arrdate = arrdate;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}

	/**
	 * One line of a multi-item application, with its amount kept as the string sum and never
	 * parsed here.
	 */
	public static class ItemsData implements Serializable
	{
		private static final long serialVersionUID = -3837206987929588019L;
		private String subtype = "";
		private String sum = "";
		private String usage = "";
		private String title = "";

		public String getSubtype()
		{
			return subtype;
		}

		public String getSum()
		{
			return sum;
		}

		public String getTitle()
		{
			return title;
		}

		public String getUsage()
		{
			return usage;
		}

		public void setSubtype(String subtype)
		{
			this.subtype = subtype;
		}

		public void setSum(String sum)
		{
			this.sum = sum;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setUsage(String usage)
		{
			this.usage = usage;
		}
	}

	/**
	 * One step in the approver trail: the acting user, status, level, the from and to user ids, a
	 * note, a time and an id.
	 */
	public static class ApproverItem implements Serializable
	{
		private static final long serialVersionUID = -7266307595270496225L;
		private String user_id = "";
		private String status = "";
		private String level = "";
		private String from_user_id = "";
		private String to_user_id = "";
		private String desc = "";
		private String dtime = "";
		private String apr_id = "";

		public String getApr_id()
		{
			return apr_id;
		}

		public String getDesc()
		{
			// Only desc is null-guarded among these getters, so a null note reads as "", while the
			// other fields return null if they were set to null.
			return (desc == null) ? "" : desc;
		}

		public String getDtime()
		{
			return dtime;
		}

		public String getFrom_user_id()
		{
			return from_user_id;
		}

		public String getLevel()
		{
			return level;
		}

		public String getStatus()
		{
			return status;
		}

		public String getTo_user_id()
		{
			return to_user_id;
		}

		public String getUser_id()
		{
			return user_id;
		}

		public void setApr_id(String apr_id)
		{
			this.apr_id = apr_id;
		}

		public void setDesc(String desc)
		{
			this.desc = desc;
		}

		public void setDtime(String dtime)
		{
			this.dtime = dtime;
		}

		public void setFrom_user_id(String from_user_id)
		{
			this.from_user_id = from_user_id;
		}

		public void setLevel(String level)
		{
			this.level = level;
		}

		public void setStatus(String status)
		{
			this.status = status;
		}

		public void setTo_user_id(String to_user_id)
		{
			this.to_user_id = to_user_id;
		}

		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}
	}

	/**
	 * Also extends BaseContent, so it carries its own result and error fields in addition to the
	 * outer holder's.
	 */
	public static class ApplicationWrapper extends BaseContent implements Serializable
	{
		private static final long serialVersionUID = 5557756350700744104L;
		/**
		 * Flow identity and state fields are plain strings; nothing here parses flow_status or
		 * flow_stime, so their format is whatever the sender supplied.
		 */
		private String flow_tid = "";
		private String flow_tname = "";
		private String flow_id = "";
		private String flow_uid = "";
		private String flow_nickname = "";
		private String flow_type = "";
		private String flow_stime = "";
		private String flow_status = "";
		private String flow_no = "";
		private String cur_apr_uid = "";
		/**
		 * Kept as a string like the other numbers; no arithmetic is done on it here.
		 */
		private String amount = "";
		/**
		 * items and item are separate fields: items holds a list of ItemsData lines, while item
		 * holds one ItemData record, and either may be null.
		 */
		private ArrayList<ItemsData> items = null;
		private ItemData item = null;
		private ArrayList<ApproverItem> aprs_info = null;
		/**
		 * Custom approvers reuse the item type from SettingApplicationListContent rather than
		 * ApproverItem.
		 */
		private ArrayList<SettingApplicationListContent.ApproverItemContent> custom_shen_pi_ren = null;
		private ArrayList<ShenpiCustomItemContent> custom_items = null;
        /**
         * Follower user ids; null until set, and the getter does not create a default.
         */
        private ArrayList<String> follower_uids = null;
		private DescribeContent desc = null;
		private ArrayList<CustomerCommentsItemContent> comments = null;
		/**
		 * Unlike the other fields it has no initializer, so it is null until set;
		 * ApprIsManagerSetting handles that case.
		 */
		private ConditionContent dyn_shen_pi_ren;
        /**
         * Read by ApprIsManagerSetting, which treats only the exact string "1" as on, so "" and
         * null both count as off.
         */
        private String is_dyn_approver = "";

        /**
         * Returns true when dynamic approver conditions exist or the flag is_dyn_approver is
         * exactly "1". The null test must come first, and the && short-circuits on it.
         * getCondition_list never returns null, but reading it on a ConditionContent whose list
         * was null stores a new empty list there. Writing "1".equals also copes with a null flag.
         * For example, one condition with flag "0" gives true, while no conditions with flag ""
         * gives false. The annotation keeps fastjson from writing this as a property.
         */
        @JSONField(serialize=false)
        public boolean ApprIsManagerSetting()
        {
            return (dyn_shen_pi_ren != null && dyn_shen_pi_ren.getCondition_list().size() > 0)
                    || "1".equals(is_dyn_approver);
        }

        public String getAmount()
		{
			return amount;
		}

		public ArrayList<ApproverItem> getAprs_info()
		{
			return aprs_info;
		}

		public ArrayList<CustomerCommentsItemContent> getComments()
		{
			return comments;
		}

		public String getCur_apr_uid()
		{
			return cur_apr_uid;
		}

		public ArrayList<ShenpiCustomItemContent> getCustom_items()
		{
			return custom_items;
		}

		public ArrayList<SettingApplicationListContent.ApproverItemContent> getCustom_shen_pi_ren()
		{
			return custom_shen_pi_ren;
		}

		public DescribeContent getDesc()
		{
			return desc;
		}

		public ConditionContent getDyn_shen_pi_ren()
		{
			return dyn_shen_pi_ren;
		}

		public String getFlow_id()
		{
			return flow_id;
		}

		/**
		 * Nickname and flow number are the only wrapper getters that map null to ""; the rest
		 * return the raw field.
		 */
		public String getFlow_nickname()
		{
			return (flow_nickname == null) ? "" : flow_nickname;
		}

		public String getFlow_no()
		{
			return (flow_no == null) ? "" : flow_no;
		}

		public String getFlow_status()
		{
			return flow_status;
		}

		public String getFlow_stime()
		{
			return flow_stime;
		}

		public String getFlow_tid()
		{
			return flow_tid;
		}

		public String getFlow_tname()
		{
			return flow_tname;
		}
		
		public String getFlow_type()
		{
			return flow_type;
		}

		public String getFlow_uid()
		{
			return flow_uid;
		}

		public ArrayList<String> getFollower_uids()
		{
			return follower_uids;
		}

		public String getIs_dyn_approver()
		{
			return is_dyn_approver;
		}

		public ItemData getItem()
		{
			return item;
		}

		public ArrayList<ItemsData> getItems()
		{
			return items;
		}

		public void setAmount(String amount)
		{
			this.amount = amount;
		}

		public void setAprs_info(ArrayList<ApproverItem> aprs_info)
		{
			this.aprs_info = aprs_info;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments)
		{
			this.comments = comments;
		}

		public void setCur_apr_uid(String cur_apr_uid)
		{
			this.cur_apr_uid = cur_apr_uid;
		}

		public void setCustom_items(ArrayList<ShenpiCustomItemContent> custom_items)
		{
			this.custom_items = custom_items;
		}

		public void setCustom_shen_pi_ren(ArrayList<SettingApplicationListContent.ApproverItemContent> custom_shen_pi_ren)
		{
			this.custom_shen_pi_ren = custom_shen_pi_ren;
		}

		public void setDesc(DescribeContent desc)
		{
			this.desc = desc;
		}

		public void setDyn_shen_pi_ren(ConditionContent dyn_shen_pi_ren)
		{
			this.dyn_shen_pi_ren = dyn_shen_pi_ren;
		}

		public void setFlow_id(String flow_id)
		{
			this.flow_id = flow_id;
		}

		public void setFlow_nickname(String flow_nickname)
		{
			this.flow_nickname = flow_nickname;
		}

		public void setFlow_no(String flow_no)
		{
			this.flow_no = flow_no;
		}

		public void setFlow_status(String flow_status)
		{
			this.flow_status = flow_status;
		}

		public void setFlow_stime(String flow_stime)
		{
			this.flow_stime = flow_stime;
		}

		public void setFlow_tid(String flow_tid)
		{
			this.flow_tid = flow_tid;
		}

		public void setFlow_tname(String flow_tname)
		{
			this.flow_tname = flow_tname;
		}

		public void setFlow_type(String flow_type)
		{
			this.flow_type = flow_type;
		}

		public void setFlow_uid(String flow_uid)
		{
			this.flow_uid = flow_uid;
		}

		public void setFollower_uids(ArrayList<String> follower_uids)
		{
			this.follower_uids = follower_uids;
		}

		public void setIs_dyn_approver(String is_dyn_approver)
		{
			this.is_dyn_approver = is_dyn_approver;
		}

		public void setItem(ItemData item)
		{
			this.item = item;
		}

		public void setItems(ArrayList<ItemsData> items)
		{
			this.items = items;
		}
	}

	/**
	 * Free-text description plus an attachment list, which stays null until set.
	 */
	public static class DescribeContent implements Serializable
	{
		private static final long serialVersionUID = 7409265286849234837L;
		private String content = "";
		private ArrayList<FileItemContent> attachments = null;

		public ArrayList<FileItemContent> getAttachments()
		{
			return attachments;
		}

		public String getContent()
		{
			return content;
		}

		public void setAttachments(ArrayList<FileItemContent> attachments)
		{
			this.attachments = attachments;
		}

		public void setContent(String content)
		{
			this.content = content;
		}
	}
	
	public static class ConditionContent implements Serializable
	{
		private ArrayList<DnyAproConditionContent> condition_list;

		/**
		 * Creates and stores an empty list on first read when the field is null, so
		 * ApprIsManagerSetting and other callers can call size() without a null check.
		 */
		public ArrayList<DnyAproConditionContent> getCondition_list()
		{
			if(condition_list == null)
			{
				condition_list = new ArrayList<DnyAproConditionContent>();
			}

			return condition_list;
		}
 
		public void setCondition_list(ArrayList<DnyAproConditionContent> condition_list)
		{
			this.condition_list = condition_list;
		}
	}

	/**
	 * One dynamic approval rule: a condition string together with the approvers and followers it
	 * selects. Neither list has an initializer, so both start as null.
	 */
	public static class DnyAproConditionContent implements Serializable
	{
		private String condition = "";
		private ArrayList<CoditonContent> shen_pi_ren_list;
        private ArrayList<CoditonContent> shen_pi_follower_list;

		public String getCondition()
		{
			return condition;
		}

		public ArrayList<CoditonContent> getShen_pi_ren_list()
		{
			return shen_pi_ren_list;
		}

		public void setCondition(String condition)
		{
			this.condition = condition;
		}

		public void setShen_pi_ren_list(ArrayList<CoditonContent> shen_pi_ren_list)
		{
			this.shen_pi_ren_list = shen_pi_ren_list;
		}

		public ArrayList<CoditonContent> getShen_pi_follower_list()
        {
            return shen_pi_follower_list;
        }

        public void setShen_pi_follower_list(ArrayList<CoditonContent> shen_pi_follower_list)
        {
            this.shen_pi_follower_list = shen_pi_follower_list;
        }
    }

	/**
	 * Names a rule participant by a preset role string and a user id string, both defaulting to
	 * "".
	 */
	public static class CoditonContent implements Serializable
	{
		private String preset_role = "";
		private String user_id = "";
		
		public String getPreset_role()
		{
			return preset_role;
		}
		
		public String getUser_id()
		{
			return user_id;
		}
		
		public void setPreset_role(String preset_role)
		{
			this.preset_role = preset_role;
		}
		
		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}
	}
}
