/*
 * Holds a list of work records, each a WorkRecordItemContent with text fields, an optional
 * location, a task summary, sale-chance info, files, comments and a list of user ids that have
 * evaluated it. The evaluation list is the only state with behaviour: addEvaluation creates it on
 * demand and appends, isEvaluate scans it for a uid, and removeEvaluation drops one match.
 * SaleChanceInfo, EvaluationContent and TaskInfoContent are static nested holders whose strings
 * all start as "".
 */
package com.jalvenix.content;

import java.util.ArrayList;
import java.util.Iterator;

public class WorkRecordListContent extends BaseContent {

   /**
    * Null until setData is called, and getData does not substitute an empty list, so callers must
    * check for null.
    */
   private ArrayList<WorkRecordItemContent> data = null;

   public ArrayList<WorkRecordItemContent> getData() {
      return data;
   }

   public void setData(ArrayList<WorkRecordItemContent> data) {
      this.data = data;
   }

   /**
    * A sale chance id and name plus a phase key/value pair, all starting as "".
    */
   public static class SaleChanceInfo {

      private String sale_chance_id = "";

      private String sale_chance_name = "";

      private String sale_phase_key = "";

      private String sale_phase_value = "";

      public String getSale_chance_id() {
         return sale_chance_id;
      }

      public String getSale_chance_name() {
         return sale_chance_name;
      }

      public String getSale_phase_key() {
         return sale_phase_key;
      }

      public String getSale_phase_value() {
         return sale_phase_value;
      }

      public void setSale_chance_id(String sale_chance_id) {
         this.sale_chance_id = sale_chance_id;
      }

      public void setSale_chance_name(String sale_chance_name) {
         this.sale_chance_name = sale_chance_name;
      }

      public void setSale_phase_key(String sale_phase_key) {
         this.sale_phase_key = sale_phase_key;
      }

      public void setSale_phase_value(String sale_phase_value) {
         this.sale_phase_value = sale_phase_value;
      }
   }

   /**
    * A uid paired with a value string, both starting as "".
    */
   public static class EvaluationContent {
      private String uid = "";
      private String value = "";

      public String getUid() {
         return uid;
      }

      public String getValue() {
         return value;
      }

      public void setUid(String uid) {
         this.uid = uid;
      }

      public void setValue(String value) {
         this.value = value;
      }
   }

   /**
    * Task summary attached to a record through task_info; all seven strings start as "".
    */
   public static class TaskInfoContent {
      /**
       * 工作执行记录id
       */
      private String task_id = "";

      /**
       * 工作执行记录内容
       */
      private String task_content = "";

      /**
       * 与该工作任务记录相关的客户ID
       */
      private String customer_id = "";

      /**
       * 工作任务所属部门（项目组）id
       */
      private String group_id = "";

      /**
       * 工作任务所属项目id
       */
      private String project_id = "";

      /**
       * 工作任务所属项目名称
       */
      private String project_title = "";

      /**
       * 工作任务执行评论
       */
      private String comment = "";

      public String getComment() {
         return comment;
      }

      public String getCustomer_id() {
         return customer_id;
      }

      public String getGroup_id() {
         return group_id;
      }

      public String getProject_id() {
         return project_id;
      }

      public String getProject_title() {
         return project_title;
      }

      public String getTask_content() {
         return task_content;
      }

      public String getTask_id() {
         return task_id;
      }

      public void setComment(String comment) {
         this.comment = comment;
      }

      public void setCustomer_id(String customer_id) {
         this.customer_id = customer_id;
      }

      public void setGroup_id(String group_id) {
         this.group_id = group_id;
      }

      public void setProject_id(String project_id) {
         this.project_id = project_id;
      }

      public void setProject_title(String project_title) {
         this.project_title = project_title;
      }

      public void setTask_content(String task_content) {
         this.task_content = task_content;
      }

      public void setTask_id(String task_id) {
         this.task_id = task_id;
      }
   }

   /**
    * The string fields start as "", while location, task_info, sale_chance_info, files, comments
    * and evaluations start as null, and their getters return null as it is.
    */
   public static class WorkRecordItemContent {
      /**
       * 工作记录ID（工作执行记录）
       */
      private String id = "";

      /**
       * 客户经理ID
       */
      private String user_id = "";

      /**
       * 操作类型
       */
      private String type = "";

      /**
       * 工作记录内容
       */
      private String content = "";

      /**
       * 客户经理的昵称
       */
      private String nickname = "";

      /**
       * 与该工作记录有关的客户ID
       */
      private String customer_id = "";

      /**
       * 与该工作记录有关的客户名称
       */
      private String customer_name = "";

      /**
       * 客户经理负责的业务范围ID
       */
      private String group_id = "";

      /**
       * 工作记录的创建时间
       */
      private String created = "";

      /**
       * 与该工作记录有关的客户当前状态
       */
      private String customer_status_str = "";

      /**
       * 工作记录创建的位置的中文描述
       */
      private String loc_name = "";

      /**
       * 工作记录创建的位置的经纬度
       */
      private ArrayList<String> location = null;

      /**
       * 任务执行内容的摘要
       */
      private TaskInfoContent task_info = null;

