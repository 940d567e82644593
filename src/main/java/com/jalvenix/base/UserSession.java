/*
 * Holds the signed-in user in a static field and keeps it as JSON in the "current" preference
 * file, so a later process can restore it. setCurrentUser is the switch point. A non-null user is
 * saved, the data service is switched to that user, and the push connection is opened. null clears
 * caches, notifications, widgets and cookies, then logs out. The small mutators change currentUser
 * in place and save it again, and the getters return "" instead of null when nobody is signed in.
 * The same file also stores a hashed no-money marker and a quit flag.
 */
package com.jalvenix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.content.CrmModuleContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.SuperToast;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.AlarmService;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.widget.WidgetBaseProvider;
import com.valmedor.www.IKanApplication;
import com.solmevia.utility.CryptoUtil;

import java.util.ArrayList;

public class UserSession
{
	/**
	 * saveNoMoney hashes this prefix joined with the end time, so only that hash is stored, never
	 * the bare end time.
	 */
	public static final String ENCRYPT_PREFIX = "dreamix#";
	
	/**
	 * A single preference file holds the user JSON, the no-money hash and the QUIT flag.
	 */
	private static final String PREFS_NAME = "current";
	private static final String USER_INFO_PREF_KEY = "USER_INFO_KEY"; // 当前用户信息 (JSON)
	private static final String NO_MONEY_PREF_KEY = "NO_MONEY_KEY"; // 余额不足标记
	
	// 当前用户
	private static UserProfile currentUser;
	/**
	 * Kept in memory only; saving, restoring and logout never touch it.
	 */
	private static UserProfile tempUser;
	
	/**
	 * The comparison is by reference. Passing the object that is already current does nothing, so
	 * a changed user needs saveCurrentUser, not this call, to be stored. Passing null while
	 * already null also does nothing.
	 */
	public static void setCurrentUser(UserProfile user, boolean isFromAlarmService)
	{
		if (user != UserSession.currentUser)
		{
			if (user == null)
			{
				// 当前用户置空
				UserSession.currentUser = user;
				// 清除会话数据
				// 清除通知栏
				// 关闭推送的长连接
				clearAllSessionData();
				// Runs after clearAllSessionData, so the stored user JSON is blanked only after
				// the per-user caches and prefs are gone.
				logout();
			}
			else
			{
				// Must be assigned before restoreCompanySession and onUserLoggedIn, because both
				// read currentUser.
				UserSession.currentUser = user;

				// restoreCompanySession dereferences com_info. Users without a company instead
				// get switchLogin with a null company inside onUserLoggedIn, so each login calls
				// switchLogin once.
				if (user.getCom_info() != null)
				{
					restoreCompanySession();
				}
				// 切换当前用户
				// 重新推送的长连接
				onUserLoggedIn(isFromAlarmService);
			}
		}
	}
	
	
	public static UserProfile getCurrentUser()
	{
		return currentUser;
	}
	
	public static void setTempUser(UserProfile user)
	{
		tempUser = user;
	}
	
	public static void setCrmModule(CrmModuleContent content)
	{
		if (currentUser != null && currentUser.getCom_info() != null)
		{
			currentUser.getCom_info().setModule_crm(content);
			saveCurrentUser(IKanApplication.appContext);
		}	
	}
	
	public static void setTuiguangLink(String link)
	{
		if (currentUser != null)
		{
			currentUser.setTuiguang_link(link);
			saveCurrentUser(IKanApplication.appContext);
		}
	}
	
	/**
	 * Replaces the whole list with this one number, creating the list if it is missing, then
	 * saves.
	 */
	public static void setPhone(String phone)
	{
		if (currentUser != null)
		{
			if (currentUser.getPhones() == null)
			{
				ArrayList<String> initPhones = new ArrayList<String>();
				currentUser.setPhones(initPhones);
			}
			
			currentUser.getPhones().clear();
			currentUser.getPhones().add(phone);
			saveCurrentUser(IKanApplication.appContext);
		}	
	}
	
	public static void removePhone(String phone)
	{
		if (currentUser != null)
		{
			if (currentUser.getPhones() != null)
			{
				// Only the first equal entry is removed. The break also matters because changing
				// the list and then continuing the for-each loop would throw
				// ConcurrentModificationException.
				for (String phoneNum : currentUser.getPhones())
				{
					if (phoneNum.equals(phone))
					{
						currentUser.getPhones().remove(phoneNum);
						saveCurrentUser(IKanApplication.appContext);
						break;
					}
				}	
			}
		}	
	}
	
