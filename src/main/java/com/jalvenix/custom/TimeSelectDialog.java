/*
 * Shows a dialog for choosing the start of a time range and reports the start and end back as
 * "yyyy-MM-dd HH:mm" strings through ResultCallback. The constructor parses the incoming start and
 * end, then setupWindow inflates the layout, sizes the window and calls bindViews. bindViews wires
 * a root row that opens a wheel date-time picker, plus twelve preset buttons. bindTimeButton
 * computes each preset's calendar and stores it as the button's tag. onClick, the clear button and
 * the picker's confirm button each set startTime and then call confirmSelection, which derives the
 * end, dismisses the dialog and fires the callback.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.valmedor.www.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeSelectDialog extends Dialog implements android.view.View.OnClickListener
{
	private Window window = null;
	private Activity activity;
	
	private LinearLayout timeRootLayout;
	/**
	 * Slot i holds the button bound with index i+1, so the index passed to bindTimeButton is one
	 * more than the array position.
	 */
	private LinearLayout[] timeButtons = new LinearLayout[12];
	
	private TextView timeText;	
	/**
	 * Day labels for the presets; each gets a weekday name appended by bindTimeButton, so they
	 * must be looked up before the buttons are bound.
	 */
	private TextView[] dayTexts = new TextView[7];
	
	private String label = "";
	private String startTimeText = "";
	private String endTimeText = "";
	private String note = "";
	private String reserved = "";
	/**
	 * Stays null when the text is empty or does not parse, which showDatePicker reads as "no start
	 * yet" and confirmSelection reads as "clear the start".
	 */
	private GregorianCalendar startTime;
	private GregorianCalendar endTime;
	private ResultCallback callback;

	public TimeSelectDialog(Activity context,String label,String startTime,String endTime,String note,ResultCallback callback)
	{
		super(context, R.style.dialog);
		this.label = label;
		this.startTimeText = startTime;
		this.endTimeText = endTime;
		this.note = note;
		this.callback = callback;
		if(startTimeText != null && !startTimeText.equals(""))
		{
			SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm" );
	        try
            {
		        // On a ParseException the stack trace is printed and startTime keeps its default
		        // null, as if no start had been given.
		        Date curDate = sdf.parse(this.startTimeText);
		        this.startTime = new GregorianCalendar();
		        this.startTime.setTime(curDate);
            }
	        catch (ParseException e)
            {
		        e.printStackTrace();
            }
		}
		else
		{
			this.startTime = null;
		}
		
		if(this.endTimeText != null && !this.endTimeText.equals(""))
		{
			SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm" );
	        try
            {
		        Date curDate = sdf.parse(this.endTimeText);
		        this.endTime = new GregorianCalendar();
		        this.endTime.setTime(curDate);
            }
	        catch (ParseException e)
            {
		        e.printStackTrace();
            }
		}
		else
		{
			this.endTime = null;
		}
		
		// Must run last, since setupWindow binds views and computes presets that read the fields
		// set above.
		this.setupWindow(context);
	}
	
	private void confirmSelection()
	{
		// The dialog closes before the end is computed, so the callback runs with the dialog
		// already dismissed.
		this.dismiss();
		if(this.startTime != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm" );
			
			// With no complete previous range, the end is one hour after the new start; for
			// example, a 14:00 start gives a 15:00 end.
			if(this.endTimeText == null || this.endTimeText.equals("") || this.startTimeText == null || this.startTimeText.equals(""))
			{
				// No previous range: end one hour after the new start
				GregorianCalendar curend = new GregorianCalendar();
				curend.setTime(this.startTime.getTime());
				curend.add(Calendar.HOUR_OF_DAY, 1);
				this.endTimeText = sdf.format(curend.getTime());
			}
			else
			{
				// Keep the previous duration, shifted to the new start
				try
				{
					Date date1 = sdf.parse(this.startTimeText);
					Date date2 = sdf.parse(this.endTimeText);
					// Duration in whole minutes between the old start and end; for example, an old
					// range of 09:00 to 10:30 gives 90, so a new 14:00 start ends at 15:30.
					long mindiff = (date2.getTime() - date1.getTime())/(60*1000);
					GregorianCalendar curend = new GregorianCalendar();
					curend.setTime(this.startTime.getTime());
					curend.add(Calendar.MINUTE, (int)mindiff);
					this.endTimeText = sdf.format(curend.getTime());
				}
				catch(Exception e)
				{
					
				}
			}
			
			// Overwritten only after the end is derived, because the duration above needs the old
			// start text.
			this.startTimeText = sdf.format(this.startTime.getTime());
		}
		else
		{
			// Clearing the start leaves endTimeText as it was, so the callback can receive an
			// empty start with a non-empty end.
			this.startTimeText = "";
		}
		
		if(this.callback != null)
		{
			// confirm is passed as true on every path through this class.
			callback.onResult(true,this.startTimeText, this.endTimeText);
		}
	}
	
	private void bindViews()
    {
		timeRootLayout = (LinearLayout)this.findViewById(R.id.set_job_time_root);
		timeRootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker();	
			}
		});

		dayTexts[0] = (TextView)this.findViewById(R.id.today_text);
		dayTexts[1] = (TextView)this.findViewById(R.id.tomorrow_morning_text);
		dayTexts[2] = (TextView)this.findViewById(R.id.tomorrow_afternoon_text);
		dayTexts[3] = (TextView)this.findViewById(R.id.tomorrow_evening_text);
		dayTexts[4] = (TextView)this.findViewById(R.id.dayafter_morning_text);
		dayTexts[5] = (TextView)this.findViewById(R.id.dayafter_afternoon_text);
		dayTexts[6] = (TextView)this.findViewById(R.id.dayafter_evening_text);
				
		timeButtons[0] = (LinearLayout)this.findViewById(R.id.set_job_time_btn1);
		bindTimeButton(timeButtons[0], 1);
		
		timeButtons[1] = (LinearLayout)this.findViewById(R.id.set_job_time_btn2);
		bindTimeButton(timeButtons[1], 2);
		
		timeButtons[2] = (LinearLayout)this.findViewById(R.id.set_job_time_btn3);
		bindTimeButton(timeButtons[2], 3);
		
		timeButtons[3] = (LinearLayout)this.findViewById(R.id.set_job_time_btn4);
		bindTimeButton(timeButtons[3], 4);
		
		timeButtons[4] = (LinearLayout)this.findViewById(R.id.set_job_time_btn5);
		bindTimeButton(timeButtons[4], 5);
		
		timeButtons[5] = (LinearLayout)this.findViewById(R.id.set_job_time_btn6);
		bindTimeButton(timeButtons[5], 6);
		
		timeButtons[6] = (LinearLayout)this.findViewById(R.id.set_job_time_btn7);
		bindTimeButton(timeButtons[6], 7);
		
		timeButtons[7] = (LinearLayout)this.findViewById(R.id.set_job_time_btn8);
		bindTimeButton(timeButtons[7], 8);
		
		timeButtons[8] = (LinearLayout)this.findViewById(R.id.set_job_time_btn9);
		bindTimeButton(timeButtons[8], 9);
		
		timeButtons[9] = (LinearLayout)this.findViewById(R.id.set_job_time_btn10);
		bindTimeButton(timeButtons[9], 10);
		
		timeButtons[10] = (LinearLayout)this.findViewById(R.id.set_job_time_btn11);
		bindTimeButton(timeButtons[10], 11);
		
		timeButtons[11] = (LinearLayout)this.findViewById(R.id.set_job_time_btn12);
		bindTimeButton(timeButtons[11], 12);
		
		timeText = (TextView)findViewById(R.id.set_job_time_text);
    }
	
	private void setupWindow(Activity context)
    {
        activity = context;
        this.setContentView(R.layout.dialog_set_job_start);
        WindowManager.LayoutParams w_lp;
        
        window = getWindow();
        w_lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Width is 90% of the value GroupsHelper.getScreenWidth returns, truncated to an int.
        w_lp.width = (int)(GroupsHelper.getScreenWidth(activity,0)*0.9f);
        window.setAttributes(w_lp);
        // Runs after setContentView, because findViewById only finds views once the layout is set.
        bindViews();
       
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }
	
	private void bindTimeButton(LinearLayout btn,int index)
	{
		// Index 3 stores no tag and skips the shared onClick; it clears the start and confirms at
		// once.
		if(index == 3)
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startTime = null;
					confirmSelection();							
				}
			});
			return;
		}
		
		btn.setOnClickListener(this);
		// Starts at the current time; index 1 matches no case, so its tag is simply now, seconds
		// included.
		GregorianCalendar calendar = new GregorianCalendar();
		TextView textView = null;
		switch(index)
		{
		case 2:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
			// Before 14:00 the preset is today at 14:00; for example, at 10:35 the tag becomes
			// 14:00. From 14:00 on, the click listener is replaced by one that only shows a toast.
			if(hour < 14)
			{
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 14);
			}
			else
			{
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GroupsHelper.showToast("不能设置为过去的时间",10);
					}
				});
				appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[0]);
			}
		}	
			break;
		case 4:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			// Adding a day before fixing the hour lets the calendar roll over month and year ends.
			calendar.add(GregorianCalendar.DATE, 1);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 9);
			appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[1]);
		}
			
			break;
		case 5:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.add(GregorianCalendar.DATE, 1);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 14);
			appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[2]);
		}
			break;
		case 6:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.add(GregorianCalendar.DATE, 1);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 20);
			appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[3]);
		}
			break;
		case 7:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.add(GregorianCalendar.DATE, 2);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 9);
			appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[4]);
		}
			break;
		case 8:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.add(GregorianCalendar.DATE, 2);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 14);
			appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[5]);
		}
			break;
		case 9:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.add(GregorianCalendar.DATE, 2);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 20);
			appendWeekdayName(calendar.get(GregorianCalendar.DAY_OF_WEEK), dayTexts[6]);
		}
			break;
		case 10:
		case 11:
		case 12:
		{
			calendar.set(GregorianCalendar.MINUTE, 0);
			
			// For indexes 10 to 12 only the hour differs: 9, 14 or 20.
			if(index == 10)
			{
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 9);
				textView = (TextView)btn.findViewById(R.id.set_job_time_text10);
			}
			else if(index == 11)
			{
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 14);
				textView = (TextView)btn.findViewById(R.id.set_job_time_text11);
			}
			else if(index == 12)
			{
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 20);
				textView = (TextView)btn.findViewById(R.id.set_job_time_text12);
			}
			
			int dayOfWeek = calendar.get(GregorianCalendar.DAY_OF_WEEK);
			
			// Monday/Tuesday: this Friday; Wednesday-Friday: next Monday; weekend: next Friday
			if(dayOfWeek == 2 || dayOfWeek == 3)
			{
				calendar.set(GregorianCalendar.DAY_OF_WEEK, 6);
				textView.setText("星期五");
			}
			else if(dayOfWeek >= 4 && dayOfWeek <= 6)
			{
				// Moves one week ahead and then sets the weekday within that week. For example,
				// from a Wednesday (4), the result is weekday 2 of the following week, and the
				// label shows the matching text.
				calendar.add(GregorianCalendar.WEEK_OF_MONTH, 1);
				calendar.set(GregorianCalendar.DAY_OF_WEEK, 2);
				textView.setText("下星期一");
			}
			else
			{
				calendar.add(GregorianCalendar.WEEK_OF_MONTH, 1);
				calendar.set(GregorianCalendar.DAY_OF_WEEK, 6);
				textView.setText("下星期五");
				
			}
		}
			
			break;
		}
		
		// The calendar object itself becomes the tag; onClick later assigns this same object to
		// startTime.
		btn.setTag(calendar);
	}
	
	/**
	 * weekday uses Calendar's numbering, 1 for Sunday through 7 for Saturday. The name is added
	 * after a space to the label's current text; any other value leaves the label unchanged.
	 */
	private void appendWeekdayName(int weekday,TextView textView)
	{
		String text = (String)textView.getText();
		switch(weekday)
		{
		case 1:
			text = text + " 星期天";
			break;
		case 2:
			text = text + " 星期一";
			break;
		case 3:
			text = text + " 星期二";
			break;
		case 4:
			text = text + " 星期三";
			break;
		case 5:
			text = text + " 星期四";
			break;
		case 6:
			text = text + " 星期五";
			break;
		case 7:
			text = text + " 星期六";
			break;
		default:
			return;
		}
		textView.setText(text);
	}
	
	private void showDatePicker()
	{
		int year;
		int month;
		int day;
		int hour;
		int minute;
		if(this.startTime == null)
		{
			// With no start yet, the picker opens one hour from now.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
			
			year = calendar.get(GregorianCalendar.YEAR);
			// Converted to 1-based and back to zero-based for the picker; the confirm handler
			// treats getMonth as 1-based and subtracts 1 again.
			month = calendar.get(GregorianCalendar.MONTH)+1;
			day = calendar.get(GregorianCalendar.DATE);
			hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
			minute = calendar.get(GregorianCalendar.MINUTE);
		}
		else
		{
			year = startTime.get(GregorianCalendar.YEAR);
			month = startTime.get(GregorianCalendar.MONTH)+1;
			day = startTime.get(GregorianCalendar.DATE);
			hour = startTime.get(GregorianCalendar.HOUR_OF_DAY);
			minute = startTime.get(GregorianCalendar.MINUTE);
		}
		
		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTimeWheelsFull(year, month-1, day, hour, minute);
		final AlertDialog dialog = DialogHelper.createTitledDialog(activity, "选择时间").setView(picker.getRootView())
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int month = picker.getMonth();
				int day = picker.getDay();
				int hour = picker.getHour();
				int minute = picker.getMinute();	
				int year = picker.getYear();
				
				GregorianCalendar curcalendar = new GregorianCalendar();
				
				// Seconds and milliseconds are zero here while curcalendar carries the current
				// ones, so choosing the current minute counts as earlier than now and is rejected.
				GregorianCalendar selcalendar = new GregorianCalendar(year,month-1,day,hour,minute);
				// A past choice only shows a toast; the picker dialog has already closed because
				// of the button press, and startTime is left unchanged.
				if(selcalendar.compareTo(curcalendar) == -1)
				{
					GroupsHelper.showToast("不能设置为过去的时间",10);
					return;
				}
				startTime = selcalendar;
				
				confirmSelection();
			}})
			.setNegativeButton("取消", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}})
								.show();
		
		// Keeps the title in step with the wheels; the extra setTitle call below sets the initial
		// title, since the listener only fires on later changes.
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener(){

						@Override
						public void onDateChanged(int year, int month, int day, int hour, int minute) {
							dialog.setTitle(picker.getDateTimeString());
						}});
						dialog.setTitle(picker.getDateTimeString());
	}
	
	/**
	 * Receives the formatted start and end; an empty start means the start was cleared.
	 */
	public static interface ResultCallback
    {
		public void onResult(boolean confirm,String startTime,String endTime);
    }

	@Override
    public void onClick(View v)
    {
		// Tags come from bindTimeButton; a null tag is ignored, so the click does nothing.
		GregorianCalendar tag = (GregorianCalendar)v.getTag();
		if(tag != null)
		{
			startTime = tag; 
			this.confirmSelection();
		}
    }

}
