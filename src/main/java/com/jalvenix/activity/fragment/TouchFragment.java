/*
 * Abstract DataFragment whose subclasses take raw touch events, bind one item and clear their
 * state.
 */
package com.jalvenix.activity.fragment;

import android.view.MotionEvent;

public abstract class TouchFragment extends DataFragment {
	public abstract void handleTouch(MotionEvent event);

	public abstract void bindItem(final Object data);

	public abstract void clearState();
}