	public static void setEmailCheck(String email, boolean checked)
	{
		if (currentUser != null)
		{
			if (currentUser.getEmails_check() == null)
			{
				ArrayList<UserProfile.EmailCheck> initEmail_checks = new ArrayList<UserProfile.EmailCheck>();
				currentUser.setEmails_check(initEmail_checks);
			}
			
			// 只保留一个邮箱绑定信息
			currentUser.getEmails_check().clear();
			
			UserProfile.EmailCheck newEmailCheck = new UserProfile.EmailCheck();
			newEmailCheck.setEmail(email);
			// The flag is stored as the string "1" or "0", not a boolean.
			if (checked)
			{
				newEmailCheck.setChecked("1");
			}
			else
			{
				newEmailCheck.setChecked("0");
			}
			
			currentUser.getEmails_check().add(newEmailCheck);
			saveCurrentUser(IKanApplication.appContext);
		}	
	}
	
	public static void removeEmailCheck(String email)
	{
		if (currentUser != null)
		{
			if (currentUser.getEmails_check() != null)
			{
				for (UserProfile.EmailCheck emailCheck : currentUser.getEmails_check())
				{
					if (emailCheck.getEmail().equals(email))
					{
						currentUser.getEmails_check().remove(emailCheck);
						saveCurrentUser(IKanApplication.appContext);
						break;
					}
				}	
			}
		}	
	}
	
	public static void addTomato()
	{
		if (currentUser != null)
		{
			
			// The counts are kept as strings. Missing or unparsable values count as 0, so null
			// becomes "1" and "7" becomes "8".
			int currentTomatoTotal = GroupsHelper.parseIntOr(UserSession.currentUser.getTomato_total(), 0);
			int currentTomatoToday = GroupsHelper.parseIntOr(UserSession.currentUser.getTomato_today(), 0);
			currentTomatoTotal ++;
			currentTomatoToday ++;
			currentUser.setTomato_today("" + currentTomatoToday);
			currentUser.setTomato_total("" + currentTomatoTotal);
			saveCurrentUser(IKanApplication.appContext);
		}	
	}
	
	/**
	 * Sets currentUser directly and skips the login and logout hooks in setCurrentUser. commit
	 * writes synchronously before returning.
	 */
	public static void saveUser(UserProfile u, Context ctx)
	{
		UserSession.currentUser = u;
		
		String info = "";
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		if (u == null)
		{
			// For a null user an empty string is stored, which hasStoredUser and loadUserFromPrefs
			// read as no user.
			editor.putString(USER_INFO_PREF_KEY, info);
		}
		else
		{
			info = JSON.toJSONString(u, new GroupsHelper.EmptyValueFilter(), new SerializerFeature[0]);
			editor.putString(USER_INFO_PREF_KEY, info);
		}
		
		editor.commit();
	}
	
	public static UserProfile loadUserFromPrefs(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String content = pref.getString(USER_INFO_PREF_KEY, "");
		
		if (content.equals(""))
		{
			return null;
		}
		else
		{
			UserProfile u = (UserProfile) GroupApi.parseJson(content, UserProfile.class);
			// A parse failure or an empty id is treated like no stored user.
			if (u == null || u.getId().equals(""))
			{
				return null;
			}
			
			return u;
		}
	}
	
	/**
	 * Checks only that the string is non-empty, without parsing it. restoreSession can therefore
	 * see a stored user that loadUserFromPrefs then rejects.
	 */
	public static boolean hasStoredUser(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String u =  pref.getString(USER_INFO_PREF_KEY, "");
		return !u.equals("");
	}
	
	public static void saveCurrentUser(Context ctx)
	{
		UserProfile u = getCurrentUser();
		// Users without an id are never written, so in-place edits cannot replace a stored record
		// with one that has no id.
		if (u == null || u.getId().equals(""))
		{
			return;
		}
		else
		{
			saveUser(u, ctx);
		}
	}
	
