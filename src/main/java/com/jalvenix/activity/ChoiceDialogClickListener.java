/*
 * Closes the choice dialog on any tap and, unless the tapped row's label is "取消", sends the option
 * at the same index to the page as JSON.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;

import com.alibaba.fastjson.JSON;

class ChoiceDialogClickListener implements DialogInterface.OnClickListener {
	final ChoiceDialogShower shower;

	ChoiceDialogClickListener(final ChoiceDialogShower shower) {
		this.shower = shower;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		if (!shower.items[which].equals("取消"))
			shower.activity.sendResultToJs(JSON
					.toJSONString(shower.options.get(which)));
	}
}
