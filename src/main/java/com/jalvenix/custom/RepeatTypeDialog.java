/*
 * A list choice dialog preloaded with the three entries of REPEAT_OPTIONS and the title passed by
 * create. Its constructor is private, so create is the only way to build it.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class RepeatTypeDialog extends ListChoiceDialog {

	public static final String[] REPEAT_OPTIONS = {"按天", "按周", "按月" };

	private RepeatTypeDialog(Context context, String title,
			ArrayList<String> items, DialogInterface.OnClickListener listener) {
		super(context, title, items, listener);

	}

	/**
	 * Builds a new list on each call, because the parent constructor adds the cancel entry to it.
	 * Click indexes 0 to 2 match REPEAT_OPTIONS.
	 */
	public static RepeatTypeDialog create(Activity activity, DialogInterface.OnClickListener onClickListener) {
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < REPEAT_OPTIONS.length; i++) {
			items.add(REPEAT_OPTIONS[i]);
		}

		RepeatTypeDialog dialog = new RepeatTypeDialog(
				(Context) activity, "请选择", items, onClickListener);

		return dialog;
	}

}
