/*
 * Sets up the title bar's right button from a flag: "1" shows it and any other value hides it.
 * With moreContent, the button shows that title and a tap opens a picker over options. Without it,
 * the button shows the first option's title and a tap sends that option straight to the page.
 */
package com.jalvenix.activity;

import android.view.View;

import com.jalvenix.content.WebViewMobileContent;

import java.util.ArrayList;

class ItemTitleUpdater implements Runnable {
	final WebAppActivity activity;
	final String flag;
	final WebViewMobileContent.MoreContent moreContent;
	final ArrayList options;

	ItemTitleUpdater(final WebAppActivity activity, final String flag,
			final WebViewMobileContent.MoreContent moreContent, final ArrayList options) {
		this.activity = activity;
		this.flag = flag;
		this.moreContent = moreContent;
		this.options = options;
	}

	public void run() {
		if (flag.equals("1")) {
			activity.titleRightButton.setVisibility(View.VISIBLE);
			if (moreContent != null) {
				activity.titleRightText.setText(moreContent.getTitle());
				activity.titleRightButton.setOnClickListener(new TitleClickOpener(this));
			} else {
				// This branch needs options to be non-empty with a
				// WebViewMobileContent.webCommonContent as its first entry.
				activity.titleRightText
						.setText(((WebViewMobileContent.webCommonContent) options
								.get(0)).getTitle());
				activity.titleRightButton.setOnClickListener(new TitleClickSender(this));
			}
		} else {
			activity.titleRightButton.setVisibility(View.GONE);
		}
	}
}
