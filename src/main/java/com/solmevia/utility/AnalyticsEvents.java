package com.solmevia.utility;

import android.content.Context;
import android.util.Log;

/**
 * Usage events and screen visits. No analytics service is bundled, so they go to the log.
 */
public class AnalyticsEvents {
	private static final String TAG = "AnalyticsEvents";

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, context.getClass().getSimpleName() + " " + eventId);
	}

	public static void onResume(Context context) {
		Log.i(TAG, context.getClass().getSimpleName() + " resume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, context.getClass().getSimpleName() + " pause");
	}
}
