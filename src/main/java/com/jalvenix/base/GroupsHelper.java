package com.jalvenix.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.DurationToast;
import com.jalvenix.custom.SuperToast;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMeetingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hirondelle.date4j.DateTime;

/**
 * Static helpers shared by the screens: toasts and dialogs, dp and screen sizes, the keyboard,
 * number parsing, date texts, file and cache paths, images, and the edition and CRM checks.
 * Stored dates are "yyyy-MM-dd HH:mm:ss" texts; "yyyy-MM-dd HH:mm" and "yyyy-MM-dd" are read
 * too, and a text that reads as none of them counts as no date.
 */
public class GroupsHelper
{
	private static final String[] WEEKDAY_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
	private static final String[] WEEKDAY_SHORT = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	/**
	 * The camera writes here when the upload chooser of showPhotoPicker takes a photo; the caller
	 * reads it back on request 15.
	 */
	public static String tempPhotoPath = "";

	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * fastjson filter that leaves out null and empty-string values, so "a":"" and "a":null are not
	 * written at all. Other values, empty lists included, are written as they are.
	 */
	public static class EmptyValueFilter implements ValueFilter
	{
		@Override
		public Object process(Object object, String name, Object value)
		{
			if (value == null || (value instanceof String && ((String) value).length() == 0))
			{
				return null;
			}
			return value;
		}
	}

