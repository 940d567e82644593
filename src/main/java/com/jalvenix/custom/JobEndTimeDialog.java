/*
 * Lets the user set a job's end time from twelve preset options, from a full date-time picker, or
 * by clearing it, and reports the result through TimeSelectListener. The constructor parses the
 * start and end strings into calendars. Then initDialog inflates the layout and initViews wires
 * the options, computing each preset's calendar once and storing it in its button's tag. An
 * accepted choice goes through notifyResult, which dismisses the dialog and returns the end time
 * as "yyyy-MM-dd HH:mm", or an empty string for no deadline. The picker rejects past times, and
 * both picker and presets reject times not after the start. SubmitJobEndTask separately sends a
 * time and comment to GroupApi and reports success or failure to the same listener.
 */
package com.jalvenix.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class JobEndTimeDialog extends Dialog implements View.OnClickListener {

	private TextView timeText;
	private Activity activity;
	private Window window = null;
	/**
	 * One layout per preset option; slot i holds option i+1.
	 */
	private LinearLayout[] timeButtons = new LinearLayout[12];
	private String jobId = "";
	private String startTime = "";
	private String endTime = "";
	/**
	 * A loop value of "1" forbids clearing the end time.
	 */
	private String loop = "";
	/**
	 * Labels for this evening, the three slots tomorrow and the three the day after; presets 2 and
	 * 4 to 9 append the weekday to them.
	 */
	private TextView[] dayTexts = new TextView[7];

	/**
	 * The current end time, where null means no deadline; showTimeText and notifyResult both read
	 * and write it.
	 */
	private GregorianCalendar endCalendar;
	private GregorianCalendar startCalendar;
	
	public interface TimeSelectListener {
		void onResult(boolean success, String date);
	}

	private TimeSelectListener listener;
	private LinearLayout rootLayout;

	@SuppressLint("SimpleDateFormat")
	public JobEndTimeDialog(Activity activity, String id, String stime, String etime, String loop, TimeSelectListener tsl) {
		super(activity, R.style.dialog);
		jobId = id;
		startTime = stime;
		endTime = etime;
		this.loop = loop;
		listener = tsl;

		// An unparsable string is only logged and leaves the calendar null, so a bad end time acts
		// as no deadline and a bad start time as no start limit.
		if (etime != null && !etime.equals("")) {
			String pattern = "yyyy-MM-dd HH:mm";
			SimpleDateFormat testFormat = new SimpleDateFormat(pattern);
			try {
				Date d = testFormat.parse(endTime);
				endCalendar = new GregorianCalendar();
				endCalendar.setTime(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else {
			endCalendar = null;
		}
		
		if (stime != null && !stime.equals("")) {
			String pattern = "yyyy-MM-dd HH:mm";
			SimpleDateFormat testFormat = new SimpleDateFormat(pattern);
			try {
				Date d = testFormat.parse(startTime);
				startCalendar = new GregorianCalendar();
				startCalendar.setTime(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else {
			startCalendar = null;
		}
		
		initDialog(activity);
	}

	/**
	 * Always reports success, because it only formats endCalendar and sends nothing to the server
	 * itself.
	 */
	private void notifyResult() {
		dismiss();
		if (endCalendar != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			endTime = sdf.format(endCalendar.getTime());
		} else
			endTime = "";

		if (listener != null) {
			listener.onResult(true, endTime);
		}
	}

	private void initViews() {
		int index = 0;
		rootLayout = (LinearLayout) findViewById(R.id.set_job_time_root);
		rootLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showDateTimePicker();
			}
		});
		// dayTexts must be filled before setupTimeOption runs, because presets 2 and 4 to 9 write
		// into these labels.
		dayTexts[index++] = (TextView) findViewById(R.id.today_text);
		dayTexts[index++] = (TextView) findViewById(R.id.tomorrow_morning_text);
		dayTexts[index++] = (TextView) findViewById(R.id.tomorrow_afternoon_text);
		dayTexts[index++] = (TextView) findViewById(R.id.tomorrow_evening_text);
		dayTexts[index++] = (TextView) findViewById(R.id.dayafter_morning_text);
		dayTexts[index++] = (TextView) findViewById(R.id.dayafter_afternoon_text);
		dayTexts[index++] = (TextView) findViewById(R.id.dayafter_evening_text);

		index = 0;
		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn1);
		setupTimeOption(timeButtons[index-1], 1);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn2);
		setupTimeOption(timeButtons[index-1], 2);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn3);
		setupTimeOption(timeButtons[index-1], 3);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn4);
		setupTimeOption(timeButtons[index-1], 4);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn5);
		setupTimeOption(timeButtons[index-1], 5);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn6);
		setupTimeOption(timeButtons[index-1], 6);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn7);
		setupTimeOption(timeButtons[index-1], 7);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn8);
		setupTimeOption(timeButtons[index-1], 8);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn9);
		setupTimeOption(timeButtons[index-1], 9);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn10);
		setupTimeOption(timeButtons[index-1], 10);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn11);
		setupTimeOption(timeButtons[index-1], 11);

		timeButtons[index++] = (LinearLayout) findViewById(R.id.set_job_time_btn12);
		setupTimeOption(timeButtons[index-1], 12);

		// timeText must be looked up before showTimeText, which writes to it.
		timeText = (TextView) findViewById(R.id.set_job_time_text);
		showTimeText(endCalendar);
	}

	private void initDialog(Activity activity) {
		this.activity = activity;
		// setContentView must come before initViews, whose findViewById calls would otherwise find
		// no views.
		setContentView(R.layout.dialog_set_job_end);
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		lp.width = (int) (GroupsHelper.getScreenWidth(this.activity,0) * 0.9f);
		window.setAttributes(lp);
		initViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	private void setupTimeOption(LinearLayout btn, int index) {
		if( index == 3){
			// option 3 clears the end time (no deadline)
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For looping jobs, option 3 only shows a toast and leaves the dialog open
					// with the end time unchanged.
					if( loop != null && loop.equals("1")){
						GroupsHelper.showToast("循环任务不能设置为无期限", 10);
						return;
					}
					endCalendar = null;
					showTimeText(endCalendar);
					notifyResult();
				}
			});
			
		}else {
			// Other options go through onClick, which reads back the calendar stored in the
			// button's tag at the end of this method.
			btn.setOnClickListener(this);
			GregorianCalendar calendar = null;
			calendar = new GregorianCalendar();
			
			// Each preset is computed from the time the dialog was built, not the time of the
			// click, so a dialog left open keeps its original values.
			switch (index) {
			case 1:
				// Option 1 is two hours from now with the minutes kept; for example, 14:37 becomes
				// 16:37.
				calendar.add(GregorianCalendar.HOUR_OF_DAY, 2);
				break;
			case 2:
				calendar.set(GregorianCalendar.MINUTE, 0);
				int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
				// Option 2 is today at 18:00. From 18:00 on (hour 18 included), its listener is
				// replaced by one that only shows a toast, so it can no longer be chosen.
				if (hour < 18) {
					calendar.set(GregorianCalendar.HOUR_OF_DAY, 18);
				} else {
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GroupsHelper.showToast("不能设置为过去的时间",10);
						}
					});
				}
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[0]);
				break;
			// Options 4 to 6 are tomorrow at 12, 18 and 22 o'clock, and options 7 to 9 the day
			// after at the same hours. Calendar.add rolls over month and year ends.
			case 4:
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 12);
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[1]);
				break;
			case 5:
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 18);
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[2]);
				break;
			case 6:
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 22);
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[3]);
				break;
			case 7:
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.add(GregorianCalendar.DAY_OF_MONTH, 2);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 12);
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[4]);
				break;
			case 8:
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.add(GregorianCalendar.DAY_OF_MONTH, 2);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 18);
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[5]);
				break;
			case 9:
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.add(GregorianCalendar.DAY_OF_MONTH, 2);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 22);
				appendWeekday(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[6]);
				break;
			case 10:
			case 11:
			case 12:
				calendar.set(GregorianCalendar.MINUTE, 0);
				TextView ttv = null;
				if( index == 10){
					calendar.set(GregorianCalendar.HOUR_OF_DAY, 12);
					ttv = (TextView)btn.findViewById(R.id.set_job_time_text10);
				}
				else if( index == 11 ){
					calendar.set(GregorianCalendar.HOUR_OF_DAY, 18);
					ttv = (TextView)btn.findViewById(R.id.set_job_time_text11);
				}
				else if( index == 12 ){
					calendar.set(GregorianCalendar.HOUR_OF_DAY, 22);
					ttv = (TextView)btn.findViewById(R.id.set_job_time_text12);
				}
				
				// Mon/Tue: this Friday; Wed-Fri: next Monday; otherwise: next Friday
				int week = calendar.get(GregorianCalendar.DAY_OF_WEEK);
				String str = "";
				if( week == GregorianCalendar.MONDAY || 
					week == GregorianCalendar.TUESDAY){
					 calendar.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.FRIDAY);
					 str = "星期五";
				}
				else if( week >= GregorianCalendar.WEDNESDAY && week <= GregorianCalendar.FRIDAY ) {
					 // Adding one to DAY_OF_WEEK_IN_MONTH moves seven days ahead, and setting the
					 // weekday then picks that day within the new week, so the distance depends on
					 // the calendar's first day of week. With Sunday as the first day, a Wednesday
					 // goes to the Monday five days later.
					 calendar.add(GregorianCalendar.DAY_OF_WEEK_IN_MONTH, 1);
					 calendar.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);
					 str = "下星期一";
				}
				else {
					 calendar.add(GregorianCalendar.DAY_OF_WEEK_IN_MONTH, 1);
					 calendar.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.FRIDAY);
					 str = "下星期五";
				}
				
				Log.v("week", ""+week);
				ttv.setText(str);
				break;
			}

			// onClick reads this tag back as the chosen end time.
			btn.setTag(calendar);
		}
	}

	/**
	 * Appends to the label's current text, so a second call on one label would repeat the weekday.
	 * Each dialog inflates its own layout, so here each label gets it once.
	 */
	private void appendWeekday(int week, TextView ttv) {
		String txt = (String) ttv.getText();
		switch (week) {
		case GregorianCalendar.MONDAY:
			ttv.setText(txt + " 星期一");
			break;
		case GregorianCalendar.TUESDAY:
			ttv.setText(txt + " 星期二");
			break;
		case GregorianCalendar.WEDNESDAY:
			ttv.setText(txt + " 星期三");
			break;
		case GregorianCalendar.THURSDAY:
			ttv.setText(txt + " 星期四");
			break;
		case GregorianCalendar.FRIDAY:
			ttv.setText(txt + " 星期五");
			break;
		case GregorianCalendar.SATURDAY:
			ttv.setText(txt + " 星期六");
			break;
		case GregorianCalendar.SUNDAY:
			ttv.setText(txt + " 星期天");
			break;
		}
	}
	
	// true when there is no start time or the date lies after it
	private boolean isNotBeforeStart( GregorianCalendar date ){
		if( startCalendar == null ){
			return true;
		}
		
		// compareTo yields 1 only when date is strictly later, so a time equal to the start is
		// rejected: start 09:00 and a pick of 09:00 give 0 and return false.
		return date.compareTo(startCalendar)==1;
	}

	private void showDateTimePicker() {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		
		// With no end time the picker opens at one hour from now, otherwise at the current end
		// time. Months are made 1-based here and turned back to 0-based for the picker.
		if( endCalendar == null ){
			GregorianCalendar cd = new GregorianCalendar();
			cd.add(GregorianCalendar.HOUR_OF_DAY, 1);
			
			year = cd.get(GregorianCalendar.YEAR);
			month = cd.get(GregorianCalendar.MONTH) + 1;
			day = cd.get(GregorianCalendar.DAY_OF_MONTH);
			hour = cd.get(GregorianCalendar.HOUR_OF_DAY);
			minute = cd.get(GregorianCalendar.MINUTE);
		}
		else {
			year = endCalendar.get(GregorianCalendar.YEAR);
			month = endCalendar.get(GregorianCalendar.MONTH) + 1;
			day = endCalendar.get(GregorianCalendar.DAY_OF_MONTH);
			hour = endCalendar.get(GregorianCalendar.HOUR_OF_DAY);
			minute = endCalendar.get(GregorianCalendar.MINUTE);
		}
		
		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTimeWheelsFull(year, month-1, day, hour, minute);


		final AlertDialog dialog = DialogHelper.createTitledDialog(activity,"选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int month = picker.getMonth();
								int day = picker.getDay();
								int hour = picker.getHour();
								int minute = picker.getMinute();
								int year = picker.getYear();
								GregorianCalendar cd = new GregorianCalendar();
								// getMonth is treated as 1-based, so 1 is subtracted for
								// GregorianCalendar's 0-based month, and the selection carries
								// zero seconds.
								GregorianCalendar select = new GregorianCalendar(year, month-1, day, hour, minute);
								// The check is against the exact current time, so picking the
								// current minute is rejected: at 10:30:15 a choice of 10:30 counts
								// as earlier.
								if( select.compareTo(cd) == -1 ){
									GroupsHelper.showToast("不能设置为过去的时间",10);
									// The AlertDialog button still closes the picker; returning
									// only leaves endCalendar unchanged and keeps the main dialog
									// open.
									return;
								}
								
								if( !isNotBeforeStart(select) ){
									GroupsHelper.showToast("不能早于开始时间",10);
									return;	
								}
								
								endCalendar = select;
								notifyResult();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();

		// The title follows the wheels as they turn, and is also set once after show so it is
		// right before any change.
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				dialog.setTitle(picker.getDateTimeString());
				
			}
		});
		
		dialog.setTitle(picker.getDateTimeString());
	}

	/**
	 * Also stores its argument in endCalendar, so passing a calendar here sets the end time as
	 * well as the label.
	 */
	private void showTimeText(GregorianCalendar cd_) {
		endCalendar = cd_;
		if( cd_ == null ){
			timeText.setText("无期限");
			return;
		}
		StringBuilder sbuilder = new StringBuilder();
		int month = cd_.get(GregorianCalendar.MONTH)+1;
		int day = cd_.get(GregorianCalendar.DAY_OF_MONTH);
		int hour = cd_.get(GregorianCalendar.HOUR_OF_DAY);
		int minute = cd_.get(GregorianCalendar.MINUTE);
		
		sbuilder.append(month+"月");
		sbuilder.append(day+"日");
		sbuilder.append(" ");
		sbuilder.append(GroupsHelper.getWeekdayName(cd_.get(GregorianCalendar.DAY_OF_WEEK)));
		sbuilder.append(" ");
		// The marker is chosen by hour: 12 gets the noon marker, 0 to 11 the morning one, and 13
		// to 23 the afternoon one. The hour stays in 24-hour form, so 22:05 shows the afternoon
		// marker and then "22:05".
		if( hour == 12){
			sbuilder.append("中午");
		}else if(hour<12){
			sbuilder.append("上午");
		}else {
			sbuilder.append("下午");
		}
		sbuilder.append(" ");
		
		// Minutes are padded to two digits but hours are not, giving 9:05 or 18:00.
		DecimalFormat df = new DecimalFormat("00");
		String timestr = hour+":"+df.format(minute);
		
		sbuilder.append(timestr);
		
		timeText.setText(sbuilder.toString());
	}

	@Override
	public void onClick(View v) {
		GregorianCalendar cd = (GregorianCalendar) v.getTag();
		// Only buttons carrying a calendar tag act here, and their time is accepted only if it
		// lies after the start.
		if (cd != null) {
			if( isNotBeforeStart(cd)){
				endCalendar = cd;
				showTimeText(endCalendar);
				notifyResult();
			}else {
				GroupsHelper.showToast("不能早于开始时间",10);
			}
		}
	}
	
	/**
	 * Sends a new end time and a comment for jobId, then reports through the same listener.
	 * AsyncTask runs onPreExecute first, so the progress dialog exists when onPostExecute cancels
	 * it.
	 */
	public class SubmitJobEndTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private BaseContent response;
		private String time;
		private String comment;

		public SubmitJobEndTask(String time, String comment) {
			progressDialog = null;
			response = null;
			this.time = "";
			this.comment = "";
			this.time = time;
			this.comment = comment;
		}

		protected Void doInBackground(Void[] avoid) {
			UserProfile userprofile = SessionManager.getCurrentUser();
			// With no logged-in user, no request is made and response stays null, which is then
			// passed to checkResponse.
			if (userprofile != null)
				response = GroupApi.changeTaskEndDate(userprofile.getId(),
						userprofile.getToken(), jobId, time, comment);
			return null;
		}

		protected void onPostExecute(Void void1) {
			progressDialog.cancel();
			// On success the listener gets the submitted time string, not endTime; on failure a
			// toast is shown and onResult(false, null) is called.
			if (GroupsHelper.checkResponse(response, activity, false)) {
				if (listener != null)
					listener.onResult(true, time);
			} else {
				GroupsHelper.showToast("操作失败",10);
				if (listener != null) {
					listener.onResult(false, null);
				}
			}
			super.onPostExecute(void1);
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialogs.createTitledProgressDialog(
					activity, "提交中...");
			// The user cannot dismiss the progress dialog, so it stays until the request finishes.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
}
