/*
 * Abstract fragment that calls setRefreshing(true) once its view exists, leaving subclasses to
 * define refresh display and how an item at a position is bound.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class DataFragment extends Fragment {
	public abstract void setRefreshing(boolean value);
	public abstract void bindData(Activity activity, Object item, int position);
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRefreshing(true);
	}
}
