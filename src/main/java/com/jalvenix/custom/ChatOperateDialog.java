/*
 * Bottom-anchored dialog of actions on one chat message: vote like, middle or dislike, reply, and
 * turn the message into a job that the user claims or hands on. The constructor stores the
 * message, chat id and source type, then builds the views and wires listeners through setupDialog
 * and bindViews. It then starts LoadTask, whose result showOperateData uses to fill the vote
 * counts and lock buttons already used. ReplyTask and OperateTask run on NetTask.executor after
 * the dialog is dismissed, share progressDialog, and report success to the ResultListener. The
 * source type decides which argument positions chatId fills and which lists and labels the job
 * actions use.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.CreateAndModifyTask.TaskCallback;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChatCommentResult;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.ChatOperateContent.ChatOperateDataWrapper;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ChatOperateDialog extends Dialog {
	private RelativeLayout	likeRoot,dislikeRoot,middleRoot;
	private RelativeLayout	replyBtn;
	private TextView		voteLikeCount,voteMiddleCount,voteDislikeCount;
	private TextView		personLikeText,personDislikeText,personMiddleText;
	private TextView 		responsibleText,dispatchText;
	private ImageView		likeBtn,dislikeBtn,middleBtn;
	private EditText		replyEdit;
	
	private GroupChatContent content;
	/**
	 * Chat id read by every network call; when empty in a non-group chat it disables dispatchText.
	 */
	private String chatId;
	private String sourceType;
	private Activity activity;
	private ProgressDialog progressDialog;
	private Window dialogWindow = null;
	private ResultListener resultListener = null;
	/**
	 * Vote data from a successful LoadTask; stays null until one returns.
	 */
	private ChatOperateContent.ChatOperateDataWrapper operateData = null;
	/**
	 * Both methods are called from onPostExecute on the UI thread, and only after the server
	 * response passes GroupsHelper.checkResponse; a null listener is skipped.
	 */
	public interface ResultListener{
		public void onReplied(String content,String mid,GroupChatContent chat_content);
		public void onOperated(GroupChatContent chat_content,String operateType);
	}
	
	/**
	 * Fields must be assigned before setupDialog, because bindViews calls isFromGroupSource, which
	 * dereferences sourceType.
	 */
	public ChatOperateDialog(Activity context, GroupChatContent chat_content,String chatId,String sourceType ,ResultListener listener) {
		super(context,R.style.dialog);
		this.content = chat_content;
		this.chatId = chatId;
		this.sourceType = sourceType;
		this.resultListener = listener;
		setupDialog(context);
		// Vote info loads asynchronously; until it returns, the vote roots have no click listeners
		// and the vote buttons keep the default handlers from bindViews.
		new LoadTask(chatId).executeOnExecutor(NetTask.executor);
		// The listeners are already built, but they read file_id only when clicked, so for picture
		// and voice messages job creation and dispatch see the cleared id; other message types
		// keep theirs.
		if(content.getParams().getMsg_type().equals("pic")||content.getParams().getMsg_type().equals("voice"))
			content.getParams().setFile_id("");
		
		// Resizes the hosting activity's window for the keyboard, which bindViews has already
		// asked to show on replyEdit.
		ChatOperateDialog.setSoftInputMode(context, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	// Group sources carry no user list
	private ArrayList<String> buildUserList(String chatId)
	{
		// Otherwise wraps the single id given, so "u1" gives ["u1"]; callers pass either chatId or
		// the current user's id.
		if(isFromGroupSource())
			return null;
		ArrayList<String> users = new ArrayList<String>();
		users.add(chatId);
		return users;
	}
	/**
	 * Must run after setContentView, since every findViewById here resolves against
	 * dialog_chat_operate; the vote and claim listeners set here are defaults that showOperateData
	 * may later replace.
	 */
	private void bindViews() {
		likeRoot = (RelativeLayout)findViewById(R.id.vote_person_like_root);
		dislikeRoot = (RelativeLayout)findViewById(R.id.vote_person_dislike_root);
		middleRoot = (RelativeLayout)findViewById(R.id.vote_person_middle_root);
		
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
		LinearLayout tipRoot = (LinearLayout) findViewById(R.id.tip_root);
		// A tap on the outer root closes the dialog; the tip area gets a no-op listener so taps
		// inside it are consumed there instead of reaching root.
		tipRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		personLikeText = (TextView)findViewById(R.id.person_like_text);
		personDislikeText = (TextView)findViewById(R.id.person_dislike_text);
		
		voteLikeCount = (TextView)findViewById(R.id.vote_like_count);
		voteDislikeCount = (TextView)findViewById(R.id.vote_dislike_count);
		voteMiddleCount = (TextView)findViewById(R.id.vote_middle_count);
		
		likeBtn = (ImageView)findViewById(R.id.chat_like_btn);
		middleBtn = (ImageView)findViewById(R.id.chat_middle_btn);
		dislikeBtn = (ImageView)findViewById(R.id.chat_dislike_btn);
		
		
		// Each vote button dismisses first and then sends its vote key; the OperateTask callbacks
		// still run after dismissal because they only touch progressDialog, toasts and the
		// listener.
		likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				new OperateTask(GlobalDefine.msgVoteUpKey).executeOnExecutor(NetTask.executor);
			}
		});
		dislikeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				new OperateTask(GlobalDefine.msgVoteDownKey).executeOnExecutor(NetTask.executor);
			}
		});
		middleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				new OperateTask(GlobalDefine.msgVoteMiddleKey).executeOnExecutor(NetTask.executor);
			}
		});
		
		personMiddleText = (TextView)findViewById(R.id.person_middle_text);
		responsibleText = (TextView)findViewById(R.id.chat_responsible_text);
		dispatchText = (TextView)findViewById(R.id.chat_dispatch_text);
		
		// Group source: the claim action makes the message sender responsible for a new job, while
		// the dispatch action opens a user picker instead of creating the job directly.
		if(isFromGroupSource())
		{
			responsibleText.setText("我来负责");
			dispatchText.setText("指定责任人");
			responsibleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GroupsHelper.showProfessionalUpgradeDialog(activity,null)) 
					{
						// The job copies the message's attachment url and length; file_id may have
						// been cleared by the constructor for picture and voice messages.
						FileContent eidtFile = new FileContent(content.getParams().getFile_url(),content.getParams().getLength());
						String DATE_FORMAT = "yyyy-MM-dd HH:mm";
						SimpleDateFormat date = new SimpleDateFormat(DATE_FORMAT);
						GregorianCalendar calendar = new GregorianCalendar();
						// Due time is one hour from now in local time: clicked at 14:30 it is
						// 15:30, and at 23:30 the calendar rolls over to 00:30 of the next day.
						calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
						String dueTime = date.format(calendar.getTime());
						GroupInfo group = GroupDataService.getInstance().findGroupInfo(chatId);
						String sourceType = ChatOperateDialog.this.sourceType;
						String groupId = chatId;
						// A temporary group (is_temp "1") sends an empty group id; a group not
						// found in GroupDataService keeps chatId.
						if(group != null && group.getIs_temp().equals("1"))
							groupId = "";
						ArrayList<String> responsible = new ArrayList<String>();
						responsible.add(content.getFrom());
						// buildUserList returns null here because the source is a group, so the
						// job carries no user list.
						new CreateAndModifyTask("", ChatOperateDialog.this.sourceType, groupId, content.getMid(), content.getContent(),dueTime,eidtFile,content.getParams().getFile_id(), buildUserList(chatId),responsible, null,
								new TaskCallback() {
									@Override
									public void onPrepare() {
										if(progressDialog!=null)
											progressDialog.show();
									}
									@Override
									public void onFinish() {
										if(progressDialog!=null)
											progressDialog.cancel();
									}
									@Override
									public void onFileUploaded(String fileID, String fileURL) {
									}
									@Override
									public void onFileFailed(FileContent file) {
									}
									@Override
									public void onUploadListFailed(ArrayList<FileContent> files) {
									}
									@Override
									public void onTaskCreated(JobItemContent job) {
										GroupsHelper.showJobCreatedToast(job.getId());
									}
								}).executeAsync();
						// Dismissal does not wait for the task; its progress dialog and toast
						// appear on their own.
						ChatOperateDialog.this.dismiss();
					}
				}
			});
			dispatchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GroupsHelper.showProfessionalUpgradeDialog(activity,null)) {
						String content_message = content.getContent();
						// Empty text falls back to a bracketed label chosen by msg_type: picture,
						// voice, otherwise attachment.
						if(content_message.equals(""))
						{
							if(content.getParams().getMsg_type().equals("pic"))
								content_message = "[图片]";
							else
								if(content.getParams().getMsg_type().equals("voice"))
										content_message = "[语音]";
								else
									content_message = "[附件]";
						}
						GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(chatId);
						// If the group is not found no picker opens, yet the dialog is still
						// dismissed below; a temporary group passes an empty group id to the
						// picker.
						if(group!=null)
							if(group.getIs_temp().equals("1"))
								ActivityLauncher.openSelectGroupUserWithJob(activity, 5, "", "", "", "", ChatOperateDialog.this.content.getMid(), 
										content_message, ChatOperateDialog.this.content.getParams().getFile_url(), ChatOperateDialog.this.content.getParams().getLength(), ChatOperateDialog.this.content.getParams().getFile_id(), "", "", "",null);
							else
								ActivityLauncher.openSelectGroupUserWithJob(activity, 5, chatId, "", "", "", ChatOperateDialog.this.content.getMid(), 
										content_message, ChatOperateDialog.this.content.getParams().getFile_url(), ChatOperateDialog.this.content.getParams().getLength(), ChatOperateDialog.this.content.getParams().getFile_id(), "", "", "",null);
						ChatOperateDialog.this.dismiss();
					}
				}
			});
		}
		else
		{
			// Non-group source: both actions create the job directly instead of opening a picker.
			responsibleText.setText("我来负责");
			dispatchText.setText("对方负责");
			responsibleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GroupsHelper.showProfessionalUpgradeDialog(activity,null)) 
					{
						FileContent eidtFile = new FileContent(content.getParams().getFile_url(),content.getParams().getLength());
						String DATE_FORMAT = "yyyy-MM-dd HH:mm";
						SimpleDateFormat date = new SimpleDateFormat(DATE_FORMAT);
						ArrayList<String> friendsList = new ArrayList<String>();
						friendsList.add(content.getFrom());
						UserProfile currUser = UserSession.getCurrentUser();
						
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
						String dueTime = date.format(calendar.getTime());
						
						// Here the user list holds the current user's id and the responsible list
						// holds the message sender.
						new CreateAndModifyTask("", ChatOperateDialog.this.sourceType, chatId, content.getMid(), content.getContent(),dueTime,eidtFile,content.getParams().getFile_id(), buildUserList(currUser.getId()),friendsList, null,
								new TaskCallback() {
									@Override
									public void onPrepare() {
										if(progressDialog!=null)
											progressDialog.show();
									}
									@Override
									public void onFinish() {
										if(progressDialog!=null)
											progressDialog.cancel();
									}
									@Override
									public void onFileUploaded(String fileID, String fileURL) {
									}
									@Override
									public void onFileFailed(FileContent file) {
									}
									@Override
									public void onUploadListFailed(ArrayList<FileContent> files) {
									}
									@Override
									public void onTaskCreated(JobItemContent job) {
										GroupsHelper.showJobCreatedToast(job.getId());
									}
								}).executeAsync();
						ChatOperateDialog.this.dismiss();
					}
				}
			});
			// Dispatch builds its user list from chatId; with an empty id the view is disabled, so
			// its listener does not fire on touch.
			if(chatId.equals(""))
				dispatchText.setEnabled(false);
			else
				dispatchText.setEnabled(true);
			
			dispatchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GroupsHelper.showProfessionalUpgradeDialog(activity,null)) {
						FileContent eidtFile = new FileContent(content.getParams().getFile_url(),content.getParams().getLength());
						UserProfile currUser = UserSession.getCurrentUser();
						String DATE_FORMAT = "yyyy-MM-dd HH:mm";
						SimpleDateFormat date = new SimpleDateFormat(DATE_FORMAT);
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
						String dueTime = date.format(calendar.getTime());
						// The lists are the reverse of the claim action: the user list holds
						// chatId and the responsible list holds the current user.
						new CreateAndModifyTask("", ChatOperateDialog.this.sourceType, chatId, content.getMid(), content.getContent(),dueTime,eidtFile,content.getParams().getFile_id(), buildUserList(chatId),buildUserList(currUser.getId()), null,
								new TaskCallback() {
									@Override
									public void onPrepare() {
										if(progressDialog!=null)
											progressDialog.show();
									}
									@Override
									public void onFinish() {
										if(progressDialog!=null)
											progressDialog.cancel();
									}
									@Override
									public void onFileUploaded(String fileID, String fileURL) {
									}
									@Override
									public void onFileFailed(FileContent file) {
									}
									@Override
									public void onUploadListFailed(ArrayList<FileContent> files) {
									}
									@Override
									public void onTaskCreated(JobItemContent job) {
										GroupsHelper.showJobCreatedToast(job.getId());
									}
								}).executeAsync();
						ChatOperateDialog.this.dismiss();
					}
				}
			});
		}
		
		replyBtn = (RelativeLayout)findViewById(R.id.chat_reply_btn);
		replyEdit = (EditText)findViewById(R.id.chat_reply_edit);
		// IME_ACTION_SEND makes the keyboard's action key reach the listener below, giving it the
		// same path as replyBtn.
		replyEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		replyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
			{
				// The send case falls through to default, so every action id returns true and is
				// treated as handled, whether or not a reply was sent.
				switch(actionId)
				{
					case EditorInfo.IME_ACTION_SEND :
						{
							// Text is trimmed, so whitespace-only input counts as empty, only
							// shows a toast and leaves the dialog open.
							String content = replyEdit.getText().toString().trim();
							if(!content.equals(""))
							{
								// The keyboard is hidden before dismiss; ReplyTask then posts the
								// reply and reports it through onReplied.
								GroupsHelper.hideKeyboard(activity, replyEdit);
								dismiss();
								new ReplyTask(content).executeOnExecutor(NetTask.executor);
							}
							else
								GroupsHelper.showToast("回复不能为空",10);
						}
					default :
						return true;
				}
			}
		});
		replyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = replyEdit.getText().toString().trim();
				if(!content.equals(""))
				{
					GroupsHelper.hideKeyboard(activity, replyEdit);
					dismiss();
					new ReplyTask(content).executeOnExecutor(NetTask.executor);
				}
				else
					GroupsHelper.showToast("回复不能为空",10);
			}
		});
		// Focuses the reply field and raises the keyboard as soon as the views are bound.
		GroupsHelper.focusAndShowKeyboard(activity, replyEdit);
	}
	/**
	 * activity is stored first because bindViews passes it to focusAndShowKeyboard; the window is
	 * anchored to the bottom with its width taken from GroupsHelper.getScreenWidth, and
	 * progressDialog is created last, after the listeners that guard it against null.
	 */
	private void setupDialog(Activity context) {
		activity = context;
		setContentView(R.layout.dialog_chat_operate);
		dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		int maxHeight = GroupsHelper.getScreenWidth(activity, 0);
		lp.width = maxHeight;
		dialogWindow.setAttributes(lp);
		bindViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Non-cancelable progress dialog shared by the job, reply and vote tasks.
		progressDialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
		progressDialog.setCancelable(false);
	}
	private boolean isFromGroupSource()
	{
		// Only the exact string "from_group_id" counts as a group source; any other value,
		// including empty, is non-group, and a null sourceType throws.
		if(sourceType.equals("from_group_id"))
			return true;
		else
			return false;
	}
	/**
	 * Writes the window attributes only when the activity is not finishing and the mode differs,
	 * so a repeat call with the same mode changes nothing.
	 */
	public static void setSoftInputMode(Activity activity, int mode) {
        if (!activity.isFinishing()){
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            if(params.softInputMode!=mode){
                params.softInputMode = mode;
                activity.getWindow().setAttributes(params);
            }
        }
    }
	public void showOperateData(ChatOperateDataWrapper data)
	{
		// A null argument leaves the defaults from bindViews in place.
		if(data==null)
			return;
		// Counts arrive as strings compared to "0"; the three roots open the voter list only when
		// at least one count is non-zero.
		if(!data.getVoters_cnt().equals("0")||!data.getMiddlers_cnt().equals("0")||!data.getDowners_cnt().equals("0"))
		{
			likeRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openVote(activity, data);
				}
			});
			dislikeRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openVote(activity, data);
				}
			});
			middleRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openVote(activity, data);
				}
			});
		}
		// A zero count hides its count view and leaves the person text unset; otherwise "1" shows
		// as "1人。" and any other count gets the prefix, so "3" becomes "共3人。".
		if(data.getVoters_cnt().equals("0"))
			voteLikeCount.setVisibility(View.GONE);
		else
		{
			voteLikeCount.setText((data.getVoters_cnt().equals("1")?"":"共")+data.getVoters_cnt()+"人。");
			personLikeText.setText(data.getVoters_up_msg());
		}
		
		if(data.getDowners_cnt().equals("0"))
			voteDislikeCount.setVisibility(View.GONE);
		else
		{
			voteDislikeCount.setText((data.getDowners_cnt().equals("1")?"":"共")+data.getDowners_cnt()+"人。");
			personDislikeText.setText(data.getDowners_msg());
		}
		if(data.getMiddlers_cnt().equals("0"))
			voteMiddleCount.setVisibility(View.GONE);
		else
		{
			voteMiddleCount.setText((data.getMiddlers_cnt().equals("1")?"":"共")+data.getMiddlers_cnt()+"人。");
			personMiddleText.setText(data.getMiddlers_msg());
		}
		// Only the first true flag, checked like, then dislike, then middle, highlights its
		// button; in each case all three buttons switch to DuplicateSubmitListener, so a second
		// vote cannot be sent from this dialog.
		if(data.isVoter())
		{
			likeBtn.setImageResource(R.drawable.chat_like_btn_p);
			likeBtn.setOnClickListener(new DuplicateSubmitListener());
			dislikeBtn.setOnClickListener(new DuplicateSubmitListener());
			middleBtn.setOnClickListener(new DuplicateSubmitListener());
		}
		else
			if(data.isVoter_down())
			{
				dislikeBtn.setImageResource(R.drawable.chat_dislike_btn_p);
				likeBtn.setOnClickListener(new DuplicateSubmitListener());
				dislikeBtn.setOnClickListener(new DuplicateSubmitListener());
				middleBtn.setOnClickListener(new DuplicateSubmitListener());
			}
			else
				if(data.isVoter_middle())
				{
					middleBtn.setImageResource(R.drawable.chat_question_btn_p);
					likeBtn.setOnClickListener(new DuplicateSubmitListener());
					dislikeBtn.setOnClickListener(new DuplicateSubmitListener());
					middleBtn.setOnClickListener(new DuplicateSubmitListener());
				}
		
		// For the owner, the claim action is shown as already claimed and its listener replaced by
		// a no-op; the dispatch action is left unchanged.
		if(data.isOwner())
		{
			responsibleText.setBackgroundResource(R.drawable.chat_button_select_bg);
			responsibleText.setTextColor(Color.WHITE);
			responsibleText.setText("我已认领");
			responsibleText.setOnClickListener(new GroupsHelper.NoopClickListener());
		}
		
	}
	/**
	 * Installed on the vote buttons once a vote exists; it only shows a toast.
	 */
	private class DuplicateSubmitListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			GroupsHelper.showToast("请勿重复提交",10);
		}
	}
	/**
	 * Posts the trimmed reply for content's mid; progressDialog is shown in onPreExecute and
	 * dismissed in onPostExecute whatever the result.
	 */
	public class ReplyTask extends AsyncTask<Void, Void, Void>
	{
		ChatCommentResult replyResult;
		String replyContent;
		ReplyTask(String content)
		{
			this.replyContent = content;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			UserProfile user = UserSession.getCurrentUser();
			// For a group source chatId fills the sixth argument, otherwise the seventh, and the
			// other slot is passed empty.
			if(ChatOperateDialog.this.sourceType.equals("from_group_id"))
				replyResult = GroupApi.addTaskComment(user.getId(), user.getToken(),replyContent,"",content.getMid(), chatId,"");
			else
				replyResult = GroupApi.addTaskComment(user.getId(), user.getToken(),replyContent,"",content.getMid(),"", chatId);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null)
				progressDialog.dismiss();
			
			// getData is read only after checkResponse accepts the result; onReplied receives the
			// new comment's mid from the server.
			if(GroupsHelper.checkResponse(replyResult, null,false))
			{
				if(resultListener!=null)
					resultListener.onReplied(replyContent, replyResult.getData().getMid(),content);
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			if(progressDialog!=null)
				progressDialog.show();
			super.onPreExecute();
		}
	}
	/**
	 * Sends one vote whose key, one of the GlobalDefine vote keys chosen by the button, is kept in
	 * operateType.
	 */
	public class OperateTask extends AsyncTask<Void, Void, Void>
	{
		BaseContent operateResult;
		String operateType;
		public OperateTask(String result)
		{
			this.operateType = result;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			UserProfile user = UserSession.getCurrentUser();
			// isFromGroupSource is passed so the same call serves both source types.
			operateResult = GroupApi.voteUp(user.getId(), user.getToken(), chatId, content.getMid(),isFromGroupSource(),operateType);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null)
				progressDialog.cancel();
			// On success it shows a toast and passes the vote key to onOperated; on failure it
			// only shows a toast.
			if(GroupsHelper.checkResponse(operateResult, null,false))
			{
				GroupsHelper.showToast("操作成功",10);
				if(resultListener!=null)
					resultListener.onOperated(content,operateType);
			}
			else
				GroupsHelper.showToast("操作失败",10);
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			if(progressDialog!=null)
				progressDialog.show();
			super.onPreExecute();
		}
	}
	/**
	 * Fetches vote info once, from the constructor, without showing the progress dialog.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Void>
	{
		String loadChatId;
		ChatOperateContent loadResult;
		LoadTask(String chatId)
		{
			this.loadChatId = chatId;
		}
		@Override
		protected Void doInBackground(Void... arg0) {

		UserProfile user = UserSession.getCurrentUser();
		// The chat id comes from the value captured at construction, the message id from content.
		loadResult = GroupApi.getMsgVoteInfo(user.getId(), user.getToken(),loadChatId,content.getMid(),isFromGroupSource());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On success the data is both stored and rendered; when the check fails the dialog
			// closes, so the actions are not offered without vote info.
			if(GroupsHelper.checkResponse(loadResult, null,false))
			{
				operateData = loadResult.getData();
				ChatOperateDialog.this.showOperateData(loadResult.getData());
			}
			else
			{
				dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
}
