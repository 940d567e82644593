/*
 * Lets the user pick which of seven days count as check-in workdays and returns the edited setting
 * to the caller. onCreate reads a CheckinSettingContent from the intent, seeds selectedDays from
 * its workday list, binds each day row and draws the selection. Tapping a row toggles its day
 * number in selectedDays and redraws the rows. The confirm button requires at least one day, and
 * only if the set differs from the original does it write the set back and return RESULT_OK.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CheckinSettingContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingCheckinWorkdayActivity extends GroupsBaseActivity {

	/**
	 * Index i in both arrays belongs to day number i+1, so the two arrays must list the rows in
	 * the same order.
	 */
	private static final int[] dayLayoutIds = {
										R.id.setting_workday_1,
										R.id.setting_workday_2,
										R.id.setting_workday_3,
										R.id.setting_workday_4,
										R.id.setting_workday_5,
										R.id.setting_workday_6,
										R.id.setting_workday_7,
										};
	
	private static final int[] dayImageIds = {
										R.id.setting_workday_1_img,
										R.id.setting_workday_2_img,
										R.id.setting_workday_3_img,
										R.id.setting_workday_4_img,
										R.id.setting_workday_5_img,
										R.id.setting_workday_6_img,
										R.id.setting_workday_7_img,
										};
	
	private CheckinSettingContent checkinSetting;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	
	private TextView leftTitle;
	private TextView rightTitle;
	
	private RelativeLayout[] dayLayouts = new RelativeLayout[7];
	private ImageView[] dayImages = new ImageView[7];
	
	/**
	 * Keys are the day numbers 1 to 7; only the keys matter and every value is empty. Because it
	 * is a map, a day listed twice in the input is counted once.
	 */
	private HashMap<Integer, String> selectedDays = new HashMap<Integer, String>();
	
	private void initViews() {
		
		for (int i = 0; i < dayLayouts.length; i++) {
			final int index = i + 1;
			dayLayouts[i] = (RelativeLayout)findViewById(dayLayoutIds[i]);
			dayImages[i] = (ImageView)findViewById(dayImageIds[i]);
			dayLayouts[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads the selected state from the tag that refreshDayViews sets; the tag is
					// null until that first call, so onCreate must call refreshDayViews before any
					// tap.
					if ((Boolean)v.getTag()) {
						selectedDays.remove(index);
					}
					else {
						selectedDays.put(index, "");
					}
					
					refreshDayViews();
				}
			});
		}
		
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<String> workdays = getSelectedWorkdays();
				if (workdays.isEmpty()) {
					GroupsHelper.showToast("请至少设置一个工作日", 10);
					return;
				}
				
				// When nothing changed, no result is set and the caller keeps the RESULT_CANCELED
				// set in onCreate.
				if (isWorkdaysChanged(workdays)) {
					Intent intent = new Intent();
					checkinSetting.setWorkdays(workdays);
					intent.putExtra("INTENT_COMPANY_CHECKIN_TIME_KEY", (Parcelable) checkinSetting);
					setResult(Activity.RESULT_OK, intent);
				}
				
				finish();
			}
		});
		
		leftTitle = (TextView)findViewById(R.id.groups_titlebar_left_text);
		rightTitle = (TextView)findViewById(R.id.groups_titlebar_right_text);
		
		leftTitle.setText("工作日");
		rightTitle.setText("确定");
	}
	
	/**
	 * Returns the days in ascending order as the strings "1" to "7", whatever order they were
	 * tapped in.
	 */
	private ArrayList<String> getSelectedWorkdays() {
		ArrayList<String> workdays = new ArrayList<String>();
		
		for (int i = 0; i < dayLayouts.length; i++) {
			if (selectedDays.containsKey(i+1)) {
				workdays.add("" + (i+1));
			}
		}
		
		return workdays;
	}
	
	private void loadWorkdays() {
		if (checkinSetting.getWorkdays() != null) {
			for (String day : checkinSetting.getWorkdays()) {
				// A day that fails to parse becomes key 0, which no row shows and
				// getSelectedWorkdays never reads, so it is dropped on save.
				selectedDays.put(GroupsHelper.parseIntOr(day, 0), "");
			}
		}
	}
	
	/**
	 * Example: old ["1","2"] and new ["1","3"] have the same size, but old "2" is not in the new
	 * list, so the result is true. Old values go through parseIntOr and back to strings so they
	 * compare in the same form getSelectedWorkdays produces.
	 */
	private boolean isWorkdaysChanged(ArrayList<String> workdays) {
		int size = workdays.size();
		
		int oldSize = checkinSetting.getWorkdays() != null ? checkinSetting.getWorkdays().size() : 0;
		if (size != oldSize) {
			return true;
		}
		
		// same size: changed as soon as one old day is no longer selected
		for (int i = 0; i < size; i++) {
			if (!workdays.contains("" + GroupsHelper.parseIntOr(checkinSetting.getWorkdays().get(i), 0))) {
				return true;
			}
		}
		
		return false;
	}
	
	private void refreshDayViews() {
		for (int i = 0; i < dayLayouts.length; i++) {
			if (selectedDays.containsKey(i+1)) {
				dayLayouts[i].setTag(true);
				dayImages[i].setImageResource(R.drawable.groups_radio_actived);
			}
			else {
				dayLayouts[i].setTag(false);
				dayImages[i].setImageResource(R.drawable.groups_radio_disactive);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_checkin_workday);
		
		// Must be read before loadWorkdays, which dereferences it.
		checkinSetting = (CheckinSettingContent) getIntent().getParcelableExtra("INTENT_COMPANY_CHECKIN_TIME_KEY");
		
		loadWorkdays();
		
		initViews();
		
		refreshDayViews();
		
		setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onCurrentUserChanged(boolean success) {
		
	}
	
}
