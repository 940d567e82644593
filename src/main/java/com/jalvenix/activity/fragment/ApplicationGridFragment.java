package com.jalvenix.activity.fragment;

import android.view.MotionEvent;

/**
 * The app grid page of SmartCoverAppActivity: the AppListFragment grid under the name and the
 * calls that activity uses. The grid holds apps only, so no folder popup is ever open to take a
 * touch or the back key.
 */
public class ApplicationGridFragment extends AppListFragment {

	public boolean dispatchTouch(MotionEvent event) {
		return false;
	}

	public boolean dismissFolderPopup() {
		return false;
	}
}
