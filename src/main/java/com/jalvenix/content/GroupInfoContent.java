/*
 * Models a group-tree response: GroupInfoContent wraps one GroupInfo, which nests child groups
 * through group_subs and members through lists of GroupUser. Tree queries start from this node, or
 * from the company root or a group looked up through GroupDataService, and walk depth-first in
 * pre-order by recursion. Role checks read a member's user_role as a string, and the value "2"
 * ends a walk early. GroupUser getters turn nulls into defaults and prefer the copy cached in
 * GroupDataService for nickname and avatar; addGroupUser fills that cache. Each Parcelable writes
 * and reads its fields in one fixed order, so both sides must change together.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.service.GroupDataService;

import app.text.CharKind;

import java.io.Serializable;
import java.util.ArrayList;

//组信息响应
public class GroupInfoContent extends BaseContent implements Parcelable,
		Cloneable {
	
	/**
	 * The single payload of this response; it may stay null, and writeToParcel then writes it as a
	 * null parcelable.
	 */
	private GroupInfo data = null;		// 组信息
	
	/**
	 * Reads the payload with GroupInfo's class loader so the nested CREATOR can be found; this
	 * mirrors writeToParcel, which writes only this one value.
	 */
	protected GroupInfoContent(Parcel in) {
		data = in.readParcelable(GroupInfo.class.getClassLoader());
	}

	public static final Creator<GroupInfoContent> CREATOR = new Creator<GroupInfoContent>() {
		@Override
		public GroupInfoContent createFromParcel(Parcel in) {
			return new GroupInfoContent(in);
		}

		@Override
		public GroupInfoContent[] newArray(int size) {
			return new GroupInfoContent[size];
		}
	};

	public GroupInfo getData() {
		return data;
	}

	public void setData(GroupInfo data) {
		this.data = data;
	}

	/**
	 * Delegates to GroupInfo.writeToParcel with flags 0, so only the fields GroupInfo chooses to
	 * write travel through the Parcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(data,0);
	}

	public int describeContents() {
		return 0;
	}
	
	//投票列表
	public static class VoteList implements Serializable{
		
		private static final long serialVersionUID = -4463666243053045950L;

		private String mid 			= "";		//投票次数
		private String vote_count 	= "";		//每个mid的投票个数
		public String getMid() {
			return mid;
		}
		public String getVote_count() {
			return vote_count;
		}
		public void setMid(String mid) {
			this.mid = mid;
		}
		public void setVote_count(String voteCount) {
			vote_count = voteCount;
		}
	}
	
	//组信息
	public static class GroupInfo extends BaseContent implements Parcelable, Serializable,
			Comparable<GroupInfo>,Cloneable {
		
		private static final long serialVersionUID = -4697787007069606671L;

		private String group_name			= "";		//组名
		private String creator 				= "";		//创建者id
		private String creator_nickname 	= "";		//创建 者昵称
		private String creator_group_nickname = "";		//创建者组昵称
		private String group_pic 			= "";		//组图像
		private String created 				= "";		//创建时间
		private String group_id				= "";		//组id
		private String creator_date			= "";		//创建纪念日 
		private String completed_count 		= "";		//成功完成任务数 
		/**
		 * Members of this group only, not of child groups; null until set or until getGroup_users
		 * or addGroupUser creates an empty list.
		 */
		private ArrayList<GroupUser> group_users	= null;	//组用户列表
		private ArrayList<GroupChatContent> msg_list	= null;		//组聊天对象列表
		private ArrayList<VoteList> vote_list		= null;		//投票列表
		/**
		 * When non-null, getGroup_id, getGroup_name and getGroup_pic are taken from this user
		 * instead of the group's own fields.
		 */
		private GroupUser p2puser			= null;		//p2p对象
		private String msg_count 			= null;		//组聊天消息数
		private String last_msg_time 		= "";		//组聊天消息更新时间
		private String set_top 				= "";		//是否置顶
		private String group_payed_time 	= "";		//组支付截止时间
		/**
		 * Child groups forming the tree; every recursive walk below treats null as a leaf, and
		 * addSubDep keeps any "no_group" entry last.
		 */
		private ArrayList<GroupInfo> 	group_subs 	= null;		// 下级组织
		private ArrayList<String> 	to_group_ids 	= null;		// 组织传递id用原始数据传递
		private String another_uid          = "";        //默认联系人id
		private String group_special        = "";        //是否是特殊的组，no_group表示无部门的人员
		/**
		 * Stored by the setter but never read: getPerson_num derives the count from group_users
		 * instead.
		 */
		private String person_num        	= "";        //人数
		private String parent_id			= "";		//父组织
		private String groups_version      	= "";       //当前支持新版本的客户端版本号
		private String is_temp 				= "";		//是否是临时任务组
		/**
		 * Scratch flag shared between getParentUserRole and _getParentUserRole; it is reset at the
		 * start of each public call and set once the walk reaches this group's id, so ancestors
		 * know the path was found.
		 */
		private boolean bIsFindDep = false;
		
		public GroupInfo(){}

		/**
		 * Pre-order walk that appends every group in which curUserId has any role, checking the
		 * node before its children. getBelongGroups starts it at the company root, not at this
		 * group.
		 */
		private void _getBelongGroups( GroupInfo groupinfo, String curUserId, ArrayList<GroupInfo> companygroupinfo )
		{
			if ( groupinfo.getUserRole( curUserId ) != null )
				companygroupinfo.add(groupinfo);
			if ( groupinfo.getGroup_subs() != null )
			{
				for (GroupInfo group_sub : groupinfo.getGroup_subs()) {
					_getBelongGroups(group_sub, curUserId, companygroupinfo);
				}
			}
		}	
		
		
		/**
		 * bAdd becomes true at the first group on a path where the user has a role, then is passed
		 * down so that group and all of its descendants are added. Example: A has the user and its
		 * child B does not; both are added. If the user is only in B, then only B and B's subtree
		 * are added.
		 */
		private void _getBelongAndDownGroups( GroupInfo groupinfo, String curUserId, ArrayList<GroupInfo> companygroupinfo, boolean bAdd )
		{
			// 本组，或者父组
			if ( bAdd )
				companygroupinfo.add(groupinfo);
			else if ( groupinfo.getUserRole( curUserId ) != null )
			{
				companygroupinfo.add(groupinfo);
				bAdd = true;
			}
			
			// 下级组
			if ( groupinfo.getGroup_subs() != null )
			{
				for (GroupInfo group_sub : groupinfo.getGroup_subs())
				{
					_getBelongAndDownGroups(group_sub, curUserId, companygroupinfo, bAdd);
				}
			}
		}
		
		// 获取当前机构下所有子机构
		private ArrayList<GroupInfo> _getChildGroups( GroupInfo groupinfo )
		{
			// The starting group is always added first, so the result is the whole subtree in
			// pre-order, including the root; getChildGroups calls this per child to leave this
			// group out.
			ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
			list.add(groupinfo);
			// 子节点
			if ( groupinfo.getGroup_subs() != null )
				for (GroupInfo group : groupinfo.getGroup_subs()) {
					ArrayList<GroupInfo> list2 = _getChildGroups(group);
					list.addAll(list2);
				}
			return list;
		}

		/**
		 * Depth-first search that returns the first match in pre-order. It compares getGroup_id,
		 * so a p2p group matches only its "p2p_" form, and a null id never matches because equals
		 * is called on the node's id.
		 */
		private GroupInfo _getDepartment( GroupInfo groupInfo, String groupId )
		{
			if ( groupInfo.getGroup_id().equals(groupId) )
				return groupInfo;
			GroupInfo tmp = null;
			if ( groupInfo.getGroup_subs() != null )
				for (GroupInfo info : groupInfo.getGroup_subs()) {
					tmp = _getDepartment(info, groupId);
					if ( tmp != null )
						return tmp;
				}
			return tmp;
		}
		
		/**
		 * Recursive half of getParentUserRole. At the node whose id equals this group's id, it
		 * sets bIsFindDep and returns that node's role only when is_crm is set. On the way back
		 * up, each ancestor on the path returns a child's "2" unchanged; otherwise it replaces the
		 * child's result with its own role when it has one. Siblings after the found path are
		 * skipped by the break.
		 */
		private String _getParentUserRole( GroupInfo groupInfo, String userId, boolean is_crm )
		{
			if ( groupInfo.getGroup_id().equals(getGroup_id()) )
			{
				bIsFindDep = true;
				if ( is_crm )
					return groupInfo.getUserRole(userId);
				else
					return null;
			}
			String role = null;
			if ( groupInfo.getGroup_subs() != null )
			{
				for ( int i = 0; i < groupInfo.getGroup_subs().size(); i++ )
				{
					role = _getParentUserRole(groupInfo.getGroup_subs().get(i), userId, is_crm);
					// Only the branch that contained the target counts; results from branches
					// where the flag stayed false are overwritten by the next child or ignored by
					// the caller.
					if ( bIsFindDep )
					{
						if ( role != null && role.equals("2") )
							return role;
						String tmp = groupInfo.getUserRole(userId);
						if ( tmp != null)
							role = tmp;
						break;
					}
				}
			}
			return role;
		}
		/**
		 * Replaces by user id: any existing member with the same id is removed first, so the list
		 * holds one entry per id, and the new entry goes at the end. The user is then also handed
		 * to GroupDataService's cache, which getNickname and getAvatar read.
		 */
		public void addGroupUser( GroupUser u )
		{
			if ( u == null )
				return;
			
			if ( group_users == null )
				group_users = new ArrayList<GroupUser>();
			removeGroupUser( u.getUser_id() );
			group_users.add(u);
			GroupDataService.getInstance().cacheUser(u);
		}

		/**
		 * Keeps a trailing "no_group" child last. Example: subs [A, B, N] where N's special tag is
		 * "no_group"; adding D inserts at index 2, giving [A, B, D, N]. With no such trailing
		 * entry, D is appended. A null dep is ignored.
		 */
		public void addSubDep( GroupInfo dep )
		{
			if ( dep != null )
			{
				if ( group_subs == null )
					group_subs = new ArrayList<GroupInfo>();
				
				if ( group_subs == null || group_subs.isEmpty() || !group_subs.get(group_subs.size() - 1).getGroup_special().equals( "no_group" ) )
					group_subs.add(dep);
				else
					group_subs.add(group_subs.size() - 1, dep);
			}
		}
		
		/**
		 * Null counts as all present. Each user is matched by id against this group's direct
		 * members only, so a member of a child group fails the check.
		 */
		public boolean checkAllInGroup( ArrayList<GroupUser> users )
		{
			if ( users == null )
				return true;
			for (GroupUser groupUser : users) {
				if ( getUser( groupUser.getUser_id() ) == null )
					return false;
			}
			return true;
		}
		
		/**
		 * p2p groups always pass. Otherwise a non-empty payment time is needed, and the helper's
		 * day count to that date must be zero or more.
		 */
		public boolean checkProfessionalValid()
		{
			return getP2puser() != null || 
				(!getGroup_payed_time().equals("") && GroupsHelper.getDaysToDate( getGroup_payed_time() ) >= 0);
		}
		
		/**
		 * Locates the group and its parent through the company root, using the child's parent_id,
		 * and removes the first child entry with that id. Nothing changes if either lookup fails
		 * or the parent has no children, for example for the root itself.
		 */
		public void delDepartment( String depId )
		{
			GroupInfo childDep = getDepartment(depId);
			if ( childDep != null )
			{
				GroupInfo parentDep = getDepartment( childDep.getParent_id() );
				if ( parentDep != null && parentDep.getGroup_subs() != null )
				{
					for ( int i = 0; i < parentDep.getGroup_subs().size(); i++ )
					{
						if ( parentDep.getGroup_subs().get(i).getGroup_id().equals(depId) )
						{
							parentDep.getGroup_subs().remove(i);
							break;
						}
					}
				}
			}
		}
		
		public String getAnother_uid() {
			return another_uid;
		}
		
		// 获取当前机构归属的所有机构
		@JSONField( serialize = false )
		public ArrayList<GroupInfo> getBelongGroups( String curUserId )
		{
			// Starts from the company root held by GroupDataService, so the result does not depend
			// on which GroupInfo this is called on; a missing root gives an empty list.
			ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();
			GroupInfo companygroupinfo = GroupDataService.getInstance().getCompanyGroupInfo();
			if ( companygroupinfo != null )
				_getBelongGroups(companygroupinfo, curUserId, ret);
			return ret;
		}
		
		@JSONField( serialize = false )
		public ArrayList<GroupInfo> getBelongAndDownGroups( String curUserId )
		{
			ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();
			// Starts at this group with bAdd false, so membership in an ancestor of this group
			// does not count.
			_getBelongAndDownGroups( this, curUserId, ret, false );
			return ret;
		}
		
		@JSONField( serialize = false )
		public ArrayList<GroupInfo> getChildGroups()
		{
			// Returns every descendant of this group in pre-order, excluding this group itself; a
			// leaf gives an empty list.
			ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();
			if ( getGroup_subs() != null )
				for (GroupInfo group : getGroup_subs())
				{
					ArrayList<GroupInfo> list = _getChildGroups(group);
					ret.addAll(list);
				}
			return ret;
		}
		
		public String getCompleted_count() {
			if ( completed_count == null )
				return "0";
			return completed_count;
		}
		
		public String getCreated() {
			return created;
		}
		
		public String getCreator() {
			return creator;
		}
		
		public String getCreator_date() {
			return creator_date;
		}
		
		public String getCreator_group_nickname() {
			return creator_group_nickname;
		}
		
		public String getCreator_nickname() {
			return creator_nickname;
		}
		
		@JSONField (serialize = false)
		public ArrayList<GroupUser> getCurrentOrUpAdminUsers()
		{
			// Climbs parent by parent through the company root until some group has a member whose
			// role is not 0. It returns an empty list when no ancestor has one, or when a
			// parent_id is empty or not found in the tree.
			ArrayList<GroupUser> users = new ArrayList<GroupUser>();
			users = getAdminUsers();
			if ( users.isEmpty() )
			{
				GroupInfo depInfo = getDepartment(getParent_id());
				if ( depInfo != null )
					return depInfo.getCurrentOrUpAdminUsers();
			}
			return users;
		}
		
		@JSONField( serialize = false )
		public GroupInfo getDepartment( String departmentId )
		{
			// Null or empty ids return null before the tree is touched; the search itself always
			// starts at the company root, not at this group.
			if ( departmentId == null || departmentId.equals("") )
				return null;
			GroupInfo rootInfo = GroupDataService.getInstance().getCompanyGroupInfo();
			if ( rootInfo == null )
				return null;
			return _getDepartment(rootInfo, departmentId);
		}
		
		public ArrayList<String> getTo_group_ids() {
			return to_group_ids;
		}
		
		/**
		 * For a p2p group the id is derived from the peer user, for example a user id of 42 gives
		 * "p2p_42"; the stored group_id is then ignored.
		 */
		public String getGroup_id() {
			if ( p2puser != null )
				return "p2p_" + p2puser.getUser_id();
			return group_id == null ? "" : group_id;
		}
		
		public String getGroup_name() {
			if ( p2puser == null )
				return group_name == null ? "" : group_name;
			else
				return p2puser.getNickname();
		}
		
		public String getGroup_payed_time() {
			return group_payed_time == null ? "" : group_payed_time;
		}
		
		public String getGroup_pic() {
			if ( p2puser == null )
				return group_pic;
			else
				return p2puser.getAvatar();
		}

		public ArrayList<GroupInfo> getGroup_subs() {
			return group_subs;
		}
		
		/**
		 * Creates and keeps an empty list on first call, so callers can add to the result
		 * directly.
		 */
		public ArrayList<GroupUser> getGroup_users() {
			if ( group_users == null )
				group_users = new ArrayList<GroupUser>();
			return group_users;
		}
		
		public String getGroups_version() {
			return groups_version == null ? "" : groups_version;
		}
		
		public String getIs_temp() {
			return is_temp == null ? "" : is_temp;
		}
		
		public String getLast_msg_time() {
			return last_msg_time;
		}
		
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getManagerGroups( String curUserId )
		{
			// Every group returned by getBelongGroups has a non-null role for this user, which is
			// why equals can be called without a null check; only groups where that role is "2"
			// are kept.
			ArrayList<GroupInfo> manager_groups = new ArrayList<GroupInfo>();
			ArrayList<GroupInfo> belong_groups = getBelongGroups(curUserId);
			for (GroupInfo groupInfo : belong_groups) {
				if ( groupInfo.getUserRole(curUserId).equals("2") )
					manager_groups.add(groupInfo);
			}
			return manager_groups;
		}
		
		public String getMsg_count() {
			return msg_count;
		}
		
		public ArrayList<GroupChatContent> getMsg_list() {
			return msg_list;
		}
		
		@JSONField( serialize = false )
		public GroupInfo getNoDepartment()
		{
			// Checks only the direct children of the company root and returns the first whose
			// special tag is "no_group", or null.
			GroupInfo ret = null;
			GroupInfo rootInfo = GroupDataService.getInstance().getCompanyGroupInfo();
			if ( rootInfo == null || rootInfo.getGroup_subs() == null)
				return ret;
			
			for (GroupInfo groupInfo : rootInfo.getGroup_subs()) {
				if ( groupInfo.getGroup_special().equals( "no_group" ) )
					return groupInfo;
			}
			
			return ret;
		}
		
		public GroupUser getP2puser() {
			return p2puser;
		}
		
		@JSONField( serialize = false )
		public String getParentUserRole( String userId, boolean is_crm )
		{
			// Public entry for the role walk. If this group is the company root itself, only
			// is_crm decides. Otherwise the root's own role "2" returns at once; else the result
			// of the path to this group replaces the root's role when it is non-null. Example:
			// root role "1", child A role "3", target B with no role, is_crm false: B gives null,
			// A gives "3", so the result is "3".
			bIsFindDep = false;
			GroupInfo companygroupinfo = GroupDataService.getInstance().getCompanyGroupInfo();
			if ( companygroupinfo == null )
				return null;
			// Resetting bIsFindDep above matters: a stale true from an earlier call would make the
			// loop accept the first child's result.
			if ( companygroupinfo.getGroup_id().equals(getGroup_id()) )
			{
				if ( is_crm )
					return companygroupinfo.getUserRole(userId);
				else
					return null;
			}
			String role = companygroupinfo.getUserRole(userId);
			if ( role != null && role.equals("2") )
				return role;
			if ( companygroupinfo.getGroup_subs() != null )
				for ( int i = 0; i < companygroupinfo.getGroup_subs().size(); i++ )
				{
					String tmp = _getParentUserRole(companygroupinfo.getGroup_subs().get(i), userId, is_crm);
					if ( bIsFindDep )
					{
						if ( tmp != null )
							role = tmp;
						break;
					}
				}
			
			return role;
		}
		
		@JSONField( serialize = false )
		public String getParentUserRole( String userId, String groupId, boolean is_crm )
		{
			// Same walk as the two-argument overload, but rooted at the group found by
			// findGroupInfo(groupId) instead of the company root; when no group is found, it
			// returns null.
			bIsFindDep = false;
			GroupInfo rootInfo = GroupDataService.getInstance().findGroupInfo(groupId);
			String role = null;
			if ( rootInfo != null )
			{
				if ( rootInfo.getGroup_id().equals(getGroup_id()) )
				{
					if ( is_crm )
						return rootInfo.getUserRole(userId);
					else
						return null;
				}
				role = rootInfo.getUserRole(userId);
				if ( role != null && role.equals("2") )
					return role;
				if ( rootInfo.getGroup_subs() != null )
					for ( int i = 0; i < rootInfo.getGroup_subs().size(); i++ )
					{
						String tmp = _getParentUserRole(rootInfo.getGroup_subs().get(i), userId, is_crm);
						if ( bIsFindDep )
						{
							if ( tmp != null )
								role = tmp;
							break;
						}
					}
			}
			return role;
		}
		
		public String getGroup_special() {
			return group_special == null ? "" : group_special;
		}
		
		public String getParent_id() {
			return parent_id == null ? "" : parent_id;
		}
		
		public String getPerson_num() {
			// Counts the loaded member list, so the value is "0" until group_users is set.
			if ( group_users != null )
				return "" + group_users.size();
			return "0";
		}
		
		public String getSet_top() {
			return set_top == null ? "" : set_top;
		}
		
		public ArrayList<VoteList> getVote_list() {
			return vote_list;
		}
		
		public void setAnother_uid(String another_uid) {
			this.another_uid = another_uid;
		}
		
		public void setCompleted_count(String completed_count) {
			this.completed_count = completed_count;
		}
		
		public void setCreated(String created) {
			this.created = created;
		}
		
		public void setCreator(String creator) {
			this.creator = creator;
		}
		
		public void setCreator_date(String creator_date) {
			this.creator_date = creator_date;
		}
		
		public void setCreator_group_nickname(String creatorGroupNickname) {
			creator_group_nickname = creatorGroupNickname;
		}

		public void setCreator_nickname(String creator_nickname) {
			this.creator_nickname = creator_nickname;
		}
		
		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}
		
		public void setGroup_name(String group_name) {
			this.group_name = group_name;
		}
		
		public void setGroup_payed_time(String group_payed_time) {
			this.group_payed_time = group_payed_time;
		}
		
		public void setGroup_pic(String group_pic) {
			this.group_pic = group_pic;
		}
		
		public void setGroup_subs(ArrayList<GroupInfo> group_subs) {
			this.group_subs = group_subs;
		}
		
		public void setGroup_users(ArrayList<GroupUser> group_users) {
			this.group_users = group_users;
		}
		
		public void setGroups_version(String groups_version) {
			this.groups_version = groups_version;
		}
		
		public void setIs_temp(String is_temp) {
			this.is_temp = is_temp;
		}
		
		public void setLast_msg_time(String last_msg_time) {
			this.last_msg_time = last_msg_time;
		}
		
		public void setMsg_count(String msg_count) {
			this.msg_count = msg_count;
		}
		
		public void setMsg_list(ArrayList<GroupChatContent> msg_list) {
			this.msg_list = msg_list;
		}
		
		public void setP2puser(GroupUser p2puser) {
			this.p2puser = p2puser;
		}
		
		public void setGroup_special(String group_special) {
			this.group_special = group_special;
		}
		
		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public void setPerson_num(String person_num) {
			this.person_num = person_num;
		}

		public void setSet_top(String set_top) {
			this.set_top = set_top;
		}

		@JSONField( serialize = false )
		public GroupInfo getSubDepById( String groupId )
		{
			// Searches direct children only, not deeper levels, and compares with getGroup_id, so
			// p2p children match only their "p2p_" id.
			if ( group_subs != null && !group_subs.isEmpty() )
			{
				for (GroupInfo groupInfo : group_subs) {
					if ( groupInfo.getGroup_id().equals(groupId) )
						return groupInfo;
				}
			}
			return null;
		}
		
		public void setTo_group_ids(ArrayList<String> to_group_ids) {
			this.to_group_ids = to_group_ids;
		}
		
		public void setVote_list(ArrayList<VoteList> vote_list) {
			this.vote_list = vote_list;
		}
		
		@JSONField( serialize = false )
		public ArrayList<GroupInfo> getTopGroups( String userId )
		{
			// Returns the highest groups on each branch that list the user as a member. Once a
			// group matches, its children are not searched, so nested member groups are not
			// repeated. Example: user in A and A's child B, and in C: the result is [A, C].
			ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();
			if ( isUserInGroup(userId) )
			{
				ret.add(this);
				return ret;
			}
			
			if ( getGroup_subs() != null )
			{
				for (GroupInfo groupInfo : getGroup_subs())
					ret.addAll( groupInfo.getTopGroups(userId) );				
			}
			return ret;
		}
		
		public GroupUser getUser( String userId )
		{
			if ( group_users != null )
			{
				for (GroupUser user : group_users) {
					// The first member with this id wins; addGroupUser keeps ids unique, but
					// setGroup_users can supply any list.
					if ( user.getUser_id().equals(userId) )
						return user;
				}
			}
			return null;
		}
		
		@JSONField( serialize = false )
		public String getUserRole( String userId )
		{
			GroupUser user = getUser(userId);
			if ( user == null )
				return null;
			// Converts the int role to a string, so the result is never empty for a member, and
			// null always means not a direct member.
			return "" + user.getUser_role();
		}
		
		@JSONField(serialize = false)
		public ArrayList<GroupUser> getAdminUsers()
		{
			ArrayList<GroupUser> ret = new ArrayList<GroupUser>();
			
			if ( group_users != null )
			{
				for (GroupUser groupUser : group_users) {
					// Every member whose role is not 0 counts, not only those with role "2".
					if ( groupUser.getUser_role() != 0 )
						ret.add(groupUser);
				}
			}			
			return ret;
		}
		
		public boolean isCurGroupManagerOrUpGroupMem( String userId )
		{
			// True if the role walk from the root finds a role on the path above this group
			// (is_crm false, so this group's own role is not counted there), or if the user's own
			// role here is "2".
			String role = getUserRole(userId);
			return getParentUserRole(userId, false) != null ||
			(role != null && role.equals("2"));
		}
		
		public boolean isUserInGroup( String userId )
		{
			if ( group_users != null )
			{
				for (GroupUser groupUser : group_users) {
					if ( groupUser.getUser_id().equals(userId) )
						return true;
				}
			}
			return false;
		}
		
		public void removeGroupUser( String userId )
		{
			if ( group_users != null )
			{
				// Removes only the first entry with this id and stops, which is enough because
				// addGroupUser keeps one entry per id.
				for ( int i = 0; i < group_users.size(); i++ )
				{
					if ( group_users.get(i).getUser_id().equals(userId) )
					{
						group_users.remove(i);
						break;
					}
				}
			}
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(group_name);
			dest.writeString(group_id);
			dest.writeString(group_special);
			dest.writeTypedList(group_users);
		}

		public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
			@Override
			public GroupInfo createFromParcel(Parcel in) {
				GroupInfo group = new GroupInfo();
				group.setGroup_name( in.readString() );
				group.setGroup_id( in.readString() );
				group.setGroup_special( in.readString() );
				// Members are restored through GroupUser.CREATOR, so their field order must also
				// match GroupUser.writeToParcel.
				group.setGroup_users( in.createTypedArrayList(GroupUser.CREATOR) );
				return group;
			}

			@Override
			public GroupInfo[] newArray(int size) {
				return new GroupInfo[size];
			}
		};
		
		/**
		 * Orders by the upper-cased pinyin of the first name character: numeric keys first, by
		 * value; then keys that are not letters; then letters, alphabetically. Two non-letter keys
		 * compare equal. Example: "3" vs "9" gives -1, and "B" against a non-letter gives 1. p2p
		 * groups use the peer's nickname, since getGroup_name does.
		 */
		public int compareTo(GroupInfo another) {
			String chara1 = PinyinUtils.toPinyin( getGroup_name().substring(0, 1) ).toUpperCase();
			String chara2 = PinyinUtils.toPinyin( another.getGroup_name().substring(0, 1) ).toUpperCase();
			if ( GroupsHelper.isNumeric(chara1) && GroupsHelper.isNumeric(chara2) )
			{
				// Both keys passed isNumeric, so the fallback 0 is used only if parseIntOr fails
				// anyway; the a <= b test is effectively a < b because equality returns first.
				int a = GroupsHelper.parseIntOr(chara1, 0);
				int b = GroupsHelper.parseIntOr(chara2, 0);
				if ( a == b )
					return 0;
				else if ( a <= b )
					return -1;
				return 1;
			}
			else if ( GroupsHelper.isNumeric(chara1) )
				return -1;
			else if ( GroupsHelper.isNumeric(chara2) )
				return 1;
			else
			{
				// 小于 0，则 this < another
				if ( CharKind.isLetter( chara1.charAt(0) ) ||  
						CharKind.isLetter( chara2.charAt(0) ) )
				{
					if ( CharKind.isLetter( chara1.charAt(0) ) )
					{
						// 本组中是英文或者数字，但是another组中不是英文或者数字
						if ( !CharKind.isLetter( chara2.charAt(0) ) )
							return 1;
						else
							return chara1.compareTo(chara2);
					}
					else
						return -1;
				}
				else
				{
					// 都是中文
					return 0;
				}
			}
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
	}
	
	//组用户
	public static class GroupUser implements Parcelable, Serializable,
			Cloneable, Comparable<GroupUser> 
	{

		private static final long serialVersionUID = -351378824600386121L;
		
		private String user_id 					= "";			//用户id
		private String nickname  				= "";			//用户昵称
		private String nickname_en  			= "";			//用户英文昵称
		private String group_nickname  			= "";			//在组中的昵称
		private String group_nickname_en  		= "";			//在组中的英文昵称
		private String avatar 					= "";			//用户头像
		private int user_role 					= 0;			//用户角色
		private int registered 					= 0;			//是否注册
		private String group_id 				= "";			//组id
		private String created 					= "";			//加入时间
		private String statu 					= "";			//当前任务状态
		private String duration 				= "";			//指定用户参与个人任务得时间花费
		private String progress 				= "";			//指定用户参与个人任务得进度
		private String complete_templet_id 		= "";			//推是本id
		private String who_add 					= "";			//添加者
		private boolean isDisable 				= false;		//用户是否被禁用
		private boolean isSelected 				= false;		//该用户是否被选中
		private String group_hint 				= "";			//在组中的说明
		private String name_hint 				= "";			//带名字的说明
		private String phone 					= "";			//手机
		private String email 					= "";			//邮箱
		/**
		 * Starts as an empty list rather than null, which createFromParcel needs because
		 * readStringList fills the existing list in place.
		 */
		private ArrayList<String> notice_set 	= new ArrayList<String>();	//任务通知设置 
		private long tomato_time 				= 0;			//当前花费时间
		private String tuishiben_id 			= "";			//推是本id
		private String phoneno 					= "";			//电话
		private boolean isExpend 				= false;		//是否展开 
		private String approverHintStatus		= "0";			//审批人状态
		
		public GroupUser(){}
		
		@Override
		public Object clone() 
		{
			// super.clone copies every field shallowly, so the notice list is copied again so that
			// the clone's list can change without affecting this user's list; strings are
			// immutable and stay shared.
			GroupUser groupUser = null;
			try
			{ 
				groupUser = (GroupUser)super.clone();
				if ( notice_set != null )
				{
					groupUser.notice_set = (ArrayList<String>) notice_set.clone();
				}
			}
			catch (CloneNotSupportedException e)
			{
				// Cannot occur, since the class implements Cloneable, but the checked exception
				// must still be handled.
				throw new InternalError(e.toString());
			}
			return groupUser;
		}
		
		public String getApproverHintStatus() {
			if ( approverHintStatus == null )
				return "0";
			return approverHintStatus;
		}
		public String getAvatar() {
			// Prefers the avatar of the user cached under the same id in GroupDataService, falling
			// back to this object's own avatar; either way the helper appends its thumbnail
			// suffix.
			GroupUser user = GroupDataService.getInstance().getUserById( user_id );
			if ( user != null )
				return user.getRealAvatar();
			return getRealAvatar();
		}
		public String getComplete_templet_id() {
			return complete_templet_id == null ? "" : complete_templet_id;
		}
		public String getCreated() {
			return created == null ? "" : created;
		}
		public String getDuration() {
			if ( duration == null || duration.equals("") )
				return "0";
			return duration;
		}
		public String getEmail() {
			return email == null ? "" : email;
		}
		public String getGroup_hint() {
			return group_hint == null ? "" : group_hint;
		}
		public String getGroup_id() {
			return group_id == null ? "" : group_id;
		}
		public String getGroup_nickname() {
			return group_nickname == null ? "" : group_nickname;
		}
		public String getGroup_nickname_en() {
			return group_nickname_en == null ? "" : group_nickname_en;
		}
		public String getName_hint() {
			return name_hint == null ? "" : name_hint;
		}
		public String getNickname() {
			// Prefers the cached user's nickname over this copy. An empty or null nickname becomes
			// the fixed placeholder text, so compareTo always gets at least one character when the
			// placeholder is used.
			GroupUser user = GroupDataService.getInstance().getUserById( user_id );
			if ( user == null || user.getRealNickname() == null )
			{
				return nickname == null || nickname.equals("") ? "被移除用户" : nickname;
			}
			else
			{
				return user.getRealNickname();
			}
		}
		public String getNickname_en() {
			return nickname_en == null ? "" : nickname_en;
		}
		public ArrayList<String> getNotice_set() {
			return notice_set;
		}
		public String getPhone() {
			return phone == null ? "" : phone;
		}
		public String getPhoneno() {
			return phoneno == null ? "" : phoneno;
		}
		public String getProgress() {
			// A status of "5-complete" forces "100" whatever progress holds; otherwise an empty or
			// null progress reads as "0".
			if ( getStatu().equals("5-complete") )
				return "100";
			if ( progress == null || progress.equals("") )
				return "0";
			return progress;
		}
		
		public String getRealAvatar() {
			if ( avatar == null )
				return "";
			return GroupsHelper.appendThumbnailSuffix(avatar);
		}
		public String getRealNickname() {
			return nickname == null || nickname.equals("") ? "被移除用户" : nickname;
		}

		public int getRegistered() {
			return registered;
		}

		public String getStatu() {
			return statu == null ? "" : statu;
		}
		public long getTomato_time() {
			return tomato_time;
		}
		public String getTuishiben_id() {
			return tuishiben_id == null ? "" : tuishiben_id;
		}
		public String getUser_id() {
			return user_id == null ? "" : user_id;
		}
		public int getUser_role() {
			return user_role;
		}
		public String getWho_add() {
			return who_add == null ? "" : who_add;
		}
		public boolean isDisable() {
			return isDisable;
		}
		public boolean isExpend() {
			return isExpend;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setApproverHintStatus(String approverHintStatus) {
			this.approverHintStatus = approverHintStatus;
		}
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		public void setComplete_templet_id(String complete_templet_id) {
			this.complete_templet_id = complete_templet_id;
		}
		public void setCreated(String created) {
			this.created = created;
		}
		public void setDisable(boolean isDisable) {
			this.isDisable = isDisable;
		}
		public void setDuration(String duration) {
			this.duration = duration;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public void setExpend(boolean isExpend) {
			this.isExpend = isExpend;
		}
		public void setGroup_hint(String group_hint) {
			this.group_hint = group_hint;
		}
		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}
		public void setGroup_nickname(String groupNickname) {
			group_nickname = groupNickname;
		}
		public void setGroup_nickname_en(String groupNicknameEn) {
			group_nickname_en = groupNicknameEn;
		}
		public void setName_hint(String name_hint) {
			this.name_hint = name_hint;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public void setNickname_en(String nicknameEn) {
			nickname_en = nicknameEn;
		}
		public void setNotice_set(ArrayList<String> notice_set) {
			this.notice_set = notice_set;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public void setPhoneno(String phoneno) {
			this.phoneno = phoneno;
		}
		public void setProgress(String progress) {
			this.progress = progress;
		}
		public void setRegistered(int registered) {
			this.registered = registered;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public void setStatu(String statu) {
			this.statu = statu;
		}
		public void setTomato_time(long tomato_time) {
			this.tomato_time = tomato_time;
		}
		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public void setUser_role(int user_role) {
			this.user_role = user_role;
		}
		public void setWho_add(String who_add) {
			this.who_add = who_add;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order is a contract with createFromParcel below: each value must be read back
			// at the same position and with the same type. Fields such as who_add, phoneno,
			// tuishiben_id and the selection and expand flags are not written and come back with
			// their defaults.
			dest.writeString( user_id 					);
			dest.writeString( nickname  				);
			dest.writeString( nickname_en  	);
			dest.writeString( group_nickname  	);
			dest.writeString( group_nickname_en  	);
			dest.writeString( avatar 					);
			dest.writeInt( user_role 					);
			dest.writeInt( registered 					);
			dest.writeString( group_id 					);
			dest.writeString( created 					);
			dest.writeString( statu 					);
			dest.writeString( group_hint 				);
			dest.writeString( name_hint 				);
			dest.writeString( phone 					);
			dest.writeString( email 					);
			dest.writeStringList( notice_set 	);
			dest.writeLong( tomato_time                 );
			dest.writeString( duration 					);
			dest.writeString( progress 					);
			dest.writeString( complete_templet_id 		);
			dest.writeString( approverHintStatus		);
		}

		public static final Creator<GroupUser> CREATOR = new Creator<GroupUser>() {
			@Override
			public GroupUser createFromParcel(Parcel in) {
				GroupUser u = new GroupUser();
				u.setUser_id( in.readString() );
				u.setNickname( in.readString() );
				u.setNickname_en( in.readString() );
				u.setGroup_nickname( in.readString() );
				u.setGroup_nickname_en( in.readString() );
				u.setAvatar( in.readString() );
				u.setUser_role( in.readInt() );
				u.setRegistered( in.readInt() );
				u.setGroup_id( in.readString() );
				u.setCreated( in.readString() );
				u.setStatu( in.readString() );
				u.setGroup_hint( in.readString() );
				u.setName_hint( in.readString() );
				u.setPhone( in.readString() );
				u.setEmail( in.readString() );
				// Reads into the list created by the field initializer of the new instance rather
				// than through a setter, so notice_set must not start as null.
				in.readStringList( u.getNotice_set() );
				u.setTomato_time( in.readLong() );
				u.setDuration( in.readString() );
				u.setProgress( in.readString() );
				u.setComplete_templet_id( in.readString() );
				u.setApproverHintStatus( in.readString() );
				return u;
			}

			@Override
			public GroupUser[] newArray(int size) {
				return new GroupUser[size];
			}
		};

		/**
		 * Same ordering rule as GroupInfo.compareTo, applied to getNickname, which may consult the
		 * cached user: numeric first characters first, then non-letters, then letters
		 * alphabetically, with two non-letters equal.
		 */
		public int compareTo( GroupUser another ) {
			String chara1 = PinyinUtils.toPinyin( getNickname().substring(0, 1) ).toUpperCase();
			String chara2 = PinyinUtils.toPinyin( another.getNickname().substring(0, 1) ).toUpperCase();
			
			if ( GroupsHelper.isNumeric(chara1) && GroupsHelper.isNumeric(chara2) )
			{
				int a = GroupsHelper.parseIntOr(chara1, 0);
				int b = GroupsHelper.parseIntOr(chara2, 0);
				if ( a == b )
					return 0;
				else if ( a <= b )
					return -1;
				return 1;
			}
			else if ( GroupsHelper.isNumeric(chara1) )
				return -1;
			else if ( GroupsHelper.isNumeric(chara2) )
				return 1;
			else
			{
				// 小于 0，则 this < another
				if ( CharKind.isLetter( chara1.charAt(0) ) ||  
						CharKind.isLetter( chara2.charAt(0) ) )
				{
					if ( CharKind.isLetter( chara1.charAt(0) ) )
					{
						if ( !CharKind.isLetter( chara2.charAt(0) ) )
							return 1;
						else
							return chara1.compareTo(chara2);
					}
					else
						return -1;
				}
				else
				{
					// 都是中文
					return 0;
				}
			}
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
	}
}
