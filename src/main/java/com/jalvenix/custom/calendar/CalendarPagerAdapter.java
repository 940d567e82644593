package com.jalvenix.custom.calendar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.o_2;

/**
 * Has no pages: getCount is 0 and getItem returns null.
 */
public class CalendarPagerAdapter extends o_2 {

	public CalendarPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		return null;
	}
}
