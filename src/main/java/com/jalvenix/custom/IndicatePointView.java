/*
 * Draws a horizontal row of small dot images with one dot shown in the highlighted drawable.
 * setPointCount stores the count and calls refresh, which rebuilds every dot and then reapplies
 * the stored index through setCurrentPoint, so the selection carries over a count change as far as
 * the new range allows.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import java.util.ArrayList;

public class IndicatePointView extends LinearLayout {

	private Context context;
	private int pointCount = 0;
	private int currentPoint = 0;
	private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();
	
	public IndicatePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public IndicatePointView(Context context) {
		super(context);
		init(context);
	}
	
	public IndicatePointView(Context context, AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		this.setOrientation(HORIZONTAL);
	}
	
	/**
	 * Clears both the children and pointViews before rebuilding so the two stay in step; each dot
	 * is an 8dp square with 1dp on each side.
	 */
	public void refresh() {
		
		this.removeAllViews();
		pointViews.clear();
		for(int i=0;i<pointCount;i++) {
			
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GroupsHelper.dpToPx(8.0f), GroupsHelper.dpToPx(8.0f));
			params.leftMargin = GroupsHelper.dpToPx(1.0f);
			params.rightMargin = GroupsHelper.dpToPx(1.0f);
			this.addView(image, params);
			pointViews.add(image);
		}
		
		this.setCurrentPoint(currentPoint);
	}
	
	public void setCurrentPoint(int index) {
		
		// Clamps into 0..pointCount-1: with 5 points, 7 gives min(7,4)=4 and -2 gives max(0,-2)=0;
		// with no points the result is 0 and the loop below does nothing.
		currentPoint = Math.min(index, pointCount - 1);
		currentPoint = Math.max(0, currentPoint);
		
		for(int i=0;i<pointViews.size();i++) {
			
			ImageView image = pointViews.get(i);
			if(i == currentPoint) {
				image.setImageResource(R.drawable.appraise_light_point);
			} else {
				image.setImageResource(R.drawable.appraise_normal_point);
			}
		}
	}
	
	public void setPointCount(int count) {
		
		// a single point is not shown
		pointCount = count <= 1 ? 0 : count;
		refresh();
	}

}
