/*
 * Draws a vertical timeline of one day's duty periods with the user's punch records and, for the
 * current day, places an indicator showing whether the user is on time, late or leaving early.
 * setLayoutInflater must come first, then setDutyData, then setCheckinData. setCheckinData removes
 * all rows and rebuilds them through rebuildTimeline, fills them from the punch list through
 * refreshTimeline and, when the selected date is today, calls updateStatus to choose a state and a
 * row. placeIndicator and markTimeline then turn that state and the elapsed minutes into pixel
 * offsets and coloured line segments.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyCheckInView extends RelativeLayout{
    private LinearLayout timelineRoot;
    private RelativeLayout indicateRoot;
    private RelativeLayout checkInButton;
    private LinearLayout indicateHorizontal;
    private ImageView loadingImg;
    private ImageView checkInButtonImg;
    private TextView hintText;
    private RelativeLayout loadingRoot;
    /**
     * State names that placeIndicator stores in checkinState; updateStatus chooses which one
     * applies from the clock and the last punch.
     */
    public static final String PUNCH_IN_OK_STATE = "STATE_PUNCH_IN_OK";
    public static final String PUNCH_IN_AFTER_ON_DUTY_STATE = "STATE_PUNCH_IN_AFTER_ON_DUTY_TIME";
    public static final String PUNCH_IN_AFTER_OFF_DUTY_STATE = "STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME";
    public static final String PUNCH_OUT_OK_STATE = "STATE_PUNCH_OUT_OK";
    public static final String PUNCH_OUT_BEFORE_ON_DUTY_STATE = "STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME";
    public static final String PUNCH_OUT_BEFORE_OFF_DUTY_STATE = "STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME";

    /**
     * Height of the first and last rows, and the smallest height a middle row may get.
     */
    private final static int ITEM_HEIGHT_DP = 80;
    /**
     * Subtracted from the height of every row except the last before a fraction of the row is
     * turned into a pixel offset, in both placeIndicator and markTimeline.
     */
    private final static int LINE_MARGIN_DP = 6;
    private final static float HALF_PX_OFFSET =  0.5f;

    /**
     * Duty periods in display order; a duty's index k fixes its rows as 2k and 2k+1, as laid out
     * in timelineViews.
     */
    private ArrayList<DutyContent> dutyList = new ArrayList<DutyContent>();
    /**
     * Rows in the order rebuildTimeline adds them, 2n+1 for n duties. Row 2k is labelled with duty
     * k's on-duty time and covers the time since the previous off-duty (or midnight for k = 0);
     * row 2k+1 is labelled with its off-duty time and covers the duty itself; row 2n covers the
     * rest of the day. With duties 09:00-12:00 and 13:00-18:00, rows 0 to 4 cover 00:00-09:00,
     * 09:00-12:00, 12:00-13:00, 13:00-18:00 and 18:00-23:59.
     */
    private ArrayList<View> timelineViews = new ArrayList<View>();
    private ArrayList<CheckinItemContent> checkinList = new ArrayList<CheckinItemContent>();
    /**
     * Final entry of checkinList, or null when there are no punches; with lastCheckinDuty it tells
     * updateStatus whether the current duty already has a punch.
     */
    private CheckinItemContent lastCheckin = null;
    private DutyContent lastCheckinDuty = null;
    /**
     * Duty range for the current clock time, set by setCheckinData after the rows are filled and
     * read by updateStatus and placeIndicator.
     */
    private DutyContent todayDuty = null;
    /**
     * Last state given to placeIndicator; empty until then.
     */
    private String checkinState = "";
    /**
     * Pixel height of every row between the first and the last, computed in rebuildTimeline.
     */
    private int itemSpacing = 0;
    private OnCheckInListener listener = null;
    private LayoutInflater inflater;
    private GroupsBaseActivity activity;
    private SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Called from the check-in button's click handler after the loading animation has started;
     * triggerCheckIn reaches it through the same handler.
     */
    public interface OnCheckInListener{
        public void onCheckInClick();
    }

    public MyCheckInView(Context context) {
        super(context);
        initViews(context);
    }

    public MyCheckInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MyCheckInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    /**
     * Returns whole minutes from startTime (HH:mm:ss, taken as today) to now, with now cut to the
     * start of its minute and the result truncated toward zero. At 09:03:50 against "09:00:00" it
     * gives 3; at 08:58:40 it gives -2. A start later than now but inside the same minute, such as
     * "09:00:30" at 09:00:10, yields -30 seconds, which the check below turns into -1 so it still
     * reads as not yet reached. An unparsable string gives 0.
     */
    public static int minutesSince(String startTime) {
    	int resultMinutes = 0;
		try {
			GregorianCalendar calendar = new GregorianCalendar();
			GregorianCalendar startCalendar = new GregorianCalendar(); 
			SimpleDateFormat sdfInput = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date date = sdfInput.parse(startTime);
			startCalendar.setTime(date);
			// The parsed time carries the epoch date, so today's year, month and day are copied in
			// before the subtraction.
			startCalendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR));
			startCalendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH));
			startCalendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH));
			
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			
			// Milliseconds times 0.001 gives seconds; the division by 60 below drops any partial
			// minute.
			long minutes = (long) ((calendar.getTime().getTime() - startCalendar.getTime().getTime())*0.001);
			resultMinutes = (int) (minutes/60);
			if(minutes < 0 && resultMinutes == 0){
				resultMinutes = -1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return resultMinutes;
	}
    
    /**
     * Finds the punch shown on a row. Even row 2k takes the first type "1" record, scanning
     * forward, whose duty range is duty k; odd row 2k+1 takes the last type "2" record, scanning
     * backward, whose duty is k. A duty with several such punches therefore shows the earliest of
     * the first kind and the latest of the second. A record whose duty is not in dutyList gets
     * index -1, giving -2 or -1, which matches no row. Returns null when nothing matches.
     */
    private CheckinItemContent findCheckinAt(int itemPosition){
    	if(itemPosition % 2 == 0){
    		for(int i = 0;i < checkinList.size();i++){
    			CheckinItemContent tmp = checkinList.get(i);
    			if(tmp.getType().equals("1")){
    				DutyContent duty = CheckinSettingContent.getDutyRange(tmp.getTime());
    				if(dutyList.indexOf(duty) * 2 == itemPosition){
    					return tmp;
    				}
    			}
    		}
    	}else{
    		for(int i = checkinList.size() - 1;i >= 0;i--){
    			CheckinItemContent tmp = checkinList.get(i);
    			if(tmp.getType().equals("2")){
    				DutyContent duty = CheckinSettingContent.getDutyRange(tmp.getTime());
    				if(dutyList.indexOf(duty) * 2 + 1 == itemPosition){
    					return tmp;
    				}
    			}
    		}
    	}
    	return null;
    }

    /**
     * Matches the heights rebuildTimeline gives the rows: fixed for the first and last,
     * itemSpacing for the rest.
     */
    private int itemHeight(int itemPosition){
    	if(itemPosition == timelineViews.size() - 1 || itemPosition == 0){
			return GroupsHelper.dpToPx(ITEM_HEIGHT_DP);
		}else{
			return itemSpacing;
		}
    }

	/**
	 * Length in minutes of the span a row covers, following the layout at timelineViews: row 0
	 * from midnight to the first on-duty time, the last row from the last off-duty time to
	 * 23:59:59, even row 2k from duty k-1's off-duty to duty k's on-duty, odd row 2k+1 from duty
	 * k's on-duty to its off-duty. The last-row check must come before the even case, because the
	 * last row is even and dutyList has no entry at its index n.
	 */
	private int segmentMinutes(int itemPosition){
    	if(itemPosition == 0){
    		return minutesBetween("00:00:00",dutyList.get(0).getOnduty_time());
    	}
    	if(itemPosition == timelineViews.size() - 1){
    		DutyContent startDuty = dutyList.get(dutyList.size() - 1);
    		return minutesBetween(startDuty.getOffduty_time(),"23:59:59");
    	}else{
    		int dutyPos = itemPosition / 2;
    		if(itemPosition % 2 == 0){
    			DutyContent startDuty = dutyList.get(dutyPos - 1);
    			DutyContent endDuty = dutyList.get(dutyPos);
    			return minutesBetween(startDuty.getOffduty_time(),endDuty.getOnduty_time());
    		}else{
    			DutyContent startDuty = dutyList.get(dutyPos);
    			DutyContent endDuty = dutyList.get(dutyPos);
    			return minutesBetween(startDuty.getOnduty_time(),endDuty.getOffduty_time());
    		}
    	}
    }

	/**
	 * Whole minutes from startTime to endTime, both HH:mm:ss on today's date with their seconds
	 * dropped, so "08:59:59" to "09:00:00" gives 1. The result is negative when endTime is
	 * earlier, and 0 if either string fails to parse.
	 */
	public static int minutesBetween(String startTime, String endTime) {
		int resultMinutes = 0;
		try {
			GregorianCalendar calendar = new GregorianCalendar();
			GregorianCalendar startCalendar = new GregorianCalendar(); 
			GregorianCalendar endCalendar = new GregorianCalendar(); 
			SimpleDateFormat sdfInput = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date date = sdfInput.parse(startTime);
			startCalendar.setTime(date);
			startCalendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR));
			startCalendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH));
			startCalendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH));
			
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			
			date = sdfInput.parse(endTime);
			endCalendar.setTime(date);
			endCalendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR));
			endCalendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH));
			endCalendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH));
			
			endCalendar.set(Calendar.SECOND, 0);
			endCalendar.set(Calendar.MILLISECOND, 0);
			
			long minutes = (long) ((endCalendar.getTime().getTime() - startCalendar.getTime().getTime())*0.001);

			resultMinutes = (int) (minutes/60);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return resultMinutes;
	}

	/**
	 * Chooses the indicator's state and row from the current time and todayDuty's index k in
	 * dutyList; todayDuty is dereferenced without a check. If the last punch falls in todayDuty,
	 * the off-duty time decides: at or after it is a normal leave on row 2k+2; before it is an
	 * early leave on row 2k+1, or on row 2k before on-duty. Otherwise the on-duty time decides:
	 * under one minute past it is on time on row 2k; later is late on row 2k+1, or on row 2k+2
	 * after off-duty.
	 */
	private void updateStatus(){
		int todayDutyPos = dutyList.indexOf(todayDuty);
    	// Any punch in the current duty counts here, whatever its type.
    	if(lastCheckin != null && todayDuty.equals(lastCheckinDuty)){
			int minutesSince = minutesSince(todayDuty.getOffduty_time());
			if(minutesSince >= 0){
				//正常下班
				showStatus(false,"");
				// The ternary keeps k = -1 from becoming row 0; the other calls give -2 or -1 for
				// it, which placeIndicator ignores.
				placeIndicator(todayDutyPos < 0 ? -1 : todayDutyPos * 2 + 2,PUNCH_OUT_OK_STATE);
			}else{
				//早退
				showStatus(true,"早退"+(-minutesSince)+"分钟");
				if(minutesSince(todayDuty.getOnduty_time()) > 0){
					//上班时间以后
					placeIndicator(todayDutyPos * 2 + 1,PUNCH_OUT_BEFORE_OFF_DUTY_STATE);
				}else{
					//上班时间以前
					placeIndicator(todayDutyPos * 2,PUNCH_OUT_BEFORE_ON_DUTY_STATE);
				}
			}
		}else{
			int minutesSince = minutesSince(todayDuty.getOnduty_time());
			// minutesSince cuts now to its minute, so 09:00:59 against 09:00:00 gives 0 and still
			// counts as on time; from 09:01:00 it is late.
			if(minutesSince < 1){
				//正常上班
				showStatus(false,"");
				placeIndicator(todayDutyPos * 2,PUNCH_IN_OK_STATE);
			}else{
				//迟到
				showStatus(true,"迟到"+(minutesSince)+"分钟");
				if(minutesSince(todayDuty.getOffduty_time()) > 0){
					//下班时间以后
					placeIndicator(todayDutyPos < 0 ? -1 : todayDutyPos * 2 + 2,PUNCH_IN_AFTER_OFF_DUTY_STATE);
				}else{
					//下班时间以前
					placeIndicator(todayDutyPos * 2 + 1,PUNCH_IN_AFTER_ON_DUTY_STATE);
				}
			}
		}
    }
    
    /**
     * Switches the button image, bar colour and spinner image between the error look and the
     * normal look. The hint text is set in both cases but is visible only for an error. These are
     * the same two colours refreshTimeline uses for late and on-time punches.
     */
    private void showStatus(boolean isError, String hintStr){
    	if(isError){
    		checkInButtonImg.setImageResource(R.drawable.check_in_late_button);
    		indicateHorizontal.setBackgroundColor(0xFFFB5130);
    		hintText.setText(hintStr);
			hintText.setVisibility(View.VISIBLE);
    		loadingImg.setImageResource(R.drawable.check_in_rotate_late);
    	}else{
    		checkInButtonImg.setImageResource(R.drawable.check_in_ok_button);
    		indicateHorizontal.setBackgroundColor(0xFF74CF2D);
    		hintText.setText(hintStr);
    		hintText.setVisibility(View.GONE);
    		loadingImg.setImageResource(R.drawable.check_in_rotate_ok);
    	}
    }
    
    /**
     * Moves indicateRoot to the current time within the chosen row, then colours the timeline
     * through markTimeline. The minutes are taken as an absolute value from the on-duty or
     * off-duty time that bounds the row, and divided by the row's length to give a fraction.
     */
    private void placeIndicator(int itemPosition, String state){
        // Set before the early return, so getCheckinState reflects the latest status even when a
        // negative row draws nothing.
        checkinState = state;
    	if(itemPosition < 0) return;
		double segmentMinutes = segmentMinutes(itemPosition);
		double minutes;
		// These three states sit on rows bounded by todayDuty's on-duty time; the rest sit on rows
		// bounded by its off-duty time.
		if(state.equals(PUNCH_IN_OK_STATE) || state.equals(PUNCH_IN_AFTER_ON_DUTY_STATE) || state.equals(PUNCH_OUT_BEFORE_ON_DUTY_STATE)){
			minutes = minutesSince(todayDuty.getOnduty_time());
		}else{
			minutes = minutesSince(todayDuty.getOffduty_time());
		}
		if(minutes < 0){
			minutes = -minutes;
		}
		segmentMinutes = segmentMinutes == 0 ? 1 : segmentMinutes;//防止分母为零
		double percent = minutes / segmentMinutes;
		RelativeLayout.LayoutParams indicateLP = (LayoutParams) indicateRoot.getLayoutParams();
		int topMargin = 0;
		// The last row uses its full height; other rows leave out LINE_MARGIN_DP.
		if(itemPosition == timelineViews.size() - 1){
			topMargin = (int) ((itemHeight(itemPosition)) * percent);
			Log.v("mItemList.get(itemPosition).getHeight()", "" + itemHeight(itemPosition));
		}else{
			topMargin = (int) ((itemHeight(itemPosition) - GroupsHelper.dpToPx(LINE_MARGIN_DP)) * percent);
		}
		
		// In these three states the reference time is the end of the row, so the distance is
		// measured back up from the bottom of the line. Example: duty 09:00-18:00 at 08:30 with no
		// punch is PUNCH_IN_OK on row 0, which spans 540 minutes; 30 minutes gives about 0.056. At
		// 3 px per dp (240 px row, 18 px margin) that is an offset of 12, flipped to 240 - 18 - 12
		// = 210.
		if(state.equals(PUNCH_IN_OK_STATE) || state.equals(PUNCH_OUT_BEFORE_ON_DUTY_STATE)  || state.equals(PUNCH_OUT_BEFORE_OFF_DUTY_STATE)){
			topMargin = itemHeight(itemPosition) - GroupsHelper.dpToPx(LINE_MARGIN_DP) - topMargin;
		}else{
			// Only states measured forward from a reference time reach here; on the last row their
			// offset is capped at 50 dp.
			if(itemPosition == timelineViews.size() - 1){
				if(topMargin > GroupsHelper.dpToPx(50)){
					topMargin = GroupsHelper.dpToPx(50);
	            }
			}
		}
		// Adds the heights of all rows above, so the margin is measured from the top of the
		// timeline.
		for(int i = 0;i < itemPosition;i++){
			topMargin += itemHeight(i);
		}
		// The indicator is placed 30 dp above the computed offset and never above the top; in the
		// example above, 210 px becomes 120 px.
		indicateLP.topMargin = topMargin >= GroupsHelper.dpToPx(30) ? topMargin - GroupsHelper.dpToPx(30) : 0;
		indicateRoot.setLayoutParams(indicateLP);

		markTimeline(itemPosition, state, percent);
	}
    
    /**
     * Colours the line of the indicator's row and marks neighbouring rows to suit the state. For
     * the three flipped states, the coloured block's top margin equals placeIndicator's in-row
     * offset. For the others, its bottom margin equals the line length minus that offset, apart
     * from the 50 dp cap on the last row. Both are reduced by HALF_PX_OFFSET. The neighbours read
     * here (row-1, row-2, row+1) always exist for the rows updateStatus picks for each state.
     */
    private void markTimeline(int itemPosition,String state,double percent){
    	if(state.equals(PUNCH_IN_OK_STATE)){//上班正常
			View item = timelineViews.get(itemPosition);
			RelativeLayout greenRoot = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams greenLP = (LayoutParams) greenRoot.getLayoutParams();
			greenLP.topMargin = (int) (((itemHeight(itemPosition) - GroupsHelper.dpToPx(LINE_MARGIN_DP)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			greenRoot.setLayoutParams(greenLP);
			RelativeLayout greenLine = (RelativeLayout) item.findViewById(R.id.timeline_before_green);
			greenLine.setVisibility(View.VISIBLE);
			ImageView stateImg = (ImageView) item.findViewById(R.id.timeline_state_img);
			stateImg.setImageResource(R.drawable.timeline_ok_point);
		}else if(state.equals(PUNCH_IN_AFTER_ON_DUTY_STATE)){//上班迟到
			View item = timelineViews.get(itemPosition);
			// Row 2k, labelled with the on-duty time, gets a red trailing segment and the late
			// point.
			View lastItem = timelineViews.get(itemPosition - 1);
			RelativeLayout greenRoot = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams greenLP = (LayoutParams) greenRoot.getLayoutParams();
			greenLP.bottomMargin = (int) (((itemHeight(itemPosition) -  GroupsHelper.dpToPx(LINE_MARGIN_DP)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			greenRoot.setLayoutParams(greenLP);
			RelativeLayout redLine = (RelativeLayout) item.findViewById(R.id.timeline_before_red);
			redLine.setVisibility(View.VISIBLE);
			lastItem.findViewById(R.id.timeline_behind_red).setVisibility(VISIBLE);
			ImageView stateImg = (ImageView) lastItem.findViewById(R.id.timeline_state_img);
			stateImg.setImageResource(R.drawable.timeline_late_point);
		}else if(state.equals(PUNCH_IN_AFTER_OFF_DUTY_STATE)){//上班迟到跟下班早退
			View item = timelineViews.get(itemPosition);
			View lastItem = timelineViews.get(itemPosition - 1);
			// Late past off-duty: duty row 2k+1 is red along its whole line, and on-duty row 2k
			// gets a red trailing segment and the late point.
			View lastItem2 = timelineViews.get(itemPosition - 2);
			RelativeLayout greenRoot = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams greenLP = (LayoutParams) greenRoot.getLayoutParams();
			if(itemPosition == timelineViews.size() - 1){
				greenLP.bottomMargin = (int) (((itemHeight(itemPosition)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			}else{
				greenLP.bottomMargin = (int) (((itemHeight(itemPosition)  - GroupsHelper.dpToPx(LINE_MARGIN_DP)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			}
			greenRoot.setLayoutParams(greenLP);
			RelativeLayout redLine = (RelativeLayout) item.findViewById(R.id.timeline_before_red);
			redLine.setVisibility(View.VISIBLE);
			lastItem.findViewById(R.id.timeline_behind_red).setVisibility(VISIBLE);
			lastItem.findViewById(R.id.timeline_before_red).setVisibility(VISIBLE);
			lastItem2.findViewById(R.id.timeline_behind_red).setVisibility(VISIBLE);
			ImageView stateImg = (ImageView) lastItem2.findViewById(R.id.timeline_state_img);
			stateImg.setImageResource(R.drawable.timeline_late_point);
		}else if(state.equals(PUNCH_OUT_OK_STATE)){
			View item = timelineViews.get(itemPosition);
			// Normal leave: the off-duty row above gets the green trailing segment and the ok
			// point.
			View lastItem = timelineViews.get(itemPosition - 1);
			RelativeLayout greenRoot = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams greenLP = (LayoutParams) greenRoot.getLayoutParams();
			if(itemPosition == timelineViews.size() - 1){
				greenLP.bottomMargin = (int) (((itemHeight(itemPosition)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			}else{
				greenLP.bottomMargin = (int) (((itemHeight(itemPosition)  - GroupsHelper.dpToPx(LINE_MARGIN_DP)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			}
			greenRoot.setLayoutParams(greenLP);
			RelativeLayout greenLine = (RelativeLayout) item.findViewById(R.id.timeline_before_green);
			greenLine.setVisibility(View.VISIBLE);
			lastItem.findViewById(R.id.timeline_behind_green).setVisibility(VISIBLE);
			ImageView stateImg = (ImageView) lastItem.findViewById(R.id.timeline_state_img);
			stateImg.setImageResource(R.drawable.timeline_ok_point);
		}else if(state.equals(PUNCH_OUT_BEFORE_ON_DUTY_STATE)){
			View item = timelineViews.get(itemPosition);
			// The neighbour here is the next row, 2k+1, because the indicator sits before on-duty;
			// its line turns red and its point gets the late mark.
			View lastItem = timelineViews.get(itemPosition + 1);
			RelativeLayout greenRoot = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams greenLP = (LayoutParams) greenRoot.getLayoutParams();
			greenLP.topMargin = (int) (((itemHeight(itemPosition) - GroupsHelper.dpToPx(LINE_MARGIN_DP)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			greenRoot.setLayoutParams(greenLP);
			RelativeLayout greenLine = (RelativeLayout) item.findViewById(R.id.timeline_before_red);
			greenLine.setVisibility(View.VISIBLE);
			item.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);
			lastItem.findViewById(R.id.timeline_before_red).setVisibility(View.VISIBLE);
			ImageView statusImg = (ImageView) lastItem.findViewById(R.id.timeline_state_img);
			statusImg.setImageResource(R.drawable.timeline_late_point);
		}else if(state.equals(PUNCH_OUT_BEFORE_OFF_DUTY_STATE)){//上班后到下班前
			// Early leave during the duty recolours only the current row and its point.
			View item = timelineViews.get(itemPosition);
			RelativeLayout greenRoot = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
			RelativeLayout.LayoutParams greenLP = (LayoutParams) greenRoot.getLayoutParams();
			greenLP.topMargin = (int) (((itemHeight(itemPosition) - GroupsHelper.dpToPx(LINE_MARGIN_DP)) )* (1 - percent)- GroupsHelper.dpToPx(HALF_PX_OFFSET));
			greenRoot.setLayoutParams(greenLP);
			RelativeLayout greenLine = (RelativeLayout) item.findViewById(R.id.timeline_before_red);
			greenLine.setVisibility(View.VISIBLE);
			ImageView statusImg = (ImageView) item.findViewById(R.id.timeline_state_img);
			statusImg.setImageResource(R.drawable.timeline_late_point);
		}
    }
    
    /**
     * Sets the time text, colour, point image, source icon and click action of every row except
     * the bottom one. It runs only from setCheckinData, right after the rows are freshly inflated,
     * so no listener or colour from an earlier call remains.
     */
    private void refreshTimeline(){
		for(int i = 0;i < timelineViews.size() - 1;i++){
			CheckinItemContent checkinContent = findCheckinAt(i);
			View item = timelineViews.get(i);
			TextView realTime = (TextView) item.findViewById(R.id.check_in_time_real);
			ImageView stateImg = (ImageView) item.findViewById(R.id.check_in_state_img);
			LinearLayout onClickRoot = (LinearLayout) item.findViewById(R.id.check_in_real_root);
			ImageView stateImage = (ImageView) item.findViewById(R.id.timeline_state_img);
			if(checkinContent != null){
				DutyContent settingDuty = CheckinSettingContent.getDutyRange(checkinContent.getTime());
				// The expected time comes from the duty range of the punch's own time, which
				// findCheckinAt has already matched to this row's duty; even rows compare with
				// on-duty, odd rows with off-duty.
				String validTime = (i % 2 == 0 ? settingDuty.getOnduty_time() : settingDuty.getOffduty_time());
				realTime.setText(GroupsHelper.getTimeOfDay(checkinContent.getTime()));
				DateTime dateTime = new DateTime(checkinContent.getTime());
				// Minutes from the punch to the expected time, seconds dropped. A punch-in is late
				// when this is negative, so punching inside the on-duty minute still counts as
				// on time. A punch-out is early when it is positive; for example, leaving at
				// 17:55 against 18:00 gives 5.
				int punchDiff = minutesBetween(dateTime.format("hh:mm:ss"),validTime);
				if((punchDiff < 0) && checkinContent.getType().equals("1")){
					realTime.setTextColor(0xFFFB5130);
					stateImage.setImageResource(R.drawable.timeline_late_point);
				}else if((punchDiff > 0) && checkinContent.getType().equals("2")){
					realTime.setTextColor(0xFFFB5130);
					stateImage.setImageResource(R.drawable.timeline_late_point);
				}else{
					realTime.setTextColor(0xFF74CF2D);
					stateImage.setImageResource(R.drawable.timeline_ok_point);
				}

				realTime.setVisibility(View.VISIBLE);
				stateImg.setVisibility(View.VISIBLE);
				
				final CheckinItemContent content = checkinContent;
				// The icon and click target depend on what the record carries, checked in order: a
				// Wi-Fi name, then a file, then neither. With a file, the map opens only when both
				// coordinates are present; otherwise the photo screen opens.
				if(!checkinContent.getWifi_name().equals("")){
					stateImg.setImageResource(R.drawable.check_in_state_wifi);
					onClickRoot.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ActivityLauncher.openWifiInfo(activity, content.getWifi_name());
						}
					});
				}else if(checkinContent.getFile() != null){
					stateImg.setImageResource(R.drawable.check_in_state_photo);
					if(checkinContent.getLat().equals("") || checkinContent.getLng().equals("")){
						onClickRoot.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityLauncher.openCheckInWithPhoto(activity, "", content ,null);
							}
						});
					}else{
						onClickRoot.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityLauncher.openUserAMap(activity, content.getUser_id(),content.getLat(),content.getLng(), content);
							}
						});
					}
				}else{
					// Without Wi-Fi or a file, a forced record shows the invalid-location icon and
					// any other shows none; the row is clickable only when both coordinates are
					// set.
					if(checkinContent.isForce()){
						stateImg.setImageResource(R.drawable.check_in_location_invalid);
					}else{
						stateImg.setVisibility(View.GONE);
					}
					if(!checkinContent.getLat().equals("") && !checkinContent.getLng().equals("")){
						onClickRoot.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityLauncher.openUserAMap(activity, content.getUser_id(),content.getLat(),content.getLng(), null);
							}
						});
					}
				}
			}else{
				// For today, an empty row reads as missed only when its duty ends before the
				// current duty starts; rows of the current or later duties hide the text but keep
				// its space. On any other date every empty row reads as missed.
				if(CompanyCheckInActivity.selectedDate.isSameDayAs(CompanyCheckInActivity.today)){
					DutyContent duty = dutyList.get(i / 2);
					// Computed here rather than read from the field, because setCheckinData
					// assigns that field only after this method returns.
					DutyContent todayDuty = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
					int punchDiff = minutesBetween(duty.getOffduty_time(), todayDuty.getOnduty_time());
					if(punchDiff > 0){
						realTime.setText("未打卡");
						realTime.setTextColor(0xFF3B3C3E);
					}else{
						realTime.setVisibility(View.INVISIBLE);
					}
				}else{
					realTime.setText("未打卡");
					realTime.setTextColor(0xFF3B3C3E);
				}
				stateImg.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Runs the button's click handler, so the loading animation starts and the listener is called
     * just as for a tap.
     */
    public void triggerCheckIn(){
        checkInButton.performClick();
    }

    /**
     * Returns "on" for the three punch-in states and "off" for everything else, including the
     * empty state before any status is set.
     */
    public String getCheckinState(){
        if(checkinState.equals(PUNCH_IN_OK_STATE) || checkinState.equals(PUNCH_IN_AFTER_ON_DUTY_STATE) || checkinState.equals(PUNCH_IN_AFTER_OFF_DUTY_STATE)){
            return "on";
        }else{
            return "off";
        }
    }

    /**
     * Adds rows to timelineRoot and records them in timelineViews: a fixed-height top row labelled
     * with the first on-duty time, then for each duty its on-duty row (skipped for the first duty,
     * whose label is on the top row) and its off-duty row, then a fixed-height bottom row.
     * Existing children of timelineRoot are not removed, so callers clear it first, as
     * setCheckinData does. An empty duty list leaves timelineViews empty and hides the indicator.
     */
    public void rebuildTimeline(){
		timelineViews.clear();
		if(dutyList == null || dutyList.isEmpty()){
			indicateRoot.setVisibility(INVISIBLE);
			return;
		}
		RelativeLayout topItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null,false);
		timelineRoot.addView(topItem, ViewGroup.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(ITEM_HEIGHT_DP));
		TextView tmpText = (TextView) topItem.findViewById(R.id.check_in_time);
		tmpText.setText(dutyList.get(0).onDutyDate().format("hh:mm") + "上班");
		timelineViews.add(topItem);
		// Height left for the middle rows: screen height less the status bar, a fixed 88 dp and
		// the two fixed rows. It is shared among the 2n-1 middle rows, with ITEM_HEIGHT_DP as the
		// floor. At 3 px per dp on a 1920 px screen with a 75 px status bar: 1920-75-264-480 =
		// 1101; two duties give 3 rows of 367 px, while four duties give 157 px, raised to 240.
		int listViewHeight = GroupsHelper.getScreenHeight(activity, 0) - GroupsHelper.getStatusBarHeight(activity) - GroupsHelper.dpToPx(88) - GroupsHelper.dpToPx(ITEM_HEIGHT_DP)*2;
		if((listViewHeight / (dutyList.size() * 2 - 1)) < GroupsHelper.dpToPx(ITEM_HEIGHT_DP)){
			itemSpacing = GroupsHelper.dpToPx(ITEM_HEIGHT_DP);
		}else{
			itemSpacing = (listViewHeight / (dutyList.size() * 2 - 1));
		}
		if(dutyList.size() == 0){
			RelativeLayout offDutyItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null,false);
			timelineRoot.addView(offDutyItem, ViewGroup.LayoutParams.MATCH_PARENT, itemSpacing);
		}else{
			for(int i = 0;i < dutyList.size();i++){
				if(i != 0){
					RelativeLayout onDutyItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null,false);
					timelineRoot.addView(onDutyItem, ViewGroup.LayoutParams.MATCH_PARENT, itemSpacing);
					tmpText = (TextView) onDutyItem.findViewById(R.id.check_in_time);
					tmpText.setText(dutyList.get(i).onDutyDate().format("hh:mm") + "上班");
					((RelativeLayout) onDutyItem.findViewById(R.id.timeline_center_point)).setVisibility(View.VISIBLE);
					timelineViews.add(onDutyItem);
				}
				RelativeLayout offDutyItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null,false);
				timelineRoot.addView(offDutyItem, ViewGroup.LayoutParams.MATCH_PARENT, itemSpacing);
				tmpText = (TextView) offDutyItem.findViewById(R.id.check_in_time);
				tmpText.setText(dutyList.get(i).offDutyDate().format("hh:mm") + "下班");
				timelineViews.add(offDutyItem);
			}
		}
		// The bottom row uses its own layout and covers the time after the last off-duty.
		topItem = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in_bottom, null,false);
		timelineRoot.addView(topItem, ViewGroup.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(ITEM_HEIGHT_DP));
		timelineViews.add(topItem);
    }
    
    /**
     * Called by every constructor; inflates the layout into this view and binds its children. The
     * click handler starts the loading animation before notifying the listener. showLoading loads
     * that animation through activity, which only setLayoutInflater sets.
     */
    public void initViews(Context context){
    	inflate(context, R.layout.custom_my_check_in, this);
		timelineRoot = (LinearLayout) findViewById(R.id.check_in_timeline_root);
		indicateRoot = (RelativeLayout) findViewById(R.id.check_in_indicate_root);
		checkInButton = (RelativeLayout) findViewById(R.id.check_in_button);
		indicateHorizontal = (LinearLayout) findViewById(R.id.check_in_indicate_horizontal);
        loadingImg = (ImageView)findViewById(R.id.check_in_loading_img);
        checkInButtonImg = (ImageView)findViewById(R.id.check_in_button_img);
        hintText = (TextView)findViewById(R.id.check_in_hint_text);
		checkInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                showLoading();
				if(listener != null)
					listener.onCheckInClick();
			}
		});
		loadingRoot = (RelativeLayout)findViewById(R.id.check_in_loading_root);
    }
    
    /**
     * Redraws everything from the stored duty list and the given punches. Order matters: rows are
     * rebuilt before refreshTimeline looks them up, and todayDuty is computed before updateStatus
     * reads it. When skipStatus is true or the selected date is not today, the indicator is hidden
     * and no status is computed, so checkinState keeps its previous value.
     */
    public void setCheckinData(ArrayList<CheckinItemContent> checkinData, boolean skipStatus){
    	Log.v("setCheckinData", dutyList.size()+"");
    	timelineRoot.removeAllViews();
    	rebuildTimeline();
		checkinList.clear();
		lastCheckin = null;
		lastCheckinDuty = null;
		// A null or empty list leaves lastCheckin and lastCheckinDuty null.
		if(checkinData != null && !checkinData.isEmpty()){
			checkinList.addAll(checkinData);
			// The list's last element is taken as the latest punch.
			lastCheckin = checkinList.get(checkinList.size() - 1);
			Log.v("mLastCheckinData.getTime()", lastCheckin.getTime());
			lastCheckinDuty = CheckinSettingContent.getDutyRange(lastCheckin.getTime());
		}
    	refreshTimeline();
    	todayDuty = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
    	if(CompanyCheckInActivity.selectedDate.isSameDayAs(CompanyCheckInActivity.today)){
			if (skipStatus) {
				indicateRoot.setVisibility(View.INVISIBLE);
			} else {
    			indicateRoot.setVisibility(View.VISIBLE);
    			updateStatus();
			}
    	}else{
    		indicateRoot.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Shows the spinner image and rotates its container with the rotate_loading animation;
     * hideLoading hides the image and clears the animation.
     */
    public void showLoading(){
    	loadingImg.setVisibility(View.VISIBLE);
    	Animation rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);
    	rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    	loadingRoot.startAnimation(rotateAnimation);
    }
    
    public void hideLoading(){
    	loadingImg.setVisibility(View.INVISIBLE);
    	loadingRoot.clearAnimation();
    }
    
    /**
     * A null or empty list finishes the hosting activity and leaves the stored duties as they
     * were. Otherwise the entries replace the stored list, which rebuildTimeline and every row
     * calculation read; setCheckinData must run afterwards to redraw.
     */
    public void setDutyData(ArrayList<DutyContent> dutyData){
		if(dutyData == null || dutyData.isEmpty()){
			activity.finish();
			return;
		}
    	dutyList.clear();
    	dutyList.addAll(dutyData);
    	Log.v("setDutyData", dutyList.size()+"");
    }
    
    /**
     * Stores the activity used to inflate rows, measure the screen, load animations and launch
     * screens; it must be set before setCheckinData or any click.
     */
    public void setLayoutInflater(GroupsBaseActivity activity){
    	this.activity = activity;
    	inflater = activity.getLayoutInflater();
    }
    
    public void setListener(OnCheckInListener onCheckInListener){
    	listener = onCheckInListener;
    }
}
