/*
 * Lets the user postpone a job by one of twelve preset amounts, or open the full time editor by
 * tapping the root layout. Each button's tag holds a minute count or a MONTH or NO_END marker. A
 * click turns that tag, the job's start and end strings and its started or expired state into new
 * start and end times in "yyyy-MM-dd HH:mm". Cyclic jobs first ask for an edit scope through
 * TaskEditScopeDialog. SubmitTask then sends the change, its callback writes the returned dates
 * back into the job, stores the job in GroupDataService and reports the result to
 * OnDelayChangeListener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SubmitTask;
import com.jalvenix.base.SubmitTask.SubmitCallback;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class JobDelayDialog extends Dialog {

	private Activity activity = null;
	private Window window = null;
	/**
	 * Index i here pairs with timeValues[i] and with layout button id btn(i+1).
	 */
	private LinearLayout[] timeButtons = new LinearLayout[12];
	private LinearLayout rootLayout = null;
	private JobItemContent job = null;
	/**
	 * Numeric entries are added with Calendar.MINUTE, so "1440" moves a time by 24 hours. MONTH
	 * adds one calendar month, and NO_END clears both times.
	 */
	private String[] timeValues = { "15", "30", "45", "60", "120", "240", "1440",
			"2880", "4320", "10080", MONTH_TAG, NO_END_TAG };
	private OnDelayChangeListener listener = null;
	private final static String MONTH_TAG = "MONTH"; 
	private final static String NO_END_TAG = "NO_END";
	private UserProfile currentUser = null;
	
	public JobDelayDialog(Activity context,JobItemContent job, OnDelayChangeListener listener) {
		super(context, R.style.dialog);
		this.job = job;
		this.listener = listener;
		currentUser = UserSession.getCurrentUser();
		initView(context);
	}

	private void initView(Activity activity) {
		this.activity = activity;
		this.setContentView(R.layout.dialog_task_delay);
		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		window.setGravity(Gravity.CENTER);
		
		//设置Dialog的窗口大小
		lp.width = (int)(GroupsHelper.getScreenWidth(this.activity, 0) * 0.9f);
		window.setAttributes(lp);
		
		initTimeButtons();

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
	}
	
	private void initTimeButtons(){
		timeButtons[0] = (LinearLayout)findViewById(R.id.set_job_time_btn1);
		bindTimeButton(timeButtons[0],0);
		timeButtons[1] = (LinearLayout)findViewById(R.id.set_job_time_btn2);
		bindTimeButton(timeButtons[1],1);
		timeButtons[2] = (LinearLayout)findViewById(R.id.set_job_time_btn3);
		bindTimeButton(timeButtons[2],2);
		timeButtons[3] = (LinearLayout)findViewById(R.id.set_job_time_btn4);
		bindTimeButton(timeButtons[3],3);
		timeButtons[4] = (LinearLayout)findViewById(R.id.set_job_time_btn5);
		bindTimeButton(timeButtons[4],4);
		timeButtons[5] = (LinearLayout)findViewById(R.id.set_job_time_btn6);
		bindTimeButton(timeButtons[5],5);
		timeButtons[6] = (LinearLayout)findViewById(R.id.set_job_time_btn7);
		bindTimeButton(timeButtons[6],6);
		timeButtons[7] = (LinearLayout)findViewById(R.id.set_job_time_btn8);
		bindTimeButton(timeButtons[7],7);
		timeButtons[8] = (LinearLayout)findViewById(R.id.set_job_time_btn9);
		bindTimeButton(timeButtons[8],8);
		timeButtons[9] = (LinearLayout)findViewById(R.id.set_job_time_btn10);
		bindTimeButton(timeButtons[9],9);
		timeButtons[10] = (LinearLayout)findViewById(R.id.set_job_time_btn11);
		bindTimeButton(timeButtons[10],10);
		timeButtons[11] = (LinearLayout)findViewById(R.id.set_job_time_btn12);
		bindTimeButton(timeButtons[11],11);
		
		rootLayout = (LinearLayout)findViewById(R.id.set_job_time_root);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JobDelayDialog.this.dismiss();
				
				boolean isMine = false;

				// isMine is true when the current user appears among the job's owners; it is
				// passed on to the time-setting screen.
				if (job.findOwner(currentUser.getId()) != null) {
					isMine = true;
				}

				// Opens the full editor seeded with the job's current end, start, notice set and
				// cycle flag.
				ActivityLauncher.openSettingJobTime(activity, job.getId(), job.getEnd_date_normal(), job.getStart_date(), null,
						job.getNotice_set(), job.getIs_cycle(), true, isMine, false);
			}
		});
	}
	
	private void bindTimeButton(LinearLayout view,int position){
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JobDelayDialog.this.dismiss();
				// The tag is read at click time; it is set by the last statement of
				// bindTimeButton.
				String time = (String) v.getTag();
				
				String startDate = job.getStart_date();
				String endDate = job.getEnd_date_normal();
				
				String startTime = null;
				String endTime = null;
				String noticeMinutes = null;
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				// NO_END sends empty start and end strings, with no date arithmetic.
				if( time.equals(NO_END_TAG) ){
					startTime = "";
					endTime = "";
				}else if(startDate.equals("") && endDate.equals("")){
					//啥也没有, 加上延误的时间
					GregorianCalendar cal = new GregorianCalendar();
					// With no dates, the base is now. For example, "30" tapped at 14:00 gives end
					// 14:30, and the start stays null.
					if(time.equals(MONTH_TAG)){
						cal.add(Calendar.MONTH,1);
					}else{
						// Text that does not parse as an int gives 0 minutes, so the time stays at
						// the base.
						cal.add(Calendar.MINUTE,  GroupsHelper.parseIntOr(time,0));
					}
					endTime = formatter.format(cal.getTime());
				}else if(!startDate.equals("") && endDate.equals("")){
					//只有开始时间，没有结束时间，则推迟开始时间

					GregorianCalendar cal = new GregorianCalendar();
					// A job that has not started is pushed from its own start; a started one is
					// pushed from now. A parse failure leaves the base at now.
					if(!job.isJobStart()){ //没开始的话,就以开始时间为基础
						try {
							cal.setTime(formatter.parse(startDate));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					if(time.equals(MONTH_TAG)){
						cal.add(Calendar.MONTH,1);
					}else{
						cal.add(Calendar.MINUTE,  GroupsHelper.parseIntOr(time,0));
					}
					startTime = formatter.format(cal.getTime());
				}else if(startDate.equals("") && !endDate.equals("")){
					//只有结束时间，没有开始时间，则推迟结束时间
					GregorianCalendar cal = new GregorianCalendar();
					// Same rule for end-only jobs: an unexpired job is pushed from its end date,
					// an expired one from now.
					if(!job.isJobExired()){ //没到期的话,就以结束时间为基础
						try {
							cal.setTime(formatter.parse(endDate));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					if(time.equals(MONTH_TAG)){
						cal.add(Calendar.MONTH,1);
					}else{
						cal.add(Calendar.MINUTE,  GroupsHelper.parseIntOr(time,0));
					}
					endTime = formatter.format(cal.getTime());
				}else if(!startDate.equals("") && !endDate.equals("")){
					//两者都有，保持时长不变，一起推迟
					try {
						// With both dates, the duration is kept. For example, start 09:00 and end
						// 10:30 give 90 minutes. A 60-minute delay on an unstarted job gives 10:00
						// to 11:30.
						Date d = formatter.parse(startDate);
						Date d2 = formatter.parse(endDate);
						
						// The millisecond difference is divided by 60000 and cast to int, so
						// seconds are dropped. The duration string is passed as noticeMinutes.
						int minutes = (int)((d2.getTime() - d.getTime()) / (1000*60)) ;
						
						noticeMinutes = "" + minutes;
						
						GregorianCalendar cal = new GregorianCalendar();
						GregorianCalendar cal2 = new GregorianCalendar();
						if(!job.isJobStart()){ //没开始的话,就以开始时间为基础
							try {
								cal.setTime(formatter.parse(startDate));
							} catch (ParseException e2) {
								e2.printStackTrace();
							}
						}
						
						if(time.equals(MONTH_TAG)){
							cal.add(Calendar.MONTH,1);
						}else{
							cal.add(Calendar.MINUTE,  GroupsHelper.parseIntOr(time,0));
						}
						
						cal2.setTime(cal.getTime());
						cal2.add(Calendar.MINUTE, minutes);
						startTime = formatter.format(cal.getTime());
						endTime = formatter.format(cal2.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
						startTime = startDate;
						endTime = endDate;
					}
				}
				
				// Only is_cycle "1" asks for an edit scope. The chosen index `which` goes to
				// SubmitTask as a string.
				if (job.getIs_cycle().equals("1")) {
					// Final copies are needed because the anonymous listener captures them.
					final String finalStartTime = startTime;
					final String finalEndTime = endTime;
					final String finalNoticeMinutes = noticeMinutes;
					
					TaskEditScopeDialog.create(activity, false, false, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SubmitTask(activity, job.getId(), finalStartTime, finalEndTime, finalNoticeMinutes, null,
									which + "", new SubmitCallback() {

										@Override
										public void onSubmitResult(boolean ret, String remark,
												String startDate, String endDate,
												ArrayList<String> noticeSet) {
											// Only non-null values from the reply overwrite the
											// job. The job is stored and the listener notified
											// even when ret is false.
											if (startDate != null) {
												job.setStart_date(startDate);
											}
											
											if (endDate != null) {
												job.setEnd_date_normal(endDate);
												
											}
											if (noticeSet != null) {
												job.setNotice_set(noticeSet);
											}
											
											GroupDataService.getInstance().updateJob(job);
											if (listener != null) {
												listener.onResult(ret);
											}
										}
									}).executeOnExecutor(NetTask.executor);
						}
					}).show();
				} else {
					// Non-cyclic jobs are submitted at once with an empty scope string.
					new SubmitTask(activity, job.getId(), startTime, endTime, noticeMinutes, null,
							"", new SubmitCallback() {

								@Override
								public void onSubmitResult(boolean ret, String remark,
										String startDate, String endDate,
										ArrayList<String> noticeSet) {
									if (startDate != null) {
										job.setStart_date(startDate);
										
									}
									if (endDate != null) {
										job.setEnd_date_normal(endDate);
										
									}
									if (noticeSet != null) {
										job.setNotice_set(noticeSet);
									}
									
									GroupDataService.getInstance().updateJob(job);
									if (listener != null) {
										listener.onResult(ret);
									}
								}
							}).executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		view.setTag(timeValues[position]);
	}
	
	public interface OnDelayChangeListener{
		void onResult(boolean result);
	}

}
