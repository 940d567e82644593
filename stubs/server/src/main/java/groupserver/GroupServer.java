package groupserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company's server, which can't be had; it is not part of the app. It listens
 * on loopback and keeps in memory what the app posts to GroupApi's endpoints. ROUTES says, for
 * each endpoint (named as its GroupApi method), which collection of records it works on, what it
 * does there, and where in the JSON answer the result goes. Every answer is computed from what
 * was stored: there are no fixed answers.
 *
 * Actions: add (the form fields become a new record with a new id), addAll (each object of a
 * JSON array field becomes a record; empty fields are left out), list, get, count, update (the fields are written over the
 * matching records), owner (the fields are written over the entry of the matching record's
 * owners whose user_id is the owner_id field), invite (a new user named by the nickname field
 * joins the matching task's owners, not yet accepting; the answer holds the owner and the
 * task_id), remove, login (finds the user by the matching fields and checks the
 * password; a new token is answered as jwt), code (a verification code is made for the fields and
 * printed, in place of a text message) and upload (a multipart file is kept and served at
 * files/<id>). A field holding a JSON object is merged into the record; one holding a JSON
 * array is kept as an array; the token field is never stored and passwords are never answered.
 *
 * The company's structure: createGroup makes a department (is_temp "0"); any other group is a
 * temporary one. A group keeps its members as group_users entries {user_id, user_role} (2 for
 * its managers). sync answers the temporary groups at reply and the company's tree (see tree)
 * as groups_tree; found adds a company as add does, the poster its creator, and answers its tree beside it; members
 * (options "group,users,change") gives the "|"-joined users (or the user_id of a JSON user) the
 * role change in the group, or takes them out for "-"; a company id for the group means its
 * no_group department, or for "-" all its departments; move takes the user (group_id) out of
 * all the company's departments into the "|"-joined group_ids; managers sets ("set") or cancels
 * the company's managers; approve decides a join application (state 1 waiting, 2 approved, 3
 * declined; once decided it answers 60039 or 60040) and puts an approved user in the no_group
 * department; enrol takes "contact|name|group" entries, finds or registers the user by account
 * and puts each in the group; profile answers a user as a member entry with the user's fields and bound phone and email;
 * config keeps the company's settings (the fields but the ids) in its ext_config; agent gives the
 * company the agent whose code the request names; people answers as member entries the users
 * whose id is the keyword or whose account or name holds it, and their count; project answers a
 * project with its task counts, comments and linked table apps; copy makes a new project of the fields, with copies
 * of the tasks of the project copy_of names when copy_tasks is 1 (open again unless copy_states
 * is 1). A project made without a department but with member_ids is cross-department
 * (is_crossdep "true"); a count of projects leaves out the archived ones, answered as archive_count.
 *
 * Approvals and apps (see flow and table): store keeps a setting in place of the one it names;
 * mine lists what the type names as the user's; decide and handle take a step of an approval
 * request or custom flow; pdf prints a request; apps answers the company's apps by list; rows
 * lists a table app's rows by keyword, field and filter; fields writes a row's blocks; read
 * records a reader's confirmation.
 *
 * The CRM's actions: save updates the record that its filters name, else adds one that carries
 * the filter values; detail answers a record (filters before "|") and, for each
 * "collection.field>path" after it, the records whose field holds its id; pull takes the param
 * (after "|", "param>field") out of the array field of the matching records; role lists the
 * records whose field for the role param ("param|role=field,...") holds user_id; last answers
 * the newest match. A sale target or opportunity gets its poster as creator_uid; an
 * opportunity's state is 3 when missed, else 2 at phase value 100, else 1; a work record's type
 * is 2 for a customer's, else 1, and its location [lng, lat]; a list answered at
 * "x.list" has its size at "x.count". crmteam makes the group the sales team (group_special crm)
 * of the company that the user manages and answers the company's module_crm with its group_id.
 *
 * The account's actions: companies answers the companies as the user (user_id) sees them:
 * is_member for those whose tree holds the user, is_apply the state of the user's join
 * application; getUserCompanies answers only the user's own
 * and applied-to ones, a search every match. reset gives the account's user a new password,
 * printed in place of a text or mail (60002 for an unknown account). third answers the user whose
 * contact binds the third-party account. demo makes, for a phone whose verification code is
 * right (else 60018), a demo user with a demo company. loginStep1 sends a verification code to an
 * account that is not yet registered.
 *
 * Reply: a dotted path ("data", "data.items"); "" merges the record into the answer; "path=f"
 * answers only the record's field f. Options: for list, get, count, update, remove and login a
 * comma list of filters, each "param" or "param=field" (equal) or "param~field" (contains),
 * skipped when the request leaves param empty (update and remove need at least one), or
 * "field==value" (always applied); "~" on an array field means it holds param, on text that it holds param in any case; for add
 * and addAll ":field" also puts the new id in field, "@field" puts the record's address, and
 * addAll names its array field first.
 *
 * Files: a folder keeps its viewers and group_ids as arrays and its poster as creator_id;
 * folders answers every folder with can_view "1" for the asking user (user_id) when the user
 * created it, is among its viewers or in one of its groups, or it names none; only its creator
 * removes a folder (else ERROR_NO_AUTHORITY), and only an empty one (else ERROR_FOLDER_NOT_EMPTY).
 * A file posted with a mode (from_group_id, folder_id, project_id) keeps its folder_id under
 * that name too. pay answers the price levels that the staff stored (pay_level) of the module
 * (payment_module, "" for the edition), or makes an unpaid order (order_no, data.pay_amount and
 * pay_amonut_real) for the real_price of the level's price for the posted days. A user keeps one
 * promo link (promo/<id>); promo answers the companies that name the user as promoter_uid, how
 * many have paid, and the promo_fee of those less what the user has asked for, and keeps such a
 * request (promo_fee) for all that is left.
 *
 * A group posted with member_ids is a temporary group of those users. The chat stand-in
 * (ChatGate) keeps messages in "chat" and read receipts in "read_state"; a file added to a chat
 * (addFileToGroupOrP2P) is told to its members there as an upload_file message; votes counts a
 * message's votes by kind. A filter value of "|"-joined ids matches any of them.
 *
 * Start: java groupserver.GroupServer [port] (8089 when not given).
 */
