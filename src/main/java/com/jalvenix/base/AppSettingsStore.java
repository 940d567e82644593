/*
 * Keeps the app's local settings in Android SharedPreferences files and builds the home screen app
 * list from them. Most values live in fixed files: the shared "config" file, the "newUser" file,
 * and separate notification, widget, message-merge, stamp and third-party login files. Per-account
 * values go in a file named by the user id, or by the user id and company id, and depend on
 * UserSession, so reads give "" and writes do nothing while nobody is signed in. getAppOrderList
 * reads the saved order or builds a default one from the team types and the bundled
 * app_order.json. It swaps each entry for the matching live app from getAllApps, drops entries it
 * cannot match and appends apps not yet placed, some into folders; buildAppGroups then sorts those
 * apps into named groups headed by "常用". Every write uses commit, so the data is stored before the
 * method returns.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.content.AppOrderConfigContent;
import com.jalvenix.content.AppOrderConfigContent.AppOrderConfigItem;
import com.jalvenix.content.AppOrderConfigContent.AppOrderTypeContent;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.LocalApplicationOrder;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.IKanApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 客户端自身的个人设置，保存在本地
 */
public class AppSettingsStore {

    //******************************************登录保存设置数据******************************
    // 上次登录账号key
    public final static String LAST_ACCOUNT_KEY = "LAST_ACCOUNT_KEY";
    public final static String RELOGIN_NEED_KEY = "RELOGIN_NEED_KEY";
    public final static String RELOGIN_DEVICE_KEY = "RELOGIN_DEVICE_KEY";
    public final static String RELOGIN_LASTTIME_KEY = "RELOGIN_LASTTIME_KEY";

    public final static String SHARE_SINA_STATE_TAG = "SHARE_SINA_STATE_TAG";
    public final static String SHARE_TENCENT_STATE_TAG = "SHARE_TENCENT_STATE_TAG";
    public final static String SHARE_QQZONE_STATE_TAG = "SHARE_QQZONE_STATE_TAG";
    public final static String SHARE_WEIXIN_STATE_TAG = "SHARE_WEIXIN_STATE_TAG";
    /**
     * This string is both the prefs file name and the one key inside that file;
     * setFirstPublishInfoShown and isFirstPublishInfoShown use it both ways.
     */
    public final static String FIRST_PUBLISH_INFO_TAG = "FIRST_PUBLISH_INFO_TAG1";
    public final static String THEME_KEY = "THEME_KEY1";
    public final static String KEY_BOARD_HEIGHT_KEY = "KEY_BOARD_HEIGHT_KEY";

    //******************************************对某些版本更新的提醒******************************
    // 是否第一次登录
    public static String FIRST_LOGIN_KEY = "FIRST_LOGIN_KEY";
    // 是否显示号码过期数量
    public static String SHOW_CONTACT_EXPIRE_NUM_KEY = "SHOW_CONTACT_EXPIRE_NUM_KEY";
    //是否显示通话悬浮窗
    public static String SHOW_FLOAT_PHONE_CALL_VIEW = "SHOW_FLOAT_PHONE_CALL_VIEW";

    /**
     * Name of the shared prefs file used by putConfigString, putConfigBoolean, getConfigString,
     * getConfigBoolean and getLastLoginDate. The per-id show flags are also stored here, each
     * under a key prefix with an id appended.
     */
    private static final String CONFIG_NAME = "config";

    /**
     * Prefs file where isCustomTipShown and markCustomTipShown keep one "1" entry for each company
     * id and user id pair.
     */
    private static final String CUSTOM_TIP_PREF_NAME = "IS_SHOW_CUSTOM_TIP_KEY";

    /**
     * Prefs file keyed by the widget id as a decimal string, so widget 42 is stored under "42".
     */
    private static final String WIDGET_CONFIG_NAME = "widget_config";

    /**
     * Used both as the file name and as the single key that holds the last stamp string.
     */
    private static final String NOTIFY_STAMP_NAME = "notify_stamp";
    /**
     * Prefs file of int counts under keys the caller chooses; clearMessageMerge wipes all of them
     * at once.
     */
    public static final String MESSAGE_MERGE_NAME = "message_merge";

    public static Map<String, String> valueCache = new HashMap<String, String>();
    public static boolean loaded = false;

    /**
     * Parsed data from app_order.json. The first successful getAppOrderConfig call fills it, and
     * later calls reuse it for the life of the process. A failed load leaves it null, so the next
     * call tries the asset again.
     */
    private static AppOrderConfigContent.AppOrderAndTypeContent cachedAppOrder = null;

    /**
     * These strings are key names inside the user and company prefs file. Changing one orphans
     * values already stored under the old name.
     */
    public final static String APPLICATION_ORDER_KEY = "_application_order_V51";
    /**
     * Holds the JSON of the whole ApplicationConfigContent; saveAppConfig writes it and
     * loadAppConfig reads it.
     */
    public final static String APPLICATION_CONFIG_KEY = "_application_config";
    /**
     * Holds the "常用" picks as a LocalApplicationOrder JSON; saveNewAlwaysApps writes it and
     * loadNewAlwaysApps reads it.
     */
    public final static String APPLICATION_NEW_ALWAYS_KEY = "_application_new_always_V51";
    /**
     * Holds a bare JSON array of items, not the LocalApplicationOrder wrapper used by the two keys
     * above.
     */
    public final static String APPLICATION_NEW_ALWAYS_WEB_ID_KEY = "_application_new_always_web_ID";
    /**
     * Holds one plain string id, stored exactly as given.
     */
    public final static String APPLICATION_NEW_ALWAYS_ID_KEY = "_application_new_always_V51_ID";
    public final static String ACCOUNT_APPLICATION_ICON_ORDER="ACCOUNT_APPLICATION_ICON_ORDER";

    /**
     * File name for login, guide and version flags that every account on the device shares.
     */
    public static String USER_PREF_NAME = "newUser";

    /**
     * A missing value counts as a new user; markNewUserDone stores false.
     */
    public static String NEW_USER_KEY = "newUserKey";

    /**
     * Version code saved by markNewUserDone and compared in isNewUserOrNewVersion.
     */
    public static String LAST_VERSION_CODE_KEY = "lastVersionCode";

    //首次登陆第三方授权记录信息
    public static String NEW_THIRD_AUTHORIZE_KEY = "NEW_THIRD_AUTHORIZE_KEY";
    //最近一次创建任务选择的团队ID
    public final static String LAST_CREATE_TASK_GROUP_ID = "LAST_CREATE_TASK_GROUPID";
    //最近一次创建任务选择的项目ID
    public final static String LAST_CREATE_TASK_PROJECT_ID = "LAST_CREATE_TASK_PROJECTID";
    //最近一次创建任务选择的客户ID
    public final static String LAST_CREATE_TASK_CUSTOMER_ID = "LAST_CREATE_TASK_CUSTOMERID";
    //是否显示了引导界面
    public static String SHOW_HOME_GUIDE_KEY = "SHOW_HOME_GUIDE_KEY";
    //是否显示了任务排序的新功能引导
    public static String SHOW_TASK_SORT_GUIDE_KEY = "SHOW_TASK_SORT_GUIDE_KEY";
    //是否显示了最新功能引导
    public static String SHOW_NEW_FUNCTION_VERSION_KEY = "SHOW_NEW_FUNCTION_VERSION_KEY";
    public static String SPEAKERPHONE_ON_OFF_KEY = "SPEAKERPHONE_ON_OFF";
    public static String SHOW_GROUP_APPRAISE_SORT_DATE_GUIDE_KEY = "SHOW_GROUP_APPRAISE_SORT_DATE_GUIDE_KEY";
    public static String SHOW_GROUP_APPRAISE_SORT_TYPE_GUIDE_KEY = "SHOW_GROUP_APPRAISE_SORT_TYPE_GUIDE_KEY";
    public static String SHOW_PROJECT_GUIDE_KEY = "SHOW_PROJECT_GUIDE_KEY";
    public static String SHOW_ANNOUNCEMENT_URGENT_KEY = "SHOW_ANNOUNCEMENT_ERGENT_KEY";
    //上次登录时间
    private final static String LAST_LOGIN_DATE_KEY = "LAST_LOGIN_DATE_KEY";
    /**
     * Prefix only: the child task flag key is this string with an id appended, stored in the
     * config file as "1" or "".
     */
    public static String SHOW_CHILD_TASK = "SHOW_CHILD_TASK";
    //首页是否显示工作记录
    public static String SHOW_MAIN_PAGE_WORK_RECORD = "SHOW_MAIN_PAGE_WORK_RECORD";
    public static final String GUIDE_HOMEPAGE_KEY = "GUIDE_HOMEPAGE_KEY6";
    public static final String GUIDE_CREATETASK_KEY = "GUIDE_CREATETASK_KEY3";
    /**
     * isSendMailGuide and clearSendMailGuide put the user id and company id in front of this key
     * when someone is signed in.
     */
    public static final String GUIDE_SENDMAIL_KEY = "GUIDE_SENDMAIL_KEY";
    public static final String GUIDE_SMART_COVER_KEY = "GUIDE_SMART_COVER_KEY";
    public static final String GUIDE_SMART_COVER_APPLICATION_KEY = "GUIDE_SMART_COVER_APPLICATION_KEY";
    public final static String CUSTOMER_FOLLOWER_KEY = "CUSTOMER_FOLLOWER_KEY";
    public final static String DAY_JOB_NOTICE_KEY = "DAY_JOB_NOTICE_KEY";

