/*
 * Holds one work plan: identity and text fields, id lists, comments and files, an optional time
 * range, a list of actions, and nested sub-plans in plan_subs that form a tree. getChildGroups
 * walks that tree depth-first and returns every descendant. The getters decide how missing values
 * appear: some return a fresh empty list without storing it, some create and store one, and the
 * task counts fall back to "0". PlanAction and PlanTime are static nested Serializable holders for
 * the actions and the time range.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkPlanContent extends BaseContent implements Serializable {

   /**
    * These fields have package access, so other classes in com.jalvenix.content can reach them
    * without going through the accessors and so bypass the null handling in the getters.
    */
   String id = "";
   String user_id = "";
   String nickname = "";
   String plan_name = "";
   String desc = "";
   String status = "";
   String status_str = "";
   String summary = "";
   /**
    * From here on the fields start as null, and several getters below substitute a default when
    * they are.
    */
   String parent_id;
   String task_count;
   String task_complete_count;
   String created;
   ArrayList<String> file_ids;
   ArrayList<String> follower_uids;
   ArrayList<String> owner_uids;
   ArrayList<String> member_uids;
   ArrayList<String> group_ids;
   private ArrayList<CustomerCommentsItemContent> comments = null;
   ArrayList<FileItemContent> files;
   ArrayList<WorkPlanContent> plan_subs;
   ArrayList<String> parent_ids;
   PlanTime time;
   ArrayList<PlanAction> actions;

   /**
    * Adds data itself, then each sub-plan's subtree in list order, giving a pre-order list that
    * includes its argument: for B whose only sub-plan is D, the result is [B, D]. Because
    * getPlan_subs never returns null, the null check always passes and an absent list simply skips
    * the loop.
    */
   @JSONField(serialize = false)
   private ArrayList<WorkPlanContent> _getChildGroups(WorkPlanContent data) {
      ArrayList<WorkPlanContent> groups = new ArrayList<>();
      groups.add(data);
      if (data.getPlan_subs() != null) {
         for (WorkPlanContent meeting_room : data.getPlan_subs()) {
            ArrayList<WorkPlanContent> childGroups = _getChildGroups(meeting_room);
            groups.addAll(childGroups);
         }
      }
      return groups;
   }

   public ArrayList<PlanAction> getActions() {
      return actions;
   }

   /**
    * Unlike _getChildGroups, this leaves the plan itself out: for A with sub-plans B (which has
    * sub-plan D) and C, it returns [B, D, C]. The annotation keeps this computed list out of
    * serialized JSON, so it is not written as a childGroups property.
    */
   @JSONField(serialize = false)
   public ArrayList<WorkPlanContent> getChildGroups() {
      ArrayList<WorkPlanContent> groups = new ArrayList<>();
      if (getPlan_subs() != null) {
         for (WorkPlanContent meeting_room : getPlan_subs()) {
            ArrayList<WorkPlanContent> childGroups = _getChildGroups(meeting_room);
            groups.addAll(childGroups);
         }
      }
      return groups;
   }

   public ArrayList<CustomerCommentsItemContent> getComments() {
      // Returns an unstored empty list when unset, so adding to the result changes nothing here;
      // call setComments to attach a list.
      if (comments == null) {
         return new ArrayList<>();
      }
      return comments;
   }

   public String getCreated() {
      return created;
   }

   public String getDesc() {
      return desc;
   }

   public ArrayList<String> getFile_ids() {
      // Same pattern as getComments: the empty list is not kept.
      if (file_ids == null) {
         return new ArrayList<>();
      }
      return file_ids;
   }

   public ArrayList<FileItemContent> getFiles() {
      return files;
   }

   public ArrayList<String> getFollower_uids() {
      // Unlike getFile_ids, this stores the new list, so items added through the returned list
      // stay on this plan.
      if (follower_uids == null) {
         follower_uids = new ArrayList<String>();
      }
      return follower_uids;
   }

   public ArrayList<String> getGroup_ids() {
      if (group_ids == null) {
         return new ArrayList<>();
      }
      return group_ids;
   }

   public String getId() {
      return id;
   }

   public ArrayList<String> getMember_uids() {
      if (member_uids == null) {
         member_uids = new ArrayList<String>();
      }
      return member_uids;
   }

   public String getNickname() {
      return nickname;
   }

   public ArrayList<String> getOwner_uids() {
      if (owner_uids == null) {
         owner_uids = new ArrayList<String>();
      }
      return owner_uids;
   }

   public String getParent_id() {
      return parent_id;
   }

   public ArrayList<String> getParent_ids() {
      if (parent_ids == null) {
         parent_ids = new ArrayList<String>();
      }
      return parent_ids;
   }

   public String getPlan_name() {
      return plan_name;
   }

   public ArrayList<WorkPlanContent> getPlan_subs() {
      // The empty list is not stored, so getChildGroups can iterate without a null check, but
      // sub-plans cannot be added through the returned list.
      if (plan_subs == null) {
         return new ArrayList<>();
      }
      return plan_subs;
   }

   public String getStatus() {
      return status;
   }

   public String getStatus_str() {
      return status_str;
   }

   public String getSummary() {
      return summary;
   }

   public String getTask_complete_count() {
      // A null count reads as "0"; any other text, including "", is returned as it is.
      if (task_complete_count == null) {
         return "0";
      }
      return task_complete_count;
   }

   public String getTask_count() {
      if (task_count == null) {
         return "0";
      }
      return task_count;
   }

   public PlanTime getTime() {
      // Creates and stores an empty PlanTime on first read, so later setters called on the
      // returned object change this plan's time.
      if (time == null) {
         time = new PlanTime();
      }
      return time;
   }

   public String getUser_id() {
      return user_id;
   }

   public void setActions(ArrayList<PlanAction> actions) {
      this.actions = actions;
   }

   public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
      this.comments = comments;
   }

   public void setCreated(String created) {
      this.created = created;
   }

   public void setDesc(String desc) {
      this.desc = desc;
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

   public void setGroup_ids(ArrayList<String> group_ids) {
      this.group_ids = group_ids;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setMember_uids(ArrayList<String> member_uids) {
      this.member_uids = member_uids;
   }

   public void setNickname(String nickname) {
      this.nickname = nickname;
   }

   public void setOwner_uids(ArrayList<String> owner_uids) {
      this.owner_uids = owner_uids;
   }

   public void setParent_id(String parent_id) {
      this.parent_id = parent_id;
   }

   public void setParent_ids(ArrayList<String> parent_ids) {
      this.parent_ids = parent_ids;
   }

   public void setPlan_name(String plan_name) {
      this.plan_name = plan_name;
   }

   public void setPlan_subs(ArrayList<WorkPlanContent> plan_subs) {
      this.plan_subs = plan_subs;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   public void setStatus_str(String status_str) {
      this.status_str = status_str;
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }

   public void setTask_complete_count(String task_complete_count) {
      this.task_complete_count = task_complete_count;
   }

   public void setTask_count(String task_count) {
      this.task_count = task_count;
   }

   public void setTime(PlanTime time) {
      this.time = time;
   }

   public void setUser_id(String user_id) {
      this.user_id = user_id;
   }

   /**
    * One action entry; status starts as "0" and remark as "", while content and time stay null
    * until set.
    */
   public static class PlanAction implements Serializable {

      String content;
      String time;
      String status = "0";
      String remark = "";

      public String getContent() {
         return content;
      }

      public String getRemark() {
         return remark;
      }

      public String getStatus() {
         return status;
      }

      public String getTime() {
         return time;
      }

      public void setContent(String content) {
         this.content = content;
      }

      public void setRemark(String remark) {
         this.remark = remark;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public void setTime(String time) {
         this.time = time;
      }
   }

   /**
    * A time range whose date_start and date_end start as "", while type and show stay null until
    * set.
    */
   public static class PlanTime implements Serializable {

      String type;
      String date_start = "";
      String date_end = "";
      String show;

      public String getDate_end() {
         return date_end;
      }

      public String getDate_start() {
         return date_start;
      }

      public String getShow() {
         return show;
      }

      public String getType() {
         // Only null falls back to "week"; an empty string set through setType is returned
         // unchanged.
         if (type == null) {
            return "week";
         }
         return type;
      }

      public void setDate_end(String date_end) {
         this.date_end = date_end;
      }

      public void setDate_start(String date_start) {
         this.date_start = date_start;
      }

      public void setShow(String show) {
         this.show = show;
      }

      public void setType(String type) {
         this.type = type;
      }
   }
}
