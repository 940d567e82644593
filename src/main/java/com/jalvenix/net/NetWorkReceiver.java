/*
 * Broadcast receiver that restarts group data sync when a network change leaves Wi-Fi or mobile
 * data active and the shared connection state still shows a failed socket connection.
 */
package com.jalvenix.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalvenix.service.GroupDataService;

public class NetWorkReceiver extends BroadcastReceiver
{
    protected Context context;
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means no active network, so nothing is retried.
		if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE)){
            String state = GroupDataService.connectState;
            if( state.equals("SOCKET_CONNECT_FIAL") || state.equals("SOCKET_CONNECT_NONE_FAIL") ){
                Log.i("NetWorkReceiver", "net is change and retry connect");
                // Passes false, while the timed retry in AlarmService passes true.
                GroupDataService.getInstance().startSync(false);
            }
	    }
	}
}
