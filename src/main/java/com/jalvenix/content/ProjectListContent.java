/*
 * Holds a response with two lists of project items, data and favs. Each item keeps its fields as
 * strings. Several getters turn null or empty into "" or "0". An item can be written to and
 * rebuilt from a Parcel in a fixed field order, or deep-copied through Java serialization. Edit,
 * delete and visibility checks combine the creator id, the owner, member and follower id lists,
 * the current user from UserSession, and department roles from GroupDataService. Two comparators
 * order items in descending order of GroupsHelper.getSecondsUntil, applied to the fav time or the
 * created time.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.service.GroupDataService;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

public class ProjectListContent extends BaseContent implements Serializable{
	
	private static final long serialVersionUID = 2640353110889766758L;
	/**
	 * Both lists stay null until set, and the getters hand back the same list objects, so callers
	 * that sort or edit them change this response's contents.
	 */
	private ArrayList<ProjectItemContent> data = null;
	private ArrayList<ProjectItemContent> favs= null;
	
	public ArrayList<ProjectItemContent> getData() 
	{
		return data;
	}

	public ArrayList<ProjectItemContent> getFavs() 
	{
		return favs;
	}

	public void setData(ArrayList<ProjectItemContent> data) 
	{
		this.data = data;
	}

	public void setFavs(ArrayList<ProjectItemContent> favs) 
	{
		this.favs = favs;
	}
	/**
	 * Every field is a String even when it holds a number, flag or date; several getters replace
	 * null or empty with a default, so callers should read through them rather than the fields.
	 */
	public static class ProjectItemContent implements Serializable, Parcelable
	{
		private static final long serialVersionUID = -8393172334650863853L;
		private String id = "";
		private String content = "";
		private String from_group_id = "";
		private String from_group_name = "";
		private String is_archive= "";
		private String title= "";
		private String is_fav= "";
		private String user_id= "";
		private String nickname= "";
		private String created= "";
		private String total_count= "";
		private String complete_count= "";
		private String fav_created= "";
		private String date_start= "";
		private String date_end= "";
		private String total_time= "";
		/**
		 * Unlike the fields above, file_count starts as null; getFile_count maps that to an empty
		 * string.
		 */
		private String file_count;
		
		/**
		 * table_apps, comments and file_count are not written by writeToParcel, so an item rebuilt
		 * by CREATOR has them null; deepClone copies them along with the rest.
		 */
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps = null;
		private String progress = "";
		private String is_crossdep = "";
		/**
		 * The three uid lists and ext_info start as empty lists, which createFromParcel relies on
		 * when it reads string lists into the existing lists.
		 */
		private ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();
		private ArrayList<String> member_uids = new ArrayList<String>();
		private ArrayList<String> owner_uids = new ArrayList<String>();
		private ArrayList<String> follower_uids = new ArrayList<String>();
		private ArrayList<CustomerCommentsItemContent> comments = null;
		/**
		 * Items with no fav_created score 0; others score GroupsHelper.getSecondsUntil of that
		 * value, which ProjectCompartor sorts in descending order, so a 0 item lands after every
		 * item with a positive score.
		 */
		private int getSortValue(boolean am)
		{
			if(getFav_created().equals(""))
				return 0;
			return GroupsHelper.getSecondsUntil(getFav_created());
		}
		public String getId() {
			return id;
		}
		public String getContent() {
			return content==null?"":content;
		}
		public String getFrom_group_name() {
			return from_group_name;
		}
		public String getIs_archive() {
			return is_archive==null?"":is_archive;
		}
		public String getTitle() {
			return title;
		}
		public String getIs_fav() {
			return is_fav==null?"":is_fav;
		}
		public String getUser_id() {
			return user_id;
		}
		public String getNickname() {
			return nickname;
		}
		public String getCreated() {
			return created;
		}
		public String getTotal_count() {
			// Counts, total time and progress read as "0" when missing so they can go straight to
			// parseIntOr; dates and flags read as empty text instead.
			return (total_count==null||total_count.equals(""))?"0":total_count;
		}
		public String getComplete_count() {
			return (complete_count==null||complete_count.equals(""))?"0":complete_count;
		}
		public String getFav_created() {
			return fav_created==null?"":fav_created;
		}
		public String getDate_start() {
			return date_start==null?"":date_start;
		}
		public String getDate_end() {
			return (date_end==null||date_end.equals(""))?"":date_end;
		}
		public String getTotal_time() {
			return (total_time==null||total_time.equals(""))?"0":total_time;
		}
		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getTable_apps() {
			return table_apps;
		}
		public void setId(String id) {
			this.id = id;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public void setFrom_group_name(String from_group_name) {
			this.from_group_name = from_group_name;
		}
		public void setIs_archive(String is_archive) {
			this.is_archive = is_archive;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setIs_fav(String is_fav) {
			this.is_fav = is_fav;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public void setCreated(String created) {
			this.created = created;
		}
		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}
		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}
		public void setFav_created(String fav_created) {
			this.fav_created = fav_created;
		}
		public void setDate_start(String date_start) {
			this.date_start = date_start;
		}
		public void setDate_end(String date_end) {
			this.date_end = date_end;
		}
		public void setTotal_time(String total_time) {
			this.total_time = total_time;
		}
		public void setTable_apps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps) {
			this.table_apps = table_apps;
		}
		public String getFrom_group_id() {
			return from_group_id==null?"":from_group_id;
		}
		public void setFrom_group_id(String from_group_id) {
			this.from_group_id = from_group_id;
		}
		/**
		 * 0 means the parceled content carries no special objects such as file descriptors.
		 */
		@Override
		public int describeContents() 
		{
			return 0;
		}
		/**
		 * This write order is the wire format: 18 strings, then the member, owner and follower uid
		 * lists, then ext_info as an array; createFromParcel must read in exactly this order or
		 * each value shifts into the next field.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeString(id);
	        dest.writeString(content);
	        dest.writeString(from_group_id);
	        dest.writeString(from_group_name);
	        dest.writeString(is_archive);
	        dest.writeString(title);
	        dest.writeString(is_fav);
	        dest.writeString(user_id);
	        dest.writeString(nickname);
	        dest.writeString(created);
	        dest.writeString(total_count);
	        dest.writeString(complete_count);
	        dest.writeString(fav_created);
	        dest.writeString(date_start);
	        dest.writeString(date_end);
	        dest.writeString(total_time);
	        dest.writeString(progress);
	        dest.writeString(is_crossdep);
	        dest.writeStringList(member_uids);
	        dest.writeStringList(owner_uids);
	        dest.writeStringList(follower_uids);
	        // ext_info goes out as an Object array and comes back through readArrayList, so its
	        // elements must be values Parcel.writeValue can write.
	        dest.writeArray(ext_info.toArray());
		}
		public static final Parcelable.Creator<ProjectItemContent> CREATOR = new Creator<ProjectItemContent>(){

			@Override
			public ProjectItemContent createFromParcel(Parcel source) 
			{
				// Setters take what is read as-is, so a null string written out comes back null
				// and is covered only by the getters that default it.
				ProjectItemContent hWork = new ProjectItemContent();  
	  
	            hWork.setId(source.readString()); 
	            hWork.setContent(source.readString());
	            hWork.setFrom_group_id(source.readString());
	            hWork.setFrom_group_name(source.readString());
	            hWork.setIs_archive(source.readString());
	            hWork.setTitle(source.readString());
	            hWork.setIs_fav(source.readString());
	            hWork.setUser_id(source.readString());
	            hWork.setNickname(source.readString());
	            hWork.setCreated(source.readString());
	            hWork.setTotal_count(source.readString());
	            hWork.setComplete_count(source.readString());
	            hWork.setFav_created(source.readString()); 
	            hWork.setDate_start(source.readString());
	            hWork.setDate_end(source.readString());
	            hWork.setTotal_time(source.readString());
	            hWork.setProgress(source.readString());
	            hWork.setIs_crossdep(source.readString());
	            
	            // readStringList fills the lists the new item already holds, replacing their
	            // contents, rather than assigning new lists.
	            source.readStringList(hWork.getMember_uids());
	            source.readStringList(hWork.getOwner_uids());
	            source.readStringList(hWork.getFollower_uids());
	            
	            // The ShenpiCustomItemContent class loader is passed so elements can be
	            // re-created; the raw list is stored without element type checks.
	            ArrayList as = source.readArrayList(ShenpiCustomItemContent.class.getClassLoader());
				hWork.setExt_info(as);
	            return hWork;
			}

			@Override
			public ProjectItemContent[] newArray(int size) 
			{
				return new ProjectItemContent[size];
			}
		};
		public String getProgress() 
		{
			return (progress==null||progress.equals(""))?"0":progress;
		}
		public void setProgress(String progress) 
		{
			this.progress = progress;
		}
		/**
		 * A project with no source group whose is_crossdep is not exactly "true" counts as
		 * private; other text such as "1" is treated as not cross-department.
		 */
		public boolean checkIsPrivateProject()
		{
			if(getFrom_group_id().equals("")&&!getIs_crossdep().equals("true"))
				return true;
			return false;
		}
		/**
		 * Cross-department projects allow only the creator or an owner. Group projects allow the
		 * creator, or else anyone with a parent role or role "2" in the source department, or an
		 * owner; a missing user or department denies. Private projects fall through to true for
		 * everyone, even with no logged-in user.
		 */
		public boolean checkEditRight()
		{
			UserProfile mUserProfile = UserSession.getCurrentUser();
			if(this.getIs_crossdep().equals("true"))
			{
				if(mUserProfile!=null&&(this.getUser_id().equals(mUserProfile.getId())||this.isOwner(mUserProfile.getId())))
					return true;
				return false;
			}
			else  if(!this.getFrom_group_id().equals(""))
			{
				if(mUserProfile==null)
					return false;
				// The body always returns, so this loop acts as a single if: it runs only when the
				// current user is not the creator, and a creator goes straight to true.
				while(!this.getUser_id().equals(mUserProfile.getId()))
				{
					GroupInfoContent.GroupInfo mGroupInfo = GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(this.getFrom_group_id());
					if(mGroupInfo==null)
						return false;
					boolean yes = false;
					String role = mGroupInfo.getParentUserRole(mUserProfile.getId(), false);
					String role2 = mGroupInfo.getUserRole(mUserProfile.getId());
					// Example: role null, role2 "1" and not an owner gives false; role2 "2" alone
					// gives true.
					if(role!=null||(role2!=null&&role2.equals("2")))
					{
						yes = true;
					}
					if(isOwner(mUserProfile.getId()))
						yes = true;
					
					return yes;
				}
				return true;
			}
			return true;
		}
		public String getIs_crossdep() 
		{
			return (is_crossdep==null)?"":is_crossdep;
		}
		/**
		 * isMember, isOwner and isFollower scan their list with equals; a null list gives false.
		 */
		public boolean isMember(String uid) 
		{
			if(this.member_uids!=null)
			{
				for(String t:this.member_uids)
				{
					if(t.equals(uid))
						return true;
				}
			}
			return false;
		}
		public boolean isOwner(String uid)
		{
			if(this.owner_uids!=null)
			{
				for(String t:this.owner_uids)
				{
					if(t.equals(uid))
						return true;
				}
			}
			return false;
		}
		public boolean isFollower(String uid) 
		{
			if(this.follower_uids!=null)
			{
				for(String t:this.follower_uids)
				{
					if(t.equals(uid))
						return true;
				}
			}
			return false;
		}
		public ArrayList<ShenpiCustomItemContent> getExt_info() 
		{
			return ext_info;
		}
		public ArrayList<String> getMember_uids() 
		{
			return member_uids;
		}
		public ArrayList<String> getOwner_uids() 
		{
			return owner_uids;
		}
		public ArrayList<String> getFollower_uids() 
		{
			return follower_uids;
		}
		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) 
		{
			this.ext_info = ext_info;
		}
		public void setIs_crossdep(String is_crossdep) 
		{
			this.is_crossdep = is_crossdep;
		}
		public void setMember_uids(ArrayList<String> member_uids) 
		{
			this.member_uids = member_uids;
		}
		public void setOwner_uids(ArrayList<String> owner_uids) 
		{
			this.owner_uids = owner_uids;
		}
		public void setFollower_uids(ArrayList<String> follower_uids) 
		{
			this.follower_uids = follower_uids;
		}
		/**
		 * Example: total "10" and complete "4" gives "6"; complete above total, such as 5 and 7,
		 * would be -2 and is clamped to "0".
		 */
		public String getDoingCount() 
		{
			int tc = GroupsHelper.parseIntOr(this.getTotal_count(), 0);
			int cc = GroupsHelper.parseIntOr(this.getComplete_count(), 0);
			int liveCount = tc-cc;
			if(liveCount>=0)
				return liveCount+"";
			return "0";
		}
		/**
		 * Shows at most the first three owner nicknames, with ids unknown to GroupDataService
		 * shown as a fixed placeholder. With five owners, entries 0, 1 and 2 are joined by commas,
		 * the loop breaks at 3, and the longer suffix marks the rest. No owners gives an empty
		 * string.
		 */
		public String getOwnerString()
		{
			String ownersStr = "";
			if(owner_uids!=null&&owner_uids.size()!=0)
			{
				for(int i=0;i<owner_uids.size();i++)
				{
					if(i>2)
						break;
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(owner_uids.get(i));
					if(user!=null)
						ownersStr += user.getNickname();
					else
						ownersStr += "已删除用户";
					// No comma after the last owner or after the third, since the third is the
					// last one printed.
					if(i!=owner_uids.size()-1&&i!=2)
						ownersStr += ",";
				}
				if(owner_uids.size()>3)
				{
					ownersStr += "等负责";
				}else
				{
					ownersStr += "负责";
				}
			}
			return ownersStr;
		}
		/**
		 * Same rules as getOwnerString, but with a fixed label prefix, which is all that comes
		 * back when there are no owners; the extra suffix is added only when there are more than
		 * three owners.
		 */
		public String getProjectOwnerString()
		{
			String ownersStr = "负责人:";
			if(owner_uids!=null&&owner_uids.size()!=0)
			{
				for(int i=0;i<owner_uids.size();i++)
				{
					if(i>2)
						break;
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(owner_uids.get(i));
					if(user!=null)
						ownersStr += user.getNickname();
					else
						ownersStr += "已删除用户";
					if(i!=owner_uids.size()-1&&i!=2)
						ownersStr += ",";
				}
				if(owner_uids.size()>3)
				{
					ownersStr += "等";
				}
			}
			return ownersStr;
		}
		/**
		 * Order matters: archived wins over any dates, not-started is checked before overdue, and
		 * an unparseable date or any other exception leaves the in-progress text.
		 */
		public String getProjectStatusText()
		{
			if(getIs_archive().equals("1"))
				return "已归档";

			DateTime nowDateTime = DateTime.now(TimeZone.getDefault());
			try
			{
				DateTime startDateTime = null;
				DateTime endDateTime = null;
				if(!getDate_start().equals(""))
					startDateTime = new DateTime(getDate_start());
				if(!getDate_end().equals(""))
					endDateTime = new DateTime(getDate_end());
				if(startDateTime!=null)
				{
					// numDaysFrom is negative when now is before the start day; a start of
					// tomorrow gives -1 and the not-started text.
					if(startDateTime.numDaysFrom(nowDateTime)<0)
						return "未开始";
				}
				if(endDateTime!=null)
				{
					// Positive means today is past the end day; the project then reads as complete
					// only if it has tasks and all are done, so 4 of 4 is complete while 3 of 4 or
					// 0 of 0 reads as overdue.
					if(endDateTime.numDaysFrom(nowDateTime)>0)
					{
						int tc = GroupsHelper.parseIntOr(this.getTotal_count(), 0);
						int cc = GroupsHelper.parseIntOr(this.getComplete_count(), 0);
						if(tc!=0&&tc==cc)
							return "已完成";
						return "延期";
					}
				}
			}catch(Exception e)
			{
			}
			return "进行中";
		}
		/**
		 * Only cross-department projects can pass this check; the creator and anyone in the
		 * member, owner or follower list see them, and an empty uid never does.
		 */
		public boolean isVisibleCrossProject(String uid)
		{
			if(uid.equals(""))
				return false;
			if(this.getIs_crossdep().equals("true"))
			{
				if(uid.equals(this.getUser_id()))
					return true;
				if(this.isMember(uid)||this.isOwner(uid)||this.isFollower(uid))
					return true;
				return false;
			}
			
			return false;
		}
		/**
		 * Stricter than checkEditRight: cross-department and private projects allow only the
		 * creator, and in group projects owner status does not help, only being the creator or
		 * passing the department role test.
		 */
		public boolean checkDeleteRight()
		{
			boolean yes = false;
			UserProfile mUserProfile = UserSession.getCurrentUser();
			if(this.getIs_crossdep().equals("true")||this.getFrom_group_id().equals(""))
			{
				if(mUserProfile!=null&&this.getUser_id().equals(mUserProfile.getId()))
					yes = true;
			}else
			{
				if(mUserProfile==null)
					return false;
				if(this.getUser_id().equals(mUserProfile.getId()))
					return true;
				GroupInfoContent.GroupInfo mGroupInfo = GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(this.getFrom_group_id());
				if(mGroupInfo==null)
					return false;
				String role = mGroupInfo.getParentUserRole(mUserProfile.getId(), false);
				String role2 = mGroupInfo.getUserRole(mUserProfile.getId());
				if(role!=null||(role2!=null&&role2.equals("2")))
				{
					yes = true;
				}
			}
			return yes;
		}
		public ArrayList<CustomerCommentsItemContent> getComments()
		{
			return comments;
		}
		public void setComments(ArrayList<CustomerCommentsItemContent> comments) 
		{
			this.comments = comments;
		}
		/**
		 * True when each user's id is among the owners or members; a null or empty list gives
		 * true.
		 */
		public boolean checkAllInOwners(ArrayList<GroupInfoContent.GroupUser> lst)
		{
			ArrayList<String> owners = this.getJobOwners();
			if(lst!=null)
			{
				for(GroupInfoContent.GroupUser gu:lst)
				{
					if(!owners.contains(gu.getUser_id()))
						return false;
				}
			}
			return true;
		}
		/**
		 * Builds a new list of the owners in order, then the members not already present;
		 * duplicates already inside owner_uids are kept. Example: owners [a, b] and members [b, c]
		 * give [a, b, c].
		 */
		public ArrayList<String> getJobOwners() 
		{
			ArrayList<String> owners = new ArrayList<String>();
			if(owner_uids!=null)
				owners.addAll(owner_uids);
			if(member_uids!=null)
			{
				for(String s:member_uids)
				{
					if(!owners.contains(s))
						owners.add(s);
				}
			}
			return owners;
		}
		public String getFile_count() 
		{
			return file_count==null?"":file_count;
		}
		public void setFile_count(String file_count)
		{
			this.file_count = file_count;
		}
		/**
		 * Copies the whole item through Java serialization, including fields the Parcel format
		 * leaves out; if any reachable object is not serializable or the stream fails, the trace
		 * is printed and null comes back, so callers must check before casting.
		 */
		public Object deepClone()
		{
			try {
				//写入字节流
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(this);

				//分配内存，写入原始数据
				ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
				ObjectInputStream ois = new ObjectInputStream(bis);

				//返回生成的新对象
				return ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}
	/**
	 * Orders by getSortValue in descending order; equal values compare as 0, so a stable sort
	 * keeps their input order.
	 */
	public static class ProjectCompartor implements Comparator<ProjectItemContent>
	{
		private boolean mSortFav = false;
		public ProjectCompartor(boolean sortfav)
		{
			mSortFav = sortfav;
		}
		@Override
		public int compare(ProjectItemContent object1,
				ProjectItemContent object2) 
		{
			
			int value1 = object1.getSortValue(mSortFav);
			int value2 = object2.getSortValue(mSortFav);
			if(value1==value2)
				return 0;
			else if(value1>value2)
				return -1;
			else
				return 1;
		}
		
	}
	/**
	 * Same descending order as ProjectCompartor, but on GroupsHelper.getSecondsUntil of created,
	 * whether or not the item is a favourite.
	 */
	public static class ProjectCreateCompartor implements Comparator<ProjectItemContent>
	{

		@Override
		public int compare(ProjectItemContent object1,
				ProjectItemContent object2) 
		{
			
			int value1 = GroupsHelper.getSecondsUntil(object1.getCreated());
			int value2 = GroupsHelper.getSecondsUntil(object2.getCreated());
			if(value1==value2)
				return 0;
			else if(value1>value2)
				return -1;
			else
				return 1;
		}
		
	}
}
