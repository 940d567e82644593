package com.jalvenix.base;

import android.content.Context;
import android.os.Environment;

import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.HashMap;

/**
 * App-wide constants: the local folders, intent and bundle keys, request and result codes,
 * folder kinds, and the flags screens raise for each other. A key that one screen writes and
 * another reads under a second name holds the same text under both names.
 */
public class GlobalDefine
{
	// ---------------------------------------------------------------- folders (each ends with "/")

	private static final String rootDir = appRootDir();
	public static final String imageDir = rootDir + "image/";
	public static final String IMAGE_DIR = imageDir;
	public static final String imageVersionDir = imageDir;
	public static final String fileDir = rootDir + "file/";
	public static final String audioDir = rootDir + "audio/";
	public static final String downloadDir = rootDir + "download/";
	public static final String RECORD_TEMP_PATH = audioDir + "temp/";
	public static final String CROP_IMAGE_PATH = imageDir + "crop.jpg";

	/**
	 * The app's own folder on the external storage, or in internal storage when there is none.
	 */
	private static String appRootDir()
	{
		Context context = IKanApplication.appContext;
		File dir = context == null ? null : context.getExternalFilesDir(null);
		if (dir == null && context != null)
			dir = context.getFilesDir();
		if (dir == null)
			dir = new File(Environment.getExternalStorageDirectory(), "groups");
		return dir.getPath() + "/";
	}

	/**
	 * Creates the local folders; the start screen calls it before anything is cached.
	 */
	public static void createLocalDirs()
	{
		String[] dirs = {imageDir, fileDir, audioDir, downloadDir, RECORD_TEMP_PATH};
		for (String dir : dirs)
			new File(dir).mkdirs();
	}

	// ---------------------------------------------------------------- tabs of the home screen

	public static final String TAB_TAG_TODAY = "TAB_TAG_TODAY";
	public static final String TAB_TAG_MESSAGE = "TAB_TAG_MESSAGE";
	public static final String TAB_TAG_APPLICATION = "TAB_TAG_APPLICATION";
	public static final String TAB_TAG_COLLEAGUE = "TAB_TAG_COLLEAGUE";
	public static final String TAB_TAG_MINE = "TAB_TAG_MINE";

	// ---------------------------------------------------------------- intent and bundle keys

	public static final String INTENT_GROUP_ID_KEY = "INTENT_GROUP_ID_KEY";
	public static final String KEY_GROUP_ID = INTENT_GROUP_ID_KEY;
	public static final String tongshiGroupIdKey = INTENT_GROUP_ID_KEY;
	public static final String INTENT_GROUP_INFO_KEY = "INTENT_GROUP_INFO_KEY";
	public static final String KEY_GROUP_INFO = INTENT_GROUP_INFO_KEY;
	public static final String tongshiGroupInfoKey = INTENT_GROUP_INFO_KEY;
	public static final String INTENT_GROUP_USERS_KEY = "INTENT_GROUP_USERS_KEY";
	public static final String KEY_GROUP_USERS = INTENT_GROUP_USERS_KEY;
	public static final String tongshiMemberKey = INTENT_GROUP_USERS_KEY;
	public static final String PAGE_USER_LIST_KEY = INTENT_GROUP_USERS_KEY;
	/**
	 * Whether member rows show the manager mark; select mode turns it off.
	 */
	public static final String INTENT_ISSHOW_ADMIN_ICON_KEY = "INTENT_ISSHOW_ADMIN_ICON_KEY";
	public static final String showManagerFlagKey = INTENT_ISSHOW_ADMIN_ICON_KEY;
	public static final String KEY_MEMBER_FILTER = INTENT_ISSHOW_ADMIN_ICON_KEY;
	/**
	 * The CRM organization: member pages take the CRM team's users, the tree shows CRM groups.
	 */
	public static final String INTENT_USE_LOCAL_USERS_KEY = "INTENT_USE_LOCAL_USERS_KEY";
	public static final String showCrmFlagKey = INTENT_USE_LOCAL_USERS_KEY;
	public static final String PAGE_CRM_KEY = INTENT_USE_LOCAL_USERS_KEY;
	/**
	 * Whether the organization tree opens with every group expanded.
	 */
	public static final String showProjectFlagKey = "INTENT_EXPAND_ALL_KEY";
	public static final String PAGE_FLAG_KEY = showProjectFlagKey;

