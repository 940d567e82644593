/*
 * Callback that receives the server's JSON reply to one request.
 */
package com.jalvenix.tcp;

import org.json.JSONObject;

/**
 * JSONObject的回调接口
 * */
public interface JsonResponseListener {
	public void onResponse(JSONObject recv);
}
