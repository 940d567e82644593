package com.jalvenix.custom.calendar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.o_2;

import java.util.ArrayList;

/**
 * Serves a fixed set of four CalendarDayFragment pages.
 */
public class FragmentListPagerAdapter extends o_2 {
	private ArrayList<CalendarDayFragment> fragments;
	
	public FragmentListPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public ArrayList<CalendarDayFragment> getFragments() {
		// Built lazily, one fragment per page. A list given to setFragments replaces it and needs
		// at least getCount entries, or getItem goes out of range.
		if (null == fragments) {
			fragments = new ArrayList<CalendarDayFragment>();
			for (int i = 0; i < getCount(); i++) {
				fragments.add(new CalendarDayFragment());
			}
		}
		
		return fragments;
	}

	public void setFragments(ArrayList<CalendarDayFragment> fragments) {
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int index) {
		CalendarDayFragment fragment = getFragments().get(index);
		
		return fragment;
	}

	@Override
	public int getCount() {
		return 4;
	}

}
