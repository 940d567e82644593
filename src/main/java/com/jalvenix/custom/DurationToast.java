/*
 * A SuperToast that inflates the plain supertoast layout; createToast builds one with a given type
 * and sets its display duration in one call.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.valmedor.www.R;

/**持续时间类 */
public class DurationToast extends SuperToast {

	public DurationToast(Context context, int type) {
		super(context, type);
	}

	public static DurationToast createToast(Context context, int duration,
			int type) {
		DurationToast toast = new DurationToast(context, type);
		toast.setDuration(duration);
		return toast;
	}

	@Override
	protected View createView(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.supertoast, null);
		return view;
	}

}
