/*
 * Shows a centered dialog with four rows: three radio-style task levels, reported to the listener
 * as 0, 1 and 2, and a cancel row reported as 3. Choosing a level marks its icon, calls the
 * listener with a null dialog argument, logs an analytics event and dismisses after 100ms through
 * dismissRunnable. The cancel row calls the listener and dismisses at once. showWithLevel marks
 * the given level before the dialog appears.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

public class TaskLevelDialog extends Dialog {

		Window window = null;
		Activity activity = null;
		
		private DialogInterface.OnClickListener listener;
		
		/**
		 * Shared by the three level rows, which post it with a 100ms delay so the newly marked
		 * icon shows before the dialog closes.
		 */
		public Runnable dismissRunnable = new Runnable() {
			
			@Override
			public void run() {
				dismiss();
			}
		};

		public TaskLevelDialog(Activity context, DialogInterface.OnClickListener listener) {
			super(context, R.style.dialog);
			this.listener = listener;
			this.activity = context;
			init();
		}

		private void bindViews() {
			veryImportantFlag = (RelativeLayout) findViewById(R.id.flag_very_important);
			importantFlag = (RelativeLayout) findViewById(R.id.flag_important);
			normalFlag = (RelativeLayout) findViewById(R.id.flag_normal);
			cancelFlag = (RelativeLayout) findViewById(R.id.flag_cancel);
			
			veryImportantIcon = (ImageView) findViewById(R.id.flag_very_important_img);
			importantIcon = (ImageView) findViewById(R.id.flag_important_img);
			normalIcon = (ImageView) findViewById(R.id.flag_normal_img);
			

			veryImportantFlag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The icon is updated before the listener call. The analytics event is logged
					// only when a listener is set, but the delayed dismiss is posted either way.
					updateIcons(0);
					if (listener != null) {
						listener.onClick(null, 0);
						AnalyticsEvents.onEvent(activity, "SET_TASK_LEVEL");
					}
					v.postDelayed(dismissRunnable, 100);
				}
			});
			
			importantFlag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateIcons(1);
					if (listener != null) {
						listener.onClick(null, 1);
						AnalyticsEvents.onEvent(activity, "SET_TASK_LEVEL");
					}
					v.postDelayed(dismissRunnable, 100);
				}
			});
			
			normalFlag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateIcons(2);
					if (listener != null) {
						listener.onClick(null, 2);
						AnalyticsEvents.onEvent(activity, "SET_TASK_LEVEL");
					}
					v.postDelayed(dismissRunnable, 100);
				}
			});
			
			// The cancel row leaves the icons as they are, logs no event and dismisses
			// immediately.
			cancelFlag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(null, 3);
					}
					dismiss();
				}
			});
		}
		
		RelativeLayout veryImportantFlag;
		RelativeLayout importantFlag;
		RelativeLayout normalFlag;
		RelativeLayout cancelFlag;
		
		ImageView veryImportantIcon;
		ImageView importantIcon;
		ImageView normalIcon;
		
		/**
		 * All three icons are reset to inactive first, then only the one for flag is marked. Any
		 * other value, such as 3, leaves all three inactive.
		 */
		private void updateIcons(int flag) {
			veryImportantIcon.setImageResource(R.drawable.groups_radio_disactive);
			importantIcon.setImageResource(R.drawable.groups_radio_disactive);
			normalIcon.setImageResource(R.drawable.groups_radio_disactive);
			
			if (flag == 0) {
				veryImportantIcon.setImageResource(R.drawable.groups_radio_actived);
			} else if (flag == 1) {
				importantIcon.setImageResource(R.drawable.groups_radio_actived);
			} else if (flag == 2) {
				normalIcon.setImageResource(R.drawable.groups_radio_actived);
			}			
		}

		public void init() {
			setContentView(R.layout.dialog_flag_select);
			window = getWindow();
			
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setGravity(Gravity.CENTER);
			// The width is 90% of the screen, for example 972px on a 1080px screen. The height
			// fits four 51dp rows.
			lp.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.9f);  
			lp.height = GroupsHelper.dpToPx(51) * 4; 
			window.setAttributes(lp);
			// bindViews needs the layout set above, since it looks up the rows and icons in it.
			bindViews();
			setCancelable(true);
			setCanceledOnTouchOutside(true);
		}
		
		public void showWithLevel(int level) {
			// The icons can be updated before show because init already ran in the constructor and
			// bound them.
			updateIcons(level);
			show();
		}
	}
