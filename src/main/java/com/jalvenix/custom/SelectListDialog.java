package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks one of the given labels; the listener gets its index. Cancel is handled by
 * ListChoiceDialog.
 */
public class SelectListDialog extends ListChoiceDialog {

	private SelectListDialog(Context context, String title, ArrayList<String> items, DialogInterface.OnClickListener listener) {
		super(context, title, items, listener);
	}

	public static SelectListDialog create(Activity activity, String[] labels, DialogInterface.OnClickListener onClickListener) {
		return new SelectListDialog(activity, "请选择", new ArrayList<String>(Arrays.asList(labels)), onClickListener);
	}
}
