/*
 * Builds and starts explicit Intents for the app's screens, with one static method for each way of
 * opening a screen. Each method creates a fresh Intent, points it at one target class with
 * setClass or the Intent constructor, and puts its arguments in as extras under string keys. Some
 * add task flags, and the method then calls startActivity, or startActivityForResult with a fixed
 * or caller-given request code. The string keys and request codes are the contract: each target
 * screen has to read the same keys, and callers have to match the code in their own
 * onActivityResult. Beyond intents, a few launchers read users and groups from the
 * GroupDataService singleton, reset its demonstration step, serialize jobs with fastjson, or point
 * the crop screen at shared output files.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.search.LocalSearch;
import com.jalvenix.activity.AboutActivity;
import com.jalvenix.activity.AddConfigAppActivity;
import com.jalvenix.activity.AddContactOrMemberActivity;
import com.jalvenix.activity.AdvanceTaskListviewActivity;
import com.jalvenix.activity.AliPayWebActivity;
import com.jalvenix.activity.AnnouncementDetailActivity;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.ApplicationChooseItemActivity;
import com.jalvenix.activity.ApplicationChooseRelatedActivity;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.ApplicationTemplateActivity;
import com.jalvenix.activity.AppraiseActivity;
import com.jalvenix.activity.AppraiseEditActivity;
import com.jalvenix.activity.ArchiveProjectActivity;
import com.jalvenix.activity.BaseFunctionIntroActivity;
import com.jalvenix.activity.CardCameraActivity;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.CheckInActivity;
import com.jalvenix.activity.CheckInWithPhotoActivity;
import com.jalvenix.activity.CheckWifiActivity;
import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.activity.ChoosePaymentActivity;
import com.jalvenix.activity.ChooseProjectActivity;
import com.jalvenix.activity.ChooseProjectTabActivity;
import com.jalvenix.activity.ChooseTaskItemsActivity;
import com.jalvenix.activity.ChooseWifiActivity;
import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.activity.CompanyFunctionFinishActivity;
import com.jalvenix.activity.CompanyFunctionOptionActivity;
import com.jalvenix.activity.CompleteContactActivity;
import com.jalvenix.activity.CompleteTaskActivity;
import com.jalvenix.activity.CopyProjectActivity;
import com.jalvenix.activity.CreateAnnouncementActivity;
import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.CreateCustomFlowActivity;
import com.jalvenix.activity.CreateCustomPurchaseFlowActivity;
import com.jalvenix.activity.CreateDepartmentActivity;
import com.jalvenix.activity.CreateExcelActivity;
import com.jalvenix.activity.CreateFolderActivity;
import com.jalvenix.activity.CreateProjectActivity;
import com.jalvenix.activity.CreateSubTaskActvity;
import com.jalvenix.activity.CreateTaskActvityNew;
import com.jalvenix.activity.CreateWorkplanActivity;
import com.jalvenix.activity.CrmFunctionIntroActivity;
import com.jalvenix.activity.CustomAppHintActivity;
import com.jalvenix.activity.CustomFlowArrayDetailActivity;
import com.jalvenix.activity.CustomFlowArrayEditActivity;
import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.activity.CustomFlowEditActivity;
import com.jalvenix.activity.CustomFlowListActivity;
import com.jalvenix.activity.CustomFlowProgressListActivity;
import com.jalvenix.activity.CustomerServiceActivity;
import com.jalvenix.activity.DepartmentListActivity;
import com.jalvenix.activity.EmailUnverifyActivity;
import com.jalvenix.activity.ExcelDetailActivity;
import com.jalvenix.activity.ExcelFilterActivity;
import com.jalvenix.activity.ExcelTableActivity;
import com.jalvenix.activity.ExplainActivity;
import com.jalvenix.activity.FirstChangePasswordActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.activity.FlowListSettingActivity;
import com.jalvenix.activity.GroupAppraiseActivity;
import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.activity.GroupListActivity;
import com.jalvenix.activity.GroupLogDetailActivity;
import com.jalvenix.activity.GroupMemberManageActivity;
import com.jalvenix.activity.GroupOneUserAppraiseActivity;
import com.jalvenix.activity.GroupProjectListActivity;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.activity.GuideDetailActivity;
import com.jalvenix.activity.GuideListActivity;
import com.jalvenix.activity.HistoryFeedActivity;
import com.jalvenix.activity.HomeMoreActivity;
import com.jalvenix.activity.InviteContactActivity;
import com.jalvenix.activity.InviteLinkActivity;
import com.jalvenix.activity.JobAddMemberActivity;
import com.jalvenix.activity.JobAddOwerOrWatcherActivity;
import com.jalvenix.activity.JobDetaiActivity;
import com.jalvenix.activity.JobEditActivity;
import com.jalvenix.activity.JobSetRepeatActivity;
import com.jalvenix.activity.LockAppActivity;
import com.jalvenix.activity.LoginActivity;
import com.jalvenix.activity.LoginTestAccountActivity;
import com.jalvenix.activity.ManageJoinOrganizationActivity;
import com.jalvenix.activity.MemberListActivity;
import com.jalvenix.activity.MoveOrUploadFileActivity;
import com.jalvenix.activity.MyCalendarActivity;
import com.jalvenix.activity.NewFucntionActivity;
import com.jalvenix.activity.NotificationSoundSettingActivity;
import com.jalvenix.activity.OrganizationActivity;
import com.jalvenix.activity.OrganizationManageActivity;
import com.jalvenix.activity.PaymentActivity;
import com.jalvenix.activity.PaymentBankActivity;
import com.jalvenix.activity.PlanActionEditActivity;
import com.jalvenix.activity.PlanDetailActivity;
import com.jalvenix.activity.PlanTreeActivity;
import com.jalvenix.activity.PrivateChatActivity;
import com.jalvenix.activity.ProjectDetailActivity;
import com.jalvenix.activity.ProjectEditActivity;
import com.jalvenix.activity.QuickRegisterActivity;
import com.jalvenix.activity.RegisterActivity;
import com.jalvenix.activity.RegisterCompanyActivity;
import com.jalvenix.activity.RegisterEmailActivity;
import com.jalvenix.activity.RegisterFromTestAccountActivity;
import com.jalvenix.activity.RegisterHeadNameActivity;
import com.jalvenix.activity.RegisterPhoneActivity;
import com.jalvenix.activity.RegisterWelcome;
import com.jalvenix.activity.SearchActivity;
import com.jalvenix.activity.SearchMapActivity;
import com.jalvenix.activity.SearchOrganizationActivity;
import com.jalvenix.activity.SearchProjectActivity;
import com.jalvenix.activity.SearchRegisterUserActivity;
import com.jalvenix.activity.SearchUserActivity;
import com.jalvenix.activity.SelectCheckRuleActivity;
import com.jalvenix.activity.SelectGroupUserActivity;
import com.jalvenix.activity.SelectTransferActivity;
import com.jalvenix.activity.SettingActivity;
import com.jalvenix.activity.SettingAgentInfoActivity;
import com.jalvenix.activity.SettingAgentSearchActivity;
import com.jalvenix.activity.SettingApplicationActivity;
import com.jalvenix.activity.SettingCheckInActivity;
import com.jalvenix.activity.SettingCheckinWorkdayActivity;
import com.jalvenix.activity.SettingGroupDetailActivity;
import com.jalvenix.activity.SettingGroupsActivity;
import com.jalvenix.activity.SettingJobTimeNewActivity;
import com.jalvenix.activity.SettingLockAppActivity;
import com.jalvenix.activity.SettingLockAppDetailActivity;
import com.jalvenix.activity.SettingMessageActivity;
import com.jalvenix.activity.SettingProjectActivity;
import com.jalvenix.activity.SettingRemindActivity;
import com.jalvenix.activity.SettingSaftyPrivacyActivity;
import com.jalvenix.activity.SettingTempGroupActivity;
import com.jalvenix.activity.SettingThemeActivity;
import com.jalvenix.activity.SettingUserDetailActivity;
import com.jalvenix.activity.SettingUserHabitActivity;
import com.jalvenix.activity.SmartCoverButtonSettingActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.SoundSettingActivity;
import com.jalvenix.activity.SwitchOrganizationActivity;
import com.jalvenix.activity.TaskActivity;
import com.jalvenix.activity.TuiGuangActivity;
import com.jalvenix.activity.TuiGuangProtocolActivity;
import com.jalvenix.activity.TuiGuangQueryActivity;
import com.jalvenix.activity.TuiGuangShareActivity;
import com.jalvenix.activity.UserAMapActivity;
import com.jalvenix.activity.UserCompanyAppraiseActivity;
import com.jalvenix.activity.UserExecutionActivity;
import com.jalvenix.activity.UserFileActivity;
import com.jalvenix.activity.UserGuideActivity;
import com.jalvenix.activity.UserInfoActivity;
import com.jalvenix.activity.UserLogDetailActivity;
import com.jalvenix.activity.VerifyPhoneActivity;
import com.jalvenix.activity.VideoActivity;
import com.jalvenix.activity.VisitDemonstrationActivity;
import com.jalvenix.activity.VoteActivity;
import com.jalvenix.activity.WebAppActivity;
import com.jalvenix.activity.WorkHandProjectActivity;
import com.jalvenix.activity.WorkHandTaskActivity;
import com.jalvenix.activity.WorkLogActivity;
import com.jalvenix.activity.WorkPlanListActivity;
import com.jalvenix.activity.WorkTimeCountBoardActivity;
import com.jalvenix.activity.crm.CrmAddCustomerOwnerOrWatcherActivity;
import com.jalvenix.activity.crm.CrmChoosePhaseActivity;
import com.jalvenix.activity.crm.CrmChooseSourceActivity;
import com.jalvenix.activity.crm.CrmCompanyDetailActivity;
import com.jalvenix.activity.crm.CrmCompanyInfoActivity;
import com.jalvenix.activity.crm.CrmCreateCompanyActivity;
import com.jalvenix.activity.crm.CrmCreateCustomerActivity;
import com.jalvenix.activity.crm.CrmCreateSaleTargetActivity;
import com.jalvenix.activity.crm.CrmCreateSalesOpportunityActivity;
import com.jalvenix.activity.crm.CrmCreateWorkRecordActivity;
import com.jalvenix.activity.crm.CrmCustomerDetailActivity;
import com.jalvenix.activity.crm.CrmCustomerInfoActivity;
import com.jalvenix.activity.crm.CrmCustomerListActivity;
import com.jalvenix.activity.crm.CrmCustomerStatusSettingActivity;
import com.jalvenix.activity.crm.CrmImportContactCustomerActivity;
import com.jalvenix.activity.crm.CrmOrganizationActivity;
import com.jalvenix.activity.crm.CrmSaleSourceSettingActivity;
import com.jalvenix.activity.crm.CrmSaleStepSettingActivity;
import com.jalvenix.activity.crm.CrmSaleTargetDetailActivity;
import com.jalvenix.activity.crm.CrmSaleTargetListActivity;
import com.jalvenix.activity.crm.CrmSalesOpportunityAllListActivity;
import com.jalvenix.activity.crm.CrmSalesOpportunityDetailActivity;
import com.jalvenix.activity.crm.CrmSalesOpportunityListActivity;
import com.jalvenix.activity.crm.CrmSearchCompanyActivity;
import com.jalvenix.activity.crm.CrmSelectCityActivity;
import com.jalvenix.activity.crm.CrmSettingActivity;
import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.activity.crm.CrmWorkRecordDetailActivity;
import com.jalvenix.activity.crm.CrmWorkRecordListActivity;
import com.jalvenix.activity.mail.EmailDetaiActivity;
import com.jalvenix.activity.mail.MailAdvancedSetupActivity;
import com.jalvenix.activity.mail.MailChooseProviderActivity;
import com.jalvenix.activity.mail.MailComposeActivity;
import com.jalvenix.activity.mail.MailListActivity;
import com.jalvenix.activity.mail.MailSettingActivity;
import com.jalvenix.activity.mail.MailSettingSignatureActivity;
import com.jalvenix.activity.mail.MailSetupAccountActivity;
import com.jalvenix.activity.voiceConference.CreateVoiceConferenceActivity;
import com.jalvenix.activity.voiceConference.MultiVideoconference;
import com.jalvenix.content.AdvertisementContent;
import com.jalvenix.content.AgentInfoContent;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CityListContent;
import com.jalvenix.content.CompanyInitConfigContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FilterListContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.TuishibenIDContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.custom.cropimage.CropImage;
import com.jalvenix.filechooser.FileChooser;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.InitActivity;
import com.valmedor.www.R;
import com.photoselector.ui.PhotoSelectorActivity;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;

/**
 * Has no fields, and every method is static and returns void. A launch gives nothing back to its
 * caller directly; for the ForResult launchers, the result arrives later in the calling Activity's
 * onActivityResult, tagged with the request code chosen here. Many request codes are shared by
 * several launchers, so a caller that opens more than one of those screens cannot tell their
 * results apart by code alone.
 */
public class ActivityLauncher {

