/*
 * Drives a set of wheel views from one inflated layout as a picker for a date, a time, a duration,
 * a quarter, a week of a month or a single list. Which one it becomes depends on the init method
 * called after construction. Each init method looks up the layout's four wheels by id and gives
 * them adapters, labels and starting positions. It hides the wheels it does not need and attaches
 * change listeners that keep the year field ye in step and report the selection through
 * OnDateChangedListener. The getters read the positions back, adding one where a wheel's values
 * start at 1.
 */
package com.jalvenix.custom.DatePick;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateTimePicker
{
	/**
	 * Receives the selection with the month counted from 1; date-only modes pass 0 for hour and
	 * minute, and the week and year modes pass 1 for the day.
	 */
	public static interface OnDateChangedListener
	{
		public void onDateChanged(int year, int month, int day, int hour, int minue);
	}

	/**
	 * Static, so the year range is shared by every picker; year wheels map position i to minYear +
	 * i, so this must be set before an init method builds them.
	 */
	private static int minYear = 1900;
	private static int maxYear = 2100;
	public static final String[] durationItems = new String[]{"15分钟","30分钟","45分钟","1小时","2小时","3小时","4小时","5小时","6小时","7小时","8小时","9小时","10小时","11小时","12小时","1天","2天","3天","4天","5天","1周","2周","3周","1个月"};
	/**
	 * buildWeekLabels takes a prefix of this array and getWeekLabel indexes it by the week wheel's
	 * position.
	 */
	public static final String[] weekItems = new String[]{"第1周","第2周","第3周","第4周","第5周","第6周","第7周","第8周","第9周","第10周","第11周"};
	/**
	 * Positions 0 to 3 of the quarter wheel map onto these labels in order.
	 */
	public static final String[] quarterItems = new String[]{"第一季度","第二季度","第三季度","第四季度"};
	/**
	 * Reassigned by each init method, and the names do not always match the layout ids: the date
	 * modes put the year in R.id.month, the month in R.id.day and the day in R.id.hour.
	 */
	private WheelView month;
	private WheelView day;
	private WheelView year;
	private WheelView hour;
	private WheelView minute;
	/**
	 * getYear returns this instead of reading the year wheel, so each listener that can change the
	 * year updates it.
	 */
	private int ye  = GroupsHelper.getCurrentYear();
	/**
	 * Month numbers as 1-based strings for 31-day and 30-day months; null until a date-style init
	 * method fills them, and updateDays needs them.
	 */
	private List<String> list_big;
	private List<String> list_little;
	private OnDateChangedListener onDateChangedListener = null;   
	/**
	 * Pixel height read once at construction; every init method derives the wheels' itemOffset
	 * from it.
	 */
	public int screenHeight;
	private View timePickerView;

	/**
	 * Inflates the picker layout with no parent and measures the screen; no wheel is set up until
	 * one of the init methods is called.
	 */
	public DateTimePicker(Activity activity)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		timePickerView = inflater.inflate(R.layout.timepicker,null);
		screenHeight = new ScreenInfo(activity).getHeight();
		// Stores the same view again; a later call swaps the view that the init methods search for
		// wheels.
		setRootView(timePickerView);
	}

    /**
     * Sets the day wheel's range for a 0-based month position and year, then pulls the selection
     * back if it falls past the new last day.
     */
    private void updateDays(int year, int month) 
    {  
        // month + 1 turns the 0-based position into the number in the lists; February matches
        // neither list and goes to the leap-year test, where 2024 and 2000 give 29 days and 1900
        // gives 28.
        if(list_big.contains(String.valueOf(month + 1)))
        {   
            day.setAdapter(new NumericWheelAdapter(1, 31));   
        }   
        else if(list_little.contains(String.valueOf(month + 1)))
        {  
            day.setAdapter(new NumericWheelAdapter(1, 30));   
        }   
        else
        {  
            // 闰年  
            if(((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0))   
                day.setAdapter(new NumericWheelAdapter(1, 29));   
            else  
                day.setAdapter(new NumericWheelAdapter(1, 28));   
        }   
        // With day 31 chosen and the month moved to April, getDay() is 31 against 30 items, so
        // position 29 (day 30) is selected.
        if(getDay() > this.day.getAdapter().getItemCount())
        	this.day.setCurrentItem(this.day.getAdapter().getItemCount() - 1);
    }
    
    /**
     * Affects only year wheels built afterwards, since each adapter takes the range when an init
     * method runs.
     */
    public static void setMaxYear(int maxYear)
    {
    	DateTimePicker.maxYear = maxYear;
    }
    
    public static void setMinYear(int minYear)
    {
    	DateTimePicker.minYear = minYear;
    }  
    
    /**
     * Puts week labels for the 0-based month on the day wheel instead of day numbers, then clamps
     * the same way updateDays does, treating position plus one as a week number.
     */
    private void updateWeekDays(int year,int month)
    {
    	String[] weekLabels = buildWeekLabels(year, month);
    	day.setAdapter(new ArrayWheelAdapter<String>(weekLabels));
    	if(getDay() > this.day.getAdapter().getItemCount())
    		this.day.setCurrentItem(this.day.getAdapter().getItemCount() - 1);
    }
    
    public static int getMaxYear() {
		return maxYear;
	}
    
    public static int getMinYear() {
		return minYear;
	}    
  
    /**
     * Returns as many leading weekItems labels as the month spans calendar weeks, typically 5 or
     * 6.
     */
    private String[] buildWeekLabels(int year, int month)
    {
    	List<String> weekList = new ArrayList<String>();
    	// Only YEAR, MONTH and DAY_OF_MONTH are set. The other fields keep the current time, and
    	// the week count follows the default locale's first day of week.
    	Calendar calendar = Calendar.getInstance();
    	// Day 1 keeps a current day such as 31 from rolling a shorter month into the next one when
    	// the fields are computed.
    	calendar.set(Calendar.DAY_OF_MONTH, 1);
    	calendar.set(Calendar.YEAR, year);
    	calendar.set(Calendar.MONTH, month);
    	// A 31-day month that starts on the last day of a week spans six weeks, so the loop copies
    	// weekItems[0] to weekItems[5].
    	int weekCount = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
    	for(int i = 0;i < weekCount;i++)
    		weekList.add(weekItems[i]);
    	return weekList.toArray(new String[weekList.size()]);
    }
    
    /**
     * Time mode: hides the two left wheels and sets the right two to 0–23 and 0–59; the given
     * values are used as positions directly because both ranges start at 0.
     */
    public void initTimeWheels(int hour, int minute)
    {
    	//从布局布文件中获取月，日，小时文本框的引用
        month = (WheelView)timePickerView.findViewById(R.id.month);
        month.setVisibility(View.GONE);
        day = (WheelView)timePickerView.findViewById(R.id.day);
        day.setVisibility(View.GONE);
        this.hour = (WheelView)timePickerView.findViewById(R.id.hour);
        this.hour.setCyclic(true);
        this.hour.setAdapter(new NumericWheelAdapter(0, 23));
        this.hour.setLabel("时");
        this.hour.setCurrentItem(hour);
        this.minute = (WheelView)timePickerView.findViewById(R.id.second);
        this.minute.setCyclic(true);
        this.minute.setAdapter(new NumericWheelAdapter(0, 59));
        this.minute.setLabel("分");
        this.minute.setCurrentItem(minute);  
        
        // Integer division runs first, so a 1920-pixel screen gives 19 * 4 = 76 and a 1280-pixel
        // one 12 * 4 = 48.
        int grid = screenHeight / 100 * 4; 
        day.itemOffset = grid;
        month.itemOffset = grid;
        this.hour.itemOffset = grid;
        this.minute.itemOffset = grid;
    }  
    
    /**
     * Year, month and day mode; month is a 0-based position and day is 1-based. Both hour and
     * minute point at the R.id.second wheel, so hiding minute hides that wheel too.
     */
    public void initDateTimeWheels(int year, int month, int day)
    {
    	this.year = (WheelView)timePickerView.findViewById(R.id.month);
    	this.year.setAdapter(new NumericWheelAdapter(minYear, maxYear));
    	this.year.setCyclic(true);
    	this.year.setLabel("年");
    	// Position is the offset from minYear: with minYear 1900, the year 2024 selects position
    	// 124.
    	this.year.setCurrentItem(year - minYear);
    	
        list_big = Arrays.asList(new String[]{ "1", "3", "5", "7", "8", "10","12"});   
        list_little = Arrays.asList(new String[]{"4", "6", "9", "11" });  
      
        this.ye = year;
        //从布局布文件中获取月，日，小时文本框的引用
        this.month = (WheelView)timePickerView.findViewById(R.id.day);
        
        this.month.setAdapter(new NumericWheelAdapter(1, 12));
        this.month.setCyclic(true);
        this.month.setLabel("月");
        this.month.setCurrentItem(month);
        
        this.day = (WheelView)timePickerView.findViewById(R.id.hour);
        this.day.setCyclic(true);
        // Runs after the month position is set and before the day position, so the day range
        // matches the starting month.
        this.updateDays(year, month);   
        this.day.setLabel("日");
        this.day.setCurrentItem(day - 1);
        
        this.hour = (WheelView)timePickerView.findViewById(R.id.second);
        this.hour.setVisibleItems(8);
        minute = (WheelView)timePickerView.findViewById(R.id.second);
        
        minute.setVisibility(View.GONE);

        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() 
        {  
                @Override  
                public void onChanged(WheelView wheel, int oldValue, int newValue) 
                {  
                    // A cyclic step from December (11) to January (0) moves into the next year,
                    // and the reverse step into the previous one; ye changes first so updateDays
                    // and the callback see it, e.g. December 2024 to January 2025.
                    if((newValue == 0) && (oldValue == 11))
                        ye++;  
                    else if((newValue == 11) && (oldValue == 0))
                        ye--; 
                    // Keeps the year wheel showing ye after a wrap.
                    DateTimePicker.this.year.setCurrentItem(ye - minYear);
                    updateDays(ye, newValue);
                    if(onDateChangedListener != null)
                 		onDateChangedListener.onDateChanged(getYear(),getMonth(),getDay(),0,0);
                } 
        };  

        this.month.addChangingListener(wheelListener_month);

        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() 
        {  
            @Override  
            public void onChanged(WheelView wheel, int oldValue, int newValue) 
            {  
                // Position 124 with minYear 1900 gives 2024; the days are rebuilt because
                // February's length depends on the year.
                ye = minYear + newValue;
                updateDays(ye, getMonthIndex());
                if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),getMonth(),getDay(),0,0);
            } 
        };  
        this.year.addChangingListener(wheelListener_year); 
        
        int grid = screenHeight / 100 * 4; 
        this.day.itemOffset = grid;
        this.month.itemOffset = grid;
        this.year.itemOffset = grid;
        this.hour.itemOffset = grid;
        this.minute.itemOffset = grid;
    }  
    
    /**
     * Month, day, hour and minute mode, each on its own layout slot. With no year wheel, ye starts
     * at the given year and changes only when the month wheel wraps. Every wheel reports the full
     * selection on change.
     */
    public void initDateTimeWheelsFull(int year, int month, int day, int hour, int minute)
    {
        this.list_big = Arrays.asList(new String[]{ "1", "3", "5", "7", "8", "10","12"});   
        this.list_little = Arrays.asList(new String[]{"4", "6", "9", "11" });  
      
        this.ye = year;
        //从布局布文件中获取月，日，小时文本框的引用
        this.month = (WheelView)timePickerView.findViewById(R.id.month);
        this.month.setAdapter(new NumericWheelAdapter(1, 12));
        this.month.setCyclic(true);
        this.month.setLabel("月");
        this.month.setCurrentItem(month);
        this.day = (WheelView)timePickerView.findViewById(R.id.day);
        
        this.day.setCyclic(true);
        this.updateDays(year, month);   
        this.day.setLabel("日");
        this.day.setCurrentItem(day - 1);
        
        this.hour = (WheelView)timePickerView.findViewById(R.id.hour);
        this.hour.setCyclic(true);
        this.hour.setAdapter(new NumericWheelAdapter(0, 23));
        this.hour.setLabel("时");
        this.hour.setCurrentItem(hour);
        
        this.minute = (WheelView)timePickerView.findViewById(R.id.second);
        this.minute.setCyclic(true);
        this.minute.setAdapter(new NumericWheelAdapter(0, 59));
        this.minute.setLabel("分");
        this.minute.setCurrentItem(minute);

        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() 
        {  
                @Override  
                public void onChanged(WheelView wheel, int oldValue, int newValue) 
                {  
                    // Same December/January wrap as the date mode, but there is no year wheel to
                    // move.
                    if((newValue == 0) && (oldValue == 11))
                        ye++;  
                    else if((newValue == 11) && (oldValue == 0))
                        ye--; 
                    updateDays(ye, newValue); 
                     if(onDateChangedListener != null)
                 		onDateChangedListener.onDateChanged(getYear(),getMonth(),getDay(),getHour(),getMinute());
                } 
        };  

        this.month.addChangingListener(wheelListener_month);
        
        OnWheelChangedListener wheelListener_day = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) 
			{
				if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),getMonth(),getDay(),getHour(),getMinute());
			}
		};
		
		this.day.addChangingListener(wheelListener_day); 
		
		OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) 
			{
				if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),getMonth(),getDay(),getHour(),getMinute());
			} 
		};
		
		this.hour.addChangingListener(wheelListener_hour); 
		OnWheelChangedListener wheelListener_minute = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) 
			{
				if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),getMonth(),getDay(),getHour(),getMinute());
			}
		};
		
		this.minute.addChangingListener(wheelListener_minute); 
        
        int grid = screenHeight / 100 * 4; 
        this.day.itemOffset = grid;
        this.month.itemOffset = grid;
        this.hour.itemOffset = grid;
        this.minute.itemOffset = grid;
    }  

    /**
     * Duration mode: hours 0–99 and minutes 0–59 on the right two wheels, read back as amounts by
     * getHour and getMinute. No listeners are attached, so changes are seen only through the
     * getters.
     */
    public void initDurationWheels(int hour, int minute)
    {
    	//从布局布文件中获取月，日，小时文本框的引用
        month = (WheelView)timePickerView.findViewById(R.id.month);
        month.setVisibility(View.GONE);

        day = (WheelView)timePickerView.findViewById(R.id.day);
        day.setVisibility(View.GONE);

        this.hour = (WheelView)timePickerView.findViewById(R.id.hour);
        this.hour.setCyclic(true);
        this.hour.setAdapter(new NumericWheelAdapter(0, 99));
        this.hour.setLabel("小时");
        this.hour.setCurrentItem(hour);
        
        this.minute = (WheelView)timePickerView.findViewById(R.id.second);
        this.minute.setCyclic(true);
        this.minute.setAdapter(new NumericWheelAdapter(0, 59));
        this.minute.setLabel("分钟");
        this.minute.setCurrentItem(minute);  
        
        int grid = screenHeight / 100 * 4; 
        day.itemOffset = grid;
        month.itemOffset = grid;
        this.hour.itemOffset = grid;
        this.minute.itemOffset = grid;
    } 
    
	/**
	 * Year and quarter mode: the R.id.day wheel shows the four quarter labels starting at the
	 * first, read back with getQuarter. Only the year listener is attached, and it updates ye
	 * without calling the date listener.
	 */
	public void initQuarterWheels(int year)
	{
		this.year = (WheelView)timePickerView.findViewById(R.id.month);
		this.year.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		this.year.setCyclic(true);
		this.year.setCurrentItem(year - minYear);

		list_big = Arrays.asList(new String[]{ "1", "3", "5", "7", "8", "10","12"});   
		list_little = Arrays.asList(new String[]{"4", "6", "9", "11" });  

		this.ye = year;
		this.month = (WheelView)timePickerView.findViewById(R.id.day);
		this.month.setVisibility(View.VISIBLE);


		this.month.setAdapter(new ArrayWheelAdapter<String>(quarterItems));
		this.month.setCyclic(true);
		this.month.setLabel("");
		this.month.setCurrentItem(0);

		this.day = (WheelView)timePickerView.findViewById(R.id.hour);
		this.day.setVisibility(View.GONE);
		this.day.setCyclic(true);
		// Month position 1 is February, so the hidden day wheel gets 28 or 29 days for the given
		// year.
		this.updateDays(year, 1);   
		this.day.setLabel("日");
		this.day.setCurrentItem(1);

		this.minute = (WheelView)timePickerView.findViewById(R.id.second);
		this.minute.setVisibility(View.GONE);

		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() 
		{  
			@Override  
			public void onChanged(WheelView wheel, int oldValue, int newValue) 
			{  
				ye = minYear + newValue;
			} 
		};  
		this.year.addChangingListener(wheelListener_year); 

		int grid = screenHeight / 100 * 4; 
		day.itemOffset = grid;
		month.itemOffset = grid;
		this.year.itemOffset = grid;
		this.minute.itemOffset = grid;
	}
	
	/**
	 * Single list mode: the leftmost wheel shows the caller's items starting at selectIndex, read
	 * back with getMonthIndex; the other wheels are hidden and nothing is reported on change.
	 */
	public void initCustomWheel(int selectIndex,String[] items)
	{
		this.month = (WheelView)timePickerView.findViewById(R.id.month);
		this.month.setAdapter(new ArrayWheelAdapter<String>(items));
		this.month.setCyclic(true);
		this.month.setCurrentItem(selectIndex);

		this.day = (WheelView)timePickerView.findViewById(R.id.day);
		this.day.setVisibility(View.GONE);

		this.hour = (WheelView)timePickerView.findViewById(R.id.hour);
		this.hour.setVisibility(View.GONE);

		this.minute = (WheelView)timePickerView.findViewById(R.id.second);
		this.minute.setVisibility(View.GONE);
		
		int grid = screenHeight / 100 * 4; 
        day.itemOffset = grid;
        month.itemOffset = grid;
        this.hour.itemOffset = grid;
        this.minute.itemOffset = grid;
	}
    
    /**
     * Year, month and week-of-month mode: the third wheel holds labels from buildWeekLabels,
     * starting at the first week, and getWeekLabel reads the choice; month is a 0-based position.
     */
    public void initDateWithWeekWheels(int year,int month)
    {
    	this.year = (WheelView)timePickerView.findViewById(R.id.month);
    	this.year.setAdapter(new NumericWheelAdapter(minYear, maxYear));
    	this.year.setCyclic(true);
    	this.year.setLabel("年");
    	this.year.setCurrentItem(year - minYear);
    	
        list_big = Arrays.asList(new String[]{ "1", "3", "5", "7", "8", "10","12"});   
        list_little = Arrays.asList(new String[]{"4", "6", "9", "11" });  
      
        this.ye = year;
        //从布局布文件中获取月，日，小时文本框的引用
        this.month = (WheelView)timePickerView.findViewById(R.id.day);
        
        this.month.setAdapter(new NumericWheelAdapter(1, 12));
        this.month.setCyclic(true);
        this.month.setLabel("月");
        this.month.setCurrentItem(month);
        
        this.day = (WheelView)timePickerView.findViewById(R.id.hour);
        this.day.setCyclic(true);
        this.updateWeekDays(year, month);   
        this.day.setLabel("");
        this.day.setCurrentItem(0);
        
        this.hour = (WheelView)timePickerView.findViewById(R.id.second);
        this.hour.setVisibleItems(8);
        minute = (WheelView)timePickerView.findViewById(R.id.second);
        
        minute.setVisibility(View.GONE);

        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() 
        {  
                @Override  
                public void onChanged(WheelView wheel, int oldValue, int newValue) 
                {  
                	Log.e("skyline",""+newValue);
                    // Rebuilds the week labels for the new month with the current ye; unlike the
                    // year listener, it does not call the date listener.
                    updateWeekDays(ye, newValue);  
                } 
        };  

        this.month.addChangingListener(wheelListener_month);

        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() 
        {  
            @Override  
            public void onChanged(WheelView wheel, int oldValue, int newValue) 
            {  
                ye = minYear + newValue;
                updateWeekDays(ye, getMonthIndex());
                // Reports day 1 because the third wheel holds weeks, not days.
                if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),getMonth(),1,0,0);
            } 
        };  
        this.year.addChangingListener(wheelListener_year); 
        
        int grid = screenHeight / 100 * 4; 
        day.itemOffset = grid;
        this.month.itemOffset = grid;
        this.year.itemOffset = grid;
        this.hour.itemOffset = grid;
        this.minute.itemOffset = grid;
    }
    
    /**
     * Year mode with an optional month: withDay decides whether the month wheel is shown, and the
     * day wheel is always hidden. The month starts at position 1.
     */
    public void initYearMonthDayWheels(int year,boolean withDay)
    {
    	this.year = (WheelView)timePickerView.findViewById(R.id.month);
    	this.year.setAdapter(new NumericWheelAdapter(minYear, maxYear));
    	this.year.setCyclic(true);

    	this.year.setCurrentItem(year - minYear);
    	
        list_big = Arrays.asList(new String[]{ "1", "3", "5", "7", "8", "10","12"});   
        list_little = Arrays.asList(new String[]{"4", "6", "9", "11" });  
      
        this.ye = year;
        this.month = (WheelView)timePickerView.findViewById(R.id.day);
        if(withDay)
        	this.month.setVisibility(View.VISIBLE);
        else
        	this.month.setVisibility(View.GONE);
        this.month.setAdapter(new NumericWheelAdapter(1, 12));
        this.month.setCyclic(true);
        this.month.setLabel("月");
        this.month.setCurrentItem(1);
        
        this.day = (WheelView)timePickerView.findViewById(R.id.hour);
        this.day.setVisibility(View.GONE);
        this.day.setCyclic(true);
        this.updateDays(year, 1);   
        this.day.setLabel("日");
        this.day.setCurrentItem(1);
        
        this.hour = (WheelView)timePickerView.findViewById(R.id.second);
        this.minute = (WheelView)timePickerView.findViewById(R.id.second);
        this.minute.setVisibility(View.GONE);

        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() 
        {  
            @Override  
            public void onChanged(WheelView wheel, int oldValue, int newValue) 
            {  
                if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),getMonth(),1,0,0);
            } 
        };  
        this.month.addChangingListener(wheelListener_month);

        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() 
        {  
            @Override  
            public void onChanged(WheelView wheel, int oldValue, int newValue) 
            {  
                // ye follows the year position, and updateDays uses February so the hidden day
                // wheel stays in range; the callback reports month 1 when the month wheel is
                // hidden.
                ye = minYear + newValue;
                updateDays(ye, 1);
                if(onDateChangedListener != null)
             		onDateChangedListener.onDateChanged(getYear(),month.getVisibility() == View.VISIBLE ? getMonth() : 1,1,0,0);
            } 
        };  
        this.year.addChangingListener(wheelListener_year); 
        
        int grid = screenHeight / 100 * 4; 
        day.itemOffset = grid;
        month.itemOffset = grid;
        this.year.itemOffset = grid;
        this.minute.itemOffset = grid;
    }

    /**
     * Can be set before or after an init method, since the listeners check the field each time
     * they fire.
     */
    public void setOnDateChangedListener(OnDateChangedListener listener)
    {
    	this.onDateChangedListener = listener;
    }

    /**
     * Only wheels looked up by later init calls come from the new view; wheels already found stay
     * bound to the old one.
     */
    public void setRootView(View rootView)
    {
    	this.timePickerView = rootView;
    }

	/**
	 * Raw 0-based position of the wheel held in month, which in custom and quarter modes is a list
	 * index rather than a month.
	 */
	public int getMonthIndex() {
		return this.month.getCurrentItem();
	}

	/**
	 * Position plus one; in week mode this is the week number, not a day.
	 */
	public int getDay() {
		return this.day.getCurrentItem() + 1;
	}

	/**
	 * The position equals the hour because the hour adapters start at 0.
	 */
	public int getHour() {
		return this.hour.getCurrentItem();
	}

	public int getMinute() {
		return this.minute.getCurrentItem();
	}

	/**
	 * 1-based month number; getMonthNumber computes the same value.
	 */
	public int getMonth() {
		return this.month.getCurrentItem() + 1;
	}
	
	/**
	 * Builds a date4j DateTime from all five getters, so the hour and minute wheels must be
	 * assigned even though only the date is formatted, e.g. 2024-03-07.
	 */
	public String getDateString()
	{
		int y = getYear();
		int m = getMonth();
		int d = getDay();
		int h = getHour();
		int min = getMinute();
		DateTime date = new DateTime(y,m,d,h,min,0,0);
		return date.format("YYYY-MM-DD");
	}
	
	public String getYearString()
	{
		// January 1 of ye is used only to format the four-digit year.
		DateTime date = new DateTime(getYear(),1,1,0,0,0,0);
		return date.format("YYYY");
	}
	
	public String getQuarter()
	{
		// Meaningful only in quarter mode, where the month wheel's positions 0 to 3 match
		// quarterItems.
		return quarterItems[month.getCurrentItem()];
	}
	
	public int getMonthNumber()
	{
		return month.getCurrentItem() + 1;
	}
	
	/**
	 * Same fields as getDateString, formatted with hours and minutes too, e.g. 2024-03-07 09:05.
	 */
	public String getDateTimeString()
	{
		int y = getYear();
		int m = getMonth();
		int d = getDay();
		int h = getHour();
		int min = getMinute();
		DateTime date = new DateTime(y,m,d,h,min,0,0);
		return date.format("YYYY-MM-DD hh:mm");
	}

	public OnDateChangedListener getListener() {
		return onDateChangedListener;
	}

	public View getRootView() {
		return timePickerView;
	}
	
	public String getWeekLabel()
	{
		// The position is in range because buildWeekLabels took a prefix of this same array.
		return weekItems[this.day.getCurrentItem()];
	}

	public int getDayOfMonth() {
		return this.day.getCurrentItem() + 1;
	}

	/**
	 * Returns ye rather than the year wheel's position, so it also reflects month wraps in modes
	 * without a year wheel.
	 */
	public int getYear() {
		return this.ye;
	}
	
}
