/*
 * Shows the promotion agreement in a WebView, with disagree and agree buttons in the title bar.
 * onCreate reads the show-agree flag and a URL from the intent before initViews, which depends on
 * both. Agreeing saves that URL to the session, opens the share screen and closes this one.
 * Without the flag the agree button is hidden and the left button reads as back.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class TuiGuangProtocolActivity extends GroupsBaseActivity {
	
	private LinearLayout leftButton;
	private TextView leftText;
	private LinearLayout rightButton;
	private TextView rightText;
	private boolean showAgree = false;
	private WebView webView;
	/**
	 * Saved to UserSession only when the user agrees. The WebView loads a fixed page instead.
	 */
	private String url;
	
	@Override
	public void onCurrentUserChanged(boolean userChanged) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before initViews because initViews decides from showAgree whether the agree button
		// is shown.
		showAgree = getIntent().getBooleanExtra(
				"INTENT_TUIGUANG_SHOW_AGREE_KEY", false);
		url = getIntent()
				.getStringExtra("INTENT_TUIGUANG_URL_KEY");
		
		setContentView(R.layout.activity_tuiguang_protocol);
		initViews();
	}
	
	public void initViews() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("不同意");
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserSession.setTuiguangLink(url);
				ActivityLauncher.openTuiGuangShare(TuiGuangProtocolActivity.this);
				
				finish();
			}
		});
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("同意");
		// View-only mode hides agree and relabels the left button, which still just finishes.
		if (showAgree == false) {
			rightButton.setVisibility(View.GONE);
			leftText.setText("返回");
		}
		
		webView = (WebView) findViewById(R.id.webView1);
		// JavaScript is enabled for the loaded page, along with the built-in zoom controls and
		// network images.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 启用缩放功能
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setBlockNetworkImage(false);
		
		webView.loadUrl("http://oa.example/promo.html");
	}
}