	public static final String INTENT_IS_INVITED_KEY = "INTENT_IS_INVITED_KEY";
	public static final String isComingCallKey = "INTENT_IS_COMING_CALL_KEY";
	public static final String TASK_SEARCH_KEY = "TASK_SEARCH_KEY";
	public static final String voteInfoKey = "INTENT_VOTE_INFO_KEY";
	public static final String companyConfigKey = "INTENT_COMPANY_CONFIG_KEY";
	public static final String companyTypeContentKey = "INTENT_COMPANY_TYPE_CONTENT_KEY";
	public static final String companyNameKey = "INTENT_COMPANY_NAME_KEY";
	public static final String companyLogoPathKey = "INTENT_COMPANY_LOGO_PATH_KEY";
	public static final String chooseMoveFolderKey = "INTENT_CHOOSE_MOVE_FOLDER_KEY";
	public static final String chooseMoveFolderFileIdKey = "INTENT_CHOOSE_MOVE_FOLDER_FILE_ID_KEY";
	public static final String chooseMoveFolderGroupOrUidKey = "INTENT_CHOOSE_MOVE_FOLDER_GROUP_OR_UID_KEY";
	public static final String editFolderKey = "INTENT_EDIT_FOLDER_KEY";
	public static final String openFolderProjectKey = "INTENT_OPEN_FOLDER_PROJECT_KEY";
	public static final String visitFileGroupKey = "INTENT_VISIT_FILE_GROUP_KEY";
	public static final String uploadChoseFolderIdKey = "INTENT_UPLOAD_CHOSE_FOLDER_ID_KEY";
	public static final String uploadChoseFolderTypeKey = "INTENT_UPLOAD_CHOSE_FOLDER_TYPE_KEY";

	// ---------------------------------------------------------------- request and result codes

	public static final int createFolderRequestCode = 101;
	public static final int moveFileRequestCode = 102;
	public static final int chooseUploadFolderRequestCode = 103;
	public static final int fileListRequestCode = moveFileRequestCode;
	public static final int fileChangedResultCode = 105;
	public static final int FRAG4 = 4;
	public static final int FRAG5 = 5;

	// ---------------------------------------------------------------- file pages and folders

	/**
	 * The modes of the file pages: browse, the project folder's projects, move a file, pick the
	 * upload target.
	 */
	public static final int folderModeBrowse = 0;
	public static final int folderModeProjects = 1;
	public static final int folderModeMoveFile = 2;
	public static final int folderModeChooseUpload = 3;

	/**
	 * folder_special of the folders the app builds itself.
	 */
	public static final String groupFolderType = "group";
	public static final String tempFolderType = "temp";
	public static final String projectFolderType = "project";
	public static final String privateFolderLabel = "only_me";
	public static final String folderLabel = "folder";

	/**
	 * folder_special values of the other folders whose files are listed.
	 */
	public static final String crmFolderType = "crm";
	public static final String departmentFolderSpecial = folderLabel;
	public static final String projectFolderSpecial = "project";
	public static final String personalFolderSpecial = privateFolderLabel;
	public static final String readOnlyFolderSpecial = "readonly";

	public static final String projectFolderId = "project_folder";
	public static final String onlyMeVisibleFolderId = "only_me_folder";
	public static final String fromDiscussGroupFolderId = "discuss_group_folder";

	/**
	 * The upload target kinds; all but the private one are the key under which the target id is
	 * sent.
	 */
	public static final String privateFolderType = "private";
	public static final String fromGroupIdKey = "from_group_id";
	public static final String folderIdKey = "folder_id";
	public static final String projectIdKey = "project_id";

	public static final String onlyEmptyFolderMessage = "ERROR_FOLDER_NOT_EMPTY";
	public static final String noAuthMessage = "ERROR_NO_AUTHORITY";
	public static final String onlyEmptyFolderErrorCode = noAuthMessage;

	// ---------------------------------------------------------------- values the server uses

	public static final String TASK_STATU_COMPLETE = "5-complete";
	public static final String completeStatus = TASK_STATU_COMPLETE;
	public static final String msgVoteUpKey = "up";
	public static final String msgVoteMiddleKey = "middle";
	public static final String msgVoteDownKey = "down";
	public static final String systemName = "systemtask";
	public static final String systemPrefix = "systemtask_";
	public static final String feedbackFormUrl = "http://oa.company.example/mobile/feedback";
	private static final String faceUrlPrefix = "http://static.company.example/face/";

	/**
	 * The app-list section of each built-in app.
	 */
	public static final HashMap<String, String> appGroupNames = new HashMap<String, String>();

	static
	{
		for (String name : new String[]{"任务", "项目", "日报", "工作计划", "日历", "工作记录", "执行力", "工作板", "文件", "邮箱"})
			appGroupNames.put(name, "工作协同");
		for (String name : new String[]{"客户", "销售团队", "销售机会", "销售目标", "拜访演示"})
			appGroupNames.put(name, "销售管理");
		for (String name : new String[]{"公告", "考勤", "申请"})
			appGroupNames.put(name, "办公流程");
	}

