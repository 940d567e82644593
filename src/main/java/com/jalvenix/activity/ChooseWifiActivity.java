package com.jalvenix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks in range for the check-in rule. The picked network goes back to
 * SettingCheckInActivity as a ScanResult under INTENT_WIFI_KEY (request 76).
 */
public class ChooseWifiActivity extends GroupsBaseActivity {

	private final ArrayList<ScanResult> networks = new ArrayList<ScanResult>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_wifi);

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("选择Wi-Fi");

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = wifiManager.getScanResults();
		ArrayList<String> names = new ArrayList<String>();
		if (results != null) {
			for (ScanResult result : results) {
				// Hidden networks have no name to show.
				if (result.SSID != null && !result.SSID.equals("")) {
					networks.add(result);
					names.add(result.SSID + "\n" + result.BSSID);
				}
			}
		}

		ListView listView = (ListView) findViewById(R.id.wifi_list);
		listView.setEmptyView(findViewById(R.id.empty_hint));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("INTENT_WIFI_KEY", networks.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}
}
