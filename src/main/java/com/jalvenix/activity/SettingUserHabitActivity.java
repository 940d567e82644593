/*
 * A settings screen of six on/off rows, each pairing a clickable RelativeLayout with an ImageView
 * that shows the enable or disable drawable. A click reads the current value from AppSettingsStore
 * or CalendarSync, stores the inverse, and swaps the image to match. Four values are keyed by the
 * current user's id, and the speakerphone value by a fixed store key. refreshAllSwitches redraws
 * five of the images from the store when the current user changes or a system group chat event
 * arrives. The calendar image has its own redraw method.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.CalendarSync;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SettingUserHabitActivity extends GroupsBaseActivity {
	/**
	 * Each row below is a root layout that takes clicks plus an image that only shows the stored
	 * state.
	 */
	private RelativeLayout syncCalendarRoot;
	private ImageView syncCalendarImg;
	
	private RelativeLayout contactAvatarNumberRoot;
	private ImageView contactAvatarNumberImg;
	
	private RelativeLayout showChildTaskRoot;
	private ImageView showChildTaskImg;
	
	private RelativeLayout floatPhoneCallRoot;
	private ImageView floatPhoneCallImg;

	private RelativeLayout showWorkRecordRoot;
	private ImageView showWorkRecordImg;
	
	private RelativeLayout speakerphoneRoot;
	private ImageView speakerphoneImg;

	/**
	 * Uses findViewById, so it must run after setContentView in onCreate.
	 */
	private void initViews() {
		TextView titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("使用习惯");
		
		View back = findViewById(R.id.groups_titlebar_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		syncCalendarRoot = (RelativeLayout) findViewById(R.id.setting_sync_calendar_root);
		syncCalendarImg = (ImageView) findViewById(R.id.setting_sync_calendar_enable_img);
		syncCalendarRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inverts the live CalendarSync value rather than any cached flag, so repeated
				// taps alternate correctly.
				boolean syncEnabled = !CalendarSync.getInstance().isSyncEnabled();

				CalendarSync.getInstance().setSyncEnabled(SettingUserHabitActivity.this, syncEnabled);

				// Redraws from CalendarSync after the write, so the image shows whatever the
				// setter actually kept.
				updateSyncCalendarImage();
			}
		});
		// Sets the calendar image once at startup. The other images are only drawn on click or by
		// refreshAllSwitches.
		updateSyncCalendarImage();

		contactAvatarNumberRoot = (RelativeLayout)findViewById(R.id.setting_contact_avatar_number_root);
		contactAvatarNumberRoot.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                boolean isEnable = AppSettingsStore.isContactExpireShown(GroupsBaseActivity.currentUser.getId());
                AppSettingsStore.setContactExpireShown(GroupsBaseActivity.currentUser.getId(),!isEnable);
                // isEnable is the value before the flip, so false here means the setting was just
                // turned on.
                if(!isEnable){
                    contactAvatarNumberImg.setImageResource(R.drawable.android_button_enable);
                }else{
                    contactAvatarNumberImg.setImageResource(R.drawable.android_button_disable);
                }
                
            }
        });
		// Looked up after the listener is attached. This is fine because the listener only runs on
		// a click, after initViews has returned.
		contactAvatarNumberImg = (ImageView) findViewById(R.id.setting_contact_avatar_number_enable_img);
		
		showChildTaskRoot = (RelativeLayout)findViewById(R.id.setting_show_child_task_root);
		showChildTaskImg = (ImageView) findViewById(R.id.setting_show_child_task_img);
		showChildTaskRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isEnable = AppSettingsStore.isChildTaskShown(GroupsBaseActivity.currentUser.getId());

				AppSettingsStore.setChildTaskShown(GroupsBaseActivity.currentUser.getId(), !isEnable);
				if(!isEnable){
					showChildTaskImg.setImageResource(R.drawable.android_button_enable);
				}else{
					showChildTaskImg.setImageResource(R.drawable.android_button_disable);
				}
				// Of the six toggles, only this one raises the shared needRefreshToday flag.
				GlobalDefine.needRefreshToday = true;
				
			}
		});

		floatPhoneCallRoot = (RelativeLayout) findViewById(R.id.setting_float_phone_call_root);
		floatPhoneCallRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The negation happens before storing, so isEnable is already the new value and
				// the branches read directly, unlike the neighbouring handlers.
				boolean isEnable = !AppSettingsStore.isFloatPhoneCallView(GroupsBaseActivity.currentUser.getId());

				AppSettingsStore.setFloatPhoneCallView(GroupsBaseActivity.currentUser.getId(), isEnable);

				if(isEnable){
					floatPhoneCallImg.setImageResource(R.drawable.android_button_enable);
				}else{
					floatPhoneCallImg.setImageResource(R.drawable.android_button_disable);
				}
			}
		});
		// Row visibility is decided once here and is not rechecked by refreshAllSwitches.
		if (GroupDataService.getInstance().hasUserInAnyGroup(GroupsBaseActivity.currentUser.getId())) {
			floatPhoneCallRoot.setVisibility(View.VISIBLE);
		} else {
			floatPhoneCallRoot.setVisibility(View.GONE);
		}
		floatPhoneCallImg = (ImageView) findViewById(R.id.setting_float_phone_call_enable_img);

		showWorkRecordRoot = (RelativeLayout)findViewById(R.id.setting_show_work_record_root);
		showWorkRecordImg = (ImageView) findViewById(R.id.setting_show_work_record_img);
		showWorkRecordRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isOpen = AppSettingsStore.isRecordShown(GroupsBaseActivity.currentUser.getId());
				AppSettingsStore.setRecordShown(GroupsBaseActivity.currentUser.getId(), !isOpen);
				if(!isOpen){
					showWorkRecordImg.setImageResource(R.drawable.android_button_enable);
				}else{
					showWorkRecordImg.setImageResource(R.drawable.android_button_disable);
				}
			}
		});

		speakerphoneRoot = (RelativeLayout) findViewById(R.id.setSpeakerphone_root);
		speakerphoneImg = (ImageView)findViewById(R.id.setting_show_speaker_phone_img);
		speakerphoneRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// an empty preference means the switch is off
				if(AppSettingsStore.getUserCompanyString(AppSettingsStore.SPEAKERPHONE_ON_OFF_KEY).equals("")){
					// Turning the switch on stores a fixed marker. refreshAllSwitches only checks
					// the opposite state, so the marker text itself is never read back.
					AppSettingsStore.putUserCompanyString(AppSettingsStore.SPEAKERPHONE_ON_OFF_KEY, "earphone");
					speakerphoneImg.setImageResource(R.drawable.android_button_enable);
				}
				else {
					AppSettingsStore.putUserCompanyString(AppSettingsStore.SPEAKERPHONE_ON_OFF_KEY,"");
					speakerphoneImg.setImageResource(R.drawable.android_button_disable);
				}
			}
		});
	}

	/**
	 * Reads the stored state on each call. It is called at setup and after each calendar toggle,
	 * but not from refreshAllSwitches.
	 */
	private void updateSyncCalendarImage() {
		if (CalendarSync.getInstance().isSyncEnabled()) {
			syncCalendarImg.setImageResource(R.drawable.android_button_enable);
		} else {
			syncCalendarImg.setImageResource(R.drawable.android_button_disable);
		}
	}

	/**
	 * Four of the settings are keyed by user id, so a user switch needs every image redrawn.
	 */
	@Override
	public void onCurrentUserChanged(boolean result) {
		this.refreshAllSwitches();
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object e) {
		// Only a GroupChatContent whose type is system triggers a redraw. The return value still
		// comes from the superclass, so this check never decides whether the event is ignored.
		if (e instanceof GroupChatContent) {
            GroupChatContent content = (GroupChatContent)e;
            if (content != null && content.getType().equals("system")) {
                this.refreshAllSwitches();
            }
		}
		return super.shouldIgnoreEvent(e);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.activity_setting_user_habit);
		
		initViews();
	}

	/**
	 * Redraws five images from AppSettingsStore, including the speakerphone image via the same key
	 * the click handler writes. The calendar image is left to updateSyncCalendarImage.
	 */
	public void refreshAllSwitches() {
		if(AppSettingsStore.isContactExpireShown(GroupsBaseActivity.currentUser.getId())){
			contactAvatarNumberImg.setImageResource(R.drawable.android_button_enable);
		}else{
			contactAvatarNumberImg.setImageResource(R.drawable.android_button_disable);
		}
		
		if(AppSettingsStore.isChildTaskShown(GroupsBaseActivity.currentUser.getId())){
			showChildTaskImg.setImageResource(R.drawable.android_button_enable);
		}else{
			showChildTaskImg.setImageResource(R.drawable.android_button_disable);
		}
		
		if (AppSettingsStore.isFloatPhoneCallView(GroupsBaseActivity.currentUser.getId())) {
			floatPhoneCallImg.setImageResource(R.drawable.android_button_enable);
		} else {
			floatPhoneCallImg.setImageResource(R.drawable.android_button_disable);
		}
		
		if(AppSettingsStore.isRecordShown(GroupsBaseActivity.currentUser.getId())){
			showWorkRecordImg.setImageResource(R.drawable.android_button_enable);
		}else{
			showWorkRecordImg.setImageResource(R.drawable.android_button_disable);
		}

		if(!AppSettingsStore.getUserCompanyString(AppSettingsStore.SPEAKERPHONE_ON_OFF_KEY).equals("")){
			speakerphoneImg.setImageResource(R.drawable.android_button_enable);
		}else{
			speakerphoneImg.setImageResource(R.drawable.android_button_disable);
		}
	}
}
