/*
 * Response model extending BaseContent whose data holds a log detail record: identity strings, a
 * date and content text, a follower list, an evaluations list of user ids, comments, project
 * status rows and a list of log items. isEvaluate answers whether a given id appears in the
 * evaluations list. Every list except followers starts null, so callers check before iterating,
 * while most string fields default to empty.
 */
package com.jalvenix.content;

import com.jalvenix.content.WorkRecordListContent.SaleChanceInfo;
import com.jalvenix.content.WorkRecordListContent.TaskInfoContent;

import java.util.ArrayList;

public class UserLogDetailContent extends BaseContent {
    /**
     * Null until setData is called, unlike the defaulted fields inside the nested types.
     */
    private UserLogDetailWrapper data = null;

    public UserLogDetailWrapper getData() {
        return data;
    }

    public void setData(UserLogDetailWrapper data) {
        this.data = data;
    }

    public static class UserLogDetailWrapper{

        /**
         * Null by default; setComments stores the caller's list reference, so later changes to
         * that list show through getComments.
         */
        private ArrayList<CustomerCommentsItemContent> comments = null;

        /**
         * Holds the ids compared by isEvaluate; null here makes isEvaluate return false rather
         * than throw.
         */
        private  ArrayList<String> evaluations = null;

        public ArrayList<CustomerCommentsItemContent> getComments() {
            return comments;
        }

        public String getContent() {
            return content;
        }

        public String getDate() {
            return date;
        }

        public  ArrayList<String> getEvaluations() {
            return evaluations;
        }

        public ArrayList<String> getFollowers() {
            return followers;
        }

        public String getGroup_id() {
            return group_id;
        }

        public String getNickname() {
            return nickname;
        }

        public ArrayList<ProjectStatusContent> getProject_info() {
            return project_info;
        }

        public String getUser_id() {
            return user_id;
        }

        public ArrayList<LogItemContent> getWr_list() {
            return wr_list;
        }

        public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
            this.comments = comments;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setDate(String date) {
            this.date = date;
        }

        /**
         * wr_sum is a plain stored string and is not computed from wr_list here.
         */
        public String getWr_sum() {
            return wr_sum;
        }

        public void setWr_sum(String wr_sum) {
            this.wr_sum = wr_sum;
        }

        public void setEvaluations( ArrayList<String> evaluations) {
            this.evaluations = evaluations;
        }

        public void setFollowers(ArrayList<String> followers) {
            this.followers = followers;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setProject_info(ArrayList<ProjectStatusContent> project_info) {
            this.project_info = project_info;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setWr_list(ArrayList<LogItemContent> wr_list) {
            this.wr_list = wr_list;
        }

        /**
         * Linear scan of evaluations that returns true on the first entry equal to the argument,
         * so duplicates are harmless; a null list or no match gives false. The parameter shadows
         * the field user_id, so the comparison uses the argument, not this wrapper's own user id.
         * For example, with evaluations ["12","34"], isEvaluate("34") matches on the second pass
         * and returns true, while isEvaluate("56") returns false.
         */
        public boolean isEvaluate(String user_id){
            if(evaluations!=null){
                for(String userid:evaluations){
                    // Calls equals on the list entry, so entries must be non-null; a null argument
                    // simply never matches.
                    if(userid.equals(user_id)){
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Fields sit below the methods; nickname has no initializer and stays null until set,
         * unlike the empty-string defaults around it.
         */
        private  String nickname;

        private String user_id = "";

        private String group_id = "";

        private String date = "";

        private String content = "";

        private String wr_sum = "";

        /**
         * The only list that starts empty rather than null, so getFollowers can be iterated
         * without a null check unless setFollowers(null) was called.
         */
        private ArrayList<String> followers = new ArrayList<String>();

        /**
         * Both stay null until set; a response without them leaves getProject_info and getWr_list
         * returning null.
         */
        private ArrayList<ProjectStatusContent> project_info = null;

        private ArrayList<LogItemContent> wr_list = null;

    }

    /**
     * One log entry: an id, type, customer fields, content, created time and group id, all empty
     * strings by default, plus optional task and sale-chance details from WorkRecordListContent.
     */
    public static class LogItemContent {

        private String id = "";

        private String type = "";

        private String customer_id = "";

        private String customer_name = "";

        private String customer_status = "";

        private String content = "";

        private String created = "";

        private String group_id = "";

        /**
         * These two references default to null, so an entry may carry either, both or neither;
         * callers check before reading them.
         */
        private TaskInfoContent task_info = null;
        private SaleChanceInfo sale_chance_info = null;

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

        public String getCustomer_status() {
            return customer_status;
        }

        public String getGroup_id() {
            return group_id;
        }

        public String getId() {
            return id;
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

        public void setCustomer_status(String customer_status) {
            this.customer_status = customer_status;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public void setId(String id) {
            this.id = id;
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

    }

    /**
     * One project status row: ids, title, day, counts, percent and progress, all kept as strings
     * that default to empty, so any numeric use needs parsing by the caller.
     */
    public static class ProjectStatusContent {

        private String dayis = "";

        private String company_id = "";

        private String group_id = "";

        private String project_id = "";

        private String project_title = "";

        private String today_complete_count = "";

        private String complete_count = "";

        private String total_count = "";

        /**
         * Percent and progress are stored as given; nothing here derives them from complete_count
         * and total_count.
         */
        private String percent = "";

        private String progress = "";

        public String getCompany_id() {
            return company_id;
        }

        public String getComplete_count() {
            return complete_count;
        }

        public String getDayis() {
            return dayis;
        }

        public String getGroup_id() {
            return group_id;
        }

        public String getPercent() {
            return percent;
        }

        public String getProgress() {
            return progress;
        }

        public String getProject_id() {
            return project_id;
        }

        public String getProject_title() {
            return project_title;
        }

        public String getToday_complete_count() {
            return today_complete_count;
        }

        public String getTotal_count() {
            return total_count;
        }

        public void setCompany_id(String company_id) {
            this.company_id = company_id;
        }

        public void setComplete_count(String complete_count) {
            this.complete_count = complete_count;
        }

        public void setDayis(String dayis) {
            this.dayis = dayis;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public void setPercent(String percent) {
            this.percent = percent;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public void setProject_id(String project_id) {
            this.project_id = project_id;
        }

        public void setProject_title(String project_title) {
            this.project_title = project_title;
        }

        public void setToday_complete_count(String today_complete_count) {
            this.today_complete_count = today_complete_count;
        }

        public void setTotal_count(String total_count) {
            this.total_count = total_count;
        }

    }
}