    public final static String CHECK_IN_IGNORED_TIME_KEY = "CHECK_IN_IGNORED_TIME_KEY";

    /**
     * Prefs file for sound-off, vibrate and the three sound choices.
     */
    public final static String NOTIFICATION_SETTING_NAME = "notification_setting";
    /**
     * Holds the System.currentTimeMillis stamp of the last setSoundOffHours call.
     */
    public final static String NOTIFICATION_SOUND_OFF_BEGIN_KEY = "NOTIFICATION_SOUND_OFF_BEGIN_KEY";
    /**
     * Holds the sound-off length in whole hours; 0 means sound-off is not active.
     */
    public final static String NOTIFICATION_SOUND_OFF_TIME_KEY = "NOTIFICATION_SOUND_OFF_TIME_KEY";
    public final static String NOTIFICATION_COMMON_SOUND_PATH_KEY = "NOTIFICATION_COMMON_SOUND_PATH_KEY";
    public final static String NOTIFICATION_COMMON_SOUND_TITLE_KEY = "NOTIFICATION_COMMON_SOUND_TITLE_KEY";
    public final static String NOTIFICATION_JOB_SOUND_PATH_KEY = "NOTIFICATION_JOB_SOUND_PATH_KEY";
    public final static String NOTIFICATION_JOB_SOUND_TITLE_KEY = "NOTIFICATION_JOB_SOUND_TITLE_KEY";
    public final static String NOTIFICATION_TOMATO_SOUND_PATH_KEY = "NOTIFICATION_TOMATO_SOUND_PATH_KEY";
    public final static String NOTIFICATION_TOMATO_SOUND_TITLE_KEY = "NOTIFICATION_TOMATO_SOUND_TITLE_KEY";
    public final static String VIBRATE_KEY = "NOTIFICATION_VIBERATE_KEY";

    /**
     * The 17 built-in apps, each made from a name only. findDefaultApp, filterMissingDefaults and
     * getAllApps all search this array by exact name, so renaming an entry changes which saved
     * entries and default folder children still resolve.
     */
    private static ApplicationConfigContent.ApplicationConfigItem DEFAULT_APPLICATION_ITEMS[] = {
            new ApplicationConfigContent.ApplicationConfigItem("客户"),
            new ApplicationConfigContent.ApplicationConfigItem("销售团队"),
            new ApplicationConfigContent.ApplicationConfigItem("销售机会"),
            new ApplicationConfigContent.ApplicationConfigItem("销售目标"),
            new ApplicationConfigContent.ApplicationConfigItem("任务"),
            new ApplicationConfigContent.ApplicationConfigItem("项目"),
            new ApplicationConfigContent.ApplicationConfigItem("文件"),
            new ApplicationConfigContent.ApplicationConfigItem("申请"),
            new ApplicationConfigContent.ApplicationConfigItem("工作记录"),
            new ApplicationConfigContent.ApplicationConfigItem("日报"),
            new ApplicationConfigContent.ApplicationConfigItem("考勤"),
            new ApplicationConfigContent.ApplicationConfigItem("公告"),
            new ApplicationConfigContent.ApplicationConfigItem("执行力"),
            new ApplicationConfigContent.ApplicationConfigItem("日历"),
            new ApplicationConfigContent.ApplicationConfigItem("邮箱"),
            new ApplicationConfigContent.ApplicationConfigItem("工作板"),
            new ApplicationConfigContent.ApplicationConfigItem("工作计划")
    };

    /**
     * Returns null when no app config is loaded; otherwise ApplicationConfigContent does the
     * lookup by id.
     */
    public static ApplicationConfigItem findIflowAppById(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getIflowAppById(app_id);
        return null;
    }

    /**
     * Saved in the user and company file, so nothing is stored while no user and company are
     * signed in.
     */
    public static void saveAppConfig(ApplicationConfigContent config) {
        putUserCompanyString(APPLICATION_CONFIG_KEY, JSON.toJSONString(config));
    }

    /**
     * Same as findIflowAppById, but the config looks the app up by its show id.
     */
    public static ApplicationConfigItem findIflowAppByShowId(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getIflowAppByShowId(app_id);
        return null;
    }

    /**
     * Linear search by exact name. It returns the array element itself, not a new item, and
     * returns null for a name that is not in the array.
     */
    private static ApplicationConfigItem findDefaultApp(String name) {
        for (int i = 0; i < DEFAULT_APPLICATION_ITEMS.length; i++)
            if (DEFAULT_APPLICATION_ITEMS[i].getName().equals(name))
                return DEFAULT_APPLICATION_ITEMS[i];

        return null;
    }

    /**
     * Turns one type entry of app_order.json into display items. An entry without app_list becomes
     * the built-in app of that name. An entry with app_list becomes a folder holding the built-in
     * apps named by its children. A name missing from the built-in array gives a null element,
     * which filterValidApps later drops.
     */
    private static ArrayList<ApplicationConfigItem> expandOrderType(AppOrderTypeContent orderType) {
        ArrayList<ApplicationConfigItem> appData = new ArrayList<ApplicationConfigItem>();
        for (AppOrderConfigItem appOrderConfigItem : orderType.getData_list()) {
            if (appOrderConfigItem.getApp_list() == null) {
                ApplicationConfigItem defaultApp = findDefaultApp(appOrderConfigItem.getName());
                appData.add(defaultApp);
            } else {
                // Each folder gets a new random 10 character id, so expanding the same type twice
                // gives folders with different ids.
                ApplicationConfigItem folder = new ApplicationConfigItem(appOrderConfigItem.getName());
                folder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
                folder.setFolder_id(GroupsHelper.randomAlnum(10));
                appData.add(folder);
                for (AppOrderConfigItem childItem : appOrderConfigItem.getApp_list()) {
                    ApplicationConfigItem defaultApp = findDefaultApp(childItem.getName());
                    folder.getFolder_apps().add(defaultApp);
                }
            }
        }
        return appData;
    }
    /**
     * The list is wrapped in a LocalApplicationOrder before it is serialized; that is the shape
     * getAppOrderList parses back.
     */
    public static void saveAppOrder(ArrayList<ApplicationConfigItem> items) {
        LocalApplicationOrder localApplicationOrder = new LocalApplicationOrder();
        localApplicationOrder.setData(items);

        putUserCompanyString(APPLICATION_ORDER_KEY, JSON.toJSONString(localApplicationOrder));
    }

    /**
     * Keeps only the workflow apps whose excel app field is set. It returns an empty list when
     * there is no config or no workflow list.
     */
    public static ArrayList<ApplicationConfigItem>getIflowExcelApps(){
        ArrayList<ApplicationConfigItem> items=new ArrayList<ApplicationConfigItem>();
        ApplicationConfigContent applicationConfigContent=GroupDataService.getInstance().getApplicationConfig();
        if(applicationConfigContent!=null&&applicationConfigContent.getData().getIflow_list()!=null){
            for(ApplicationConfigItem configItem:applicationConfigContent.getData().getIflow_list()){
                if(configItem.getExcel_app()!=null){
                    items.add(configItem);
                }
            }
        }
        return items;
    }

