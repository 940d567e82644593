/*
 * Lays a full-screen guide view over the activity's window, or over the parent activity's window
 * when there is a parent, and removes it on tap. show() asks the GuideCallback whether the current
 * guide type should appear. If it should, addGuideView pads the view below the status bar, wires
 * its click handlers and adds it to the decor view. Both click paths remove the overlay before
 * notifying the listener. setGuideListener must be called before show(), or nothing is displayed.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valmedor.www.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UserGuideBase {
	private GuideCallback guideListener = null;
	private ArrayList<Integer> guideTypes = null;
	public enum USER_GUIDE_TYPE {
		USER_GUIDE_NONE,
		USER_GUIDE_HOME,
	}
	;
	private USER_GUIDE_TYPE guideType = USER_GUIDE_TYPE.USER_GUIDE_NONE;
	private int retryCount = 0;
	private ViewGroup decorView = null;
	private View guideView = null;
	private int statusBarHeight = 0;
	private Activity activity = null;
	public UserGuideBase(ArrayList<Integer> guideTypes, USER_GUIDE_TYPE guideType, View guideView, Activity activity) {
		this.activity = activity;
		this.guideType = guideType;
		this.guideTypes = guideTypes;
		this.guideView = guideView;
		// With a parent activity, the parent's decor view is used so that the overlay covers the
		// whole screen.
		if (this.activity.getParent() != null) {
			this.decorView = (ViewGroup) activity.getParent().getWindow().getDecorView();  
		}else {
			this.decorView = (ViewGroup) activity.getWindow().getDecorView();  
		}
		
		this.statusBarHeight = getStatusBarHeight();
	}
	/**
	 * 获取状态栏高度
	 * @return 状态栏高度
	 */
	private int getStatusBarHeight(){  
	    int statusBarHeight = 0;  
	    try {  
	        // Looks up the internal status_bar_height dimen id by reflection and converts it to
	        // pixels. Any failure leaves the height at 0, so the guide is then added with no top
	        // padding.
	        Class<?> c = Class.forName("com.android.internal.R$dimen");  
	        Object o = c.newInstance();  
	        Field field = c.getField("status_bar_height");  
	        int x = Integer.parseInt(field.get(o).toString());  
	        statusBarHeight = activity.getResources().getDimensionPixelSize(x);  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }   
	    
	    return statusBarHeight==0?0:statusBarHeight;  
	}  
	public interface GuideCallback {
		boolean shouldShow(USER_GUIDE_TYPE newGuideType);
		void onGuideClick(UserGuideBase guide, USER_GUIDE_TYPE guideType);
		void onTopButtonClick();
	}
	private void addGuideView() {
		// The view fills the whole decor view, so this top padding keeps its content below the
		// status bar.
		guideView.setPadding(0, statusBarHeight, 0, 0);
		// top_btn is optional. When it is present, its click reports onTopButtonClick rather than
		// onGuideClick.
		LinearLayout top_btn = (LinearLayout) guideView.findViewById(R.id.top_btn);
        if(top_btn != null) {
        	top_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	removeGuideView();
                	if(guideListener != null)
                		guideListener.onTopButtonClick();
                }
            });
        }
		guideView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	removeGuideView();
            	// The guide reports its click with this instance and its type.
            	if(guideListener != null)
            		guideListener.onGuideClick(UserGuideBase.this, guideType);
            }
        });
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(  
		        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);  
		decorView.addView(guideView, layoutParams);
	}

	/**
	 * Without a listener, visible stays false. Once removeGuideView has nulled guideView, later
	 * calls do nothing.
	 */
	public void show() {
		boolean visible = false;
		if(guideListener != null)
			visible = guideListener.shouldShow(guideType);
		if(visible && guideView != null) {
			retryCount = 0;
			addGuideView();
		}
	}
	public void removeGuideView() {
		// Nulling the view after removing it stops a later show() from adding it again.
		decorView.removeView(guideView);
		guideView = null;
	}
	/**
	 * Changes the type used by the next show() and by the click report, but does not restore a
	 * view that has already been removed.
	 */
	public void setGuideConfig(ArrayList<Integer> guideTypes, USER_GUIDE_TYPE type) {
		this.guideTypes = guideTypes;
		this.guideType = type;
		
	}
	public void setGuideListener(GuideCallback guideListener) {
		this.guideListener = guideListener;
	}
}