	// ---------------------------------------------------------------- flags between screens

	public static boolean needRefreshTasks = false;
	public static boolean jobChanged = false;
	public static boolean jobDataChanged = false;
	public static boolean jobOwnersChanged = false;
	public static boolean groupChanged = false;
	public static boolean groupUserChanged = false;
	public static boolean offlineJobCreated = false;
	public static boolean needRefreshToday = false;
	public static boolean visitBulkDownloading = false;

	/**
	 * The group, project and customer the last task was created in.
	 */
	public static String lastCreateTaskGroupId = "";
	public static String lastCreateTaskProjectId = "";
	public static String lastCreateTaskCustomerId = "";
	public static String defaultTaskGroupId = "";
	public static String defaultTaskProjectId = "";
	public static String defaultTaskCustomerId = "";

	/**
	 * When each chat's info was last requested, by group id.
	 */
	public static HashMap<String, Long> lastTimeMap = new HashMap<String, Long>();

	// ---------------------------------------------------------------- themes, icons, stickers

	public static class ThemeConfig
	{
		public int backgroundRes;
		public int buttonImageRes;
		public int textColor;

		ThemeConfig(int backgroundRes, int buttonImageRes, int textColor)
		{
			this.backgroundRes = backgroundRes;
			this.buttonImageRes = buttonImageRes;
			this.textColor = textColor;
		}
	}

	/**
	 * The look of a theme by its name; an unknown name gets the first theme, "新春".
	 */
	public static ThemeConfig getThemeConfig(String themeName)
	{
		if ("星空".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_xingkong, R.drawable.btn_plus_red, 0xFFFFFFFF);
		if ("皓白".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_haobai, R.drawable.btn_plus_red, 0xFF333333);
		if ("丰收".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_fengshou, R.drawable.btn_plus_red, 0xFF333333);
		if ("热情".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_reqing, R.drawable.btn_plus_red, 0xFFFFFFFF);
		if ("科技".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_keji, R.drawable.btn_plus_red, 0xFFFFFFFF);
		if ("神秘".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_shenmi, R.drawable.btn_plus_red, 0xFFFFFFFF);
		if ("朴素".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_pusu, R.drawable.btn_plus_red, 0xFF333333);
		if ("田园".equals(themeName))
			return new ThemeConfig(R.drawable.theme_bg_tianyuan, R.drawable.btn_plus_red, 0xFF333333);
		return new ThemeConfig(R.drawable.theme_bg_xinchun, R.drawable.btn_plus_red, 0xFFFFFFFF);
	}

	/**
	 * The icon of a file by its extension.
	 */
	public static int getFileIconRes(String fileUrl)
	{
		if (GroupsHelper.isImageFile(fileUrl))
			return R.drawable.file_icon_pic;
		if (GroupsHelper.isAudioFile(fileUrl))
			return R.drawable.file_icon_audio;
		String ext = GroupsHelper.getFileExtension(fileUrl);
		if (ext.equals("doc") || ext.equals("docx"))
			return R.drawable.file_icon_doc;
		if (ext.equals("xls") || ext.equals("xlsx"))
			return R.drawable.file_icon_xls;
		if (ext.equals("ppt") || ext.equals("pptx"))
			return R.drawable.file_icon_ppt;
		if (ext.equals("pdf"))
			return R.drawable.file_icon_pdf;
		if (ext.equals("txt"))
			return R.drawable.file_icon_txt;
		if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z"))
			return R.drawable.file_icon_zip;
		if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("mov"))
			return R.drawable.video_icon;
		return R.drawable.btn_unknow;
	}

	/**
	 * A built-in app's icon, for apps without an icon url.
	 */
	public static int getDefaultAppIcon(String appName)
	{
		return R.drawable.ic_default_web_app;
	}

	/**
	 * The url a bundled sticker is sent under: the sticker's drawable name on the face host.
	 */
	public static String getFaceUrl(int drawableId)
	{
		return faceUrlPrefix + IKanApplication.appContext.getResources().getResourceEntryName(drawableId) + ".png";
	}

	/**
	 * The bundled drawable of a sticker url, or null when the url names no sticker of this app.
	 */
	public static Integer getFaceResId(String url)
	{
		if (url == null || !url.startsWith(faceUrlPrefix) || !url.endsWith(".png"))
			return null;
		String name = url.substring(faceUrlPrefix.length(), url.length() - 4);
		Context context = IKanApplication.appContext;
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : id;
	}

	/**
	 * The customer status as the log shows it: the status name the server stored.
	 */
	public static String getCustomerStatusText(String status)
	{
		return status == null ? "" : status;
	}
}
