/*
 * Sends the updater's first option to the page as JSON when the title bar's right button is
 * tapped, without showing any picker.
 */
package com.jalvenix.activity;

import android.view.View;

import com.alibaba.fastjson.JSON;

class TitleClickSender implements View.OnClickListener {
	final ItemTitleUpdater updater;

	TitleClickSender(final ItemTitleUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void onClick(final View v) {
		updater.activity.sendResultToJs(JSON
				.toJSONString(updater.options.get(0)));
	}
}
