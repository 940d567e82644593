/*
 * Shows a check-in screen whose button label and style depend on the type passed in the intent:
 * off-work, to-work, or a generic check-in. onCurrentUserChanged refreshes the displayed date and
 * time. SubmitTask posts the status through GroupApi on a background thread. On success it saves
 * the session, shows the day's index, opens the log detail after an off-work check-in, and returns
 * RESULT_OK with the type before finishing after a delay.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.UpdateStausResultContent;
import com.jalvenix.content.UserStatuListContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class CheckInActivity extends GroupsBaseActivity {

	private Button signButton;
	private TextView dateText;
	private TextView hourText;
	private TextView locationText;

	private String location;
	private String checkInType;
	private String checkInContent;

	private LinearLayout leftButton;
	private TextView leftTitleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		checkInType = getIntent().getStringExtra(
				"INTENT_CHECKIN_TYPE_KEY");

		// An empty type falls back to the generic "34-checkin".
		if (checkInType.equals("")) {
			checkInType = "34-checkin";
		}

		initViews();
		// Preset so that leaving without submitting reports cancellation; only a successful
		// SubmitTask replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	public void initViews() {
		dateText = (TextView) findViewById(R.id.time_date);
		hourText = (TextView) findViewById(R.id.time_hour);
		locationText = (TextView) findViewById(R.id.location_text);

		signButton = (Button) findViewById(R.id.sign_btn);
		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("签到");

		// Off-work gets the "下班" label on a green button; to-work and every other type use a blue
		// button, labelled "上班" or "签到".
		if (checkInType.equals("31-go_off_work")) {
			checkInContent = "下班";
			signButton.setBackgroundResource(R.drawable.green_color_btn_bg);
		} else if (checkInType.equals("28-go_to_work")) {
			checkInContent = "上班";
			signButton.setBackgroundResource(R.drawable.blue_btn_bg);
		} else {
			checkInContent = "签到";
			signButton.setBackgroundResource(R.drawable.blue_btn_bg);
		}
		signButton.setText(checkInContent);
	}

	@Override
	public void onCurrentUserChanged(boolean isRemarkp2pName) {
		updateTimeDisplay();
	}

	public void updateTimeDisplay() {
		// Today's date followed by the weekday at offset 0, that is, today.
		String time1 = GroupsHelper.getTodayDate() + " "
				+ GroupsHelper.getWeekdayAfterDays(0);
		String time2 = GroupsHelper.getCurrentTime();

		dateText.setText(time1);
		hourText.setText(time2);
	}

	/**
	 * onPreExecute shows a non-cancelable dialog, doInBackground makes the API call, and
	 * onPostExecute closes the dialog and acts on the response on the UI thread.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;

		UpdateStausResultContent result;

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the user credentials, type, label and location; the last three arguments are
			// empty.
			result = GroupApi.submitUserStatu(currentUser.getId(),
					currentUser.getToken(), checkInType, checkInContent,
					location, "", "", ""
					);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.cancel();

			if (GroupsHelper.checkResponse(result,
					CheckInActivity.this, false)) {
				UserStatuListContent.UserStatus newstatu = new UserStatuListContent.UserStatus();

				// An off-work check-in saves the session right away. Other types fill a status
				// record with type, label, location, empty coordinates and the current local time.
				boolean isRestStatu = checkInType
						.equals("31-go_off_work");
				if (isRestStatu) {
					SessionManager.saveCurrentUser(CheckInActivity.this);
				} else {
					newstatu.setType(checkInType);
					newstatu.setContent(checkInContent);
					newstatu.setLocation(location);
					newstatu.setLat("");
					newstatu.setLng("");
					newstatu.setCreated(DateTime.now(TimeZone.getDefault())
							.format("YYYY-MM-DD hh:mm:ss"));

				}

				// The toast appears only when the response carries a non-empty index, and only for
				// the two work types; for example, index "2" on to-work shows "今天你第2上班".
				if (result.getData() != null
						&& !result.getData().getIndex().equals("")) {
					if (checkInType.equals("31-go_off_work")) {
						GroupsHelper.showToast("今天你第"
								+ result.getData().getIndex() + "下班",
								10);
					} else if (checkInType.equals("28-go_to_work")) {
						GroupsHelper.showToast("今天你第"
								+ result.getData().getIndex() + "上班",
								10);
					}

				}

				// Together with the earlier branch, both work types save the session once; a
				// generic check-in does not.
				if (checkInType.equals("28-go_to_work")) {
					SessionManager.saveCurrentUser(CheckInActivity.this);
				}

				if (checkInType.equals("31-go_off_work")) {
					ActivityLauncher.openUserLogDetail(
							CheckInActivity.this, currentUser.getId(), null);
				}

				// The caller learns which type was submitted through the same key the intent used.
				Intent data = new Intent();
				data.putExtra("INTENT_CHECKIN_TYPE_KEY",
						checkInType);
				setResult(RESULT_OK, data);

				IKanApplication.finishActivityDelayed(CheckInActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogs.createTitledProgressDialog(
					CheckInActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			super.onPreExecute();
		}

	}
}
