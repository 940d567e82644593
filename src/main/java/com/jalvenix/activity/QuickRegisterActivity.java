/*
 * Second step of quick registration: shows an ID fetched from the server and asks for a password.
 * onCreate builds the views and starts LoadTuishibenIdTask. The task hides the content behind a
 * loading view until GroupApi.getLatestTuishibenId returns. On success it stores the data in
 * userData and shows the ID; otherwise it toasts and closes the screen. The register button checks
 * the two password fields and passes the password with userData to the next screen. The back key
 * and the back link both return to the init/logout screen.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.TuishibenIDContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

public class QuickRegisterActivity extends GroupsBaseActivity{

	private TextView tuishibenIdText;
	private EditText psw1Edit;
	private EditText psw2Edit;
	private Button registerBtn;
	private TextView backBtn;
	private LoadingView loadingView;
	private RelativeLayout contentRoot;
	
	private final int minPasswordLength = 6;

	/**
	 * Null until the load task succeeds. showTuishibenId and the register button both read it.
	 */
	private TuishibenIDContent.DataWrapper userData = null;
	
	private void initViews(){
		
		tuishibenIdText = (TextView) findViewById(R.id.quick_tuishiben_id);
		// Left blank until the load task has an ID to show.
		tuishibenIdText.setText("");
		
		psw1Edit = (EditText) findViewById(R.id.quick_register_psw_1_edt);
		psw2Edit = (EditText) findViewById(R.id.quick_register_psw_2_edt);
		
		registerBtn = (Button) findViewById(R.id.quick_register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String psw1 = psw1Edit.getText().toString().trim();
				String psw2 = psw2Edit.getText().toString().trim();
				// Checks run in order: empty, then shorter than minPasswordLength, then mismatch.
				// For example, "abc12" fails the length check. "abc123" with "abc124" fails the
				// match, and only that case clears the confirm field.
				if("".equals(psw1)){
					GroupsHelper.showAlert(QuickRegisterActivity.this,"请输入密码");
				}
				else if(!ValidationUtils.matchesMinLength(psw1, minPasswordLength)){
					GroupsHelper.showAlert(QuickRegisterActivity.this,"请输入至少6位密码，密码只允许英文，数字，不能有空格。");
				}
				else if(!psw1.equals(psw2)){
					GroupsHelper.showAlert(QuickRegisterActivity.this,"两次输入的密码不一致，请重新输入。");
					psw2Edit.setText("");
				}
				else{
					GroupsHelper.hideKeyboard(QuickRegisterActivity.this, psw2Edit);
					// This screen is finished before the next one opens, so back from there does
					// not return here. The account argument is passed as "" with the chosen
					// password and the loaded userData.
					finish();
					ActivityLauncher.openRegisterHeadName(QuickRegisterActivity.this,"", psw1,userData);
				}
			}
		});
		
		backBtn = (TextView) findViewById(R.id.quick_register_back_btn);
		backBtn.setText(Html.fromHtml("<u>返回重新输入账号</u>"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openInitLogout(QuickRegisterActivity.this);
				finish();
				
			}
		});
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		contentRoot = (RelativeLayout) findViewById(R.id.quick_init_root);
	}
	private void showTuishibenId(){
		
		if(userData != null){
			tuishibenIdText.setText("蓝鲸协作ID: "+userData.getTuishiben_id());
		}
		
	}


	private class LoadTuishibenIdTask extends AsyncTask<Void, Void, Void> {
		
		private TuishibenIDContent tuishibenIdResult;

		@Override
		protected Void doInBackground(Void... params) {
			
			tuishibenIdResult = GroupApi.getLatestTuishibenId();
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			loadingView.setVisibility(View.VISIBLE);
			// The form stays invisible while loading, and invisible views take no clicks, so
			// register cannot be tapped before userData is known.
			contentRoot.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			loadingView.setVisibility(View.INVISIBLE);
			contentRoot.setVisibility(View.VISIBLE);
			
			// A failed fetch closes the screen after a delay, which leaves the toast time to show.
			if (GroupsHelper.checkResponse(tuishibenIdResult, QuickRegisterActivity.this, false)){
				
				userData = tuishibenIdResult.getData();
				showTuishibenId();
			}
			else{
				GroupsHelper.showToast("获取信息失败，请重试!", 10);
				IKanApplication.finishActivityDelayed(QuickRegisterActivity.this);
			}
			
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_register);
		initViews();
		
		new LoadTuishibenIdTask().executeOnExecutor(NetTask.executor);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key does the same as the back link. Returning true consumes the key, so the
		// default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			ActivityLauncher.openInitLogout(QuickRegisterActivity.this);
			finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean success) {
		
	}

}