    // 打开首页更多界面
    public static void openHomeMore(Activity baseActivity) {
        // Plain fire-and-forget launch with no extras, no flags and no request code, so nothing
        // comes back to the caller. Many of the argument-free launchers below repeat this same
        // three steps of new Intent, setClass and startActivity.
        Intent intent = new Intent();
        intent.setClass(baseActivity, HomeMoreActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开我的日历界面
    public static void openMyCalendar(Activity baseActivity) {
        // Opens the calendar screen without a date or user argument, so MyCalendarActivity has to
        // pick its own starting point.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MyCalendarActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openUserExecution(Activity baseActivity) {
        // Starts UserExecutionActivity with no extras at all. Screens about another user, such as
        // openUserCompanyAppraise, pass INTENT_ANOTHER_USER_ID_KEY instead.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserExecutionActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openUserGuide(Activity baseActivity) {
        // Opens UserGuideActivity with no arguments. The guide list and detail screens are reached
        // through openGuideList and openGuideDetail, which target different classes.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserGuideActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开文件界面
    public static void openUserFile(Activity baseActivity) {
        // Argument-free entry into UserFileActivity. openUserFileWithContent starts the same class
        // with a choose type and a folder placed in a Bundle.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserFileActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开图片选择
    public static void openPhotoSelectorDefault(Activity baseActivity, boolean isFeed) {
        // Default request code 11. Use openPhotoSelector when another code is needed.
        openPhotoSelector(baseActivity, isFeed, 11);
    }

    // 打开图片选择
    public static void openPhotoSelector(Activity baseActivity, boolean isFeed, int request) {
        // The request code comes from the caller, so the picked photos come back under whatever
        // code was passed, for example 11 when the call comes through openPhotoSelectorDefault.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PhotoSelectorActivity.class);
        // The picking limit is chosen here. A feed allows a single picture and any other caller
        // allows ten: isFeed true sends key_max 1, and isFeed false sends key_max 10.
        intent.putExtra("key_max", isFeed ? 1 : 10);
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition, so the picker replaces the
        // caller without the usual enter animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        baseActivity.startActivityForResult(intent, request);
    }

    // 打开设置
    public static void openSettings(Activity baseActivity) {
        // Top-level settings screen. Each settings sub-screen below, such as safety, message,
        // sound, remind, habit and lock, has its own launcher rather than a tab extra on this one.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开安全和隐私设置
    public static void openSafetyPrivacySettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Opens the safety and privacy settings with no extras. The target class name is spelled
        // SettingSaftyPrivacyActivity and must be referenced with that spelling.
        intent.setClass(baseActivity, SettingSaftyPrivacyActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开消息设置
    public static void openMessageSettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Message settings take no argument. Everything the screen shows has to come from its own
        // stored state.
        intent.setClass(baseActivity, SettingMessageActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开声音设置
    public static void openSoundSettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Opens SoundSettingActivity. openNotificationSoundSettings opens a different class,
        // NotificationSoundSettingActivity.
        intent.setClass(baseActivity, SoundSettingActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开提醒设置
    public static void openRemindSettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Remind settings launch with no extras and no request code.
        intent.setClass(baseActivity, SettingRemindActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开用户习惯设置
    public static void openUserHabitSettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Opens the user habit settings with no extras and no request code.
        intent.setClass(baseActivity, SettingUserHabitActivity.class);
        baseActivity.startActivity(intent);

    }

    // 打开声音设置
    public static void openNotificationSoundSettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Targets NotificationSoundSettingActivity, not the SoundSettingActivity that
        // openSoundSettings starts, even though both carry the same Chinese label.
        intent.setClass(baseActivity, NotificationSoundSettingActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openLockAppSettings(Activity baseActivity) {
        // Lock settings list. openLockAppDetailSettings opens the detail class and openLockApp
        // opens the lock screen itself; none of the three passes extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingLockAppActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openLockAppDetailSettings(Activity baseActivity) {
        // Opens the lock detail settings with no extras, so the detail screen gets no item to show
        // from this call.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingLockAppDetailActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openLockApp(Activity baseActivity) {
        // The only launcher that adds FLAG_ACTIVITY_BROUGHT_TO_FRONT on its own. No extras are
        // sent to LockAppActivity.
        Intent intent = new Intent();
        intent.setClass(baseActivity, LockAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        baseActivity.startActivity(intent);
    }

    // 用户登出，默认状态
    public static void openInitLogout(Context context) {
        // Takes a plain Context rather than an Activity, so it can run where no Activity is at
        // hand; NEW_TASK is what lets startActivity work from such a context. CLEAR_TOP together
        // with SINGLE_TOP means an InitActivity already in the task is kept, everything above it
        // is finished, and this intent reaches it through onNewIntent.
        Intent intent = new Intent();
        intent.setClass(context, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // INTENT_LOGOUT_KEY true is what marks this launch as a logout. The other InitActivity
        // launchers set INTENT_QUIT_KEY, INTENT_REGISTER_KEY, INTENT_CREATE_COMPANY_KEY or
        // INTENT_RELOGIN_WITH_ACCOUNT_KEY instead, and restartInitActivity sets none of them.
        intent.putExtra("INTENT_LOGOUT_KEY", true);
        context.startActivity(intent);
    }

    // 用户切换，默认状态
    public static void relaunchInitWithAccount(Activity baseActivity, String account, String name) {
        // There is no NEW_TASK here, so a live Activity is required and InitActivity lands in the
        // caller's task. The account and name go under REGISTER_LOGINNAME_NAME and
        // REGISTER_PERSON_NICKNAME, the keys openRegisterWelcome also fills.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_RELOGIN_WITH_ACCOUNT_KEY", true);
        intent.putExtra("REGISTER_LOGINNAME_NAME", account);
        intent.putExtra("REGISTER_PERSON_NICKNAME", name);
        baseActivity.startActivity(intent);
    }

    public static void openInitActivityQuit(Activity baseActivity) {
        // Has no SINGLE_TOP. With CLEAR_TOP alone, an InitActivity with the default launch mode
        // that is already in the task is finished and created again with this intent, rather than
        // receiving it through onNewIntent.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_QUIT_KEY", true);
        baseActivity.startActivity(intent);
    }

    public static void restartInitActivity(Activity baseActivity) {
        // Carries no marker extra, so InitActivity sees neither logout, quit, register nor
        // create-company. openInitRegister and openInitCreateCompany are this same flagged launch
        // plus one boolean.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        baseActivity.startActivity(intent);
    }

    // 打开搜索界面
    public static void openSearchOrSmartCover(Activity baseActivity, String key, String from) {
        // from is compared only after a null check, so a null from falls through to SearchActivity
        // without an exception. Both branches still put key and from under INTENT_SEARCH_KEY and
        // INTENT_SEARCH_KIND, so the tab screen also receives the search text.
        Intent intent = new Intent();
        // Example: a from equal to GlobalDefine.TASK_SEARCH_KEY reopens SmartCoverTabActivity on
        // tab 1 and clears the screens above it. Any other non-null from opens a new
        // SearchActivity on top of the caller.
        if (from != null && from.equals(GlobalDefine.TASK_SEARCH_KEY)) {
            intent.setClass(baseActivity, SmartCoverTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_CHOSE_TAB_KEY", 1);
        } else {
            intent.setClass(baseActivity, SearchActivity.class);
        }
        intent.putExtra("INTENT_SEARCH_KEY", key);
        intent.putExtra("INTENT_SEARCH_KIND", from);
        baseActivity.startActivity(intent);
    }

    // 查看project详情
    public static void openProjectDetail(Activity baseActivity, String projectId) {
        // The detail, detail-on-top, detail-to-feed, create-with-detail, edit and settings
        // launchers for projects all use request 34. openCreateProject alone uses 33, so a caller
        // can separate a plain create from the others.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ProjectDetailActivity.class);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        baseActivity.startActivityForResult(intent, 34);
    }

    public static void openProjectDetailTop(Activity baseActivity, String projectId) {
        // Same project id extra and request 34 as openProjectDetail. CLEAR_TOP closes any screens
        // above an existing ProjectDetailActivity in the task, and NEW_TASK is added as well.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ProjectDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        baseActivity.startActivityForResult(intent, 34);
    }

    public static void openProjectDetailToFeed(Activity baseActivity, String projectId) {
        // The TO_FEED boolean is the only difference from openProjectDetail. The same
        // INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY marker is set by the group log, user log, custom
        // flow, excel, application, sale target, opportunity, customer and work record ToFeed
        // launchers; the job and plan detail launchers use keys of their own.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ProjectDetailActivity.class);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivityForResult(intent, 34);
    }

    public static void openCreateProjectWithDetail(Activity baseActivity,
            ProjectListContent.ProjectItemContent project) {
        // The cast to Parcelable selects the putExtra(String, Parcelable) overload, so the project
        // item travels as a Parcelable under INTENT_PROJECT_DETAIL_KEY rather than through any
        // other overload.
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_DETAIL_KEY", (Parcelable) project);
        intent.setClass(baseActivity, CreateProjectActivity.class);
        baseActivity.startActivityForResult(intent, 34);
    }

    public static void openProjectEdit(Activity baseActivity, String projectId, String desc) {
        // Id and description go as two String extras. The edited result comes back under the
        // shared project request 34.
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_PROJECT_DESC_KEY", desc);
        intent.setClass(baseActivity, ProjectEditActivity.class);
        baseActivity.startActivityForResult(intent, 34);
    }

    // 设置
    public static void openProjectSettings(Activity baseActivity, String projectId) {
        // Project settings need only the project id. Like the detail screen, it returns under
        // request 34.
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.setClass(baseActivity, SettingProjectActivity.class);
        baseActivity.startActivityForResult(intent, 34);
    }

    public static void openArchiveProject(Activity baseActivity) {
        // Lists archived projects with no filter argument and no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ArchiveProjectActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openProfileSettings(Activity baseActivity, boolean chooseOrganization) {
        // chooseOrganization goes as a boolean under INTENT_CHOOSE_ORGANIZATION_KEY, the same key
        // that the chooser launchers below fill with an int mode. CompleteContactActivity has to
        // read it as a boolean.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CompleteContactActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", chooseOrganization);
        baseActivity.startActivity(intent);
    }

    public static void openCompleteTask(Activity baseActivity, String groupId) {
        // Only the group id is passed, and nothing is returned to the caller.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CompleteTaskActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);
    }

    // 统计工时
    public static void openWorkTimeCountBoard(Activity baseActivity, int indexPosition) {
        // indexPosition goes as an int under INTENT_INDEX_POSITION_KEY, and the board is started
        // without a request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, WorkTimeCountBoardActivity.class);
        intent.putExtra("INTENT_INDEX_POSITION_KEY", indexPosition);
        baseActivity.startActivity(intent);
    }

    // 根据类型打开打卡界面
    public static void openCheckIn(Activity baseActivity, String checkinType) {
        // CLEAR_TOP with SINGLE_TOP reuses a CheckInActivity already in the task. That instance
        // gets the new check-in type through onNewIntent instead of a fresh onCreate. The result
        // returns under request 42.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CheckInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_CHECKIN_TYPE_KEY", checkinType);
        baseActivity.startActivityForResult(intent, 42);
    }

    public static void openCheckInWithPhoto(Activity baseActivity, String photo,
            CheckinListContent.CheckinItemContent item, CheckinListContent.CheckinItemContent submitData) {
        // The photo path is put every time, even when null. item and submitData are added only
        // when non-null, so CheckInWithPhotoActivity sees a missing key, not a null value, when
        // either is absent. The result returns under request 77.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CheckInWithPhotoActivity.class);
        intent.putExtra("INTENT_CHECK_IN_PHOTO_PATH_KEY", photo);
        if (item != null) {
            intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", item);
        }
        if (submitData != null) {
            intent.putExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY", submitData);
        }
        baseActivity.startActivityForResult(intent, 77);
    }

    public static void openCompanyCheckIn(Activity baseActivity) {
        // Company check-in screen with no extras. openCheckIn passes a type and asks for a result;
        // this launcher does neither.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CompanyCheckInActivity.class);
        baseActivity.startActivity(intent);
    }

    // 打开任务列表界面
    public static void openTaskActivity(Activity baseActivity, int type) {
        // type is an int under INTENT_TYPE_KEY, and TaskActivity is started without a request
        // code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, TaskActivity.class);
        intent.putExtra("INTENT_TYPE_KEY", type);
        baseActivity.startActivity(intent);
    }

    // 登陆主页
    public static void openLogin(Activity baseActivity) {
        // Plain start of LoginActivity that leaves the caller on the back stack. The InitActivity
        // launchers are the ones that clear the task.
        Intent intent = new Intent();
        intent.setClass(baseActivity, LoginActivity.class);
        baseActivity.startActivity(intent);

    }

    public static void openInitRegister(Activity baseActivity) {
        // Same return path as restartInitActivity, flagged with INTENT_REGISTER_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_REGISTER_KEY", true);
        baseActivity.startActivity(intent);

    }

    public static void openRegister(Activity baseActivity, boolean isEmailType, boolean isThirdBind) {
        // Two independent booleans: INTENT_REGISTER_TYPE carries isEmailType and
        // INTENT_REGISTER_WITH_THIRD carries isThirdBind. All four combinations reach
        // RegisterActivity unchanged.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterActivity.class);
        intent.putExtra("INTENT_REGISTER_TYPE", isEmailType);
        intent.putExtra("INTENT_REGISTER_WITH_THIRD", isThirdBind);
        baseActivity.startActivity(intent);
    }

    public static void openRegisterPhone(Activity baseActivity, String userName) {
        // Phone registration step. The login name goes under REGISTER_LOGINNAME_NAME, as in the
        // email step and the welcome screen.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterPhoneActivity.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", userName);
        baseActivity.startActivity(intent);
    }

    public static void openRegisterEmail(Activity baseActivity, String userName) {
        // Email counterpart of openRegisterPhone, with the same REGISTER_LOGINNAME_NAME key but a
        // different target class.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterEmailActivity.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", userName);
        baseActivity.startActivity(intent);
    }

    public static void openEmailUnverify(Activity baseActivity, String nickName, String phoneIdentify,
            String userPassword, String hint, String avatar) {
        Intent intent = new Intent();
        // Nickname, phone identity, password and avatar are put as given, nulls included, under
        // their REGISTER_ keys. Only the hint gets a null check.
        intent.setClass(baseActivity, EmailUnverifyActivity.class);
        intent.putExtra("REGISTER_PERSON_NICKNAME", nickName);
        intent.putExtra("REGISTER_PHONE_IDENTIFY", phoneIdentify);
        intent.putExtra("REGISTER_PERSON_PASSWORD", userPassword);
        intent.putExtra("REGISTER_PERSON_AVATAR", avatar);
        // Example: a null hint is sent as the empty string, so INTENT_INVITE_HINT_KEY always holds
        // a String; a hint of "abc" is sent unchanged.
        intent.putExtra("INTENT_INVITE_HINT_KEY", hint == null ? "" : hint);
        baseActivity.startActivity(intent);
    }

    public static void openQuickRegister(Activity baseActivity) {
        // Quick registration starts with no arguments and no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, QuickRegisterActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openRegisterCompany(Activity baseActivity) {
        // Company registration screen, opened without extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterCompanyActivity.class);
        baseActivity.startActivity(intent);

    }

    public static void openRegisterHeadName(Activity baseActivity, String loginName, String userPassword,
            TuishibenIDContent.DataWrapper jsonModel) {
        // Login name and password always go, under the REGISTER_ keys also used by
        // openRegisterPhone, openRegisterEmail and openEmailUnverify. The id wrapper is added only
        // when non-null.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterHeadNameActivity.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", loginName);
        intent.putExtra("REGISTER_PERSON_PASSWORD", userPassword);
        if (jsonModel != null) {
            intent.putExtra("REGISTER_TUISHIBEN_ID_KEY", jsonModel);
        }
        baseActivity.startActivity(intent);

    }

    public static void openRegisterWelcome(Activity baseActivity, String account, String name) {
        // Account and name go under the same two keys that relaunchInitWithAccount uses for
        // InitActivity.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterWelcome.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", account);
        intent.putExtra("REGISTER_PERSON_NICKNAME", name);
        baseActivity.startActivity(intent);
    }

    public static void openRegisterFromTestAccount(Activity baseActivity) {
        // Converts a test account into a registered one. The screen gets no extras from here.
        Intent intent = new Intent();
        intent.setClass(baseActivity, RegisterFromTestAccountActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openLoginTestAccount(Activity baseActivity) {
        // Plain launch of the test-account login, with no extras or result.
        Intent intent = new Intent();
        intent.setClass(baseActivity, LoginTestAccountActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openFirstChangePassword(Activity baseActivity, String oldPassword,
            ArrayList<OrganizationInfoContent> organizationInfos) {
        // The organization list is sent with putParcelableArrayListExtra, so each element is
        // written as a Parcelable. The old password is a separate String extra.
        Intent intent = new Intent();
        intent.setClass(baseActivity, FirstChangePasswordActivity.class);
        intent.putParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY", organizationInfos);
        intent.putExtra("INTENT_OLD_PASSWORD_KEY", oldPassword);
        baseActivity.startActivity(intent);
    }

    /**
     * Accepts any Context, and NEW_TASK lets it start from a non-Activity one. chooseMode is sent
     * under INTENT_CHOOSE_ORGANIZATION_KEY.
     */
    public static void openSwitchOrganization(Context context,
            ArrayList<OrganizationInfoContent> organizationInfos, boolean chooseMode,
            boolean fromNewuser) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", chooseMode);
        // fromNewuser goes under INTENT_NEW_USER_KEY. The organization list uses
        // INTENT_CHOOSE_ORGANIZATION_LIST_KEY, the key openFirstChangePassword also uses.
        intent.putExtra("INTENT_NEW_USER_KEY", fromNewuser);
        intent.putParcelableArrayListExtra(
                "INTENT_CHOOSE_ORGANIZATION_LIST_KEY", organizationInfos);
        intent.setClass(context, SwitchOrganizationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 打开个人主页
    public static void openUserInfo(final Activity baseActivity, GroupInfoContent.GroupUser user) {
        // A null user adds no extra at all, so UserInfoActivity starts without
        // INTENT_USER_INFO_KEY instead of with a null value under it.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserInfoActivity.class);
        if (user != null) {
            intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) user);
        }
        baseActivity.startActivity(intent);
    }

    public static void openUserAMap(Activity baseActivity, String userId, String latitude, String longitude,
            CheckinListContent.CheckinItemContent item) {
        GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(userId);
        // 0.0 is the fallback given to GroupsHelper.parseDoubleOr for both coordinates. The user is
        // looked up in GroupDataService by id rather than passed in by the caller.
        double lat = GroupsHelper.parseDoubleOr(latitude, 0.0);
        double lng = GroupsHelper.parseDoubleOr(longitude, 0.0);
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserAMapActivity.class);
        intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) user);
        // Both coordinates are put as primitive double extras, so the map screen receives numbers
        // rather than the strings the caller passed. The check-in item, like in
        // openCheckInWithPhoto, is added only when non-null.
        intent.putExtra("INTENT_LOCATION_LAT_KEY", lat);
        intent.putExtra("INTENT_LOCATION_LONG_KEY", lng);
        if (item != null) {
            intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", item);
        }
        baseActivity.startActivity(intent);
    }

    public static void openUserCompanyAppraise(Activity baseActivity, String userId) {
        // The user id goes under INTENT_ANOTHER_USER_ID_KEY, the key the log, appraise, job edit
        // and CRM user screens use for the other user.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserCompanyAppraiseActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
        baseActivity.startActivity(intent);
    }

    public static void openGroupManage(Activity baseActivity, String groupId) {
        // Opens SettingGroupDetailActivity for the group directly, with no lookup.
        // openGroupSettingsByType instead consults GroupDataService to choose between two settings
        // classes.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingGroupDetailActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);

    }

    public static void openInviteContact(Activity baseActivity, String groupId) {
        // Invite screens return under request 28. openInviteLink shares that code and adds the
        // invite URL.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InviteContactActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivityForResult(intent, 28);
    }

    public static void openInviteLink(Activity baseActivity, String groupId,
            String inviteUrl) {
        // Same group id and request 28 as openInviteContact, plus the invite URL as a String under
        // INTENT_INVITE_URL_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InviteLinkActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_INVITE_URL_KEY", inviteUrl);
        baseActivity.startActivityForResult(intent, 28);
    }

    public static void openGroupLogDetail(Activity baseActivity, String groupId,
            DateTime dateTime) {

        // The date4j DateTime goes through the Serializable overload of putExtra. The result
        // returns under request 41, which openGroupLogDetailToFeed shares.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupLogDetailActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        baseActivity.startActivityForResult(intent, 41);
    }

    public static void openGroupLogDetailToFeed(Activity baseActivity, String groupId,
            DateTime dateTime) {
        // Adds only the TO_FEED boolean to the extras of openGroupLogDetail, and keeps request 41.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupLogDetailActivity.class);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        baseActivity.startActivityForResult(intent, 41);
    }

    public static void openUserLogDetail(Activity baseActivity, String userId,
            DateTime dateTime) {
        // Per-user log detail returns under 43, not the group log's 41, so one caller can open
        // both and tell the results apart.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserLogDetailActivity.class);
        // userId is sent as the other user's id.
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        baseActivity.startActivityForResult(intent, 43);
    }

    public static void openUserLogDetailToFeed(Activity baseActivity, String userId,
            DateTime dateTime) {
        // ToFeed twin of openUserLogDetail, with the same keys and request 43 plus
        // INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY set to true.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserLogDetailActivity.class);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        baseActivity.startActivityForResult(intent, 43);
    }

    public static void openAppraiseEdit(Activity baseActivity, DateTime dateTime,
            String comment, ArrayList<String> followerUids) {
        // followerUids goes through putExtra and so through the Serializable overload, not
        // putStringArrayListExtra. The key is spelled INTENT_FOLLWER_UIDS_KEY, and the receiver
        // must use that spelling. The result returns under request 40.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AppraiseEditActivity.class);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        intent.putExtra("INTENT_COMMENT_CONTENT_KEY", comment);
        intent.putExtra("INTENT_FOLLWER_UIDS_KEY", followerUids);
        baseActivity.startActivityForResult(intent, 40);
    }

    public static void openAppraise(Activity baseActivity, UserAnalysisContent.UserAnalysis userAnalysis) {
        // The cast forces the Parcelable overload for the analysis object, and the appraise screen
        // is started without a request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AppraiseActivity.class);
        intent.putExtra("INTENT_USER_ANALYSIS_KEY", (Parcelable) userAnalysis);
        baseActivity.startActivity(intent);
    }

    public static void openOrganizationManage(Activity baseActivity) {
        // Organization management with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, OrganizationManageActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openManageJoinOrganization(Activity baseActivity) {
        // Lists join requests for the organization, with no arguments and no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ManageJoinOrganizationActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openSearchRegisterUser(Activity baseActivity, String groupId) {
        // Only the group id goes along, and no search text; openSearchUser adds the text and a
        // mode string.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchRegisterUserActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);
    }

    public static void openSearchUser(Activity baseActivity, String groupId, String searchKey) {
        // INTENT_ADD_CONTACT_OR_MEMBER_KEY carries a mode string. It is INTENT_SEARCH_USER here,
        // INTENT_RECOMMEND_USER in openRecommendUser, and INTENT_MEMBER_ADD_GROUP or
        // INTENT_MEMBER_ADD_ORGANIZATION in the two AddContactOrMemberActivity launchers.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchUserActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_SEARCH_KEY", searchKey);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY",
                "INTENT_SEARCH_USER");
        baseActivity.startActivity(intent);
    }

    public static void openSearchOrganization(Activity baseActivity) {
        // Organization search returns its pick under request 45.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchOrganizationActivity.class);
        baseActivity.startActivityForResult(intent, 45);
    }

    public static void openSearchProject(Activity baseActivity, int type, String groupId, String jobId,
            String cycleEnable, String visible, String msgId, String jobContent, String fileUrl,
            String fileLength, String fileId, String editGroup, String editProject, String projectId,
            ArrayList<GroupInfoContent.GroupUser> users, String anotherUserId) {
        // Sends the other user id, job id, group id, project id, cycle flag and user list. The
        // search returns under request 89.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchProjectActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", anotherUserId);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        baseActivity.startActivityForResult(intent, 89);
    }

    public static void openGroupProjectList(Activity baseActivity, String groupId,
            boolean fromTransGroup, boolean fav, String projectCount, String archiveCount) {
        // The project and archive counts go as Strings, not ints. fromTransGroup and fav are
        // booleans, and the list returns under request 47.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupProjectListActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", fromTransGroup);
        intent.putExtra("INTENT_PROJECT_FAV_KEY", fav);
        intent.putExtra("INTENT_PROJECT_COUNT_KEY", projectCount);
        intent.putExtra("INTENT_PROJECT_ARCHIVE_KEY", archiveCount);
        baseActivity.startActivityForResult(intent, 47);
    }

    public static void openWifiInfo(Activity baseActivity, String wifiName) {
        // The network name is a String under INTENT_WIFI_NAME_KEY, and no result is expected back.
        Intent intent = new Intent();
        intent.putExtra("INTENT_WIFI_NAME_KEY", wifiName);
        intent.setClass(baseActivity, CheckWifiActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openChooseWifi(Activity baseActivity) {
        // The Wi-Fi pick returns under request 76, which openPlanTree, openPlanDetail and
        // openPlanDetailToFeed also use.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseWifiActivity.class);
        baseActivity.startActivityForResult(intent, 76);
    }

    public static void openVerifyPhone(Activity baseActivity, String phone) {
        // The phone number goes under REGISTER_VERIFY_PHONE, and the verification outcome returns
        // under request 13.
        Intent intent = new Intent();
        intent.setClass(baseActivity, VerifyPhoneActivity.class);
        intent.putExtra("REGISTER_VERIFY_PHONE", phone);
        baseActivity.startActivityForResult(intent, 13);
    }

    public static void openCopyProject(Activity baseActivity, String projectId, String groupId) {
        // Passes the source project id and the group id as separate Strings, with no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CopyProjectActivity.class);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);
    }

    public static void openAddContactOrMember(Activity baseActivity, String groupId) {
        // Member-to-group mode for AddContactOrMemberActivity, using the INTENT_MEMBER_ADD_GROUP
        // value that openGroupMemberAddGroup puts under a different key.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AddContactOrMemberActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY",
                "INTENT_MEMBER_ADD_GROUP");
        baseActivity.startActivity(intent);
    }

    public static void openAddContactOrMemberOrganization(Activity baseActivity,
            boolean chooseOrganization, boolean createOrgBindHint) {
        // Organization mode. The two booleans are independent: chooseOrganization goes under
        // INTENT_CHOOSE_ORGANIZATION_KEY, and createOrgBindHint under its own key.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AddContactOrMemberActivity.class);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY",
                "INTENT_MEMBER_ADD_ORGANIZATION");
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", chooseOrganization);
        intent.putExtra("INTENT_CREATE_ORGANIZATION_BIND_HINT_KEY",
                createOrgBindHint);
        baseActivity.startActivity(intent);
    }

    public static void openRecommendUser(Activity baseActivity) {
        // Reuses SearchUserActivity in recommend mode with no group id and no search text.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchUserActivity.class);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY",
                "INTENT_RECOMMEND_USER");
        baseActivity.startActivity(intent);
    }

    public static void openGroupMemberManage(Activity baseActivity, String groupId, boolean showOperate) {
        // Management mode keyed by group. showOperate decides what
        // INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY carries, and nothing is returned.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", showOperate);
        baseActivity.startActivity(intent);
    }

    public static void openGroupMemberSelect(Activity baseActivity, ArrayList<String> users) {
        // Select mode: the preselected user ids go as a String list, operations are turned off,
        // and the selection returns under request 88. No group id is sent in this mode.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupMemberManageActivity.class);
        intent.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", true);
        intent.putExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", false);
        baseActivity.startActivityForResult(intent, 88);
    }

    public static void openGroupMemberAddContact(Activity baseActivity, String groupId) {
        // INTENT_GROUP_MEMBER_OPERATE_KEY holds the operation string: INTENT_ADD_CONTACT here,
        // INTENT_MEMBER_ADD_GROUP in openGroupMemberAddGroup, and GROUP_MEMBER_ADD_JOB in
        // openGroupMemberAddJob.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_MEMBER_OPERATE_KEY", "INTENT_ADD_CONTACT");
        baseActivity.startActivity(intent);
    }

    public static void openGroupMemberAddGroup(Activity baseActivity, String groupId, String toAddGroupId) {
        // Two group ids travel together: the group being shown under INTENT_GROUP_ID_KEY and the
        // destination under INTENT_TO_ADD_GROUP_ID_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_TO_ADD_GROUP_ID_KEY", toAddGroupId);
        intent.putExtra("INTENT_GROUP_MEMBER_OPERATE_KEY", "INTENT_MEMBER_ADD_GROUP");
        baseActivity.startActivity(intent);
    }

    public static void openGroupMemberAddJob(Activity baseActivity, String groupId,
            ArrayList<GroupInfoContent.GroupUser> owners,
            ArrayList<GroupInfoContent.GroupUser> selectOwners) {
        // Both owner lists go with putParcelableArrayListExtra. The chosen owners return under
        // request 19, which openJobAddOwnerOrWatcher and openJobEdit share.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_MEMBER_OPERATE_KEY", "GROUP_MEMBER_ADD_JOB");
        intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putParcelableArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY", selectOwners);
        baseActivity.startActivityForResult(intent, 19);
    }

    /**
     * Adds owners to the saved task: members of its group, or a WeChat or QQ friend invited by a
     * share; answers result 3 with the owners.
     */
    public static void openJobAddMember(Activity baseActivity, String groupId, String jobId, String jobContent,
            String cycleEnable, ArrayList<GroupInfoContent.GroupUser> owners) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobAddMemberActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        // The same jobId is put under both INTENT_JOB_ID_KEY and INTENT_JOB_SHARE_ID_KEY, so the
        // two keys hold the same value on every call of this launcher.
        intent.putExtra("INTENT_JOB_SHARE_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", owners);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void selectGroupUsers(Activity baseActivity, int type,
            String groupId, ArrayList<GroupInfoContent.GroupUser> users) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, SelectGroupUserActivity.class);
        // The int chooser mode travels under INTENT_CHOOSE_ORGANIZATION_KEY. openProfileSettings
        // and openSwitchOrganization put a boolean under that same key, so each receiving screen
        // must read it with the type its own launchers use.
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        // users is optional: a null list adds no key, and a present one goes through the
        // Serializable overload of putExtra. All four SelectGroupUserActivity launchers return
        // under request 36.
        if (users != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void selectGroupUsersWithMeeting(Activity baseActivity, int type, String groupId,
            ArrayList<GroupInfoContent.GroupUser> users, ArrayList<String> meetingUsers) {
        // Meeting variant of selectGroupUsers. The two null checks write different keys, so their
        // order does not change the outcome.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        // meetingUsers is a list of String ids, put under INTENT_MEETING_CREATE_KEY only when
        // non-null. users, in contrast, holds GroupUser objects.
        if (meetingUsers != null) {
            intent.putExtra("INTENT_MEETING_CREATE_KEY", meetingUsers);
        }
        if (users != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void selectGroupUsersWithComponent(Activity baseActivity, int type, String groupId,
            ArrayList<GroupInfoContent.GroupUser> users) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        // The caller's ComponentName goes under INTENT_GROUP_ACTIVITY_KEY, so the chooser knows
        // which screen opened it. openApplicationChooseRelatedWithComponent and the two
        // count-taking CRM owner launchers set the same key.
        intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", baseActivity.getComponentName());
        if (users != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openSelectGroupUserWithJob(Activity baseActivity, int type, String groupId, String jobId,
            String cycleEnable, String visible, String msgId, String jobContent, String fileUrl,
            String fileLength, String fileId, String editGroup, String editProject, String projectId,
            ArrayList<GroupInfoContent.GroupUser> users) {
        // Carries the job context as separate String extras, each put even when null, so every key
        // is present in the intent, possibly with a null value. The user list goes through the
        // Serializable overload.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_JOB_VISIBLE_KEY", visible);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_MSG_ID_KEY", msgId);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
        intent.putExtra("INTENT_MSG_FILE_URL_KEY", fileUrl);
        intent.putExtra("INTENT_MSG_FILE_LENGTH_KEY", fileLength);
        intent.putExtra("INTENT_MSG_FILE_ID_KEY", fileId);
        intent.putExtra("INTENT_JOB_EDIT_GROUP_KEY", editGroup);
        intent.putExtra("INTENT_JOB_EDIT_PROJECT_KEY", editProject);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openChooseOrganizationSimple(Activity baseActivity) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        // The mode is fixed at 17 here, while the other ChooseOrganizationActivity launchers take
        // it from the caller or fix it at 12, 0 or 25.
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 17);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openChooseOrganizationFull(Activity baseActivity, int type, String groupId, String jobId,
            String cycleEnable, String visible, String msgId, String jobContent, String fileUrl,
            String fileLength, String fileId, String editGroup, String editProject, String projectId,
            ArrayList<GroupInfoContent.GroupUser> users) {
        // Same fourteen extras as openSelectGroupUserWithJob, but aimed at
        // ChooseOrganizationActivity. Both return under 36.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_JOB_VISIBLE_KEY", visible);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_MSG_ID_KEY", msgId);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
        intent.putExtra("INTENT_MSG_FILE_URL_KEY", fileUrl);
        intent.putExtra("INTENT_MSG_FILE_LENGTH_KEY", fileLength);
        intent.putExtra("INTENT_MSG_FILE_ID_KEY", fileId);
        intent.putExtra("INTENT_JOB_EDIT_GROUP_KEY", editGroup);
        intent.putExtra("INTENT_JOB_EDIT_PROJECT_KEY", editProject);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationWithGroups(Activity baseActivity,
            ArrayList<GroupInfoContent.GroupInfo> groups) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        // Fixes the mode at 12 and attaches the group list only when non-null.
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 12);
        if (groups != null) {
            intent.putExtra("INTENT_GROUP_LIST_KEY", groups);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationList(Activity baseActivity, int type,
            ArrayList<? extends Parcelable> items) {
        // Generic list variant: any Parcelable element type is accepted, and the list goes under
        // INTENT_GROUP_LIST_KEY only when non-null.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        if (items != null) {
            intent.putExtra("INTENT_GROUP_LIST_KEY", items);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationToShareFile(Activity baseActivity,
            GroupFileListContent.GroupFileContent content) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        // Share-file mode 0. The file is cast to Parcelable, the same INTENT_SHARE_FILE_KEY that
        // openChatWithFile uses when the chat is picked.
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
        intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable) content);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationToShareText(Activity baseActivity, String text) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        // Share-text mode 25. The text goes under INTENT_SHARE_TEXT_KEY without the empty check
        // that openChatWithFile applies.
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 25);
        intent.putExtra("INTENT_SHARE_TEXT_KEY", text);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationForGroup(Activity baseActivity, int type,
            String groupId, ArrayList<? extends Parcelable> userList) {
        // Mode and group id are always put; the user list is added only when non-null.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        if (userList != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", userList);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationWithApprover(Activity baseActivity,
            int type, String groupId, ArrayList<? extends Parcelable> users,
            ExcelAppModuleContent.ApproverReferenceContent flowLogic) {
        // Extends chooseOrganizationForGroup with an approver reference under
        // INTENT_FLOW_LOGIC_KEY, added only when non-null.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        if (users != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        }
        if (flowLogic != null) {
            intent.putExtra("INTENT_FLOW_LOGIC_KEY", flowLogic);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void chooseOrganizationWithGroupsAndType(Activity baseActivity,
            ArrayList<GroupInfoContent.GroupInfo> items, int type) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 12);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        if (items != null) {
            intent.putExtra("INTENT_GROUP_LIST_KEY", items);
        }
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openChooseProject(Activity baseActivity, String jobId, String groupId, String projectId,
            String cycleEnable, boolean transGroup, ArrayList<GroupInfoContent.GroupUser> users) {
        // Unlike the chooser launchers, the users list goes with putParcelableArrayListExtra here.
        // The picked project returns under request 44, which openGuideDetail also uses.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseProjectActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", transGroup);
        intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", users);
        baseActivity.startActivityForResult(intent, 44);
    }

    public static void openChooseProjectTab(Activity baseActivity) {
        // Tabbed project chooser with no extras; the pick returns under request 94.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseProjectTabActivity.class);
        baseActivity.startActivityForResult(intent, 94);
    }

    public static void openExcelTable(Activity baseActivity, String appId, String key, String value) {
        // key and value form one filter pair, sent as INTENT_EXCEL_FILTER_FIELD and
        // INTENT_EXCEL_FILTER_VALUE next to the app id.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ExcelTableActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_FILTER_FIELD", key);
        intent.putExtra("INTENT_EXCEL_FILTER_VALUE", value);
        baseActivity.startActivity(intent);
    }

    public static void openCustomFlowProgressList(Activity baseActivity,
            ExcelAppModuleContent content) {
        // The key is spelled INTNT_PROGRESS_DATA and must be read with that spelling. Request 84
        // is shared with openCustomFlowEdit and the flow and excel detail launchers.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowProgressListActivity.class);
        intent.putExtra("INTNT_PROGRESS_DATA", content);
        baseActivity.startActivityForResult(intent, 84);

    }

    /**
     * Opens the flow list for one app id, with no request code.
     */
    public static void openCustomFlowList(Activity baseActivity, String appId) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowListActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        baseActivity.startActivity(intent);
    }

    public static void openCustomFlowArrayEditWithFlag(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem excelItem,
            int itemIndex, String itemKey, String title, boolean isSpecial) {
        // Returns under request 96, while openCustomFlowArrayEdit and
        // openCustomFlowArrayEditForResult use 87. isSpecial goes under
        // INTENT_EXCEL_TYPE_EXTRA_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowArrayEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", excelItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", title);
        intent.putExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", isSpecial);
        baseActivity.startActivityForResult(intent, 96);
    }

    public static void openCreateCustomFlow(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent) {
        // The three create launchers for flows and excel rows share request 83 and the app id and
        // app content keys.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateCustomFlowActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        baseActivity.startActivityForResult(intent, 83);
    }

    public static void openCreateCustomPurchaseFlow(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent) {
        // Purchase-flow variant of openCreateCustomFlow, with the same two extras and request 83
        // but a different target class.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateCustomPurchaseFlowActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        baseActivity.startActivityForResult(intent, 83);
    }

    public static void openCreateExcel(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, boolean fromNotification) {
        // Adds fromNotification under INTENT_CREATE_FROM_NOTICE to the two extras shared with the
        // flow create launchers.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateExcelActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_CREATE_FROM_NOTICE", fromNotification);
        baseActivity.startActivityForResult(intent, 83);
    }

    public static void openCustomFlowEdit(Activity baseActivity,
            ExcelAppModuleContent appContent, String action) {
        // Takes the app content and an action String but no app id, unlike the create launchers;
        // it returns under 84.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ACTION", action);
        baseActivity.startActivityForResult(intent, 84);
    }

    public static void openCustomFlowDetail(Activity baseActivity, String appId, String excelId) {
        // Flow detail is keyed by app id plus excel id and returns under 84.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        baseActivity.startActivityForResult(intent, 84);
    }

    public static void openCustomFlowDetailToFeed(Activity baseActivity, String appId,
            String excelId) {
        // ToFeed twin of openCustomFlowDetail, adding the shared TO_FEED marker.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivityForResult(intent, 84);
    }

    public static void openExcelDetail(Activity baseActivity, String appId, String excelId) {
        // Same keys and request 84 as openCustomFlowDetail, but it opens ExcelDetailActivity.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ExcelDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        baseActivity.startActivityForResult(intent, 84);
    }

    public static void openExcelDetailToFeed(Activity baseActivity, String appId, String excelId) {
        // ToFeed twin of openExcelDetail.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ExcelDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivityForResult(intent, 84);
    }

    public static void openExcelFilter(Activity baseActivity,
            ApplicationConfigContent.ApplicationConfigItem configItem, FilterListContent searchFilter) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ExcelFilterActivity.class);
        // configItem must be non-null because deepCopy is called on it. The filter screen receives
        // the copy, not the caller's own item.
        intent.putExtra("INTENT_EXCEL_FILTER_KEY",
                (ApplicationConfigContent.ApplicationConfigItem) configItem.deepCopy());
        intent.putExtra("INTENT_EXCEL_SEARCH_MAP_KEY", searchFilter);
        baseActivity.startActivityForResult(intent, 95);
    }

    public static void openSearchMapPlain(Activity baseActivity) {
        // The three SearchMapActivity launchers share request 53, which openAnnouncementList also
        // uses. This one sends no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchMapActivity.class);
        baseActivity.startActivityForResult(intent, 53);
    }

    public static void openSearchMapForRecord(Activity baseActivity, boolean createRecordMode) {
        // Sets INTENT_SEARCH_MAP_KEY to true and passes createRecordMode under
        // INTENT_CREATE_RECORD_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchMapActivity.class);
        intent.putExtra("INTENT_SEARCH_MAP_KEY", true);
        intent.putExtra("INTENT_CREATE_RECORD_KEY", createRecordMode);
        baseActivity.startActivityForResult(intent, 53);
    }

    public static void openSearchMap(Activity baseActivity, boolean allowSearchMap) {
        // Uses the excel keys instead: INTENT_EXCEL_SEARCH_MAP_KEY is always true, and
        // allowSearchMap is passed under INTENT_EXCEL_ALLOW_SEARCH_MAP_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SearchMapActivity.class);
        intent.putExtra("INTENT_EXCEL_ALLOW_SEARCH_MAP_KEY", allowSearchMap);
        intent.putExtra("INTENT_EXCEL_SEARCH_MAP_KEY", true);
        baseActivity.startActivityForResult(intent, 53);
    }

    public static void openCreateAnnouncement(Activity baseActivity) {
        // Announcement creation returns under request 54 with no input extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateAnnouncementActivity.class);
        baseActivity.startActivityForResult(intent, 54);
    }

    public static void openAnnouncementList(Activity baseActivity) {
        // Request 53 here matches the search map launchers, so a caller opening both cannot
        // separate their results by code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AnnouncementListActivity.class);
        baseActivity.startActivityForResult(intent, 53);
    }

    public static void openAnnouncementDetail(Activity baseActivity, String announcementId) {
        // The announcement id goes under INTENT_ANNOUNCEMENT_KEY, and no result is expected.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AnnouncementDetailActivity.class);
        intent.putExtra("INTENT_ANNOUNCEMENT_KEY", announcementId);
        baseActivity.startActivity(intent);
    }

    public static void openApplicationTemplate(Activity baseActivity) {
        // The template, create and create-with-template launchers all return under request 55.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ApplicationTemplateActivity.class);
        baseActivity.startActivityForResult(intent, 55);
    }

    public static void openCreateApplication(Activity baseActivity, String type) {
        // Blank application of the given type, with no template id, name or data.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateApplicationActivity.class);
        intent.putExtra("INTENT_APPLICATION_TYPE_KEY", type);
        baseActivity.startActivityForResult(intent, 55);
    }

    public static void openCreateApplicationWithTemplate(Activity baseActivity, String type,
            String templateId, String templateName, ApplicationContent.ApplicationWrapper contentWrapper) {
        // Sends type, template id, template name and the content wrapper together, and returns
        // under 55.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateApplicationActivity.class);
        intent.putExtra("INTENT_APPLICATION_TYPE_KEY", type);
        intent.putExtra("INTENT_APPLICATION_TEMPLATE_ID_KEY", templateId);
        intent.putExtra("INTENT_APPLICATION_TEMPLATE_NAME_KEY", templateName);
        intent.putExtra("INTENT_APPLICATION_DATA_KEY", contentWrapper);
        baseActivity.startActivityForResult(intent, 55);
    }

    public static void openApplicationDetail(Activity baseActivity, String applicationId) {
        // Application detail returns under 56, which its ToFeed twin shares.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ApplicationDetailActivity.class);
        intent.putExtra("INTENT_APPLICATION_ID_KEY", applicationId);
        baseActivity.startActivityForResult(intent, 56);
    }

    public static void openApplicationDetailToFeed(Activity baseActivity, String applicationId) {
        // Adds the shared TO_FEED marker to openApplicationDetail.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ApplicationDetailActivity.class);
        intent.putExtra("INTENT_APPLICATION_ID_KEY", applicationId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivityForResult(intent, 56);
    }

    public static void openApplicationChooseRelated(Activity baseActivity, ShenpiCustomValueContent data,
            ShenpiCustomItemContent.OptionRefContent optionRef, String title) {
        // Guard: a null data, a null type or an empty type returns before any Intent is built, so
        // the caller gets no screen and no result under 79.
        if (data == null || data.getType() == null || data.getType().equals("")) {
            return;
        }

        Intent intent = new Intent();

        // Exact string match routes the call. Example: type "8" opens
        // ApplicationChooseItemActivity and passes the title; type "9", or "08", opens
        // ApplicationChooseRelatedActivity with no title.
        if (data.getType().equals("7") || data.getType().equals("8") || data.getType().equals("16")) {
            intent.setClass(baseActivity, ApplicationChooseItemActivity.class);
            intent.putExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY", title);
        } else {
            intent.setClass(baseActivity, ApplicationChooseRelatedActivity.class);
        }

        intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", data);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_URL_KEY", optionRef);
        baseActivity.startActivityForResult(intent, 79);
    }

    public static void openApplicationChooseRelatedWithComponent(Activity baseActivity,
            ShenpiCustomValueContent data, String title) {
        // Same type routing as openApplicationChooseRelated. Here the related chooser also receives the
        // caller's ComponentName, and no option reference is sent by either branch.
        if (data == null || data.getType() == null || data.getType().equals("")) {
            return;
        }
        Intent intent = new Intent();
        if (data.getType().equals("7") || data.getType().equals("8") || data.getType().equals("16")) {
            intent.setClass(baseActivity, ApplicationChooseItemActivity.class);
            intent.putExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY", title);
        } else {
            intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", baseActivity.getComponentName());
            intent.setClass(baseActivity, ApplicationChooseRelatedActivity.class);
        }
        intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", data);
        baseActivity.startActivityForResult(intent, 79);
    }

    public static void openApplicationChooseItem(Activity baseActivity, ShenpiCustomValueContent data,
            ShenpiCustomItemContent.OptionRefContent optionRef, String title,
            ExcelAppModuleContent.AppItemReferenceContent appItemReference) {
        // Same empty-type guard as the two routing launchers, but it opens the item chooser for
        // any type. It also passes the app item reference, and returns under 79 like them.
        if (data == null || data.getType() == null || data.getType().equals("")) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(baseActivity, ApplicationChooseItemActivity.class);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY", title);

        intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", data);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_URL_KEY", optionRef);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_REFERENCE_KEY", appItemReference);
        baseActivity.startActivityForResult(intent, 79);
    }

    public static void openCreateTaskWithTimes(Activity baseActivity, String groupId,
            String projectId, String customerId, String startTime, String endTime,
            boolean fromHome) {
        // Times are Strings. Group, project and customer ids are each put even when null, so the
        // create screen always finds all three keys.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        // Every create-task launcher returns with request 22.
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        baseActivity.startActivityForResult(intent, 22);
    }

    public static void openCreateTaskWithTimeFlag(Activity baseActivity, String startTime,
            String endTime, boolean fromHome) {
        // Only the two times and fromHome are sent; no group, project or customer key is present.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        baseActivity.startActivityForResult(intent, 22);
    }

    public static void openCreateTaskWithIds(Activity baseActivity,
            String groupId, String projectId, String customerId,
            boolean fromHome) {
        // The id-only variant of openCreateTaskWithTimes, with no start or end time keys.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        baseActivity.startActivityForResult(intent, 22);
    }

    public static void openCreateTaskFromJob(Activity baseActivity,
            JobDetailResultContent.JobDetailContent jobDetail, boolean isCopy, boolean fromHome) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateTaskActvityNew.class);
        // The job travels as a fastjson string, not as a Parcelable, serialized through
        // GroupsHelper.EmptyValueFilter. The receiver has to parse INTENT_JOB_COPY_KEY back into
        // an object. The empty SerializerFeature array adds no features beyond that filter.
        String copy = JSON.toJSONString(jobDetail, new GroupsHelper.EmptyValueFilter(),
                new SerializerFeature[0]);
        intent.putExtra("INTENT_JOB_COPY_KEY", copy);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        // isCopy is put as given. openCreateTaskFromDetail sends the same JSON but no
        // INTENT_JOB_IS_COPY_KEY at all.
        intent.putExtra("INTENT_JOB_IS_COPY_KEY", isCopy);
        baseActivity.startActivityForResult(intent, 22);
    }

    public static void openCreateTaskFromDetail(Activity baseActivity,
            JobDetailResultContent.JobDetailContent jobDetail, boolean fromHome) {
        // Serializes jobDetail exactly as openCreateTaskFromJob does, with the same filter and no
        // extra features, and returns under the same request 22.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateTaskActvityNew.class);
        String copy = JSON.toJSONString(jobDetail, new GroupsHelper.EmptyValueFilter(),
                new SerializerFeature[0]);
        intent.putExtra("INTENT_JOB_COPY_KEY", copy);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        baseActivity.startActivityForResult(intent, 22);
    }

    public static void openCreateTaskWithPlan(Activity baseActivity, String startTime,
            String endTime, String workPlanId) {
        // Links the new task to a work plan through INTENT_WORK_PLAN_ID and sends no fromHome
        // flag.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_WORK_PLAN_ID", workPlanId);
        baseActivity.startActivityForResult(intent, 22);
    }

    public static void openCreateSubTask(Activity baseActivity,
            JobDetailResultContent.JobDetailContent jobDetail,
            JobDetailResultContent.JobDetailContent subTask) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateSubTaskActvity.class);

        // The sub-task screen gets a deep copy with its feeds cleared, so the caller's jobDetail
        // keeps its feeds. A null jobDetail is sent as a null extra. subTask is passed through
        // unchanged.
        JobDetailResultContent.JobDetailContent json = null;
        if (jobDetail != null) {
            json = (JobDetailResultContent.JobDetailContent) jobDetail.deepCopy();
            json.setFeeds(null);
        }
        intent.putExtra("INTENT_JOB_JSON_KEY", json);
        intent.putExtra("INTENT_JOB_SUB_JSON_KEY", subTask);
        // Sub-task creation returns under request 49, not the 22 used by the full create-task
        // launchers.
        baseActivity.startActivityForResult(intent, 49);
    }

    public static void openJobAddOwnerOrWatcher(Activity baseActivity, String groupId,
            String visible, ArrayList<GroupInfoContent.GroupUser> owners,
            ArrayList<GroupInfoContent.GroupUser> followers) {
        // owners and followers go through the Serializable overload of putExtra.
        // openGroupMemberAddJob instead uses putParcelableArrayListExtra for owners. Both return
        // under 19.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobAddOwerOrWatcherActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_VISIBLE_KEY", visible);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_JOB_FOLLOWERS_KEY", followers);
        baseActivity.startActivityForResult(intent, 19);
    }

    public static void openJobSetRepeat(Activity baseActivity, String jobId, String cycleType,
            String cycleEnd) {
        // The cycle type and cycle end are Strings, and the repeat setting returns under request
        // 75.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobSetRepeatActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CYCLE_TYPE_KEY", cycleType);
        intent.putExtra("INTENT_JOB_CYCLE_END_KEY", cycleEnd);
        baseActivity.startActivityForResult(intent, 75);
    }

    public static void openGroupTaskListWithTab(Activity baseActivity, String groupId,
            String jobTarget, String doingCount, String completeCount, boolean showCompletedTab) {

        // The doing and complete counts go as Strings, and showCompletedTab under
        // INTENT_JOB_TAB_KEY. The three GroupTaskListActivity launchers share request 46.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupTaskListActivity.class);
        intent.putExtra("INTENT_JOB_TARGET_KEY", jobTarget);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_COUNT_KEY", doingCount);
        intent.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount);
        intent.putExtra("INTENT_JOB_TAB_KEY", showCompletedTab);

        baseActivity.startActivityForResult(intent, 46);
    }

    public static void openGroupTaskList(Activity baseActivity, String jobTarget, String doingCount,
            String completeCount) {

        // Same as openGroupTaskListWithTab without the group id and the tab flag.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupTaskListActivity.class);
        intent.putExtra("INTENT_JOB_TARGET_KEY", jobTarget);
        intent.putExtra("INTENT_JOB_COUNT_KEY", doingCount);
        intent.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount);
        baseActivity.startActivityForResult(intent, 46);
    }

    public static void openGroupTaskListWithPlan(Activity baseActivity, String jobTarget,
            String workPlanId, String doingCount, String completeCount) {
        // Adds a work plan id to the target and counts, with no group id.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupTaskListActivity.class);
        intent.putExtra("INTENT_JOB_TARGET_KEY", jobTarget);
        intent.putExtra("INTENT_WORK_PLAN_ID", workPlanId);
        intent.putExtra("INTENT_JOB_COUNT_KEY", doingCount);
        intent.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount);
        baseActivity.startActivityForResult(intent, 46);
    }

    public static void openAdvanceTaskList(Activity baseActivity, String jobId) {
        // Only the job id is sent, and no result is expected.
        Intent intent = new Intent();
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.setClass(baseActivity, AdvanceTaskListviewActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openJobEdit(Activity baseActivity, String jobId, String jobContent,
            String cycleEnable, ArrayList<String> resourceUrls, ArrayList<String> resourceLengths,
            String groupId, String anotherUserId, String richContent, boolean updateRoot) {
        // The two resource lists are added only when non-null, through putStringArrayListExtra.
        // All other values are put unconditionally, and the edit returns under 19.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobEditActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", anotherUserId);
        intent.putExtra("INTENT_CONTENT_RICH_KEY", richContent);
        intent.putExtra("INTENT_JOB_UPDATE_ROOT_KEY", updateRoot);
        if (resourceUrls != null) {
            intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", resourceUrls);
        }
        if (resourceLengths != null) {
            intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", resourceLengths);
        }
        baseActivity.startActivityForResult(intent, 19);
    }

    public static void openJobDetail(Activity baseActivity, int idx, ArrayList<String> jobs) {
        // Returns under request 50, while the other JobDetaiActivity launchers use 21.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobDetaiActivity.class);
        intent.putExtra("INTENT_JOB_INDEX_KEY", idx);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobs);
        baseActivity.startActivityForResult(intent, 50);
    }

    public static void openJobDetailWithIndex(Activity baseActivity, String groupName,
            int index, ArrayList<String> jobIds) {
        // Sends the index and the id list under the same keys as openJobDetail and returns under
        // 21.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobDetaiActivity.class);
        intent.putExtra("INTENT_JOB_INDEX_KEY", index);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobIds);
        baseActivity.startActivityForResult(intent, 21);
    }

    public static void openJobDetailToFeed(Activity baseActivity, String groupName,
            int index, ArrayList<String> jobIds) {
        // Uses INTENT_JOB_TO_FEED_KEY, not the INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY of the other
        // detail launchers, and also sends the group name.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobDetaiActivity.class);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
        intent.putExtra("INTENT_JOB_INDEX_KEY", index);
        intent.putExtra("INTENT_JOB_TO_FEED_KEY", true);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobIds);
        baseActivity.startActivityForResult(intent, 21);
    }

    public static void openJobDetailWithId(Activity baseActivity, String jobId) {
        // Wraps a single id in a one-element list with index 0, so the detail screen gets the same
        // list-and-index extras as the other launchers. Example: jobId "j1" becomes the list
        // ["j1"] at position 0.
        Intent intent = new Intent();
        intent.setClass(baseActivity, JobDetaiActivity.class);
        intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
        ArrayList<String> value = new ArrayList<>();
        value.add(jobId);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", value);
        baseActivity.startActivityForResult(intent, 21);
    }

    public static void openSettingJobTime(Activity baseActivity, String jobId, String endTime,
            String startTime, String duration, ArrayList<String> remindList,
            String cycleEnabled, boolean isEditable, boolean isOwner, boolean isUnfinished) {
        // duration goes under INTENT_JOB_LAST_TIME_KEY, and the remind list through
        // putStringArrayListExtra. The three booleans for editable, owner and unfinished are
        // independent, and the result returns under 18.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingJobTimeNewActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_JOB_LAST_TIME_KEY", duration);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnabled);
        intent.putExtra("INTENT_JOB_EDIT_KEY", isEditable);
        intent.putExtra("INTENT_JOB_OWNER_KEY", isOwner);
        intent.putStringArrayListExtra("INTENT_JOB_REMIND_KEY", remindList);
        intent.putExtra("INTENT_JOB_UNFINISH_KEY", isUnfinished);
        baseActivity.startActivityForResult(intent, 18);
    }

    public static void openInitCreateCompany(Activity baseActivity) {
        // Same return path as restartInitActivity, flagged with INTENT_CREATE_COMPANY_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_CREATE_COMPANY_KEY", true);
        baseActivity.startActivity(intent);
    }

    public static void openCreateDepartment(Activity baseActivity, String parentGroupId) {
        // The new department's parent travels as INTENT_GROUP_ID_KEY, and the result returns under
        // 37.
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", parentGroupId);
        intent.setClass(baseActivity, CreateDepartmentActivity.class);
        baseActivity.startActivityForResult(intent, 37);
    }

    public static void openCreateProject(Activity baseActivity, String groupId,
            boolean transGroup) {
        // Returns under 33, the only project launcher that does not use 34.
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", transGroup);
        intent.setClass(baseActivity, CreateProjectActivity.class);
        baseActivity.startActivityForResult(intent, 33);
    }

    public static void openOrganization(Activity baseActivity, boolean showMarginButton) {
        // Regular organization view; only the margin button flag is sent.
        Intent intent = new Intent();
        intent.putExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", showMarginButton);
        intent.setClass(baseActivity, OrganizationActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openOrganizationForCrm(Activity baseActivity, boolean showMarginButton) {
        // Same target as openOrganization, with two extra CRM booleans, both set to true.
        Intent intent = new Intent();
        intent.setClass(baseActivity, OrganizationActivity.class);
        intent.putExtra("INTENT_IS_CRM_ORGATION", true);
        intent.putExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", showMarginButton);
        intent.putExtra("INTENT_IS_CRM_ORGATION_ACTIVITY", true);
        baseActivity.startActivity(intent);
    }

    public static void openFlowList(Activity baseActivity, boolean openApprovalTab,
            boolean showDialog) {
        // Two independent booleans: one selects the approval tab and one asks to show a dialog.
        Intent intent = new Intent();
        intent.putExtra("INTENT_APPLICATION_TAB_KEY", openApprovalTab);
        intent.putExtra("INTENT_APPLICATION_SHOW_DIALOG", showDialog);
        intent.setClass(baseActivity, FlowListActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openFlowListSettings(Activity baseActivity) {
        // Flow list settings with no extras and no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, FlowListSettingActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openPaymentBank(Activity baseActivity) {
        // Bank payment screen, opened without extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PaymentBankActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openPayment(Activity baseActivity, String company_TYPE) {
        // The company type goes under INTENT_PAYMENT_MODULE_KEY, with no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PaymentActivity.class);
        intent.putExtra("INTENT_PAYMENT_MODULE_KEY", company_TYPE);
        baseActivity.startActivity(intent);
    }

    public static void openAliPayWeb(Activity baseActivity) {
        // Opens AliPayWebActivity with no order data; openChoosePayment is the launcher that
        // carries order fields.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AliPayWebActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openGroupSettingsByType(Activity baseActivity, String groupId) {
        GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
        // Group ids that GroupDataService does not know open nothing. An is_temp of "1" selects the
        // temporary-group settings screen; any other value selects the regular one. Both screens
        // get the same group id extra.
        if (groupInfo == null) {
            return;
        }
        Intent intent = new Intent();
        if (groupInfo.getIs_temp().equals("1")) {
            intent.setClass(baseActivity, SettingTempGroupActivity.class);
        } else {
            intent.setClass(baseActivity, SettingGroupsActivity.class);
        }
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);
    }

    public static void openMemberList(Activity baseActivity, ArrayList<String> userIds, String title) {
        // Example: a null list or an empty list such as [] opens nothing; ["u1"] opens the list
        // with its title, which may itself be null.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_MEMBER_LIST_TITLE_KEY", title);
        intent.putStringArrayListExtra("INTENT_MEMBER_LIST_DATA_KEY", userIds);
        intent.setClass(baseActivity, MemberListActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openMemberListWithSelection(Activity baseActivity, ArrayList<String> userIds,
            ArrayList<String> groupIds, ArrayList<String> selectedIds, String title) {
        // Only the member and group lists are required. selectedIds and title may be null, and
        // an empty member list still opens the screen.
        if (userIds == null || groupIds == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_MEMBER_LIST_TITLE_KEY", title);
        intent.putStringArrayListExtra("INTENT_MEMBER_LIST_DATA_KEY", userIds);
        intent.putStringArrayListExtra("INTENT_MEMBER_SELECT_DATA_KEY", selectedIds);
        intent.putStringArrayListExtra("INTENT_GROUP_LIST_KEY", groupIds);
        intent.setClass(baseActivity, MemberListActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openSelectCheckRule(Activity baseActivity) {
        // Rule selection returns under request 93.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SelectCheckRuleActivity.class);
        baseActivity.startActivityForResult(intent, 93);
    }

    public static void openRuleEditor(Activity baseActivity, CheckinSettingContent checkinSetting,
            SelectCheckRuleListContent.SelectCheckRuleContent rule, int position) {
        // Both the setting and the rule are cast to Parcelable to pick that overload; position is
        // an int, and the edit returns under 78.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingCheckInActivity.class);
        intent.putExtra("INTENT_CHECK_DETAIL_INFO_KEY", (Parcelable) checkinSetting);
        intent.putExtra("INTENT_CHECK_DETAIL_CONTENT_KEY", (Parcelable) rule);
        intent.putExtra("INTENT_CHECK_DETAIL_POSITION_KEY", position);
        baseActivity.startActivityForResult(intent, 78);
    }

    /**
     * Square crop with a 1:1 aspect and a 150x150 JPEG output. The request code is the caller's
     * choice. The output goes to the temp file tmpUpload.jpg, which cropImageForAvatarLarge also
     * writes, so whichever crop ran last owns that file.
     */
    public static void cropImageForSmallAvatar(Activity baseActivity, Uri uri, int requestChooseImage) {
        int px = 150;

        Intent intent = new Intent(baseActivity, CropImage.class);
        // The crop extras use the plain names crop, aspectX, outputX and so on, the same names
        // openCropImageFile declares as local constants.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", px);
        intent.putExtra("outputY", px);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);
        // Shared temp path with cropImageForAvatarLarge. Consume the file before the next avatar crop
        // starts.
        intent.putExtra("output",
                Uri.fromFile(new File(GroupsHelper.getImageCachePath("tmpUpload.jpg"))));
        intent.putExtra("outputFormat", "JPEG");
        baseActivity.startActivityForResult(intent, requestChooseImage);
    }

    /**
     * Same as cropImageForSmallAvatar apart from the 400x400 output size, and it writes the same
     * tmpUpload.jpg temp file.
     */
    public static void cropImageForAvatarLarge(Activity baseActivity, Uri uri, int requestChooseImage) {
        int px = 400;
        Intent intent = new Intent(baseActivity, CropImage.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", px);
        intent.putExtra("outputY", px);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("output",
                Uri.fromFile(new File(GroupsHelper.getImageCachePath("tmpUpload.jpg"))));
        intent.putExtra("outputFormat", "JPEG");
        baseActivity.startActivityForResult(intent, requestChooseImage);
    }

    public static void openCropImageFile(Activity baseActivity, String localUrl) {
        final String CROP = "crop";
        final String ASPECT_X = "aspectX";
        final String ASPECTY_Y = "aspectY";
        final String OUTPUTX = "outputX";
        final String OUTPUTY = "outputY";
        final String SCALE = "scale";
        final String SCALEUP_IF_NEEDED = "scaleUpIfNeeded";
        final String NOFACE_DETECTION = "noFaceDetection";
        final String OUTPUT = "output";
        final String OUTPUT_FORMAT = "outputFormat";
        final String HIGHTLIGHT_FULL = "highlightFull";

        // 裁剪尺寸取屏幕宽度和去掉状态栏后的屏幕高度
        int cropWidth = GroupsHelper.getScreenWidth(baseActivity, 0);
        // Example: a 1080 by 1920 screen with a 63 pixel status bar gives cropWidth 1080 and
        // cropHeight 1857. That pair is used both as the aspect ratio and as the output size.
        int cropHeight = GroupsHelper.getScreenHeight(baseActivity, 0) - GroupsHelper.getStatusBarHeight(baseActivity);

        Intent intent = new Intent(baseActivity, CropImage.class);
        intent.setDataAndType(Uri.fromFile(new File(localUrl)), "image/*");
        intent.putExtra(CROP, "true");
        intent.putExtra(ASPECT_X, cropWidth);
        intent.putExtra(ASPECTY_Y, cropHeight);
        intent.putExtra(OUTPUTX, cropWidth);
        intent.putExtra(OUTPUTY, cropHeight);
        intent.putExtra(SCALE, true);
        intent.putExtra(SCALEUP_IF_NEEDED, true);
        intent.putExtra(NOFACE_DETECTION, true);
        intent.putExtra(HIGHTLIGHT_FULL, true);
        // Output goes to the fixed GlobalDefine.CROP_IMAGE_PATH, not the tmpUpload.jpg file of the
        // avatar crops. The result returns under request 26.
        intent.putExtra(OUTPUT, Uri.fromFile(new File(GlobalDefine.CROP_IMAGE_PATH)));
        intent.putExtra(OUTPUT_FORMAT, "JPEG");
        baseActivity.startActivityForResult(intent, 26);
    }

    public static void openExplain(Activity baseActivity, String explainText) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, ExplainActivity.class);
        // The explanation text is a String under INTENT_EXPLAIN, and no result is expected.
        intent.putExtra("INTENT_EXPLAIN", explainText);
        baseActivity.startActivity(intent);
    }

    public static void openWebApp(Activity baseActivity, String url, String title) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, WebAppActivity.class);
        // The four WebAppActivity launchers share request 74 and the URL and title keys. They
        // differ only in the type, app id, list-mode and chat extras they add.
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        baseActivity.startActivityForResult(intent, 74);
    }

    public static void openWebAppWithType(Activity baseActivity, String url, String title,
            String type) {
        Intent intent = new Intent();
        // Adds the web type to the URL and title.
        intent.setClass(baseActivity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TYPE_KEY", type);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        baseActivity.startActivityForResult(intent, 74);
    }

    public static void openWebAppWithAppId(Activity baseActivity, String url, String title,
            String type, String appId, boolean isListMode) {
        Intent intent = new Intent();
        // Adds the type, the app id and isListMode under INTENT_WEB_IS_LIST_KEY.
        intent.setClass(baseActivity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        intent.putExtra("INTENT_WEB_TYPE_KEY", type);
        intent.putExtra("INTENT_WEB_APPID_KEY", appId);
        intent.putExtra("INTENT_WEB_IS_LIST_KEY", isListMode);
        baseActivity.startActivityForResult(intent, 74);
    }

    public static void openWebAppChat(Activity baseActivity, String url, String title,
            String type, boolean openChatOnLoad) {
        Intent intent = new Intent();
        // Adds the type and openChatOnLoad under INTENT_WEB_CHAT_KEY.
        intent.setClass(baseActivity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        intent.putExtra("INTENT_WEB_TYPE_KEY", type);
        intent.putExtra("INTENT_WEB_CHAT_KEY", openChatOnLoad);
        baseActivity.startActivityForResult(intent, 74);
    }

    public static void openP2pChat(Activity baseActivity, String userId, String nickname,
            String avatar) {
        // Example: userId "1024" gives the chat id "p2p_1024". A null userId gives "p2p_null",
        // because Java string concatenation writes null as text.
        final String PREFIX = "p2p_";
        // 单聊的会话id为 p2p_ 加对方的userId
        String chatId = PREFIX + userId;

        GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
        user.setUser_id(userId);
        user.setNickname(nickname);
        user.setAvatar(avatar);

        Intent intent = new Intent();
        intent.setClass(baseActivity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", chatId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", nickname);
        // Sets INTENT_JOB_FLAG_KEY to true, the same flag openJobChat sets. openProjectChat sets
        // INTENT_PROJECT_FLAG_KEY instead.
        intent.putExtra("INTENT_JOB_FLAG_KEY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openPrivateChat(Activity baseActivity, String chatId) {
        // Targets PrivateChatActivity and passes chatId unchanged, with no p2p_ prefix added here.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PrivateChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", chatId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openJobChat(Activity baseActivity, String groupId, String groupName) {
        // Job chat: group id and name plus the job flag. CLEAR_TOP closes any screens above an
        // existing ChatActivity in the task.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
        intent.putExtra("INTENT_JOB_FLAG_KEY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openProjectChat(Activity baseActivity, String groupId, String groupName) {
        // Same as openJobChat except for the project flag.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
        intent.putExtra("INTENT_PROJECT_FLAG_KEY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openChatWithFile(Activity baseActivity, String groupId, String groupName,
            GroupFileListContent.GroupFileContent content, String text) {
        // content is added only when non-null, and text only when non-null and non-empty. Example:
        // text "" adds no INTENT_SHARE_TEXT_KEY, and text "hi" adds it.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
        if (content != null) {
            intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable) content);
        }
        if (text != null && !text.equals("")) {
            intent.putExtra("INTENT_SHARE_TEXT_KEY", text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openChatWithFileAndMessage(Activity baseActivity, String groupId,
            String groupName, GroupFileListContent.GroupFileContent content, String text, String messageId) {
        // Same file and text checks as openChatWithFile. messageId is put every time, even when
        // null.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
        if (content != null) {
            intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable) content);
        }
        if (text != null && !text.equals("")) {
            intent.putExtra("INTENT_SHARE_TEXT_KEY", text);
        }
        intent.putExtra("INTENT_MESSAGEID", messageId);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void shareFileToP2pChat(Activity baseActivity, String userId,
            String nickname, String avatar, GroupFileListContent.GroupFileContent content, String text) {
        // Applies the same "p2p_" prefix as openP2pChat and then delegates to openChatWithFile.
        // Pass the bare user id here too.
        final String PREFIX = "p2p_";
        String chatId = PREFIX + userId;
        openChatWithFile(baseActivity, chatId, nickname, content, text);
    }

    public static void openDepartmentList(Activity baseActivity,
            ArrayList<String> groupIds) {
        // The group ids go through the Serializable overload under INTENT_GROUP_LIST_KEY, not
        // putStringArrayListExtra.
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_LIST_KEY", groupIds);
        intent.setClass(baseActivity, DepartmentListActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openGroupList(Activity baseActivity) {
        // Combines CLEAR_TOP, SINGLE_TOP and BROUGHT_TO_FRONT, and asks for a result under request
        // 24.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        baseActivity.startActivityForResult(intent, 24);
    }

    public static void openGroupAppraise(Activity baseActivity, String groupId) {
        // Group appraise needs only the group id.
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.setClass(baseActivity, GroupAppraiseActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openGroupOneUserAppraise(Activity baseActivity, String userId, String groupId) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupOneUserAppraiseActivity.class);
        // userId is sent as the other user's id.
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);
    }

    public static void openMailComposeWithRecipients(Activity baseActivity, ArrayList<String> toAddresses,
            String subject, String content) {
        // All mail screens opened for a result use request 81. The recipients go through
        // putStringArrayListExtra.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailComposeActivity.class);
        intent.putStringArrayListExtra("INTENT_MAIL_TO_ADDRESS", toAddresses);
        intent.putExtra("INTENT_MAIL_SUBJECT", subject);
        intent.putExtra("INTENT_MAIL_CONTENT", content);
        baseActivity.startActivityForResult(intent, 81);
    }

    public static void openMailChooseProvider(Activity baseActivity) {
        Intent intent = new Intent();
        // Provider choice returns under the shared mail request 81.
        intent.setClass(baseActivity, MailChooseProviderActivity.class);
        baseActivity.startActivityForResult(intent, 81);
    }

    public static void openMailSetupAccount(Activity baseActivity, String provider) {
        Intent intent = new Intent();
        // The chosen provider String goes under INTENT_MAIL_PROVIDER_KEY.
        intent.setClass(baseActivity, MailSetupAccountActivity.class);
        intent.putExtra("INTENT_MAIL_PROVIDER_KEY", provider);
        baseActivity.startActivityForResult(intent, 81);
    }

    public static void openMailAdvancedSetup(Activity baseActivity, String provider,
            String accountName, String password, boolean isCreate) {
        // Carries provider, account name, password and isCreate together, and returns under 81.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailAdvancedSetupActivity.class);
        intent.putExtra("INTENT_MAIL_PROVIDER_KEY", provider);
        intent.putExtra("INTENT_MAIL_ACCOUNT_NAME_KEY", accountName);
        intent.putExtra("INTENT_MAIL_ACCOUNT_PASSWORD_KEY", password);
        intent.putExtra("INTENT_MAIL_IS_CREATE_KEY", isCreate);
        baseActivity.startActivityForResult(intent, 81);
    }

    public static void openThemeSettings(Activity baseActivity) {
        // Theme settings start without a request code, unlike the mail screens around it.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingThemeActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openMailSignatureSettings(Activity baseActivity) {
        Intent intent = new Intent();
        // Signature settings with no extras. openMailSignatureEdit opens the same class with
        // content to edit.
        intent.setClass(baseActivity, MailSettingSignatureActivity.class);
        baseActivity.startActivityForResult(intent, 81);
    }

    public static void openMailSignatureEdit(Activity baseActivity, String editorType,
            String signature, String title) {
        // title goes under INTENT_WORK_PLAN_TITLE, the key the work plan create launchers also use
        // for their titles.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailSettingSignatureActivity.class);
        intent.putExtra("INTENT_EDIT_CONTENT", signature);
        intent.putExtra("INTENT_EDIT_TYPE_KEY", editorType);
        intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
        baseActivity.startActivityForResult(intent, 81);
    }

    /**
     * Blank compose with no recipients, subject or content keys, unlike
     * openMailComposeWithRecipients.
     */
    public static void openMailCompose(Activity baseActivity) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailComposeActivity.class);
        baseActivity.startActivityForResult(intent, 81);
    }

    public static void openMailListSearch(Activity baseActivity, LocalSearch form,
            String customerName) {
        // CLEAR_TOP and NEW_TASK; the customer flag is always true, and the customer name goes
        // next to the search form.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailListActivity.class);
        intent.putExtra("INTENT_MAIL_SEARCH_CONTENT_KEY", form);
        intent.putExtra("INTENT_MAIL_USER_CUSTOMER_KEY", true);
        intent.putExtra("INTENT_MAIL_USER_CUSTOMER_NAME_KEY", customerName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openMailListRefresh(Activity baseActivity, LocalSearch form,
            boolean refresh) {
        // Same flags and search form key as openMailListSearch, with a refresh boolean instead of
        // the customer extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailListActivity.class);
        intent.putExtra("INTENT_MAIL_SEARCH_CONTENT_KEY", form);
        intent.putExtra("INTENT_MAIL_REFRESH_KEY", refresh);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openMailSettings(Activity baseActivity) {
        // Mail settings return under 81 like the other mail screens.
        Intent intent = new Intent();
        intent.setClass(baseActivity, MailSettingActivity.class);
        baseActivity.startActivityForResult(intent, 81);
    }

    /**
     * index is the position in messageList, which goes as a Parcelable list.
     */
    public static void openEmailDetail(Activity baseActivity, String emailName, int index,
            ArrayList<MessageReference> messageList) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, EmailDetaiActivity.class);
        intent.putExtra("INTENT_EMAIL_NAME_KEY", emailName);
        intent.putExtra("INTENT_EMAIL_INDEX_KEY", index);
        intent.putParcelableArrayListExtra("INTENT_EMAIL_LIST_KEY", messageList);
        // Request 80 is shared with openPlanActionEdit.
        baseActivity.startActivityForResult(intent, 80);
    }

    public static void openPlanActionEdit(Activity baseActivity, WorkPlanContent.PlanAction planAction,
            int index) {
        // The action and its index go together, and the result returns under 80.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PlanActionEditActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ACTION", planAction);
        intent.putExtra("INTENT_WORK_PLAN_ACTION_INDEX", index);
        baseActivity.startActivityForResult(intent, 80);
    }

    public static void openPlanTree(Activity baseActivity, String id) {
        // The plan tree returns under 76, the code openChooseWifi and the plan detail launchers
        // also use.
        Intent intent = new Intent();

        intent.setClass(baseActivity, PlanTreeActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", id);

        baseActivity.startActivityForResult(intent, 76);
    }

    public static void openWorkPlanList(Activity baseActivity) {
        // Plan list without extras or a request code.
        Intent intent = new Intent();

        intent.setClass(baseActivity, WorkPlanListActivity.class);

        baseActivity.startActivity(intent);
    }

    public static void openWorkLog(Activity baseActivity) {
        // Work log with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, WorkLogActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openCreateWorkplan(Activity baseActivity) {
        // Empty plan creation returns under 100; openCreateWorkplanWithData uses 99 and
        // openCreateWorkplanWithParent uses 79.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateWorkplanActivity.class);
        baseActivity.startActivityForResult(intent, 100);
    }

    public static void openCreateWorkplanWithData(Activity baseActivity, WorkPlanContent workPlan, String title) {
        // Prefills from workPlan and a title, and returns under 99.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateWorkplanActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_DATA", workPlan);
        intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
        baseActivity.startActivityForResult(intent, 99);
    }

    public static void openCreateWorkplanWithParent(Activity baseActivity, String id, String title) {
        // The parent id and title go along, and the result returns under 79, the same code as the
        // application choosers.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CreateWorkplanActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_PARENT_ID", id);
        intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
        baseActivity.startActivityForResult(intent, 79);
    }

    public static void openChooseTaskItems(Activity baseActivity) {
        // Puts an empty String, not null, as the work plan id, and returns under 98.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChooseTaskItemsActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", "");
        baseActivity.startActivityForResult(intent, 98);

    }

    public static void openPlanDetail(Activity baseActivity, String id) {
        // Plan detail by id, returning under 76.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PlanDetailActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", id);
        baseActivity.startActivityForResult(intent, 76);

    }

    public static void openPlanDetailToFeed(Activity baseActivity, String id) {
        // Uses the key INTENT_WORK_PLAN_Feed with mixed case, not the shared TO_FEED key.
        Intent intent = new Intent();
        intent.setClass(baseActivity, PlanDetailActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", id);
        intent.putExtra("INTENT_WORK_PLAN_Feed", true);
        baseActivity.startActivityForResult(intent, 76);

    }

    public static void openFileChooser(Activity baseActivity) {
        // The file pick returns under request 31.
        Intent intent = new Intent();
        intent.setClass(baseActivity, FileChooser.class);
        baseActivity.startActivityForResult(intent, 31);
    }

    public static void openApplicationSettings(Activity baseActivity,String type){
        // The application type goes under INTENT_APPLICATION_TYPE_KEY, the key
        // openCreateApplication also uses.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingApplicationActivity.class);
        intent.putExtra("INTENT_APPLICATION_TYPE_KEY", type);
        baseActivity.startActivity(intent);
    }

    public static void openVoiceVideo(Activity baseActivity, String callId, String remoteUserId, 
    		boolean isIncomingCall){
    	// The remote user id and call id go as Strings. The incoming flag uses the
    	// GlobalDefine.isComingCallKey constant rather than a literal key.
    	Intent intent = new Intent();
        intent.putExtra("INTENT_USER_ID_KEY", remoteUserId);
        intent.putExtra("INTENT_CALL_ID_KEY", callId);
        intent.putExtra(GlobalDefine.isComingCallKey, isIncomingCall);
        // Targets com.jalvenix.activity.voiceConference.VideoActivity. That is not the imported
        // com.jalvenix.activity.VideoActivity that openVideo starts.
        intent.setClass(baseActivity, com.jalvenix.activity.voiceConference.VideoActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openMultiVideoconference(Activity baseActivity, String callId, String confid, 
    		boolean isInvited){
    	// The call id and conference id are Strings; isInvited goes under
    	// GlobalDefine.INTENT_IS_INVITED_KEY.
    	Intent intent = new Intent();
        intent.putExtra("INTENT_CALL_ID_KEY", callId);
        intent.putExtra("INTENT_CONF_ID_KEY", confid);
        intent.putExtra(GlobalDefine.INTENT_IS_INVITED_KEY, isInvited);
        intent.setClass(baseActivity, MultiVideoconference.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCreateVoiceConference(Activity baseActivity){
    	// Conference creation returns under request 86.
    	Intent intent = new Intent();
        intent.setClass(baseActivity, CreateVoiceConferenceActivity.class);
        baseActivity.startActivityForResult(intent, 86);
    }

    public static void openVideo(Activity baseActivity,
            AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent video) {
        Intent intent = new Intent();
        // This is com.jalvenix.activity.VideoActivity; voice calls use the voiceConference class of
        // the same simple name.
        intent.setClass(baseActivity, VideoActivity.class);
        intent.putExtra("INTENT_VIDEO_DATA", video);
        baseActivity.startActivity(intent);
    }

    public static void openVote(Activity baseActivity, ChatOperateContent.ChatOperateDataWrapper wrapper) {
        // overridePendingTransition comes right after startActivity so that the up and down
        // animations apply to this transition and not to a later one.
        Intent intent = new Intent();
        intent.putExtra(GlobalDefine.voteInfoKey, wrapper);
        intent.setClass(baseActivity, VoteActivity.class);
        baseActivity.startActivity(intent);
        baseActivity.overridePendingTransition(R.anim.translate_up_300, R.anim.translate_down_300);
    }
    
    public static void openCustomFlowArrayDetail(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem excelItem, int itemIndex,
            String itemKey, String title) {
        // Array detail returns under 87, shared with openCustomFlowArrayEdit and
        // openCustomFlowArrayEditForResult.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowArrayDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", excelItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", title);
        baseActivity.startActivityForResult(intent, 87);
    }
    
    public static void openCustomFlowArrayDetailWithType(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem excelItem, int itemIndex,
            String itemKey, String title, boolean isSpecial) {
        // Adds isSpecial under INTENT_EXCEL_TYPE_EXTRA_KEY to the six extras of
        // openCustomFlowArrayDetail.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowArrayDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", excelItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", title);
        intent.putExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", isSpecial);
        baseActivity.startActivityForResult(intent, 87);
    }

    public static void startExcelArrayItemActivity(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem excelItem, int itemIndex,
            String itemKey, String title, boolean join) {
        // The third CustomFlowArrayDetailActivity launcher; all three return under 87, while
        // openCustomFlowArrayEditWithFlag uses 96.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowArrayDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", excelItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", title);
        intent.putExtra("INTENT_EXCEL_TYPE__KEY", join);
        baseActivity.startActivityForResult(intent, 87);
    }

    public static void openCustomFlowArrayEdit(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem excelItem, int itemIndex,
            String itemKey, String title) {
        // Same six extras as openCustomFlowArrayDetail, aimed at the edit class, returning under
        // 87.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowArrayEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", excelItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", title);
        baseActivity.startActivityForResult(intent, 87);
    }

    public static void openCustomFlowArrayEditForResult(Activity baseActivity, String appId,
            ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem excelItem, int itemIndex,
            String itemKey, String title, boolean join) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomFlowArrayEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", excelItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", title);
        // Same double-underscore key as startExcelArrayItemActivity, not
        // INTENT_EXCEL_TYPE_EXTRA_KEY.
        intent.putExtra("INTENT_EXCEL_TYPE__KEY", join);
        baseActivity.startActivityForResult(intent, 87);
    }

    public static void openUserFileWithContent(Activity baseActivity, int chooseType,
            VisitFileGroupListContent.VisitFileGroupContent folder) {
        // The folder goes inside a Bundle through putParcelable, and putExtras merges that
        // Bundle's entries into the intent extras, next to the choose type.
        Intent intent = new Intent();
        intent.setClass(baseActivity, UserFileActivity.class);
        intent.putExtra(GlobalDefine.chooseMoveFolderKey, chooseType);
        Bundle b = new Bundle();
        b.putParcelable(GlobalDefine.openFolderProjectKey, folder);
        intent.putExtras(b);
        baseActivity.startActivity(intent);
    }
    
    // 创建文件夹
    public static void openCreateFolder(Activity activity,
            VisitFileGroupListContent.VisitFileGroupContent folder) {
        // The Bundle carries the folder under GlobalDefine.editFolderKey. The request code comes
        // from GlobalDefine.createFolderRequestCode, not a literal.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putParcelable(GlobalDefine.editFolderKey, folder);
        intent.putExtras(b);
        intent.setClass(activity, CreateFolderActivity.class);
        activity.startActivityForResult(intent, GlobalDefine.createFolderRequestCode);
    }
    
    // 移动文件&上传文件
    public static void openMoveOrUploadFile(Activity activity, int type) {
        // Uses GlobalDefine.chooseUploadFolderRequestCode, while openMoveOrUploadFileWithIds uses
        // moveFileRequestCode for the same class.
        Intent intent = new Intent();
        intent.setClass(activity, MoveOrUploadFileActivity.class);
        intent.putExtra(GlobalDefine.chooseMoveFolderKey, type);
        activity.startActivityForResult(intent, GlobalDefine.chooseUploadFolderRequestCode);
    }
    
    /** 移动或者上传文件 */
    public static void openMoveOrUploadFileWithIds(Activity activity, int type,
            String fileId, String groupOrUid) {
        // Adds the file id and the group-or-uid String to the move type.
        Intent intent = new Intent();
        intent.setClass(activity, MoveOrUploadFileActivity.class);
        intent.putExtra(GlobalDefine.chooseMoveFolderKey, type);
        intent.putExtra(GlobalDefine.chooseMoveFolderFileIdKey, fileId);
        intent.putExtra(GlobalDefine.chooseMoveFolderGroupOrUidKey, groupOrUid);
        activity.startActivityForResult(intent, GlobalDefine.moveFileRequestCode);
    }
    
    // 打开文件夹详情界面
    public static void openGroupFilePicList(Activity activity,
            VisitFileGroupListContent.VisitFileGroupContent folderDetail) {
        // The folder is passed in a Bundle under GlobalDefine.visitFileGroupKey, and the result
        // returns under GlobalDefine.fileListRequestCode.
        Intent intent = new Intent();
        intent.setClass(activity, GroupFilePicListActivity.class);
        Bundle b = new Bundle();
        b.putParcelable(GlobalDefine.visitFileGroupKey, folderDetail);
        intent.putExtras(b);
        activity.startActivityForResult(intent, GlobalDefine.fileListRequestCode);
    }

    public static void openGroupFilePicListById(Activity baseActivity, String groupId) {
        // Same screen keyed only by group id, with no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GroupFilePicListActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        baseActivity.startActivity(intent);
    }
    
    public static void openVisitDemonstration(Activity baseActivity, String folderId) {
        // Resets the shared demonstration step in GroupDataService to 0 before the screen starts,
        // so anything reading that step at start sees 0.
        GroupDataService.getInstance().setDemonstrationStep(0);
        Intent intent = new Intent();
        intent.setClass(baseActivity, VisitDemonstrationActivity.class);
        intent.putExtra("INTENT_FOLDER_ID_KEY", folderId);
        baseActivity.startActivity(intent);
    }
    
    public static void openChoosePayment(Activity baseActivity, String order, String level,
            String daynum, String price, String subject) {
        // All five order fields are Strings, and the payment choice returns under 38.
        Intent intent = new Intent();
        intent.setClass(baseActivity, ChoosePaymentActivity.class);
        intent.putExtra("INTENT_PAYMENT_ORDER_KEY", order);
        intent.putExtra("INTENT_PAYMENT_LEVEL_KEY", level);
        intent.putExtra("INTENT_PAYMENT_DAYNUM_KEY", daynum);
        intent.putExtra("INTENT_PAYMENT_PRICE_KEY", price);
        intent.putExtra("INTENT_PAYMENT_SUBJECT_KEY", subject);
        baseActivity.startActivityForResult(intent, 38);
    }
    
    public static void openCheckinWorkdaySettings(Activity baseActivity,
            CheckinSettingContent checkinSetting) {
        // The setting is cast to Parcelable and sent under INTENT_COMPANY_CHECKIN_TIME_KEY; the
        // result returns under 52.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingCheckinWorkdayActivity.class);
        intent.putExtra("INTENT_COMPANY_CHECKIN_TIME_KEY", (Parcelable) checkinSetting);
        baseActivity.startActivityForResult(intent, 52);
    }
    
    public static void openGuideList(Activity baseActivity, boolean goDefaultGuideDetail) {
        // goDefaultGuideDetail goes under INTENT_GUIDE_GO_DEFAULT_KEY, and no result is expected.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GuideListActivity.class);
        intent.putExtra("INTENT_GUIDE_GO_DEFAULT_KEY", goDefaultGuideDetail);
        baseActivity.startActivity(intent);
    }
    
    public static void openGuideDetail(Activity baseActivity, String guideDir,
            boolean assetMode) {
        // Returns under 44, the code openChooseProject also uses.
        Intent intent = new Intent();
        intent.setClass(baseActivity, GuideDetailActivity.class);
        intent.putExtra("INTENT_GUIDE_DIR_KEY", guideDir);
        intent.putExtra("INTENT_GUIDE_ASSET_KEY", assetMode);
        baseActivity.startActivityForResult(intent, 44);
    }

    public static void openSmartCoverTabChatTab(Activity baseActivity, boolean fromUser) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, SmartCoverTabActivity.class);
        // Reopens the home tab activity on tab 1 and clears everything above it. This is the same
        // target and tab as the task-search branch of openSearchOrSmartCover.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_CHOSE_TAB_KEY", 1);
        baseActivity.startActivity(intent);
    }
    
    public static void openSmartCoverTabTop(Activity baseActivity) {
        // Same flags as openSmartCoverTabChatTab but no tab extra, so the screen gets no
        // INTENT_CHOSE_TAB_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SmartCoverTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    public static void openHome(Activity baseActivity) {
        // CLEAR_TOP with SINGLE_TOP and no NEW_TASK: an existing SmartCoverTabActivity in the task
        // gets this intent through onNewIntent.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SmartCoverTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        baseActivity.startActivity(intent);
    }

    public static void openSmartCoverTab(Activity baseActivity) {
        // No flags, so the launch mode declared for SmartCoverTabActivity alone decides whether an
        // existing instance is reused.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SmartCoverTabActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openSmartCoverButtonSetting(Activity baseActivity) {
        // Button settings for the tab screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SmartCoverButtonSettingActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openHistoryFeed(Activity baseActivity,String contentType) {
        // The content type goes under INTENT_FEED_MODULE_KEY.
        Intent intent = new Intent();
        intent.setClass(baseActivity, HistoryFeedActivity.class);
        intent.putExtra("INTENT_FEED_MODULE_KEY", contentType);
        baseActivity.startActivity(intent);
    }

    public static void openCustomAppHint(Activity baseActivity) {
        // Custom app hint, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomAppHintActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openWorkHandProject(Activity baseActivity,String projectItemId){
        // Both work hand launchers return under 92, which the config app launchers share.
        Intent intent = new Intent();
        intent.setClass(baseActivity, WorkHandProjectActivity.class);
        intent.putExtra("INTENT_PROJECT_ITEM_ID", projectItemId);
        baseActivity.startActivityForResult(intent, 92);
    }

    public static void openWorkHandTask(Activity baseActivity,String jobItemId){
        // The job item id goes under INTENT_JOB_ITEM_ID.
        Intent intent = new Intent();
        intent.setClass(baseActivity, WorkHandTaskActivity.class);
        intent.putExtra("INTENT_JOB_ITEM_ID", jobItemId);
        baseActivity.startActivityForResult(intent, 92);
    }

    public static void openAddConfigAppWithSelected(Activity baseActivity,
            ArrayList<ApplicationConfigContent.ApplicationConfigItem> appList,
            ArrayList<ApplicationConfigContent.ApplicationConfigItem> selectList, String projectId,
            boolean isSelect, int type){
        Intent intent = new Intent();
        intent.setClass(baseActivity, AddConfigAppActivity.class);

        intent.putExtra("INTENT_JOB_CONFIG_APP_ITEM_KEY", appList);
        // The selected list goes under INTENT_PROJECT_CONFIG_APP__HAS_SELECT_ITEM_KEY, spelled
        // with two underscores, and the receiver must match that spelling.
        intent.putExtra("INTENT_PROJECT_CONFIG_APP__HAS_SELECT_ITEM_KEY", selectList);

        intent.putExtra("INTENT_PROJECT_CONFIG_APP_PROJECTID_KEY", projectId);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_TYPE_KEY", type);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_ISSELECT_KEY", isSelect);
        baseActivity.startActivityForResult(intent, 92);
    }

    public static void openAddConfigApp(Activity baseActivity,
            ArrayList<ApplicationConfigContent.ApplicationConfigItem> appList,
            String projectId, boolean isSelect, boolean isRootUpdate, int type){
        Intent intent = new Intent();
        intent.setClass(baseActivity, AddConfigAppActivity.class);
        // The app list uses INTENT_JOB_CONFIG_APP_ITEM_KEY, the same key as
        // openAddConfigAppWithSelected, and the result returns under 92.
        intent.putExtra("INTENT_JOB_CONFIG_APP_ITEM_KEY", appList);

        intent.putExtra("INTENT_PROJECT_CONFIG_APP_PROJECTID_KEY", projectId);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_ISSELECT_KEY", isSelect);
        // Unlike openAddConfigAppWithSelected, no selected list is sent; this variant adds a root-update
        // flag instead.
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_ISROOTUPDATE_KEY", isRootUpdate);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_TYPE_KEY", type);
        baseActivity.startActivityForResult(intent, 92);
    }
    
    public static void openCompanyFunctionOption(Activity baseActivity, String companyName,
            String logoPath, ApplicationConfigContent.InitConfigContent item,
            CompanyInitConfigContent.CompanyTypeContent companyType) {
        Intent intent = new Intent();
        // A null item starts nothing, so the built intent is dropped. With a non-null item,
        // companyType, name and logo path are put as given.
        if (item != null) {
            intent.setClass(baseActivity, CompanyFunctionOptionActivity.class);
            intent.putExtra(GlobalDefine.companyConfigKey, item);
            intent.putExtra(GlobalDefine.companyTypeContentKey, companyType);
            intent.putExtra(GlobalDefine.companyNameKey, companyName);
            intent.putExtra(GlobalDefine.companyLogoPathKey, logoPath);
            baseActivity.startActivity(intent);
        }
    }
    
    public static void openCompanyFunctionFinish(Activity baseActivity) {
        // Finishing screen of the company setup, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CompanyFunctionFinishActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openAbout(Activity baseActivity) {
        // About screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, AboutActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openBaseFunctionIntro(Activity baseActivity) {
        // Base function intro, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, BaseFunctionIntroActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openCustomerService(Activity baseActivity) {
        // Customer service screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CustomerServiceActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openNewFunction(Activity baseActivity) {
        // The target class is spelled NewFucntionActivity.
        Intent intent = new Intent();
        intent.setClass(baseActivity, NewFucntionActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openTuiGuang(Activity baseActivity) {
        // TuiGuang entry screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, TuiGuangActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openTuiGuangProtocol(Activity baseActivity, String url, boolean showAgree) {
        // The URL and showAgree go together, and no result is expected.
        Intent intent = new Intent();
        intent.setClass(baseActivity, TuiGuangProtocolActivity.class);
        intent.putExtra("INTENT_TUIGUANG_SHOW_AGREE_KEY", showAgree);
        intent.putExtra("INTENT_TUIGUANG_URL_KEY", url);
        baseActivity.startActivity(intent);
    }

    public static void openTuiGuangQuery(Activity baseActivity) {
        // TuiGuang query screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, TuiGuangQueryActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openTuiGuangShare(Activity baseActivity) {
        // TuiGuang share screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, TuiGuangShareActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openAgentInfoSettings(Activity baseActivity, AgentInfoContent.AgentInfo agentInfo) {
        // The agent info returns under request 27.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingAgentInfoActivity.class);
        intent.putExtra("INTENT_AGENT_INFO_KEY", agentInfo);
        baseActivity.startActivityForResult(intent, 27);
    }

    public static void openAgentSearchSettings(Activity baseActivity) {
        // Agent search settings, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingAgentSearchActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openCardCamera(Activity baseActivity) {
        // The card camera result returns under request 62.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CardCameraActivity.class);
        baseActivity.startActivityForResult(intent, 62);
    }
    
    public static void openCrmImportContacts(Activity baseActivity, int operateType) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmImportContactCustomerActivity.class);
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operateType);
        // Shares request 74 with the web app launchers and openCrmCreateCustomer.
        baseActivity.startActivityForResult(intent, 74);
    }
    
    public static void openCrmSearchCompany(Activity baseActivity, boolean responsible) {
        // responsible goes under INTENT_SEARCH_COMPANY_RESPONSIBLE_KEY, and the pick returns under
        // 67.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSearchCompanyActivity.class);
        intent.putExtra("INTENT_SEARCH_COMPANY_RESPONSIBLE_KEY", responsible);
        baseActivity.startActivityForResult(intent, 67);
    }
    
    public static void openCrmCustomerList(Activity baseActivity, String operateType) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmCustomerListActivity.class);
        // The operate type is a string here, while openCrmUserCustomerList sends an int under the
        // same key.
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operateType);
        baseActivity.startActivity(intent);
    }
    
    /**
     * 选择阶段
     */
    public static void openCrmChoosePhase(Activity baseActivity, boolean needMissKey) {
        // The phase choice returns under 69 and the source choice under 68, so the two can be told
        // apart.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmChoosePhaseActivity.class);
        intent.putExtra("INTENT_PHASE_NEED_MISS_KEY", needMissKey);
        baseActivity.startActivityForResult(intent, 69);
    }
    
    /**
     * 选择客户来源
     */
    public static void openCrmChooseSource(Activity baseActivity) {
        // Source chooser with no extras, returning under 68.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmChooseSourceActivity.class);
        baseActivity.startActivityForResult(intent, 68);
    }
    
    public static void openCrmCreateCustomer(Activity baseActivity,
            CustomerListContent.CustomerItemContent customerValueContent) {
        // The customer object goes under INTENT_CUSTOMER_CONTENT_KEY, and the result returns under
        // 74.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CUSTOMER_CONTENT_KEY", customerValueContent);
        intent.setClass(baseActivity, CrmCreateCustomerActivity.class);
        baseActivity.startActivityForResult(intent, 74);
    }
    
    public static void openCrmCreateCustomerWithId(Activity baseActivity, String customerId) {
        Intent intent = new Intent();
        // The customer id is sent without a request code, unlike openCrmCreateCustomer, which passes
        // a customer object and uses request 74.
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        intent.setClass(baseActivity, CrmCreateCustomerActivity.class);
        baseActivity.startActivity(intent);
    }
    
    /**
     * 选择市区
     */
    public static void openCrmSelectCity(Activity baseActivity, int cityType,
            ArrayList<CityListContent.CityItemContent> cities) {
        // The city type and the cities list go together, and the result returns under 65.
        Intent intent = new Intent();
        intent.putExtra("INTENT_SELECT_CITY_TYPE_KEY", cityType);
        intent.putExtra("INTENT_SELECT_CITY_CONTENT_KEY", cities);
        intent.setClass(baseActivity, CrmSelectCityActivity.class);
        baseActivity.startActivityForResult(intent, 65);
    }
    
    /**
     * 创建工作记录
     */
    public static void openCreateWorkRecord(Activity baseActivity, String groupId, String customerId,
            String locationName, String latitude, String longitude) {
        // Sends ids, location name and coordinates without a request code, so nothing returns to
        // the caller.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmCreateWorkRecordActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        // Latitude and longitude go as strings under the keys that openUserAMap fills with doubles.
        intent.putExtra("INTENT_LOCATION_LAT_KEY", latitude);
        intent.putExtra("INTENT_LOCATION_LONG_KEY", longitude);
        intent.putExtra("INTENT_LOCATION_NAME_KEY", locationName);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmStatusSetting(Activity baseActivity) {
        // Customer status settings, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmCustomerStatusSettingActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmCreateSaleTarget(Activity baseActivity, SaleTargetContent saleTarget) {
        // Create and both detail launchers for sale targets share request 73.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmCreateSaleTargetActivity.class);
        intent.putExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY", saleTarget);
        baseActivity.startActivityForResult(intent, 73);
    }
    
    public static void openSaleTargetList(Activity baseActivity) {
        // Sale target list, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSaleTargetListActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSaleTargetDetailToFeed(Activity baseActivity, String saleTargetId) {
        // Adds the TO_FEED marker to openCrmSaleTargetDetail.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", saleTargetId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        intent.setClass(baseActivity, CrmSaleTargetDetailActivity.class);
        baseActivity.startActivityForResult(intent, 73);
    }
    
    public static void openSalesOpportunityAllList(Activity baseActivity, String targetId) {
        // The target id goes under INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY, the key
        // openCrmSalesOpportunityList also uses.
        Intent intent = new Intent();
        intent.putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", targetId);
        intent.setClass(baseActivity, CrmSalesOpportunityAllListActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSaleTargetDetail(Activity baseActivity, String saleTargetId) {
        // Sale target detail by id, returning under 73.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", saleTargetId);
        intent.setClass(baseActivity, CrmSaleTargetDetailActivity.class);
        baseActivity.startActivityForResult(intent, 73);
    }

    public static void openUserDetailSettings(Activity baseActivity, GroupInfoContent.GroupUser user,
            MemberInfoContent.MemberDetailInfo member, boolean onlyChangeInfo) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, SettingUserDetailActivity.class);
        // user and member are each added only when non-null. onlyChangeInfo is always sent, and
        // the result returns under 39.
        if (user != null) {
            intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) user);
        }
        if (member != null) {
            intent.putExtra("INTENT_USER_DETAIL_INFO_KEY", member);
        }
        intent.putExtra("INTENT_USER_INFO_ONLY_CHANGE_INFO_KEY", onlyChangeInfo);
        baseActivity.startActivityForResult(intent, 39);
    }
    
    public static void openCrmOrganization(Activity baseActivity) {
        // CRM organization screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmOrganizationActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSalesOpportunityList(Activity baseActivity, String targetId, int listType) {
        Intent intent = new Intent();
        // listType is an int under INTENT_SALE_OPPORTUNITY_TYPE_KEY.
        intent.setClass(baseActivity, CrmSalesOpportunityListActivity.class);
        intent.putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", targetId);
        intent.putExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", listType);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmCompanyDetail(Activity baseActivity, String companyId) {
        // The company id goes under INTENT_CRM_COMPANY_ID_KEY, with no request code.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_COMPANY_ID_KEY", companyId);
        intent.setClass(baseActivity, CrmCompanyDetailActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSalesOpportunityDetailToFeed(Activity baseActivity, String opportunityId) {
        // Starts without a request code, unlike openCrmSalesOpportunityDetail, which returns under
        // 72.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSalesOpportunityDetailActivity.class);
        intent.putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", opportunityId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSalesOpportunityDetail(Activity baseActivity, String opportunityId) {
        // Returns under 72, the code openSalesOpportunityCreate also uses.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSalesOpportunityDetailActivity.class);
        intent.putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", opportunityId);
        baseActivity.startActivityForResult(intent, 72);
    }
    
    /**
     * 创建销售机会
     */
    public static void createSalesOpportunityForCustomer(Activity baseActivity, String customerId) {
        // Creation keyed by customer id returns under 71, while creation from an opportunity
        // object returns under 72.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        intent.setClass(baseActivity, CrmCreateSalesOpportunityActivity.class);
        baseActivity.startActivityForResult(intent, 71);
    }
    
    public static void openSalesOpportunityCreate(Activity baseActivity,
            SalesOpportunityDetailContent.SalesOpportunityContent opportunity) {
        // Shares 72 with the opportunity detail launcher.
        Intent intent = new Intent();
        intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunity);
        intent.setClass(baseActivity, CrmCreateSalesOpportunityActivity.class);
        baseActivity.startActivityForResult(intent, 72);
    }
    
    /**
     * 展示客户的详情
     */
    public static void openCrmCustomerDetail(Activity baseActivity, String customerId) {
        Intent intent = new Intent();
        // Customer detail keyed by id, with no request code.
        intent.setClass(baseActivity, CrmCustomerDetailActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        baseActivity.startActivity(intent);
    }
    
    /**
     * 展示客户的详情
     */
    public static void openCrmCustomerDetailToFeed(Activity baseActivity, String customerId) {
        Intent intent = new Intent();
        // Adds the TO_FEED marker to openCrmCustomerDetail.
        intent.setClass(baseActivity, CrmCustomerDetailActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmCompanyInfo(Activity baseActivity, CrmCompanyDetailContent company) {
        // Company info and company creation share INTENT_CRM_COMPANY_CONTENT_KEY and request 66.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", company);
        intent.setClass(baseActivity, CrmCompanyInfoActivity.class);
        baseActivity.startActivityForResult(intent, 66);
    }

    public static void openCrmCreateCompany(Activity baseActivity, CrmCompanyDetailContent company) {
        // Same content key and request 66 as openCrmCompanyInfo, but aimed at the create class.
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", company);
        intent.setClass(baseActivity, CrmCreateCompanyActivity.class);
        baseActivity.startActivityForResult(intent, 66);
    }

    public static void openCrmFunctionIntro(Activity baseActivity) {
        // CRM intro screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmFunctionIntroActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmCustomerInfo(Activity baseActivity, String id,
            CustomerListContent.CustomerItemContent customerValueContent) {
        // The id and the customer object are both put, with no request code.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmCustomerInfoActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", id);
        intent.putExtra("INTENT_CUSTOMER_CONTENT_KEY", customerValueContent);
        baseActivity.startActivity(intent);
    }
    
    /**
     * 展示工作记录列表
     */
    public static void openCrmWorkRecordList(Activity baseActivity, int type, String id) {
        // type is an int and id a String, both describing which record list to show.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmWorkRecordListActivity.class);
        intent.putExtra("INTENT_RECORD_LIST_TYPE_KEY", type);
        intent.putExtra("INTENT_RECORD_LIST_ID_KEY", id);
        baseActivity.startActivity(intent);
    }
    
    /**
     * 展示工作记录详情
     */
    public static void openCrmWorkRecordDetailToFeed(Activity baseActivity, String recordId) {
        Intent intent = new Intent();
        // Both work record detail launchers return under 63.
        intent.setClass(baseActivity, CrmWorkRecordDetailActivity.class);
        intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        baseActivity.startActivityForResult(intent, 63);
    }
    
    /**
     * 展示工作记录详情
     */
    public static void openCrmWorkRecordDetail(Activity baseActivity, String recordId) {
        // Work record detail without the TO_FEED marker.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmWorkRecordDetailActivity.class);
        intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
        baseActivity.startActivityForResult(intent, 63);
    }
    
    /**
     * 打开CRM设置
     */
    public static void openCrmSetting(Activity baseActivity) {
        // CRM settings, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSettingActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSaleStepSetting(Activity baseActivity) {
        // Sale step settings, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSaleStepSettingActivity.class);
        baseActivity.startActivity(intent);
    }
    
    public static void openCrmSaleSourceSetting(Activity baseActivity) {
        // Sale source settings, with no extras.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmSaleSourceSettingActivity.class);
        baseActivity.startActivity(intent);
    }

    public static void openCrmUserCustomerList(Activity baseActivity, String userId, int operateType) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmUserCustomerListActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
        // An int operate type, under the key that openCrmCustomerList fills with a string.
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operateType);
        baseActivity.startActivityForResult(intent, 61);
    }

    public static void openUserCustomerListWithChoice(Activity baseActivity, String userId, int operateType,
            ArrayList<CustomerListContent.CustomerItemContent> chosen) {
        // Same user id, operate type and request 61 as openCrmUserCustomerList, plus the chosen
        // list as a Serializable extra.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmUserCustomerListActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", userId);
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operateType);
        intent.putExtra("INTENT_CUSTOMER_HASCHOCIE_TYPE_KEY ", chosen);
        baseActivity.startActivityForResult(intent, 61);
    }

    public static void openCrmAddCustomerOwner(Activity baseActivity, int type,
            ArrayList<String> owners, ArrayList<String> users) {
        // Owners and users here are String lists going through the Serializable overload, unlike
        // the GroupUser lists of selectGroupUsers. The result returns under 36.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openCrmAddCustomerOwnerWithCount(Activity baseActivity, int type,
            ArrayList<String> owners, ArrayList<String> users, int userCount) {
        // Adds a user count and the caller's ComponentName to openCrmAddCustomerOwner, still
        // returning under 36.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", userCount);
        intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", baseActivity.getComponentName());
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openAddCustomerOwnerOrWatcherForJob(Activity baseActivity, String jobId,
            String cycleEnable, int type, ArrayList<String> owners, ArrayList<String> users) {
        // Job variant: adds the cycle flag and job id to the owner and user lists.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openCrmAddCustomerOwnerForResult(Activity baseActivity, int type,
            ArrayList<String> owners, ArrayList<String> users, int userCount) {
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", userCount);
        intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", baseActivity.getComponentName());
        // Same extras as openCrmAddCustomerOwnerWithCount, but with request 97 instead of
        // 36, so the caller can handle this result apart from the other chooser results.
        baseActivity.startActivityForResult(intent, 97);
    }

    public static void openCrmAddCustomerOwnerForCustomer(Activity baseActivity, int type,
            String customerId, ArrayList<String> users) {
        // Keys the chooser by customer id instead of an owner list.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openAddCustomerOwnerOrWatcherForCustomerJob(Activity baseActivity, String jobId,
            String cycleEnable, int type, String customerId, ArrayList<String> users) {
        // Customer and job variant: the customer id plus cycle flag and job id.
        Intent intent = new Intent();
        intent.setClass(baseActivity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        baseActivity.startActivityForResult(intent, 36);
    }

    public static void openSelectTransfer(Activity baseActivity, int type, ArrayList<String> owners,
            ArrayList<String> users, int userCount, String userName, String arrayName) {
        // Same owner, user and count keys as the CRM chooser, plus the user name and the key
        // spelled INTENT_GROUP_ARRARY_NAME, returning under 36.
        Intent intent = new Intent();
        intent.setClass(baseActivity, SelectTransferActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", users);
        intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", userCount);
        intent.putExtra("INTENT_GROUP_USER_NAME", userName);
        intent.putExtra("INTENT_GROUP_ARRARY_NAME", arrayName);
        baseActivity.startActivityForResult(intent, 36);
    }
}
