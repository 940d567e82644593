/*
 * Configures a home-screen widget. It reads the widget id from the launch intent, presets a
 * canceled result, and offers two task modes plus cancel. Choosing a mode stores it through
 * AppSettingsStore under the widget id, then returns RESULT_OK with the id and the mode. Cancel,
 * back, or a missing id leave the preset canceled result.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppSettingsStore;
import com.valmedor.www.R;

public class WidgetConfigActivity extends Activity {
	/**
	 * These mode strings are stored per widget and also returned under the
	 * "INTENT_WIDGET_DATA_KEY" extra.
	 */
	public static final String TASK_MODE_DOING = "CONFIG_DOING_TASK";
	public static final String TASK_MODE_DOING_AND_DISTRIBUTE = "CONFIG_DOING_AND_DISTRIBUTE_TASK";

	private RelativeLayout myTaskBtn;
	private RelativeLayout allTaskBtn;
	private RelativeLayout cancelBtn;
	private int appWidgetId;

	public void bindButtons()
	{
		myTaskBtn = (RelativeLayout)findViewById(R.id.my_task_btn);
		myTaskBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mode is saved before finishing. The result intent carries
				// EXTRA_APPWIDGET_ID, which the widget host expects back from a configuration
				// activity.
				AppSettingsStore.putWidgetConfig(appWidgetId, TASK_MODE_DOING);
				Intent result = new Intent();
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				result.putExtra("INTENT_WIDGET_DATA_KEY", TASK_MODE_DOING);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		allTaskBtn = (RelativeLayout)findViewById(R.id.all_task_btn);
		allTaskBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppSettingsStore.putWidgetConfig(appWidgetId, TASK_MODE_DOING_AND_DISTRIBUTE);
				Intent result = new Intent();
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				result.putExtra("INTENT_WIDGET_DATA_KEY", TASK_MODE_DOING_AND_DISTRIBUTE);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		// Cancel only finishes, so the host receives the RESULT_CANCELED set in onCreate and does
		// not add the widget.
		cancelBtn = (RelativeLayout)findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_config);
		
		// A launch intent without the extra yields INVALID_APPWIDGET_ID. The canceled result is
		// set next, before any early exit, so every way out defaults to canceled.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// 设置结果
		setResult(RESULT_CANCELED);
		// 判断ID是否有效
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish only schedules the close; execution continues to bindButtons below.
			finish();
		}
		
		bindButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