	/**
	 * Returns true when a user is in memory or can be loaded. If a user is already in memory, it
	 * is kept and not reloaded from prefs. With nothing stored, setCurrentUser(null) clears
	 * everything only if a user was current.
	 */
	public static boolean restoreSession(Context ctx)
	{
		boolean isLogin = false;
		
		if (!UserSession.hasStoredUser(ctx))
		{
			setCurrentUser(null, false);
			isLogin = false;
			Log.d("devlog", "LoginFormDataBase null");
		}
		else
		{
			UserProfile user = getCurrentUser();
			if (user == null)
			{
				Log.i("TcpClient", "LoginFormDataBase setuser");
				user = UserSession.loadUserFromPrefs(ctx);
				
				boolean isFromAlarmService = false;
				// The alarm service passes itself as the context, and that choice decides which
				// context onUserLoggedIn connects the call service with.
				if (ctx != null && ctx instanceof AlarmService)
				{
					isFromAlarmService = true;
				}
				setCurrentUser(user, isFromAlarmService);
			}
			// If loading failed, setCurrentUser received null above, and this returns false.
			isLogin = user != null;
		}
        
		return isLogin;
	}
	
	public static void saveNoMoney(String endtime)
	{
		Context ctx = IKanApplication.appContext;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
			
		String value = UserSession.ENCRYPT_PREFIX + endtime;
		editor.putString(NO_MONEY_PREF_KEY, CryptoUtil.hash(value));

		editor.commit();
	}
	
	/**
	 * Returns the stored hash, or "" when none was saved or clearNoMoney ran.
	 */
	public static String getNoMoney()
	{
		Context ctx = IKanApplication.appContext;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String content = pref.getString(NO_MONEY_PREF_KEY, "");
		
		return content;
	}
	
	public static void clearNoMoney()
	{
		Context ctx = IKanApplication.appContext;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
			
		editor.putString(NO_MONEY_PREF_KEY, "");

		editor.commit();
	}
	public static void clearUserInfo(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
			
		editor.putString(USER_INFO_PREF_KEY, "");

		editor.commit();
	}
	
	/**
	 * Clears only stored state and the call connection. currentUser itself is reset by
	 * setCurrentUser(null) before this runs.
	 */
	public static void logout()
	{
		AppSettingsStore.putConfigString("RELOGIN_NEED_KEY", "0");
		UserSession.clearUserInfo(IKanApplication.appContext);
		GroupDataService.getInstance().setCurrentGroup(null);
		
		YunTongXunManager.getInstance().logout();
	}

	public static String getCompanyId()
	{
		String result = "";
		if (currentUser != null && currentUser.getCom_info() != null)
		{
			result = currentUser.getCom_info().getId();
		}
		
		return result;
	}
	
	public static String getCrmGroupId()
	{
		String result = "";
		if (currentUser != null && currentUser.getCom_info() != null && currentUser.getCom_info().getModule_crm() != null)
		{
			result = currentUser.getCom_info().getModule_crm().getGroup_id();
		}
		
		return result;
	}
	
	public static String getUserId()
	{
		String result = "";
		if (currentUser != null)
		{
			result = currentUser.getId();
		}
		
		return result;
	}
	
	public static String getToken()
	{
		String result = "";
		if (currentUser != null)
		{
			result = currentUser.getToken();
		}
		
		return result;
	}
	
	/**
	 * The push id this device is registered under; "" before it is registered.
	 */
	public static String getDeviceId()
	{
		return GroupDataService.getInstance().getDeviceId();
	}

	public static boolean isDeviceRegistered()
	{
		return !getDeviceId().equals("");
	}
	
	public static String getJwt()
	{
		String sJwt = "";
		
		if (currentUser != null && !currentUser.getJwt().equals(""))
		{
			sJwt = currentUser.getJwt();
		}
		
		return sJwt;
	}
	
	/**
	 * Example: user "12" in company "5" gives "12_5_". Without a company it gives "12__", and
	 * without a user it gives "".
	 */
	public static final String getUserCacheKey()
	{
		String key = "";
		if (currentUser != null)
		{
			key = currentUser.getId() + "_" + getCompanyId() + "_";
		}
		
		return key;
	}
	
	public static UserProfile getTempUser()
	{
		return tempUser;
	}
	
	public static String getTuiguangLink()
	{
		String result = "";
		if (currentUser != null)
		{
			result = currentUser.getTuiguang_link();
		}
		
		return result;
	}
	
