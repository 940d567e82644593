/*
 * Shows the promotion program screen: the user's avatar, two fixed HTML-formatted hints and a
 * personal link fetched from the server. onCreate builds the views and then starts
 * LoadTuiGuangTask. The task hides the content behind a loading view while GroupApi.getPromoUrl
 * runs, then either reveals the content with the link or finishes the activity after a delay. The
 * join button passes the displayed link text on to the protocol screen and closes this one.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.TuiGuangContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

public class TuiGuangActivity extends GroupsBaseActivity{
	
	private LinearLayout leftButton;
	private TextView leftText;
	private RelativeLayout joinButton;
	/**
	 * Holds the fetched link. The join button reads its text, so before the load completes it
	 * holds whatever the layout supplies.
	 */
	private TextView linkText = null;
	private LoadingView loadingView = null;
	private RelativeLayout rootLayout = null;
	
	private CircleAvatar avatar;
	private TextView hint1Text;
	private TextView hint2Text;
	
	@Override
	public void onCurrentUserChanged(boolean userChanged) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tuiguang);
		initViews();
		
		new LoadTuiGuangTask().executeOnExecutor(NetTask.executor);
	}
	
	public void initViews() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("Examplo推广计划");
		
		joinButton = (RelativeLayout) findViewById(R.id.tuiguang_join_btn);
		joinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The true argument asks the protocol screen to show its agree button.
				ActivityLauncher.openTuiGuangProtocol(TuiGuangActivity.this,
						linkText.getText().toString(),
						true);
				finish();
			}
		});
		linkText = (TextView) findViewById(R.id.tuiguang_link);
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		rootLayout = (RelativeLayout) findViewById(R.id.tuiguang_root);
		
		avatar = (CircleAvatar) findViewById(R.id.tuiguang_avatar);
		ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), avatar,
				DefaultBitmaps.getAvatarNull(), imageCache);
		
		hint2Text = (TextView) findViewById(R.id.tuiguang_hint2);
		// Html.fromHtml turns the b tags into bold spans inside the TextView.
		hint2Text.setText(Html
				.fromHtml("你将获该组织的首月使用费作为奖励。<b>单笔最低90元 ，最高6750元，累计上不封顶。</b>"));
		hint1Text = (TextView) findViewById(R.id.tuiguang_hint1);
		hint1Text
				.setText(Html
						.fromHtml("通过你的专属推广链接注册的新组织在首次充值时，将在既有的官方折扣的基础上<b>额外获得10%的折扣优惠</b>"));
	}
	
	public class LoadTuiGuangTask extends AsyncTask<Void, Void, Void> {
		
		TuiGuangContent result;
		
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			// The content is hidden with INVISIBLE rather than GONE, so it keeps its layout space
			// while loading.
			rootLayout.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (GroupsHelper.checkResponse(this.result, TuiGuangActivity.this,
					false)) {
				loadingView.setVisibility(View.INVISIBLE);
				rootLayout.setVisibility(View.VISIBLE);
				
				// getData holds the link string that the join button later forwards.
				linkText.setText(this.result.getData());
			}
			else {
				// A failed response closes the screen instead of showing empty content.
				IKanApplication.finishActivityDelayed(TuiGuangActivity.this);
			}
			
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.getPromoUrl(currentUser.getId(),
					currentUser.getToken());
			return null;
		}
	}
}
