package com.jalvenix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvenix.activity.WidgetConfigActivity;
import com.jalvenix.base.AppSettingsStore;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.InitActivity;
import com.valmedor.www.R;

/**
 * The home-screen widget. Each widget shows the task mode chosen for it in WidgetConfigActivity,
 * and a tap opens the app at its chat tab.
 */
public class WidgetBaseProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			manager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			AppSettingsStore.removeWidgetConfig(appWidgetId);
		}
	}

	private static RemoteViews buildViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_base);
		boolean all = WidgetConfigActivity.TASK_MODE_DOING_AND_DISTRIBUTE.equals(AppSettingsStore.getWidgetConfig(appWidgetId));
		views.setTextViewText(R.id.widget_text, all ? "进行中和我分配的任务" : "进行中的任务");

		Intent intent = new Intent(context, InitActivity.class);
		intent.putExtra("INTENT_WIDGET_JUMP_CHAT", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return views;
	}

	/**
	 * Redraws every widget of this app, for example after a sign-out or at the start of a new day.
	 */
	public static void updateAllWidgets() {
		Context context = IKanApplication.appContext;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int appWidgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetBaseProvider.class))) {
			manager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
		}
	}
}