	public static void saveTheme(String themeName)
	{
		AppSettingsStore.putUserIdString("THEME_KEY1", themeName);
	}
	
	/**
	 * Falls back to a built-in default theme name when none was saved or the saved value is empty.
	 */
	public static String getTheme()
	{
		String themeName = AppSettingsStore.getUserString("THEME_KEY1");
		if (themeName == null || themeName.equals(""))
		{
			themeName = "\u65b0\u6625";
		}
		
		return themeName;
	}
	
	/**
	 * Assumes a current user is set. The result is true unless the company's ext_config has
	 * disable_trans equal to "1"; a missing company or config also gives true.
	 */
	public static boolean isTransEnabled()
	{
		return (currentUser.getCom_info() == null || currentUser.getCom_info().getExt_config() == null || !currentUser.getCom_info().getExt_config().getDisable_trans().equals("1"));
	}
	
	public static boolean isTestCompany()
	{
		// True only for a current user whose flag is exactly "1".
		if (currentUser != null && currentUser.getIs_test_company().equals("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Stored as a boolean under "QUIT" in the same preference file as the user JSON.
	 */
	public static void clearQuitFlag(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("QUIT", false);

		editor.commit();
	}

	/**
	 * Switches the data service to the current user and company, which reads back what was kept
	 * for them and starts the sync, then restores the group, customer and project the user last
	 * created a task in.
	 */
	public static void restoreCompanySession()
	{
		GroupDataService.getInstance().switchLogin(UserSession.currentUser.getId(), UserSession.currentUser.getCom_info().getId(), false);
		
		SmartCoverActivity.sourceGroupId = AppSettingsStore.getUserCompanyString("LAST_CREATE_TASK_GROUPID");
		SmartCoverActivity.sourceCustomerId = AppSettingsStore.getUserCompanyString("LAST_CREATE_TASK_CUSTOMERID");
		SmartCoverActivity.sourceProjectId = AppSettingsStore.getUserCompanyString("LAST_CREATE_TASK_PROJECTID");
	}
	
	
	/**
	 * The user is saved first, then stored third-party authorization is cleared. Only users
	 * without a company switch the data service here; users with a company were already switched
	 * in restoreCompanySession. The call connection uses AlarmService.instance when the login came
	 * from the alarm service, and the application context otherwise.
	 */
	public static void onUserLoggedIn(boolean isFromAlarmService)
	{
		saveUser(currentUser, IKanApplication.appContext);
		
		// 登录时清除授权信息
		AppSettingsStore.clearThirdAuthorize();
		
		// 切换当前用户
		if (currentUser != null && currentUser.getCom_info() == null)
		{
			GroupDataService.getInstance().switchLogin(currentUser.getId(), null, isFromAlarmService);
		}
		
		if (isFromAlarmService)
		{
			YunTongXunManager.getInstance().connect(UserSession.currentUser.getId(), AlarmService.instance);
		}
		else
		{
			YunTongXunManager.getInstance().connect(UserSession.currentUser.getId(), IKanApplication.appContext);
		}
	}
	
	/**
	 * Resets everything tied to the previous user: open toasts, the data service session through
	 * switchLogin with nulls, group notifications, user prefs, widgets, cookies, the remembered
	 * task source, placeholders and calendar events.
	 */
	public static void clearAllSessionData()
	{
		// 重置SuperToast
		SuperToast.cancelAll();
		
		// 清除会话缓存数据
		GroupDataService.getInstance().switchLogin(null, null, false);
		
		// 清除通知栏
		GroupNotificationManager.getInstance().cancelAll();
		
		// 清除存贮的数据
		AppSettingsStore.clearUserPrefs();
		
		WidgetBaseProvider.updateAllWidgets();
		GroupsHelper.clearCookies();
		
		// Reset so the next user does not start from the previous user's last task source;
		// restoreCompanySession fills these again from that user's prefs.
		SmartCoverActivity.sourceGroupId = null;
		SmartCoverActivity.sourceProjectId = null;
		SmartCoverActivity.sourceCustomerId = null;
		
		SmartCoverActivity.placeholderText = "";
		SmartCoverActivity.placeholderTitle = "";
		
		CalendarSync.getInstance().clearEvents(IKanApplication.appContext);
	}
}
