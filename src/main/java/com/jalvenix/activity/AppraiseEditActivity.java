/*
 * Lets the user write a text for one date and choose followers, then posts both through GroupApi
 * on the shared network executor. onCreate reads the date, any earlier text and the follower uid
 * list from the launching intent before initViews binds the title buttons, editor and follower
 * row. followerUids is shared state: the follower picker result replaces it, refreshFollowerText
 * and the result handler render it, and SubmitCommentTask sends it and hands it back to the
 * caller. A second submit cannot start while one is pending, because submitTask stays set until
 * onPostExecute clears it.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

/**
 * Edits an appraisal text for one date and its follower list, then submits both. On success it
 * returns the text and follower uids with RESULT_OK. Otherwise the result stays RESULT_CANCELED.
 */
public class AppraiseEditActivity extends GroupsBaseActivity {

	private LinearLayout rightButton;
	private TextView titleRightText;

	private LinearLayout leftButton;
	private TextView titleLeftText;
	
	private EditText commentEdit;
	
	private DateTime appointmentDateTime;
	
	/**
	 * Starting editor text. An absent extra becomes an empty string so initViews can call
	 * setSelection with its length.
	 */
	private String commentContent;
	
	private RelativeLayout followerRoot;
	private TextView followerText;
	
	/**
	 * Non-null only while a submit is in flight. The title button checks it to refuse a second
	 * concurrent submit.
	 */
	private SubmitCommentTask submitTask = null;
	private ArrayList<String> followerUids = new ArrayList<String>();
	
	/**
	 * Joins ids with a pipe and adds no trailing separator, so ["a", "b", "c"] gives "a|b|c" and
	 * an empty list gives an empty string.
	 */
	private String getIdString(ArrayList<String> ids){
		StringBuilder sb = new StringBuilder();
		
		for(String id : ids){
			if(sb.length() > 0){
				sb.append("|");
			}
			sb.append(id);
		}
		return sb.toString();
	}

	/**
	 * Maps ids to users held by GroupDataService and drops any id it cannot resolve. A null input
	 * yields an empty list. The result preselects the current followers in the picker.
	 */
	private ArrayList<GroupUser> getFollowerUsers(ArrayList<String> ids){
		ArrayList<GroupUser> result = new ArrayList<GroupInfoContent.GroupUser>();
		if(ids != null){
			for(String id : ids){
				GroupUser user = GroupDataService.getInstance().getUserById(id);
				if(user != null){
					result.add(user);
				}
			}
		}
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// The returned user list replaces followerUids outright rather than merging into it, and
		// the label is redrawn from the new ids.
		if(requestCode == 36 && resultCode == 58){
			ArrayList<GroupUser> followers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			
			followerUids.clear();
			
			for(GroupUser user : followers){
				followerUids.add(user.getUser_id());
			}
			
			followerText.setText(GroupsHelper.getUserNames(followerUids));
			
			return;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appraise_edit);

		appointmentDateTime = (DateTime)getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
		
		commentContent = getIntent().getStringExtra("INTENT_COMMENT_CONTENT_KEY");
		if(commentContent == null){
			commentContent = "";
		}
		
		// Replaces the field's initial empty list with the list the caller passed in.
		followerUids = (ArrayList<String>)getIntent().getSerializableExtra("INTENT_FOLLWER_UIDS_KEY");
		
		initViews();
		
		// The default result is RESULT_CANCELED so that leaving by back or the title button reports no change.
		// Only a successful submit sets RESULT_OK.
		this.setResult(RESULT_CANCELED);
	}

	@Override
	public void onCurrentUserChanged(boolean isCurrentUser){
		
	}
	
	public void initViews(){
		rightButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Input is trimmed first, so text made only of whitespace counts as empty and is
				// refused with a toast.
				if(submitTask == null){
					String content = commentEdit.getText().toString().trim();
					
					if(content.equals("")){
						GroupsHelper.showToast("请输入评价内容", 10);
						return;
					}
					
					// The trimmed text is captured in the task, so what is sent is also what is
					// returned, even if the editor changes meanwhile.
					submitTask = new SubmitCommentTask(content);
					submitTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		titleRightText = (TextView)this.findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
		
		leftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		
		followerRoot = (RelativeLayout)findViewById(R.id.application_follower_root);
		followerRoot.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActivityLauncher.selectGroupUsersWithComponent(AppraiseEditActivity.this, 28,
						"", getFollowerUsers(followerUids));
				
			}
			
		});
		followerText = (TextView)findViewById(R.id.application_follower);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppraiseEditActivity.this.finish();
			}
		});
		titleLeftText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("添加评价");

		commentEdit = (EditText)findViewById(R.id.appraise_edit);
		commentEdit.setText(commentContent);
		commentEdit.setSelection(commentContent.length());
		GroupsHelper.focusAndShowKeyboard(this, commentEdit);
		
		// Runs last so that followerText is already bound when the intent's follower list is
		// shown.
		refreshFollowerText();
	}
	
	public void refreshFollowerText(){
		followerText.setText(GroupsHelper.getUserNames(followerUids));
	}
	
	/**
	 * doInBackground returns nothing, so the response is kept in the result field for
	 * onPostExecute, which runs on the UI thread.
	 */
	private class SubmitCommentTask extends AsyncTask<Void, Void, Void>{

		private BaseContent result = null;
		
		private ProgressDialog dialog = null;
		
		private String commentContent = null;
		
		public SubmitCommentTask(String content){
			commentContent = content;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.addPersonalDailyContent(currentUser.getId(), currentUser.getToken(), 
					commentContent, appointmentDateTime.format("YYYY-MM-DD"), followerUids);
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogs.createTitledProgressDialog(AppraiseEditActivity.this, "");
			dialog.setMessage("提交中...");
			dialog.setIndeterminate(true);
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute
			// cancels it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before anything else so that a failed submit can be retried with the title
			// button.
			submitTask = null;
			
			dialog.cancel();
			
			// On success the text and follower ids are returned with RESULT_OK and the activity is
			// finished through IKanApplication. On failure the result stays RESULT_CANCELED and
			// the screen stays open for another try.
			if(GroupsHelper.checkResponse(this.result, AppraiseEditActivity.this, false)){
				Intent data = new Intent();
				data.putExtra("INTENT_COMMENT_CONTENT_KEY", commentContent);
				data.putExtra("INTENT_FOLLWER_UIDS_KEY", followerUids);
				
				AppraiseEditActivity.this.setResult(RESULT_OK, data);
				
				GroupsHelper.showToast("提交评论成功!", 10);

				IKanApplication.finishActivityDelayed(AppraiseEditActivity.this);
			}else{
				GroupsHelper.showToast("提交评论失败!", 10);
			}
		}
	}
}