public class GroupServer
{
	/**
	 * endpoint, collection, action, reply, options
	 */
	static final String[][] ROUTES = {
		{ "addContact",                     "contact",           "add",    "data",                "" },
		{ "addCustomerComment",             "comment",           "add",    "data",                "" },
		{ "addDailylogComment",             "comment",           "add",    "data",                "" },
		{ "addDailylogEvaluation",          "daily_log",         "like",   "data",                "" },
		{ "addFileToGroupOrP2P",            "file",              "add",    "data",                "" },
		{ "addFileVisit",                   "file_visit",        "add",    "data",                "" },
		{ "addFlowComment",                 "comment",           "add",    "data",                "" },
		{ "addFollowers",                   "task",              "update", "data",                "job_id=id" },
		{ "addGroupManagers",               "group",             "members", "data",               "group_id,manager_id,2" },
		{ "addGroupMembers",                "group",             "members", "data",               "group_id,member_ids,0" },
		{ "addOrRemoveTasksToWorkPlan",     "work_plan",         "update", "data",                "plan_id=id" },
		{ "addOwners",                      "task",              "update", "data",                "job_id=id" },
		{ "addP2PContact",                  "p2p_contact",       "add",    "data",                "" },
		{ "addPersonalDailyContent",        "daily_log",         "save",   "data",                "user_id,date" },
		{ "addSubTask",                     "task",              "add",    "data",                "" },
		{ "addTableApp",                    "project_app",       "add",    "data",                "" },
		{ "addTaskComment",                 "comment",           "add",    "data",                "" },
		{ "addTaskCommentWithMentions",     "comment",           "add",    "data",                "" },
		{ "addWorkRecordComment",           "comment",           "add",    "data",                "" },
		{ "addWorkRecordEvaluation",        "work_record",       "update", "data",                "record_id=id" },
		{ "applyTransPromoFee",             "promo_fee",         "promo",  "data",                "" },
		{ "approveJoin",                    "apply",             "approve", "data",               "apply_id=id" },
		{ "batchCreateCustomers",           "customer",          "addAll", "data",                "customers" },
		{ "batchCreateFiles",               "file",              "addAll", "data",                "files:file_id" },
		{ "bindAgentCode",                  "company",           "agent",  "data",                "company_id,agent_code" },
		{ "cancelAccount",                  "user",              "remove", "data",                "user_id=id" },
		{ "cancelApply",                    "apply",             "remove", "data",                "user_id,company_id" },
		{ "cancelFollow",                   "customer",          "pull",   "data",                "customer_id=id|user_id>follower_uids" },
		{ "cancelGroupManagers",            "group",             "members", "data",               "group_id,manager_id,0" },
		{ "changeCompanyLogo",              "company",           "update", "data",                "company_id=id" },
		{ "changeCompanyName",              "company",           "update", "data",                "company_id=id" },
		{ "changeCrmGroups",                "group",             "crmteam", "data.module_crm",    "group_id" },
		{ "changeDates",                    "task",              "update", "data",                "task_id=id" },
		{ "changeFollowerUids",             "flow",              "update", "data",                "flow_id" },
		{ "changeGroupName",                "group",             "update", "data",                "group_id" },
		{ "changeGroupParent",              "group",             "update", "data",                "group_id" },
		{ "changeGroupPic",                 "group",             "update", "data",                "group_id" },
		{ "changeOwnerProgressOrDuration",  "task",              "owner",  "data",                "task_id=id" },
		{ "changeOwnerStatu",               "task",              "owner",  "data",                "task_id=id" },
		{ "changePassword",                 "user",              "update", "data",                "user_id=id,old_password=password" },
		{ "changeTaskContentRich",          "task",              "update", "data",                "task_id=id" },
		{ "changeTaskEndDate",              "task",              "update", "data",                "task_id=id" },
		{ "changeTaskField",                "task",              "update", "data",                "task_id=id" },
		{ "changeTaskGroup",                "task",              "update", "data",                "task_id=id" },
		{ "changeTaskProject",              "task",              "update", "data",                "task_id=id" },
		{ "changeUserInfo",                 "user",              "update", "data",                "target_user_id=id" },
		{ "changeWorkPlanField",            "work_plan",         "update", "data",                "plan_id=id" },
		{ "checkChatPermission",            "chat",              "list",   "data.items",          "target_id" },
		{ "checkVerifyKey",                 "verify",            "get",    "data",                "phone,code" },
		{ "cleanSuccessFeedback",           "feedback",          "remove", "data",                "user_id" },
		{ "clearHomeFeeds2",                "feed",              "remove", "data",                "user_id,module" },
		{ "copyProject",                    "project",           "copy",   "data",                "copy_of" },
		{ "createComment",                  "comment",           "add",    "data",                "" },
		{ "createCustomerStatusConfig",     "crm_config",        "save",   "data",                "user_id=owner" },
		{ "createGroup",                    "group",             "add",    "data",                ":group_id" },
		{ "createGroupMembers",             "group",             "enrol",  "data",                "group_id,members" },
		{ "createHybridComment",            "comment",           "add",    "data",                "" },
		{ "createIflowComment",             "comment",           "add",    "data",                "" },
		{ "createOrUpdateCrmCompany",       "crm_company",       "save",   "data",                "company_id=id" },
		{ "createPayOrder",                 "pay_order",         "pay",    "",                    "" },
		{ "createPhaseConfig",              "crm_config",        "save",   "data",                "user_id=owner" },
		{ "createProject",                  "project",           "save",   "data",                "project_id=id" },
		{ "createSaleChanceComment",        "comment",           "add",    "data",                "" },
		{ "createSalesTargetComment",       "comment",           "add",    "data",                "" },
		{ "createSourceConfig",             "crm_config",        "save",   "data",                "user_id=owner" },
		{ "createTableAppComment",          "comment",           "add",    "data",                "" },
		{ "createTask",                     "task",              "add",    "data",                "" },
		{ "createTempGroup",                "group",             "add",    "data",                ":group_id" },
		{ "createWorkRecord",               "work_record",       "add",    "data",                "" },
		{ "createWorkplanComment",          "comment",           "add",    "data",                "" },
		{ "delCompanyMember",               "group",             "members", "data",               "company_id,member_id,-" },
		{ "delGroupMember",                 "group",             "members", "data",               "group_id,member_id,-" },
		{ "delProject",                     "project",           "remove", "data",                "user_id" },
		{ "delSalesTargetItem",             "sale_target",       "remove", "data",                "sale_target_id=id" },
		{ "deleteAnnouncement",             "announcement",      "remove", "data",                "ann_id=id" },
		{ "deleteContact",                  "contact",           "remove", "data",                "user_id,contact,contact_type" },
		{ "deleteExcel",                    "excel",             "remove", "data",                "excel_id=id" },
		{ "deleteFiles",                    "file",              "remove", "data",                "file_id=id" },
		{ "deleteFlow",                     "flow",              "remove", "data",                "flow_id" },
		{ "deleteGroup",                    "group",             "remove", "data",                "group_id" },
		{ "deleteOwner",                    "task_owner",        "remove", "data",                "task_id,owner_id" },
		{ "deleteProject",                  "project",           "remove", "data",                "project_id=id" },
		{ "deleteTask",                     "task",              "remove", "data",                "task_id=id" },
		{ "deleteWorkPlanItem",             "work_plan",         "remove", "data",                "plan_id=id" },
		{ "deleteWorkRecord",               "work_record",       "remove", "data",                "record_id=id" },
		{ "dissolveGroup",                  "group",             "remove", "data",                "group_id" },
		{ "extractOpenId",                  "oauth",             "get",    "data.openid",         "code" },
		{ "favOrUnFavProject",              "project",           "update", "data",                "project_id=id" },
		{ "fetchCompletedTasksByDate",      "task",              "list",   "data",                "complete_date~complete_date,user_id~targets" },
		{ "fetchDeptDailyLogs",             "daily_log",         "daylogs", "data",               "" },
		{ "fetchGroupTopList",              "task",              "analyse", "data",               "" },
		{ "fetchGroupUserAnalysis",         "task",              "analyse", "data",               "" },
		{ "fetchProjectTasks",              "task",              "list",   "data",                "project_id,is_complete" },
		{ "fetchPromoInfo",                 "promo_fee",         "promo",  "data",                "" },
		{ "fetchTasksByGroupOrP2P",         "task",              "list",   "data",                "from_group_id~targets,is_complete" },
		{ "fetchTodayDutyInfo",             "checkin",           "duties", "data",                "" },
		{ "deleteFolder",                   "folder",            "remove", "data",                "folder_id=id" },
		{ "generatePdfFile",                "flow",              "pdf",    "data",                "flow_id" },
		{ "getAdFormInfo",                  "advertisement",     "get",    "data",                "" },
		{ "getAgentInfo",                   "agent",             "get",    "data",                "code" },
		{ "getAllCanViewWorkRecordList",    "work_record",       "list",   "data",                "" },
		{ "getAllCompanies",                "company",           "list",   "data",                "" },
		{ "getAllFlowTypes",                "flow_type",         "list",   "data",                "" },
		{ "getAllSalesOpportunities",       "sale_chance",       "list",   "data.list",           "page_type=state" },
		{ "getAllWorkRecordsCount",         "work_record",       "count",  "data.count",          "customer_id" },
		{ "getAnnouncementDetail",          "announcement",      "get",    "data",                "ann_id" },
		{ "getAnnouncementList",            "announcement",      "list",   "data",                "" },
		{ "getApplicationConfig",           "app_config",        "apps",   "data",                "" },
		{ "getApplicationSettings",         "app_setting",       "list",   "data",                "type,company_id" },
		{ "getApplyList",                   "apply",             "list",   "data",                "" },
		{ "getAppsByUserId",                "app_config",        "list",   "data",                "" },
		{ "getCheckRuleList",               "checkin_rule",      "rules",  "data",                "" },
		{ "getCompanyCheckinList",          "checkin",           "roster", "data",                "" },
		{ "getCompanyNewMsgHint",           "company_msg",       "get",    "data",                "user_id" },
		{ "getCompanyUserAnalysis",         "analyse",           "get",    "data",                "" },
		{ "getCompanyUserInfo",             "user",              "profile", "data",               "member_id" },
		{ "getCouponInfo",                  "coupon",            "get",    "data",                "code" },
		{ "getCrmCompanyList",              "crm_company",       "list",   "data",                "" },
		{ "getCrmConfig",                   "crm_config",        "get",    "data",                "" },
		{ "getCrossDepProjectAndTaskCount", "project",           "count",  "data.project_count",  "is_crossdep==true,is_archive==0" },
		{ "getCustomAppConfig",             "app_setting",       "list",   "data",                "type==customApp_config" },
		{ "getCustomOptionsList",           "custom_option",     "list",   "data",                "group_id" },
		{ "getCustomerCompany",             "crm_company",       "detail", "data.com_info",       "company_id=id|customer.customer_com_id>data.customers,sale_chance.customer_com_id>data.sale_chance_list" },
		{ "getCustomerDetail",              "customer",          "get",    "data",                "customer_id=id" },
		{ "getCustomerList",                "customer",          "list",   "data",                "" },
		{ "getCustomerSaleChanceList",      "sale_chance",       "list",   "data",                "customer_id" },
		{ "getCustomerTemplateList",        "customer_template", "list",   "data",                "" },
		{ "getDefaultData",                 "customer_template", "get",    "data",                "" },
		{ "getDetail",                      "working",           "work",   "data",                "" },
		{ "getDetailById",                  "excel",             "get",    "data",                "excel_id=id" },
		{ "getDutyTodayRank",               "checkin",           "rank",   "data",                "" },
		{ "getExcelDetail",                 "excel",             "get",    "data",                "excel_id=id" },
		{ "getFavProjectCount",             "project",           "count",  "data.project_count",  "is_fav==1,is_archive==0" },
		{ "getFavProjectList",              "project",           "list",   "data",                "is_fav==1" },
		{ "getFileDetail",                  "file",              "get",    "data",                "file_id=id" },
		{ "getFileFolderList",              "folder",            "list",   "data",                "" },
		{ "getFileListByGroupOrP2P",        "file",              "list",   "data",                "from_group_id" },
		{ "getFirstTypePage",               "sale_chance",       "list",   "data",                "customer_id" },
		{ "getFlowDetail",                  "flow",              "get",    "data",                "flow_id" },
		{ "getFollowerTasks",               "task",              "list",   "data",                "user_id~followers" },
		{ "getGlobalNotify",                "notify",            "list",   "data",                "" },
		{ "getGoogleAccessToken",           "oauth",             "get",    "",                    "code" },
		{ "getGroupAnalysis",               "task",              "analyse", "data",               "" },
		{ "getGroupFileItems",              "file",              "list",   "data",                "folder_id,type==files" },
		{ "getGroupProjectAndTaskCount",    "task",              "count",  "data.task_count",     "from_group_id~targets,is_complete==0" },
		{ "getGroupUserAnalyse",            "task",              "analyse", "data.items",         "" },
		{ "getGroupUserAnalysisSort",       "task",              "analyse", "data.items",         "" },
		{ "getGuideList",                   "guide",             "list",   "data",                "" },
		{ "getHandleTemplate",              "flow_template",     "get",    "data=user_list",      "app_id" },
		{ "getHomeFeeds2",                  "feed",              "list",   "data",                "user_id" },
		{ "getHomeFeedsByModule",           "feed",              "list",   "data",                "user_id,module" },
		{ "getHomeTasksByUserId",           "task",              "list",   "data",                "user_id~targets,is_complete" },
		{ "getImageFilesPage",              "file",              "list",   "data",                "folder_id,type==pic" },
		{ "getIndexedList",                 "custom_option",     "list",   "data",                "" },
		{ "getInviteUrl",                   "invite",            "add",    "data",                "@invite_url" },
		{ "getItemsByUserId",               "file",              "list",   "data",                "user_id" },
		{ "getLatestTuishibenId",           "tuishiben",         "add",    "data",                "" },
		{ "getLatestWorkRecordByCustomer",  "work_record",       "last",   "data",                "customer_id" },
		{ "getMsgVoteInfo",                 "vote",              "votes",  "data",                "mid" },
		{ "getMsgsByGroupId",               "chat",              "list",   "data",                "target" },
		{ "getNewFileFolderList",           "folder",            "folders", "data",               "" },
		{ "getNowWorking",                  "working",           "work",   "data",                "" },
		{ "createOrganization",             "company",           "found",  "data.company_info",   "" },
		{ "getOwnFlows",                    "flow",              "mine",   "data",                "1=flow_uid,2=apr_uids,3=follower_uids" },
		{ "getP2PCountByGroupIds",          "p2p_count",         "list",   "data",                "" },
		{ "getP2PMessages",                 "chat",              "list",   "data",                "target~ssl_users,user_id~ssl_users" },
		{ "getP2PMsg",                      "chat",              "list",   "data",                "target~users,user_id~users" },
		{ "getP2POrGroupFiles",             "file",              "list",   "data",                "from_group_id" },
		{ "getPagedList",                   "excel",             "mine",   "data",                "creator=user_id,signing_done=handler_uids" },
		{ "getPayLevelInfoAndMemo",         "pay_level",         "pay",    "data",                "" },
		{ "getPhoneVerifyKey",              "verify",            "code",   "data",                "phone" },
		{ "getPrevTasksList",               "task",              "list",   "data",                "from_group_id" },
		{ "getProjectAndTaskCount",         "project",           "count",  "data.project_count",  "is_archive==0" },
		{ "getProjectJobs",                 "task",              "list",   "data",                "project_id" },
		{ "getProjectList",                 "project",           "list",   "data",                "is_archive,keyword~title" },
		{ "getProjectList4OwnerOnly",       "project",           "list",   "data",                "is_archive" },
		{ "getProjectListSimple",           "project",           "list",   "data",                "is_archive,keyword=from_group_id" },
		{ "getProjectTasks",                "task",              "list",   "data",                "project_id" },
		{ "getPromoUrl",                    "promo",             "save",   "data=link",           "user_id" },
		{ "getReadState",                   "read_state",        "list",   "data",                "group_id,user_id~to" },
		{ "getRecommendPics",               "recommend_pic",     "get",    "data",                "" },
		{ "getRecommends",                  "user",              "list",   "data",                "" },
		{ "getResignedCheckinList",         "checkin",           "resigned", "data",              "" },
		{ "getSaleTargetDetail",            "sale_target",       "get",    "data",                "sale_target_id=id" },
		{ "getSaleTargetItems",             "sale_target",       "role",   "data",                "type|owner=owner_uids,creator=creator_uid,follower=follower_uids" },
		{ "getSaleTargetList",              "sale_target",       "list",   "data",                "" },
		{ "getSalesOpportunityDetail",      "sale_chance",       "get",    "data",                "sale_chance_id=id" },
		{ "getSecondTypePage",              "sale_chance",       "list",   "data",                "customer_com_id" },
		{ "getSimpleAllTableApps",          "app_config",        "list",   "data",                "" },
		{ "getSslChatInfo",                 "ssl_chat",          "list",   "data",                "" },
		{ "removeTableApp",                 "project_app",       "remove", "data",                "project_id,app_id" },
		{ "getTableAppDatas",               "excel",             "rows",   "data",                "" },
		{ "getTask4WorkPlan",               "task",              "list",   "data",                "workplan_id,statu=completion" },
		{ "getTaskByTaskId",                "task",              "get",    "data",                "task_id=id" },
		{ "getTaskCountByP2PUid",           "task",              "count",  "data.task_count",     "another_uid~targets,is_complete==0" },
		{ "getTeamWorking",                 "working",           "work",   "data",                "" },
		{ "getTeamWorkingCount",            "working",           "work",   "data",                "" },
		{ "getUserAnalysis",                "task",              "analyse", "data",               "" },
		{ "getUserAnalysisResult",          "task",              "analyse", "data",               "" },
		{ "getUserCompanies",               "company",           "companies", "data",             "" },
		{ "getUserCompleteTaskCount",       "task",              "count",  "data",                "user_id~targets,is_complete==1" },
		{ "getUserInfoByThirdAccount",      "contact",           "third",  "data",                "account_type,open_id" },
		{ "getUserLogDetail",               "daily_log",         "daylog", "data",                "" },
		{ "getUserLoginInfo",               "user",              "get",    "data",                "user_id=id" },
		{ "getVerifyCode",                  "verify",            "code",   "data",                "phone" },
		{ "getVoiceVerify",                 "verify",            "code",   "data",                "phone" },
		{ "getVoiceVerifyCode",             "verify",            "code",   "data",                "phone" },
		{ "getWechatAccessTokenByCode",     "oauth",             "get",    "",                    "code" },
		{ "getWeiboAccessToken",            "oauth",             "get",    "",                    "code" },
		{ "getWorkPlanDetail",              "work_plan",         "plan",   "data",                "" },
		{ "getWorkPlanList",                "work_plan",         "plans",  "data",                "" },
		{ "getWorkPlanTaskCount",           "task",              "count",  "data.task_count",     "workplan_id" },
		{ "getWorkRecordDetail",            "work_record",       "get",    "data",                "record_id=id" },
		{ "getWorkRecordListByCustomer",    "work_record",       "list",   "data",                "customer_id" },
		{ "getWorkRecordListByGroup",       "work_record",       "list",   "data",                "group_id" },
		{ "getWorkRecordListByUserID",      "work_record",       "list",   "data",                "record_user_id=user_id" },
		{ "handleExcel",                    "excel",             "handle", "data",                "excel_id=id" },
		{ "inviteMember",                   "group",             "members", "data",               "group_id,user,0" },
		{ "listCustomerTasks",              "task",              "list",   "data",                "customer_id" },
		{ "listGroupTasks",                 "task",              "list",   "data",                "from_group_id~targets,is_complete" },
		{ "listPersonalDailyLogs",          "daily_log",         "daylogs", "data",               "" },
		{ "listPersonalDailyLogs4Leave",    "daily_log",         "daylogs", "data",               "" },
		{ "listProjectTasks",               "task",              "list",   "data",                "project_id,is_complete" },
		{ "listSalesOpportunities",         "sale_chance",       "list",   "data",                "" },
		{ "listWorkHandOverData",           "hand_over",         "get",    "data",                "target_id=id" },
		{ "loadCommonAppConfig",            "app_setting",       "list",   "data",                "type" },
		{ "logDevice",                      "device",            "add",    "data",                "" },
		{ "login",                          "user",              "login",  "data",                "account" },
		{ "loginStep1",                     "user",              "count",  "data.isRegister",     "account" },
		{ "logout",                         "user",              "update", "data",                "user_id=id" },
		{ "logoutDemoAccount",              "user",              "update", "data",                "user_id=id" },
		{ "modifyGroupAvatar",              "group",             "update", "data",                "group_id" },
		{ "modifyGroupName",                "group",             "update", "data",                "group_id" },
		{ "reNewDownloadId",                "file",              "get",    "data=id",             "file_id=id" },
		{ "readConfirm",                    "excel",             "read",   "data",                "excel_id=id" },
		{ "readHomeFeeds",                  "feed",              "update", "data",                "user_id,feed_id,module" },
		{ "readMsg",                        "chat",              "remove", "data",                "mids=mid" },
		{ "readUsersExtHomeFeeds",          "feed",              "update", "data",                "target_key" },
		{ "regByTuishibenId",               "user",              "add",    "data",                "" },
		{ "registerTestAccount",            "user",              "demo",   "data",                "" },
		{ "registerUser",                   "user",              "add",    "data",                "" },
		{ "replaceTempGroupMembers",        "group",             "update", "data",                "group_id" },
		{ "resendVerifyEmail",              "verify",            "code",   "data",                "email" },
		{ "resetPassword",                  "user",              "reset",  "data",                "account" },
		{ "saveSalesTarget",                "sale_target",       "save",   "data",                "company_id=id" },
		{ "saveWorkPlan",                   "work_plan",         "save",   "data",                "plan_id=id" },
		{ "searchByKeyword",                "task",              "list",   "data.items",          "keyword~content" },
		{ "searchCompanies",                "company",           "companies", "data.items",       "keyword~company_name" },
		{ "searchGroupFiles",               "file",              "list",   "data.items",          "keyword~title" },
		{ "searchProject",                  "project",           "list",   "data",                "keyword~title" },
		{ "searchSaleChance",               "sale_chance",       "list",   "data",                "keyword~name" },
		{ "searchSaleTarget",               "sale_target",       "list",   "data",                "keyword~title" },
		{ "searchTableApp",                 "excel",             "rows",   "data",                "" },
		{ "searchTasks",                    "task",              "list",   "data.items",          "keyword~content,user_id~targets" },
		{ "searchUser",                     "user",              "people", "data.items",          "keyword" },
		{ "searchUsers",                    "user",              "people", "data.items",          "keyword" },
		{ "setCompanyCanInvite",            "company",           "config", "data",                "company_id" },
		{ "getProjectDetail",               "project",           "project", "data",               "project_id" },
		{ "setOrCancelCompanyManager",      "company",           "managers", "data",              "company_id,manager_ids" },
		{ "setProjectArchived",             "project",           "update", "data",                "project_id=id" },
		{ "setProjectContent",              "project",           "update", "data",                "project_id=id" },
		{ "setProjectFollowers",            "project",           "update", "data",                "project_id=id" },
		{ "setTaskCycle",                   "task",              "update", "data",                "task_id=id" },
		{ "setTaskVisible",                 "task",              "update", "data",                "task_id=id" },
		{ "shareTaskToWeixin",              "task",              "invite", "data",                "task_id=id" },
		{ "shareWeixinSuccess",             "share",             "add",    "data",                "" },
		{ "storeDataByJson",                "app_setting",       "store",  "data",                "" },
		{ "storeIflowData",                 "excel",             "add",    "data",                "" },
		{ "submitAnnInfo",                  "announcement",      "add",    "data",                ":ann_id" },
		{ "submitApproval",                 "flow",              "decide", "data",                "flow_id" },
		{ "submitApproverList",             "excel",             "add",    "data",                "" },
		{ "submitCheckin",                  "checkin",           "checkin", "data",               "" },
		{ "submitCheckinRule",              "checkin_rule",      "rule",   "data",                "" },
		{ "submitCommonNoticeSetting",      "user",              "update", "data",                "user_id=id" },
		{ "submitCustomItems",              "flow",              "add",    "data",                ":flow_id" },
		{ "submitFlowInfo",                 "flow",              "add",    "data",                ":flow_id" },
		{ "submitLocation",                 "working",           "work",   "data",                "" },
		{ "submitUserStatu",                "checkin",           "add",    "data",                "" },
		{ "syncCompany",                    "group",             "sync",   "groups_temp",         "company_id" },
		{ "transUserGroup",                 "group",             "move",   "data",                "company_id,group_id,group_ids" },
		{ "transferFile",                   "file",              "remove", "data",                "file_id=id,folder_id" },
		{ "transferFileForFolder",          "file",              "update", "data",                "file_id=id" },
		{ "unbindAccount",                  "contact",           "remove", "data",                "user_id,account_type,phone=contact,email=contact" },
		{ "updateCustomer",                 "customer",          "update", "data",                "customer_id=id" },
		{ "updateDisableTrans",             "company",           "config", "data",                "company_id" },
		{ "updateField",                    "excel",             "fields", "data",                "excel_id=id" },
		{ "updateFieldOnly",                "excel",             "fields", "data",                "excel_id=id" },
		{ "updateFields",                   "excel",             "update", "data",                "excel_id=id" },
		{ "updateFieldsAndGotoNextBlock",   "excel",             "update", "data",                "excel_id=id" },
		{ "updateFileFolderInfo",           "folder",            "update", "data",                "folder_id=id" },
		{ "updateMemberLists",              "folder",            "add",    "data",                "" },
		{ "updateOpenToken",                "contact",           "add",    "data",                "" },
		{ "updateTaskOwners",               "task",              "update", "data",                "task_id=id" },
		{ "uploadFile",                     "file",              "upload", "data",                "" },
		{ "uploadTaskFile",                 "file",              "add",    "data",                "" },
		{ "upsertSaleChanceFiles",          "sale_chance",       "update", "data",                "sale_chance_id=id" },
		{ "upsertSaleChanceFull",           "sale_chance",       "save",   "data",                "sale_chance_id=id" },
		{ "upsertSaleChanceProgress",       "sale_chance",       "update", "data",                "sale_chance_id=id" },
		{ "useCoupon",                      "coupon",            "update", "data",                "code" },
		{ "userApply",                      "apply",             "add",    "data",                "" },
		{ "voteTask",                       "vote",              "add",    "data",                "" },
		{ "voteUp",                         "vote",              "add",    "data",                "" },
	};