      /**
       * 与该工作记录有关的销售机会
       */
      private SaleChanceInfo sale_chance_info = null;

      /**
       * 工作记录的附件
       */
      private ArrayList<FileItemContent> files = null;

      /**
       * 工作执行记录评论
       */
      private ArrayList<CustomerCommentsItemContent> comments = null;

      /**
       * Kept as a string, not a number, and starts as "". It is stored separately from comments,
       * and nothing here keeps the two in step.
       */
      private String comments_count = "";

      /**
       * 已评价的用户ID列表
       */
      private ArrayList<String> evaluations = null;

      /**
       * Creates the list through setEvaluations on first use, then appends without checking for
       * duplicates, so calling addEvaluation("u1") twice leaves ["u1", "u1"]. A null uid is
       * appended as well.
       */
      public void addEvaluation(String uid) {
         if (evaluations == null) {
            setEvaluations(new ArrayList<String>());
         }
         evaluations.add(uid);

      }

      /**
       * Returns null when no comments are attached, unlike WorkPlanContent.getComments, which
       * substitutes an empty list.
       */
      public ArrayList<CustomerCommentsItemContent> getComments() {
         return comments;
      }

      public String getComments_count() {
         return comments_count;
      }

      public String getContent() {
         return content;
      }

      public String getCreated() {
         return created;
      }

      public String getCustomer_id() {
         return customer_id;
      }

      public String getCustomer_name() {
         return customer_name;
      }

      public String getCustomer_status_str() {
         // The empty string returned here is not stored, so the field stays null.
         if (customer_status_str == null) {
            return "";
         }
         return customer_status_str;
      }

      public ArrayList<String> getEvaluations() {
         return evaluations;
      }

      public ArrayList<FileItemContent> getFiles() {
         return files;
      }

      public String getGroup_id() {
         return group_id;
      }

      public String getId() {
         return id;
      }

      public String getLoc_name() {
         return loc_name;
      }

      /**
       * Returns the stored list or null; its strings are returned as they were set, and no parsing
       * to numbers happens here.
       */
      public ArrayList<String> getLocation() {
         return location;
      }

      public String getNickname() {
         // Unlike getCustomer_status_str, this stores "" back into the field, so the field is
         // non-null after the first read.
         if (nickname == null) {
            nickname = "";
         }
         return nickname;
      }

      public SaleChanceInfo getSale_chance_info() {
         return sale_chance_info;
      }

      public TaskInfoContent getTask_info() {
         return task_info;
      }

      public String getType() {
         return type;
      }

      public String getUser_id() {
         return user_id;
      }

      /**
       * Linear scan comparing each stored uid with equals, so the match is by string content. It
       * returns false when the list is null, empty or holds no equal entry. For ["u1", "u2"],
       * isEvaluate("u2") is true after two steps and isEvaluate("u3") is false.
       */
      public boolean isEvaluate(String uid) {

         if (evaluations != null) {
            Iterator<String> iterator = evaluations.iterator();
            while (iterator.hasNext()) {
               // Calls equals on the stored entry, not on uid, so passing null as uid just yields
               // false for non-null entries.
               if (iterator.next().equals(uid)) {
                  return true;
               }
            }
         }
         return false;
      }

      /**
       * ArrayList.remove(Object) drops only the first equal entry. After two addEvaluation("u1")
       * calls, one removeEvaluation("u1") leaves ["u1"], and isEvaluate("u1") stays true. Does
       * nothing when the list is null.
       */
      public void removeEvaluation(String uid) {
         if (evaluations != null) {
            evaluations.remove(uid);

         }

      }

      public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
         this.comments = comments;
      }

      public void setComments_count(String comments_count) {
         this.comments_count = comments_count;
      }

      public void setContent(String content) {
         this.content = content;
      }

      public void setCreated(String created) {
         this.created = created;
      }

      public void setCustomer_id(String customer_id) {
         this.customer_id = customer_id;
      }

      public void setCustomer_name(String customer_name) {
         this.customer_name = customer_name;
      }

      public void setCustomer_status_str(String customer_status_str) {
         this.customer_status_str = customer_status_str;
      }

      /**
       * Replaces the list outright; addEvaluation also goes through here to create it.
       */
      public void setEvaluations(ArrayList<String> evaluations) {
         this.evaluations = evaluations;
      }

      public void setFiles(ArrayList<FileItemContent> files) {
         this.files = files;
      }

      public void setGroup_id(String group_id) {
         this.group_id = group_id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public void setLoc_name(String loc_name) {
         this.loc_name = loc_name;
      }

      public void setLocation(ArrayList<String> location) {
         this.location = location;
      }

      public void setNickname(String nickname) {
         this.nickname = nickname;
      }

      public void setSale_chance_info(SaleChanceInfo sale_chance_info) {
         this.sale_chance_info = sale_chance_info;
      }

      public void setTask_info(TaskInfoContent task_info) {
         this.task_info = task_info;
      }

      public void setType(String type) {
         this.type = type;
      }

      public void setUser_id(String user_id) {
         this.user_id = user_id;
      }
   }
}
