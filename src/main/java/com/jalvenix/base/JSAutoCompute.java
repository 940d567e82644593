/*
 * Evaluates expressions in a hidden WebView. compute stores the callback and tag under a counter
 * id, then loads a javascript: URL that evaluates the expression, formats it to one decimal, and
 * calls android.onResult with that id. onResult removes the entry and invokes its callback. The
 * singleton shares the pending map and the counter across all callers.
 */
package com.jalvenix.base;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valmedor.www.IKanApplication;

import java.util.HashMap;

/**
 * 表达式计算   
 */
public class JSAutoCompute 
{
	public interface ScriptCallback
	{
		public void onComputed(String result, Object x);		
	}
	
	private class CallbackEntry
	{
		public Object tag;
		public ScriptCallback callback;
	}
	
	/**
	 * Locked in both places because onResult is called on the WebView's JavaScript bridge thread,
	 * not on the thread that calls compute.
	 */
	private HashMap<Integer, CallbackEntry> pendingCallbacks = new HashMap<Integer, CallbackEntry>();
	
	private static JSAutoCompute instance = null;
	public static JSAutoCompute getInstance()
	{
		if(instance == null)
			instance = new JSAutoCompute();
		return instance;
	}
	
	private WebView webView = new WebView(IKanApplication.appContext);
	
	private int callbackId = 0;	
	private JSAutoCompute()
	{		
		webView.getSettings().setJavaScriptEnabled(true);//开启js
		/**将本地android对象传递给js*/
		webView.addJavascriptInterface(new JavaScriptInterface(), "android");		
		webView.loadDataWithBaseURL("", 
									"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></meta>" +
									"  \n<script type=\"text/javascript\" language=\"javascript\">" +
									" function autoCompute(param, method) { method(param); }</script>" +
									"</head><body></body></html>", 
									"text/html", "UTF-8", "");
	}
	
	public class JavaScriptInterface 
	{
		/**执行回调的方法*/
		@JavascriptInterface //sdk17版本以上加上注解
		public void onResult(String result, String cbId)
		{			
			// A cbId that cannot be parsed maps to 0, the id of the first compute call; an unknown
			// id finds no entry, so nothing is called.
			int id = GroupsHelper.parseIntOr(cbId, 0);
			CallbackEntry entry;
			synchronized(pendingCallbacks)
			{
				entry = pendingCallbacks.remove(id);
			}
			if(entry != null && entry.callback != null)
			{
				entry.callback.onComputed(result, entry.tag);
			}
		}
	}
	
	public void compute(String exp, Object tag, ScriptCallback callback)
	{
		CallbackEntry entry = new CallbackEntry();
		entry.tag = tag;
		entry.callback = callback;
		synchronized(pendingCallbacks)
		{
			pendingCallbacks.put(callbackId, entry);
		}
		
		// Example: exp "1+2" makes value 3, and toFixed(1) gives "3.0"; a non-numeric result
		// becomes "NaN".
		String method = "function(param){ var value="+exp+"; var num = new Number(value); " +
					     "     window.android.onResult(''+num.toFixed(1),param);" +
					    " }";
		
		String proc = "javascript:autoCompute("+callbackId+","+method+")";
		webView.loadUrl(proc);
		
		// Incremented after the load is queued, so each call uses the id it put into the map.
		callbackId += 1;	
	}
}
