/*
 * Shows a titled list dialog of the given labels over the current top activity when run, usually
 * after being posted as a Runnable. Taps go to a ChoiceDialogClickListener, which reads this
 * object's items, options and activity.
 */
package com.jalvenix.activity;

import com.jalvenix.base.DialogHelper;
import com.valmedor.www.GroupsBaseActivity;

import java.util.ArrayList;

class ChoiceDialogShower implements Runnable {
	final WebAppActivity activity;
	final CharSequence[] items;
	final ArrayList options;

	ChoiceDialogShower(final WebAppActivity activity, CharSequence[] items,
			ArrayList options) {
		this.activity = activity;
		this.items = items;
		this.options = options;
	}

	public void run() {
		DialogHelper
				.createTitledDialog(GroupsBaseActivity.topActivity, "")
				.setItems(items, new ChoiceDialogClickListener(this))
				.setTitle("请选择").create().show();
	}
}
