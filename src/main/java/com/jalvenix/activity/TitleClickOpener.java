/*
 * Opens the activity's option picker over the updater's options list when the title bar's right
 * button is tapped.
 */
package com.jalvenix.activity;

import android.view.View;

class TitleClickOpener implements View.OnClickListener {
	final ItemTitleUpdater updater;

	TitleClickOpener(final ItemTitleUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void onClick(final View v) {
		updater.activity.showOptionPicker(updater.options);
	}
}
