/*
 * Wraps another PagerAdapter to make an endless pager. It reports Integer.MAX_VALUE pages and maps
 * each position onto the delegate by remainder. Every other callback passes straight through to
 * the delegate.
 */
package com.jalvenix.custom.calendar;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class LoopPagerAdapter extends PagerAdapter {

	private PagerAdapter delegate;
	
	public LoopPagerAdapter(PagerAdapter delegate) {
		this.delegate = delegate;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// For example, with four real pages, position 9 maps to page 1. The delegate needs at
		// least one page, because a count of zero makes this remainder divide by zero.
		int virtualPosition = position % getRealCount();
		delegate.destroyItem(container, virtualPosition, object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		delegate.finishUpdate(container);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Positions that differ by the real count map to the same delegate page, so the delegate
		// only ever sees indexes from 0 to count - 1.
		int virtualPosition = position % getRealCount();
		return delegate.instantiateItem(container, virtualPosition);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return delegate.isViewFromObject(view, object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		delegate.restoreState(state, loader);
	}

	@Override
	public Parcelable saveState() {
		return delegate.saveState();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		delegate.startUpdate(container);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		int virtualPosition = position % getRealCount();
		delegate.setPrimaryItem(container, virtualPosition, object);
	}

	public int getRealCount() {
		return delegate.getCount();
	}
	
	@Override
	public int getCount() {
		// A huge count means scrolling practically never reaches an end; getRealCount gives the
		// delegate's true page count.
		return Integer.MAX_VALUE;
	}
}
