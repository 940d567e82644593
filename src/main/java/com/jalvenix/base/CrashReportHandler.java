/*
 * Collects crash reports and sends them off. init installs the instance as the process-wide
 * default uncaught-exception handler and keeps the previous handler. It also records the context
 * and files directory that the other methods read. On a crash, uncaughtException builds a text
 * report from the build fields refreshed by collectBuildInfo, the custom key-value pairs and the
 * stack traces, posts it over HTTP on a background thread, and then passes the crash on.
 * sendStoredReports separately gathers ".stacktrace" files from the files directory into one
 * email.
 */
package com.jalvenix.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalvenix.service.GroupDataService;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static CrashReportHandler instance = null;

	/**
	 * Upper bound in milliseconds that uncaughtException waits for the upload thread before it
	 * delegates.
	 */
	private static final long UPLOAD_WAIT_MS = 5000L;
	private static final String FEEDBACK_URL = "http://feedback.example/groups/services/rest/feedback/submitLog";
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Filled by addCustomInfo, where a repeated key keeps only its last value; every report prints
	 * it.
	 */
	HashMap<String, String> customInfo = new HashMap<String, String>();
	String appVersion;
	String packageName;
	String filesPath;
	String phoneModel;
	String androidVersion;
	String board, brand, device, display, fingerprint, host, buildId, buildModel, product, tags, buildType, buildUser;
	long buildTime;
	String supportEmail = "support@example.com";

	String userId;

	/**
	 * Joins entries as "key = value" lines in HashMap iteration order, which is unspecified; an
	 * empty map gives "".
	 */
	private String buildCustomInfoText() {
		String res = "";
		Iterator keys = customInfo.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next().toString();
			String val = customInfo.get(key);
			res += key + " = " + val + "\n";
		}
		return res;
	}

	/**
	 * mkdir makes sure the directory exists first. list returns bare names, so callers prepend
	 * filesPath, which is set only by init.
	 */
	private String[] listTraceFiles() {
		File pathFile = new File(filesPath + "/");
		pathFile.mkdir();
		String[] toReturn = pathFile.list(new FilenameFilter() {

			public boolean accept(File file, String s) {
				return s.endsWith(".stacktrace");
			}
		});
		return toReturn;
	}

	private void saveStackTrace(String trace) {
		try {
			// The name gets a random number from 0 to 99998, and openFileOutput writes into the
			// same files directory that listTraceFiles scans.
			String fileName = "stack-" + (new Random()).nextInt(99999) + ".stacktrace";
			FileOutputStream stackStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			stackStream.write(trace.getBytes());
			stackStream.close();
		}
		catch (Exception e) {
		}
	}

	private void sendReportEmail(Context context, String trace) {
		Intent i = new Intent(Intent.ACTION_SEND);
		String subject = context.getResources().getString(R.string.CrashReport_MailSubject);
		String body = context.getResources().getString(R.string.CrashReport_MailBody) + "\n\n" + trace + "\n\n";
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { supportEmail });
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.setType("message/rfc822");
		// Sending goes through a chooser, so nothing leaves the device until the user picks an app
		// and sends.
		context.startActivity(Intent.createChooser(i, "Title:"));
	}

	public static CrashReportHandler getInstance() {
		if (instance == null) {
			instance = new CrashReportHandler();
		}
		return instance;
	}

	/**
	 * Runs the POST on its own thread, which is returned so the caller can wait for it. Fields are
	 * sent form-encoded as UTF-8. An IOException is only printed and is not retried.
	 */
	private Thread uploadReport(final String data, final String name) {

		Thread upload = new Thread(new Runnable() {

			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(FEEDBACK_URL);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// uncaughtException passes the device tag as name and the full report as data.
				params.add(new BasicNameValuePair("name", name));
				params.add(new BasicNameValuePair("data", data));
				params.add(new BasicNameValuePair("system", "android"));

				try {
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					client.execute(post);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		upload.start();
		return upload;
	}

	public void addCustomInfo(String key, String value) {
		customInfo.put(key, value);
	}

	public void sendStoredReports(Context context) {
		try {
			if (hasStoredTraces()) {
				// index is tested before it increments, so the files at positions 0 through 5 are
				// read, six at most. Every listed file is deleted, whether it was read or not.
				int max = 5;
				String trace = "";
				int index = 0;
				for (String file : listTraceFiles()) {
					if (index++ <= max) {
						trace += "New Trace collected :\n";
						trace += "=====================\n ";

						String filePath = filesPath + "/" + file;
						BufferedReader br = new BufferedReader(new FileReader(filePath));
						String line;
						while ((line = br.readLine()) != null) {
							trace += line + "\n";
						}
						br.close();

					}
					File curFile = new File(filesPath + "/" + file);
					curFile.delete();
				}
				// One email carries all the collected traces; an exception while reading skips the
				// email and leaves the later files on disk.
				sendReportEmail(context, trace);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDeviceInfo() {
		// Refreshes every build field from the context saved by init before formatting, so init
		// must have run first.
		collectBuildInfo(context);

		String report = "";
		report += "Version : " + appVersion + "\n";
		report += "Package : " + packageName + "\n";
		report += "FilePath : " + filesPath + "\n";
		report += "Phone Model" + phoneModel + "\n";
		report += "Android Version : " + androidVersion + "\n";
		report += "Board : " + board + "\n";
		report += "Brand : " + brand + "\n";
		report += "Device : " + device + "\n";
		report += "Display : " + display + "\n";
		report += "Finger Print : " + fingerprint + "\n";
		report += "Host : " + host + "\n";
		report += "ID : " + buildId + "\n";
		report += "Model : " + buildModel + "\n";
		report += "Product : " + product + "\n";
		report += "Tags : " + tags + "\n";
		report += "Time : " + buildTime + "\n";
		report += "Type : " + buildType + "\n";
		report += "User : " + buildUser + "\n";
		report += "UserId : " + userId + "\n";
		// Both memory values are in kilobytes; getAvailableMemory reports -1 if its query fails.
		report += "Total Internal memory : " + getTotalMemory() + "\n";
		report += "Available Internal memory : " + getAvailableMemory() + "\n";

		return report;
	}

	public void init(Context context) {
		// With no context the handler is not installed, and context and filesPath stay unset.
		if (context == null)
			return;
		// The previous handler is saved before being replaced so that uncaughtException can hand
		// the crash on afterwards.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
		filesPath = context.getFilesDir().getAbsolutePath();
	}

	void collectBuildInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			// Version
			pi = pm.getPackageInfo(context.getPackageName(), 0);

			appVersion = pi.versionName;
			// Package name
			packageName = pi.packageName;
			// Device model
			phoneModel = android.os.Build.MODEL;
			// Android version
			androidVersion = android.os.Build.VERSION.RELEASE;

			board = android.os.Build.BOARD;
			brand = android.os.Build.BRAND;
			device = android.os.Build.DEVICE;
			display = android.os.Build.DISPLAY;
			fingerprint = android.os.Build.FINGERPRINT;
			host = android.os.Build.HOST;
			buildId = android.os.Build.ID;
			buildModel = android.os.Build.MODEL;
			product = android.os.Build.PRODUCT;
			tags = android.os.Build.TAGS;
			buildTime = android.os.Build.TIME;
			buildType = android.os.Build.TYPE;
			buildUser = android.os.Build.USER;

			// userId keeps its earlier value, or null, when there is no current user.
			if (UserSession.getCurrentUser() != null) {
				userId = UserSession.getCurrentUser().getId();
			}

		}
		catch (Exception e) {
			// An exception stops the assignments where it occurs, and fields set before it keep
			// their new values.
			e.printStackTrace();
		}
	}

	public boolean hasStoredTraces() {
		return listTraceFiles().length > 0;
	}

	/**
	 * Joins model, Android release and app version with underscores, for example "M1_9_1.0";
	 * before collectBuildInfo has run, each part reads "null".
	 */
	public String getDeviceTag() {
		return phoneModel + "_" + androidVersion + "_" + appVersion;
	}

	public long getAvailableMemory() {

		try {
			ActivityManager activityManager = (ActivityManager) IKanApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// availMem is in bytes, so dividing by 1024 gives kilobytes.
			return memoryInfo.availMem / 1024;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Reads only the first line of /proc/meminfo, the total memory line, and returns the number
	 * between the colon and the "k" of its unit.
	 */
	public long getTotalMemory() {
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
		String firstLine = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(memInfoPath), 8);
			firstLine = reader.readLine();// 读取meminfo第一行，系统内存大小
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// For "MemTotal:  3891224 kB" the substring is " 3891224 " and trim leaves 3891224.
		return Integer.parseInt(firstLine.substring(firstLine.indexOf(':') + 1, firstLine.indexOf('k')).trim());
	}

	/**
	 * Order matters here: report, stop the TCP client, start the upload thread, wait for it, and
	 * only then delegate. The default handler normally ends the process, so it must run last.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String report = "Error Report collected on : " + new Date().toString();
		report += "\n";
		report += "\n";
		report += "Informations :";
		report += "\n";
		report += "==============";
		report += "\n";
		report += "\n";
		report += getDeviceInfo();
		report += "Custom Informations :\n";
		report += "=====================\n";
		report += buildCustomInfoText();
		report += "\n\n";
		report += "Stack : \n";
		report += "======= \n";
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		report += result.toString();
		report += "\n";
		report += "Cause : \n";
		report += "======= \n";

		// The buffer is cleared before each cause, so each cause's trace is appended on its own
		// without the text already added.
		Throwable cause = e.getCause();
		while (cause != null) {
			result.getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			report += result.toString();
			cause = cause.getCause();
		}
		printWriter.close();
		report += "****  End of current Report ***";
		Log.e("CrashReport", report);

		GroupDataService.getInstance().stopTcpClient();
		Thread upload = uploadReport(report, getDeviceTag());
		// The default handler ends the process, so the upload gets a few seconds to finish first.
		try {
			// join returns as soon as the upload thread ends, so a fast upload does not use up the
			// full wait.
			upload.join(UPLOAD_WAIT_MS);
		}
		catch (InterruptedException ignored) {
		}

		// Reached once the upload ends, the wait times out or the wait is interrupted.
		defaultHandler.uncaughtException(t, e);
	}
}
