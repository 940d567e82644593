package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.valmedor.www.GroupsBaseActivity;
import philer.helpers.LogUtils;

/**
 * This is the base for tab pages. bind must call attachHost; until then tabManager is null and
 * onResume never refreshes.
 */
public abstract class TabBaseFragment extends Fragment {

	protected GroupsBaseActivity activity;
	protected int tabId;
	protected TabPagerAdapter tabManager;

	protected void attachHost(GroupsBaseActivity activity, int tabId,
			TabPagerAdapter tabManager) {
		this.activity = activity;
		this.tabId = tabId;
		this.tabManager = tabManager;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the pending or current tab refreshes. Clearing the pending index stops another tab
		// from reacting to the same request.
		if (tabManager != null
				&& (tabManager.getPendingIndex() == this.tabId
				|| tabManager.getCurrentPage() == this.tabId)) {
			tabManager.clearPendingIndex();
			refreshData(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtils.log("fragment : " + getClass().getPackage() + "."
				+ getClass().getSimpleName() + " 启动");
		// refreshData(true) runs first, then onAccountChanged gets the value of
		// UserSession.getTheme().
		refreshData(true);
		onAccountChanged(UserSession.getTheme());
	}

	public void onReset() {
	}

	public void onAccountChanged(String account) {
	}

	/** Binds the host activity, the filter object and the tab index */
	public abstract void bind(GroupsBaseActivity activity, Object filter, int tabId,
			TabPagerAdapter tabManager);

	/**
	 * Reloads the list content.
	 * 
	 * @param asTabSwitch true when called right after the view is created,
	 * false when called on resume.
	 */
	public abstract void refreshData(boolean asTabSwitch);
	
}
