package com.valmedor.www;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Fragment pager whose item ids start at the id it is given, so each new adapter (a new base id)
 * gets fresh fragments from getItem instead of those an earlier adapter left in the manager.
 */
public abstract class BaseTabPagerAdapter extends FragmentPagerAdapter {

	private long baseId;

	public BaseTabPagerAdapter(FragmentManager fm, long baseId) {
		super(fm);
		this.baseId = baseId;
	}

	@Override
	public long getItemId(int position) {
		return baseId + position;
	}
}
