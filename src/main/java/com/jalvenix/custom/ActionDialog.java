package com.jalvenix.custom;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The same choice of scope as TaskEditScopeDialog, under the name some screens use.
 */
public class ActionDialog extends TaskEditScopeDialog {

	private ActionDialog(Context context, String title,
			ArrayList<String> items, DialogInterface.OnClickListener listener) {
		super(context, title, items, listener);
	}
}
