/*
 * Screen where the signed-in user enters a company or organization name and creates it on the
 * server. onCreate reads two intent flags before initViews binds the views. chooseMode shows the
 * title and the switch-account link and turns the back key into a logout; showBindHint is only
 * passed on to the next screen. The next button starts CreateOrganizationTask, which shows a
 * blocking progress dialog and calls GroupApi off the main thread. On a successful reply it stores
 * the new company info and group tree, then finishes and opens the add-contact screen.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.content.OrganizationDetailContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.valmedor.www.AppExitHelper;

public class CreateOrganizationActivity extends GroupsBaseActivity {

	private TextView titleText;
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private LinearLayout titleRightButton;
	private EditText orgNameEdit;
	private Button nextButton;
	private TextView changeAccountText;
	/**
	 * Read from the intent before initViews, which uses it to decide which views to show.
	 */
	private boolean chooseMode = false;
	private boolean showBindHint = false;
	

	public void initViews() {
		changeAccountText = (TextView) findViewById(R.id.change_account);
		changeAccountText.setText(Html.fromHtml("<u>切换登录账号</u>"));
		changeAccountText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the current user and saves that empty state before opening the logout
				// flow, so the stored session is cleared as well.
				UserSession.setCurrentUser(null,false);
				UserSession.saveCurrentUser(CreateOrganizationActivity.this);
				ActivityLauncher.openInitLogout(CreateOrganizationActivity.this);
				finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		titleText.setText("新建公司或组织");

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("新建公司或组织");
		
		// In choose mode the left button is hidden. Otherwise the centred title and the account
		// link are hidden, and the left text acts as the title.
		if (chooseMode) {
			titleLeftButton.setVisibility(View.GONE);
		} else {
			titleText.setVisibility(View.GONE);
			changeAccountText.setVisibility(View.GONE);
		}
		
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setVisibility(View.INVISIBLE);
		
		nextButton = (Button) findViewById(R.id.go_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimmed, so a name made only of spaces counts as empty. A name that fails
				// isValidCompanyName gets no toast here and is not submitted.
				String orgName = orgNameEdit.getText().toString().trim();
				if (!orgName.equals("")) {
					if (GroupsHelper.isValidCompanyName(orgName)) {
						GroupsHelper.hideKeyboard(CreateOrganizationActivity.this, orgNameEdit);
						CreateOrganizationTask createOrganizationTask = new CreateOrganizationTask(orgName);
						// Runs on NetTask's shared executor instead of the default AsyncTask one.
						createOrganizationTask.executeOnExecutor(NetTask.executor, new Void[] { });
					}
					
				} else {
					GroupsHelper.showToast("请输入公司或组织机构名称", 10);
				}
				
			}
		});
		// Bound after the click listener is set; this works because the listener reads the field
		// only when clicked.
		orgNameEdit = (EditText) findViewById(R.id.editText1);
		
	}

	@Override
	public void onCurrentUserChanged(boolean isOnCreate) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_organization);
		chooseMode = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);
		showBindHint = getIntent().getBooleanExtra(
				"INTENT_CREATE_ORGANIZATION_BIND_HINT_KEY", false);
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In choose mode, Back logs the user out instead of leaving this screen, and the event
			// is consumed.
			if (chooseMode) {
				AppExitHelper.logout(CreateOrganizationActivity.this);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class CreateOrganizationTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		String orgName="";
		private OrganizationDetailContent orgDetail;
		CreateOrganizationTask(String orgName){
			this.orgName=orgName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no current user no request is made, and orgDetail stays null for onPostExecute.
			if (currentUser != null) {
				orgDetail = GroupApi.createOrganization(currentUser.getId(), currentUser.getToken(), orgName);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is cancelled first, so it closes whatever the response.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(orgDetail, CreateOrganizationActivity.this,false)) {
				// Company info is saved to storage first. The group service then receives the new
				// tree and sets up its user, and only after that is this screen replaced.
				if (orgDetail.getData() != null) {
					currentUser.setLoginCom_info(orgDetail.getData().getCompany_info());
					UserSession.saveCurrentUser(IKanApplication.appContext);
					GroupDataService.getInstance().setCompanyGroupInfo(
							orgDetail.getData().getGroups_tree());
					GroupDataService.getInstance().setupServiceUser();
					finish();
					ActivityLauncher.openAddContactOrMemberOrganization(
							CreateOrganizationActivity.this, true, showBindHint);
				}
			}

		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot act on the screen while the request runs.
			progressDialog = DialogUtils.createTitledProgressDialog(
					CreateOrganizationActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

	}

}
