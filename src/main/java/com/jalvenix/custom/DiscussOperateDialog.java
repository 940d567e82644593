/*
 * Shows a centred pop-up for one chat message with two actions: turn the message into a task
 * assigned to the current user, or open a user picker to assign it to someone else. The
 * constructor sizes the window and wires both buttons through bindViews. It then blanks the file
 * id of picture and voice messages; the click handlers read the message params only when clicked,
 * so they see that blanked id. Each action first passes GroupsHelper.showProfessionalUpgradeDialog
 * and closes this dialog once started. Group messages pass groupId and sourceType on, while others
 * pass empty strings in their place.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.R;

import java.util.ArrayList;

public class DiscussOperateDialog extends Dialog
{
	/**
	 * The message the dialog acts on. Its params are read again at click time, so changes made
	 * after construction reach the task.
	 */
	private GroupChatContent 	content;
	private String 				groupId;
	private String        		chatId;
	/**
	 * Compared against "from_group_id" by isFromGroup to choose the group or non-group handlers.
	 * It must be non-null, since equals is called on it.
	 */
	private String 				sourceType;
	private Window 				window = null;
	private LinearLayout    	operateRoot;
	private LinearLayout 		responsibleBtn;
	private TextView 			responsibleText;
	private LinearLayout 		dispatchBtn;
	private TextView 			dispatchText;
	private TextView 			contentText;
	private Activity			activity;
	/**
	 * Created from the activity in setupWindow and not cancellable by the user. It is shown on the
	 * task's prepare and cancelled on its finish, which can come after this dialog is dismissed.
	 */
	private ProgressDialog progressDialog;

	
	/**
	 * Wraps one user id into a one-element list, the form CreateAndModifyTask takes for that
	 * argument, so a self-assigned task carries exactly that id.
	 */
	private ArrayList<String> toSingleList(String path)
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(path);
		return result;
	}
	
	private void init()
	{

	}

	/**
	 * Must run after setContentView, because every findViewById here looks in the dialog's layout;
	 * setupWindow keeps that order.
	 */
	private void bindViews()
	{
		operateRoot = (LinearLayout) findViewById(R.id.chat_operate_root);
		responsibleBtn = (LinearLayout) findViewById(R.id.chat_responsible_btn);
		responsibleText = (TextView) findViewById(R.id.chat_responsible_text);
		dispatchBtn = (LinearLayout) findViewById(R.id.chat_dispatch_btn);
		dispatchText = (TextView) findViewById(R.id.chat_dispatch_text);
		contentText = (TextView) findViewById(R.id.chat_content_text);

		responsibleText.setText("我来负责");
		dispatchText.setText("指定责任人");
		
		// Only voice, pic and task_comment replace the preview text; any other type keeps what the
		// layout defines. msg_type must be non-null.
		if(content.getParams().getMsg_type().equals("voice"))
			contentText.setText("[语音]");
		else if(content.getParams().getMsg_type().equals("pic"))
			contentText.setText("[图片]");
		else if(content.getParams().getMsg_type().equals("task_comment"))
			contentText.setText(content.getContent());
		
		// The two branches differ only in passing groupId and sourceType versus empty strings for
		// them.
		if(isFromGroup())
		{
			responsibleBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Proceeds only when the helper returns true; on false nothing is created and
					// the dialog stays open.
					if(GroupsHelper.showProfessionalUpgradeDialog(activity,null))
					{
						UserProfile user = UserSession.getCurrentUser();
						CreateAndModifyTask.FileContent fileContent =  new CreateAndModifyTask.FileContent(content.getParams().getFile_url(),content.getParams().getLength());
						// Creates a task from the message text and attachment, with a list holding
						// only the current user's id, and runs it asynchronously.
						new CreateAndModifyTask(groupId, chatId, sourceType,
								content.getContent(), fileContent, content.getParams().getFile_id(), toSingleList(user.getId()), null, 
								new CreateAndModifyTask.TaskCallback()
						{

							@Override
							public void onPrepare()
							{
								if(progressDialog != null)
									progressDialog.show();
							}

							@Override
							public void onFinish()
							{
								if(progressDialog != null)
									progressDialog.cancel();
							}
							
							@Override
							public void onTaskCreated(JobListContent.JobItemContent jobItemContent)
							{
								GroupsHelper.showJobCreatedToast(jobItemContent.getId());	
							}

							@Override
							public void onFileUploaded(String accessUrl, String fileId)
							{
								
							}

							@Override
							public void onFileFailed(CreateAndModifyTask.FileContent failedFile)
							{
								
							}

							@Override
							public void onUploadListFailed(ArrayList<CreateAndModifyTask.FileContent> failedList)
							{
								
							}
						}).executeAsync();
						
						// Runs right after executeAsync returns, so the dialog closes before the
						// task ends; the progress and toast callbacks do not need it open.
						dismiss();
					}
				}
			});
			
			dispatchBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(GroupsHelper.showProfessionalUpgradeDialog(activity,null))
					{	
						// Title for the picker. content must be non-null, because equals is called
						// on it.
						String jobTitle = content.getContent();
						
						// Empty text falls back to a bracketed placeholder: picture and voice get
						// their own, and any other type gets the attachment one.
						if(jobTitle.equals(""))
						{
							if(content.getParams().getMsg_type().equals("pic"))
							{
								jobTitle = "[图片]";
							}
							else if(content.getParams().getMsg_type().equals("voice"))
							{
								jobTitle = "[语音]";
							}
							else
							{
								jobTitle = "[附件]";
							}
						}
							
						
						// Opens the user-selection screen with request value 5 and the
						// "TASK_FROM_DISCUSS" marker, forwarding title, file url, length, file id
						// and chat id.
						ActivityLauncher.openSelectGroupUserWithJob(activity, 5,
								groupId, "", "", "", "TASK_FROM_DISCUSS",jobTitle,
								content.getParams().getFile_url(), content.getParams().getLength(), content.getParams().getFile_id(),
								"", "", chatId, null);
						dismiss();
					}
				}
			});
		}
		else
		{
			responsibleBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(GroupsHelper.showProfessionalUpgradeDialog(activity,null))
					{
						CreateAndModifyTask.FileContent fileContent = new CreateAndModifyTask.FileContent(content.getParams().getFile_url(), content.getParams().getLength());
						UserProfile user = UserSession.getCurrentUser();
						// Same as the group version, except groupId and sourceType go in as empty
						// strings.
						new CreateAndModifyTask("", chatId, "",
								content.getContent(), fileContent, content.getParams().getFile_id(), toSingleList(user.getId()), null, 
								new CreateAndModifyTask.TaskCallback()
						{

							@Override
							public void onPrepare()
							{
								if(progressDialog != null)
									progressDialog.show();
							}

							@Override
							public void onFinish()
							{
								if(progressDialog != null)
									progressDialog.cancel();
							}
							
							@Override
							public void onTaskCreated(JobListContent.JobItemContent jobItemContent)
							{
								GroupsHelper.showJobCreatedToast(jobItemContent.getId());	
							}

							@Override
							public void onFileUploaded(String accessUrl, String fileId)
							{
								
							}

							@Override
							public void onFileFailed(CreateAndModifyTask.FileContent failedFile)
							{
								
							}

							@Override
							public void onUploadListFailed(ArrayList<CreateAndModifyTask.FileContent> failedList)
							{
								
							}
						}).executeAsync();
						
						dismiss();
					}

				}
			});
			
			dispatchBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(GroupsHelper.showProfessionalUpgradeDialog(activity,null))
					{	
						String jobTitle = content.getContent();
						
						if(jobTitle.equals(""))
						{
							if(content.getParams().getMsg_type().equals("pic"))
							{
								jobTitle = "[图片]";
							}
							else if(content.getParams().getMsg_type().equals("voice"))
							{
								jobTitle = "[语音]";
							}
							else
							{
								jobTitle = "[附件]";
							}
						}
						
						// Non-group counterpart of the group dispatch call, with an empty group
						// id.
						ActivityLauncher.openSelectGroupUserWithJob(activity, 5,
								"", "", "", "", "TASK_FROM_DISCUSS", jobTitle,
								content.getParams().getFile_url(), content.getParams().getLength(), content.getParams().getFile_id(),
								"", "", chatId, null);
						dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * The activity field is assigned first, because the width calculation and the click handlers
	 * bound below both use it.
	 */
	private void setupWindow(Activity context)
	{
		this.activity = context;
		setContentView(R.layout.dialog_discuss_operate);
		window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 90% of the screen width, truncated; if getScreenWidth returns 1080, the width
		// is 972.
		layoutParams.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.9f);
		window.setAttributes(layoutParams);

		bindViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		progressDialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
		// Not cancellable, so back cannot close it mid-submission; only onFinish closes it.
		progressDialog.setCancelable(false);
	}

	

	public DiscussOperateDialog(Activity context, GroupChatContent content,
			String groupId, String chatId, String sourceType)
	{
		super(context, R.style.dialog);
		this.content = content;
		this.groupId = groupId;
		this.chatId = chatId;
		this.sourceType = sourceType;
		init();
		setupWindow(context);
		
		// Runs after the buttons are wired, but they read the id only when clicked. Both actions
		// therefore send an empty file id for picture and voice messages.
		if(this.content.getParams().getMsg_type().equals("pic") ||
				this.content.getParams().getMsg_type().equals("voice"))
		{
			this.content.getParams().setFile_id("");
		}
	}
	
	/**
	 * True only for the exact string "from_group_id".
	 */
	private boolean isFromGroup()
	{
		if(sourceType.equals("from_group_id"))
			return true;
		else 
			return false;
	}
}
