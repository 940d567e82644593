/*
 * Pager adapter over a lazily built list of DayTaskFragment pages. getCount fixes the count at
 * four, and getFragments creates that many pages on first use. getItem indexes the list directly,
 * so a list given to setFragments needs at least four entries.
 */
package com.jalvenix.custom.calendar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Serves a fixed set of four DayTaskFragment pages.
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<DayTaskFragment> fragments;
	
	public FragmentListPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public ArrayList<DayTaskFragment> getFragments() {
		// Built on first access only; a list set by setFragments beforehand is used as it is.
		if (null == fragments) {
			fragments = new ArrayList<DayTaskFragment>();
			for (int i = 0; i < getCount(); i++) {
				fragments.add(new DayTaskFragment());
			}
		}
		
		return fragments;
	}

	public void setFragments(ArrayList<DayTaskFragment> fragments) {
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int index) {
		DayTaskFragment fragment = getFragments().get(index);
		
		return fragment;
	}

	@Override
	public int getCount() {
		return 4;
	}

}