    /**
     * Writes to the same config file that getConfigString reads.
     */
    public static void putConfigString(String key, String value) {
        // commit() writes synchronously before returning.
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The key is the company id followed by the user id with no separator, so company "12" and
     * user "345" give "12345". Any stored value other than "1" reads as not shown, and a null user
     * or company gives false.
     */
    public static boolean isCustomTipShown(UserProfile user) {
        if (user != null && user.getCom_info() != null) {
            String tipKey = user.getCom_info().getId() + user.getId();
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CUSTOM_TIP_PREF_NAME, Context.MODE_PRIVATE);
            String data = cookie.getString(tipKey, "");
            return data.equals("1");
        }
        return false;
    }

    /**
     * isFirstLogin reads this back and defaults to false.
     */
    public static void setFirstLogin(boolean isFirstLogin) {
        SharedPreferences settings = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FIRST_LOGIN_KEY, isFirstLogin);
        editor.commit();
    }

    /**
     * Returns "" when no account was saved.
     */
    public static String getLastAccount() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return cookie.getString(LAST_ACCOUNT_KEY, "");
    }

    public static void setFirstPublishInfoShown() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(FIRST_PUBLISH_INFO_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putBoolean(FIRST_PUBLISH_INFO_TAG, true);
        editor.commit();
    }

    /**
     * When nothing is stored it returns the epoch, new Date(0), formatted by
     * GroupsHelper.formatDateTime, so callers always get a date string and never "".
     */
    public static String getLastLoginDate() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        String lastLoginDate = cookie.getString(LAST_LOGIN_DATE_KEY, "");
        if (lastLoginDate.equals(""))
            lastLoginDate = GroupsHelper.formatDateTime(new Date(0));

        return lastLoginDate;
    }

    // 返回默认应用中未出现在列表（含文件夹）里的应用
    private static ArrayList<ApplicationConfigItem> filterMissingDefaults(ArrayList<ApplicationConfigItem> appList) {
        ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        // For each built-in app this looks for a top-level entry with the same name, or a folder
        // child with that name, skipping null entries. For example, a list holding "任务" and a
        // folder containing "客户" gives back the other 15 built-ins in array order.
        for (int i = 0; i < DEFAULT_APPLICATION_ITEMS.length; i++) {
            ApplicationConfigItem vcItem = DEFAULT_APPLICATION_ITEMS[i];
            boolean find = false;
            for (ApplicationConfigItem item2 : appList) {
                if (item2 == null)
                    continue;
                // A folder's own name is never compared, only its children's names, so a folder
                // named like a built-in app does not count as that app.
                if (item2.getFolder_apps() == null && item2.getName().equals(vcItem.getName())) {
                    find = true;
                    break;
                } else if (item2.getFolder_apps() != null) {
                    for (ApplicationConfigItem fItem : item2.getFolder_apps()) {
                        if (fItem != null && fItem.getName().equals(vcItem.getName())) {
                            find = true;
                            break;
                        }
                    }
                    // Stops scanning the outer list once a folder child has matched.
                    if (find)
                        break;
                }
            }

            if (find == false) {
                items.add(vcItem);
            }
        }

        return items;
    }

    /**
     * Stores the running version code so that isNewFunctionVersion returns false until the version
     * code goes up.
     */
    public static void saveVersionCode(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int versionCode = GroupsHelper.getVersionCode(activity);
        editor.putInt(SHOW_NEW_FUNCTION_VERSION_KEY, versionCode);
        editor.commit();
    }

    public static void markCustomTipShown(UserProfile user) {
        if (user != null && user.getCom_info() != null) {
            // Must match the key that isCustomTipShown reads.
            String tipKey = user.getCom_info().getId() + user.getId();
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CUSTOM_TIP_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cookie.edit();
            editor.putString(tipKey, "1");
            editor.commit();
        }
    }

    /**
     * Returns the saved "常用" list, or null when parsing gives nothing; the data list inside may
     * itself be null.
     */
    private static ArrayList<ApplicationConfigItem> loadNewAlwaysApps() {
        String jsonValue = getUserCompanyString(APPLICATION_NEW_ALWAYS_KEY);

        LocalApplicationOrder result = null;
        if (jsonValue != null)
            result = (LocalApplicationOrder) GroupApi.parseJson(jsonValue, LocalApplicationOrder.class);

        if (result != null) {
            return result.getData();
        }
        return null;
    }

    public static void setLastAccount(String lastAccount) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(LAST_ACCOUNT_KEY, lastAccount);
        editor.commit();
    }

    /**
     * Pairs with stringToBoolean: true gives "1" and false gives "0", and both read back
     * unchanged.
     */
    public static String booleanToString(boolean bool) {
        if (bool)
            return "1";
        else
            return "0";
    }

    /**
     * Builds the grouped app list for display. The groups are made first, in insertion order:
     * "常用", then the group names from the app config, or from a new ApplicationConfigList when no
     * config is loaded. The apps come from getAppOrderList with folders flattened, so each app in
     * a folder also lands in allApps.
     */
    public static LinkedHashMap<String, ArrayList<ApplicationConfigItem>> buildAppGroups() {
        LinkedHashMap<String, ArrayList<ApplicationConfigItem>> appGroups = new LinkedHashMap<String, ArrayList<ApplicationConfigItem>>();
        // 添加常用
        appGroups.put("常用", new ArrayList<ApplicationConfigContent.ApplicationConfigItem>());
        ApplicationConfigContent globalApps=GroupDataService.getInstance().getApplicationConfig();
        if(globalApps!=null){
            for (String groupName : globalApps.getData().getApp_groups()) {
                appGroups.put(groupName, new ArrayList<ApplicationConfigContent.ApplicationConfigItem>());
            }
        }else{
            ApplicationConfigContent.ApplicationConfigList configList=new ApplicationConfigContent.ApplicationConfigList();
            for (String groupName : configList.getApp_groups()) {
                appGroups.put(groupName, new ArrayList<ApplicationConfigContent.ApplicationConfigItem>());
            }
        }
        ArrayList<ApplicationConfigItem> allApps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
        // Null when nobody is signed in, which leaves allApps empty and every group except "常用"
        // with nothing in it.
        ArrayList<ApplicationConfigItem> orderList = getAppOrderList();
        if (orderList != null && orderList.isEmpty() == false) {
            for (ApplicationConfigItem item : orderList) {
                if (item == null)
                    continue;
                else if (item.isFolder()) {
                    allApps.addAll(item.getFolder_apps());
                } else {
                    allApps.add(item);
                }

            }
        }

        // Every saved pick is compared with every app. An app id match is checked first, then the
        // url, then the name, and empty values never match. One pick can add several apps when
        // more than one of them shares its id, url or name.
        ArrayList<ApplicationConfigItem> preDefinedOrders = loadNewAlwaysApps();
        ArrayList<ApplicationConfigItem> tempAppList = appGroups.get("常用");

        boolean findTask = false;
        if (preDefinedOrders != null &&  tempAppList!= null) {
            for (ApplicationConfigItem item : preDefinedOrders) {
                for (ApplicationConfigItem calcuItem : allApps) {
                    // This check sits inside the inner loop, so findTask turns true only when
                    // allApps has at least one item.
                    if(item.getName().equals("任务"))
                        findTask=true;
                    if (item.getApp_id().equals("") == false && item.getApp_id().equals(calcuItem.getApp_id())) {
                        tempAppList.add(calcuItem);
                    } else if (item.getApp_url().equals("") == false && item.getApp_url().equals(calcuItem.getApp_url())) {
                        tempAppList.add(calcuItem);
                    } else if (item.getName().equals("") == false && item.getName().equals(calcuItem.getName())) {
                        tempAppList.add(calcuItem);
                    }
                }
            }
        }

        // When no saved pick is named "任务", a bare "任务" item goes at the end of "常用", after the
        // matched picks.
        if(findTask==false){
            tempAppList.add(new ApplicationConfigContent.ApplicationConfigItem("任务"));
        }


        // 将所有应用归属到对应的应用类别中
        for (ApplicationConfigItem item : allApps) {
            // Looked up by name in GlobalDefine.appGroupNames; the result is null for names that
            // the map does not hold.
            String tempGroupName = GlobalDefine.appGroupNames.get(item.getName());

            //有catalog的应用，放置到指定类别下
            if (!item.getCatalog().equals("")) {
                tempAppList = appGroups.get(item.getCatalog());
                if (tempAppList != null)
                    tempAppList.add(item);
                continue;
            }
            //普通应用
            if (tempGroupName != null && item.getApp_id().equals("")) {
                if (tempGroupName.equals("工作协同") == true) {
                    tempAppList = appGroups.get("工作协同");
                    if (tempAppList != null)
                        tempAppList.add(item);
                } else if (tempGroupName.equals("销售管理") == true) {
                    tempAppList = appGroups.get("销售管理");
                    if (tempAppList != null)
                        tempAppList.add(item);
                } else if (tempGroupName.equals("办公流程") == true) {
                    tempAppList = appGroups.get("办公流程");
                    if (tempAppList != null)
                        tempAppList.add(item);
                }
            }else{
                tempAppList = appGroups.get("自建应用");
                if (tempAppList != null)
                    tempAppList.add(item);
            }
        }

        return appGroups;
    }

    /**
     * Returns item2 when both items describe the same app, else null. When both are type "3", or
     * both are type "6", they must have the same non-empty app id. When both are type "1", the url
     * and the module must both be equal. Names are compared only when the pair matches none of
     * those cases; for example, type "3" against type "1" falls through to the name. Two type "3"
     * items with different ids give null without any name check.
     */
    public static ApplicationConfigItem matchApp(ApplicationConfigItem item1, ApplicationConfigItem item2) {
        if (item1.getType().equals("3") && item2.getType().equals("3")) {
            if (item1.getApp_id().equals("") == false && item1.getApp_id().equals(item2.getApp_id())) {
                return item2;
            }
        } else if(item1.getType().equals("6") && item2.getType().equals("6")) {
            if (item1.getApp_id().equals("") == false && item1.getApp_id().equals(item2.getApp_id())) {
                return item2;
            }
        }else if (item1.getType().equals("1") && item2.getType().equals("1")) {
            if (item1.getApp_url().equals(item2.getApp_url()) && item1.getModule().equals(item2.getModule())) {
                return item2;
            }
        } else if (item1.getName().equals(item2.getName())) {
            return item2;
        }
        return null;
    }

    // 将appList2中尚未出现的应用加入appList1，有所属文件夹的放入对应文件夹
    private static void mergeAppLists(ArrayList<ApplicationConfigItem> appList1,
                                      ArrayList<ApplicationConfigItem> appList2) {

        // The caller's list appList1 is mutated in place and nothing is returned.
        // Appends every app in appList2 that matchApp finds nowhere in appList1, searching inside
        // folders as well. The existing item is passed as the first argument, so its type decides
        // the matching rule.
        for (ApplicationConfigItem item : appList2) {
            boolean exist = false;
            for (ApplicationConfigItem item2 : appList1) {
                // For a folder only its children are compared, never the folder itself. The break
                // in the child loop leaves only that loop, so the scan of appList1 goes on after
                // exist turns true, but the result is the same.
                if(item2.isFolder()) {
                    for(ApplicationConfigItem childItem :item2.getFolder_apps()) {
                        ApplicationConfigItem result = matchApp(childItem, item);
                        if (result != null) {
                            exist = true;
                            break;
                        }
                    }
                }else {
                    ApplicationConfigItem result = matchApp(item2, item);
                    if (result != null) {
                        exist = true;
                        break;
                    }
                }
            }

            if (exist == false) {
                // The folder lookup uses the item name when the item has a url, and otherwise the
                // name from its config_init. When neither gives a name, the app is appended at the
                // top level.
                String displayName = "";
                if (item.getApp_url().equals("") == false) {
                    displayName = item.getName();
                } else if (item.getConfig_init() != null) {
                    displayName = item.getConfig_init().getName();
                }

                if (displayName.equals("") == false) {
                    // getAppBelongFolder on the bundled order config gives the folder name this
                    // app belongs in, or null, which means the app is appended at the top level.
                    String item_folder = getAppOrderConfig().getAppBelongFolder(displayName);
                    if (item_folder != null) {
                        boolean findFolder = false;
                        for(ApplicationConfigItem f_item : appList1) {
                            if(f_item.isFolder() && f_item.getName().equals(item_folder)) {
                                f_item.getFolder_apps().add(item);
                                findFolder = true;
                                break;
                            }
                        }

                        // No folder with that name exists yet, so a new one with a random 10
                        // character id is appended at the end, holding only this app. A later app
                        // for the same folder then finds it in the loop above.
                        if(findFolder == false){
                            ApplicationConfigItem configItem=new ApplicationConfigItem();
                            configItem.setName(item_folder);
                            configItem.setFolder_apps(new ArrayList<ApplicationConfigItem>());
                            configItem.getFolder_apps().add(item);
                            configItem.setFolder_id(GroupsHelper.randomAlnum(10));
                            appList1.add(configItem);
                        }
                    }else{
                        appList1.add(item);
                    }
                } else {
                    appList1.add(item);
                }
            }
        }
    }

    /**
     * Clears the new-user flag and records the current version code in a single commit.
     */
    public static void markNewUserDone(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        int versionCode = GroupsHelper.getVersionCode(activity);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NEW_USER_KEY, false);
        editor.putInt(LAST_VERSION_CODE_KEY, versionCode);
        editor.commit();
    }

    /**
     * Returns how many milliseconds of sound-off are left, or 0 when it is not active. Example: 2
     * hours begun 30 minutes ago gives a diff of 1,800,000, so the result is 7,200,000 minus that,
     * 5,400,000. A diff that is not strictly between 0 and the full length, for example after the
     * clock was set back, ends sound-off.
     */
    public static long getSoundOffRemainingMillis() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        int hours = cookie.getInt(NOTIFICATION_SOUND_OFF_TIME_KEY, 0);
        long beginTime = cookie.getLong(NOTIFICATION_SOUND_OFF_BEGIN_KEY, 0);
        if (hours == 0 || beginTime == 0) {
            return 0;
        } else {
            long diff = System.currentTimeMillis() - beginTime;
            if (diff < hours * 60 * 60 * 1000 && diff > 0) {
                long leftTime = hours * 60 * 60 * 1000 - diff;
                return leftTime;
            } else {
                // This also overwrites the start time with the current time, because
                // setSoundOffHours always stamps both values.
                setSoundOffHours(0);
                return 0;
            }
        }

    }

    /**
     * Uses the same key rule as isSendMailGuide: when signed in, the user id and the company id
     * joined by "_" go in front of the base key, otherwise the bare key is used. Storing false
     * stops the guide for that account only.
     */
    public static void clearSendMailGuide() {
        SharedPreferences settings = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        String keyName = GUIDE_SENDMAIL_KEY;
        if (UserSession.getCurrentUser() != null && !UserSession.getCompanyId().equals(""))
            keyName = UserSession.getCurrentUser().getId() + "_" + UserSession.getCompanyId() + "_" + keyName;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(keyName, false);
        editor.commit();

    }

    /**
     * Returns "" when saveNotifyStamp has not run since the last clearNotifyStamp.
     */
    public static String getNotifyStamp() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFY_STAMP_NAME, Context.MODE_PRIVATE);
        String jsonValue = cookie.getString(NOTIFY_STAMP_NAME, "");
        return jsonValue;
    }

    /**
     * Path and title are written in one commit, so they are stored together.
     */
    public static void setCommonSound(String title, String path) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(NOTIFICATION_COMMON_SOUND_PATH_KEY, path);
        editor.putString(NOTIFICATION_COMMON_SOUND_TITLE_KEY, title);
        editor.commit();
    }

    /**
     * Index 0 holds the title and index 1 the path; both are "" when nothing was set.
     */
    public static String[] getCommonSound() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        String path = cookie.getString(NOTIFICATION_COMMON_SOUND_PATH_KEY, "");
        String name = cookie.getString(NOTIFICATION_COMMON_SOUND_TITLE_KEY, "");
        String[] data = new String[2];
        data[0] = name;
        data[1] = path;
        return data;
    }

    public static void setJobSound(String title, String path) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(NOTIFICATION_JOB_SOUND_PATH_KEY, path);
        editor.putString(NOTIFICATION_JOB_SOUND_TITLE_KEY, title);
        editor.commit();
    }

    /**
     * Same layout as getCommonSound: title at index 0 and path at index 1.
     */
    public static String[] getJobSound() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        String path = cookie.getString(NOTIFICATION_JOB_SOUND_PATH_KEY, "");
        String name = cookie.getString(NOTIFICATION_JOB_SOUND_TITLE_KEY, "");
        String[] data = new String[2];
        data[0] = name;
        data[1] = path;
        return data;
    }

    public static void setTomatoSound(String title, String path) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(NOTIFICATION_TOMATO_SOUND_PATH_KEY, path);
        editor.putString(NOTIFICATION_TOMATO_SOUND_TITLE_KEY, title);
        editor.commit();
    }

    /**
     * Same layout as getCommonSound: title at index 0 and path at index 1.
     */
    public static String[] getTomatoSound() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        String path = cookie.getString(NOTIFICATION_TOMATO_SOUND_PATH_KEY, "");
        String name = cookie.getString(NOTIFICATION_TOMATO_SOUND_TITLE_KEY, "");
        String[] data = new String[2];
        data[0] = name;
        data[1] = path;
        return data;
    }

    public static void setVibrateEnabled(boolean on) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putBoolean(VIBRATE_KEY, on);
        editor.commit();
    }

    /**
     * Vibrate reads as off until setVibrateEnabled stores true.
     */
    public static boolean isVibrateEnabled() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        return cookie.getBoolean(VIBRATE_KEY, false);
    }

    public static void putMessageMergeCount(String key, int count) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(MESSAGE_MERGE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putInt(key, count);
        editor.commit();
    }

    /**
     * A key that was never set reads as 0.
     */
    public static int getMessageMergeCount(String key) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(MESSAGE_MERGE_NAME, Context.MODE_PRIVATE);
        int count = cookie.getInt(key, 0);
        return count;
    }

    public static void setSoundOffHours(int hours) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFICATION_SETTING_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putInt(NOTIFICATION_SOUND_OFF_TIME_KEY, hours);
        // The start time is stamped even when hours is 0. A 0 value alone marks sound-off as
        // inactive.
        editor.putLong(NOTIFICATION_SOUND_OFF_BEGIN_KEY, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Shares the config file with the string keys; getConfigBoolean reads these values with a
     * default of true.
     */
    public static void putConfigBoolean(String key, boolean value) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean isFirstPublishInfoShown() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(FIRST_PUBLISH_INFO_TAG, Context.MODE_PRIVATE);
        return cookie.getBoolean(FIRST_PUBLISH_INFO_TAG, false);
    }

    /**
     * A missing key reads as true until setUrgentAnnouncementWarning stores a value.
     */
    public static boolean isUrgentAnnouncementWarning() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return cookie.getBoolean(SHOW_ANNOUNCEMENT_URGENT_KEY, true);
    }

    public static void setUrgentAnnouncementWarning(boolean show) {
        SharedPreferences settings = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_ANNOUNCEMENT_URGENT_KEY, show);
        editor.commit();
    }

    /**
     * The key is SHOW_CHILD_TASK with the id appended. For false it stores "" rather than removing
     * the key, and isChildTaskShown treats anything other than "1" as hidden.
     */
    public static void setChildTaskShown(String id, boolean show) {
        if (show) {
            String s = SHOW_CHILD_TASK + id;
            AppSettingsStore.putConfigString(s, "1");
        } else {
            String s = SHOW_CHILD_TASK + id;
            AppSettingsStore.putConfigString(s, "");
        }
    }

    /**
     * A missing key reads as true, unlike getConfigString, which gives "".
     */
    public static boolean getConfigBoolean(String key) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        return cookie.getBoolean(key, true);
    }

    /**
     * Same scheme as setChildTaskShown: "1" for shown and "" for hidden, under the key prefix with
     * the id appended.
     */
    public static void setContactExpireShown(String id, boolean show) {
        if (show) {
            String s = SHOW_CONTACT_EXPIRE_NUM_KEY + id;
            AppSettingsStore.putConfigString(s, "1");
        } else {
            String s = SHOW_CONTACT_EXPIRE_NUM_KEY + id;
            AppSettingsStore.putConfigString(s, "");
        }
    }

    /**
     * Parses a bare JSON array of items. Any exception while parsing gives null, as does a null
     * stored value.
     */
    public static ArrayList<ApplicationConfigItem> getNewAlwaysWebApps() {
        String jsonData = getUserCompanyString(APPLICATION_NEW_ALWAYS_WEB_ID_KEY);
        if (jsonData != null) {
            try {
                return (ArrayList<ApplicationConfigItem>)JSON.parseArray(jsonData, ApplicationConfigItem.class);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    /**
     * Turns null or empty into "", so callers always get a non-null string.
     */
    public static String getNewAlwaysAppId() {
        String jsonValue = AppSettingsStore.getUserCompanyString(APPLICATION_NEW_ALWAYS_ID_KEY);
        if (TextUtils.isEmpty(jsonValue))
            jsonValue = "";
        return jsonValue;
    }

    /**
     * Unlike the child task flag, hiding stores "0". That explicit value stops
     * isFloatPhoneCallView from setting it back to "1".
     */
    public static void setFloatPhoneCallView(String id, boolean show) {
        if (show) {
            String s = SHOW_FLOAT_PHONE_CALL_VIEW + id;
            AppSettingsStore.putConfigString(s, "1");
        } else {
            String s = SHOW_FLOAT_PHONE_CALL_VIEW + id;
            AppSettingsStore.putConfigString(s, "0");
        }

    }

    /**
     * isAppraiseSortDateGuide reads true until this stores false; the other guide setters below
     * follow the same pattern with their own keys.
     */
    public static void setAppraiseSortDateGuide(Activity activity, boolean show) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_GROUP_APPRAISE_SORT_DATE_GUIDE_KEY, show);
        editor.commit();
    }

    public static void setAppraiseSortTypeGuide(Activity activity, boolean show) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_GROUP_APPRAISE_SORT_TYPE_GUIDE_KEY, show);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored, when "" was stored for a null user, or when parsing
     * gives null.
     */
    public static UserProfile getThirdAuthorizeUser() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NEW_THIRD_AUTHORIZE_KEY, Context.MODE_PRIVATE);
        String userDetail = cookie.getString(NEW_THIRD_AUTHORIZE_KEY, "");
        if (userDetail.equals(""))
            return null;

        // 进行解析
        UserProfile user = (UserProfile) GroupApi.parseJson(userDetail, UserProfile.class);
        if (user != null)
            return user;
        return null;
    }

    public static void setHomeGuide(Activity activity, boolean show) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_HOME_GUIDE_KEY, show);
        editor.commit();
    }

    // 用户ID与公司ID组合的存储名，未登录时为空
    private static String getUserCompanyKey() {
        // For example, user id "7" and company id "3" give "7_3", which callers then use as the
        // name of a prefs file.
        if (UserSession.getCurrentUser() != null && !UserSession.getCompanyId().equals(""))
            return UserSession.getCurrentUser().getId() + "_" + UserSession.getCompanyId();
        return "";
    }

    public static void setProjectGuide(Activity activity, boolean show) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_PROJECT_GUIDE_KEY, show);
        editor.commit();
    }

    /**
     * Reads from the prefs file named by getUserCompanyKey. It returns "" both when signed out and
     * when the key is missing, so it never returns null.
     */
    public static String getUserCompanyString(String name) {
        String keyName = getUserCompanyKey();
        if (!keyName.equals("")) {
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
            return cookie.getString(name, "");
        } else {
            return "";
        }
    }

    public static void setTaskSortGuide(Activity activity, boolean show) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_TASK_SORT_GUIDE_KEY, show);
        editor.commit();
    }

    /**
     * The changed config is written back and the shortcuts whose app is gone are dropped from the
     * cached shortcut list.
     */
    public static void addTableApp(ApplicationConfigItem app){
        ApplicationConfigContent applicationConfigContent=GroupDataService.getInstance().getApplicationConfig();
        // Nothing changes when no config is loaded.
        if (applicationConfigContent!=null){
            applicationConfigContent.addTableApp(app);
            GroupDataService.getInstance().setApplicationConfig(applicationConfigContent);
            GroupDataService.getInstance().pruneShortcutList();
        }
    }

    /**
     * Returns "" when nobody is signed in; getUserString and putUserIdString then skip the file.
     */
    private static String getUserId() {
        String keyName = "";
        if (UserSession.getCurrentUser() != null)
            keyName = UserSession.getCurrentUser().getId();
        return keyName;
    }

    /**
     * Hiding stores "0" so that isRecordShown does not turn it back to "1".
     */
    public static void setRecordShown(String id, boolean show) {
        if (show) {
            String s = SHOW_MAIN_PAGE_WORK_RECORD + id;
            AppSettingsStore.putConfigString(s, "1");
        } else {
            String s = SHOW_MAIN_PAGE_WORK_RECORD + id;
            AppSettingsStore.putConfigString(s, "0");
        }
    }

    /**
     * Reads the file named by the user id only. Values stored with putUserCompanyString live in a
     * different file.
     */
    public static String getUserString(String name) {
        String keyName = getUserId();
        if (!keyName.equals("")) {
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
            return cookie.getString(name, "");
        } else {
            return "";
        }
    }

    /**
     * A null value removes the key instead of storing it. With no user and company signed in, the
     * call does nothing.
     */
    public static void putUserCompanyString(String name, String value) {
        String keyName = getUserCompanyKey();
        if (!keyName.equals("")) {
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cookie.edit();
            if (value == null) {
                editor.remove(name);
            } else {
                editor.putString(name, value);
            }
            editor.commit();
        }
    }

    /**
     * Clears the whole stamp file, so getNotifyStamp returns "" afterwards.
     */
    public static void clearNotifyStamp() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFY_STAMP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A widget with no stored value reads as "CONFIG_DOING_TASK".
     */
    public static String getWidgetConfig(int appWidgetId) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(WIDGET_CONFIG_NAME, Context.MODE_PRIVATE);
        String data = cookie.getString(String.valueOf(appWidgetId), "CONFIG_DOING_TASK");
        return data;
    }

    /**
     * Same as putUserCompanyString, but the file is named by the user id alone, so these values
     * are shared by all of that user's companies.
     */
    public static void putUserIdString(String name, String value) {
        String keyName = getUserId();
        if (!keyName.equals("")) {
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cookie.edit();
            if (value == null) {
                editor.remove(name);
            } else {
                editor.putString(name, value);
            }
            editor.commit();
        }
    }

    /**
     * Removes every stored count, not just one key; removeMessageMerge removes a single key.
     */
    public static void clearMessageMerge() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(MESSAGE_MERGE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Defaults to false, so a flag that was never set reads as not the first login.
     */
    public static boolean isFirstLogin(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(FIRST_LOGIN_KEY, false);
    }

    public static void putWidgetConfig(int appWidgetId, String value) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(WIDGET_CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(String.valueOf(appWidgetId), value);
        editor.commit();
    }

    /**
     * Clears the whole file, which also removes any saved profile.
     */
    public static void clearThirdAuthorize() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NEW_THIRD_AUTHORIZE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * True for a new user. While versionCheckEnabled is false the version comparison is skipped,
     * so only the new-user flag counts. With the check on, a stored 40 and a current 41 give true.
     */
    public static boolean isNewUserOrNewVersion(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        boolean isNewUser = settings.getBoolean(NEW_USER_KEY, true);
        int versionCode = settings.getInt(LAST_VERSION_CODE_KEY, 0);
        int currentVersion = GroupsHelper.getVersionCode(activity);
        return isNewUser || (versionCheckEnabled && versionCode != currentVersion);
    }

    /**
     * Turns on the version part of isNewUserOrNewVersion; while it is false, version changes are
     * not reported there.
     */
    private static boolean versionCheckEnabled = false;

    /**
     * Wipes every value in the current user and company file, including the saved app order,
     * config and "常用" picks. Does nothing when signed out.
     */
    public static void clearUserPrefs() {
        String userName = getUserCompanyKey();
        if (!userName.equals("")) {
            SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(userName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cookie.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Only "1" reads as shown; "" and a missing key both read as hidden.
     */
    public static boolean isChildTaskShown(String id) {
        return getConfigString(SHOW_CHILD_TASK + id).equals("1");
    }

    /**
     * Null and "0" give false; any other string, including "", gives true.
     */
    public static boolean stringToBoolean(String value) {
        if (value == null)
            return false;
        return !value.equals("0");
    }

    public static boolean isContactExpireShown(String id) {
        return getConfigString(SHOW_CONTACT_EXPIRE_NUM_KEY + id).equals("1");
    }

    /**
     * Pads hour and minute to two digits, so 9 and 5 give "09:05"; values of 10 or more are
     * appended as they are.
     */
    public static String formatTime(int hour, int minute) {
        StringBuilder builder = new StringBuilder();
        if (hour < 10)
            builder.append("0");
        builder.append(hour);
        builder.append(":");
        if (minute < 10)
            builder.append("0");
        builder.append(minute);
        return builder.toString();
    }

    // 未设置时默认显示
    public static boolean isFloatPhoneCallView(String id) {
        String s = SHOW_FLOAT_PHONE_CALL_VIEW + id;
        // The first read stores "1", so later reads see an explicit value that
        // setFloatPhoneCallView can change to "0".
        if (getConfigString(s).equals(""))
            AppSettingsStore.putConfigString(s, "1");
        return getConfigString(s).equals("1");
    }

    public static void removeMessageMerge(String key) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(MESSAGE_MERGE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Defaults to true, so the guide shows until setAppraiseSortDateGuide stores false.
     */
    public static boolean isAppraiseSortDateGuide(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_GROUP_APPRAISE_SORT_DATE_GUIDE_KEY, true);
    }

    // 默认应用（除去已删除的）加上服务端配置的各类应用
    public static ArrayList<ApplicationConfigItem> getAllApps() {
        ArrayList<ApplicationConfigItem> allApps = new ArrayList<ApplicationConfigItem>();
        ArrayList<ApplicationConfigItem> defaultApps = new ArrayList<ApplicationConfigItem>();
        for (int i = 0; i < DEFAULT_APPLICATION_ITEMS.length; i++)
            defaultApps.add(DEFAULT_APPLICATION_ITEMS[i]);

        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        // Leaves out built-in apps that the config lists as deleted, then appends the web, table
        // and both workflow lists in that order. Without a config, all 17 built-ins come back.
        if (applicationConfigContent != null && applicationConfigContent.getData() != null) {
            for (ApplicationConfigItem item : defaultApps) {
                if (applicationConfigContent.getDeleteApp(item.getName()) == null)
                    allApps.add(item);
            }
            allApps.addAll(applicationConfigContent.getData().getWeb_app_list());
            allApps.addAll(applicationConfigContent.getData().getTable_app_list());
            allApps.addAll(applicationConfigContent.getData().getIflow_list());
            allApps.addAll(applicationConfigContent.getData().getIflow2_list());
        } else {
            allApps.addAll(defaultApps);
        }
        return allApps;
    }

    public static boolean isAppraiseSortTypeGuide(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_GROUP_APPRAISE_SORT_TYPE_GUIDE_KEY, true);
    }

    public static ArrayList<ApplicationConfigItem> getShortcutList() {
        ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        // With a non-empty shortcut list in the config, it returns that list without null entries
        // and without any item named "发消息".
        if (applicationConfigContent != null && applicationConfigContent.getData() != null
                && applicationConfigContent.getData().getShortcut_list() != null
                && !applicationConfigContent.getData().getShortcut_list().isEmpty()) {
            ArrayList<ApplicationConfigItem> shortcuts = new ArrayList<ApplicationConfigItem>();
            shortcuts.addAll(applicationConfigContent.getData().getShortcut_list());
            for (ApplicationConfigItem item : shortcuts) {
                if (item != null && !item.getName().equals("发消息"))
                    items.add(item);
            }
        } else {
            UserProfile user = UserSession.getCurrentUser();
            // The default list depends on hasCrmPermission for the current user: 8 items with it
            // and 6 without, with the shared items in a different order.
            if (GroupDataService.getInstance().hasCrmPermission(user.getId())) {
                items.add(new ApplicationConfigItem("新客户"));
                items.add(new ApplicationConfigItem("签到"));
                items.add(new ApplicationConfigItem("新任务"));
                items.add(new ApplicationConfigItem("新工作记录"));
                items.add(new ApplicationConfigItem("新销售机会"));
                items.add(new ApplicationConfigItem("新公告"));
                items.add(new ApplicationConfigItem("新申请"));
                items.add(new ApplicationConfigItem("打考勤"));
            } else {
                items.add(new ApplicationConfigItem("新任务"));
                items.add(new ApplicationConfigItem("新工作记录"));
                items.add(new ApplicationConfigItem("签到"));
                items.add(new ApplicationConfigItem("新公告"));
                items.add(new ApplicationConfigItem("新申请"));
                items.add(new ApplicationConfigItem("打考勤"));
            }
        }
        return items;
    }

    public static boolean isHomeGuide(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_HOME_GUIDE_KEY, true);
    }

    // 从assets中的app_order.json读取应用排序配置并缓存
    private static AppOrderConfigContent.AppOrderAndTypeContent getAppOrderConfig() {
        // After the first successful load the cached result comes back without reading the asset
        // again.
        if (cachedAppOrder != null)
            return cachedAppOrder;

        AssetManager assets = IKanApplication.appContext.getAssets();
        // Any failure while opening or parsing the asset is printed, and the method returns
        // whatever is cached, which may be null.
        try {
            AppOrderConfigContent result = (AppOrderConfigContent) GroupApi.parseJson(
                    GroupsHelper.readStreamToString(assets.open("app_order.json")), AppOrderConfigContent.class);
            if (result != null && result.getData() != null)
                cachedAppOrder = result.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cachedAppOrder;
    }

    /**
     * Defaults to true, so the guide shows until clearSendMailGuide stores false under the same
     * key.
     */
    public static boolean isSendMailGuide() {
        SharedPreferences settings = IKanApplication.appContext.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        String keyName = GUIDE_SENDMAIL_KEY;
        if (UserSession.getCurrentUser() != null && !UserSession.getCompanyId().equals(""))
            keyName = UserSession.getCurrentUser().getId() + "_" + UserSession.getCompanyId() + "_" + keyName;
        return settings.getBoolean(keyName, true);
    }

    /**
     * Puts the app list config stored for the signed-in user and company back into use, e.g.
     * after the user changed.
     */
    public static void refresh() {
        ApplicationConfigContent config = loadAppConfig();
        // A null parse result leaves the config that is currently loaded in place.
        if (config != null)
            GroupDataService.getInstance().setApplicationConfig(config);
    }

    /**
     * Reads the JSON that saveAppConfig stored for the signed-in user and company.
     */
    public static ApplicationConfigContent loadAppConfig() {
        String jsonValue = getUserCompanyString(APPLICATION_CONFIG_KEY);
        if (jsonValue == null)
            return null;
        return (ApplicationConfigContent) GroupApi.parseJson(jsonValue, ApplicationConfigContent.class);
    }

    /**
     * True when the running version code is greater than the one saveVersionCode stored. With
     * nothing stored, the default 0 makes any positive version code count as new.
     */
    public static boolean isNewFunctionVersion(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        int versionCode = settings.getInt(SHOW_NEW_FUNCTION_VERSION_KEY, 0);
        return GroupsHelper.getVersionCode(activity) > versionCode;
    }

    // 本地排序为空时使用默认排序，再过滤无效应用并补齐新应用
    public static ArrayList<ApplicationConfigItem> getAppOrderList() {
        // Returns null when nobody is signed in, and buildAppGroups handles that case.
        UserProfile user = UserSession.getCurrentUser();
        LocalApplicationOrder localOrder = null;
        if (user == null)
            return null;

        String jsonValue = getUserCompanyString(APPLICATION_ORDER_KEY);
        if (jsonValue != null)
            localOrder = (LocalApplicationOrder) GroupApi.parseJson(jsonValue, LocalApplicationOrder.class);

        ArrayList<ApplicationConfigItem> orderList = new ArrayList<ApplicationConfigItem>();
        new ArrayList<ApplicationConfigItem>();
        ArrayList<ApplicationConfigItem> allApps = getAllApps();
        if (localOrder != null && localOrder.getData() != null) {
            orderList.addAll(localOrder.getData());
        } else {
            // The default order is handed to GroupDataService.updateAppOrder before filtering.
            // Folder objects in it are shared with the list that filterValidApps returns.
            orderList.addAll(buildDefaultAppOrder());
            GroupDataService.getInstance().updateAppOrder(orderList);
        }
        // Filtering comes first, so each saved entry is replaced by the matching live app. Merging
        // then appends the apps in allApps that are not in the saved order. Example: a saved [文件,
        // X], where X is no longer in allApps, becomes [文件] followed by every other app not yet
        // matched.
        ArrayList<ApplicationConfigItem> validList = filterValidApps(orderList, allApps);
        mergeAppLists(validList, allApps);
        return validList;
    }

    public static boolean isProjectGuide(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_PROJECT_GUIDE_KEY, true);
    }

    /**
     * Returns "" for a missing key.
     */
    public static String getConfigString(String key) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        return cookie.getString(key, "");
    }

    public static boolean isTaskSortGuide(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(USER_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_TASK_SORT_GUIDE_KEY, true);
    }

    // 按公司团队类型生成默认排序，没有时使用内置的默认文件夹
    private static ArrayList<ApplicationConfigItem> buildDefaultAppOrder() {
        ArrayList<ApplicationConfigItem> appList = new ArrayList<ApplicationConfigItem>();
        UserProfile user = UserSession.getCurrentUser();
        // Uses the team type list from the company's config_init only when it is present and
        // non-empty.
        if (user != null && user.getCom_info() != null && user.getCom_info().getConfig_init() != null
                && user.getCom_info().getConfig_init().getTeam() != null
                && !user.getCom_info().getConfig_init().getTeam().isEmpty()) {
            appList.addAll(buildTeamAppOrder(user.getCom_info().getConfig_init().getTeam()));
        }

        // This fallback runs when no team type gave any item. A name missing from the built-in
        // array, such as "拜访演示", gives a null child that filterValidApps drops. The "帮助" folder
        // starts empty, so filterValidApps removes it as well.
        if (appList.isEmpty()) {
            appList.add(findDefaultApp("文件"));
            appList.add(findDefaultApp("邮箱"));

            ApplicationConfigItem workFolder = new ApplicationConfigItem("工作协同");
            workFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
            workFolder.getFolder_apps().add(findDefaultApp("任务"));
            workFolder.getFolder_apps().add(findDefaultApp("项目"));
            workFolder.getFolder_apps().add(findDefaultApp("日报"));
            workFolder.getFolder_apps().add(findDefaultApp("工作计划"));
            workFolder.getFolder_apps().add(findDefaultApp("日历"));
            workFolder.getFolder_apps().add(findDefaultApp("工作记录"));
            workFolder.getFolder_apps().add(findDefaultApp("执行力"));
            workFolder.getFolder_apps().add(findDefaultApp("工作板"));
            workFolder.setFolder_id(GroupsHelper.randomAlnum(10));
            appList.add(workFolder);

            ApplicationConfigItem crmFolder = new ApplicationConfigItem("CRM");
            crmFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
            crmFolder.getFolder_apps().add(findDefaultApp("客户"));
            crmFolder.getFolder_apps().add(findDefaultApp("销售团队"));
            crmFolder.getFolder_apps().add(findDefaultApp("销售机会"));
            crmFolder.getFolder_apps().add(findDefaultApp("销售目标"));
            crmFolder.getFolder_apps().add(findDefaultApp("拜访演示"));
            crmFolder.setFolder_id(GroupsHelper.randomAlnum(10));
            appList.add(crmFolder);

            ApplicationConfigItem officeFolder = new ApplicationConfigItem("办公流程");
            officeFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
            officeFolder.getFolder_apps().add(findDefaultApp("公告"));
            officeFolder.getFolder_apps().add(findDefaultApp("考勤"));
            officeFolder.getFolder_apps().add(findDefaultApp("申请"));
            officeFolder.setFolder_id(GroupsHelper.randomAlnum(10));
            appList.add(officeFolder);

            ApplicationConfigItem helpFolder = new ApplicationConfigItem("帮助");
            helpFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
            helpFolder.setFolder_id(GroupsHelper.randomAlnum(10));
            appList.add(helpFolder);
        }
        return appList;
    }

    // 未设置时默认显示
    public static boolean isRecordShown(String id) {
        String s = SHOW_MAIN_PAGE_WORK_RECORD + id;
        // Same first-read default as isFloatPhoneCallView: an unset flag is stored as "1" and read
        // back as shown.
        if (getConfigString(s).equals(""))
            AppSettingsStore.putConfigString(s, "1");
        return getConfigString(s).equals("1");
    }

    // 公司类型取对应的排序，功能类型取基础排序加各功能排序，剩余的默认应用放入"更多"
    private static ArrayList<ApplicationConfigItem> buildTeamAppOrder(ArrayList<String> teamTypes) {
        AppOrderConfigContent.AppOrderAndTypeContent orderConfig = getAppOrderConfig();
        ArrayList<ApplicationConfigItem> appList = new ArrayList<ApplicationConfigItem>();
        // Only the first team type decides the branch. A company type uses just the matching type
        // entry. A function type uses the "3-base" entry first, then the entry for each team type
        // in list order, and keeps any duplicates.
        if (orderConfig.getCompany_type_list().contains(teamTypes.get(0))) {
            for (AppOrderTypeContent orderType : orderConfig.getType_list()) {
                if (orderType.getType().equals(teamTypes.get(0))) {
                    appList.addAll(expandOrderType(orderType));
                    break;
                }
            }
        } else if (orderConfig.getFunction_type_list().contains(teamTypes.get(0))) {
            for (AppOrderTypeContent orderType : orderConfig.getType_list()) {
                if (orderType.getType().equals("3-base"))
                    appList.addAll(expandOrderType(orderType));
            }
            for (String teamType : teamTypes) {
                for (AppOrderTypeContent orderType : orderConfig.getType_list()) {
                    if (orderType.getType().equals(teamType))
                        appList.addAll(expandOrderType(orderType));
                }
            }
        }

        // Built-in apps that neither branch placed go into a trailing "更多" folder. When the first
        // team type is in neither list, all 17 go there.
        ArrayList<ApplicationConfigItem> missingApps = filterMissingDefaults(appList);
        if (!missingApps.isEmpty()) {
            ApplicationConfigItem moreFolder = new ApplicationConfigItem("更多");
            moreFolder.setFolder_apps(missingApps);
            moreFolder.setFolder_id(GroupsHelper.randomAlnum(10));
            appList.add(moreFolder);
        }
        return appList;
    }

    // 用可用应用替换排序中的应用，去掉找不到的应用和空文件夹
    private static ArrayList<ApplicationConfigItem> filterValidApps(ArrayList<ApplicationConfigItem> orderList,
                                                                    ArrayList<ApplicationConfigItem> allApps) {
        ArrayList<ApplicationConfigItem> validList = new ArrayList<ApplicationConfigItem>();
        for (ApplicationConfigItem item : orderList) {
            // matched starts as null for each entry, so a folder whose children all fail to match
            // is dropped through item = matched.
            ApplicationConfigItem matched = null;
            if (item == null)
                continue;
            if (!item.isFolder()) {
                Iterator<ApplicationConfigItem> iterator = allApps.iterator();
                while (iterator.hasNext()) {
                    // The order entry is passed as item1, so its type picks the matching rule, and
                    // the live app from allApps replaces it.
                    matched = matchApp(item, iterator.next());
                    if (matched != null)
                        break;
                }
                item = matched;
            } else {
                // Recurses into the folder. A non-empty result replaces the children of the same
                // folder object, which keeps its name and folder id.
                ArrayList<ApplicationConfigItem> children = filterValidApps(item.getFolder_apps(), allApps);
                if (!children.isEmpty()) {
                    item.setFolder_apps(children);
                } else {
                    item = matched;
                }
            }
            if (item != null)
                validList.add(item);
        }
        return validList;
    }

    /**
     * Returns null when no config is loaded; the lookup by id is done by ApplicationConfigContent.
     */
    public static ApplicationConfigItem findTableAppById(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getTableAppById(app_id);
        return null;
    }

    public static void removeTableApp(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        // Write-back and shortcut pruning happen only when an app was actually removed.
        if (applicationConfigContent != null && applicationConfigContent.removeTableAppById(app_id)) {
            GroupDataService.getInstance().setApplicationConfig(applicationConfigContent);
            GroupDataService.getInstance().pruneShortcutList();
        }
    }

    /**
     * Same as findTableAppById, but the config looks the app up by its show id.
     */
    public static ApplicationConfigItem findTableAppByShowId(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getTableAppByShowId(app_id);
        return null;
    }

    /**
     * Removes the entry, so getWidgetConfig falls back to its default for that widget id.
     */
    public static void removeWidgetConfig(int appWidgetId) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(WIDGET_CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.remove(String.valueOf(appWidgetId));
        editor.commit();
    }

    /**
     * Like getIflowExcelApps, but over the table app list.
     */
    public static ArrayList<ApplicationConfigItem> getTableExcelApps() {
        ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null && applicationConfigContent.getData().getTable_app_list() != null) {
            for (ApplicationConfigItem configItem : applicationConfigContent.getData().getTable_app_list()) {
                if (configItem.getExcel_app() != null) {
                    items.add(configItem);
                }
            }
        }
        return items;
    }

    /**
     * Ends sound-off by storing 0 hours; the begin stamp is also set to now.
     */
    public static void resetSoundOff() {
        setSoundOffHours(0);
    }

    /**
     * Returns null when no config is loaded; otherwise the config finds the hybrid app by module.
     */
    public static ApplicationConfigItem findHybridAppByModule(String module) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getHybridAppByModule(module);
        return null;
    }

    /**
     * Saved in the LocalApplicationOrder shape that loadNewAlwaysApps parses back.
     */
    public static void saveNewAlwaysApps(ArrayList<ApplicationConfigItem> items) {
        LocalApplicationOrder localApplicationOrder = new LocalApplicationOrder();
        localApplicationOrder.setData(items);

        putUserCompanyString(APPLICATION_NEW_ALWAYS_KEY, JSON.toJSONString(localApplicationOrder));
    }

    /**
     * Keeps the web apps that have a non-null app id and a non-empty module.
     */
    public static ArrayList<ApplicationConfigItem> getWebModuleApps() {
        ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null && applicationConfigContent.getData().getWeb_app_list() != null) {
            for (ApplicationConfigItem configItem : applicationConfigContent.getData().getWeb_app_list()) {
                if (configItem.getApp_id() != null && !TextUtils.isEmpty(configItem.getModule())) {
                    items.add(configItem);
                }
            }
        }
        return items;
    }

    /**
     * Stores the current time string from GroupsHelper.getCurrentDateTime under the single key,
     * replacing any earlier stamp.
     */
    public static void saveNotifyStamp() {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NOTIFY_STAMP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        editor.putString(NOTIFY_STAMP_NAME, GroupsHelper.getCurrentDateTime());
        editor.commit();
    }

    /**
     * Returns null when no config is loaded; the second workflow list is searched by id.
     */
    public static ApplicationConfigItem findIflow2AppById(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getIflow2AppById(app_id);
        return null;
    }

    /**
     * Passing null removes the stored id, and getNewAlwaysAppId then returns "".
     */
    public static void saveNewAlwaysAppId(String appId) {
        putUserCompanyString(APPLICATION_NEW_ALWAYS_ID_KEY, appId);
    }

    /**
     * Returns null when no config is loaded; the second workflow list is searched by show id.
     */
    public static ApplicationConfigItem findIflow2AppByShowId(String app_id) {
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null)
            return applicationConfigContent.getIflow2AppByShowId(app_id);
        return null;
    }

    /**
     * Saved as a bare array, the shape that getNewAlwaysWebApps parses with JSON.parseArray.
     */
    public static void saveNewAlwaysWebApps(ArrayList<ApplicationConfigItem> items) {
        putUserCompanyString(APPLICATION_NEW_ALWAYS_WEB_ID_KEY, JSON.toJSONString(items));
    }

    /**
     * Keeps the items of the second workflow list that have a non-null app id; an empty list comes
     * back when there is no config or no list.
     */
    public static ArrayList<ApplicationConfigItem> getIflow2Apps() {
        ArrayList<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
        ApplicationConfigContent applicationConfigContent = GroupDataService.getInstance().getApplicationConfig();
        if (applicationConfigContent != null && applicationConfigContent.getData().getIflow2_list() != null) {
            for (ApplicationConfigItem configItem : applicationConfigContent.getData().getIflow2_list()) {
                if (configItem.getApp_id() != null) {
                    items.add(configItem);
                }
            }
        }
        return items;
    }

    /**
     * A null user is stored as "", which getThirdAuthorizeUser reads as "no user". Profiles are
     * serialized through EmptyValueFilter.
     */
    public static void saveThirdAuthorizeUser(UserProfile user) {
        SharedPreferences cookie = IKanApplication.appContext.getSharedPreferences(NEW_THIRD_AUTHORIZE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookie.edit();
        if (user == null) {
            editor.putString(NEW_THIRD_AUTHORIZE_KEY, "");
        } else {
            editor.putString(NEW_THIRD_AUTHORIZE_KEY,
                    JSON.toJSONString(user, new GroupsHelper.EmptyValueFilter(), new SerializerFeature[0]));
        }
        editor.commit();
    }

}
