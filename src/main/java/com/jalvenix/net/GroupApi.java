package com.jalvenix.net;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AddConfigContent;
import com.jalvenix.content.AddMemberContent;
import com.jalvenix.content.AddMemberResultContent;
import com.jalvenix.content.AdvertisementContent;
import com.jalvenix.content.AgentInfoContent;
import com.jalvenix.content.AllWorkRecordCountContent;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.AnalyseGroupUserContent;
import com.jalvenix.content.AnalyseTopList;
import com.jalvenix.content.AnnouncementDetailContent;
import com.jalvenix.content.AnnouncementListContent;
import com.jalvenix.content.ApplicaitonPdfContent;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.ApproveJoinContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChangeCrmGroupResultContent;
import com.jalvenix.content.ChatCheckContent;
import com.jalvenix.content.ChatCommentResult;
import com.jalvenix.content.ChatListContent;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingExContent;
import com.jalvenix.content.CompanyCheckinListContent;
import com.jalvenix.content.CompanyNewMsgContent;
import com.jalvenix.content.CompanySyncContent;
import com.jalvenix.content.CreateCrmCompanyResultContent;
import com.jalvenix.content.CreateGroupContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.CreateTaskResult;
import com.jalvenix.content.CrmCompanyListContent;
import com.jalvenix.content.CrmConfigContent;
import com.jalvenix.content.CrmCustomerCompanyDetailContent;
import com.jalvenix.content.CustomFlowListContent;
import com.jalvenix.content.CustomFlowUserListContent;
import com.jalvenix.content.CustomOptionsListContent;
import com.jalvenix.content.CustomerDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.DepartmentWorkBoardContent;
import com.jalvenix.content.ExcelAppModuleListContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.FileDetailContent;
import com.jalvenix.content.FileSearchContent;
import com.jalvenix.content.FilterDataContent;
import com.jalvenix.content.FlowListContent;
import com.jalvenix.content.GloblNotifyListContent;
import com.jalvenix.content.GoogleAccessTokenContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.GroupUserLogScoreListContent;
import com.jalvenix.content.GuideListContent;
import com.jalvenix.content.HistoryFeedListContent;
import com.jalvenix.content.IndexCheckListContent;
import com.jalvenix.content.InitTableAppResultContent;
import com.jalvenix.content.InviteUrlContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobSearchContent;
import com.jalvenix.content.ManageJoinOrganizationList;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.content.OrganizationDetailContent;
import com.jalvenix.content.P2PTaskCountList;
import com.jalvenix.content.PayLevelInfoAndMemoContent;
import com.jalvenix.content.PayOrderContent;
import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ReadedUserListContent;
import com.jalvenix.content.RecommendPicsContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.RegisterUserPullContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SaleTargetDetailContent;
import com.jalvenix.content.SaleTargetListContent;
import com.jalvenix.content.SalesOpportunityAllListContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.content.SeachUserContent;
import com.jalvenix.content.SearchCondition;
import com.jalvenix.content.SearchOrganizationContent;
import com.jalvenix.content.SearchRegisterUserContent;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.SettingApplicationListIdContent;
import com.jalvenix.content.ShenpiConfigListContent;
import com.jalvenix.content.SslChatListContent;
import com.jalvenix.content.TuiGuangContent;
import com.jalvenix.content.TuiGuangInfoContent;
import com.jalvenix.content.TuishibenIDContent;
import com.jalvenix.content.UpdateCustomerResultContent;
import com.jalvenix.content.UpdateStausResultContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UploadServerFileContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserCompayListContent;
import com.jalvenix.content.UserListContent;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VoucherInfoContent;
import com.jalvenix.content.WechatAccessTokenContent;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.content.WorkHandOverContent;
import com.jalvenix.content.WorkPlanDataContent;
import com.jalvenix.content.WorkPlanListContent;
import com.jalvenix.content.WorkRecordDetailContent;
import com.jalvenix.content.WorkRecordListContent;
import com.jalvenix.content.WorkingCountContent;
import com.solmevia.utility.Parameter;

import org.apache.http.NameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The company server's API. Each method posts its arguments as form fields to one endpoint, named
 * as the method, and reads the JSON answer into the Content class that its callers use. The
 * server's address is the system property jalvenix.server (for example http://127.0.0.1:8089/).
 * A request that fails, or an answer that does not parse, gives null; HTTP failures also reach
 * GroupHttpClient's error handler.
 */
public class GroupApi
{
	public static final String SERVER_PROPERTY = "jalvenix.server";

	/**
	 * Cleared by GroupsBaseActivity when the network changes, beside TcpClient.useTestServer.
	 * The address always comes from SERVER_PROPERTY, so nothing here reads it.
	 */
	public static boolean enabled = true;

	public static BaseContent addContact(String userId, String token, String contact, String contactType)
	{
		return post("addContact", BaseContent.class, "user_id", userId, "token", token, "contact", contact, "contact_type", contactType);
	}