	/**
	 * Takes the click so that it does not reach a default handler or the view below.
	 */
	public static class NoopClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
		}
	}

	// ---------------------------------------------------------------- toasts and dialogs

	/**
	 * Shows a plain toast from any thread. Toast.LENGTH_LONG (1) as duration shows it long; any
	 * other value, such as the usual 10, shows it short.
	 */
	public static void showToast(final String text, final int duration)
	{
		if (IKanApplication.appContext == null || text == null)
			return;

		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(IKanApplication.appContext, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same as showToast, but placed at the top of the screen, offset dp below it.
	 */
	public static void showTopToast(final String text, final int offsetDp)
	{
		if (IKanApplication.appContext == null || text == null)
			return;

		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast toast = Toast.makeText(IKanApplication.appContext, text, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpToPx(offsetDp));
				toast.show();
			}
		});
	}

	public static void showAlert(Activity activity, String message)
	{
		if (activity == null || activity.isFinishing())
			return;

		DialogHelper.createTitledDialog(activity, "提示").setMessage(message).setPositiveButton("确定", null).create().show();
	}

	/**
	 * Copies text to the clipboard. A non-null message is shown as a toast afterwards.
	 */
	public static void copyToClipboard(Context context, String text, String message)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		if (message != null)
			showToast(message, 10);
	}

	/**
	 * The bar shown after a task was created; a tap on it opens the new task.
	 */
	public static void showJobCreatedToast(final String jobId)
	{
		final Activity activity = GroupsBaseActivity.topActivity;
		if (activity == null)
			return;

		SuperToast toast = DurationToast.createToast(activity, SuperToast.Duration.DURATION_LONG, SuperToast.TYPE_STANDARD);
		toast.setText("任务已创建，点击查看");
		toast.setViewClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLauncher.openJobDetailWithId(activity, jobId);
			}
		});
		toast.show();
	}

	/**
	 * The bar that reports a changed progress, e.g. "修改任务“写周报”进度为 40%".
	 */
	public static void showProgressToast(JobItemContent job, GroupUser owner)
	{
		Activity activity = GroupsBaseActivity.topActivity;
		if (activity == null)
			return;

		SuperToast toast = DurationToast.createToast(activity, SuperToast.Duration.DURATION_NORMAL, SuperToast.TYPE_PROGRESS);
		toast.setProgress(getContentSummary(job), owner.getProgress());
		toast.show();
	}

	/**
	 * Tells that the organization has reached the member count it paid for. Managers can go on
	 * to the payment screen.
	 */
	public static void showMemberLimitDialog(final Activity activity)
	{
		UserProfile user = UserSession.getCurrentUser();
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, null);
		if (user != null && user.isOrganizationManager())
		{
			builder.setMessage("组织成员数已达到当前版本的上限，请升级后再添加成员");
			builder.setPositiveButton("去升级", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ActivityLauncher.openPayment(activity, "");
				}
			});
			builder.setNegativeButton("知道了", null);
		}
		else
		{
			builder.setMessage("组织成员数已达到当前版本的上限，请联系企业管理员升级");
			builder.setPositiveButton("知道了", null);
		}
		builder.create().show();
	}

	/**
	 * True when the professional edition may be used: it is paid and not expired, or the
	 * organization has at most 5 members, which is free. Otherwise the upgrade dialog is shown
	 * (message, or a default text when empty) and false is returned.
	 */
	public static boolean showProfessionalUpgradeDialog(Activity activity, String message)
	{
		if (isProfessionalValid() || GroupDataService.getInstance().getGroupUserCount() <= 5)
			return true;

		showPayDialog(activity, isEmpty(message) ? "当前组织的专业版未开通或已到期，升级后即可使用" : message, "");
		return false;
	}

	/**
	 * True while the CRM module is paid and not expired. Otherwise the renewal dialog is shown and
	 * false is returned.
	 */
	public static boolean showCrmExpireDialog(Activity activity, String message)
	{
		if (isCrmPaidValid() && isCrmValid())
			return true;

		showPayDialog(activity, isEmpty(message) ? "当前组织的CRM模块未开通或已到期，开通后即可使用" : message, "crm");
		return false;
	}

	/**
	 * Needs both the professional edition and the CRM module; shows the dialog of the first one
	 * that fails.
	 */
	public static boolean showFullUpgradeDialog(Activity activity, String message)
	{
		return showProfessionalUpgradeDialog(activity, message) && showCrmExpireDialog(activity, message);
	}

	private static void showPayDialog(final Activity activity, String message, final String payType)
	{
		if (activity == null || activity.isFinishing())
			return;

		UserProfile user = UserSession.getCurrentUser();
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, null);
		builder.setMessage(message);
		if (user != null && user.isOrganizationManager())
		{
			builder.setPositiveButton("现在付费", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ActivityLauncher.openPayment(activity, payType);
				}
			});
			builder.setNegativeButton("知道了", null);
		}
		else
		{
			builder.setMessage(message + "，请联系您的企业管理员");
			builder.setPositiveButton("知道了", null);
		}
		builder.create().show();
	}

	/**
	 * Lets the user pick where an upload comes from: the camera (request 15, written to
	 * tempPhotoPath), the photo album (request 17) or any file (request 31).
	 */
	public static void showPhotoPicker(final Activity activity, boolean camera, boolean album, boolean file)
	{
		final ArrayList<String> items = new ArrayList<String>();
		if (camera)
			items.add("拍照");
		if (album)
			items.add("从相册选择");
		if (file)
			items.add("选择文件");

		DialogHelper.createTitledDialog(activity, null).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String item = items.get(which);
				if (item.equals("拍照"))
				{
					tempPhotoPath = GlobalDefine.imageDir + System.currentTimeMillis() + ".jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
					activity.startActivityForResult(intent, 15);
				}
				else if (item.equals("从相册选择"))
				{
					ActivityLauncher.openPhotoSelector(activity, false, 17);
				}
				else
				{
					ActivityLauncher.openFileChooser(activity);
				}
			}
		}).create().show();
	}

	// ---------------------------------------------------------------- responses and validity

	/**
	 * A response passes when its result is "TRUE" or "OK" or its save is "OK". A null response
	 * (no network, no user) fails. With showError a failure is told with a toast: the server's
	 * hint when it sent one.
	 */
	public static boolean checkResponse(BaseContent result, Context context, boolean showError)
	{
		boolean success = result != null
				&& (result.getResult().equalsIgnoreCase("TRUE") || result.getResult().equals(ResultCodes.CODE_OK) || result.getSave().equals(ResultCodes.CODE_OK));

		if (!success && showError)
		{
			if (result == null)
				showToast("网络连接失败，请稍后重试", 10);
			else if (!isEmpty(result.getCheck_hint()))
				showToast(result.getCheck_hint(), 10);
			else
				showToast("操作失败", 10);
		}
		return success;
	}

	/**
	 * The professional edition of the signed-in user's organization: its payed_time is today or
	 * later. No user means not valid.
	 */
	public static boolean isProfessionalValid()
	{
		UserProfile user = UserSession.getCurrentUser();
		return user != null && user.checkProfessionalValid();
	}

	/**
	 * The CRM module: its payed_time is today or later (see UserProfile.checkCrmValid). No user
	 * means not valid.
	 */
	public static boolean isCrmValid()
	{
		UserProfile user = UserSession.getCurrentUser();
		return user != null && user.checkCrmValid();
	}

	/**
	 * The CRM module has been paid at some time: the organization has a CRM module with a
	 * payed_time. Whether that time has passed is isCrmValid's question.
	 */
	public static boolean isCrmPaidValid()
	{
		UserProfile user = UserSession.getCurrentUser();
		return user != null && user.getCom_info() != null && user.getCom_info().getModule_crm() != null
				&& !user.getCom_info().getModule_crm().getPayed_time().equals("");
	}

	/**
	 * True when the organization already has as many members as its paid level allows, so no
	 * more may join. The level reads "from-to", e.g. "6-20" allows 20; a level without an upper
	 * bound allows none.
	 */
	public static boolean isCompanyPaid()
	{
		UserProfile user = UserSession.getCurrentUser();
		if (user == null || user.getCom_info() == null)
			return false;

		String level = user.getCom_info().getPayed_level();
		int splitIndex = level.indexOf("-");
		int maxMember = 0;
		if (splitIndex > 0 && splitIndex < level.length() - 1)
			maxMember = parseIntOr(level.substring(splitIndex + 1), 0);
		int currentMember = parseIntOr(user.getCom_info().getPerson_num(), 0);
		return maxMember <= 0 || currentMember >= maxMember;
	}

	// ---------------------------------------------------------------- sizes and screen

	public static int dpToPx(float dp)
	{
		return (int) (dp * IKanApplication.appContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dipToPx(Context context, float dp)
	{
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The screen width in pixels less marginDp, e.g. 1080 less 40dp at 3x gives 960.
	 */
	public static int getScreenWidth(Context context, int marginDp)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels - dipToPx(context, marginDp);
	}

	public static int getScreenHeight(Context context, int marginDp)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels - dipToPx(context, marginDp);
	}

	public static int getStatusBarHeight(Activity activity)
	{
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Width in pixels of text drawn at textSizeDp.
	 */
	public static int measureTextWidth(String text, int textSizeDp)
	{
		Paint paint = new Paint();
		paint.setTextSize(dpToPx(textSizeDp));
		return (int) paint.measureText(text == null ? "" : text);
	}

	public static void setTopMargin(View view, int topMargin)
	{
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		lp.topMargin = topMargin;
		view.setLayoutParams(lp);
	}

	/**
	 * Lets the row grow with a text that wraps onto more lines.
	 */
	public static void adjustItemLayout(TextView content, View root)
	{
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		if (lp != null)
		{
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			root.setLayoutParams(lp);
		}
		content.setSingleLine(false);
	}

	public static void setTranslucentStatus(Activity activity)
	{
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	// ---------------------------------------------------------------- keyboard

	public static void hideKeyboard(Activity activity, View view)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Focuses the field and opens the keyboard a moment later, once the field's window (often a
	 * dialog just shown) is up.
	 */
	public static void focusAndShowKeyboard(Activity activity, View view)
	{
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		IKanApplication.SoftInputTarget target = new IKanApplication.SoftInputTarget();
		target.setActivity(activity);
		target.setView(view);
		Message msg = IKanApplication.softInputHandler.obtainMessage();
		msg.obj = target;
		IKanApplication.softInputHandler.sendMessageDelayed(msg, 200);
	}

	// ---------------------------------------------------------------- numbers and text

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static int parseIntOr(String s, int fallback)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public static long parseLongOr(String s, long fallback)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public static float parseFloatOr(String s, float fallback)
	{
		try
		{
			return Float.parseFloat(s.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public static double parseDoubleOr(String s, double fallback)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	/**
	 * Only digits, at least one: "9" and "10" are numeric, "", "-1" and "1.5" are not.
	 */
	public static boolean isNumeric(String s)
	{
		return s != null && s.matches("\\d+");
	}

	/**
	 * A plain decimal above zero: "3" and "0.5" pass, "0", "-2", "1e3" and "abc" do not.
	 */
	public static boolean isPositiveNumber(String s)
	{
		return s != null && s.trim().matches("\\d+(\\.\\d+)?") && parseDoubleOr(s, 0) > 0;
	}

	public static boolean matchesRegex(String regex, String s)
	{
		return s != null && Pattern.matches(regex, s);
	}

	/**
	 * Names may hold letters, digits, Chinese characters, spaces and ()（）-_.·&; anything else is
	 * refused with a toast.
	 */
	public static boolean isValidCompanyName(String name)
	{
		if (name == null || !name.matches("[\\u4e00-\\u9fa5\\w \\-()（）.·&]+"))
		{
			showToast("名称中不能含有特殊字符", 10);
			return false;
		}
		return true;
	}

	/**
	 * Display width counted in Chinese characters: a character outside ASCII counts 1, an ASCII
	 * one 0.5. "项目" gives 2, "ab" gives 1.
	 */
	public static float getStringDisplayWidth(String s)
	{
		if (s == null)
			return 0;

		float width = 0;
		for (int i = 0; i < s.length(); i++)
		{
			width += s.charAt(i) < 128 ? 0.5f : 1f;
		}
		return width;
	}

	public static String randomAlnum(int length)
	{
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * 1 to 99 in Chinese numerals: 1 "一", 10 "十", 12 "十二", 20 "二十", 35 "三十五". Other values
	 * are written with digits.
	 */
	public static String toChineseNumber(int n)
	{
		String[] digits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
		if (n <= 0 || n >= 100)
			return "" + n;
		if (n < 10)
			return digits[n];

		String tens = n / 10 == 1 ? "十" : digits[n / 10] + "十";
		return n % 10 == 0 ? tens : tens + digits[n % 10];
	}

	/**
	 * Shows text with every occurrence of keyword in color.
	 */
	public static void highlightText(String text, String keyword, int color, TextView view)
	{
		if (text == null)
			text = "";
		SpannableString span = new SpannableString(text);
		if (!isEmpty(keyword))
		{
			int index = text.indexOf(keyword);
			while (index >= 0)
			{
				span.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = text.indexOf(keyword, index + keyword.length());
			}
		}
		view.setText(span);
	}

	/**
	 * Makes web links, mail addresses and phone numbers in the text tappable, keeping the other
	 * spans. A tap elsewhere on the text goes to root when one is given.
	 */
	public static void linkifyText(TextView textView, final View root)
	{
		textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		if (root != null)
		{
			textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					root.performClick();
				}
			});
		}
	}

	public static String htmlToText(String html)
	{
		if (html == null)
			return "";
		return Html.fromHtml(html).toString().trim();
	}

	/**
	 * The first line that holds more than white space, trimmed; "" when there is none.
	 */
	public static String getFirstNonBlankLine(String text)
	{
		if (text == null)
			return "";
		for (String line : text.split("\n"))
		{
			if (line.trim().length() > 0)
				return line.trim();
		}
		return "";
	}

	/**
	 * The text without its leading blank lines; the first non-blank line and all after it stay.
	 */
	public static String trimLeadingBlankLines(String text)
	{
		if (text == null)
			return "";
		String[] lines = text.split("\n", -1);
		int i = 0;
		while (i < lines.length && lines[i].trim().length() == 0)
			i++;
		StringBuilder sb = new StringBuilder();
		for (int j = i; j < lines.length; j++)
		{
			if (j > i)
				sb.append("\n");
			sb.append(lines[j]);
		}
		return sb.toString();
	}

	/**
	 * Rounds to at most the given number of decimals and drops trailing zeros: "3.456" with 2
	 * gives "3.46", "2.50" gives "2.5", "7.0" gives "7". Text that is not a number stays as it is.
	 */
	public static String formatNumber(String number, int decimals)
	{
		double value;
		try
		{
			value = Double.parseDouble(number.trim());
		}
		catch (Exception e)
		{
			return number == null ? "" : number;
		}
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0)
		{
			pattern.append(".");
			for (int i = 0; i < decimals; i++)
				pattern.append("#");
		}
		return new DecimalFormat(pattern.toString()).format(value);
	}

	/**
	 * 512 gives "512B", 2048 "2.0K", 3145728 "3.0M", larger "x.xG".
	 */
	public static String formatFileSize(long size)
	{
		DecimalFormat df = new DecimalFormat("0.0");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return df.format(size / 1024.0) + "K";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / 1024.0 / 1024.0) + "M";
		return df.format(size / 1024.0 / 1024.0 / 1024.0) + "G";
	}

	/**
	 * The text after the last dot of the name, lower case; "" when there is no dot.
	 */
	public static String getFileExtension(String name)
	{
		if (name == null)
			return "";
		int dot = name.lastIndexOf('.');
		int slash = name.lastIndexOf('/');
		if (dot < 0 || dot < slash || dot == name.length() - 1)
			return "";
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static String extensionOf(String url)
	{
		if (url == null)
			return "";
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0)
			path = path.substring(0, cut);
		cut = path.indexOf('!');
		if (cut >= 0)
			path = path.substring(0, cut);
		return getFileExtension(path);
	}

	public static boolean isImageFile(String path)
	{
		String ext = extensionOf(path);
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp");
	}

	public static boolean isGifFile(String url)
	{
		return extensionOf(url).equals("gif");
	}

	public static boolean isAudioFile(String url)
	{
		String ext = extensionOf(url);
		return ext.equals("amr") || ext.equals("mp3") || ext.equals("wav") || ext.equals("aac") || ext.equals("m4a") || ext.equals("ogg");
	}

	/**
	 * Office documents, PDF and plain text, the kinds that can be previewed online.
	 */
	public static boolean isDocumentFile(String url)
	{
		String ext = extensionOf(url);
		return ext.equals("doc") || ext.equals("docx") || ext.equals("xls") || ext.equals("xlsx") || ext.equals("ppt") || ext.equals("pptx")
				|| ext.equals("pdf") || ext.equals("txt");
	}

	public static boolean isHttpUrl(String url)
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean containsDetailsList(String url)
	{
		return url != null && url.contains("detailsList");
	}

	public static String buildWorkOrderUrl(String shareId, String userId)
	{
		return "http://oa.company.example/mobile/workorder/" + shareId + "/" + userId;
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String readStreamToString(InputStream in) throws IOException
	{
		try
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	// ---------------------------------------------------------------- identify ids

	/**
	 * An identify id is "module_id", or "module_part_id_date" for daily logs, e.g. "flow_123" or
	 * "dailylog_user_u1_2017-03-07". The segment is the id: "123" and "u1"; "" without one.
	 */
	public static String getSegmentFromName(String identifyId)
	{
		String[] parts = splitIdentifyId(identifyId);
		if (parts.length >= 4)
			return parts[2];
		return parts.length >= 2 ? parts[parts.length - 1] : "";
	}

	/**
	 * "user" or "group" of a daily log id; "" for other ids.
	 */
	public static String getPartFromName(String identifyId)
	{
		String[] parts = splitIdentifyId(identifyId);
		return parts.length >= 4 ? parts[1] : "";
	}

	/**
	 * The day of a daily log id; null when the id names no day.
	 */
	public static DateTime parseDateTimeFromName(String identifyId)
	{
		String[] parts = splitIdentifyId(identifyId);
		if (parts.length < 4 || !DateTime.isParseable(parts[3]))
			return null;
		return new DateTime(parts[3]);
	}

	/**
	 * The table app id of "tableapp<appId>_<id>"; "" for other ids.
	 */
	public static String getTableAppId(String identifyId)
	{
		return moduleSuffix(identifyId, "tableapp");
	}

	/**
	 * The app id of a native flow "iflow<appId>_<id>"; "" for other ids, "iflow2" ones included.
	 */
	public static String getNativeFlowAppId(String identifyId)
	{
		String module = splitIdentifyId(identifyId)[0];
		if (module.startsWith("iflow2"))
			return "";
		return moduleSuffix(identifyId, "iflow");
	}

	/**
	 * The app id of a web flow "iflow2<appId>_<id>"; "" for other ids.
	 */
	public static String getWebFlowAppId(String identifyId)
	{
		return moduleSuffix(identifyId, "iflow2");
	}

	/**
	 * "iflow2_123" gives "123": the flow id without its module.
	 */
	public static String removeIflowPrefix(String identifyId)
	{
		if (identifyId == null)
			return "";
		int cut = identifyId.indexOf('_');
		return identifyId.startsWith("iflow") && cut >= 0 ? identifyId.substring(cut + 1) : identifyId;
	}

	/**
	 * The id without its last "_part": "hybrid_todo_55" gives "hybrid_todo"; an id without "_"
	 * stays whole.
	 */
	public static String removeUnderscoreSuffix(String identifyId)
	{
		if (identifyId == null)
			return "";
		int cut = identifyId.lastIndexOf('_');
		return cut >= 0 ? identifyId.substring(0, cut) : identifyId;
	}

	private static String[] splitIdentifyId(String identifyId)
	{
		return (identifyId == null ? "" : identifyId).split("_");
	}

	private static String moduleSuffix(String identifyId, String prefix)
	{
		String module = splitIdentifyId(identifyId)[0];
		return module.startsWith(prefix) ? module.substring(prefix.length()) : "";
	}

	// ---------------------------------------------------------------- dates

	/**
	 * Reads a stored date text; null when it reads as no date.
	 */
	private static Date parseDate(String text)
	{
		if (isEmpty(text))
			return null;
		for (String pattern : DATE_PATTERNS)
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				return format.parse(text.trim());
			}
			catch (Exception e)
			{
				// try the next pattern
			}
		}
		return null;
	}

	private static String format(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * The date text in another pattern; "" when it reads as no date.
	 */
	private static String reformat(String text, String pattern)
	{
		Date date = parseDate(text);
		return date == null ? "" : format(date, pattern);
	}

	private static Calendar dayStart(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Whole calendar days from today to the day of millis, by the local calendar.
	 */
	private static int daysFromToday(long millis)
	{
		Calendar today = dayStart(System.currentTimeMillis());
		Calendar day = dayStart(millis);
		long diff = day.getTimeInMillis() + day.get(Calendar.DST_OFFSET) - today.getTimeInMillis() - today.get(Calendar.DST_OFFSET);
		return (int) Math.round(diff / 86400000.0);
	}

	private static Calendar todayPlus(int days)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	/**
	 * Calendar days from today to the date: 0 today, 1 tomorrow, -1 yesterday. A text that reads
	 * as no date gives -1: it is never today or later, and never the Integer.MIN_VALUE that task
	 * lists start their sections from.
	 */
	public static int getDaysToDate(String date)
	{
		return getRemainDays(date, 0);
	}

	/**
	 * Calendar days from today to the date moved by offsetMinutes.
	 */
	public static int getRemainDays(String date, int offsetMinutes)
	{
		Date d = parseDate(date);
		if (d == null)
			return -1;
		return daysFromToday(d.getTime() + offsetMinutes * 60000L);
	}

	/**
	 * Minutes from the current minute to the minute of the date moved by offsetMinutes, both
	 * counted on the clock: the date's own minute gives 0 for all of that minute, the next
	 * minute -1. A text that reads as no date gives Integer.MIN_VALUE.
	 */
	public static int getClockMinutesUntil(String date, int offsetMinutes)
	{
		Date d = parseDate(date);
		if (d == null)
			return Integer.MIN_VALUE;
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(d.getTime() + offsetMinutes * 60000L);
		Calendar now = Calendar.getInstance();
		int days = daysFromToday(target.getTimeInMillis());
		int targetMinute = target.get(Calendar.HOUR_OF_DAY) * 60 + target.get(Calendar.MINUTE);
		int nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		return days * 1440 + targetMinute - nowMinute;
	}

	/**
	 * Whole minutes from now until the date, negative once it has passed (truncated toward
	 * zero). A text that reads as no date gives Integer.MIN_VALUE.
	 */
	public static int getMinutesUntil(String date)
	{
		Date d = parseDate(date);
		if (d == null)
			return Integer.MIN_VALUE;
		return (int) ((d.getTime() - System.currentTimeMillis()) / 60000L);
	}

	public static int getSecondsUntil(String date)
	{
		Date d = parseDate(date);
		if (d == null)
			return Integer.MIN_VALUE;
		return (int) ((d.getTime() - System.currentTimeMillis()) / 1000L);
	}

	/**
	 * Seconds since 1970 of the date; 0 when it reads as no date.
	 */
	public static int parseDateTimeSeconds(String date)
	{
		Date d = parseDate(date);
		return d == null ? 0 : (int) (d.getTime() / 1000L);
	}

	/**
	 * Days until the next return of the date's month and day, 0 when that is today. A date that
	 * reads as no date gives Integer.MAX_VALUE.
	 */
	public static int getDaysUntilAnniversary(String date)
	{
		Date d = parseDate(date);
		if (d == null)
			return Integer.MAX_VALUE;
		Calendar born = Calendar.getInstance();
		born.setTime(d);
		Calendar next = dayStart(System.currentTimeMillis());
		int year = next.get(Calendar.YEAR);
		next.set(year, born.get(Calendar.MONTH), 1);
		next.set(Calendar.DAY_OF_MONTH, Math.min(born.get(Calendar.DAY_OF_MONTH), next.getActualMaximum(Calendar.DAY_OF_MONTH)));
		int days = daysFromToday(next.getTimeInMillis());
		if (days < 0)
		{
			next.set(year + 1, born.get(Calendar.MONTH), 1);
			next.set(Calendar.DAY_OF_MONTH, Math.min(born.get(Calendar.DAY_OF_MONTH), next.getActualMaximum(Calendar.DAY_OF_MONTH)));
			days = daysFromToday(next.getTimeInMillis());
		}
		return days;
	}

	/**
	 * "HH:mm" of the date, e.g. "09:05".
	 */
	public static String getTimeOfDay(String date)
	{
		return reformat(date, "HH:mm");
	}

	/**
	 * "MM-dd HH:mm", e.g. "03-07 09:05".
	 */
	public static String toMonthDayHourMinute(String date)
	{
		return reformat(date, "MM-dd HH:mm");
	}

	public static String toMonthDayTimeSeconds(String date)
	{
		return reformat(date, "MM-dd HH:mm:ss");
	}

	/**
	 * "yyyy-MM-dd", the date part only.
	 */
	public static String toDateOnly(String date)
	{
		return reformat(date, "yyyy-MM-dd");
	}

	/**
	 * Date and time on two lines: "2017-03-07\n09:05".
	 */
	public static String splitDateTime(String date)
	{
		return reformat(date, "yyyy-MM-dd\nHH:mm");
	}

	public static String formatDateTimeNoSeconds(String date)
	{
		return reformat(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * Birthdays without the year: "3月7日".
	 */
	public static String formatBirthday(String date)
	{
		return reformat(date, "M月d日");
	}

	/**
	 * Short for recent dates: "09:05" today, "昨天 09:05" yesterday, "03-07 09:05" earlier in
	 * this year, "2016-03-07" in other years.
	 */
	public static String formatDateSmart(String date)
	{
		Date d = parseDate(date);
		if (d == null)
			return "";
		return formatSmart(d.getTime());
	}

	private static String formatSmart(long millis)
	{
		Date d = new Date(millis);
		int days = daysFromToday(millis);
		if (days == 0)
			return format(d, "HH:mm");
		if (days == -1)
			return "昨天 " + format(d, "HH:mm");
		if (format(d, "yyyy").equals(format(new Date(), "yyyy")))
			return format(d, "MM-dd HH:mm");
		return format(d, "yyyy-MM-dd");
	}

	/**
	 * A chat message's time. Its mid counts from 1970 in milliseconds (or in microseconds when
	 * longer); a mid that is missing or not above zero is a message not yet sent: "刚刚".
	 */
	public static String getSendTimeText(String mid)
	{
		long value = parseLongOr(mid, 0);
		if (value <= 0)
			return "刚刚";
		if (value >= 100000000000000L)
			value /= 1000;
		else if (value < 100000000000L)
			value *= 1000;
		return formatSmart(value);
	}

	/**
	 * Elapsed time as text: under a minute "刚刚", then "5分钟", "3小时", "2天", followed by "前"
	 * when ago is set.
	 */
	public static String formatRelativeTime(long millis, boolean ago)
	{
		long minutes = millis / 60000L;
		if (minutes < 1)
			return "刚刚";
		return formatDuration((int) minutes) + (ago ? "前" : "");
	}

	/**
	 * A number of minutes as text: 45 "45分钟", 90 "1小时", 3000 "2天".
	 */
	public static String formatDuration(int minutes)
	{
		if (minutes < 60)
			return minutes + "分钟";
		if (minutes < 1440)
			return (minutes / 60) + "小时";
		return (minutes / 1440) + "天";
	}

	public static String formatDateTime(Date date)
	{
		return format(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatTimestamp(long millis)
	{
		return format(new Date(millis), "yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurrentDateTime()
	{
		return format(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurrentMinuteTime()
	{
		return format(new Date(), "yyyy-MM-dd HH:mm");
	}

	/**
	 * The clock time now, "HH:mm".
	 */
	public static String getCurrentTime()
	{
		return format(new Date(), "HH:mm");
	}

	public static String getTodayDate()
	{
		return format(new Date(), "yyyy-MM-dd");
	}

	public static int getCurrentYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * The weekday name of a Calendar or date4j day of week, where 1 is Sunday: 1 "星期日", 2
	 * "星期一" ... 7 "星期六".
	 */
	public static String getWeekdayName(int dayOfWeek)
	{
		return WEEKDAY_NAMES[((dayOfWeek - 1) % 7 + 7) % 7];
	}

	/**
	 * The weekday name of the day that many days from today, e.g. 0 gives today's "星期二".
	 */
	public static String getWeekdayAfterDays(int days)
	{
		return getWeekdayName(todayPlus(days).get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * The section label of the day that many days from today: month, day and weekday, e.g.
	 * "3月7日 周二".
	 */
	public static String getDateLabel(int days)
	{
		Calendar c = todayPlus(days);
		return format(c.getTime(), "M月d日") + " " + WEEKDAY_SHORT[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * getDateLabel with "今天 " before today's label and "明天 " before tomorrow's.
	 */
	public static String getDayLabel(int days)
	{
		if (days == 0)
			return "今天 " + getDateLabel(0);
		if (days == 1)
			return "明天 " + getDateLabel(1);
		return getDateLabel(days);
	}

	public static String getTodayLabel()
	{
		return getDateLabel(0);
	}

	/**
	 * The deadline of a task as shown in lists: "今天 18:00", "明天 09:00", "昨天 18:00", else
	 * "03-07 18:00"; "" without an end date.
	 */
	public static String getDeadlineText(JobItemContent job)
	{
		String end = job.getEnd_date_normal();
		int days = getDaysToDate(end);
		if (parseDate(end) == null)
			return "";
		if (days == 0)
			return "今天 " + getTimeOfDay(end);
		if (days == 1)
			return "明天 " + getTimeOfDay(end);
		if (days == -1)
			return "昨天 " + getTimeOfDay(end);
		return toMonthDayHourMinute(end);
	}

	/**
	 * The reminder line for a task that ends remindMinutes from now: "还有30分钟到期", or
	 * "已到期" for 0 or less.
	 */
	public static String getDeadlineRemainText(String remindMinutes)
	{
		int minutes = parseIntOr(remindMinutes, 0);
		return minutes <= 0 ? "已到期" : "还有" + formatDuration(minutes) + "到期";
	}

	/**
	 * The reminder line for a task that starts remindMinutes from now: "还有30分钟开始", or
	 * "已开始" for 0 or less.
	 */
	public static String getStartTimeText(String remindMinutes)
	{
		int minutes = parseIntOr(remindMinutes, 0);
		return minutes <= 0 ? "已开始" : "还有" + formatDuration(minutes) + "开始";
	}

	/**
	 * The chosen reminders, each minutes before the time: "0" is "准时", "30" is "提前30分钟";
	 * joined with ",".
	 */
	public static String getReminderText(ArrayList<String> remindList)
	{
		StringBuilder sb = new StringBuilder();
		for (String remind : remindList)
		{
			int minutes = parseIntOr(remind, 0);
			if (sb.length() > 0)
				sb.append(",");
			sb.append(minutes <= 0 ? "准时" : "提前" + formatDuration(minutes));
		}
		return sb.toString();
	}

	/**
	 * The start a new task gets when none is chosen: the next full hour, "yyyy-MM-dd HH:00:00".
	 */
	public static String getDefaultTaskStartTime()
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, 1);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return format(c.getTime(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * The end a new task gets when none is chosen: one hour after getDefaultTaskStartTime.
	 */
	public static String getDefaultTaskEndTime()
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, 2);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return format(c.getTime(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * The days a daily log can be picked for: the last 30 days up to today, newest first, keeping
	 * only the organization's workdays when it has set them ("1" Monday ... "7" Sunday).
	 */
	public static ArrayList<DateTime> getCompanyCalendarDates()
	{
		ArrayList<String> workdays = null;
		UserProfile user = UserSession.getCurrentUser();
		if (user != null && user.getCom_info() != null && user.getCom_info().getAtd_config() != null)
			workdays = user.getCom_info().getAtd_config().getWorkdays();

		ArrayList<DateTime> dates = new ArrayList<DateTime>();
		DateTime today = DateTime.today(TimeZone.getDefault());
		for (int i = 0; i < 30; i++)
		{
			DateTime day = today.minusDays(i);
			if (workdays == null || workdays.isEmpty() || workdays.contains("" + mondayBasedWeekday(day.getWeekDay())))
				dates.add(day);
		}
		return dates;
	}

	private static int mondayBasedWeekday(int sundayBased)
	{
		return sundayBased == 1 ? 7 : sundayBased - 1;
	}

	/**
	 * True when today is not one of the organization's attendance workdays ("1" Monday ... "7"
	 * Sunday).
	 */
	public static boolean isHoliday()
	{
		UserProfile user = UserSession.getCurrentUser();
		if (user == null || user.getCom_info() == null || user.getCom_info().getAtd_config() == null
				|| user.getCom_info().getAtd_config().getWorkdays() == null)
			return false;

		int weekday = mondayBasedWeekday(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		for (String day : user.getCom_info().getAtd_config().getWorkdays())
		{
			if (parseIntOr(day, 0) == weekday)
				return false;
		}
		return true;
	}

	/**
	 * Whether a task belongs on today's list: it has no date, its sort time is today or earlier,
	 * or one of its reminders falls today.
	 */
	public static boolean isJobNeedRemind(JobItemContent job, boolean withRemind)
	{
		String time = job.getSortTime(withRemind);
		if (time.equals(""))
			return true;
		return getDaysToDate(time) <= 0 || !job.getTodayVaildRemindTime().equals("");
	}

	// ---------------------------------------------------------------- people, groups, tasks

	/**
	 * Nicknames of the users, joined with ","; ids of users not known here are left out.
	 */
	public static String getUserNames(ArrayList<String> userIds)
	{
		StringBuilder sb = new StringBuilder();
		if (userIds == null)
			return "";
		for (String id : userIds)
		{
			GroupUser user = GroupDataService.getInstance().getUserById(id);
			if (user == null)
				continue;
			if (sb.length() > 0)
				sb.append(",");
			sb.append(user.getNickname());
		}
		return sb.toString();
	}

	/**
	 * Names of the groups, joined with ","; unknown ids are left out.
	 */
	public static String getGroupNames(ArrayList<String> groupIds)
	{
		StringBuilder sb = new StringBuilder();
		if (groupIds == null)
			return "";
		for (String id : groupIds)
		{
			GroupInfo group = GroupDataService.getInstance().findGroupInfo(id);
			if (group == null)
				continue;
			if (sb.length() > 0)
				sb.append(",");
			sb.append(group.getGroup_name());
		}
		return sb.toString();
	}

	public static String joinGroupNames(ArrayList<GroupInfo> groups)
	{
		StringBuilder sb = new StringBuilder();
		if (groups == null)
			return "";
		for (GroupInfo group : groups)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(group.getGroup_name());
		}
		return sb.toString();
	}

	public static String joinNicknames(ArrayList<GroupUser> users)
	{
		StringBuilder sb = new StringBuilder();
		if (users == null)
			return "";
		for (GroupUser user : users)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(user.getNickname());
		}
		return sb.toString();
	}

	/**
	 * Owner nicknames, at most three: A, B gives "A,B负责"; A to E gives "A,B,C等5人负责". Owners
	 * who left the organization get "(已离职)". No owners give "".
	 */
	public static String getOwnerSummary(String groupId, ArrayList<GroupUser> owners)
	{
		if (owners == null || owners.isEmpty())
			return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < owners.size(); i++)
		{
			sb.append(owners.get(i).getNickname());
			if (GroupDataService.getInstance().getUserById(owners.get(i).getUser_id()) == null)
				sb.append("(已离职)");
			if (i == 2 && owners.size() > 3)
			{
				sb.append("等" + owners.size() + "人负责");
				break;
			}
			else if (i < owners.size() - 1)
				sb.append(",");
			else
				sb.append("负责");
		}
		return sb.toString();
	}

	/**
	 * A task's text for one line: its content, or "[语音]" or "[图片]" for a task made of a
	 * recording or pictures only.
	 */
	public static String getContentSummary(JobItemContent job)
	{
		return summaryOf(job.getContent(), job.getResource());
	}

	public static String getSubTaskText(JobDetailContent job)
	{
		return summaryOf(job.getContent(), job.getResource());
	}

	private static String summaryOf(String content, ArrayList<String> resource)
	{
		if (content != null && !content.trim().equals(""))
			return content;
		if (resource != null && !resource.isEmpty())
			return isAudioFile(resource.get(0)) ? "[语音]" : "[图片]";
		return "";
	}

	/**
	 * The task's title with its emoji drawn.
	 */
	public static SpannableStringBuilder buildJobTitleSpan(JobItemContent job, Activity activity)
	{
		String text = getContentSummary(job);
		if (activity instanceof GroupsBaseActivity)
			return new SpannableStringBuilder(ChatEmojiManager.getInstance().replaceExpressions((GroupsBaseActivity) activity, text));
		return new SpannableStringBuilder(text);
	}

	/**
	 * A task item built from a task detail; the fields they share are copied.
	 */
	public static JobItemContent toJobItem(JobDetailContent detail)
	{
		return JSON.parseObject(JSON.toJSONString(detail), JobItemContent.class);
	}

	public static int getPriorityIcon(String level)
	{
		if (level.equals("3-very_important"))
			return com.valmedor.www.R.drawable.veryimportant;
		if (level.equals("2-important"))
			return com.valmedor.www.R.drawable.important;
		return 0;
	}

	/**
	 * The first group the user belongs to; "" when none is known.
	 */
	public static String getGroupIdOfUser(String userId)
	{
		ArrayList<GroupInfo> groups = GroupDataService.getInstance().getGroupsWithUser(userId);
		return groups == null || groups.isEmpty() ? "" : groups.get(0).getGroup_id();
	}

	public static boolean isCurrentUserInGroup(String groupId)
	{
		UserProfile user = UserSession.getCurrentUser();
		GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
		return user != null && group != null && group.getUser(user.getId()) != null;
	}

	/**
	 * After a task was created the task lists and the today screen reload when shown next, so
	 * they list it.
	 */
	public static void onJobCreated(String jobId)
	{
		resetAndRefresh();
	}

	/**
	 * Marks the task lists and the today screen for a reload when they are shown next.
	 */
	public static void resetAndRefresh()
	{
		GlobalDefine.needRefreshTasks = true;
		GlobalDefine.needRefreshToday = true;
	}

	/**
	 * The name of an application type: "1" 请假, "2" 加班, "3" 出差, "4" 外出, "5" 报销, "6" 采购;
	 * other types have no fixed name.
	 */
	public static String getFlowTypeName(String flowType)
	{
		String[] names = {"请假", "加班", "出差", "外出", "报销", "采购"};
		int index = parseIntOr(flowType, 0);
		return index >= 1 && index <= names.length ? names[index - 1] : "";
	}

	/**
	 * The chosen value's name as sent with a location: the name without surrounding blanks.
	 */
	public static String convertValueName(String valueName)
	{
		return valueName == null ? "" : valueName.trim();
	}

	/**
	 * The feed key of a web flow module: "iflowⅡ12" is sent as "iflow212".
	 */
	public static String toIflow2ModuleKey(String module)
	{
		return module.replace("iflowⅡ", "iflow2");
	}

	/**
	 * The part of a computing rule after its first ":", e.g. "sum.table.items:price" gives
	 * "price" and "table.item:{a}*{b}" gives "{a}*{b}"; a rule without ":" is returned whole.
	 */
	public static String getDomainTail(String logic)
	{
		int cut = logic.indexOf(':');
		return cut >= 0 ? logic.substring(cut + 1) : logic;
	}

	/**
	 * Puts the values of the referenced items into a script: every "{key}" becomes that item's
	 * number (0 when it does not parse). The result is "" when a referenced item is missing or
	 * still empty, so nothing is computed yet.
	 */
	public static String fillCustomValues(String script, ArrayList<ShenpiCustomItemContent> items)
	{
		Matcher m = Pattern.compile("\\{([^{}]+)\\}").matcher(script);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			ShenpiCustomItemContent found = null;
			if (items != null)
			{
				for (ShenpiCustomItemContent item : items)
				{
					if (item.getKey().equals(m.group(1)))
						found = item;
				}
			}
			if (found == null || found.getValue() == null || found.getValue().getValue().equals(""))
				return "";
			m.appendReplacement(sb, "(" + parseDoubleOr(found.getValue().getValue(), 0.0) + ")");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ---------------------------------------------------------------- locations

	/**
	 * Meters between two points on the earth's surface.
	 */
	public static double calcDistance(double lat1, double lng1, double lat2, double lng2)
	{
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return r * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Meters from the point to the nearest check-in address of the organization;
	 * Integer.MAX_VALUE when there is none.
	 */
	public static int getNearestCheckinDistance(String latitude, String longitude)
	{
		UserProfile user = UserSession.getCurrentUser();
		int nearest = Integer.MAX_VALUE;
		if (user == null || user.getCom_info() == null || user.getCom_info().getAtd_config() == null
				|| user.getCom_info().getAtd_config().getCompany_address_list() == null)
			return nearest;

		for (CheckinSettingContent.AddressContent address : user.getCom_info().getAtd_config().getCompany_address_list())
		{
			double d = calcDistance(parseDoubleOr(address.getLatitude(), 0.0), parseDoubleOr(address.getLongitude(), 0.0),
					parseDoubleOr(latitude, 0.0), parseDoubleOr(longitude, 0.0));
			if (d < nearest)
				nearest = (int) d;
		}
		return nearest;
	}

	// ---------------------------------------------------------------- device and app

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True while none of the app's screens is in the foreground, e.g. the user went home.
	 */
	public static boolean isAppInBackground(Context context)
	{
		if (context == null)
			context = IKanApplication.appContext;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null)
			return true;
		for (ActivityManager.RunningAppProcessInfo process : processes)
		{
			if (process.processName.equals(context.getPackageName()))
				return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return true;
	}

	/**
	 * Whether the launch screen is the activity on top of this app's task.
	 */
	public static boolean isInitActivityTop(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
		if (tasks == null || tasks.isEmpty() || tasks.get(0).getTaskInfo().topActivity == null)
			return false;
		return tasks.get(0).getTaskInfo().topActivity.getClassName().equals(com.valmedor.www.InitActivity.class.getName());
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	/**
	 * The device's Android id, which stands for the phone in check-ins.
	 */
	public static String getAndroidId()
	{
		String id = android.provider.Settings.Secure.getString(IKanApplication.appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static int getVersionCode(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static String getVersionName()
	{
		try
		{
			Context context = IKanApplication.appContext;
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Puts a launcher shortcut to the app on the home screen.
	 */
	public static void createShortcut(Activity activity)
	{
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (launch == null)
			return;
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, activity.getApplicationInfo().icon));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		activity.sendBroadcast(shortcut);
	}

	/**
	 * Clears the web cookies, so the next user's pages do not see the last one's session.
	 */
	public static void clearCookies()
	{
		CookieManager.getInstance().removeAllCookies(null);
	}

	public static void setupSystemWebView(android.webkit.WebView webView)
	{
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}

	public static void setupWebView(com.tencent.smtt.sdk.WebView webView)
	{
		com.tencent.smtt.sdk.WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}

	/**
	 * Turns the speaker on for playing a voice message, or back off.
	 */
	public static void setSpeakerOn(Context context, boolean speakerOn)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(speakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
		am.setSpeakerphoneOn(speakerOn);
	}

	/**
	 * Gives the music stream to the voice message that is about to play.
	 */
	public static void prepareVoicePlayback(Context context)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	/**
	 * Whether the ringtone behind the stored sound uri can still be played.
	 */
	public static boolean isRingtoneExist(String uri)
	{
		if (isEmpty(uri))
			return false;
		try
		{
			return android.media.RingtoneManager.getRingtone(IKanApplication.appContext, Uri.parse(uri)) != null
					&& (!uri.startsWith("file:") || new File(Uri.parse(uri).getPath()).exists());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The file path behind a media content uri; the uri's own path for other uris.
	 */
	public static String getPathFromUriQuery(Uri uri, Context context)
	{
		android.database.Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		}
		catch (Exception e)
		{
			// not a media uri
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return uri.getPath();
	}

	// ---------------------------------------------------------------- files and cache paths

	/**
	 * The cache file of a key in the image folder, e.g. "tmpUpload.jpg" for the camera.
	 */
	public static String getImageCachePath(String key)
	{
		return GlobalDefine.imageDir + key;
	}

	/**
	 * A url turned into a file name: the scheme is dropped, each character that a file name may
	 * not hold becomes "_", and the name keeps its last 200 characters. "time=" and the number
	 * after it stay as they are, e.g. "http://a.example/p/1.jpg?time=5" gives
	 * "a.example_p_1.jpg_time=5".
	 */
	public static String cleanUrlTruncated(String url)
	{
		if (url == null)
			return "";
		String name = url.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^a-zA-Z0-9._=\\-!]", "_");
		return name.length() > 200 ? name.substring(name.length() - 200) : name;
	}

	/**
	 * Where the image behind a url is cached: the same file ImageCache reads for that url.
	 */
	public static String getCachePathTruncated(String url)
	{
		return getImageCachePath(cleanUrlTruncated(url));
	}

	/**
	 * Where a downloaded file (not a picture) is kept, in the file folder.
	 */
	public static String buildCachePath(String url)
	{
		return GlobalDefine.fileDir + cleanUrlTruncated(url);
	}

	/**
	 * Where a voice recording behind a url is kept, in the audio folder.
	 */
	public static String getVoiceCachePath(String url)
	{
		return GlobalDefine.audioDir + cleanUrlTruncated(url);
	}

	/**
	 * The cached recording of a url, or null when it is not on the device.
	 */
	public static File getExistingFile(String url)
	{
		File file = new File(getVoiceCachePath(url));
		return file.exists() ? file : null;
	}

	/**
	 * Whether the file is on the device: a local path as it is, a url as its downloaded copy.
	 */
	public static boolean isFileExists(String url)
	{
		if (isEmpty(url))
			return false;
		return new File(isHttpUrl(url) ? buildCachePath(url) : url).exists();
	}

	/**
	 * Downloads the url into the file; a partial file is removed again. True on success.
	 */
	public static boolean downloadToFile(String url, File file)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			File parent = file.getParentFile();
			if (parent != null)
				parent.mkdirs();
			copyStream(connection.getInputStream(), new FileOutputStream(file));
			return true;
		}
		catch (Exception e)
		{
			file.delete();
			return false;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Downloads a voice recording to its cache path; null when that fails.
	 */
	public static File downloadFile(String url)
	{
		File file = new File(getVoiceCachePath(url));
		return downloadToFile(url, file) ? file : null;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/**
	 * Moves a file; when it cannot be moved it is copied and the original removed.
	 */
	public static void renameFile(String from, String to)
	{
		if (isEmpty(from) || isEmpty(to) || from.equals(to))
			return;
		File source = new File(from);
		File target = new File(to);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		if (!source.renameTo(target))
		{
			copyFileSafe(from, to);
			if (target.exists())
				source.delete();
		}
	}

	/**
	 * Copies a file, leaving the original; a missing source or a failed copy changes nothing.
	 */
	public static void copyFileSafe(String from, String to)
	{
		if (isEmpty(from) || isEmpty(to) || from.equals(to) || !new File(from).exists())
			return;
		try
		{
			File target = new File(to);
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			FileInputStream in = new FileInputStream(from);
			FileOutputStream out;
			try
			{
				out = new FileOutputStream(target);
			}
			catch (IOException e)
			{
				in.close();
				throw e;
			}
			copyStream(in, out);
		}
		catch (IOException e)
		{
			new File(to).delete();
		}
	}

	public static void deleteFile(String path)
	{
		if (!isEmpty(path))
			new File(path).delete();
	}

	/**
	 * Deletes the folder with everything in it. A folder that is not there counts as deleted.
	 */
	public static boolean deleteDirectory(String path)
	{
		if (isEmpty(path))
			return false;
		return deleteTree(new File(path));
	}

	private static boolean deleteTree(File file)
	{
		if (!file.exists())
			return true;
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (!deleteTree(child))
					return false;
			}
		}
		return file.delete();
	}

	public static long getFileSize(String path)
	{
		return new File(path).length();
	}

	// ---------------------------------------------------------------- images

	/**
	 * Copies a camera photo into a new upload file in the image folder, upright and at most 1280
	 * pixels on its long side. Returns the new path, or "" when there is no photo.
	 */
	public static String saveTempUpload(String photoPath)
	{
		if (isEmpty(photoPath) || !new File(photoPath).exists())
			return "";

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);
		options.inSampleSize = calculateSampleSize(options, 1280, 1280);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
		if (bitmap == null)
			return "";
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > 1280)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 1280 / longSide), Math.max(1, bitmap.getHeight() * 1280 / longSide), true);

		int degree = getExifRotation(photoPath);
		if (degree != 0)
			bitmap = rotateBitmap(degree, bitmap);
		String path = getImageCachePath("upload_" + System.currentTimeMillis() + ".jpg");
		saveBitmapToFile(path, bitmap);
		return new File(path).exists() ? path : "";
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth by reqHeight.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		return sampleSize;
	}

	/**
	 * Width and height of the image file, turned as its EXIF orientation says; {0, 0} when it
	 * cannot be read.
	 */
	public static int[] getImageSize(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = Math.max(options.outWidth, 0);
		int height = Math.max(options.outHeight, 0);
		int degree = getExifRotation(path);
		return degree == 90 || degree == 270 ? new int[]{height, width} : new int[]{width, height};
	}

	public static int[] getResourceImageSize(Resources resources, int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
	}

	/**
	 * The clockwise turn the image's EXIF orientation asks for: 0, 90, 180 or 270.
	 */
	public static int getExifRotation(String path)
	{
		try
		{
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				return 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				return 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				return 270;
		}
		catch (IOException e)
		{
			// no EXIF data
		}
		return 0;
	}

	public static Bitmap rotateBitmap(int degree, Bitmap bitmap)
	{
		if (bitmap == null || degree % 360 == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as a JPEG file at the path, replacing what was there.
	 */
	public static void saveBitmapToFile(String path, Bitmap bitmap)
	{
		if (bitmap == null || isEmpty(path))
			return;
		try
		{
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lets the media provider know the file, so pickers and croppers can find it.
	 */
	public static void scanMediaFile(Context context, String path)
	{
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	/**
	 * Draws the view, which need not be on screen, into a bitmap of its measured size. A
	 * background other than 0 is painted first.
	 */
	public static Bitmap captureViewBitmap(View view, int backgroundColor)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getMeasuredWidth(), 1), Math.max(view.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (backgroundColor != 0)
			canvas.drawColor(backgroundColor);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * The small form of a server image: "!thumbnail" after the url. Local paths and urls that
	 * already carry a form stay as they are.
	 */
	public static String appendThumbnailSuffix(String url)
	{
		return withImageSuffix(url, "!thumbnail");
	}

	/**
	 * The normal (large) form of a server image: "!normal" after the url.
	 */
	public static String appendNormalSuffix(String url)
	{
		return withImageSuffix(url, "!normal");
	}

	private static String withImageSuffix(String url, String suffix)
	{
		if (!isHttpUrl(url) || url.endsWith("!normal") || url.endsWith("!thumbnail"))
			return url == null ? "" : url;
		return url + suffix;
	}

	// ---------------------------------------------------------------- animations

	/**
	 * Slides the screen's content up by offset pixels and grows the search button by scale into
	 * a search bar (show), or back (not show). keepButton leaves the button visible at the end of
	 * showing. After hiding the listener hears onDismiss; after showing it hears onDismiss (the
	 * cover's content comes in) and, once that is laid out, onConfirm.
	 */
	public static void animateCoverSlide(int offset, View root, final View button, float scale, final boolean show, final boolean keepButton,
			Activity activity, final SmartCoverTabActivity.TabActionListener listener)
	{
		root.animate().translationY(show ? -offset : 0).setDuration(250).start();
		button.animate().scaleX(show ? scale : 1f).setDuration(250).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				if (show && !keepButton)
					button.setVisibility(View.INVISIBLE);
				else
					button.setVisibility(View.VISIBLE);
				if (listener == null)
					return;
				listener.onDismiss();
				if (show)
					button.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onConfirm();
						}
					});
			}
		}).start();
	}

	// ---------------------------------------------------------------- meetings

	public static ECMeetingManager.ECCreateMeetingParams createMeetingParams(String name, String password, boolean autoClose, boolean autoJoin, String voiceMod)
	{
		ECMeetingManager.ECCreateMeetingParams.Builder builder = new ECMeetingManager.ECCreateMeetingParams.Builder();
		builder.setMeetingName(name).setMeetingPwd(password).setIsAutoClose(autoClose).setIsAutoJoin(autoJoin).setVoiceMod(voiceMod);
		return builder.create();
	}

	public static void inviteMembersToMeeting(String meetingId, String[] members, boolean isSpeak)
	{
		if (ECDevice.getECMeetingManager() == null)
			return;
		ECDevice.getECMeetingManager().inviteMembersJoinToMeeting(meetingId, members, isSpeak, null);
	}
}
