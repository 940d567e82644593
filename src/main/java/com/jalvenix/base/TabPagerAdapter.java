/*
 * Feeds a ViewPager with tab fragments and acts as its page-change listener. Each page item is
 * either a fragment Class, built through its public no-arg constructor, or another object, for
 * which the TabFragmentFactory builds the fragment; created fragments are cached by position. On
 * selection the cached fragment refreshes, or, if none exists yet, the position is kept as
 * pendingIndex for callers to read. Scroll events are forwarded to an optional PageScrollListener.
 */
package com.jalvenix.base;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.valmedor.www.BaseTabPagerAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class TabPagerAdapter extends BaseTabPagerAdapter implements ViewPager.OnPageChangeListener{

	public static interface TabFragmentFactory
	{
		public TabBaseFragment createFragment(int position); 
		public void onFragmentInstantiated(TabBaseFragment fragment, int position);
		public void onPageSelected(int position);
	}
	
	public static interface PageScrollListener
	{
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels);
		public void onPageScrollStateChanged(int arg0);
		
	}
	
	private PageScrollListener scrollListener;
	private TabFragmentFactory factory;
	/**
	 * Entry for a position is replaced each time getItem completes for it; getCurrentFragment and
	 * notifyFragments read only from here.
	 */
	private HashMap<Integer, TabBaseFragment> fragmentCache = new HashMap<Integer, TabBaseFragment>();
	private ArrayList<?> pageItems = new ArrayList<Object>();
	private ViewPager viewPager;
	/**
	 * -1 means no selected page is waiting for its fragment.
	 */
	private int pendingIndex = -1;
	protected int currentPage = 0;
	
	public TabPagerAdapter(FragmentManager fm, ViewPager viewpager) {
		super(fm, System.currentTimeMillis());
		fragmentCache.clear();
		viewPager = viewpager;
		// Registers this adapter as the pager's single change listener, replacing any listener set
		// before.
		viewPager.setOnPageChangeListener(this);
	}
	
	public void notifyFragments(String noticeId)
	{
		// Only fragments already created and cached receive the change.
		for (TabBaseFragment fragment : fragmentCache.values())
		{
			fragment.onAccountChanged(noticeId);
		}
	}
	
	public TabBaseFragment getCurrentFragment()
	{
		return fragmentCache.get(currentPage);
	}
	
	public int getPendingIndex() {
		return pendingIndex;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public TabBaseFragment getFragment(int page)
	{
		return fragmentCache.get(page);
	}

	public PageScrollListener getScrollListener() {
		return scrollListener;
	}
	
	public void selectPage(final int page)
	{
		// For any page other than 0, the current page is forgotten until the posted check
		// reports the selection.
		if(page != 0){
			currentPage = -1;
		}
		// The page switch is posted to the pager's message queue, so it runs after the current UI
		// work rather than inside this call.
		viewPager.post(new Runnable() {
			
			@Override
			public void run() {
				Log.i("fragment", "tab adapter" + page);
				// setCurrentItem on the page already shown fires no onPageSelected. For a page
				// already shown, the callback is called directly so the fragment still
				// refreshes.
				if(viewPager.getCurrentItem() != page){
					viewPager.setCurrentItem(page, false);
				}else{
					onPageSelected(page);
				}
				
			}
		});		
	}
	
	public void clearPendingIndex()
	{
		pendingIndex = -1;
	}
	
	public void setFragmentFactory(TabFragmentFactory factory)
	{
		this.factory = factory;
	}
	
	public void setPageItems(ArrayList<?> items)
	{
		this.pageItems = items;
	}
	
	public void setScrollListener(PageScrollListener listener)
	{
		this.scrollListener = listener;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (scrollListener != null)
		{
			scrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (scrollListener != null)
		{
			scrollListener.onPageScrollStateChanged(state);
		}
	}

	/**
	 * pendingIndex is cleared first and set again only when no fragment is cached, so it always
	 * holds the latest selection that lacked one.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		clearPendingIndex();
		if (factory != null)
		{
			factory.onPageSelected(position);
		}
		
		TabBaseFragment cachedFragment = getCurrentFragment();
		if (cachedFragment != null)
		{
			cachedFragment.refreshData(false);
		}
		else
		{
			pendingIndex = position;
		}
	}

	@Override
	public int getCount() {
		return pageItems.size();
	}

	@Override
	public Fragment getItem(int position) {
		// If creation throws, the trace is printed and the fragment built so far, possibly null,
		// is returned without being cached.
		Log.i("fragment", pageItems.get(position).toString());
		TabBaseFragment fragment = null;
		
		try {
			// A Class item takes precedence over the factory.
			if (pageItems.get(position) instanceof Class)
			{
				Class<?> c = (Class<?>) pageItems.get(position);
				fragment =  (TabBaseFragment) c.getConstructor().newInstance();
			}
			else if (factory != null)
			{
				fragment = factory.createFragment(position);
			}
			
			// The factory is notified for reflection-built fragments too, and receives null when
			// its own createFragment returned null.
			if (factory != null)
			{
				factory.onFragmentInstantiated(fragment,position);
			}
			
			fragmentCache.put(position, fragment);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fragment;
	}

}
