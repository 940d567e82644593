/*
 * Holds a list of customer records and defines how one record is copied, matched against a phone
 * contact and ordered for display. CustomerListContent only wraps the list in data.
 * CustomerItemContent carries the per-customer fields, and most of its string getters turn null
 * into an empty string, so callers and the comparator can test with equals(""). CustomerCompartor
 * picks one of four orderings from the type string given at construction, reading item getters and
 * using the GroupsHelper, PinyinUtils and CharKind helpers. getShowCompanyname also looks up the
 * company through the GroupDataService singleton.
 */
package com.jalvenix.content;

import android.text.TextUtils;

import app.text.CharKind;
import com.jalvenix.base.ContactsManager;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.service.GroupDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class CustomerListContent extends BaseContent {

	public CustomerListContent() {
	}
	
	/**
	 * Starts as null and nothing here fills it, so getData returns null until setData is called.
	 */
	private ArrayList<CustomerItemContent> data  = null;

	public ArrayList<CustomerItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CustomerItemContent> data) {
		this.data = data;
	}

	/**
	 * Serializable and Cloneable so a record can be passed whole or duplicated; the
	 * serialVersionUID has to stay the same for instances serialized earlier to load again.
	 */
	public static class CustomerItemContent extends BaseContent implements Serializable, Cloneable{
		private static final long serialVersionUID = 7330487610444230872L;
		
		public CustomerItemContent() {
		}
		
		/**
		 * Delegates to super.clone(); if that throws CloneNotSupportedException the message is
		 * printed to standard output and null is returned, so callers receive either a copy or
		 * null.
		 */
		@Override
		public Object clone() {
			CustomerItemContent obj = null;
			try {
				obj = (CustomerItemContent)super.clone();
			} catch (CloneNotSupportedException e) {
				System.out.println(e.toString());
			}
			return obj;
		}
		
		/**
		 * Counts as the same person only when the names match exactly, case included, and the two
		 * phone lists share at least one number. A differing name returns false without looking at
		 * phones. This item's phones go into a HashSet so each contact phone is checked in
		 * constant time; with own phones [a, b] and contact phones [c, b], the loop returns true
		 * at b.
		 */
		public boolean equalsPhoneUser(ContactsManager.ContactInfo contactinfo){
			if(getName().equals(contactinfo.getName())){
				HashSet<String> hashphones = new HashSet<String>();
				hashphones.addAll(getPhones());
				Iterator<String> iter = contactinfo.getPhones().iterator();
				while(iter.hasNext()){  
					String phone = iter.next();
					if(hashphones.contains(phone)){
						return true;
					}
		        }
			}
			return false;
		}
		
		/**
		 * The ordering is chosen by the constructor string: three fixed escaped strings select
		 * ordering by getLatest_wr_time, by getStatus_change_time or by getBirthday. Any other
		 * string, including the empty default, selects ordering by pinyin header.
		 */
		public static class CustomerCompartor implements Comparator<CustomerItemContent>{
			/**
			 * Initialized to empty so compare can call equals on it; the constructor replaces it,
			 * so the type passed in must not be null.
			 */
			private String mType = "";
			
			public CustomerCompartor(String type){
				mType = type;
			}
			
			@Override
			public int compare(CustomerItemContent customer1, CustomerItemContent customer2) {
				// Only the three time-based branches fill t1 and t2 for the shared comparison at
				// the end; the pinyin branch returns directly.
				int t1 = 0,t2 = 0;
				if(mType.equals("\u6700\u8fd1\u8054\u7cfb")){
					// When both records lack latest_wr_time, both fall back to their created time
					// so they still order against each other. When only one lacks it, that one
					// gets Integer.MIN_VALUE and lands after the other, because the final step
					// puts the larger value first.
					if(customer1.getLatest_wr_time().equals("") && customer2.getLatest_wr_time().equals("")){
						t1 = GroupsHelper.getMinutesUntil(customer1.getCreated());
						t2 = GroupsHelper.getMinutesUntil(customer2.getCreated());
					} else {
						if(customer1.getLatest_wr_time().equals("")){
							t1 = Integer.MIN_VALUE;
						} else {
							t1 = GroupsHelper.getMinutesUntil(customer1.getLatest_wr_time());
						}
						
						if(customer2.getLatest_wr_time().equals("")){
							t2= Integer.MIN_VALUE;
						} else {
							t2 = GroupsHelper.getMinutesUntil(customer2.getLatest_wr_time());
						}
					}
				} else if(mType.equals("\u6700\u8fd1\u63a8\u8fdb")) {
					// Same scheme as the previous branch with status_change_time in place of
					// latest_wr_time: created time when both are empty, Integer.MIN_VALUE for the
					// one that is empty.
					if(customer1.getStatus_change_time().equals("") && customer2.getStatus_change_time().equals("")){
						t1 = GroupsHelper.getMinutesUntil(customer1.getCreated());
						t2 = GroupsHelper.getMinutesUntil(customer2.getCreated());
					} else {
						if(customer1.getStatus_change_time().equals("")){
							t1 = Integer.MIN_VALUE;
						} else {
							t1 = GroupsHelper.getMinutesUntil(customer1.getStatus_change_time());
						}
						
						if(customer2.getStatus_change_time().equals("")){
							t2= Integer.MIN_VALUE;
						} else {
							t2 = GroupsHelper.getMinutesUntil(customer2.getStatus_change_time());
						}
					}
				} else if(mType.equals("\u6700\u8fd1\u751f\u65e5")){
					// The day counts are negated so that the larger-first rule at the end puts the
					// smaller count first: 3 and 40 days become -3 and -40, -3 > -40 returns -1,
					// and customer1 sorts ahead.
					t1 = -GroupsHelper.getDaysUntilAnniversary(customer1.getBirthday());
					t2 = -GroupsHelper.getDaysUntilAnniversary(customer2.getBirthday());
				} else {
					// Uses the stored pinyin when present, otherwise converts the first character
					// of the name with PinyinUtils and uppercases it, the same header
					// getFirst_char produces.
					String header1 = customer1.getPinyin();
					if(TextUtils.isEmpty(header1)){
						header1 = PinyinUtils.toPinyin(customer1.getName().substring(0, 1)).toUpperCase();
					}
					
					String header2 = customer2.getPinyin();
					if(TextUtils.isEmpty(header2)){
						header2 = PinyinUtils.toPinyin(customer2.getName().substring(0, 1)).toUpperCase();
					}
					
					// Two numeric headers compare by integer value, so "12" sorts after "3"
					// instead of before it as string order would; a header that fails to parse
					// counts as 0.
					if(GroupsHelper.isNumeric(header1) && GroupsHelper.isNumeric(header2)){
						int t11 = GroupsHelper.parseIntOr(header1, 0);
						int t21 = GroupsHelper.parseIntOr(header2, 0);
						if (t11 == t21) {
	                        return 0;
	                    } else if (t11 > t21) {
	                        return 1;
	                    } else {
	                        return -1;
	                    }
					} else if(GroupsHelper.isNumeric(header1)) {
						return 1;
					} else if(GroupsHelper.isNumeric(header2)) {
						return -1;
					} else if(CharKind.isLetter(header1.charAt(0)) || CharKind.isLetter(header2.charAt(0))) {
						if(CharKind.isLetter(header1.charAt(0))) {
							if(CharKind.isLetter(header2.charAt(0))) {
								return header1.compareTo(header2);
							} else {
								return -1;
							}
						} else {
							return 1;
						}
					} else {
						return 0;
					}
				}
				// 时间越大越靠前
				if(t1 == t2){
					return 0;
                } else if(t1 > t2){
					// Example: t1 = 30 and t2 = 10 returns -1, so customer1 comes first.
					return -1;
				} else {
					return 1;
				}
			}
		}
		
		/**
		 * Scalar fields default to empty strings, but setters store whatever they receive,
		 * including null, which is why most getters below map null back to an empty string. List
		 * fields start as null.
		 */
		private String id =	"";
		private String name =	"";
		private String birthday =	"";
		private String status_str =	"";
		private String company_name =	"";
		private String customer_com_id = "";
		private String position = "";
		private ArrayList<String> phones =	null;
		private ArrayList<String> emails =	null;
		private ArrayList<String> owner_uids =	null;
		private ArrayList<String> follower_uids =	null;
		private ArrayList<String> file_ids =	null;
		private ArrayList<FileItemContent> files = null;
		private String group_id =	"";
		private String remark =	"";
		private String created =	"";
		private String avatar =	"";
		private String source_type =	"";
		private String avatar_file_id =	"";
		private String status_change_time =	"";
		private String latest_wr_time =	"";
		private String workrecord_count =	"";
		private String task_count =	"";
		private String complete_count =	"";
		private String sale_chance_count =	"";
		private String is_top_leaders_visible = "";
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps = null;
		private ArrayList<ShenpiCustomItemContent> ext_info = null;
		private ArrayList<CustomerCommentsItemContent> comments = null;
		/**
		 * Public as well as reachable through getPinyin and setPinyin; when it is empty the
		 * comparator derives a header from the name instead.
		 */
		public String pinyin = "";
		
		public String getAvatar() {
			return avatar==null?"":avatar;
		}
		public String getAvatar_file_id() {
			return avatar_file_id;
		}
		public String getBirthday() {
			return birthday==null?"":birthday;
		}
		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}
		public String getCompany_name() {
			return company_name==null?"":company_name;
		}
		
		public String getComplete_count() {
			return complete_count;
		}
		public String getCreated() {
			return created==null?"":created;
		}
		public String getCustomer_com_id() {
			return customer_com_id==null?"":customer_com_id;
		}
		/**
		 * Unlike the other list getters, this one creates and stores an empty list when none is
		 * set, so the result is never null and additions to it are kept.
		 */
		public ArrayList<String> getEmails() {
			if(emails==null){
				emails = new ArrayList<String>();
			}
			return emails;
		}
		
		public ArrayList<ShenpiCustomItemContent> getExt_info() {
			return ext_info;
		}
		
		public ArrayList<String> getFile_ids() {
			return file_ids;
		}
		
		public ArrayList<FileItemContent> getFiles() {
			return files;
		}
		
		/*
		 * 返回名字第一个字的拼音（大写）
		 */
		public String getFirst_char(){
			// The comparator falls back to this same conversion when pinyin is empty.
			return PinyinUtils.toPinyin(getName().substring(0, 1)).toUpperCase();
		}
		
		public ArrayList<String> getFollower_uids() {
			return follower_uids;
		}
		
		public String getGroup_id() {
			return group_id;
		}
		
		public String getId() {
			return id==null?"":id;
		}
		
		public String getIs_top_leaders_visible() {
			return is_top_leaders_visible;
		}
		
		public String getLatest_wr_time() {
			return latest_wr_time==null?"":latest_wr_time;
		}
		
		public String getName() {
			return name==null?"":name;
		}
		
		public ArrayList<String> getOwner_uids() {
			return owner_uids;
		}
		
		public ArrayList<String> getPhones() {
			return phones;
		}
		
		public String getPinyin() {
			return pinyin;
		}
		
		public String getPosition() {
			return position==null?"":position;
		}
		
		public String getRemark() {
			return remark==null?"":remark;
		}
		
		public String getSale_chance_count() {
			return sale_chance_count==null?"":sale_chance_count;
		}
		
		/**
		 * Prefers the title of the company that the GroupDataService singleton finds for
		 * customer_com_id; falls back to company_name when the id is empty or no company is found.
		 */
		public String getShowCompanyname(){
			if(!getCustomer_com_id().equals("")){
				CrmCompanyListContent.CrmCompanyItemContent com = GroupDataService.getInstance().findCrmCompanyById(getCustomer_com_id());
				if(com!=null){
					return com.getTitle();
				}
			}
			return getCompany_name();
		}
		
		public String getSource_type() {
			return source_type==null?"":source_type;
		}
		
		public String getStatus_change_time() {
			return status_change_time==null?"":status_change_time;
		}
		
		public String getStatus_str() {
			return status_str==null?"":status_str;
		}
		
		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getTable_apps() {
			return table_apps;
		}
		
		public String getTask_count() {
			return task_count==null?"":task_count;
		}
		
		public String getWorkrecord_count() {
			return workrecord_count==null?"":workrecord_count;
		}
		
		/**
		 * Linear scan of follower_uids for an exact match; a null list or no match gives false.
		 */
		public boolean isCustomerFollower(String uid){
			if(follower_uids!=null) {
				for(String user_id:follower_uids){
					if(user_id.equals(uid)) return true;
				}	
			}
			return false;
		}
		
		/**
		 * Same check as isCustomerFollower, made against owner_uids.
		 */
		public boolean isCustomerManager(String uid){
			if(owner_uids!=null){
				for(String user_id:owner_uids){
					if(user_id.equals(uid)) return true;
				}
			}
			return false;
		}
		
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		public void setAvatar_file_id(String avatar_file_id) {
			this.avatar_file_id = avatar_file_id;
		}
		public void setBirthday(String birthday) {
			this.birthday = birthday;
		}
		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}
		public void setCompany_name(String company_name) {
			this.company_name = company_name;
		}
		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}
		public void setCreated(String created) {
			this.created = created;
		}
		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}
		public void setEmails(ArrayList<String> emails) {
			this.emails = emails;
		}
		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) {
			this.ext_info = ext_info;
		}
		public void setFile_ids(ArrayList<String> file_ids) {
			this.file_ids = file_ids;
		}
		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}
		public void setFollower_uids(ArrayList<String> follower_uids) {
			this.follower_uids = follower_uids;
		}
		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public void setIs_top_leaders_visible(String is_top_leaders_visible) {
			this.is_top_leaders_visible = is_top_leaders_visible;
		}
		public void setLatest_wr_time(String latest_wr_time) {
			this.latest_wr_time = latest_wr_time;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setOwner_uids(ArrayList<String> owner_uids) {
			this.owner_uids = owner_uids;
		}
		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}
		public void setPinyin(String pinyin) {
			this.pinyin=pinyin;
		}
		public void setPosition(String position) {
			this.position = position;
		}
		public void setRemark(String remark) {
			this.remark = remark;
		}
		public void setSale_chance_count(String sale_chance_count) {
			this.sale_chance_count = sale_chance_count;
		}
		public void setSource_type(String source_type) {
			this.source_type = source_type;
		}
		public void setStatus_change_time(String status_change_time) {
			this.status_change_time = status_change_time;
		}
		public void setStatus_str(String status_str) {
			this.status_str = status_str;
		}
		public void setTable_apps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps) {
			this.table_apps = table_apps;
		}
		public void setTask_count(String task_count) {
			this.task_count = task_count;
		}
		public void setWorkrecord_count(String workrecord_count) {
			this.workrecord_count = workrecord_count;
		}
	}
}
