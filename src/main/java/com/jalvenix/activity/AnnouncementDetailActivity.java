package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.AnnouncementDetailView;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnnouncementDetailContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * One announcement, opened by its id in INTENT_ANNOUNCEMENT_KEY from the list, the feed, the
 * "annouce/detail" route or a notification. AnnouncementDetailView shows the text and attachments.
 */
public class AnnouncementDetailActivity extends GroupsBaseActivity {

	private String announcementId;
	private AnnouncementDetailView detailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_detail);
		announcementId = getIntent().getStringExtra("INTENT_ANNOUNCEMENT_KEY");

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("公告详情");

		detailView = new AnnouncementDetailView(this, findViewById(R.id.announcement_content_root));
		new LoadAnnouncementTask().executeOnExecutor(NetTask.executor);
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}

	private class LoadAnnouncementTask extends AsyncTask<Void, Void, AnnouncementDetailContent> {

		@Override
		protected AnnouncementDetailContent doInBackground(Void... params) {
			return GroupApi.getAnnouncementDetail(UserSession.getUserId(), UserSession.getToken(),
					UserSession.getCompanyId(), announcementId);
		}

		@Override
		protected void onPostExecute(AnnouncementDetailContent result) {
			if (GroupsHelper.checkResponse(result, AnnouncementDetailActivity.this, false)
					&& result.getData() != null) {
				detailView.bind(result.getData());
			}
		}
	}
}