	public static BaseContent addCustomerComment(String userId, String token, String companyId, String customerId, String content, String fileUrl)
	{
		return post("addCustomerComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "customer_id", customerId, "content", content, "file_url", fileUrl);
	}

	public static BaseContent addDailylogComment(String userId, String token, String logUserId, String groupId, String date, String fileUrl, String content)
	{
		return post("addDailylogComment", BaseContent.class, "user_id", userId, "token", token, "log_user_id", logUserId, "group_id", groupId, "date", date, "file_url", fileUrl, "content", content);
	}

	public static BaseContent addDailylogEvaluation(String userId, String token, String logUserId, String value, String date, String evaluation)
	{
		return post("addDailylogEvaluation", BaseContent.class, "user_id", userId, "token", token, "log_user_id", logUserId, "value", value, "date", date, "evaluation", evaluation);
	}

	public static UploadFileContent addFileToGroupOrP2P(String userId, String token, String fileUrl, int width, int height, String size, boolean isGroup, String groupId, boolean isTask, String fileType, String title)
	{
		return post("addFileToGroupOrP2P", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "is_group", isGroup, "from_group_id", groupId, "is_task", isTask, "type", fileType, "title", title);
	}

	public static BaseContent addFileVisit(String userId, String token, String fileId)
	{
		return post("addFileVisit", BaseContent.class, "user_id", userId, "token", token, "file_id", fileId);
	}

	public static BaseContent addFlowComment(String flowId, String fileUrl, String content)
	{
		return post("addFlowComment", BaseContent.class, "flow_id", flowId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent addFollowers(String userId, String token, String jobId, String userIds, String cycleType)
	{
		return post("addFollowers", BaseContent.class, "user_id", userId, "token", token, "job_id", jobId, "follower_ids", userIds, "cycle_type", cycleType);
	}

	public static BaseContent addGroupManagers(String userId, String token, String groupId, String managerId)
	{
		return post("addGroupManagers", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "manager_id", managerId);
	}

	public static BaseContent addGroupMembers(String userId, String token, String groupId, String userIds, boolean notify)
	{
		return post("addGroupMembers", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_ids", userIds, "notify", notify);
	}

	public static BaseContent addOrRemoveTasksToWorkPlan(String planId, String targetType, String taskIds)
	{
		return post("addOrRemoveTasksToWorkPlan", BaseContent.class, "plan_id", planId, "target_type", targetType, "task_ids", taskIds);
	}

	public static BaseContent addOwners(String userId, String token, String jobId, String userIds, String cycleMode)
	{
		return post("addOwners", BaseContent.class, "user_id", userId, "token", token, "job_id", jobId, "owner_ids", userIds, "cycle_mode", cycleMode);
	}

	public static BaseContent addP2PContact(String userId, String token, String contactId, String nickname)
	{
		return post("addP2PContact", BaseContent.class, "user_id", userId, "token", token, "contact_id", contactId, "nickname", nickname);
	}

	public static BaseContent addPersonalDailyContent(String userId, String token, String content, String date, ArrayList<String> followerUids)
	{
		return post("addPersonalDailyContent", BaseContent.class, "user_id", userId, "token", token, "content", content, "date", date, "followers", followerUids);
	}

	public static CreateTaskResult addSubTask(String userId, String token, String parentJobId, String content, String contentRich, String resources, String resourceLengths, String fileIds, String groupId, String ownerIds, String followerIds, String endDate, String startDate, String scheduleDuration, String level, ArrayList<String> noticeSet, String workplanId, String visible)
	{
		return post("addSubTask", CreateTaskResult.class, "user_id", userId, "token", token, "parent_id", parentJobId, "content", content, "content_rich", contentRich, "resources", resources, "resource_lengths", resourceLengths, "file_ids", fileIds, "from_group_id", groupId, "owner_ids", ownerIds, "follower_ids", followerIds, "end_date", endDate, "start_date", startDate, "schedule_duration", scheduleDuration, "level", level, "notice_set", noticeSet, "workplan_id", workplanId, "visible", visible);
	}

	public static BaseContent addTableApp(String projectId, String appId, int type)
	{
		return post("addTableApp", BaseContent.class, "project_id", projectId, "app_id", appId, "type", type);
	}

	public static ChatCommentResult addTaskComment(String userId, String token, String content, String fileUrl, String mid, String groupId, String anotherUid)
	{
		return post("addTaskComment", ChatCommentResult.class, "user_id", userId, "token", token, "content", content, "file_url", fileUrl, "mid", mid, "group_id", groupId, "another_uid", anotherUid);
	}

	public static BaseContent addTaskCommentWithMentions(String userId, String token, String content, String taskId, String msgType, String width, String height, String extra, String fileUrl, ArrayList<String> mentionIds)
	{
		return post("addTaskCommentWithMentions", BaseContent.class, "user_id", userId, "token", token, "content", content, "task_id", taskId, "msg_type", msgType, "width", width, "height", height, "extra", extra, "file_url", fileUrl, "mention_ids", mentionIds);
	}

	public static BaseContent addWorkRecordComment(String userId, String token, String companyId, String recordId, String fileUrl, String content)
	{
		return post("addWorkRecordComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "record_id", recordId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent addWorkRecordEvaluation(String userId, String token, String recordId, int publicPost)
	{
		return post("addWorkRecordEvaluation", BaseContent.class, "user_id", userId, "token", token, "record_id", recordId, "public_post", publicPost);
	}

	public static BaseContent applyTransPromoFee(String userId, String token, String type, String account)
	{
		return post("applyTransPromoFee", BaseContent.class, "user_id", userId, "token", token, "type", type, "account", account);
	}

	public static ApproveJoinContent approveJoin(String applyId, String userId, String token, String approve)
	{
		return post("approveJoin", ApproveJoinContent.class, "apply_id", applyId, "user_id", userId, "token", token, "approve", approve);
	}

	public static CustomerListContent batchCreateCustomers(String userId, String token, String customers)
	{
		return post("batchCreateCustomers", CustomerListContent.class, "user_id", userId, "token", token, "customers", customers);
	}

	public static UploadServerFileContent batchCreateFiles(String userId, String token, String files)
	{
		return post("batchCreateFiles", UploadServerFileContent.class, "user_id", userId, "token", token, "files", files);
	}

	public static BaseContent bindAgentCode(String userId, String token, String companyId, String agentCode)
	{
		return post("bindAgentCode", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "agent_code", agentCode);
	}

	public static BaseContent cancelAccount()
	{
		return post("cancelAccount", BaseContent.class, "user_id", "", "token", "");
	}

	public static BaseContent cancelApply(String userId, String token, String companyId)
	{
		return post("cancelApply", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId);
	}

	public static BaseContent cancelFollow(String userId, String token, String customerId)
	{
		return post("cancelFollow", BaseContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static BaseContent cancelGroupManagers(String userId, String token, String groupId, String managerId)
	{
		return post("cancelGroupManagers", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "manager_id", managerId);
	}

	public static BaseContent changeCompanyLogo(String userId, String token, String companyId, String logo)
	{
		return post("changeCompanyLogo", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "company_logo", logo);
	}

	public static BaseContent changeCompanyName(String userId, String token, String companyId, String name)
	{
		return post("changeCompanyName", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "company_name", name);
	}

	public static ChangeCrmGroupResultContent changeCrmGroups(String userId, String token, String groupId, boolean enabled)
	{
		return post("changeCrmGroups", ChangeCrmGroupResultContent.class, "user_id", userId, "token", token, "group_id", groupId, "enabled", enabled);
	}

	public static BaseContent changeDates(String userId, String token, String taskId, String startDate, String endDate, String scheduleDuration, String noticeSet, String scope)
	{
		return post("changeDates", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "start_date", startDate, "end_date", endDate, "schedule_duration", scheduleDuration, "notice_set", noticeSet, "scope", scope);
	}

	public static BaseContent changeFollowerUids(String flowId, String followerUids)
	{
		return post("changeFollowerUids", BaseContent.class, "flow_id", flowId, "follower_uids", followerUids);
	}

	public static BaseContent changeGroupName(String userId, String token, String groupId, String groupName)
	{
		return post("changeGroupName", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "group_name", groupName);
	}

	public static BaseContent changeGroupParent(String userId, String token, String groupId, String parentId)
	{
		return post("changeGroupParent", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "parent_id", parentId);
	}

	public static BaseContent changeGroupPic(String userId, String token, String groupId, String groupPic)
	{
		return post("changeGroupPic", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "group_pic", groupPic);
	}

	public static BaseContent changeOwnerProgressOrDuration(String userId, String token, String taskId, String ownerId, String progress, String duration, String comment)
	{
		return post("changeOwnerProgressOrDuration", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "progress", progress, "duration", duration, "comment", comment);
	}

	public static BaseContent changeOwnerStatu(String userId, String token, String taskId, String ownerId, String subId, String statu, String remark, String extra)
	{
		return post("changeOwnerStatu", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "sub_id", subId, "statu", statu, "remark", remark, "extra", extra);
	}

	public static UserLoginContent changePassword(String userId, String token, String oldPassword, String password)
	{
		return post("changePassword", UserLoginContent.class, "user_id", userId, "token", token, "old_password", oldPassword, "password", password);
	}

	public static BaseContent changeTaskContentRich(String userId, String token, String taskId, String contentRich, String scope)
	{
		return post("changeTaskContentRich", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "content_rich", contentRich, "scope", scope);
	}

	public static BaseContent changeTaskEndDate(String userId, String token, String taskId, String endDate, String comment)
	{
		return post("changeTaskEndDate", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "end_date", endDate, "comment", comment);
	}

	public static CreateTaskResult changeTaskField(String userId, String token, String taskId, String content, String scope, String resources, String resourceLengths)
	{
		return post("changeTaskField", CreateTaskResult.class, "user_id", userId, "token", token, "task_id", taskId, "content", content, "scope", scope, "resources", resources, "resource_lengths", resourceLengths);
	}

	public static BaseContent changeTaskGroup(String userId, String token, String taskId, String groupId, String actionType)
	{
		return post("changeTaskGroup", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "from_group_id", groupId, "action_type", actionType);
	}

	public static BaseContent changeTaskProject(String userId, String token, String taskId, String projectId, String scopeType)
	{
		return post("changeTaskProject", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "project_id", projectId, "scope_type", scopeType);
	}

	public static BaseContent changeUserInfo(String userId, String token, String companyId, String fieldKey, String fieldValue, String targetUserId)
	{
		return post("changeUserInfo", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "field_key", fieldKey, "field_value", fieldValue, "target_user_id", targetUserId);
	}

	public static WorkPlanDataContent changeWorkPlanField(String planId, String type, String value)
	{
		return post("changeWorkPlanField", WorkPlanDataContent.class, "plan_id", planId, "field_key", type, "field_value", value);
	}

	public static ChatCheckContent checkChatPermission(String groupType, String targetId, String mids)
	{
		return post("checkChatPermission", ChatCheckContent.class, "group_type", groupType, "target_id", targetId, "mids", mids);
	}

	public static BaseContent checkVerifyKey(String phone, String code)
	{
		return post("checkVerifyKey", BaseContent.class, "phone", phone, "code", code);
	}

	public static BaseContent cleanSuccessFeedback(String userId, String token)
	{
		return post("cleanSuccessFeedback", BaseContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent clearHomeFeeds2(String userId, String token, String module)
	{
		return post("clearHomeFeeds2", BaseContent.class, "user_id", userId, "token", token, "module", module);
	}

	public static CreateProjectContent copyProject(String userId, String token, String groupId, String title, String content, String projectId, boolean copyEndDate, boolean copyOwners, boolean copyTasks, boolean copyStates, String dateStart, String dateEnd, String ownerIds, String memberIds, String followerIds)
	{
		return post("copyProject", CreateProjectContent.class, "user_id", userId, "token", token, "from_group_id", groupId, "title", title, "content", content, "copy_of", projectId, "copy_end_date", copyEndDate, "copy_owners", copyOwners, "copy_tasks", copyTasks, "copy_states", copyStates, "date_start", dateStart, "date_end", dateEnd, "owner_ids", ownerIds, "member_ids", memberIds, "follower_ids", followerIds);
	}

	public static BaseContent createComment(String userId, String token, String companyId, String targetId, String content, String fileUrl, ArrayList<String> mentionIds)
	{
		return post("createComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "target_id", targetId, "content", content, "file_url", fileUrl, "mention_ids", mentionIds);
	}

	public static BaseContent createCustomerStatusConfig(String userId, String token, ArrayList<String> customerStatusConfig)
	{
		return post("createCustomerStatusConfig", BaseContent.class, "user_id", userId, "token", token, "customer_status_config", customerStatusConfig);
	}

	public static CreateGroupContent createGroup(String userId, String token, String parentId, String groupName)
	{
		return post("createGroup", CreateGroupContent.class, "user_id", userId, "token", token, "parent_id", parentId, "group_name", groupName);
	}

	public static AddMemberResultContent createGroupMembers(String userId, String token, String members, String groupId)
	{
		return post("createGroupMembers", AddMemberResultContent.class, "user_id", userId, "token", token, "members", members, "group_id", groupId);
	}

	public static BaseContent createHybridComment(String targetId, String content, String fileUrl, String module)
	{
		return post("createHybridComment", BaseContent.class, "target_id", targetId, "content", content, "file_url", fileUrl, "module", module);
	}

	public static BaseContent createIflowComment(String flowId, String content, String fileUrl)
	{
		return post("createIflowComment", BaseContent.class, "flow_id", flowId, "content", content, "file_url", fileUrl);
	}

	public static CreateCrmCompanyResultContent createOrUpdateCrmCompany(String userId, String token, String companyId, String company)
	{
		return post("createOrUpdateCrmCompany", CreateCrmCompanyResultContent.class, "user_id", userId, "token", token, "company_id", companyId, "company", company);
	}

	public static PayOrderContent createPayOrder(String userId, String token, String level, String days, String price, String paymentModule)
	{
		return post("createPayOrder", PayOrderContent.class, "user_id", userId, "token", token, "level", level, "days", days, "price", price, "payment_module", paymentModule);
	}

	public static BaseContent createPhaseConfig(String userId, String token, ArrayList<SaleStepContent.SaleStep> phaseConfig)
	{
		return post("createPhaseConfig", BaseContent.class, "user_id", userId, "token", token, "phase_config", phaseConfig);
	}

	public static CreateProjectContent createProject(String projectId, String userId, String token, String groupId, String title, String content, String dateStart, String dateEnd, String ownerIds, String memberIds, String followerIds, String extInfo)
	{
		return post("createProject", CreateProjectContent.class, "project_id", projectId, "user_id", userId, "token", token, "from_group_id", groupId, "title", title, "content", content, "date_start", dateStart, "date_end", dateEnd, "owner_ids", ownerIds, "member_ids", memberIds, "follower_ids", followerIds, "ext_info", extInfo);
	}

	public static BaseContent createSaleChanceComment(String userId, String token, String companyId, String saleChanceId, String fileUrl, String content)
	{
		return post("createSaleChanceComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "sale_chance_id", saleChanceId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent createSalesTargetComment(String userId, String token, String companyId, String saleTargetId, String fileUrl, String content)
	{
		return post("createSalesTargetComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "sale_target_id", saleTargetId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent createSourceConfig(String userId, String token, ArrayList<String> sourceConfig)
	{
		return post("createSourceConfig", BaseContent.class, "user_id", userId, "token", token, "source_config", sourceConfig);
	}

	public static BaseContent createTableAppComment(String userId, String token, String itemId, String fileUrl, String content)
	{
		return post("createTableAppComment", BaseContent.class, "user_id", userId, "token", token, "item_id", itemId, "file_url", fileUrl, "content", content);
	}

	public static CreateTaskResult createTask(String userId, String token, String parentId, String content, String contentRich, String resources, String resourceLengths, String fileIds, String ownerType, String groupId, String customerId, String ownerIds, String followerIds, String endDate, String startDate, String scheduleDuration, String level, String projectId, String visible, ArrayList<String> noticeSet, String cycleType, String cycleEnd, String subtasks, String workplanId)
	{
		return post("createTask", CreateTaskResult.class, "user_id", userId, "token", token, "parent_id", parentId, "content", content, "content_rich", contentRich, "resources", resources, "resource_lengths", resourceLengths, "file_ids", fileIds, "owner_type", ownerType, "from_group_id", groupId, "customer_id", customerId, "owner_ids", ownerIds, "follower_ids", followerIds, "end_date", endDate, "start_date", startDate, "schedule_duration", scheduleDuration, "level", level, "project_id", projectId, "visible", visible, "notice_set", noticeSet, "cycle_type", cycleType, "cycle_end", cycleEnd, "subtasks", subtasks, "workplan_id", workplanId);
	}

	public static CreateGroupContent createTempGroup(String userId, String token, String companyId, String groupName, String memberIds)
	{
		return post("createTempGroup", CreateGroupContent.class, "user_id", userId, "token", token, "company_id", companyId, "group_name", groupName, "member_ids", memberIds);
	}

	public static BaseContent createWorkRecord(String userId, String token, String groupId, String customerId, String content, String fileIds, String locName, String lng, String lat)
	{
		return post("createWorkRecord", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "customer_id", customerId, "content", content, "file_ids", fileIds, "loc_name", locName, "lng", lng, "lat", lat);
	}

	public static BaseContent createWorkplanComment(String planId, String content, String fileUrl, String extra)
	{
		return post("createWorkplanComment", BaseContent.class, "user_id", "", "token", "", "plan_id", planId, "content", content, "file_url", fileUrl, "extra", extra);
	}

	public static BaseContent delCompanyMember(String userId, String token, String companyId, String memberId, String handoverUserId)
	{
		return post("delCompanyMember", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "member_id", memberId, "handover_user_id", handoverUserId);
	}

	public static BaseContent delGroupMember(String userId, String token, String groupId, String memberId)
	{
		return post("delGroupMember", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_id", memberId);
	}

	public static BaseContent delProject(String userId, String token)
	{
		return post("delProject", BaseContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent delSalesTargetItem(String userId, String token, String saleTargetId)
	{
		return post("delSalesTargetItem", BaseContent.class, "user_id", userId, "token", token, "sale_target_id", saleTargetId);
	}

	public static BaseContent deleteAnnouncement(String userId, String token, String annId, String companyId)
	{
		return post("deleteAnnouncement", BaseContent.class, "user_id", userId, "token", token, "ann_id", annId, "company_id", companyId);
	}

	public static BaseContent deleteContact(String userId, String token, String contact, String contactType)
	{
		return post("deleteContact", BaseContent.class, "user_id", userId, "token", token, "contact", contact, "contact_type", contactType);
	}

	public static BaseContent deleteExcel(String userId, String token, String excelId)
	{
		return post("deleteExcel", BaseContent.class, "user_id", userId, "token", token, "excel_id", excelId);
	}

	public static BaseContent deleteFiles(String userId, String token, String groupId, boolean isGroup, String fileId)
	{
		return post("deleteFiles", BaseContent.class, "user_id", userId, "token", token, "from_group_id", groupId, "is_group", isGroup, "file_id", fileId);
	}

	public static BaseContent deleteFlow(String userId, String token, String flowId)
	{
		return post("deleteFlow", BaseContent.class, "user_id", userId, "token", token, "flow_id", flowId);
	}

	public static BaseContent deleteGroup(String userId, String token, String groupId)
	{
		return post("deleteGroup", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId);
	}

	public static BaseContent deleteOwner(String userId, String token, String taskId, String ownerId, String choice)
	{
		return post("deleteOwner", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "choice", choice);
	}

	public static BaseContent deleteProject(String userId, String token, String projectId)
	{
		return post("deleteProject", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId);
	}

	public static BaseContent deleteTask(String userId, String token, String taskId, String isCycle)
	{
		return post("deleteTask", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "is_cycle", isCycle);
	}

	public static BaseContent deleteWorkPlanItem(String planId)
	{
		return post("deleteWorkPlanItem", BaseContent.class, "plan_id", planId);
	}

	public static BaseContent deleteWorkRecord(String userId, String token, String recordId)
	{
		return post("deleteWorkRecord", BaseContent.class, "user_id", userId, "token", token, "record_id", recordId);
	}

	public static BaseContent dissolveGroup(String userId, String token, String groupId)
	{
		return post("dissolveGroup", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId);
	}

	public static String extractOpenId(String code)
	{
		JSONObject answer = post("extractOpenId", JSONObject.class, "code", code);
		JSONObject data = answer == null ? null : answer.getJSONObject("data");
		return data == null ? null : data.getString("openid");
	}

	public static ProjectFavOrUnFavContent favOrUnFavProject(String userId, String token, String projectId, boolean isFav)
	{
		return post("favOrUnFavProject", ProjectFavOrUnFavContent.class, "user_id", userId, "token", token, "project_id", projectId, "is_fav", isFav);
	}

	public static JobListContent fetchCompletedTasksByDate(String userId, String token, String completeDate)
	{
		return post("fetchCompletedTasksByDate", JobListContent.class, "user_id", userId, "token", token, "complete_date", completeDate);
	}

	public static GroupUserLogScoreListContent fetchDeptDailyLogs(String userId, String token, String date)
	{
		return post("fetchDeptDailyLogs", GroupUserLogScoreListContent.class, "user_id", userId, "token", token, "date", date);
	}

	public static AnalyseTopList fetchGroupTopList(String userId, String token, String groupId)
	{
		return post("fetchGroupTopList", AnalyseTopList.class, "user_id", userId, "token", token, "group_id", groupId);
	}

	public static AnalyseDetailContent fetchGroupUserAnalysis(String userId, String token, String analyseId, String sourceId, String targetId, String groupId, int pageSize, int type)
	{
		return post("fetchGroupUserAnalysis", AnalyseDetailContent.class, "user_id", userId, "token", token, "analyse_id", analyseId, "source_id", sourceId, "target_id", targetId, "group_id", groupId, "page_size", pageSize, "type", type);
	}

	public static JobListContent fetchProjectTasks(String userId, String token, String projectId, int page, int pageSize, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("fetchProjectTasks", JobListContent.class, "user_id", userId, "token", token, "project_id", projectId, "page", page, "page_size", pageSize, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static TuiGuangInfoContent fetchPromoInfo(String userId, String token)
	{
		return post("fetchPromoInfo", TuiGuangInfoContent.class, "user_id", userId, "token", token);
	}

	public static JobListContent fetchTasksByGroupOrP2P(String userId, String token, String targetId, int page, int pageSize, boolean isGroup, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("fetchTasksByGroupOrP2P", JobListContent.class, "user_id", userId, "token", token, "from_group_id", targetId, "page", page, "page_size", pageSize, "is_group", isGroup, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static CheckinListContent fetchTodayDutyInfo(String date)
	{
		return post("fetchTodayDutyInfo", CheckinListContent.class, "user_id", "", "token", "", "date", date);
	}

	public static BaseContent deleteFolder(String folderId)
	{
		return post("deleteFolder", BaseContent.class, "user_id", "", "token", "", "folder_id", folderId);
	}

	public static ApplicaitonPdfContent generatePdfFile(String userId, String token, String flowId)
	{
		return post("generatePdfFile", ApplicaitonPdfContent.class, "user_id", userId, "token", token, "flow_id", flowId);
	}

	public static AdvertisementContent getAdFormInfo(String userId, String token)
	{
		return post("getAdFormInfo", AdvertisementContent.class, "user_id", userId, "token", token);
	}

	public static AgentInfoContent getAgentInfo(String userId, String token, String companyId, String code)
	{
		return post("getAgentInfo", AgentInfoContent.class, "user_id", userId, "token", token, "company_id", companyId, "code", code);
	}

	public static WorkRecordListContent getAllCanViewWorkRecordList(String userId, String token, String lastId)
	{
		return post("getAllCanViewWorkRecordList", WorkRecordListContent.class, "user_id", userId, "token", token, "last_id", lastId);
	}

	public static UserCompayListContent getAllCompanies(String userId, String token)
	{
		return post("getAllCompanies", UserCompayListContent.class, "user_id", userId, "token", token);
	}

	public static ShenpiConfigListContent getAllFlowTypes(String userId, String token)
	{
		return post("getAllFlowTypes", ShenpiConfigListContent.class, "user_id", userId, "token", token);
	}

	public static SalesOpportunityAllListContent getAllSalesOpportunities(String userId, String token, String page, String pageType, SearchCondition condition)
	{
		return post("getAllSalesOpportunities", SalesOpportunityAllListContent.class, "user_id", userId, "token", token, "page", page, "page_type", pageType, "condition", condition);
	}

	public static AllWorkRecordCountContent getAllWorkRecordsCount(String userId, String token, String customerId)
	{
		return post("getAllWorkRecordsCount", AllWorkRecordCountContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static AnnouncementDetailContent getAnnouncementDetail(String userId, String token, String companyId, String annId)
	{
		return post("getAnnouncementDetail", AnnouncementDetailContent.class, "user_id", userId, "token", token, "company_id", companyId, "ann_id", annId);
	}

	public static AnnouncementListContent getAnnouncementList(String userId, String token, int page, int pageSize)
	{
		return post("getAnnouncementList", AnnouncementListContent.class, "user_id", userId, "token", token, "page", page, "page_size", pageSize);
	}

	public static ApplicationConfigContent getApplicationConfig(String userId, String token, String companyId)
	{
		return post("getApplicationConfig", ApplicationConfigContent.class, "user_id", userId, "token", token, "company_id", companyId);
	}

	public static SettingApplicationListContent getApplicationSettings(String userId, String token, String companyId, String type, String appId)
	{
		return post("getApplicationSettings", SettingApplicationListContent.class, "user_id", userId, "token", token, "company_id", companyId, "type", type, "app_id", appId);
	}

	public static ManageJoinOrganizationList getApplyList(String userId, String token)
	{
		return post("getApplyList", ManageJoinOrganizationList.class, "user_id", userId, "token", token);
	}

	public static BaseContent getAppsByUserId(String userId, String token)
	{
		return post("getAppsByUserId", BaseContent.class, "user_id", userId, "token", token);
	}

	public static SelectCheckRuleListContent getCheckRuleList()
	{
		return post("getCheckRuleList", SelectCheckRuleListContent.class);
	}

	public static CompanyCheckinListContent getCompanyCheckinList(String userId, String token, String date, ArrayList<String> userIds)
	{
		return post("getCompanyCheckinList", CompanyCheckinListContent.class, "user_id", userId, "token", token, "date", date, "user_ids", userIds);
	}

	public static CompanyNewMsgContent getCompanyNewMsgHint(String userId, String token)
	{
		return post("getCompanyNewMsgHint", CompanyNewMsgContent.class, "user_id", userId, "token", token);
	}

	public static AnalyseDetailContent getCompanyUserAnalysis(String userId, String token, String startDate, String endDate, String userFilter, int pageSize, int page)
	{
		return post("getCompanyUserAnalysis", AnalyseDetailContent.class, "user_id", userId, "token", token, "start_date", startDate, "end_date", endDate, "user_filter", userFilter, "page_size", pageSize, "page", page);
	}

	public static MemberInfoContent getCompanyUserInfo(String userId, String token, String companyId, String memberId)
	{
		return post("getCompanyUserInfo", MemberInfoContent.class, "user_id", userId, "token", token, "company_id", companyId, "member_id", memberId);
	}

	public static VoucherInfoContent getCouponInfo(String userId, String token, String code, String couponType)
	{
		return post("getCouponInfo", VoucherInfoContent.class, "user_id", userId, "token", token, "code", code, "coupon_type", couponType);
	}

	public static CrmCompanyListContent getCrmCompanyList(String userId, String token)
	{
		return post("getCrmCompanyList", CrmCompanyListContent.class, "user_id", userId, "token", token);
	}

	public static CrmConfigContent getCrmConfig(String userId, String token)
	{
		return post("getCrmConfig", CrmConfigContent.class, "user_id", userId, "token", token);
	}

	public static GroupProjectAndTaskCountContent getCrossDepProjectAndTaskCount(String userId, String token)
	{
		return post("getCrossDepProjectAndTaskCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token);
	}

	public static FilterDataContent getCustomAppConfig(String type)
	{
		return post("getCustomAppConfig", FilterDataContent.class, "type", type);
	}

	public static CustomOptionsListContent getCustomOptionsList(String userId, String groupId, String startTime, int page, int pageSize, String sortOrder)
	{
		return post("getCustomOptionsList", CustomOptionsListContent.class, "user_id", userId, "group_id", groupId, "start_time", startTime, "page", page, "page_size", pageSize, "sort_order", sortOrder);
	}

	public static CrmCustomerCompanyDetailContent getCustomerCompany(String userId, String token, String companyId)
	{
		return post("getCustomerCompany", CrmCustomerCompanyDetailContent.class, "user_id", userId, "token", token, "company_id", companyId);
	}

	public static CustomerDetailContent getCustomerDetail(String userId, String token, String customerId)
	{
		return post("getCustomerDetail", CustomerDetailContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static CustomerListContent getCustomerList(String userId, String token)
	{
		return post("getCustomerList", CustomerListContent.class, "user_id", userId, "token", token);
	}

	public static SalesOpportunityListContent getCustomerSaleChanceList(String userId, String token, String customerId, String page)
	{
		return post("getCustomerSaleChanceList", SalesOpportunityListContent.class, "user_id", userId, "token", token, "customer_id", customerId, "page", page);
	}

	public static SettingApplicationListContent.CustomerTemplateListContent getCustomerTemplateList()
	{
		return post("getCustomerTemplateList", SettingApplicationListContent.CustomerTemplateListContent.class);
	}

	public static SettingApplicationListContent.CustomerTemplateListContent getDefaultData()
	{
		return post("getDefaultData", SettingApplicationListContent.CustomerTemplateListContent.class);
	}

	public static BaseContent getDetail(String workId)
	{
		return post("getDetail", BaseContent.class, "user_id", "", "token", "", "work_id", workId);
	}

	public static ExcelDetailContent getDetailById(String userId, String token, String excelId)
	{
		return post("getDetailById", ExcelDetailContent.class, "user_id", userId, "token", token, "excel_id", excelId);
	}

	public static IndexCheckListContent getDutyTodayRank()
	{
		return post("getDutyTodayRank", IndexCheckListContent.class);
	}

	public static ExcelDetailContent getExcelDetail(String excelId)
	{
		return post("getExcelDetail", ExcelDetailContent.class, "excel_id", excelId);
	}

	public static GroupProjectAndTaskCountContent getFavProjectCount()
	{
		return post("getFavProjectCount", GroupProjectAndTaskCountContent.class);
	}

	public static ProjectListContent getFavProjectList(boolean paged)
	{
		return post("getFavProjectList", ProjectListContent.class, "paged", paged);
	}

	public static FileDetailContent getFileDetail(String fileId)
	{
		return post("getFileDetail", FileDetailContent.class, "file_id", fileId);
	}

	public static VisitFileGroupListContent getFileFolderList(String lastModifiedStamp, int type)
	{
		return post("getFileFolderList", VisitFileGroupListContent.class, "last_modified_stamp", lastModifiedStamp, "type", type);
	}

	public static GroupFileListContent getFileListByGroupOrP2P(String userId, String token, String groupId, boolean isGroup, int page)
	{
		return post("getFileListByGroupOrP2P", GroupFileListContent.class, "user_id", userId, "token", token, "from_group_id", groupId, "is_group", isGroup, "page", page);
	}

	public static SalesOpportunityListContent getFirstTypePage(String userId, String token, String customerId, String page)
	{
		return post("getFirstTypePage", SalesOpportunityListContent.class, "user_id", userId, "token", token, "customer_id", customerId, "page", page);
	}

	public static ApplicationContent getFlowDetail(String userId, String token, String flowId)
	{
		return post("getFlowDetail", ApplicationContent.class, "user_id", userId, "token", token, "flow_id", flowId);
	}

	public static JobListContent getFollowerTasks(String userId, String token)
	{
		return post("getFollowerTasks", JobListContent.class, "user_id", userId, "token", token);
	}

	public static GloblNotifyListContent getGlobalNotify(String userId, String token, String lastTime)
	{
		return post("getGlobalNotify", GloblNotifyListContent.class, "user_id", userId, "token", token, "last_time", lastTime);
	}

	public static GoogleAccessTokenContent getGoogleAccessToken(String code)
	{
		return post("getGoogleAccessToken", GoogleAccessTokenContent.class, "code", code);
	}

	public static AnalyseDetailContent getGroupAnalysis(String userId, String token, String analyseId, String sourceId, String targetId, int pageSize, int type)
	{
		return post("getGroupAnalysis", AnalyseDetailContent.class, "user_id", userId, "token", token, "analyse_id", analyseId, "source_id", sourceId, "target_id", targetId, "page_size", pageSize, "type", type);
	}

	public static GroupFileListContent getGroupFileItems(String userId, String token, String folderId, String folderSpecial, int page)
	{
		return post("getGroupFileItems", GroupFileListContent.class, "user_id", userId, "token", token, "folder_id", folderId, "folder_special", folderSpecial, "page", page);
	}

	public static GroupProjectAndTaskCountContent getGroupProjectAndTaskCount(String userId, String token, String groupId)
	{
		return post("getGroupProjectAndTaskCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token, "from_group_id", groupId);
	}

	public static AnalyseGroupUserContent getGroupUserAnalyse(String userId, String token, String groupId, String sort, String period)
	{
		return post("getGroupUserAnalyse", AnalyseGroupUserContent.class, "user_id", userId, "token", token, "group_id", groupId, "sort", sort, "period", period);
	}

	public static AnalyseGroupUserContent getGroupUserAnalysisSort(String userId, String token, String groupId, String sort, String period)
	{
		return post("getGroupUserAnalysisSort", AnalyseGroupUserContent.class, "user_id", userId, "token", token, "group_id", groupId, "sort", sort, "period", period);
	}

	public static GuideListContent getGuideList()
	{
		return post("getGuideList", GuideListContent.class);
	}

	public static CustomFlowUserListContent getHandleTemplate(String appId, String approvers)
	{
		return post("getHandleTemplate", CustomFlowUserListContent.class, "app_id", appId, "approvers", approvers);
	}

	public static HistoryFeedListContent getHomeFeeds2(String userId, String token, int page)
	{
		return post("getHomeFeeds2", HistoryFeedListContent.class, "user_id", userId, "token", token, "page", page);
	}

	public static HistoryFeedListContent getHomeFeedsByModule(String userId, String token, String module, int page)
	{
		return post("getHomeFeedsByModule", HistoryFeedListContent.class, "user_id", userId, "token", token, "module", module, "page", page);
	}

	public static JobListContent getHomeTasksByUserId(String userId, String token, int pageSize, int page, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("getHomeTasksByUserId", JobListContent.class, "user_id", userId, "token", token, "page_size", pageSize, "page", page, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static GroupFileListContent getImageFilesPage(String userId, String token, String folderId, String folderSpecial, int page)
	{
		return post("getImageFilesPage", GroupFileListContent.class, "user_id", userId, "token", token, "folder_id", folderId, "folder_special", folderSpecial, "page", page);
	}

	public static CustomOptionsListContent getIndexedList(String groupIds, int index, int count)
	{
		return post("getIndexedList", CustomOptionsListContent.class, "group_ids", groupIds, "index", index, "count", count);
	}

	public static InviteUrlContent getInviteUrl(String userId, String token, String groupId, boolean isCompany)
	{
		return post("getInviteUrl", InviteUrlContent.class, "user_id", userId, "token", token, "group_id", groupId, "is_company", isCompany);
	}

	public static GroupFileListContent getItemsByUserId(String userId, String token, int page, boolean isPicture)
	{
		return post("getItemsByUserId", GroupFileListContent.class, "user_id", userId, "token", token, "page", page, "is_picture", isPicture);
	}

	public static TuishibenIDContent getLatestTuishibenId()
	{
		return post("getLatestTuishibenId", TuishibenIDContent.class);
	}

	public static WorkRecordDetailContent getLatestWorkRecordByCustomer(String userId, String token, String customerId)
	{
		return post("getLatestWorkRecordByCustomer", WorkRecordDetailContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static ChatOperateContent getMsgVoteInfo(String userId, String token, String groupId, String mid, boolean isGroup)
	{
		return post("getMsgVoteInfo", ChatOperateContent.class, "user_id", userId, "token", token, "group_id", groupId, "mid", mid, "is_group", isGroup);
	}

	public static ChatListContent getMsgsByGroupId(String groupId, String minMid, String userId, String token)
	{
		return post("getMsgsByGroupId", ChatListContent.class, "target", groupId, "min_mid", minMid, "user_id", userId, "token", token);
	}

	public static VisitFileGroupListContent getNewFileFolderList()
	{
		return post("getNewFileFolderList", VisitFileGroupListContent.class, "user_id", "", "token", "");
	}

	public static WorkBoardMyNowContent getNowWorking()
	{
		return post("getNowWorking", WorkBoardMyNowContent.class, "user_id", "", "token", "");
	}

	public static OrganizationDetailContent createOrganization(String companyName, String config, String logo)
	{
		return post("createOrganization", OrganizationDetailContent.class, "user_id", "", "token", "", "company_name", companyName, "config", config, "company_logo", logo);
	}

	public static FlowListContent getOwnFlows(String userId, String token, String type, int page)
	{
		return post("getOwnFlows", FlowListContent.class, "user_id", userId, "token", token, "type", type, "page", page);
	}

	public static P2PTaskCountList getP2PCountByGroupIds(String userId, String token, String userIds)
	{
		return post("getP2PCountByGroupIds", P2PTaskCountList.class, "user_id", userId, "token", token, "user_ids", userIds);
	}

	public static ChatListContent getP2PMessages(String userId, String token, String anotherUid)
	{
		return post("getP2PMessages", ChatListContent.class, "user_id", userId, "token", token, "target", anotherUid);
	}

	public static ChatListContent getP2PMsg(String userId, String anotherUid, String minMid, String token)
	{
		return post("getP2PMsg", ChatListContent.class, "user_id", userId, "target", anotherUid, "min_mid", minMid, "token", token);
	}

	public static GroupFileListContent getP2POrGroupFiles(String userId, String token, String groupId, boolean isGroup, int page)
	{
		return post("getP2POrGroupFiles", GroupFileListContent.class, "user_id", userId, "token", token, "from_group_id", groupId, "is_group", isGroup, "page", page);
	}

	public static CustomFlowListContent getPagedList(String appId, String listType, int pageSize, int page)
	{
		return post("getPagedList", CustomFlowListContent.class, "user_id", "", "token", "", "app_id", appId, "type", listType, "page_size", pageSize, "page", page);
	}

	public static PayLevelInfoAndMemoContent getPayLevelInfoAndMemo(String userId, String token, String paymentModule)
	{
		return post("getPayLevelInfoAndMemo", PayLevelInfoAndMemoContent.class, "user_id", userId, "token", token, "payment_module", paymentModule);
	}

	public static BaseContent getPhoneVerifyKey(String phone)
	{
		return post("getPhoneVerifyKey", BaseContent.class, "phone", phone);
	}

	public static JobListContent getPrevTasksList(String groupId)
	{
		return post("getPrevTasksList", JobListContent.class, "from_group_id", groupId);
	}

	public static GroupProjectAndTaskCountContent getProjectAndTaskCount(String userId, String token)
	{
		return post("getProjectAndTaskCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token);
	}

	public static JobListContent getProjectJobs(String userId, String token, String projectId, int page, int pageSize, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("getProjectJobs", JobListContent.class, "user_id", userId, "token", token, "project_id", projectId, "page", page, "page_size", pageSize, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static ProjectListContent getProjectList(String userId, String token, int type, String keyword, int pageSize, boolean reverse)
	{
		return post("getProjectList", ProjectListContent.class, "user_id", userId, "token", token, "type", type, "keyword", keyword, "page_size", pageSize, "reverse", reverse, "is_archive", "1");
	}

	public static ProjectListContent getProjectList(String userId, String token)
	{
		return post("getProjectList", ProjectListContent.class, "user_id", userId, "token", token, "is_archive", "0");
	}

	public static ProjectListContent getProjectList4OwnerOnly(String userId, String token, int page)
	{
		return post("getProjectList4OwnerOnly", ProjectListContent.class, "user_id", userId, "token", token, "page", page, "is_archive", "1");
	}

	public static ProjectListContent getProjectListSimple(String userId, String token, String keyword, boolean reverse)
	{
		return post("getProjectListSimple", ProjectListContent.class, "user_id", userId, "token", token, "keyword", keyword, "reverse", reverse, "is_archive", "0");
	}

	public static JobListContent getProjectTasks(String userId, String token, String projectId, int page, int pageSize, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("getProjectTasks", JobListContent.class, "user_id", userId, "token", token, "project_id", projectId, "page", page, "page_size", pageSize, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static TuiGuangContent getPromoUrl(String userId, String token)
	{
		return post("getPromoUrl", TuiGuangContent.class, "user_id", userId, "token", token);
	}

	public static ReadedUserListContent getReadState(String groupId, String userId, boolean isGroup)
	{
		return post("getReadState", ReadedUserListContent.class, "group_id", groupId, "user_id", userId, "is_group", isGroup);
	}

	public static RecommendPicsContent getRecommendPics()
	{
		return post("getRecommendPics", RecommendPicsContent.class);
	}

	public static UserListContent getRecommends(String userId, String token)
	{
		return post("getRecommends", UserListContent.class, "user_id", userId, "token", token);
	}

	public static CompanyCheckinListContent getResignedCheckinList(String date)
	{
		return post("getResignedCheckinList", CompanyCheckinListContent.class, "date", date);
	}

	public static SaleTargetDetailContent getSaleTargetDetail(String userId, String token, String saleTargetId)
	{
		return post("getSaleTargetDetail", SaleTargetDetailContent.class, "user_id", userId, "token", token, "sale_target_id", saleTargetId);
	}

	public static SaleTargetListContent getSaleTargetItems(String userId, String token, String type, int page)
	{
		return post("getSaleTargetItems", SaleTargetListContent.class, "user_id", userId, "token", token, "type", type, "page", page);
	}

	public static SaleTargetListContent getSaleTargetList(String userId, String token, String page)
	{
		return post("getSaleTargetList", SaleTargetListContent.class, "user_id", userId, "token", token, "page", page);
	}

	public static SalesOpportunityDetailContent getSalesOpportunityDetail(String userId, String token, String saleChanceId)
	{
		return post("getSalesOpportunityDetail", SalesOpportunityDetailContent.class, "user_id", userId, "token", token, "sale_chance_id", saleChanceId);
	}

	public static SalesOpportunityListContent getSecondTypePage(String userId, String token, String customerComId, String page)
	{
		return post("getSecondTypePage", SalesOpportunityListContent.class, "user_id", userId, "token", token, "customer_com_id", customerComId, "page", page);
	}

	public static AddConfigContent getSimpleAllTableApps()
	{
		return post("getSimpleAllTableApps", AddConfigContent.class);
	}

	public static SslChatListContent getSslChatInfo(String userId, String token)
	{
		return post("getSslChatInfo", SslChatListContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent removeTableApp(String projectId, String appId, int type)
	{
		return post("removeTableApp", BaseContent.class, "project_id", projectId, "app_id", appId, "type", type);
	}

	public static ExcelAppModuleListContent getTableAppDatas(String userId, String token, String appId, String page, String sortField, boolean sortDesc, String filterField, String filterValue, String filter)
	{
		return post("getTableAppDatas", ExcelAppModuleListContent.class, "user_id", userId, "token", token, "app_id", appId, "page", page, "sort_field", sortField, "sort_desc", sortDesc, "filter_field", filterField, "filter_value", filterValue, "filter", filter);
	}

	public static JobListContent getTask4WorkPlan(String workplanId, String statu, String page, String pageSize)
	{
		return post("getTask4WorkPlan", JobListContent.class, "workplan_id", workplanId, "statu", statu, "page", page, "page_size", pageSize);
	}

	public static JobDetailResultContent getTaskByTaskId(String userId, String token, String taskId)
	{
		return post("getTaskByTaskId", JobDetailResultContent.class, "user_id", userId, "token", token, "task_id", taskId);
	}

	public static GroupProjectAndTaskCountContent getTaskCountByP2PUid(String userId, String token, String anotherUid)
	{
		return post("getTaskCountByP2PUid", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token, "another_uid", anotherUid);
	}

	public static DepartmentWorkBoardContent getTeamWorking()
	{
		return post("getTeamWorking", DepartmentWorkBoardContent.class, "user_id", "", "token", "");
	}

	public static WorkingCountContent getTeamWorkingCount()
	{
		return post("getTeamWorkingCount", WorkingCountContent.class, "user_id", "", "token", "");
	}

	public static String getToken()
	{
		UserProfile user = UserSession.getCurrentUser();
		return user == null ? "" : user.getToken();
	}

	public static UserAnalysisContent getUserAnalysis(String userId, String token)
	{
		return post("getUserAnalysis", UserAnalysisContent.class, "user_id", userId, "token", token);
	}

	public static UserAnalysisContent getUserAnalysisResult(String userId, String token)
	{
		return post("getUserAnalysisResult", UserAnalysisContent.class, "user_id", userId, "token", token);
	}

	public static UserCompayListContent getUserCompanies(String userId, String token)
	{
		return post("getUserCompanies", UserCompayListContent.class, "user_id", userId, "token", token);
	}

	public static RefreshFileIdResultContent getUserCompleteTaskCount(String userId, String token)
	{
		return post("getUserCompleteTaskCount", RefreshFileIdResultContent.class, "user_id", userId, "token", token);
	}

	public static String getUserId()
	{
		UserProfile user = UserSession.getCurrentUser();
		return user == null ? "" : user.getId();
	}

	public static UserLoginContent getUserInfoByThirdAccount(String accountType, String openId, String accessToken)
	{
		return post("getUserInfoByThirdAccount", UserLoginContent.class, "account_type", accountType, "open_id", openId, "access_token", accessToken);
	}

	public static UserLogDetailContent getUserLogDetail(String userId, String token, String logUserId, String groupId, String date)
	{
		return post("getUserLogDetail", UserLogDetailContent.class, "user_id", userId, "token", token, "log_user_id", logUserId, "group_id", groupId, "date", date);
	}

	public static UserLoginContent getUserLoginInfo(String userId, String token)
	{
		return post("getUserLoginInfo", UserLoginContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent getVerifyCode(String phone)
	{
		return post("getVerifyCode", BaseContent.class, "phone", phone);
	}

	public static BaseContent getVoiceVerify(String phone)
	{
		return post("getVoiceVerify", BaseContent.class, "phone", phone);
	}

	public static BaseContent getVoiceVerifyCode(String phone)
	{
		return post("getVoiceVerifyCode", BaseContent.class, "phone", phone);
	}

	public static WechatAccessTokenContent getWechatAccessTokenByCode(String code)
	{
		return post("getWechatAccessTokenByCode", WechatAccessTokenContent.class, "code", code);
	}

	public static GoogleAccessTokenContent getWeiboAccessToken(String code)
	{
		return post("getWeiboAccessToken", GoogleAccessTokenContent.class, "code", code);
	}

	public static WorkPlanDataContent getWorkPlanDetail(String planId, String isTree)
	{
		return post("getWorkPlanDetail", WorkPlanDataContent.class, "user_id", "", "token", "", "plan_id", planId, "is_tree", isTree);
	}

	public static WorkPlanListContent getWorkPlanList(String page, String target)
	{
		return post("getWorkPlanList", WorkPlanListContent.class, "user_id", "", "token", "", "page", page, "target", target);
	}

	public static GroupProjectAndTaskCountContent getWorkPlanTaskCount(String workplanId)
	{
		return post("getWorkPlanTaskCount", GroupProjectAndTaskCountContent.class, "workplan_id", workplanId);
	}

	public static WorkRecordDetailContent getWorkRecordDetail(String userId, String token, String recordId)
	{
		return post("getWorkRecordDetail", WorkRecordDetailContent.class, "user_id", userId, "token", token, "record_id", recordId);
	}

	public static WorkRecordListContent getWorkRecordListByCustomer(String userId, String token, String customerId, String lastId)
	{
		return post("getWorkRecordListByCustomer", WorkRecordListContent.class, "user_id", userId, "token", token, "customer_id", customerId, "last_id", lastId);
	}

	public static WorkRecordListContent getWorkRecordListByGroup(String userId, String token, String groupId, String lastId)
	{
		return post("getWorkRecordListByGroup", WorkRecordListContent.class, "user_id", userId, "token", token, "group_id", groupId, "last_id", lastId);
	}

	public static WorkRecordListContent getWorkRecordListByUserID(String userId, String token, String recordUserId, String lastId)
	{
		return post("getWorkRecordListByUserID", WorkRecordListContent.class, "user_id", userId, "token", token, "record_user_id", recordUserId, "last_id", lastId);
	}

	public static ExcelDetailContent handleExcel(String userId, String token, String excelId, String currPos, String action, String remark, String userIds, String deptIds)
	{
		return post("handleExcel", ExcelDetailContent.class, "user_id", userId, "token", token, "excel_id", excelId, "curr_pos", currPos, "action", action, "remark", remark, "user_ids", userIds, "dept_ids", deptIds);
	}

	public static GroupInfoContent inviteMember(String userId, String token, String groupId, String user)
	{
		return post("inviteMember", GroupInfoContent.class, "user_id", userId, "token", token, "group_id", groupId, "user", user);
	}

	public static JobListContent listCustomerTasks(String userId, String token, String customerId, String statu, int page, int pageSize)
	{
		return post("listCustomerTasks", JobListContent.class, "user_id", userId, "token", token, "customer_id", customerId, "statu", statu, "page", page, "page_size", pageSize);
	}

	public static JobListContent listGroupTasks(String userId, String token, String groupId, int page, int pageSize, boolean isGroup, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("listGroupTasks", JobListContent.class, "user_id", userId, "token", token, "from_group_id", groupId, "page", page, "page_size", pageSize, "is_group", isGroup, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static GroupUserLogScoreListContent listPersonalDailyLogs(String userId, String token, String date)
	{
		return post("listPersonalDailyLogs", GroupUserLogScoreListContent.class, "user_id", userId, "token", token, "date", date);
	}

	public static GroupUserLogScoreListContent listPersonalDailyLogs4Leave(String date)
	{
		return post("listPersonalDailyLogs4Leave", GroupUserLogScoreListContent.class, "date", date);
	}

	public static JobListContent listProjectTasks(String userId, String token, String projectId, int page, int pageSize, boolean isComplete, boolean isMine, boolean showChild)
	{
		return post("listProjectTasks", JobListContent.class, "user_id", userId, "token", token, "project_id", projectId, "page", page, "page_size", pageSize, "is_complete", isComplete, "is_mine", isMine, "show_child", showChild);
	}

	public static SalesOpportunityListContent listSalesOpportunities(String userId, String token, String page)
	{
		return post("listSalesOpportunities", SalesOpportunityListContent.class, "user_id", userId, "token", token, "page", page);
	}

	public static WorkHandOverContent listWorkHandOverData(String targetId, String type)
	{
		return post("listWorkHandOverData", WorkHandOverContent.class, "target_id", targetId, "type", type);
	}

	public static BaseContent loadCommonAppConfig(String type)
	{
		return post("loadCommonAppConfig", BaseContent.class, "type", type);
	}

	public static BaseContent logDevice(String userId, String token)
	{
		return post("logDevice", BaseContent.class, "user_id", userId, "token", token);
	}

	public static RegisterUserInfo login(String account, String password)
	{
		return post("login", RegisterUserInfo.class, "account", account, "password", password);
	}

	public static RegisterUserPullContent loginStep1(String account)
	{
		return post("loginStep1", RegisterUserPullContent.class, "account", account);
	}

	public static BaseContent logout(String userId, String token)
	{
		return post("logout", BaseContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent logoutDemoAccount(String userId, String token, String companyId)
	{
		return post("logoutDemoAccount", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId);
	}

	public static BaseContent modifyGroupAvatar(String userId, String token, String groupId, String groupPic)
	{
		return post("modifyGroupAvatar", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "group_pic", groupPic);
	}

	public static BaseContent modifyGroupName(String userId, String token, String groupId, String groupName)
	{
		return post("modifyGroupName", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "group_name", groupName);
	}

	public static Object parseJson(String json, Class<?> type)
	{
		try
		{
			return JSON.parseObject(GroupHttpClient.transform(json), type);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	public static RefreshFileIdResultContent reNewDownloadId(String userId, String token, String fileId)
	{
		return post("reNewDownloadId", RefreshFileIdResultContent.class, "user_id", userId, "token", token, "file_id", fileId);
	}

	public static ExcelDetailContent readConfirm(String excelId)
	{
		return post("readConfirm", ExcelDetailContent.class, "user_id", "", "token", "", "excel_id", excelId);
	}

	public static BaseContent readHomeFeeds(String userId, String token, String identifyId, String feedId, String module)
	{
		return post("readHomeFeeds", BaseContent.class, "user_id", userId, "token", token, "identify_id", identifyId, "feed_id", feedId, "module", module);
	}

	public static BaseContent readMsg(String userId, String token, String mids)
	{
		return post("readMsg", BaseContent.class, "user_id", userId, "token", token, "mids", mids);
	}

	public static BaseContent readUsersExtHomeFeeds(String userId, String token, String targetKey, String type, String module)
	{
		return post("readUsersExtHomeFeeds", BaseContent.class, "user_id", userId, "token", token, "target_key", targetKey, "type", type, "module", module);
	}

	public static RegisterUserInfo regByTuishibenId(String tuishibenId, String checkToken, String password, String nickname, String avatar, String tempImage)
	{
		return post("regByTuishibenId", RegisterUserInfo.class, "account", tuishibenId, "check_token", checkToken, "password", password, "nickname", nickname, "avatar", avatar, "temp_image", tempImage);
	}

	public static RegisterUserInfo registerTestAccount(String phone, String level, String verifyCode, boolean contactMe)
	{
		return post("registerTestAccount", RegisterUserInfo.class, "account", phone, "level", level, "verify_code", verifyCode, "contact_me", contactMe);
	}

	public static RegisterUserInfo registerUser(String account, String nickname, String password, String avatar, String tempImage)
	{
		return post("registerUser", RegisterUserInfo.class, "account", account, "nickname", nickname, "password", password, "avatar", avatar, "temp_image", tempImage);
	}

	public static CreateGroupContent replaceTempGroupMembers(String userId, String token, String groupId, String memberIds)
	{
		return post("replaceTempGroupMembers", CreateGroupContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_ids", memberIds);
	}

	public static BaseContent resendVerifyEmail(String email)
	{
		return post("resendVerifyEmail", BaseContent.class, "email", email);
	}

	public static BaseContent resetPassword(String account)
	{
		return post("resetPassword", BaseContent.class, "account", account);
	}

	public static SaleTargetDetailContent saveSalesTarget(String userId, String token, String saleTarget, String companyId)
	{
		return post("saveSalesTarget", SaleTargetDetailContent.class, "user_id", userId, "token", token, "sale_target", saleTarget, "company_id", companyId);
	}

	public static WorkPlanDataContent saveWorkPlan(String plan, String planId)
	{
		return post("saveWorkPlan", WorkPlanDataContent.class, "user_id", "", "token", "", "plan", plan, "plan_id", planId);
	}

	public static JobSearchContent searchByKeyword(String userId, String token, String keyword, int limit)
	{
		return post("searchByKeyword", JobSearchContent.class, "user_id", userId, "token", token, "keyword", keyword, "limit", limit);
	}

	public static SearchOrganizationContent searchCompanies(String userId, String token, String keyword, int page)
	{
		return post("searchCompanies", SearchOrganizationContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static FileSearchContent searchGroupFiles(String userId, String token, String keyword, int page)
	{
		return post("searchGroupFiles", FileSearchContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static ProjectListContent searchProject(String userId, String token, String keyword, String page)
	{
		return post("searchProject", ProjectListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static SalesOpportunityListContent searchSaleChance(String userId, String token, String keyword, String page)
	{
		return post("searchSaleChance", SalesOpportunityListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static SaleTargetListContent searchSaleTarget(String userId, String token, String keyword, String page)
	{
		return post("searchSaleTarget", SaleTargetListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static ExcelAppModuleListContent searchTableApp(String appId, String keyword, String field, String page)
	{
		return post("searchTableApp", ExcelAppModuleListContent.class, "app_id", appId, "keyword", keyword, "field", field, "page", page);
	}

	public static JobSearchContent searchTasks(String userId, String token, String keyword, int mode)
	{
		return post("searchTasks", JobSearchContent.class, "user_id", userId, "token", token, "keyword", keyword, "mode", mode);
	}

	public static SeachUserContent searchUser(String keyword)
	{
		return post("searchUser", SeachUserContent.class, "keyword", keyword);
	}

	public static SearchRegisterUserContent searchUsers(String keyword)
	{
		return post("searchUsers", SearchRegisterUserContent.class, "keyword", keyword);
	}

	public static BaseContent setCompanyCanInvite(String userId, String token, String companyId, String canInvite)
	{
		return post("setCompanyCanInvite", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "can_invite", canInvite);
	}

	public static CreateProjectContent getProjectDetail(String userId, String token, String projectId, boolean simple)
	{
		return post("getProjectDetail", CreateProjectContent.class, "user_id", userId, "token", token, "project_id", projectId, "simple", simple);
	}

	public static BaseContent setOrCancelCompanyManager(String action, String userId, String token, String companyId, String managerIds)
	{
		return post("setOrCancelCompanyManager", BaseContent.class, "action", action, "user_id", userId, "token", token, "company_id", companyId, "manager_ids", managerIds);
	}

	public static BaseContent setProjectArchived(String userId, String token, String projectId, boolean isArchive)
	{
		return post("setProjectArchived", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId, "is_archive", isArchive);
	}

	public static BaseContent setProjectContent(String userId, String token, String projectId, String content)
	{
		return post("setProjectContent", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId, "content", content);
	}

	public static BaseContent setProjectFollowers(String userId, String token, String projectId, String followerIds)
	{
		return post("setProjectFollowers", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId, "follower_ids", followerIds);
	}

	public static BaseContent setTaskCycle(String userId, String token, String taskId, String cycleType, String cycleEnd)
	{
		return post("setTaskCycle", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "cycle_type", cycleType, "cycle_end", cycleEnd);
	}

	public static BaseContent setTaskVisible(String userId, String token, String taskId, String visible, String notify)
	{
		return post("setTaskVisible", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "visible", visible, "notify", notify);
	}

	public static AddMemberContent shareTaskToWeixin(String userId, String token, String taskId, String nickname, String shareType)
	{
		return post("shareTaskToWeixin", AddMemberContent.class, "user_id", userId, "token", token, "task_id", taskId, "nickname", nickname, "share_type", shareType);
	}

	public static BaseContent shareWeixinSuccess(String userId, String token)
	{
		return post("shareWeixinSuccess", BaseContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent storeDataByJson(String json, String id, String type)
	{
		return post("storeDataByJson", BaseContent.class, "json", json, "id", id, "type", type);
	}

	public static SettingApplicationListIdContent storeDataByJson(String userId, String token, String companyId, String content, String type, String appId)
	{
		return post("storeDataByJson", SettingApplicationListIdContent.class, "user_id", userId, "token", token, "company_id", companyId, "content", content, "type", type, "app_id", appId);
	}

	public static BaseContent storeIflowData(String appId, String userList)
	{
		return post("storeIflowData", BaseContent.class, "user_id", "", "token", "", "app_id", appId, "user_list", userList);
	}

	public static BaseContent submitAnnInfo(String userId, String token, String groupIds, String title, String content, String isUrgent, String files)
	{
		return post("submitAnnInfo", BaseContent.class, "user_id", userId, "token", token, "group_ids", groupIds, "title", title, "content", content, "is_urgent", isUrgent, "files", files);
	}

	public static BaseContent submitApproval(String userId, String token, String flowId, String action, String nextApproverId, String remark, String aprId)
	{
		return post("submitApproval", BaseContent.class, "user_id", userId, "token", token, "flow_id", flowId, "action", action, "next_approver_id", nextApproverId, "remark", remark, "apr_id", aprId);
	}

	public static BaseContent submitApproverList(String userId, String token, String appId, String userList, String followerUids)
	{
		return post("submitApproverList", BaseContent.class, "user_id", userId, "token", token, "app_id", appId, "user_list", userList, "follower_uids", followerUids);
	}

	public static CheckinContent submitCheckin(String userId, String token, CheckinListContent.CheckinItemContent checkin)
	{
		return post("submitCheckin", CheckinContent.class, "user_id", userId, "token", token, "checkin", checkin);
	}

	public static CheckinSettingExContent submitCheckinRule(String userId, String token, String rule)
	{
		return post("submitCheckinRule", CheckinSettingExContent.class, "user_id", userId, "token", token, "rule", rule);
	}

	public static BaseContent submitCommonNoticeSetting(String userId, String token, String noticeTodayTodo, String noticeWriteStatus, String noticeWatchAnalysis)
	{
		return post("submitCommonNoticeSetting", BaseContent.class, "user_id", userId, "token", token, "notice_today_todo", noticeTodayTodo, "notice_write_status", noticeWriteStatus, "notice_watch_analysis", noticeWatchAnalysis);
	}

	public static BaseContent submitCustomItems(String userId, String token, String items, String approverIds, String followerUids, String templateId, String templateName)
	{
		return post("submitCustomItems", BaseContent.class, "user_id", userId, "token", token, "custom_items", items, "apr_ids", approverIds, "follower_uids", followerUids, "flow_tid", templateId, "flow_tname", templateName);
	}

	public static BaseContent submitFlowInfo(String userId, String token, String flowType, String desc, String item, String items, String approverIds, String followerUids, String preDaysApply)
	{
		return post("submitFlowInfo", BaseContent.class, "user_id", userId, "token", token, "flow_type", flowType, "desc", desc, "item", item, "items", items, "apr_ids", approverIds, "follower_uids", followerUids, "pre_days_apply", preDaysApply);
	}

	public static WorkBoardMyNowContent submitLocation(String projectId, String memo, int minutes, String address, double lat, double lng)
	{
		return post("submitLocation", WorkBoardMyNowContent.class, "user_id", "", "token", "", "project_id", projectId, "memo", memo, "minutes", minutes, "address", address, "lat", lat, "lng", lng);
	}

	public static UpdateStausResultContent submitUserStatu(String userId, String token, String type, String content, String location, String wifiName, String wifiMac, String fileId)
	{
		return post("submitUserStatu", UpdateStausResultContent.class, "user_id", userId, "token", token, "type", type, "content", content, "location", location, "wifi_name", wifiName, "wifi_mac", wifiMac, "file_id", fileId);
	}

	public static CompanySyncContent syncCompany(String userId, String token, String companyId, String groupsVersion, String since)
	{
		return post("syncCompany", CompanySyncContent.class, "user_id", userId, "token", token, "company_id", companyId, "groups_version", groupsVersion, "since", since);
	}

	public static BaseContent transUserGroup(String userId, String token, String companyId, String groupId, String groupIds)
	{
		return post("transUserGroup", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "group_id", groupId, "group_ids", groupIds);
	}

	public static BaseContent transferFile(String userId, String token, String folderId, String folderSpecial, String fileId)
	{
		return post("transferFile", BaseContent.class, "user_id", userId, "token", token, "folder_id", folderId, "folder_special", folderSpecial, "file_id", fileId);
	}

	public static BaseContent transferFileForFolder(String fileId, String folderId, String folderSpecial)
	{
		return post("transferFileForFolder", BaseContent.class, "file_id", fileId, "folder_id", folderId, "folder_special", folderSpecial);
	}

	public static BaseContent unbindAccount(String userId, String token, String accountType, String email, String phone)
	{
		return post("unbindAccount", BaseContent.class, "user_id", userId, "token", token, "account_type", accountType, "email", email, "phone", phone);
	}

	public static UpdateCustomerResultContent updateCustomer(String userId, String token, String customerId, List<NameValuePair> formFields)
	{
		List<Object> fields = new ArrayList<Object>(Arrays.asList("user_id", userId, "token", token, "customer_id", customerId));
		for (NameValuePair pair : formFields)
		{
			fields.add(pair.getName());
			fields.add(pair.getValue());
		}
		return post("updateCustomer", UpdateCustomerResultContent.class, fields.toArray());
	}

	public static BaseContent updateDisableTrans(String userId, String token, String companyId, String disableTrans)
	{
		return post("updateDisableTrans", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "disable_trans", disableTrans);
	}

	public static ExcelDetailContent updateField(String userId, String token, String excelId, String fields, String followerUids)
	{
		return post("updateField", ExcelDetailContent.class, "user_id", userId, "token", token, "excel_id", excelId, "fields", fields, "follower_uids", followerUids);
	}

	public static ExcelDetailContent updateFieldOnly(String userId, String token, String excelId, String fields)
	{
		return post("updateFieldOnly", ExcelDetailContent.class, "user_id", userId, "token", token, "excel_id", excelId, "fields", fields);
	}

	public static InitTableAppResultContent updateFields(String appId, String excelId, String field, String value)
	{
		return post("updateFields", InitTableAppResultContent.class, "app_id", appId, "excel_id", excelId, "field", field, "value", value);
	}

	public static ExcelDetailContent updateFieldsAndGotoNextBlock(String userId, String token, String excelId, String fields, String nextBlock)
	{
		return post("updateFieldsAndGotoNextBlock", ExcelDetailContent.class, "user_id", userId, "token", token, "excel_id", excelId, "fields", fields, "next_block", nextBlock);
	}

	public static BaseContent updateFileFolderInfo(String folderId, String folderName, String groupIds, String viewers)
	{
		return post("updateFileFolderInfo", BaseContent.class, "user_id", "", "token", "", "folder_id", folderId, "folder_name", folderName, "group_ids", groupIds, "viewers", viewers);
	}

	public static BaseContent updateMemberLists(String parentId, String folderName, String ownerIds, String groupIds, String viewers, String creatorId)
	{
		return post("updateMemberLists", BaseContent.class, "user_id", "", "token", "", "parent_id", parentId, "folder_name", folderName, "owner_ids", ownerIds, "group_ids", groupIds, "viewers", viewers, "creator_id", creatorId);
	}

	public static UserLoginContent updateOpenToken(String userId, String token, String accountType, String openId, String accessToken)
	{
		return post("updateOpenToken", UserLoginContent.class, "user_id", userId, "token", token, "account_type", accountType, "open_id", openId, "access_token", accessToken);
	}

	public static BaseContent updateTaskOwners(String userId, String token, String taskId, String ownerIds, String cycleType)
	{
		return post("updateTaskOwners", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_ids", ownerIds, "cycle_type", cycleType);
	}

	public static UploadFileResultContent uploadFile(String fileType, String filePath, Handler progressHandler)
	{
		try
		{
			String answer = GroupHttpClient.upload(serverUrl() + "uploadFile", "file_type", fileType, new File(filePath), progressHandler);
			return (UploadFileResultContent) parseJson(answer, UploadFileResultContent.class);
		}
		catch (HttpStatusException e)
		{
			return null;
		}
	}

	public static UploadFileContent uploadTaskFile(String userId, String token, String fileUrl, int width, int height, String size, String mode, String folderId, boolean isTask, String fileType, String title)
	{
		return post("uploadTaskFile", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "mode", mode, "folder_id", folderId, "is_task", isTask, "type", fileType, "title", title);
	}

	public static BaseContent upsertSaleChanceFiles(String userId, String token, String action, String fileIds, String saleChanceId)
	{
		return post("upsertSaleChanceFiles", BaseContent.class, "user_id", userId, "token", token, "action", action, "file_ids", fileIds, "sale_chance_id", saleChanceId);
	}

	public static SalesOpportunityDetailContent upsertSaleChanceFull(String userId, String token, String action, String isMiss, String name, String customerId, String customerComId, String estimatedDealDate, String estimatedDealSum, String realDealSum, String realDealDate, String desc, String fileIds, String saleSource, String salePhaseKey, String salePhaseValue, String saleChanceId)
	{
		return post("upsertSaleChanceFull", SalesOpportunityDetailContent.class, "user_id", userId, "token", token, "action", action, "is_miss", isMiss, "name", name, "customer_id", customerId, "customer_com_id", customerComId, "estimated_deal_date", estimatedDealDate, "estimated_deal_sum", estimatedDealSum, "real_deal_sum", realDealSum, "real_deal_date", realDealDate, "desc", desc, "file_ids", fileIds, "sale_source", saleSource, "sale_phase_key", salePhaseKey, "sale_phase_value", salePhaseValue, "sale_chance_id", saleChanceId);
	}

	public static BaseContent upsertSaleChanceProgress(String userId, String token, String action, String isMiss, String realDealSum, String realDealDate, String salePhaseKey, String salePhaseValue, String saleChanceId)
	{
		return post("upsertSaleChanceProgress", BaseContent.class, "user_id", userId, "token", token, "action", action, "is_miss", isMiss, "real_deal_sum", realDealSum, "real_deal_date", realDealDate, "sale_phase_key", salePhaseKey, "sale_phase_value", salePhaseValue, "sale_chance_id", saleChanceId);
	}

	public static BaseContent useCoupon(String userId, String token, String code, String couponType)
	{
		return post("useCoupon", BaseContent.class, "user_id", userId, "token", token, "code", code, "coupon_type", couponType);
	}

	public static BaseContent userApply(String userId, String token, String companyId, String msg)
	{
		return post("userApply", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "msg", msg);
	}

	public static ChatOperateContent voteTask(String taskId, String action, String voterId)
	{
		return post("voteTask", ChatOperateContent.class, "task_id", taskId, "action", action, "voter_id", voterId);
	}

	public static BaseContent voteUp(String userId, String token, String groupId, String mid, boolean isGroup, String action)
	{
		return post("voteUp", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "mid", mid, "is_group", isGroup, "action", action);
	}

	static String serverUrl()
	{
		String url = System.getProperty(SERVER_PROPERTY, "");
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * fields holds names and values in turn. A boolean goes as "1" or "0", a list or other object
	 * as its JSON text, null as "". An empty user_id or token is the signed-in user's.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T post(String endpoint, Class<T> type, Object... fields)
	{
		List<Parameter> params = new ArrayList<Parameter>();
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			Object value = fields[i + 1];
			String text;
			if (value == null)
				text = "";
			else if (value instanceof String || value instanceof Number)
				text = value.toString();
			else if (value instanceof Boolean)
				text = ((Boolean) value) ? "1" : "0";
			else
				text = JSON.toJSONString(value);
			if (text.isEmpty() && fields[i].equals("user_id"))
				text = getUserId();
			else if (text.isEmpty() && fields[i].equals("token"))
				text = getToken();
			params.add(new Parameter((String) fields[i], text));
		}
		try
		{
			return (T) parseJson(GroupHttpClient.post(serverUrl() + endpoint, params), type);
		}
		catch (HttpStatusException e)
		{
			return null;
		}
	}
}
