/*
 * Edits a task's start time, end time, duration and reminder, and returns them to the calling
 * screen. onCreate reads the values from the launching intent and keeps an untouched copy in the
 * original* fields. It then wires each row to a dialog whose callback writes the shared startTime,
 * endTime, lastTime and remindList fields and calls refreshTimeViews to redraw them. For an
 * existing job, the confirm button compares the fields with the originals, submits the changed
 * values through SubmitTask and returns only on success; with no job id it returns the values at
 * once. Durations are held in lastTime as seconds and shown through formatDuration.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SubmitTask;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.JobEndTimeDialog;
import com.jalvenix.custom.RemindOptionDialog;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.custom.TimeSelectDialog;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SettingJobTimeNewActivity extends GroupsBaseActivity {
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private TextView leftTitleText;
    private TextView rightTitleText;
    private RelativeLayout startTimeRoot;
    private RelativeLayout lastTimeRoot;
    private RelativeLayout endTimeRoot;
    private RelativeLayout remindRoot;
    private TextView startTimeText;
    private TextView lastTimeText;
    private TextView endTimeText;
    private TextView remindText;
    /**
     * Empty means no saved job yet, in which case confirming returns the values without any
     * network submit.
     */
    private String jobId = "";
    /**
     * Only "1" marks a repeating task, which makes saveJobTime ask for an edit scope before
     * submitting.
     */
    private String cycleEnabled = "";
    private String endTime = "";
    private String startTime = "";
    /**
     * Duration in seconds as a decimal string; unlike the start and end times it may stay null
     * when the intent carries none.
     */
    private String lastTime = "";
    /**
     * Snapshot taken in onCreate before any dialog runs; the confirm button compares against these
     * to decide what changed and what to submit.
     */
    private String originalEndTime = "";
    private String originalStartTime = "";
    private String originalLastTime = "";
    private ArrayList<String> remindList;
    private ArrayList<String> originalRemindList = new ArrayList<String>();
    private boolean isOwner = false;
    private boolean isEditable = false;

    /**
     * When set, refreshTimeViews shows placeholder text for the times and makes the start and end
     * rows unclickable.
     */
    private boolean isUnfinished = false;

    /**
     * Converts a picker label into minutes by its unit suffix, e.g. "3小时" becomes 3 * 60 = 180 and
     * "2周" becomes 2 * 7 * 24 * 60 = 20160. A label with no known unit gives 0, and "1个月" gives
     * Integer.MAX_VALUE, which adjustTimeByMinutes treats as one calendar month rather than as a
     * count of minutes.
     */
    private int parseDurationToMinutes(String durationText) {
        int minutes = 0;
        if (durationText.contains("分钟")) {
            minutes = GroupsHelper.parseIntOr( durationText.replace("分钟", ""), 0);
        } else if (durationText.contains("小时")) {
            minutes = GroupsHelper.parseIntOr( durationText.replace("小时", ""), 0) * 60;
        } else if (durationText.contains("天")) {
            minutes = GroupsHelper.parseIntOr( durationText.replace("天", ""), 0) * 60 * 24;
        } else if (durationText.contains("周")) {
            minutes = GroupsHelper.parseIntOr( durationText.replace("周", ""), 0) * 60 * 24 * 7;
        } else if (durationText.equals("1个月")) {
            minutes = 2147483647;
        }
        return minutes;
    }

    /**
     * Submits the given values and, on a successful result, returns to the caller through
     * returnResult; on failure the screen stays open. A null remindList here means the reminders
     * were not changed.
     */
    private void saveJobTime(final String startTime, final String endTime, final String lastTime, final ArrayList<String> remindList){
	  	if(cycleEnabled != null && cycleEnabled.equals("1")) {
	  		// 循环任务先弹出选择框，选中项序号代替循环标记提交
	  		TaskEditScopeDialog.create(SettingJobTimeNewActivity.this, false, false, new DialogInterface.OnClickListener() {
	  			
	  			@Override
	  			public void onClick(DialogInterface dialog, int which) {
	  				// Built inside the click so it carries the scope the user picked; success then
	  				// follows the same path as the non-repeating case.
	  				SubmitTask task = new SubmitTask(SettingJobTimeNewActivity.this, jobId, startTime, endTime, lastTime, remindList, "" + which, new SubmitTask.SubmitCallback() {
	  					
	  					@Override
	  					public void onSubmitResult(boolean isok,
	  							String jobId, String startTime, String endTime,
	  							ArrayList<String> reminderList) {
	  						if (isok) {
	  							returnResult();
	  						}
	  					}
	  				});
	  				task.executeOnExecutor(NetTask.executor, new Void[0]);
	  			}
	  		}).show();
	  		return;
	  	}
		// Non-repeating tasks submit immediately, passing cycleEnabled through unchanged.
		final SubmitTask fTask = new SubmitTask(this, jobId,startTime,endTime,lastTime, remindList, cycleEnabled, new SubmitTask.SubmitCallback() {
			
			@Override
			public void onSubmitResult(boolean isok,
					String jobId, String startTime, String endTime,
					ArrayList<String> reminderList) {
				if (isok) {
					returnResult();
				}
			}
		});
    	fTask.executeOnExecutor(NetTask.executor, new Void[0]);
    }
    
	private void initViews() {
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        leftTitleText.setText("返回");
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a job id the values are compared with the originals, and each unchanged
				// field falls back to its original value, so the submit always carries a start,
				// end and duration. Without one, nothing is submitted and the current values go
				// straight back to the caller.
				if (!jobId.equals("")){
					boolean isChanged = false;
					String newStartTime = originalStartTime;
					String newEndTime = originalEndTime;
					String newLastTime = originalLastTime;
					// Stays null unless the reminders differ, which tells saveJobTime the
					// reminders were left alone.
					ArrayList<String> newRemindList = null;
					if (!startTime.equals(originalStartTime)) {
						isChanged = true;
						newStartTime = startTime;
					}
					if (!endTime.equals(originalEndTime)) {
						isChanged = true;
						newEndTime = endTime;
					}

					// lastTime can be null when the intent supplied none, so it is guarded unlike
					// the start and end strings.
					if(lastTime != null && !lastTime.equals(originalLastTime)) {
					    isChanged = true;
					    newLastTime = lastTime;
                    }

					// Reminders are compared by position: the same size with equal entries counts
					// as unchanged, e.g. ["a"] against ["a"], while any size difference is a
					// change.
					if (remindList.size() == originalRemindList.size()) {
						for (int i = 0; i < remindList.size(); i++) {
							if (!remindList.get(i).equals(originalRemindList.get(i))) {
								isChanged = true;
								newRemindList = remindList;
								break ;
							}
						}
					} else {
						isChanged = true;
						newRemindList = remindList;
					}

					
					if (isChanged) {
						saveJobTime(newStartTime, newEndTime, newLastTime, newRemindList);
					} else{
						// Nothing differs, so a toast is shown and the screen stays open instead
						// of submitting.
						GroupsHelper.showToast("时间没有更改", 10);
					}
				}else{
					returnResult();
				}				
			}
		});
		rightTitleText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("确定");
		
		
		// Each row opens its own dialog; all of them feed the same fields and refresh the views
		// afterwards.
		startTimeRoot = (RelativeLayout)findViewById(R.id.setting_start_time_root);
		lastTimeRoot = (RelativeLayout)findViewById(R.id.setting_last_time_root);
		endTimeRoot = (RelativeLayout)findViewById(R.id.setting_end_time_root);
		remindRoot = (RelativeLayout)findViewById(R.id.setting_remind_root);
		startTimeText = (TextView)findViewById(R.id.setting_start_time_text);
		lastTimeText = (TextView)findViewById(R.id.setting_last_time_text);
		endTimeText = (TextView)findViewById(R.id.setting_end_time_text);
		remindText = (TextView)findViewById(R.id.setting_remind_text);
		startTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartTimeDialog();
			}
		});

		lastTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                showLastTimeDialog();
			}
		});

		endTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndTimeDialog();
			}
		});

		remindRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRemindDialog();
			}
		});

	}

	/**
	 * Turns a duration into the label for the duration row. A non-null argument is read as
	 * seconds. With null, the duration is computed from startTime and endTime and, as a side
	 * effect, written back to lastTime in seconds. Returns an empty string if either time fails to
	 * parse.
	 */
	private String formatDuration(String timeText) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            int minutes = 0;
            if (timeText != null) {
                // 有返回数据，就直接拿去用吧
                // 任务中心传过来的数据单位是秒，要转成分钟
                minutes = GroupsHelper.parseIntOr(timeText, 0);
                minutes = minutes / 60;
            } else {
                Date startDate = sdf.parse(startTime);
                Date endDate = sdf.parse(endTime);
                long timeDiff = endDate.getTime() - startDate.getTime();
                lastTime = Long.toString(timeDiff / 1000);

                minutes = (int) (timeDiff / 60 / 1000);
            }

            // The unit is chosen by size: under an hour shows minutes, under a day hours, under a
            // week days, and longer whole weeks or days. Fractions use one decimal place, and a
            // remainder under a tenth of the unit is dropped.
            int hour = minutes / 60;
            int day = hour / 24;
            int week = day / 7;

            DecimalFormat df = new DecimalFormat("0.#");
            if (minutes < 60) {
                return minutes + "分钟";
            } else if (hour < 24) {
                // e.g. 5400 seconds is 90 minutes, hour 1 with 30 left over, 0.5 hours, giving
                // "1.5小时"; 65 minutes leaves 5, under 0.1 hours, so it shows "1小时".
                int lastMins = minutes - hour * 60;
                if (lastMins == 0) {
                    return hour + "小时";
                } else {
                    float min = lastMins / 60.0f;
                    if (min < 0.1) {
                        return hour + "小时";
                    }
                    String newMins = df.format(hour + min);
                    return newMins + "小时";
                }
            } else if (day < 7) {
                // e.g. 36 hours gives day 1 with 12 hours left, 0.5 days, so "1.5天"; a remainder
                // of 2 hours or less, under 0.1 day, is dropped.
                int lastHours = hour - day * 24;
                if (lastHours == 0) {
                    return day + "天";
                } else {
                    float hours = lastHours / 24.0f;
                    if (hours < 0.1) {
                        return day + "天";
                    }
                    String newHours = df.format(day + hours);
                    return newHours + "天";
                }
            } else {
                // From 7 days up, only an exact number of weeks shows as weeks: 14 days gives
                // "2周", while 10 days gives "10天" and 10 days 12 hours gives "10.5天".
                int lastHours = hour - day * 24;
                float hours = lastHours / 24.0f;
                float lastDays = day - week * 7;
                if (lastDays == 0 && hours < 0.1) {
                    return week + "周";
                } else if (hours < 0.1) {
                    return day + "天";
                } else {
                    hours = lastHours / 24.0f;
                    String newDay = df.format(day + hours);
                    return newDay + "天";
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hands every current value back with result code 2 and closes; onCreate set RESULT_CANCELED
     * beforehand, so leaving any other way reports a cancel.
     */
    private void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
		intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
		intent.putExtra("INTENT_JOB_LAST_TIME_KEY", lastTime);
		intent.putStringArrayListExtra("INTENT_JOB_REMIND_KEY", remindList);
		intent.putExtra("INTENT_JOB_ID_KEY", jobId);
		setResult(2, intent);
		finish();
	}

    /**
     * Applies a chosen duration by moving the dependent bound. With a start time, the end becomes
     * start plus the duration; with only an end time, the start becomes end minus the duration.
     * With neither set nothing changes and it still returns true, so the duration is kept on its
     * own. Returns false on a parse failure or when the computed start would lie in the past, and
     * the caller then keeps the old duration.
     */
    private boolean adjustTimeByMinutes(int minutes)
    {
        if (startTime.equals("") && endTime.equals("")) {
            // 开始时间，结束时间都空
            return true;
        } else if (!startTime.equals("")) {
            // 开始时间有值，直接算，把结束时间算出来
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date tmpDate = sdf.parse(startTime);
                Calendar startCalendar = new GregorianCalendar();
                startCalendar.setTime(tmpDate);
                // The month value from parseDurationToMinutes adds one calendar month, so the
                // length follows that month rather than a fixed number of days.
                if (minutes == 2147483647) {
                    startCalendar.add(Calendar.MONTH, 1);
                } else {
                    startCalendar.add(Calendar.MINUTE, minutes);
                }
                endTime =  sdf.format(startCalendar.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else if (!endTime.equals("")) {
            // 结束时间有值，往前推算出开始时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Calendar endCalendar = new GregorianCalendar();
                Date endDate = sdf.parse(endTime);
                endCalendar.setTime(endDate);
                if (minutes == 2147483647) {
                    endCalendar.add(Calendar.MONTH, -1);
                } else {
                    endCalendar.add(Calendar.MINUTE, 0 - minutes);
                }

                // Only this backward case checks against the current time; moving the end forward
                // from a start is never rejected here.
                Calendar currentCalendar = new GregorianCalendar();
                if (endCalendar.before(currentCalendar)) {
                    GroupsHelper.showToast("开始时间不能早于当前时间", 10);
                    return false;
                } else {
                    startTime = sdf.format(endCalendar.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Shows a wheel of preset durations. The selected label is converted to minutes and applied to
     * the start or end time, and only on success is it stored and displayed.
     */
    private void showLastTimeDialog() {
        final DateTimePicker picker = new DateTimePicker(SettingJobTimeNewActivity.this);
        picker.initCustomWheel(3, DateTimePicker.durationItems);
        DialogHelper.createTitledDialog(SettingJobTimeNewActivity.this, "选择时间")
                .setView(picker.getRootView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = DateTimePicker.durationItems[picker.getMonthIndex()];
                        int minutes = parseDurationToMinutes(content);
                        // lastTime is stored in seconds, e.g. "2小时" is stored as "7200". The month
                        // marker (Integer.MAX_VALUE) would overflow, so a month is stored as 30 days.
                        if(adjustTimeByMinutes(minutes)) {
                            lastTime = "" + (minutes == 2147483647 ? 30 * 24 * 3600 : minutes * 60);
                            lastTimeText.setText(content);
                            // When start and end are both set, this refresh recomputes lastTime
                            // from their real difference through formatDuration(null) and replaces
                            // the value just stored, so a month then counts the true number of
                            // days in that month.
                            refreshTimeViews(true);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

	/**
	 * Clearing the end time also clears the duration, since it can no longer be derived;
	 * refreshTimeViews then recomputes or resets lastTime from the remaining fields.
	 */
	private void showEndTimeDialog() {
        JobEndTimeDialog dialog = new JobEndTimeDialog(SettingJobTimeNewActivity.this, jobId, startTime, endTime, cycleEnabled, new JobEndTimeDialog.TimeSelectListener() {

            @Override
            public void onResult(boolean isChanged, String newEndTime) {
                if (isChanged) {
                    endTime = newEndTime;
                    if(endTime == null || endTime.equals("")) {
                        lastTime = "";
                    }
                    refreshTimeViews(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * The dialog reports a single value. The list is cleared first, so it ends with at most that
     * one entry, or none when "NO_REMIND" is chosen.
     */
    private void showRemindDialog() {
        RemindOptionDialog dialog = new RemindOptionDialog(SettingJobTimeNewActivity.this, jobId, cycleEnabled, remindList, new RemindOptionDialog.OnValueSelectedListener() {
            @Override
            public void onValueSelected(String value) {
                remindList.clear();
                if (!value.equals("NO_REMIND")) {
                    remindList.add(value);
                }
                refreshRemindText();
            }
        });
        dialog.show();
    }

    /**
     * The start dialog can move both bounds at once, so both fields are replaced from its result;
     * an empty start also clears the duration.
     */
    private void showStartTimeDialog() {
        TimeSelectDialog dialog = new TimeSelectDialog(SettingJobTimeNewActivity.this, jobId, startTime, endTime, cycleEnabled, new TimeSelectDialog.ResultCallback() {
            @Override
            public void onResult(boolean isChanged, String newStartTime, String newEndTime) {
                if (isChanged) {
                    startTime = newStartTime;
                    endTime = newEndTime;
                    if(startTime == null || startTime.equals("")) {
                        lastTime = "";
                    }
                    refreshTimeViews(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Redraws the rows from the fields and keeps lastTime consistent with them: both times set
     * recomputes it, exactly one set clears it and tags the row with -1, and neither set shows any
     * stored duration. The unfinished branch applies the same duration rules but shows
     * placeholders for the times and leaves the reminder text untouched.
     */
    private void refreshTimeViews(boolean fromLastTime) {
        if (this.isUnfinished) {
            startTimeText.setText("前置任务未完成");
            endTimeText.setText("前置任务未完成");
            if(endTime.equals("") && startTime.equals("")){
                // 当前没有选中任何时间.
                if(lastTime == null || lastTime.equals("")){
                    lastTimeText.setText("未设定");
                }else{
                    lastTimeText.setText(formatDuration(lastTime));
                }
            } else if(!endTime.equals("") && !startTime.equals("")) {
                // 同时存在开始时间和结束时间
                // 刷新进行时间
                lastTimeText.setText(formatDuration(null));
            } else {
                // 开始时间和结束时间只有一个有值
                // 设置为默认情况
                lastTimeText.setText("未设定");
                lastTimeText.setTag(-1);
                lastTime = "";
            }
            // 前置任务未完成，不能改时间
            startTimeRoot.setClickable(false);
            endTimeRoot.setClickable(false);
        } else {
            // Clickability is restored here, but rows disabled by updateViewVisibility stay
            // disabled because enabled and clickable are separate flags.
            startTimeRoot.setClickable(true);
            endTimeRoot.setClickable(true);

            if(startTime != null && (! startTime.equals(""))){
                startTimeText.setText(GroupsHelper.formatDateTimeNoSeconds(startTime));
            }else{
                startTimeText.setText("未设定");
            }

            if(endTime != null && (! endTime.equals(""))){
                endTimeText.setText(GroupsHelper.formatDateTimeNoSeconds(endTime));
            }else{
                endTimeText.setText("未设定");
            }

            if(endTime.equals("") && startTime.equals("")){
                // 当前没有选中任何时间.
                if(lastTime == null || lastTime.equals("")){
                    lastTimeText.setText("未设定");
                }else{
                    lastTimeText.setText(formatDuration(lastTime));
                }
            } else if(!endTime.equals("") && !startTime.equals("")) {
                // 同时存在开始时间和结束时间
                // 刷新进行时间
                lastTimeText.setText(formatDuration(null));
            } else {
                // 开始时间和结束时间只有一个有值
                // 设置为默认情况
                lastTimeText.setText("未设定");
                lastTimeText.setTag(-1);
                lastTime = "";
            }

            if(remindList != null && (!remindList.isEmpty())) {
                remindText.setText(GroupsHelper.getReminderText(remindList));
            } else {
                remindText.setText("未设定");
            }
        }
    }

    /**
     * Non-owners do not see the reminder row, and non-editable jobs get all three time rows
     * disabled; onCreate calls this before refreshTimeViews.
     */
    private void updateViewVisibility() {
        if(!this.isOwner){
            remindRoot.setVisibility(View.GONE);
        }

        if(!this.isEditable){
            startTimeRoot.setEnabled(false);
            lastTimeRoot.setEnabled(false);
            endTimeRoot.setEnabled(false);
        }
    }

	/**
	 * An empty list and a single "0" entry both read as no reminder. onCreate calls this after
	 * refreshTimeViews, so it overwrites the reminder text set there.
	 */
	public void refreshRemindText() {

        if(remindList != null && !remindList.isEmpty()){
            if (remindList.size() == 1){
                if(remindList.get(0).equals("0")){
                    remindText.setText("不提醒");
                } else {
                    remindText.setText(GroupsHelper.getReminderText(remindList));
                }
            } else {
                remindText.setText(GroupsHelper.getReminderText(remindList));
            }
        }else{
            remindText.setText("不提醒");
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_job_time_new);
		
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		cycleEnabled = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		endTime = getIntent().getStringExtra("INTENT_JOB_END_TIME_KEY");
		startTime = getIntent().getStringExtra("INTENT_JOB_START_TIME_KEY");
		lastTime = getIntent().getStringExtra("INTENT_JOB_LAST_TIME_KEY");
		isEditable = getIntent().getBooleanExtra("INTENT_JOB_EDIT_KEY", false);
		isOwner = getIntent().getBooleanExtra("INTENT_JOB_OWNER_KEY", false);
		isUnfinished = getIntent().getBooleanExtra("INTENT_JOB_UNFINISH_KEY", false);
		
		// Start and end are normalised to empty strings so the equals comparisons elsewhere never
		// see null; lastTime is left as received and may be null.
		if (endTime == null) {
			endTime = "";
		}
		
		if (startTime == null) {
			startTime = "";
		}
		
		remindList = getIntent().getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
		
		if (remindList == null) {
			remindList = new ArrayList<String>();
		}
		
		// The snapshot is taken before any dialog can change the fields. originalRemindList gets
		// its own copy of the entries because remindList is later cleared and refilled in place.
		originalEndTime = endTime;
		originalStartTime = startTime;
        originalLastTime = lastTime;
		originalRemindList.addAll(remindList);
		initViews(); 

        updateViewVisibility();
        refreshTimeViews(false);
        refreshRemindText();

        // Default result, so backing out through the left button or the system back reports a
        // cancel; returnResult replaces it on confirm.
        setResult(RESULT_CANCELED);
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCurrentUserChanged(boolean userChanged) {
		
	}

}
