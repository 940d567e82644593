/*
 * Lets the user edit a project's description and save it to the server. onCreate reads the project
 * id and description from the intent, turns a missing description into an empty string, builds the
 * views and presets the result to RESULT_CANCELED. The confirm button hides the keyboard and
 * starts UpdateProjectTask. That task shows a non-cancelable dialog and calls
 * GroupApi.setProjectContent off the main thread. On success it patches the cached project in
 * GroupDataService and closes the screen after a delay.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

public class ProjectEditActivity extends GroupsBaseActivity{

	//从intent传递过来的值
	private String projectId;
	private String projectDesc; 
	
	private LinearLayout titleRightBtn;
	private TextView titleRightText;
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private EditText descEdit;
	
	@Override
	public void onCurrentUserChanged(boolean success) {

	}

	public void initViews() {
		titleRightBtn=(LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String desc = descEdit.getText().toString().trim();
				//这里也有可能为空 比如用户将原有内容全部删除，这个case算做合法
				GroupsHelper.hideKeyboard(ProjectEditActivity.this, descEdit);
				// The dialog raised in onPreExecute cannot be cancelled, which keeps a second tap
				// from starting another save while one is in flight.
				new UpdateProjectTask(desc).executeOnExecutor(NetTask.executor);	
			}
		});
		
		titleRightText=(TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
		
		titleLeftBtn=(LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleLeftText=(TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("编辑项目说明");
		
		descEdit=(EditText)findViewById(R.id.project_edit_edit);
		//从intent过来的值一定不会为null 最多只会是""
		descEdit.setText(projectDesc);
		// The cursor goes to the end of the preset text; the length call relies on onCreate having
		// replaced a null description with "".
		descEdit.setSelection(projectDesc.length());
		descEdit.addTextChangedListener(new TextWatcher() {
			
			private CharSequence temp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Text over 1000 characters is cut back to 1000. For example, pasting up to 1005
				// deletes the last 5, and the cursor moves to the new end.
				if (temp.length() > 1000) {
					GroupsHelper.showToast("项目说明不能超过1000个字", 10);
					s.delete(1000, s.length());
			                  int tempSelection = s.length();
					descEdit.setText(s);
			                  descEdit.setSelection(tempSelection);
				}
			 }
			});
		
	}

	/**
	 * The description is fixed when the task is built, so typing after the tap does not change
	 * what gets saved.
	 */
	private class UpdateProjectTask extends AsyncTask<Void, Void, Void>{
		
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String description;
		public UpdateProjectTask(String desc){
			description = desc;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.setProjectContent(currentUser.getId(), currentUser.getToken(), projectId, description);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			progressDialog.dismiss();
			// On success the cached project is updated so other screens that read GroupDataService
			// see the new text without a refetch. RESULT_OK is set only when the project is in
			// that cache.
			if(GroupsHelper.checkResponse(this.result, ProjectEditActivity.this, false)){
				ProjectListContent.ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
				if(project!=null){
					project.setContent(description);
					setResult(Activity.RESULT_OK);
				}
				IKanApplication.finishActivityDelayed(ProjectEditActivity.this);	
			}else{
				// On failure the screen stays open with the edited text, so the user can tap
				// confirm again.
				GroupsHelper.showToast("修改名字失败", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog = ProgressDialogs.createTitledProgressDialog(ProjectEditActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		projectDesc = getIntent().getStringExtra("INTENT_PROJECT_DESC_KEY");
		if(projectDesc==null){
			projectDesc="";
		}
		
		setContentView(R.layout.activity_project_edit);	
		initViews();
		// Set after the views are built. Leaving through back or the title button reports
		// RESULT_CANCELED unless a save has already set RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}
	
}