	private final Map<String, String[]> routes = new HashMap<String, String[]>();
	private final Map<String, List<JSONObject>> collections = new HashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private final HttpServer http;
	private long nextId = 1;

	/**
	 * Takes a message that the server sends into a chat (see uploaded); the chat stand-in
	 * (ChatGate) sets it to relay the message to the chat's members.
	 */
	Consumer<JSONObject> chat = message -> store("chat", message);

	public GroupServer(int port) throws IOException
	{
		for (String[] route : ROUTES)
			routes.put(route[0], route);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		GroupServer server = new GroupServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.start();
		System.out.println("Stand-in server at " + server.url() + " (set -Djalvenix.server=" + server.url() + ")");
	}

	public void start()
	{
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	/**
	 * The address to give GroupApi, with the port actually bound (port 0 picks a free one).
	 */
	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/**
	 * Keeps a record that the server's own staff would enter (no app endpoint makes it, e.g. a
	 * company with the date its payment runs to), with a new id, and gives it back.
	 */
	public synchronized JSONObject store(String collection, JSONObject record)
	{
		stamp(record, collection, "", url());
		collections.computeIfAbsent(collection, name -> new ArrayList<JSONObject>()).add(record);
		return record;
	}

	/**
	 * Drops the records of the collection that match (for the chat stand-in).
	 */
	public synchronized void removeIf(String collection, Predicate<JSONObject> match)
	{
		collections.getOrDefault(collection, new ArrayList<JSONObject>()).removeIf(match);
	}

	/**
	 * The records that the collection holds now (what the app has posted), for a test to read.
	 */
	public synchronized List<JSONObject> records(String collection)
	{
		return new ArrayList<JSONObject>(collections.getOrDefault(collection, new ArrayList<JSONObject>()));
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath().substring(1);
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			byte[] body = readAll(exchange.getRequestBody());
			if (exchange.getRequestMethod().equals("GET"))
			{
				byte[] stored = fetch(path);
				send(exchange, stored == null ? 404 : 200, stored == null ? new byte[0] : stored, "application/octet-stream");
				return;
			}
			String[] route = routes.get(path);
			if (route == null || !exchange.getRequestMethod().equals("POST"))
			{
				send(exchange, route == null ? 404 : 405, new byte[0], "text/plain");
				return;
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			byte[] upload = null;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				upload = readMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
			else
				readForm(new String(body, StandardCharsets.UTF_8), params);
			JSONObject answer;
			JSONObject said = null;
			synchronized (this)
			{
				answer = act(route, params, upload, base);
				JSONObject added = route[0].equals("addFileToGroupOrP2P") && answer.get("data") instanceof JSONObject ? answer.getJSONObject("data") : new JSONObject();
				if (!"1".equals(added.getString("is_task")) && added.getString("from_group_id") != null)
					said = uploaded(added);
			}
			// Outside the lock: the chat stand-in takes its own first, then the server's.
			if (said != null)
				chat.accept(said);
			send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
		}
		catch (RuntimeException e)
		{
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	/**
	 * GET files/<id> gives an uploaded file; GET <collection>/<id> gives a record.
	 */
	private synchronized byte[] fetch(String path)
	{
		int slash = path.indexOf('/');
		if (slash < 0)
			return null;
		String collection = path.substring(0, slash);
		String id = path.substring(slash + 1);
		if (collection.equals("files"))
			return files.get(id);
		List<JSONObject> records = collections.get(collection);
		if (records != null)
		{
			for (JSONObject record : records)
			{
				if (id.equals(record.getString("id")))
					return withoutPassword(record).toJSONString().getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private JSONObject act(String[] route, Map<String, String> params, byte[] upload, String base)
	{
		String collection = route[1];
		String action = route[2];
		String reply = route[3];
		String options = route[4];
		List<JSONObject> records = collections.get(collection);
		if (records == null)
		{
			records = new ArrayList<JSONObject>();
			collections.put(collection, records);
		}
		JSONObject answer = new JSONObject(true);
		answer.put("result", "TRUE");
		answer.put("errorcode", "");
		if (!params.getOrDefault("handover_user_id", "").isEmpty())
			handOver(params.get("member_id"), params.get("handover_user_id"));
		List<JSONObject> matches;
		switch (action)
		{
			case "add":
			{
				JSONObject record = record(params, null, false);
				stamp(record, collection, options, base);
				records.add(record);
				derive(route[0], collection, record, params);
				put(answer, reply, record);
				return answer;
			}
			case "addAll":
			{
				String field = options.split("[:@]")[0];
				JSONArray items = JSON.parseArray(params.get(field));
				JSONArray added = new JSONArray();
				for (int i = 0; items != null && i < items.size(); i++)
				{
					JSONObject record = record(params, field, false);
					record.putAll(items.getJSONObject(i));
					stamp(record, collection, options.substring(field.length()), base);
					records.add(record);
					added.add(withoutPassword(record));
				}
				put(answer, reply, added);
				return answer;
			}
			case "store":
			case "mine":
			case "decide":
			case "pdf":
				return flow(route, params, answer, records, base);
			case "apps":
			case "rows":
			case "fields":
			case "handle":
			case "read":
				return table(route, params, answer, records);
			case "list":
			{
				JSONArray list = new JSONArray();
				for (JSONObject record : matching(records, params, options))
					list.add(reader(route[0], record, params));
				put(answer, reply, list);
				if (reply.endsWith(".list"))
					put(answer, reply.replace(".list", ".count"), String.valueOf(list.size()));
				return answer;
			}
			case "count":
				put(answer, reply, matching(records, params, options).size());
				if (route[0].equals("loginStep1") && matching(records, params, options).isEmpty())
					act(routes.get("getPhoneVerifyKey"), Map.of("phone", params.get("account")), null, base);
				if (reply.equals("data.task_count"))
					put(answer, "data.complete_count", matching(records, params, options.replace("==0", "==1") + ",is_complete==1").size());
				if (reply.equals("data.project_count"))
					put(answer, "data.archive_count", matching(records, params, options.replace("is_archive==0", "is_archive==1")).size());
				return answer;
			case "get":
				matches = matching(records, params, options);
				if (matches.isEmpty())
					return fail(answer, "NOT_FOUND");
				put(answer, reply, reader(route[0], matches.get(0), params));
				return answer;
			case "update":
				matches = matching(records, params, options);
				if (matches.isEmpty() || filtersUsed(params, options) == 0)
					return fail(answer, "NOT_FOUND");
				JSONObject changes = record(params, null, true);
				for (String filter : options.split(","))
					changes.remove(filter.split("[=~]")[0]);
				changes.remove("id");
				if (changes.containsKey("field_key"))
					changes.put((String) changes.remove("field_key"), changes.remove("field_value"));
				for (JSONObject record : matches)
				{
					record.putAll(changes);
					derive(route[0], collection, record, params);
				}
				put(answer, reply, matches.get(0));
				return answer;
			case "invite":
			{
				matches = matching(records, params, options);
				if (matches.isEmpty() || filtersUsed(params, options) == 0)
					return fail(answer, "NOT_FOUND");
				JSONObject guest = store("user", new JSONObject(true).fluentPut("nickname", params.get("nickname")).fluentPut("share_type", params.get("share_type")));
				JSONObject owner = new JSONObject(true).fluentPut("user_id", guest.getString("id")).fluentPut("nickname", guest.getString("nickname"))
						.fluentPut("statu", "4-not_accept").fluentPut("who_add", params.get("user_id"));
				matches.get(0).getJSONArray("owners").add(owner);
				derive(route[0], collection, matches.get(0), params);
				answer.put("task_id", matches.get(0).getString("id"));
				put(answer, reply, owner);
				return answer;
			}
			case "owner":
			{
				matches = matching(records, params, options);
				if (matches.isEmpty() || filtersUsed(params, options) == 0)
					return fail(answer, "NOT_FOUND");
				JSONObject entry = null;
				for (Object owner : matches.get(0).getJSONArray("owners"))
					entry = ((JSONObject) owner).getString("user_id").equals(params.get("owner_id")) ? (JSONObject) owner : entry;
				if (entry == null)
					return fail(answer, "NOT_FOUND");
				entry.putAll(record(params, "owner_id", true));
				entry.put("user_id", params.get("owner_id"));
				entry.remove("task_id");
				derive(route[0], collection, matches.get(0), params);
				put(answer, reply, matches.get(0));
				return answer;
			}
			case "remove":
				matches = matching(records, params, options);
				if (matches.isEmpty() || filtersUsed(params, options) == 0)
					return fail(answer, "NOT_FOUND");
				if (collection.equals("folder") && !params.get("user_id").equals(matches.get(0).getString("creator_id")))
					return fail(answer, "ERROR_NO_AUTHORITY");
				if (collection.equals("folder") && !matching(collections.getOrDefault("file", new ArrayList<JSONObject>()), params, "folder_id").isEmpty())
					return fail(answer, "ERROR_FOLDER_NOT_EMPTY");
				records.removeAll(matches);
				return answer;
			case "folders":
			{
				JSONArray list = new JSONArray();
				String userId = params.getOrDefault("user_id", "");
				for (JSONObject folder : records)
				{
					JSONArray viewers = folder.getJSONArray("viewers");
					JSONArray groups = folder.getJSONArray("group_ids");
					boolean open = viewers.isEmpty() && groups.isEmpty() || viewers.contains(userId) || members(groups).contains(userId) || userId.equals(folder.getString("creator_id"));
					list.add(withoutPassword(folder).fluentPut("can_view", open ? "1" : "0"));
				}
				put(answer, reply, list);
				return answer;
			}
			case "login":
				matches = filtersUsed(params, options) == 0 ? new ArrayList<JSONObject>() : matching(records, params, options);
				if (matches.isEmpty())
					return fail(answer, "60002");
				JSONObject user = matches.get(0);
				if (!String.valueOf(params.get("password")).equals(user.getString("password")))
					return fail(answer, "60003");
				String token = Long.toHexString(random.nextLong());
				user.put("token", token);
				answer.put("jwt", token);
				put(answer, reply, user);
				return answer;
			case "code":
			{
				JSONObject record = record(params, null, false);
				record.put("code", String.format("%06d", random.nextInt(1000000)));
				stamp(record, collection, "", base);
				records.add(record);
				System.out.println("Verification code for " + params + ": " + record.getString("code"));
				return answer;
			}
			case "companies":
			{
				JSONArray list = new JSONArray();
				String userId = params.getOrDefault("user_id", "");
				for (JSONObject record : matching(records, params, options))
				{
					JSONObject company = withoutPassword(record);
					JSONObject apply = null;
					for (JSONObject applied : collections.getOrDefault("apply", new ArrayList<JSONObject>()))
						apply = userId.equals(applied.getString("user_id")) && company.getString("id").equals(applied.getString("company_id")) ? applied : apply;
					boolean member = members(new JSONArray().fluentAdd(company.getString("id"))).contains(userId);
					company.put("is_member", member ? "1" : "0");
					company.put("is_apply", member || apply == null ? "0" : apply.getString("state"));
					company.putIfAbsent("creator_nickname", nickname(String.valueOf(company.get("creator_uid"))));
					company.put("atd_config", atdConfig(userId));
					if (member || apply != null || route[0].startsWith("search"))
						list.add(company);
				}
				put(answer, reply, list);
				return answer;
			}
			case "reset":
				matches = filtersUsed(params, options) == 0 ? new ArrayList<JSONObject>() : matching(records, params, options);
				if (matches.isEmpty())
					return fail(answer, "60002");
				matches.get(0).put("password", String.format("%06d", random.nextInt(1000000)));
				System.out.println("New password for " + params + ": " + matches.get(0).getString("password"));
				return answer;
			case "third":
			{
				matches = filtersUsed(params, options) < 2 ? new ArrayList<JSONObject>() : matching(records, params, options);
				JSONObject bound = null;
				for (JSONObject known : collections.getOrDefault("user", new ArrayList<JSONObject>()))
					bound = !matches.isEmpty() && known.getString("id").equals(matches.get(0).getString("user_id")) ? known : bound;
				if (bound == null)
					return fail(answer, "NOT_FOUND");
				put(answer, reply, bound);
				return answer;
			}
			case "demo":
			{
				JSONObject code = null;
				for (JSONObject sent : collections.getOrDefault("verify", new ArrayList<JSONObject>()))
					code = params.get("account").equals(sent.getString("phone")) && params.get("verify_code").equals(sent.getString("code")) ? sent : code;
				if (code == null)
					return fail(answer, "60018");
				JSONObject demo = new JSONObject(true).fluentPut("nickname", "体验用户").fluentPut("phone", params.get("account"));
				stamp(demo, collection, "", base);
				records.add(demo);
				JSONObject company = new JSONObject(true).fluentPut("company_name", "演示公司").fluentPut("creator_uid", demo.getString("id"))
						.fluentPut("creator_nickname", demo.getString("nickname")).fluentPut("is_test_company", "1").fluentPut("person_num", params.get("level"));
				stamp(company, "company", "", base);
				collections.computeIfAbsent("company", name -> new ArrayList<JSONObject>()).add(company);
				put(answer, reply, demo);
				put(answer, reply + ".company", new JSONArray().fluentAdd(company.fluentPut("is_member", "1")));
				return answer;
			}
			case "upload":
			{
				if (upload == null)
					return fail(answer, "NO_FILE");
				JSONObject record = record(params, null, false);
				stamp(record, collection, "", base);
				files.put(record.getString("id"), upload);
				record.put("url", base + "files/" + record.getString("id"));
				record.put("size", String.valueOf(upload.length));
				BufferedImage image = null;
				try
				{
					image = ImageIO.read(new ByteArrayInputStream(upload));
				}
				catch (IOException e)
				{
					// not a picture: no width or height
				}
				record.put("width", image == null ? 0 : image.getWidth());
				record.put("height", image == null ? 0 : image.getHeight());
				records.add(record);
				put(answer, reply, record);
				return answer;
			}
			case "save":
			{
				// The record that the filters name is updated; without one a record is added
				// that carries the filter values.
				boolean found = filtersUsed(params, options) > 0 && !matching(records, params, options).isEmpty();
				JSONObject saved = act(new String[] { route[0], collection, found ? "update" : "add", reply, found ? options : "" }, params, upload, base);
				for (String filter : found ? new String[0] : options.split(","))
				{
					String[] parts = filter.split("=");
					if (parts.length > 1 && !params.getOrDefault(parts[0], "").isEmpty())
						records.get(records.size() - 1).put(parts[1], params.get(parts[0]));
				}
				return saved;
			}
			case "detail":
			{
				String[] parts = options.split("\\|");
				matches = matching(records, params, parts[0]);
				if (matches.isEmpty() || filtersUsed(params, parts[0]) == 0)
					return fail(answer, "NOT_FOUND");
				put(answer, reply, matches.get(0));
				for (String join : parts.length > 1 ? parts[1].split(",") : new String[0])
				{
					JSONArray linked = new JSONArray();
					String field = join.substring(join.indexOf('.') + 1, join.indexOf('>'));
					for (JSONObject record : collections.getOrDefault(join.substring(0, join.indexOf('.')), new ArrayList<JSONObject>()))
					{
						if (matches.get(0).getString("id").equals(record.getString(field)))
							linked.add(withoutPassword(record));
					}
					put(answer, join.substring(join.indexOf('>') + 1), linked);
				}
				return answer;
			}
			case "pull":
			{
				String[] parts = options.split("\\|");
				String[] pulled = parts[1].split(">");
				matches = matching(records, params, parts[0]);
				if (matches.isEmpty() || filtersUsed(params, parts[0]) == 0)
					return fail(answer, "NOT_FOUND");
				for (JSONObject record : matches)
				{
					if (record.get(pulled[1]) instanceof JSONArray)
						record.getJSONArray(pulled[1]).remove(params.get(pulled[0]));
				}
				put(answer, reply, matches.get(0));
				return answer;
			}
			case "role":
			{
				// The role param names the field that must hold the user: an array of ids or one id.
				String[] parts = options.split("\\|");
				String field = "";
				for (String role : parts[1].split(","))
					field = role.startsWith(params.getOrDefault(parts[0], "") + "=") ? role.substring(role.indexOf('=') + 1) : field;
				JSONArray list = new JSONArray();
				for (JSONObject record : records)
				{
					Object holder = record.get(field);
					if (holder instanceof JSONArray ? ((JSONArray) holder).contains(params.get("user_id")) : String.valueOf(holder).equals(params.get("user_id")))
						list.add(withoutPassword(record));
				}
				put(answer, reply, list);
				return answer;
			}
			case "pay":
			{
				// The price levels of the module (payment_module, "" the edition); an order is for
				// the amount of its level's price for its days.
				JSONArray levels = new JSONArray();
				String amount = null;
				for (JSONObject level : collections.getOrDefault("pay_level", new ArrayList<JSONObject>()))
				{
					if (!params.getOrDefault("payment_module", "").equals(level.getOrDefault("payment_module", "")))
						continue;
					levels.add(level);
					for (Object price : level.getString("level").equals(params.get("level")) ? level.getJSONArray("price") : new JSONArray())
						amount = ((JSONObject) price).getString("days").equals(params.get("days")) ? ((JSONObject) price).getString("real_price") : amount;
				}
				if (route[0].equals("getPayLevelInfoAndMemo"))
				{
					put(answer, reply, levels);
					return answer;
				}
				if (amount == null)
					return fail(answer, "NOT_FOUND");
				JSONObject order = record(params, null, false);
				stamp(order, collection, "", base);
				order.fluentPut("order_no", order.getString("id")).fluentPut("paid", "0").put("data", new JSONObject(true).fluentPut("pay_amount", amount).fluentPut("pay_amonut_real", amount));
				records.add(order);
				put(answer, reply, order);
				return answer;
			}
			case "work":
				return work(route[0], params, answer, records, base);
			case "analyse":
				put(answer, reply, analyse(route[0], params));
				return answer;
			case "promo":
			{
				// The user's referrals: the companies that name the user as promoter_uid, those
				// that have paid, and their promo_fee less what the user has asked for (trans).
				String userId = params.getOrDefault("user_id", "");
				int total = 0;
				int paid = 0;
				int fee = 0;
				for (JSONObject company : collections.getOrDefault("company", new ArrayList<JSONObject>()))
				{
					boolean referred = userId.equals(company.getString("promoter_uid"));
					boolean paying = referred && !company.getString("payed_time").isEmpty();
					total += referred ? 1 : 0;
					paid += paying ? 1 : 0;
					fee += paying ? company.getIntValue("promo_fee") : 0;
				}
				JSONArray trans = new JSONArray();
				for (JSONObject asked : records)
				{
					if (userId.equals(asked.getString("user_id")))
					{
						trans.add(asked);
						fee -= asked.getIntValue("pay_fee");
					}
				}
				if (route[0].equals("fetchPromoInfo"))
				{
					put(answer, reply, new JSONObject(true).fluentPut("total_count", String.valueOf(total)).fluentPut("notpay_count", String.valueOf(total - paid))
							.fluentPut("pay_count", String.valueOf(paid)).fluentPut("pay_fee", String.valueOf(fee)).fluentPut("trans", trans));
					return answer;
				}
				if (fee <= 0)
					return fail(answer, "NO_FEE");
				JSONObject asked = new JSONObject(true).fluentPut("user_id", userId).fluentPut("trans_type", params.get("type"))
						.fluentPut("alipay_passport", params.get("account")).fluentPut("pay_fee", String.valueOf(fee)).fluentPut("is_done", "0");
				stamp(asked, collection, "", base);
				records.add(asked);
				put(answer, reply, asked);
				return answer;
			}
			case "votes":
			{
				// The votes on a message by kind: how many, who (by name) and whether the asker is one.
				JSONObject votes = new JSONObject(true);
				for (String[] kind : new String[][] { { "up", "voter", "voters_up_msg" }, { "down", "downer", "downers_msg" }, { "middle", "middler", "middlers_msg" } })
				{
					List<String> names = new ArrayList<String>();
					boolean mine = false;
					for (JSONObject vote : matching(records, params, options))
					{
						if (kind[0].equals(vote.getString("action")))
						{
							names.add(nickname(vote.getString("user_id")));
							mine |= vote.getString("user_id").equals(params.get("user_id"));
						}
					}
					votes.fluentPut(kind[1] + "s_cnt", String.valueOf(names.size())).fluentPut(kind[2], String.join("、", names)).put("is_" + kind[1], mine ? "1" : "0");
				}
				put(answer, reply, votes);
				return answer;
			}
			case "crmteam":
			{
				// The department becomes the sales team of the company that the user manages.
				JSONObject company = null;
				for (JSONObject record : collections.getOrDefault("company", new ArrayList<JSONObject>()))
					company = record.get("managers") instanceof JSONArray && record.getJSONArray("managers").contains(params.get("user_id")) ? record : company;
				matches = matching(records, params, options);
				if (company == null || matches.isEmpty() || filtersUsed(params, options) == 0)
					return fail(answer, "NOT_FOUND");
				for (JSONObject record : records)
				{
					if ("crm".equals(record.getString("group_special")))
						record.put("group_special", "");
				}
				matches.get(0).put("group_special", "crm");
				if (!(company.get("module_crm") instanceof JSONObject))
					company.put("module_crm", new JSONObject(true));
				company.getJSONObject("module_crm").put("group_id", params.get("group_id"));
				put(answer, reply, company.getJSONObject("module_crm"));
				return answer;
			}
			case "last":
				matches = matching(records, params, options);
				if (matches.isEmpty() || filtersUsed(params, options) == 0)
					return fail(answer, "NOT_FOUND");
				put(answer, reply, matches.get(matches.size() - 1));
				return answer;
			default:
				return structure(route, params, answer, records);
		}
	}

	/**
	 * The actions on the company's structure (see the class comment).
	 */
	private JSONObject structure(String[] route, Map<String, String> params, JSONObject answer, List<JSONObject> records)
	{
		String[] options = route[4].split(",");
		switch (route[2])
		{
			case "sync":
			{
				JSONArray temporary = new JSONArray();
				for (JSONObject group : records)
				{
					if (!"0".equals(group.getString("is_temp")))
						temporary.add(group);
				}
				put(answer, route[3], temporary);
				answer.put("groups_tree", tree(params.get(options[0])));
				return answer;
			}
			case "found":
			{
				JSONObject company = record(params, null, false);
				company.put("creator_uid", params.get("user_id"));
				stamp(company, route[1], "", "");
				records.add(company);
				derive(route[0], route[1], company, params);
				put(answer, route[3], company);
				put(answer, route[3].replace("company_info", "groups_tree"), tree(company.getString("id")));
				return answer;
			}
			case "members":
			{
				String users = params.getOrDefault(options[1], "");
				if (users.startsWith("{"))
					users = JSON.parseObject(users).getString("user_id");
				List<JSONObject> groups = departments(params.get(options[0]), options[2].equals("-"));
				if (groups.isEmpty() || users.isEmpty())
					return fail(answer, "NOT_FOUND");
				for (JSONObject group : groups)
				{
					for (String user : users.split("\\|"))
						member(group, user, options[2]);
				}
				put(answer, route[3], groups.get(0));
				return answer;
			}
			case "move":
			{
				String user = params.get(options[1]);
				for (JSONObject group : departments(params.get(options[0]), true))
					member(group, user, "-");
				for (String id : params.getOrDefault(options[2], "").split("\\|"))
				{
					for (JSONObject group : departments(id, false))
						member(group, user, "0");
				}
				return answer;
			}
			case "managers":
			{
				JSONObject company = find(records, "id", params.get(options[0]));
				if (company == null)
					return fail(answer, "NOT_FOUND");
				JSONArray managers = company.get("managers") instanceof JSONArray ? company.getJSONArray("managers") : new JSONArray();
				for (String id : params.getOrDefault(options[1], "").split("\\|"))
				{
					managers.remove(id);
					if (params.get("action").equals("set"))
						managers.add(id);
				}
				company.put("managers", managers);
				put(answer, route[3], company);
				return answer;
			}
			case "config":
			case "agent":
			{
				JSONObject company = find(records, "id", params.get(options[0]));
				JSONObject agent = options.length < 2 ? null : find(collections.getOrDefault("agent", new ArrayList<JSONObject>()), "code", params.get(options[1]));
				if (company == null || route[2].equals("agent") && agent == null)
					return fail(answer, "NOT_FOUND");
				if (agent != null)
					company.put("agent", agent);
				JSONObject config = company.get("ext_config") instanceof JSONObject ? company.getJSONObject("ext_config") : new JSONObject(true);
				for (Map.Entry<String, String> param : route[2].equals("config") ? params.entrySet() : new HashMap<String, String>().entrySet())
				{
					if (!param.getKey().equals("user_id") && !param.getKey().equals("token") && !param.getKey().equals(options[0]))
						config.put(param.getKey(), param.getValue());
				}
				company.put("ext_config", config);
				put(answer, route[3], company);
				return answer;
			}
			case "people":
			{
				JSONArray found = new JSONArray();
				String keyword = params.getOrDefault(options[0], "");
				for (JSONObject user : records)
				{
					if (!keyword.isEmpty() && (keyword.equals(user.getString("id")) || String.valueOf(user.get("account")).contains(keyword) || String.valueOf(user.get("nickname")).contains(keyword)))
						found.add(user(user.getString("id")));
				}
				put(answer, route[3], found);
				put(answer, route[3].replace("items", "count"), String.valueOf(found.size()));
				return answer;
			}
			case "copy":
			case "project":
			{
				JSONObject project = find(records, "id", params.get(options[0]));
				if (project == null)
					return fail(answer, "NOT_FOUND");
				List<JSONObject> tasks = collections.computeIfAbsent("task", name -> new ArrayList<JSONObject>());
				JSONObject copy = record(params, options[0], false);
				int total = 0;
				int complete = 0;
				if (route[2].equals("copy"))
				{
					stamp(copy, route[1], "", "");
					records.add(copy);
					derive(route[0], route[1], copy, params);
				}
				for (JSONObject task : new ArrayList<JSONObject>(tasks))
				{
					if (!project.getString("id").equals(task.getString("project_id")))
						continue;
					total++;
					complete += "1".equals(task.getString("is_complete")) ? 1 : 0;
					if (route[2].equals("copy") && "1".equals(params.get("copy_tasks")))
					{
						JSONObject copied = JSON.parseObject(task.toJSONString());
						copied.put("project_id", copy.getString("id"));
						for (Object owner : "1".equals(params.get("copy_states")) || copied.getJSONArray("owners") == null ? new JSONArray() : copied.getJSONArray("owners"))
							((JSONObject) owner).put("statu", "3-accept");
						stamp(copied, "task", "", "");
						derive("", "task", copied, new HashMap<String, String>());
						tasks.add(copied);
					}
				}
				JSONArray comments = new JSONArray();
				for (JSONObject comment : collections.getOrDefault("comment", new ArrayList<JSONObject>()))
				{
					if (project.getString("id").equals(comment.getString("target_id")))
						comments.add(comment);
				}
				JSONArray apps = new JSONArray();
				for (JSONObject link : collections.getOrDefault("project_app", new ArrayList<JSONObject>()))
				{
					JSONObject app = find(collections.getOrDefault("app_config", new ArrayList<JSONObject>()), "app_id", link.getString("app_id"));
					if (app != null && project.getString("id").equals(link.getString("project_id")))
						apps.add(app);
				}
				put(answer, route[3], route[2].equals("copy") ? copy : withoutPassword(project).fluentPut("total_count", String.valueOf(total))
						.fluentPut("complete_count", String.valueOf(complete)).fluentPut("comments", comments).fluentPut("table_apps", apps));
				return answer;
			}
			case "profile":
			{
				JSONObject user = find(records, "id", params.get(options[0]));
				if (user == null)
					return fail(answer, "NOT_FOUND");
				JSONObject profile = user(user.getString("id")).fluentPutAll(withoutPassword(user));
				for (JSONObject contact : collections.getOrDefault("contact", new ArrayList<JSONObject>()))
				{
					if (user.getString("id").equals(contact.getString("user_id")) && List.of("phone", "email").contains(contact.getString("contact_type")))
						profile.put(contact.getString("contact_type").equals("phone") ? "phoneno" : "email", contact.getString("contact"));
				}
				put(answer, route[3], profile);
				return answer;
			}
			case "approve":
			{
				JSONObject apply = find(records, "id", params.get("apply_id"));
				if (apply == null)
					return fail(answer, "NOT_FOUND");
				if (!"1".equals(apply.getString("state")))
					return fail(answer, apply.getString("state").equals("2") ? "60039" : "60040");
				apply.put("state", "1".equals(params.get("approve")) ? "2" : "3");
				apply.put("approve", params.get("approve"));
				apply.put("handler_uid", params.get("user_id"));
				if (apply.getString("state").equals("2"))
				{
					for (JSONObject group : departments(apply.getString("company_id"), false))
						member(group, apply.getString("user_id"), "0");
				}
				put(answer, route[3], user(apply.getString("user_id")));
				return answer;
			}
			case "enrol":
			{
				JSONArray added = new JSONArray();
				List<JSONObject> users = collections.computeIfAbsent("user", name -> new ArrayList<JSONObject>());
				for (Object entry : JSON.parseArray(params.getOrDefault(options[1], "[]")))
				{
					String[] parts = (entry + "||").split("\\|", -1);
					String group = parts[2].isEmpty() ? params.get(options[0]) : parts[2];
					JSONObject user = find(users, "account", parts[0]);
					if (user == null)
					{
						user = new JSONObject(true).fluentPut("account", parts[0]).fluentPut("nickname", parts[1]);
						stamp(user, "user", "", "");
						users.add(user);
					}
					for (JSONObject department : departments(group, false))
					{
						member(department, user.getString("id"), "0");
						added.add(user(user.getString("id")).fluentPut("group_id", department.getString("group_id")).fluentPut("user_role", "0"));
					}
				}
				if (added.isEmpty())
					return fail(answer, "NOT_FOUND");
				put(answer, route[3], added);
				return answer;
			}
			default:
				return attendance(route, params, answer, records);
		}
	}

	/**
	 * Attendance: checkin keeps the posted check-in as the user's (user_id), with the user's name,
	 * the duty of the user's settings that it falls in (the first not over at its time, else the
	 * last: rule_index, that duty's start or, for type 2, end as rule_time, and how many duties
	 * as rule_duty_num), the user's place among today's first check-ins (today_duty_rank) and the days in a row,
	 * today's included, with a check-in (keep_normal_day); duties answers the user's check-ins of
	 * the date in time order; rank today's first check-in of each user in time order (user_list)
	 * and how many (total_count); roster, for the date, each asked user (user_ids, else each
	 * user with check-ins) with name and check-ins (duty_list), resigned the same for the users
	 * with check-ins who are no company's member; rule keeps the posted rule in place of the
	 * company's old one and answers the settings that hold for the user (see atdConfig); rules
	 * answers the company's rule, with no settings before there is one.
	 */
	private JSONObject attendance(String[] route, Map<String, String> params, JSONObject answer, List<JSONObject> records)
	{
		String user = params.getOrDefault("user_id", "");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String date = params.getOrDefault("date", "").isEmpty() ? today : params.get("date");
		switch (route[2])
		{
			case "checkin":
			{
				JSONObject checkin = record(params, null, false).fluentPut("nickname", nickname(user));
				stamp(checkin, route[1], ":_id", "");
				JSONObject config = atdConfig(user);
				JSONArray duties = config == null || !(config.get("duty_list") instanceof JSONArray) ? new JSONArray() : config.getJSONArray("duty_list");
				int duty = 0;
				while (duty < duties.size() - 1 && checkin.getString("time").substring(11).compareTo(duties.getJSONObject(duty).getString("offduty_time")) > 0)
					duty++;
				if (!duties.isEmpty())
					checkin.fluentPut("rule_index", String.valueOf(duty)).fluentPut("rule_duty_num", String.valueOf(duties.size()))
							.put("rule_time", duties.getJSONObject(duty).getString("1".equals(checkin.getString("type")) ? "onduty_time" : "offduty_time"));
				records.add(checkin);
				checkin.put("today_duty_rank", String.valueOf(firstCheckins(records, today).indexOf(user) + 1));
				int days = 0;
				while (!checkins(records, user, java.time.LocalDate.now().minusDays(days).toString()).isEmpty())
					days++;
				put(answer, route[3], checkin.fluentPut("keep_normal_day", String.valueOf(days)));
				return answer;
			}
			case "duties":
				put(answer, route[3], new JSONArray(new ArrayList<Object>(checkins(records, user, date))));
				return answer;
			case "rank":
			{
				JSONArray first = new JSONArray();
				for (String id : firstCheckins(records, today))
					first.add(checkins(records, id, today).get(0));
				put(answer, route[3], new JSONObject(true).fluentPut("total_count", String.valueOf(first.size())).fluentPut("user_list", first));
				return answer;
			}
			case "roster":
			case "resigned":
			{
				Set<String> users = new LinkedHashSet<String>(JSON.parseArray(params.getOrDefault("user_ids", "").isEmpty() ? "[]" : params.get("user_ids"), String.class));
				for (JSONObject checkin : records)
				{
					if (users.isEmpty() && String.valueOf(checkin.get("time")).startsWith(date) || route[2].equals("resigned"))
						users.add(checkin.getString("user_id"));
				}
				JSONArray list = new JSONArray();
				for (String id : users)
				{
					boolean member = false;
					for (JSONObject company : collections.getOrDefault("company", new ArrayList<JSONObject>()))
						member |= members(new JSONArray().fluentAdd(company.getString("id"))).contains(id);
					if (route[2].equals("roster") || !member && !checkins(records, id, date).isEmpty())
						list.add(new JSONObject(true).fluentPut("user_id", id).fluentPut("nickname", nickname(id)).fluentPut("duty_list", checkins(records, id, date)));
				}
				put(answer, route[3], list);
				return answer;
			}
			case "rules":
				put(answer, route[3], records.isEmpty() ? JSON.parseObject("{atd_admin_uids:[],atd_configs:[],no_atd_uids:[]}") : records.get(0));
				return answer;
			case "plans":
			case "plan":
			case "daylogs":
			case "daylog":
			case "like":
				return plansAndLogs(route, params, answer, records);
			case "rule":
			{
				JSONObject rule = record(params, null, false);
				stamp(rule, route[1], "", "");
				records.clear();
				records.add(rule);
				put(answer, route[3], atdConfig(user));
				return answer;
			}
			default:
				throw new IllegalStateException("unknown action " + route[2]);
		}
	}

	/**
	 * Work plans and daily logs. plans answers, 20 a page, the plans that the user (user_id) made,
	 * owns, works on, follows or whose groups hold him, those of the status named by target
	 * (status "" 进行中, "1" 未完成, "2" 已完成) or, for 关注, those he follows; plan answers a plan
	 * (plan_id) with its status in words, its sub-plans (plan_subs, each with theirs), the ids of
	 * the plans above it (parent_ids), its comments and the counts of its tasks. daylogs answers,
	 * for each of the "|"-joined dates, the users' logs of that day (wr_count their work records),
	 * only those of users no longer in a company for listPersonalDailyLogs4Leave; daylog the log of
	 * a user (log_user_id) and day (date) with its comments and the user's work records of the day
	 * (wr_list, wr_sum), empty when none was written; like
	 * puts the user among the log's evaluations ("1") or takes him out.
	 */
	private JSONObject plansAndLogs(String[] route, Map<String, String> params, JSONObject answer, List<JSONObject> records)
	{
		String user = params.getOrDefault("user_id", "");
		List<JSONObject> comments = collections.getOrDefault("comment", new ArrayList<JSONObject>());
		switch (route[2])
		{
			case "plans":
			{
				String target = params.getOrDefault("target", "");
				JSONArray list = new JSONArray();
				for (JSONObject plan : records)
				{
					boolean follows = plan.get("follower_uids") instanceof JSONArray && plan.getJSONArray("follower_uids").contains(user);
					boolean sees = follows || user.equals(plan.getString("user_id")) || plan.get("owner_uids") instanceof JSONArray && plan.getJSONArray("owner_uids").contains(user)
							|| plan.get("member_uids") instanceof JSONArray && plan.getJSONArray("member_uids").contains(user) || members(plan.getJSONArray("group_ids")).contains(user);
					if (sees && (target.equals("关注") ? follows : target.equals(planView(plan, records, comments).getString("status_str"))))
						list.add(planView(plan, records, comments));
				}
				int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
				put(answer, route[3], new JSONArray(list.subList(Math.min(list.size(), (page - 1) * 20), Math.min(list.size(), page * 20))));
				return answer;
			}
			case "plan":
			{
				JSONObject plan = find(records, "id", params.get("plan_id"));
				if (plan == null)
					return fail(answer, "NOT_FOUND");
				put(answer, route[3], planView(plan, records, comments));
				return answer;
			}
			case "daylogs":
			{
				JSONArray days = new JSONArray();
				for (String date : params.getOrDefault("date", "").split("\\|"))
				{
					JSONArray list = new JSONArray();
					for (JSONObject log : records)
					{
						boolean member = false;
						for (JSONObject company : collections.getOrDefault("company", new ArrayList<JSONObject>()))
							member |= members(new JSONArray().fluentAdd(company.getString("id"))).contains(log.getString("user_id"));
						if (date.equals(log.getString("date")) && member != route[0].endsWith("4Leave"))
							list.add(new JSONObject(true).fluentPut("user_id", log.getString("user_id")).fluentPut("group_id", log.getString("group_id"))
									.fluentPut("nickname", nickname(log.getString("user_id"))).fluentPut("date", date)
									.fluentPut("wr_count", String.valueOf(countOf("work_record", log.getString("user_id"), date))));
					}
					days.add(new JSONObject(true).fluentPut("date", date).fluentPut("list", list));
				}
				put(answer, route[3], days);
				return answer;
			}
			case "daylog":
			case "like":
			{
				String owner = params.getOrDefault("log_user_id", "");
				String date = params.getOrDefault("date", "");
				JSONObject log = null;
				for (JSONObject kept : records)
					log = owner.equals(kept.getString("user_id")) && date.equals(kept.getString("date")) ? kept : log;
				if (log == null)
				{
					log = new JSONObject(true).fluentPut("user_id", owner).fluentPut("date", date);
					if (route[2].equals("like"))
					{
						stamp(log, route[1], "", "");
						records.add(log);
					}
				}
				if (route[2].equals("like"))
				{
					JSONArray likes = log.get("evaluations") instanceof JSONArray ? log.getJSONArray("evaluations") : new JSONArray();
					likes.remove(user);
					if ("1".equals(params.get("evaluation")))
						likes.add(user);
					log.put("evaluations", likes);
				}
				JSONArray said = new JSONArray();
				for (JSONObject comment : comments)
				{
					if (owner.equals(comment.getString("log_user_id")) && date.equals(comment.getString("date")))
						said.add(comment);
				}
				JSONArray work = new JSONArray();
				for (JSONObject record : collections.getOrDefault("work_record", new ArrayList<JSONObject>()))
				{
					if (owner.equals(record.getString("user_id")) && String.valueOf(record.get("created")).startsWith(date))
						work.add(record);
				}
				put(answer, route[3], new JSONObject(true).fluentPutAll(log).fluentPut("nickname", nickname(owner)).fluentPut("comments", said)
						.fluentPut("wr_list", work).fluentPut("wr_sum", String.valueOf(work.size())));
				return answer;
			}
			default:
				throw new IllegalStateException("unknown action " + route[2]);
		}
	}

	/**
	 * A plan as the app reads it (see plansAndLogs).
	 */
	private JSONObject planView(JSONObject plan, List<JSONObject> plans, List<JSONObject> comments)
	{
		String status = plan.getString("status") == null ? "" : plan.getString("status");
		JSONObject view = new JSONObject(true).fluentPutAll(plan).fluentPut("nickname", nickname(plan.getString("user_id")))
				.fluentPut("status_str", status.isEmpty() ? "进行中" : status.equals("1") ? "未完成" : "已完成");
		JSONArray parents = new JSONArray();
		for (JSONObject above = find(plans, "id", plan.getString("parent_id")); above != null; above = find(plans, "id", above.getString("parent_id")))
			parents.add(0, above.getString("id"));
		JSONArray subs = new JSONArray();
		for (JSONObject sub : plans)
		{
			if (plan.getString("id").equals(sub.getString("parent_id")))
				subs.add(planView(sub, plans, comments));
		}
		JSONArray said = new JSONArray();
		for (JSONObject comment : comments)
		{
			if (plan.getString("id").equals(comment.getString("plan_id")))
				said.add(comment);
		}
		int tasks = 0, done = 0;
		for (JSONObject task : collections.getOrDefault("task", new ArrayList<JSONObject>()))
		{
			if (plan.getString("id").equals(task.getString("workplan_id")))
			{
				tasks++;
				done += "1".equals(task.getString("is_complete")) ? 1 : 0;
			}
		}
		return view.fluentPut("parent_ids", parents).fluentPut("plan_subs", subs).fluentPut("comments", said)
				.fluentPut("task_count", String.valueOf(tasks)).fluentPut("task_complete_count", String.valueOf(done));
	}

	/**
	 * How many records of the collection the user (user_id) made on the day (created).
	 */
	private int countOf(String collection, String user, String day)
	{
		int count = 0;
		for (JSONObject record : collections.getOrDefault(collection, new ArrayList<JSONObject>()))
			count += user.equals(record.getString("user_id")) && String.valueOf(record.get("created")).startsWith(day) ? 1 : 0;
		return count;
	}

	/**
	 * The user's check-ins of the day (yyyy-MM-dd), in time order.
	 */
	private static List<JSONObject> checkins(List<JSONObject> records, String user, String day)
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject checkin : records)
		{
			if (user.equals(checkin.getString("user_id")) && String.valueOf(checkin.get("time")).startsWith(day))
				found.add(checkin);
		}
		found.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
		return found;
	}

	/**
	 * The users with check-ins on the day, by their first check-in's time.
	 */
	private static List<String> firstCheckins(List<JSONObject> records, String day)
	{
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject checkin : records)
		{
			if (String.valueOf(checkin.get("time")).startsWith(day))
				all.add(checkin);
		}
		all.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
		List<String> users = new ArrayList<String>();
		for (JSONObject checkin : all)
		{
			if (!users.contains(checkin.getString("user_id")))
				users.add(checkin.getString("user_id"));
		}
		return users;
	}

	/**
	 * The attendance settings of the company's rule that hold for the user: the first of its
	 * atd_configs that names the user (atd_uids) or one of the user's groups (atd_gids), with the
	 * rule's no_atd_uids and atd_admin_uids (only these when none does).
	 */
	private JSONObject atdConfig(String user)
	{
		List<JSONObject> rules = collections.getOrDefault("checkin_rule", new ArrayList<JSONObject>());
		JSONArray configs = rules.isEmpty() || !(rules.get(0).get("atd_configs") instanceof JSONArray) ? new JSONArray() : rules.get(0).getJSONArray("atd_configs");
		JSONObject settings = new JSONObject(true);
		for (Object item : configs)
		{
			JSONObject config = (JSONObject) item;
			if (settings.isEmpty() && (config.get("atd_uids") instanceof JSONArray && config.getJSONArray("atd_uids").contains(user) || members(config.getJSONArray("atd_gids")).contains(user)))
				settings.putAll(config);
		}
		return rules.isEmpty() ? settings : settings.fluentPut("no_atd_uids", rules.get(0).get("no_atd_uids")).fluentPut("atd_admin_uids", rules.get(0).get("atd_admin_uids"));
	}

	/**
	 * The group with that group_id; else, for a company's id, all the company's departments
	 * (every) or its no_group department.
	 */
	private List<JSONObject> departments(String id, boolean every)
	{
		List<JSONObject> groups = collections.computeIfAbsent("group", name -> new ArrayList<JSONObject>());
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONObject group = find(groups, "group_id", id);
		if (group != null)
			found.add(group);
		else if (tree(id) != null)
		{
			for (JSONObject department : groups)
			{
				if ("0".equals(department.getString("is_temp")) && (every || "no_group".equals(department.getString("group_special")) && id.equals(department.getString("parent_id"))))
					found.add(department);
			}
		}
		return found;
	}

	/**
	 * Gives the user the role in the group (adding the user), or takes the user out for "-".
	 */
	private static void member(JSONObject group, String userId, String change)
	{
		JSONArray users = group.get("group_users") instanceof JSONArray ? group.getJSONArray("group_users") : new JSONArray();
		JSONObject entry = null;
		for (Object user : users)
			entry = ((JSONObject) user).getString("user_id").equals(userId) ? (JSONObject) user : entry;
		if (change.equals("-"))
			users.remove(entry);
		else if (entry == null)
			users.add(new JSONObject(true).fluentPut("user_id", userId).fluentPut("user_role", change));
		else
			entry.put("user_role", change);
		group.put("group_users", users);
	}

	/**
	 * The company's department tree as the app reads it: the company as the root group (its id,
	 * name and logo) with its creator and managers (role 2); under it the departments by
	 * parent_id (those without a parent at the top), and last the no_group department of
	 * the members not placed in one, which is made with the creator in it when first needed. The
	 * member entries carry the users' names. Null for an unknown company.
	 */
	private JSONObject tree(String companyId)
	{
		JSONObject company = find(collections.getOrDefault("company", new ArrayList<JSONObject>()), "id", companyId);
		if (company == null)
			return null;
		List<JSONObject> groups = collections.computeIfAbsent("group", name -> new ArrayList<JSONObject>());
		JSONObject noGroup = null;
		for (JSONObject group : groups)
			noGroup = "no_group".equals(group.getString("group_special")) && companyId.equals(group.getString("parent_id")) ? group : noGroup;
		if (noGroup == null)
		{
			noGroup = new JSONObject(true).fluentPut("group_name", "未分配部门").fluentPut("group_special", "no_group").fluentPut("parent_id", companyId).fluentPut("is_temp", "0");
			if (company.getString("creator_uid") != null)
				member(noGroup, company.getString("creator_uid"), "0");
			stamp(noGroup, "group", ":group_id", "");
			groups.add(noGroup);
		}
		JSONArray subs = subs(companyId, companyId, groups);
		for (Object sub : subs.toArray())
		{
			if ("no_group".equals(((JSONObject) sub).getString("group_special")))
				subs.add(subs.remove(subs.indexOf(sub)));
		}
		JSONArray users = new JSONArray();
		Set<Object> managers = new LinkedHashSet<Object>(Collections.singleton(company.getString("creator_uid")));
		managers.addAll(company.get("managers") instanceof JSONArray ? company.getJSONArray("managers") : new JSONArray());
		managers.remove(null);
		for (Object manager : managers)
			users.add(user((String) manager).fluentPut("user_role", "2"));
		return new JSONObject(true).fluentPut("group_id", companyId).fluentPut("group_name", company.getString("company_name"))
				.fluentPut("group_pic", company.getString("company_logo")).fluentPut("group_payed_time", company.getString("payed_time"))
				.fluentPut("group_users", users).fluentPut("group_subs", subs);
	}

	/**
	 * The departments under parentId, each with its members (named) and its own departments.
	 */
	private JSONArray subs(String parentId, String companyId, List<JSONObject> groups)
	{
		JSONArray subs = new JSONArray();
		for (JSONObject group : groups)
		{
			String parent = group.getString("parent_id");
			boolean top = parent == null || parent.isEmpty();
			if (!"0".equals(group.getString("is_temp")) || !(parentId.equals(parent) || parentId.equals(companyId) && top))
				continue;
			JSONObject department = new JSONObject(true);
			department.putAll(group);
			department.put("parent_id", parentId);
			JSONArray users = new JSONArray();
			for (Object entry : group.get("group_users") instanceof JSONArray ? group.getJSONArray("group_users") : new JSONArray())
			{
				String userId = ((JSONObject) entry).getString("user_id");
				users.add(user(userId).fluentPut("user_role", ((JSONObject) entry).getString("user_role")).fluentPut("group_id", group.getString("group_id")));
			}
			department.put("group_users", users);
			department.put("group_subs", subs(group.getString("group_id"), companyId, groups));
			subs.add(department);
		}
		return subs;
	}

	/**
	 * A member entry for the user: id, name, avatar and the account as email or phone number.
	 */
	private JSONObject user(String userId)
	{
		JSONObject user = find(collections.getOrDefault("user", new ArrayList<JSONObject>()), "id", userId);
		JSONObject entry = new JSONObject(true).fluentPut("user_id", userId);
		if (user == null)
			return entry;
		String account = user.getString("account") == null ? "" : user.getString("account");
		return entry.fluentPut("nickname", user.getString("nickname")).fluentPut("avatar", user.getString("avatar"))
				.fluentPut(account.contains("@") ? "email" : "phoneno", account);
	}

	private static JSONObject find(List<JSONObject> records, String field, String value)
	{
		for (JSONObject record : records)
		{
			if (value != null && value.equals(record.getString(field)))
				return record;
		}
		return null;
	}

	/**
	 * The fields of a task that the app reads and the server works out from what was posted:
	 * owners (an entry for each of the "|"-joined owner_ids, which keeps its status while it stays
	 * an owner; a new one is accepted and added by the poster), followers (follower_ids),
	 * end_date_normal (end_date), targets (creator, owners and group: whose lists hold it),
	 * is_complete ("1" once every owner's status is 5-complete; completion says it as
	 * completed/not_complete; complete_date is when). The add... endpoints add owners and
	 * followers to those there.
	 */
	private void derive(String endpoint, String collection, JSONObject task, Map<String, String> params)
	{
		if (endpoint.equals("saveWorkPlan") && String.valueOf(task.get("user_id")).isEmpty())
			task.put("user_id", params.get("user_id"));
		if (collection.equals("project"))
		{
			for (String kind : new String[] { "owner", "member", "follower" })
			{
				if (params.containsKey(kind + "_ids"))
					task.put(kind + "_uids", JSON.parseArray(JSON.toJSONString(params.get(kind + "_ids").isEmpty() ? new String[0] : params.get(kind + "_ids").split("\\|"))));
			}
			task.putIfAbsent("is_archive", "0");
			// Made without a department but with members of its own, as the create screen makes a
			// cross-department one.
			task.putIfAbsent("is_crossdep", String.valueOf(params.getOrDefault("from_group_id", "").isEmpty() && !params.getOrDefault("member_ids", "").isEmpty()));
			task.putIfAbsent("is_fav", "0");
			task.put("nickname", nickname(task.getString("user_id")));
			JSONObject group = find(collections.getOrDefault("group", new ArrayList<JSONObject>()), "group_id", task.getString("from_group_id"));
			if (group != null)
				task.put("from_group_name", group.getString("group_name"));
		}
		if (endpoint.equals("submitAnnInfo"))
			task.fluentPut("author_user_id", task.getString("user_id")).fluentPut("author_nickname", nickname(task.getString("user_id")))
					.fluentPut("issue_time", task.getString("created")).fluentPut("read_ids", new JSONArray()).put("unread_ids", members(task.getJSONArray("group_ids")));
		if (endpoint.equals("createGroup"))
			task.put("is_temp", "0");
		if (collection.equals("promo"))
			task.putIfAbsent("link", url() + "promo/" + task.getString("id"));
		if (collection.equals("folder"))
		{
			task.putIfAbsent("creator_id", params.get("user_id"));
			for (String field : new String[] { "viewers", "group_ids" })
			{
				JSONArray ids = task.get(field) instanceof JSONArray ? task.getJSONArray(field) : new JSONArray();
				for (String id : task.get(field) instanceof String ? task.getString(field).split("\\|") : new String[0])
					ids.add(id);
				ids.remove("");
				task.put(field, ids);
			}
		}
		if (collection.equals("file") && task.containsKey("mode"))
			task.put(task.getString("mode"), task.getString("folder_id"));
		if (collection.equals("work_record"))
		{
			// As the record screens read it: a customer's record is type 2, the user's or a
			// department's 1; its place is location [lng, lat].
			task.putIfAbsent("type", task.containsKey("customer_id") ? "2" : "1");
			if (task.containsKey("lng") && task.containsKey("lat"))
				task.put("location", new JSONArray().fluentAdd(task.getString("lng")).fluentAdd(task.getString("lat")));
		}
		if (endpoint.equals("userApply"))
			task.fluentPut("state", "1").put("nickname", nickname(task.getString("user_id")));
		if (endpoint.equals("readHomeFeeds"))
			task.put("is_read", "1");
		if (collection.equals("flow") && !task.containsKey("flow_status"))
			startFlow(task, params);
		if (endpoint.equals("storeIflowData"))
			startIflow(task);
		if ((collection.equals("sale_target") || collection.equals("sale_chance")) && (task.getString("creator_uid") == null || task.getString("creator_uid").isEmpty()))
			task.put("creator_uid", params.get("user_id"));
		if (collection.equals("sale_chance"))
			task.put("state", "1".equals(task.getString("is_miss")) ? "3" : "100".equals(task.getString("sale_phase_value")) ? "2" : "1");
		if (collection.equals("group") && params.containsKey("member_ids"))
		{
			JSONArray users = new JSONArray();
			for (String id : params.get("member_ids").split("\\|"))
				users.add(new JSONObject(true).fluentPut("user_id", id).fluentPut("nickname", nickname(id)));
			task.fluentPut("is_temp", "1").put("group_users", users);
		}
		if (!collection.equals("task"))
			return;
		boolean adding = endpoint.startsWith("add");
		JSONArray old = task.containsKey("owners") ? task.getJSONArray("owners") : new JSONArray();
		if (params.containsKey("owner_ids"))
		{
			JSONArray owners = adding ? old : new JSONArray();
			for (String id : params.get("owner_ids").split("\\|"))
			{
				JSONObject owner = null;
				for (Object kept : old)
					owner = ((JSONObject) kept).getString("user_id").equals(id) ? (JSONObject) kept : owner;
				if (owner == null && !id.isEmpty())
					owner = new JSONObject(true).fluentPut("user_id", id).fluentPut("nickname", nickname(id)).fluentPut("statu", "3-accept").fluentPut("who_add", params.get("user_id"));
				if (owner != null && !owners.contains(owner))
					owners.add(owner);
			}
			task.put("owners", owners);
		}
		if (params.containsKey("follower_ids"))
		{
			JSONArray followers = adding && task.get("followers") instanceof JSONArray ? task.getJSONArray("followers") : new JSONArray();
			for (String id : params.get("follower_ids").split("\\|"))
			{
				if (!id.isEmpty() && !followers.contains(id))
					followers.add(id);
			}
			task.put("followers", followers);
		}
		if (params.containsKey("end_date"))
			task.put("end_date_normal", params.get("end_date"));
		JSONArray targets = new JSONArray().fluentAdd(task.getString("user_id")).fluentAdd(task.getString("from_group_id"));
		boolean complete = task.containsKey("owners") && !task.getJSONArray("owners").isEmpty();
		for (Object owner : task.containsKey("owners") ? task.getJSONArray("owners") : new JSONArray())
		{
			targets.add(((JSONObject) owner).getString("user_id"));
			complete &= "5-complete".equals(((JSONObject) owner).getString("statu"));
		}
		task.put("targets", targets);
		task.put("is_complete", complete ? "1" : "0");
		task.put("completion", complete ? "completed" : "not_complete");
		if (!complete)
			task.remove("complete_date");
		else if (!task.containsKey("complete_date"))
			task.put("complete_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/**
	 * The work board: a work (on the task project_id, for minutes) runs from its start_time (in
	 * seconds) until it is stopped (end) or its minutes are over; starting one stops the user's
	 * running one. getDetail stops the work work_id; getNowWorking answers the user's running work,
	 * getTeamWorking the team (the members of the company's departments) as users and their running
	 * works, getTeamWorkingCount how many of them work and the user's hours of today, this week and
	 * this month. Each answer has the server_time.
	 */
	private JSONObject work(String endpoint, Map<String, String> params, JSONObject answer, List<JSONObject> records, String base)
	{
		long now = System.currentTimeMillis() / 1000;
		String userId = params.getOrDefault("user_id", "");
		JSONArray team = new JSONArray();
		for (JSONObject group : collections.getOrDefault("group", new ArrayList<JSONObject>()))
		{
			JSONArray users = group.get("group_users") instanceof JSONArray ? group.getJSONArray("group_users") : new JSONArray();
			for (Object user : "1".equals(group.getString("is_temp")) ? new JSONArray() : users)
				team.add(team.contains(((JSONObject) user).getString("user_id")) ? null : ((JSONObject) user).getString("user_id"));
		}
		team.removeIf(id -> id == null);
		JSONArray running = new JSONArray();
		JSONObject mine = null;
		double[] hours = new double[3];
		java.time.LocalDate today = java.time.LocalDate.now();
		long[] from = { today.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond(), today.with(java.time.DayOfWeek.MONDAY).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond(),
				today.withDayOfMonth(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond() };
		for (JSONObject work : records)
		{
			long start = work.getLongValue("start_time");
			boolean open = !work.containsKey("end") && start + 60 * work.getLongValue("timer") > now;
			long end = Math.min(work.containsKey("end") ? work.getLongValue("end") : now, start + 60 * work.getLongValue("timer"));
			if (open && team.contains(work.getString("user_id")))
				running.add(work);
			mine = open && userId.equals(work.getString("user_id")) ? work : mine;
			for (int i = 0; i < 3; i++)
				hours[i] += userId.equals(work.getString("user_id")) && start >= from[i] ? (end - start) / 3600.0 : 0;
		}
		answer.put("server_time", String.valueOf(now));
		switch (endpoint)
		{
			case "submitLocation":
				if (mine != null)
					mine.put("end", String.valueOf(now));
				mine = new JSONObject(true).fluentPut("user_id", userId).fluentPut("nickname", nickname(userId)).fluentPut("task_id", params.get("project_id"))
						.fluentPut("content", params.get("memo")).fluentPut("timer", params.get("minutes")).fluentPut("start_time", String.valueOf(now))
						.fluentPut("location", params.get("address")).fluentPut("lat", params.get("lat")).fluentPut("lng", params.get("lng"));
				stamp(mine, "working", "", base);
				records.add(mine);
				break;
			case "getDetail":
				mine = running.stream().map(work -> (JSONObject) work).filter(work -> work.getString("id").equals(params.get("work_id"))).findFirst().orElse(null);
				if (mine == null)
					return fail(answer, "NOT_FOUND");
				mine.put("end", String.valueOf(now));
				break;
			case "getTeamWorking":
				JSONArray users = new JSONArray();
				for (Object id : team)
					users.add(new JSONObject(true).fluentPut("user_id", id).fluentPut("nickname", nickname((String) id)));
				mine = new JSONObject(true).fluentPut("users", users).fluentPut("works", running);
				break;
			case "getTeamWorkingCount":
				mine = new JSONObject(true).fluentPut("working_count", String.valueOf(running.size()));
				String[] names = { "today", "thisWeek", "thisMonth" };
				for (int i = 0; i < 3; i++)
					mine.put(names[i], new java.math.BigDecimal(hours[i]).setScale(1, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
				break;
			default:
				break;
		}
		put(answer, "data", mine == null ? new JSONObject() : mine);
		return answer;
	}

	/**
	 * Execution analysis, from the tasks: a user's tasks in a span are those the user owns that
	 * are due (end_date) in it; one done by then is on time, one done later late, and the score
	 * is the share done on time, late ones counting half (0 to 100); progress is the share on
	 * time. getUserAnalysis answers the user's counts, the score of the last seven days (with the
	 * score of each of those days' last seven days), the tasks the user gave to self and to
	 * others, and the score bands. The group's analyses answer, for the group (group_id or
	 * analyse_id; a company: all its members), each member's counts in the period (sorted by sort),
	 * the best and worst members of the last seven days, or, for the group or one member of it
	 * (group_id), a value (source_id) of each of the last page_size days, weeks or months
	 * (target_id), with a member's tomato clocks (tomato_today, tomato_total) as its user record
	 * holds them.
	 */
	private Object analyse(String endpoint, Map<String, String> params)
	{
		java.time.LocalDate today = java.time.LocalDate.now();
		String user = params.getOrDefault("user_id", "");
		String groupId = params.getOrDefault("group_id", "");
		JSONArray members = new JSONArray();
		String team = params.containsKey("analyse_id") ? params.get("analyse_id") : groupId;
		members.addAll(members(new JSONArray().fluentAdd(team)));
		for (JSONObject department : tree(team) != null ? departments(team, true) : new ArrayList<JSONObject>())
			members.addAll(members(new JSONArray().fluentAdd(department.getString("group_id"))));
		members = new JSONArray(new ArrayList<Object>(new LinkedHashSet<Object>(members)));
		JSONObject bands = new JSONObject(true).fluentPut("perfect_max", "100").fluentPut("perfect_min", "80").fluentPut("good_max", "79").fluentPut("good_min", "60")
				.fluentPut("bad_max", "59").fluentPut("bad_min", "0");
		if (endpoint.startsWith("getUserAnalysis"))
		{
			JSONObject analysis = stats(List.of(user), "", "9").fluentPut("today_score", stats(List.of(user), today.minusDays(6).toString(), today.toString()).getString("score"));
			analysis.putAll(bands);
			analysis.put("score_avg", analysis.getString("today_score"));
			analysis.put("week_count", stats(List.of(user), today.minusDays(6).toString(), today.toString()).getString("complete_count"));
			JSONArray scores = new JSONArray();
			for (int i = 0; i < 7; i++)
				scores.add(new JSONObject(true).fluentPut("dayis", today.minusDays(i).toString()).fluentPut("today_score", stats(List.of(user), today.minusDays(i + 6).toString(), today.minusDays(i).toString()).getString("score")));
			analysis.put("scores", scores);
			int self = 0;
			Set<String> others = new LinkedHashSet<String>();
			int assigned = 0;
			for (JSONObject task : collections.getOrDefault("task", new ArrayList<JSONObject>()))
			{
				Set<String> owners = new LinkedHashSet<String>();
				for (Object owner : user.equals(task.getString("user_id")) && task.get("owners") instanceof JSONArray ? task.getJSONArray("owners") : new JSONArray())
					owners.add(((JSONObject) owner).getString("user_id"));
				self += owners.remove(user) ? 1 : 0;
				assigned += owners.isEmpty() ? 0 : 1;
				others.addAll(owners);
			}
			return analysis.fluentPut("self_task_count", String.valueOf(self)).fluentPut("assign_task_count", String.valueOf(assigned)).fluentPut("assign_user_count", String.valueOf(others.size()));
		}
		if (endpoint.startsWith("getGroupUserAnalys"))
		{
			String period = params.getOrDefault("period", "");
			java.time.LocalDate monday = today.with(java.time.DayOfWeek.MONDAY);
			java.time.LocalDate from = period.equals("last_week") ? monday.minusDays(7) : period.equals("this_month") ? today.withDayOfMonth(1)
					: period.equals("last_month") ? today.withDayOfMonth(1).minusMonths(1) : period.equals("90days") ? today.minusDays(89) : monday;
			java.time.LocalDate to = period.equals("last_week") ? monday.minusDays(1) : period.equals("last_month") ? today.withDayOfMonth(1).minusDays(1) : today;
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Object member : members)
				items.add(stats(List.of((String) member), from.toString(), to.toString()).fluentPut("user_id", member).fluentPut("nickname", nickname((String) member)));
			String sort = params.getOrDefault("sort", "score");
			items.sort((a, b) -> b.getIntValue(sort) - a.getIntValue(sort));
			return new JSONArray(new ArrayList<Object>(items));
		}
		if (endpoint.equals("fetchGroupTopList"))
		{
			JSONObject top = new JSONObject(true);
			for (String field : new String[] { "complete_count", "score", "progress" })
			{
				JSONObject best = null;
				JSONObject worst = null;
				for (Object member : members)
				{
					JSONObject week = stats(List.of((String) member), today.minusDays(6).toString(), today.toString());
					int value = week.getIntValue(field);
					if (best == null || value > best.getIntValue(field))
						best = week.fluentPut("uids", new JSONArray());
					if (value == best.getIntValue(field))
						best.getJSONArray("uids").add(member);
					if (worst == null || value < worst.getIntValue(field))
						worst = stats(List.of((String) member), today.minusDays(6).toString(), today.toString()).fluentPut("uids", new JSONArray());
					if (value == worst.getIntValue(field))
						worst.getJSONArray("uids").add(member);
				}
				top.fluentPut("top_" + field, best).put("down_" + field, worst);
			}
			return top;
		}
		List<String> users = new ArrayList<String>();
		for (Object member : groupId.isEmpty() ? members : new JSONArray().fluentAdd(groupId))
			users.add((String) member);
		String source = params.getOrDefault("source_id", "").equals("percent") ? "progress" : params.getOrDefault("source_id", "");
		int days = params.getOrDefault("target_id", "").equals("month") ? 30 : params.getOrDefault("target_id", "").equals("week") ? 7 : 1;
		JSONArray items = new JSONArray();
		for (int i = 0; i < Integer.parseInt(params.getOrDefault("page_size", "30")); i++)
			items.add(stats(users, today.minusDays(days * i + days - 1).toString(), today.minusDays(days * i).toString()).getString(source));
		JSONObject week = stats(users, today.minusDays(6).toString(), today.toString());
		JSONObject all = stats(users, "", "9");
		JSONObject member = find(collections.getOrDefault("user", new ArrayList<JSONObject>()), "id", groupId);
		return new JSONObject(true).fluentPut("items", items).fluentPut("tomato_today", member == null ? null : member.getString("tomato_today"))
				.fluentPut("tomato_total", member == null ? null : member.getString("tomato_total")).fluentPut("level", bands.fluentPut("today_score", week.getString("score")))
				.fluentPut("summary", new JSONObject(true).fluentPut("total_count", all.getString("total_count")).fluentPut("week_count", week.getString("complete_count")).fluentPut("score", week.getString("score")))
				.fluentPut("today_count", all.getString("today_count")).fluentPut("total_complete_count", all.getString("total_complete_count"));
	}

	/**
	 * The counts of the users' tasks due from from to to (yyyy-MM-dd, both included): see analyse.
	 */
	private JSONObject stats(List<String> users, String from, String to)
	{
		int total = 0;
		int onTime = 0;
		int late = 0;
		int today = 0;
		for (JSONObject task : collections.getOrDefault("task", new ArrayList<JSONObject>()))
		{
			String due = String.valueOf(task.getOrDefault("end_date", ""));
			boolean owned = false;
			for (Object owner : task.get("owners") instanceof JSONArray ? task.getJSONArray("owners") : new JSONArray())
				owned |= users.contains(((JSONObject) owner).getString("user_id"));
			if (!owned || due.length() < 10 || due.substring(0, 10).compareTo(from) < 0 || due.substring(0, 10).compareTo(to) > 0)
				continue;
			String done = "1".equals(task.getString("is_complete")) ? String.valueOf(task.get("complete_date")) : null;
			total++;
			onTime += done != null && done.compareTo(due) <= 0 ? 1 : 0;
			late += done != null && done.compareTo(due) > 0 ? 1 : 0;
			today += done != null && done.startsWith(java.time.LocalDate.now().toString()) ? 1 : 0;
		}
		return new JSONObject(true).fluentPut("total_count", String.valueOf(total)).fluentPut("on_time_count", String.valueOf(onTime))
				.fluentPut("after_time_count", String.valueOf(late)).fluentPut("not_complete_count", String.valueOf(total - onTime - late))
				.fluentPut("complete_count", String.valueOf(onTime + late)).fluentPut("total_complete_count", String.valueOf(onTime + late)).fluentPut("today_count", String.valueOf(today))
				.fluentPut("score", String.valueOf(total == 0 ? 0 : (200 * onTime + 100 * late) / (2 * total))).fluentPut("progress", String.valueOf(total == 0 ? 0 : 100 * onTime / total));
	}

	/**
	 * The users of the groups (a company's id: all its members, those of its tree's departments
	 * too), each once.
	 */
	private JSONArray members(JSONArray groupIds)
	{
		JSONArray users = new JSONArray();
		for (Object id : groupIds == null ? new JSONArray() : groupIds)
		{
			JSONObject company = tree(String.valueOf(id));
			List<JSONObject> groups = new ArrayList<JSONObject>(company != null ? List.of(company) : departments(String.valueOf(id), false));
			for (int i = 0; i < groups.size(); i++)
			{
				JSONObject group = groups.get(i);
				// A company's tree: the departments under each group follow it.
				for (Object sub : group.get("group_subs") instanceof JSONArray ? group.getJSONArray("group_subs") : new JSONArray())
					groups.add((JSONObject) sub);
				for (Object user : group.get("group_users") instanceof JSONArray ? group.getJSONArray("group_users") : new JSONArray())
				{
					if (!users.contains(((JSONObject) user).getString("user_id")))
						users.add(((JSONObject) user).getString("user_id"));
				}
			}
		}
		return users;
	}

	/**
	 * A record as the asking user (user_id) sees it. An announcement that the user opens
	 * (getAnnouncementDetail) is read by the user from then on; is_read, read_num and unread_num
	 * follow read_ids and unread_ids.
	 */
	private static JSONObject reader(String endpoint, JSONObject record, Map<String, String> params)
	{
		if (!(record.get("unread_ids") instanceof JSONArray))
			return withoutPassword(record);
		String user = params.getOrDefault("user_id", "");
		JSONArray read = record.getJSONArray("read_ids");
		if (endpoint.equals("getAnnouncementDetail") && record.getJSONArray("unread_ids").remove(user))
			read.add(user);
		record.fluentPut("read_num", String.valueOf(read.size())).put("unread_num", String.valueOf(record.getJSONArray("unread_ids").size()));
		return withoutPassword(record).fluentPut("is_read", read.contains(user) || user.equals(record.getString("user_id")) ? "1" : "0");
	}

	/**
	 * A leaver's work goes to the receiver: the leaver's open tasks and the projects that the
	 * leaver owns get the receiver in the leaver's place, and a hand_over record lists them for
	 * the receiver to look through.
	 */
	private void handOver(String leaver, String receiver)
	{
		JSONArray tasks = new JSONArray();
		JSONArray projects = new JSONArray();
		for (JSONObject task : collections.getOrDefault("task", new ArrayList<JSONObject>()))
		{
			for (Object owner : "0".equals(task.getString("is_complete")) ? task.getJSONArray("owners") : new JSONArray())
			{
				if (((JSONObject) owner).getString("user_id").equals(leaver))
				{
					((JSONObject) owner).fluentPut("user_id", receiver).put("nickname", nickname(receiver));
					derive("", "task", task, new HashMap<String, String>());
					tasks.add(task);
				}
			}
		}
		for (JSONObject project : collections.getOrDefault("project", new ArrayList<JSONObject>()))
		{
			JSONArray owners = project.get("owner_uids") instanceof JSONArray ? project.getJSONArray("owner_uids") : new JSONArray();
			if (owners.remove(leaver))
			{
				owners.add(receiver);
				projects.add(project);
			}
		}
		store("hand_over", new JSONObject(true).fluentPut("from_user_id", leaver).fluentPut("to_user_id", receiver)
				.fluentPut("tasks", tasks).fluentPut("projects", projects));
	}

	/**
	 * The chat message that tells of a file added to a chat (addFileToGroupOrP2P, not to a task),
	 * as the app shows one: upload_file from the poster into the group (is_group 1, from_group_id) or to the
	 * other user, with the file's title as content and its fields as params.
	 */
	private JSONObject uploaded(JSONObject file)
	{
		boolean group = "1".equals(file.getString("is_group"));
		JSONObject params = new JSONObject(true).fluentPut("msg_type", file.getString("type")).fluentPut("file_id", file.getString("id"))
				.fluentPut("file_url", file.getString("file_url")).fluentPut("title", file.getString("title")).fluentPut("size", file.getString("size"));
		return new JSONObject(true).fluentPut("type", "upload_file").fluentPut("from", file.getString("user_id")).fluentPut("nickname", nickname(file.getString("user_id")))
				.fluentPut("target", file.getString("from_group_id")).fluentPut("rid", group ? file.getString("from_group_id") : "")
				.fluentPut("isSendByP2P", group ? "" : "true").fluentPut("content", file.getString("title")).fluentPut("params", params);
	}

	private String nickname(String userId)
	{
		for (JSONObject user : collections.getOrDefault("user", new ArrayList<JSONObject>()))
		{
			if (userId.equals(user.getString("id")))
				return user.getString("nickname");
		}
		return "";
	}

	/**
	 * Settings and approval requests. store keeps a setting: the posted JSON (json or content) as
	 * its content and, for readers of the parsed form, as its data, in place of the setting whose
	 * id is posted (app_id or id). mine lists the records whose field that the options name for the
	 * posted type ("type=field,...") is, or holds, the user. decide takes the user's answer to the
	 * matching request (see decide); pdf makes a PDF of the request and answers its file_url.
	 */
	private JSONObject flow(String[] route, Map<String, String> params, JSONObject answer, List<JSONObject> records, String base)
	{
		String user = params.getOrDefault("user_id", "");
		JSONObject record = null;
		for (JSONObject kept : records)
			record = route[2].equals("store") ? (kept.getString("id").equals(params.getOrDefault("app_id", params.get("id"))) ? kept : record)
					: filtersUsed(params, route[4]) > 0 && matching(List.of(kept), params, route[4]).size() == 1 ? kept : record;
		switch (route[2])
		{
			case "store":
				if (record == null)
				{
					record = new JSONObject(true);
					stamp(record, route[1], "", base);
					records.add(record);
				}
				String content = params.containsKey("json") ? params.get("json") : params.get("content");
				record.fluentPut("type", params.get("type")).fluentPut("user_id", user).fluentPut("company_id", params.get("company_id"))
						.fluentPut("content", JSON.parse(content)).fluentPut("data", JSON.parse(content));
				break;
			case "mine":
				JSONArray list = new JSONArray();
				for (JSONObject kept : records)
				{
					Object field = null;
					if (params.containsKey("app_id") && !params.get("app_id").equals(kept.getString("app_id")))
						continue;
					for (String option : route[4].split(","))
						field = option.startsWith(params.get("type") + "=") ? kept.get(option.substring(option.indexOf('=') + 1)) : field;
					if (field instanceof JSONArray ? ((JSONArray) field).contains(user) : user.equals(field))
						list.add(kept);
				}
				put(answer, route[3], list);
				return answer;
			case "decide":
				if (record == null || !decide(record, params))
					return fail(answer, record == null ? "NOT_FOUND" : "NOT_ALLOWED");
				break;
			default:
				if (record == null)
					return fail(answer, "NOT_FOUND");
				List<String> lines = new ArrayList<String>(List.of("No. " + record.getString("flow_no"), "Type " + record.getString("flow_type") + " " + record.getString("flow_title"),
						"Requester " + record.getString("flow_nickname"), "Status " + record.getString("flow_status")));
				for (Object step : record.getJSONArray("aprs_info"))
					lines.add("Approver " + nickname(((JSONObject) step).getString("user_id")) + ": " + ((JSONObject) step).getString("status") + " " + ((JSONObject) step).getString("desc"));
				files.put(record.getString("id") + ".pdf", pdf(lines));
				record = new JSONObject().fluentPut("file_url", base + "files/" + record.getString("id") + ".pdf");
		}
		put(answer, route[3], record);
		return answer;
	}

	/**
	 * The company's apps and the rows of its table apps. apps answers each app at data.<its list>
	 * (table_app_list when it names none). rows lists the rows of the app (app_id) whose values
	 * hold the keyword, whose field filter_field is filter_value and that pass every option of
	 * the posted filter ({filters:[{field, options:[{type, content, contents}]}]}), sorted by
	 * sort_field (descending for sort_desc), with total_count. fields writes the posted blocks
	 * ({excel_key, excel_user_id, excel_content_list:[{key, value}]}) into the matching row's
	 * blocks, and follower_uids when posted. A field is a dotted path ("user_list.<block
	 * key>.excel_content_list.<item key>.value"; "creator" and "created").
	 */
	private JSONObject table(String[] route, Map<String, String> params, JSONObject answer, List<JSONObject> records)
	{
		if (route[2].equals("apps"))
		{
			// A company without apps of its own has an empty config.
			JSONObject data = new JSONObject(true);
			for (JSONObject app : records)
			{
				String list = app.getString("list") == null ? "table_app_list" : app.getString("list");
				data.put(list, data.containsKey(list) ? data.getJSONArray(list).fluentAdd(app) : new JSONArray().fluentAdd(app));
			}
			return answer.fluentPut("data", data);
		}
		if (!route[2].equals("rows"))
		{
			List<JSONObject> matches = filtersUsed(params, route[4]) == 0 ? new ArrayList<JSONObject>() : matching(records, params, route[4]);
			if (matches.isEmpty() || route[2].equals("handle") && !handle(matches.get(0), params))
				return fail(answer, matches.isEmpty() ? "NOT_FOUND" : "NOT_ALLOWED");
			JSONObject row = matches.get(0);
			if (route[2].equals("read"))
			{
				JSONObject read = row.containsKey("read_info") ? row.getJSONObject("read_info") : new JSONObject(true).fluentPut("done_uids", new JSONArray());
				read.getJSONArray("done_uids").add(params.get("user_id"));
				row.fluentPut("read_info", read).fluentPut("readConfirm", "true");
			}
			for (Object change : route[2].equals("fields") ? JSON.parseArray(params.get("fields")) : new JSONArray())
			{
				JSONObject block = (JSONObject) at(row, "user_list." + ((JSONObject) change).getString("excel_key"));
				for (String field : new String[] { "excel_user_id", "excel_user_ids" })
					if (block != null && ((JSONObject) change).containsKey(field))
						block.put(field, ((JSONObject) change).get(field));
				JSONArray items = ((JSONObject) change).getJSONArray("excel_content_list");
				for (int i = 0; block != null && items != null && i < items.size(); i++)
				{
					JSONObject item = (JSONObject) at(block, "excel_content_list." + items.getJSONObject(i).getString("key"));
					if (item != null)
						item.put("value", items.getJSONObject(i).get("value"));
				}
			}
			if (params.containsKey("follower_uids"))
				row.put("follower_uids", JSON.parseArray(params.get("follower_uids")));
			put(answer, route[3], row);
			return answer;
		}
		JSONObject filter = JSON.parseObject(params.getOrDefault("filter", "").isEmpty() ? "{}" : params.get("filter"));
		JSONArray list = new JSONArray();
		for (JSONObject row : records)
		{
			boolean match = row.getString("app_id").equals(params.get("app_id"));
			match &= params.getOrDefault("keyword", "").isEmpty() || JSON.toJSONString(row.get("user_list")).matches(".*\"value(_name)?\":\"[^\"]*" + java.util.regex.Pattern.quote(params.get("keyword")) + ".*");
			match &= params.getOrDefault("filter_field", "").isEmpty() || cell(row, params.get("filter_field")).equals(params.get("filter_value"));
			for (Object each : filter.containsKey("filters") ? filter.getJSONArray("filters") : new JSONArray())
				for (Object option : ((JSONObject) each).containsKey("options") ? ((JSONObject) each).getJSONArray("options") : new JSONArray())
					match &= passes(cell(row, ((JSONObject) each).getString("field")), (JSONObject) option);
			if (match)
				list.add(row);
		}
		if (!params.getOrDefault("sort_field", "").isEmpty())
			list.sort((a, b) -> compare(cell((JSONObject) a, params.get("sort_field")), cell((JSONObject) b, params.get("sort_field"))) * ("1".equals(params.get("sort_desc")) ? -1 : 1));
		put(answer, route[3], list);
		answer.put("total_count", String.valueOf(list.size()));
		return answer;
	}

	/**
	 * A new custom flow (storeIflowData): its creator's name, the creator's block (type 1) done
	 * and the next block current (curr_pos), the handlers of all later blocks (handler_uids);
	 * status 0, or 1 when no block follows.
	 */
	private void startIflow(JSONObject row)
	{
		row.put("nickname", nickname(row.getString("user_id")));
		JSONArray handlers = new JSONArray();
		String next = "";
		for (Object each : row.getJSONArray("user_list"))
		{
			JSONObject block = (JSONObject) each;
			boolean creator = "1".equals(block.getString("excel_user_type"));
			block.put("status", creator ? "1" : "0");
			next = next.isEmpty() && !creator ? block.getString("excel_key") : next;
			if (!creator && block.get("excel_user_ids") instanceof JSONArray)
				handlers.addAll(block.getJSONArray("excel_user_ids"));
		}
		row.fluentPut("handler_uids", handlers).fluentPut("curr_pos", next).fluentPut("status", next.isEmpty() ? "1" : "0");
	}

	/**
	 * A handler's action (with remark) on the current block of a running custom flow: 2 rejects
	 * the flow (status 2); 8, 9 and 12 hand the block on to user_ids; any other action (agree,
	 * handle, publish, archive) ends the block, and the flow moves to the next block or, after
	 * the last one, ends (status 1). Anyone else is refused.
	 */
	private static boolean handle(JSONObject row, Map<String, String> params)
	{
		JSONArray blocks = row.getJSONArray("user_list");
		JSONObject current = (JSONObject) at(row, "user_list." + row.getString("curr_pos"));
		String action = params.get("action");
		if (current == null || !"0".equals(row.getString("status")) || !(current.get("excel_user_ids") instanceof JSONArray)
				|| !current.getJSONArray("excel_user_ids").contains(params.get("user_id")))
			return false;
		JSONArray aprs = current.get("aprs_info") instanceof JSONArray ? current.getJSONArray("aprs_info") : new JSONArray();
		aprs.add(new JSONObject(true).fluentPut("user_id", params.get("user_id")).fluentPut("nickname", "").fluentPut("status", action).fluentPut("rets", new JSONArray()
				.fluentAdd(new JSONObject(true).fluentPut("descr", params.get("remark")).fluentPut("dtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())))));
		current.put("aprs_info", aprs);
		if (action.matches("8|9|12"))
		{
			current.put("excel_user_ids", JSON.parseArray(params.get("user_ids")));
			row.getJSONArray("handler_uids").addAll(current.getJSONArray("excel_user_ids"));
			return true;
		}
		int next = blocks.indexOf(current) + 1;
		current.put("status", action.equals("2") ? "2" : "1");
		if (action.equals("2") || next == blocks.size())
			row.put("status", action.equals("2") ? "2" : "1");
		else
			row.put("curr_pos", blocks.getJSONObject(next).getString("excel_key"));
		return true;
	}

	/**
	 * The node at a dotted path: in an array, the entry whose key (or excel_key) is the name.
	 */
	private static Object at(Object node, String path)
	{
		for (String name : path.split("\\."))
		{
			Object next = null;
			if (node instanceof JSONArray)
			{
				for (Object entry : (JSONArray) node)
					next = name.equals(((JSONObject) entry).getString("key")) || name.equals(((JSONObject) entry).getString("excel_key")) ? entry : next;
			}
			else if (node instanceof JSONObject)
				next = ((JSONObject) node).get(name);
			node = next;
		}
		return node;
	}

	/**
	 * The text of a row's field (a value object's value), "" when it has none.
	 */
	private static String cell(JSONObject row, String field)
	{
		Object node = at(row, field.equals("creator") ? "user_id" : field);
		node = node instanceof JSONObject ? ((JSONObject) node).get("value") : node;
		return node == null ? "" : String.valueOf(node);
	}

	/**
	 * Whether the text passes a filter option: contain, notContain, equalTo, notEqualTo, between
	 * (contents from, to), or an order against content (moreThan, after, moreOrEqual, lessThan,
	 * before, lessOrEqual); numbers compare as numbers.
	 */
	private static boolean passes(String text, JSONObject option)
	{
		String content = option.getString("content");
		switch (option.getString("type"))
		{
			case "contain":
				return text.contains(content);
			case "notContain":
				return !text.contains(content);
			case "equalTo":
				return text.equals(content);
			case "notEqualTo":
				return !text.equals(content);
			case "between":
				return compare(text, option.getJSONArray("contents").getString(0)) >= 0 && compare(text, option.getJSONArray("contents").getString(1)) <= 0;
			default:
				int order = compare(text, content);
				return option.getString("type").matches("moreThan|after") ? order > 0 : option.getString("type").equals("moreOrEqual") ? order >= 0
						: option.getString("type").matches("lessThan|before") ? order < 0 : order <= 0;
		}
	}

	private static int compare(String a, String b)
	{
		try
		{
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}

	/**
	 * A new approval request (submitFlowInfo; submitCustomItems for a template's form, type 8):
	 * the requester, time and number, the form as posted (item and desc, kept whole; a template's
	 * request an empty desc), its title,
	 * and a step for each of the approvers (apr_ids) in order, the first one waiting; status 0.
	 */
	private void startFlow(JSONObject flow, Map<String, String> params)
	{
		flow.putIfAbsent("flow_type", "8");
		flow.put("item", JSON.parse(params.getOrDefault("item", "null")));
		// A template's form is all in its custom_items: its description is empty.
		flow.put("desc", JSON.parse(params.getOrDefault("desc", "{}")));
		flow.put("flow_uid", params.get("user_id"));
		flow.put("flow_nickname", nickname(params.get("user_id")));
		flow.put("flow_stime", flow.getString("created"));
		flow.put("flow_no", flow.getString("id"));
		flow.put("flow_title", flow.containsKey("flow_tname") ? flow.getString("flow_tname") : flow.get("item") == null ? "" : flow.getJSONObject("item").getString("title"));
		JSONArray steps = new JSONArray();
		JSONArray approvers = params.containsKey("apr_ids") ? JSON.parseArray(params.get("apr_ids")) : new JSONArray();
		for (int i = 0; i < approvers.size(); i++)
			steps.add(new JSONObject(true).fluentPut("apr_id", flow.getString("id") + "-" + i).fluentPut("user_id", approvers.getString(i)).fluentPut("level", String.valueOf(i + 1)).fluentPut("status", "0"));
		flow.put("aprs_info", steps);
		flow.put("apr_uids", approvers);
		flow.put("cur_apr_uid", approvers.isEmpty() ? "" : approvers.getString(0));
		flow.put("flow_status", "0");
	}

	/**
	 * The answer of the approver of the waiting step (action 1 agree, 2 reject, 3 hand on to
	 * next_approver_id, who then waits at the same level), or the requester's recall (5) of a
	 * waiting request. Agreeing moves the request on to the next approver, or passes it (1) after
	 * the last one; rejecting ends it (2). Anyone else, or a request that is no longer waiting, is
	 * refused.
	 */
	private static boolean decide(JSONObject flow, Map<String, String> params)
	{
		String user = params.get("user_id");
		String action = params.get("action");
		JSONArray steps = flow.getJSONArray("aprs_info");
		int step = 0;
		while (step < steps.size() && !steps.getJSONObject(step).getString("status").equals("0"))
			step++;
		if (!flow.getString("flow_status").equals("0"))
			return false;
		if (action.equals("5"))
		{
			flow.put("flow_status", user.equals(flow.getString("flow_uid")) ? "5" : "0");
			return user.equals(flow.getString("flow_uid"));
		}
		if (step == steps.size() || !steps.getJSONObject(step).getString("user_id").equals(user))
			return false;
		JSONObject current = steps.getJSONObject(step).fluentPut("status", action).fluentPut("desc", params.get("remark"))
				.fluentPut("dtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (action.equals("3"))
		{
			current.put("to_user_id", params.get("next_approver_id"));
			steps.add(step + 1, new JSONObject(true).fluentPut("apr_id", flow.getString("id") + "-" + steps.size()).fluentPut("user_id", params.get("next_approver_id"))
					.fluentPut("level", current.getString("level")).fluentPut("status", "0").fluentPut("from_user_id", user));
			flow.getJSONArray("apr_uids").add(params.get("next_approver_id"));
		}
		else if (action.equals("2") || step + 1 == steps.size())
			flow.put("flow_status", action);
		flow.put("cur_apr_uid", flow.getString("flow_status").equals("0") ? steps.getJSONObject(step + 1).getString("user_id") : "");
		return true;
	}

	/**
	 * A one-page PDF that shows the lines in Helvetica (characters past Latin-1 as "?").
	 */
	private static byte[] pdf(List<String> lines)
	{
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL");
		for (String line : lines)
			text.append(" (").append(line.replaceAll("[^\\x20-\\xff]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '");
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++)
		{
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static JSONObject fail(JSONObject answer, String code)
	{
		answer.put("result", "FALSE");
		answer.put("errorcode", code);
		return answer;
	}

	/**
	 * A record from the form fields, leaving out the token and the field skip. An empty field is
	 * kept only for an update, where it clears the value; a new record leaves it out.
	 */
	private static JSONObject record(Map<String, String> params, String skip, boolean keepEmpty)
	{
		JSONObject record = new JSONObject(true);
		for (Map.Entry<String, String> param : params.entrySet())
		{
			String name = param.getKey();
			String value = param.getValue();
			if (name.equals("token") || name.equals(skip) || (value.isEmpty() && !keepEmpty))
				continue;
			Object json = null;
			if (value.startsWith("{") || value.startsWith("["))
			{
				try
				{
					json = JSON.parse(value);
				}
				catch (RuntimeException e)
				{
					// plain text that only looks like JSON
				}
			}
			if (json instanceof JSONObject)
				record.putAll((JSONObject) json);
			else
				record.put(name, json != null ? json : value);
		}
		return record;
	}

	private void stamp(JSONObject record, String collection, String options, String base)
	{
		String id = String.valueOf(nextId++);
		record.put("id", id);
		if (!record.containsKey("created"))
			record.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (String option : options.split(","))
		{
			if (option.startsWith(":"))
				record.put(option.substring(1), id);
			else if (option.startsWith("@"))
				record.put(option.substring(1), base + collection + "/" + id);
		}
	}

	private static int filtersUsed(Map<String, String> params, String options)
	{
		int used = 0;
		for (String filter : options.split(","))
		{
			String value = params.get(filter.split("[=~]")[0]);
			if (!filter.isEmpty() && value != null && !value.equals(""))
				used++;
		}
		return used;
	}

	private static List<JSONObject> matching(List<JSONObject> records, Map<String, String> params, String options)
	{
		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (JSONObject record : records)
		{
			boolean match = true;
			for (String filter : options.split(","))
			{
				if (filter.isEmpty())
					continue;
				String[] parts = filter.split("[=~]");
				String value = filter.contains("==") ? parts[2] : params.get(parts[0]);
				if (value == null || value.equals(""))
					continue;
				Object field = record.get(parts.length > 1 && !filter.contains("==") ? parts[1] : parts[0]);
				if (field instanceof JSONArray)
					match &= ((JSONArray) field).contains(value);
				else
					match &= filter.contains("~") ? String.valueOf(field).toLowerCase().contains(value.toLowerCase()) : String.valueOf(field).equals(value) || List.of(value.split("\\|")).contains(String.valueOf(field));
			}
			if (match)
				matches.add(record);
		}
		return matches;
	}

	private static void put(JSONObject answer, String reply, Object value)
	{
		if (value instanceof JSONObject)
		{
			JSONObject record = withoutPassword((JSONObject) value);
			int equals = reply.indexOf('=');
			value = equals < 0 ? record : record.get(reply.substring(equals + 1));
			reply = equals < 0 ? reply : reply.substring(0, equals);
		}
		if (reply.isEmpty())
		{
			answer.putAll((JSONObject) value);
			return;
		}
		String[] names = reply.split("\\.");
		JSONObject parent = answer;
		for (int i = 0; i < names.length - 1; i++)
		{
			if (!(parent.get(names[i]) instanceof JSONObject))
				parent.put(names[i], new JSONObject(true));
			parent = parent.getJSONObject(names[i]);
		}
		parent.put(names[names.length - 1], value);
	}

	private static JSONObject withoutPassword(JSONObject record)
	{
		JSONObject copy = new JSONObject(true);
		copy.putAll(record);
		copy.remove("password");
		return copy;
	}

	private static void readForm(String body, Map<String, String> params)
	{
		for (String pair : body.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Puts the text parts into params and returns the bytes of the part that has a file name.
	 */
	private static byte[] readMultipart(byte[] body, String boundary, Map<String, String> params)
	{
		byte[] file = null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String marker = "--" + boundary;
		int start = text.indexOf(marker);
		while (start >= 0)
		{
			int headStart = start + marker.length() + 2;
			int next = text.indexOf("\r\n" + marker, headStart);
			if (next < 0 || text.startsWith("--", start + marker.length()))
				break;
			int headEnd = text.indexOf("\r\n\r\n", headStart);
			String head = text.substring(headStart, headEnd);
			String name = between(head, "name=\"");
			byte[] content = new byte[next - headEnd - 4];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			if (head.contains("filename=\""))
				file = content;
			else
				params.put(name, new String(content, StandardCharsets.UTF_8));
			start = next + 2;
		}
		return file;
	}

	private static String between(String text, String after)
	{
		int from = text.indexOf(after) + after.length();
		return text.substring(from, text.indexOf('"', from));
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0;)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
