/*
 * A WebView that passes each scroll change to an optional listener after the default handling has
 * run.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TestSlideWebView extends WebView {

	ScrollChangeListener scrollListener;
	
	public TestSlideWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {  
           super.onScrollChanged(l, t, oldl, oldt);  
           if (scrollListener != null) {
               scrollListener.onScrolled(l, t, oldl, oldt);
           }
   }  
	
	
	/**
	 * Only one listener is held, so a new call replaces the old one; null stops the callbacks.
	 */
	public void setOnCustomScroolChangeListener(ScrollChangeListener scrollListener){
		this.scrollListener = scrollListener;
	}
	
	public interface ScrollChangeListener{
		public void onScrolled(int l,int t,int ol,int ot);
	}
	
	public TestSlideWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TestSlideWebView(Context context) {
		super(context);
	}
}
