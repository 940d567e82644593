/*
 * Shows the comments of one business record as a chat list in a panel that slides up, and sends
 * new text, picture and voice comments for that record. The source object decides, through chains
 * of instanceof checks, the owner id, the module name, the read-status key, the stored comment
 * list and which server call a send uses. Job sources send through CommentSendTask, which uploads
 * local pictures itself and runs queued tasks one at a time through sendQueue. Other sources
 * upload files with FileUploadManager first and then post with CommentUploadTask. An outgoing
 * message enters chatItems with mid "-1" before its request ends, and then gets a current-time mid
 * on success or "-2" on failure. ChatListAdapter keeps a message-to-holder map, so upload,
 * download and playback callbacks from VoiceMessageController can rebind a single row.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.GroupsHelper.NoopClickListener;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CommonCommentListContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.FlowCommentListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupChatContent.Params;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserLogDetailContent.UserLogDetailWrapper;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkRecordListContent.WorkRecordItemContent;
import com.jalvenix.custom.DiscussOperateDialog;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.FileUploadManager.UploadListener;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class CommentChatPanel implements UploadCallback
{
	/**
	 * Stored as the string "-2" in a message's mid to mark a failed send; the row binders and
	 * showFailedMessageMenu compare against exactly this string. onDownloadStarted also reuses the
	 * value as a sendPercent marker for a voice file that is being fetched.
	 */
	private static final int SEND_FAILED_STATE = -2;
	/**
	 * Keyboard state value that the KeyboardLayout listener in initChatViews compares against
	 * before scrolling the list to its end.
	 */
	private static final int KEYBOARD_HIDDEN = -3;
	/**
	 * Written into sendPercent by onPlaybackFailed. Because it differs from -2, bindVoiceItem puts
	 * the row back into its idle, tappable state.
	 */
	private static final int SEND_CANCELLED = -4;
	private static final int PICK_SOURCE_CAMERA = 0;
	private static final int PICK_SOURCE_ALBUM = 1;
	private static final int PICK_SOURCE_CANCEL = 2;
	/**
	 * Send kinds passed to createChatMessage, CommentSendTask and CommentUploadTask: 0 text, 1
	 * picture, 2 voice. getItemViewType returns raw numbers instead, so 0, 1 and 2 do not name
	 * list view types.
	 */
	private static final int TYPE_TEXT = 0;
	private static final int TYPE_PICTURE = 1;
	private static final int TYPE_VOICE = 2;
	/**
	 * Values 3 to 7 are list view types: own voice, other text, other picture, other voice, and a
	 * row with no params. getItemViewType uses raw 0, 1 and 2 for stat, own text and own picture
	 * rows.
	 */
	private static final int TYPE_OWN_VOICE = 3;
	private static final int TYPE_OTHER_TEXT = 4;
	private static final int TYPE_OTHER_PICTURE = 5;
	private static final int TYPE_OTHER_VOICE = 6;
	/**
	 * Highest view type, so getViewTypeCount returns 8 and covers every value from 0 to 7.
	 */
	private static final int TYPE_UNKNOWN = 7;
	/**
	 * 10 dp converted once to pixels. Text bubbles use it on all four sides; picture bubbles use
	 * it on every side but the left.
	 */
	private static final int BUBBLE_PADDING = GroupsHelper.dpToPx(10f);
	private Activity activity;
	private KeyboardLayout keyboardLayout;
	private View rootView;
	private VoiceMessageController voiceController;
	private ImageCache imageLoadListener = new ImageCache();
	private ListView chatList = null;
	private ChatListAdapter chatAdapter;
	private RelativeLayout contentRoot;
	/**
	 * The source's comment list in its stored form. It starts null, is assigned by the sync
	 * branches of addComment and by a successful CommentUploadTask, and buildCommentListContent
	 * hands it out.
	 */
	private ArrayList<CustomerCommentsItemContent> comments;
	/**
	 * True while the finger is more than 200 px above the voice button's top edge. Releasing the
	 * button in that state cancels the recording instead of sending it.
	 */
	private boolean voiceCancelled = false;
	private LinearLayout voiceRoot;
	private LinearLayout textRoot;
	private RelativeLayout textModeButton;
	private RelativeLayout voiceModeButton;
	private RelativeLayout voiceButton;
	private TextView voiceStateText;
	private EditText inputEdit;
	private RelativeLayout picButton;
	private RelativeLayout sendButton;
	/**
	 * Largest picture bubble, set in initChatViews from the screen width with a width-to-height
	 * ratio of 3 to 4.
	 */
	private int maxImageWidth = 0;
	private int maxImageHeight = 0;
	/**
	 * Smallest picture bubble, 100 dp by 50 dp in pixels; images smaller than this are widened up
	 * to these bounds.
	 */
	private int minImageWidth = GroupsHelper.dpToPx(100.0f);
	private int minImageHeight = GroupsHelper.dpToPx(50.0f);
	private LayoutInflater inflater = null;
	private GroupChatContent currentContent;
	private UserProfile currentUser;
	/**
	 * The record whose comments are shown, such as a job, customer, project or work plan. Every
	 * module-specific choice in this class is an instanceof test on this object.
	 */
	private Object contentSource;
	/**
	 * Messages behind the adapter, in display order. The list mixes loaded comments, pushed ones
	 * and local messages that are still sending.
	 */
	private ArrayList<GroupChatContent> chatItems = new ArrayList<GroupChatContent>();
	private ArrayList<GroupUser> atUsers = new ArrayList<GroupUser>();
	/**
	 * File the camera writes to. launchCamera sets it and result 14 in handleActivityResult reads
	 * it.
	 */
	private String pendingPhotoPath = "";
	private ViewGroup container;
	private ChatPanelListener panelListener;
	/**
	 * Runs focus and keyboard display as a queued message, so they happen after the UI work that
	 * is currently running rather than inside it.
	 */
	private Handler focusInputHandler = new Handler()
			{
				public void handleMessage(android.os.Message msg)
				{
					inputEdit.requestFocus();
					GroupsHelper.focusAndShowKeyboard(activity, inputEdit);
					super.handleMessage(msg);
				};
			};
	/**
	 * Like focusInputHandler but only focuses the field without showing the keyboard;
	 * switchInputMode uses it when the field is empty.
	 */
	private Handler focusOnlyHandler = new Handler()
					{
						public void handleMessage(android.os.Message msg)
						{
							inputEdit.requestFocus();
							super.handleMessage(msg);
						};
					};
	private TextView cancelText;
	/**
	 * CommentSendTask instances for a job source. A task is started on enqueue only when it is the
	 * sole entry, and each task's onPostExecute starts the first entry that has not started yet.
	 */
	public ArrayList<CommentSendTask> sendQueue = new ArrayList<CommentSendTask>();
	/**
	 * Picture uploads started by sendPhotoComment. Index 0 is the running upload; each finish
	 * removes it with remove(0) and starts the new head, so files upload one at a time in pick
	 * order.
	 */
	private ArrayList<FileUploadManager> uploadQueue = new ArrayList<FileUploadManager>();
	/**
	 * Click handler for a voice row that is playing: it stops all playback in the controller.
	 */
	private OnClickListener stopPlaybackClick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			voiceController.stopAllTasks();
		}
	};
	/**
	 * Click handler for an idle voice row. It reads the message that bindVoiceItem stored as the
	 * row's tag and asks the controller to play that message's file URL.
	 */
	private OnClickListener playVoiceClick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			GroupChatContent tempContent = (GroupChatContent) v.getTag();
			voiceController.playRemote(tempContent.getParams().getFile_url(), tempContent);
		}
	};

	/**
	 * Called once with true when a show or hide animation starts, and once with false when the
	 * panel reaches its final state or when no animation is used.
	 */
	public interface ChatPanelListener
	{
		public void onPanelShowStateChanged(boolean animated);
		public void onPanelHideStateChanged(boolean animated); 
	}
	
	/**
	 * The fields are set before initView, because initView loads chatItems from the source and
	 * createChatMessage later needs the user read here.
	 */
	public CommentChatPanel(Activity parent, ViewGroup root, Object source, ChatPanelListener listener)
	{
		activity = parent;
		container = root;
		contentSource = source;
		panelListener = listener;

		currentUser = UserSession.getCurrentUser();

		initView(parent);
	}
	
	/**
	 * Text send for a source that is not a job. The message shows at once with mid "-1", then
	 * CommentUploadTask posts it without a file item.
	 */
	private void sendTextComment(final String text)
	{
		final GroupChatContent chat = createChatMessage(text, "", TYPE_TEXT);
		addComment(chat, false);
		new CommentUploadTask(text, "", TYPE_TEXT, chat, null)
		.executeOnExecutor(NetTask.executor);
	}
	
	/**
	 * Picture send for a source that is not a job. The message appears at once from the local
	 * path, and the upload joins uploadQueue behind any upload already running.
	 */
	private void sendPhotoComment(String path)
	{
		FileItemContent tempItem = new FileItemContent();
		tempItem.setType("1");
		tempItem.setFile_path(path);
		ArrayList<FileItemContent> tempList = new ArrayList<FileItemContent>();
		tempList.add(tempItem);

		final GroupChatContent chat = createChatMessage(path, "", TYPE_PICTURE);
		addComment(chat, false);
		FileUploadManager tempManager = new FileUploadManager(tempList, 
				new UploadListener() 
				{
					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> result) 
					{
						// tempParam is the message's own params object, so setting the URL on it
						// updates the row, which then loads the picture from the URL instead of
						// the local file.
						Params tempParam = chat.getParams();
						String fileId = "";
						if(!result.isEmpty())
						{
							tempParam.setFile_url(result.get(0).getFile_url());
							fileId = result.get(0).getFile_id();
						}
						
						chat.getParams().setFile_url(tempParam.getFile_url());
						
						if(!result.isEmpty())
						{
							// The post carries the uploaded file id, not the URL. The file item is
							// passed on so that onPostExecute can attach it to the stored comment.
							new CommentUploadTask(fileId, "", TYPE_PICTURE, chat, result.get(0))
							.executeOnExecutor(NetTask.executor);
						}
						// The finished head is removed before the next starts. This also runs on
						// failure, so one failed file does not hold back later picks.
						uploadQueue.remove(0);
						if(!uploadQueue.isEmpty())
						{
							uploadQueue.get(0).startUpload();
						}
					}

					@Override
					public void onUploadStart() {

					}

					@Override
					public void onUploadFailure() {
						// Marks the message failed; the adapter refresh draws it with the failed
						// bubble, and a tap there opens the resend menu.
						chat.setMid("" + SEND_FAILED_STATE);
						chatAdapter.notifyDataSetChanged();
						
						uploadQueue.remove(0);
						if(!uploadQueue.isEmpty())
						{
							uploadQueue.get(0).startUpload();
						}
					}
				});
		
		uploadQueue.add(tempManager);
		// A size of 1 means no upload was running, so this one starts now; otherwise the previous
		// upload's callback starts it.
		if(uploadQueue.size() == 1)
			tempManager.startUpload();
	}
	
	/**
	 * Resends a picture for a source that is not a job. It builds a one-file upload from the
	 * message's local path and any URL it already has, then posts as sendPhotoComment does, but
	 * outside uploadQueue, so the upload starts at once.
	 */
	private void uploadPhotoThenSend(final GroupChatContent chat)
	{
		FileItemContent tempItem = new FileItemContent();
		tempItem.setType("1");
		if(chat.getParams() != null)
		{
			tempItem.setFile_path(chat.getParams().getFake_file_path());
			tempItem.setFile_url(chat.getParams().getFile_url());
		}
		ArrayList<FileItemContent> tempList = new ArrayList<FileItemContent>();
		tempList.add(tempItem);

		FileUploadManager tempManager = new FileUploadManager(tempList, 
				new UploadListener() 
				{
					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> result) 
					{
						Params tempParam = chat.getParams();
						String fileId = "";
						if(!result.isEmpty())
						{
							tempParam.setFile_url(result.get(0).getFile_url());
							fileId = result.get(0).getFile_id();
						}
						
						chat.getParams().setFile_url(tempParam.getFile_url());
						
						if(!result.isEmpty())
						{
							new CommentUploadTask(fileId, "", TYPE_PICTURE, chat, result.get(0))
							.executeOnExecutor(NetTask.executor);
						}
					}

					@Override
					public void onUploadStart() {

					}

					@Override
					public void onUploadFailure() {
						chat.setMid("" + SEND_FAILED_STATE);
						chatAdapter.notifyDataSetChanged();
					}
				});
		
		tempManager.startUpload();
	}
	
	/**
	 * Resend path for a non-job voice message. resendVoiceComment calls it only once isHttpUrl
	 * accepts file_url, and the upload item carries that URL and the duration.
	 */
	private void uploadVoiceThenSend(final GroupChatContent chat)
	{
		FileItemContent tempItem = new FileItemContent();
		tempItem.setType("2");
		tempItem.setFile_url(chat.getParams().getFile_url());
		tempItem.setLength(chat.getParams().getLength());
		ArrayList<FileItemContent> tempList = new ArrayList<FileItemContent>();
		tempList.add(tempItem);

		FileUploadManager tempManager = new FileUploadManager(tempList, 
				new UploadListener() 
				{
					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> result) 
					{
						Params tempParam = new Params();
						String fileId = "";
						if(!result.isEmpty())
						{
							tempParam.setFile_url(result.get(0).getFile_url());
							fileId = result.get(0).getFile_id();
						}
						
						chat.getParams().setFile_url(tempParam.getFile_url());
						
						if(!result.isEmpty())
						{
							// Posts with the returned file id. An empty result skips the post, and
							// the message keeps the pending mid "-1" that the resend set.
							new CommentUploadTask(fileId, "", TYPE_VOICE, chat, result.get(0))
							.executeOnExecutor(NetTask.executor);
						}
					}

					@Override
					public void onUploadStart() {

					}

					@Override
					public void onUploadFailure() {
						chat.setMid("" + SEND_FAILED_STATE);
						chatAdapter.notifyDataSetChanged();
					}
				});
		
		tempManager.startUpload();
	}
	
	/**
	 * Appends a message to chatItems, rewrites its msg_type for rendering and, when sync is true,
	 * also stores it in the source's own comment list. Returns true in every case, and
	 * onCommentReceived passes that on as handled.
	 */
	private boolean addComment(GroupChatContent chat, boolean sync)
	{
		chatItems.add(chat);
		// A non-empty msg_data becomes the text shown in the row.
		if(!chat.getParams().getMsg_data().equals(""))
			chat.setContent(chat.getParams().getMsg_data());
		
		// Module-specific comment types all become task_comment, so getItemViewType draws them as
		// text rows. getTableCommentType and getIflowCommentType return "" for sources that are
		// not ExcelAppModuleContent, so a message with an empty msg_type also becomes
		// task_comment.
		if(chat.getParams().getMsg_type().equals("customer_comment") || 
		   chat.getParams().getMsg_type().equals("workrecord_comment") || 
		   chat.getParams().getMsg_type().equals("dailylog_comment") ||  
		   chat.getParams().getMsg_type().equals("salechance_comment") ||
		   chat.getParams().getMsg_type().equals("salestarget_comment") ||
		   chat.getParams().getMsg_type().equals("dailylog_comment") ||
		   chat.getParams().getMsg_type().equals("project_comment") ||
		   chat.getParams().getMsg_type().equals("flow_comment") || 
		   GroupsHelper.matchesRegex("hybrid(.)*_comment", chat.getParams().getMsg_type()) ||
		   GroupsHelper.matchesRegex("iflow\\d*?_comment", chat.getParams().getMsg_type()) ||
		   chat.getParams().getMsg_type().equals(getTableCommentType()) ||
		   chat.getParams().getMsg_type().equals("workplan_comment") ||
		   chat.getParams().getMsg_type().equals(getIflowCommentType()))
		{
			chat.getParams().setMsg_type("task_comment");
		}
		
		// sync is true only for comments that arrive through onCommentReceived. Local sends reach
		// the source's list in the send tasks' onPostExecute instead.
		if(sync)
		{
			// getCommentType picks the stored form. For customer-style lists the chat message is
			// converted with toCustomerComment before it is added.
			if (getCommentType().getName().equals(CustomerCommentsItemContent.class.getName()))
			{
				CustomerCommentsItemContent cTask = toCustomerComment(chat);
				((ArrayList<CustomerCommentsItemContent>)getCommentList()).add(cTask);
			}
			else if (getCommentType().getName().equals(GroupChatContent.class.getName()))
			{
				((ArrayList<GroupChatContent>)getCommentList()).add(chat);
			}
			else if(getCommentType().getName().equals(FlowCommentListContent.class.getName()))
			{
				// These branches also point comments at the source's list, so
				// buildCommentListContent hands out the list that now holds the new entry.
				CustomerCommentsItemContent cTask = toCustomerComment(chat);
				((ArrayList<CustomerCommentsItemContent>)getCommentList()).add(cTask);
				comments = (ArrayList<CustomerCommentsItemContent>) getCommentList();
			}
			else if (getCommentType().getName().equals(CommonCommentListContent.class.getName()))
			{
				CustomerCommentsItemContent cTask = toCustomerComment(chat);
				((ArrayList<CustomerCommentsItemContent>)getCommentList()).add(cTask);
				comments = (ArrayList<CustomerCommentsItemContent>) getCommentList();
			}
			else if(getCommentType().getName().equals(WorkPlanContent.class.getName()))
			{
				CustomerCommentsItemContent cTask = toCustomerComment(chat);
				((ArrayList<CustomerCommentsItemContent>)getCommentList()).add(cTask);
				comments = (ArrayList<CustomerCommentsItemContent>) getCommentList();
			}
		}
		
		// Scroll without force: the list follows the new message only when the user is already
		// near the bottom.
		refreshChatList(false);
		return true;
	}
	
	/**
	 * Sends a recorded voice file for a source that is not a job. Unlike the picture path, the
	 * message joins the list only when the upload manager reports onUploadStart.
	 */
	private void sendVoiceComment(String file, String duration)
	{
		FileItemContent tempItem = new FileItemContent();
		tempItem.setType("2");
		tempItem.setFile_url(file);
		tempItem.setLength(duration);
		ArrayList<FileItemContent> tempList = new ArrayList<FileItemContent>();
		tempList.add(tempItem);

		// For voice, createChatMessage puts the local file path into file_url. The duration
		// argument is passed here as "", so the message's length starts empty.
		final GroupChatContent chat = createChatMessage(file, "", TYPE_VOICE);
		FileUploadManager tempManager = new FileUploadManager(tempList, 
				new UploadListener() 
				{
					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> result) 
					{
						Params tempParam = new Params();
						String fileId = "";
						if(!result.isEmpty())
						{
							tempParam.setFile_url(result.get(0).getFile_url());
							fileId = result.get(0).getFile_id();
						}
						
						chat.getParams().setFile_url(tempParam.getFile_url());
						
						if(!result.isEmpty())
						{
							new CommentUploadTask(fileId, "", TYPE_VOICE, chat, result.get(0)).
							executeOnExecutor(NetTask.executor);
						}
					}

					@Override
					public void onUploadStart() {
						addComment(chat, false);
					}

					@Override
					public void onUploadFailure() {
						chat.setMid("" + SEND_FAILED_STATE);
						chatAdapter.notifyDataSetChanged();
					}
				});

		tempManager.startUpload();
	}
	
	/**
	 * Collects candidate user ids for an @ mention from the source and opens the member picker.
	 * Sources other than jobs and projects do nothing. The list can hold duplicates, for example a
	 * creator who is also an owner.
	 */
	private void showMentionPicker()
	{
		if (contentSource instanceof JobDetailContent)
		{
			JobDetailContent targetTask = (JobDetailContent)contentSource;
			ArrayList<String> uids = new ArrayList<String>();
			uids.add(targetTask.getUser_id());
			if (targetTask.getOwners() != null)
			{
				for (GroupUser owner : targetTask.getOwners())
				{
					uids.add(owner.getUser_id());
				}
			}
			if (targetTask.getFollowers() != null)
			{
				uids.addAll(targetTask.getFollowers());
			}
			// The keyboard is hidden before the picker opens; a result 88 carrying a user shows it
			// again in handleActivityResult.
			GroupsHelper.hideKeyboard(activity, inputEdit);
			ActivityLauncher.openGroupMemberSelect(activity, uids);
		}
		else if (contentSource instanceof ProjectItemContent)
		{
			ProjectItemContent project = (ProjectItemContent) contentSource;
			ArrayList<String> uids = new ArrayList<String>();
			uids.add(project.getUser_id());
			// Cross-department projects take people from their own owner, member and follower id
			// lists. Other projects take every member of the group they came from, but only when
			// GroupDataService has that group.
			if (project.getIs_crossdep().equals("true"))
			{
				if(project.getOwner_uids() != null)
					uids.addAll(project.getOwner_uids());
				if(project.getMember_uids() != null)
					uids.addAll(project.getMember_uids());
				if(project.getFollower_uids() != null)
					uids.addAll(project.getFollower_uids());
			}
			else
			{
				if(!project.getFrom_group_id().equals(""))
				{
					GroupInfo tempInfo = GroupDataService.getInstance().findGroupInfo(project.getFrom_group_id());
					if(tempInfo != null)
					{
						for(GroupUser tempUser : tempInfo.getGroup_users())
						{
							uids.add(tempUser.getUser_id());
						}
					}
				}
			}
			GroupsHelper.hideKeyboard(activity, inputEdit);
			ActivityLauncher.openGroupMemberSelect(activity, uids);
		}
	}
	
	private void initChatViews(View view)
	{
		cancelText = (TextView)view.findViewById(R.id.dialog_task_cancel_text);
		contentRoot = (RelativeLayout)view.findViewById(R.id.task_init_root);
		// maxImageHeight is 4/3 of the width; a width of 600 px gives a bubble limit of 600 by
		// 800.
		int screenWidth = GroupsHelper.getScreenWidth(activity, 120);
		int screenHeight = screenWidth * 4 / 3;
		maxImageWidth = screenWidth;
		maxImageHeight = screenHeight;
		
		chatList = (ListView) view.findViewById(R.id.dialog_task_chat_list);
		// An empty footer follows the last message. scrollToBottom treats a visible position past
		// the last message, which is this footer, as being at the bottom.
		View footView = activity.getLayoutInflater().inflate(
				R.layout.foot_empty, null);
		chatList.addFooterView(footView);
		chatAdapter = new ChatListAdapter();
		chatList.setAdapter(chatAdapter);
		chatList.setOnItemClickListener(chatAdapter);
		
		// When the keyboard hides, the list height changes, so the scroll waits 50 ms for the new
		// layout before it jumps to the end.
		keyboardLayout = (KeyboardLayout) view.findViewById(R.id.dialog_task_chat_root);
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() 
		{
			@Override
			public void onKeyboardStateChanged(int state) {

				if (state == KEYBOARD_HIDDEN) {
					keyboardLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToBottom(true);
						}
					}, 50);
				}
			}
		});
	
		initInputViews(view);
	}
	
	/**
	 * The adapter maps each message to its bound holder with put, so progress and playback
	 * callbacks can rebind one visible row through findKey instead of redrawing the whole list.
	 */
	public class ChatListAdapter extends KeyedMapAdapter implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {

		}

		@Override
		public int getViewTypeCount() {
			return TYPE_UNKNOWN + 1;
		}

		@Override
		public int getCount() {
			return chatItems.size();
		}

		@Override
		public Object getItem(int position) {
			return chatItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Picks the row layout from msg_type and from whether the sender id equals the current
		 * user's id: voice gives 3 or 6, pic 2 or 5, task_comment 1 or 4, any other msg_type 0 (a
		 * stat line), and missing params 7. With no logged-in user every message counts as another
		 * user's.
		 */
		@Override
		public int getItemViewType(int position) {

			GroupChatContent mem = (GroupChatContent) getItem(position);
			UserProfile user = UserSession.getCurrentUser();
			if (mem == null || mem.getParams() == null) {
				return TYPE_UNKNOWN;
			}
		
			if (mem.getParams().getMsg_type().equals("voice")) {
				if (user != null && mem.getFrom().equals(user.getId())) {
					return TYPE_OWN_VOICE;
				} else {
					return TYPE_OTHER_VOICE;
				}
			} else if (mem.getParams().getMsg_type().equals("pic")) {
				if (user != null && mem.getFrom().equals(user.getId())) {
					return 2;
				} else {
					return TYPE_OTHER_PICTURE;
				}
			} else if(mem.getParams().getMsg_type().equals("task_comment")){
				if (user != null && mem.getFrom().equals(user.getId())) {
					return 1;
				} else {
					return TYPE_OTHER_TEXT;
				}
			} else {
				return 0;
			}	
		}

		/**
		 * Dispatches on the same raw numbers that getItemViewType returns. ListView hands back
		 * only convertViews of the same type, so each create method can cast the tag to its own
		 * holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);

			if (type == 1) {
				return createMyTextView(position, convertView);
			} else if (type == TYPE_OTHER_TEXT) {	
				return createOtherTextView(position, convertView);
			} else if (type == 2) {
				return createMyPicView(position, convertView);
			} else if (type == TYPE_OTHER_PICTURE) {
				return createOtherPicView(position, convertView);
			} else if (type == TYPE_OWN_VOICE) {
				return createMyVoiceView(position, convertView);
			} else if (type == TYPE_OTHER_VOICE) {
				return createOtherVoiceView(position, convertView);
			} else if (type == 0){
				return createInviteStatView(position, convertView);
			}else {
				return createEmptyView(position, convertView);
			}
			
		}

		/**
		 * Finds the views that every chat layout shares; each create method then looks up its own
		 * extra views.
		 */
		public void bindHolderViews(ChatViewHolder holder, View view) {

			holder.avatarView = (ImageView) view.findViewById(R.id.chat_avatar);
			holder.timeView = (TextView) view.findViewById(R.id.chat_time);
			holder.menuView = (LinearLayout) view.findViewById(R.id.chat_menu);
		}

		/**
		 * Fallback for view type 7: the layout is inflated once and returned without binding.
		 */
		public View createEmptyView(int position,
				View convertView) {
			View lastView = convertView;
			if (lastView == null) {
				lastView = activity.getLayoutInflater().inflate(
						R.layout.chat_dirty_listarray, null);
			}

			return lastView;
		}

		/**
		 * Own picture row. It builds or reuses the holder, registers it with put so progress
		 * callbacks can find it, then binds through bindPicItem, which refreshChatItem and the
		 * send tasks' progress handlers also call directly.
		 */
		public View createMyPicView(int position,
				View convertView) {

			View lastView = convertView;
			ChatViewHolder holder = null;
			if (lastView == null) {
				holder = new ChatViewHolder();
				lastView = activity.getLayoutInflater().inflate(
						R.layout.task_detail_chat_me_img_listarray, null);

				bindHolderViews(holder, lastView);
				holder.nicknameView = (TextView) lastView.findViewById(R.id.chat_nickname);
				holder.rootView = (LinearLayout) lastView.findViewById(R.id.chat_root);
				holder.imageRootView = (RelativeLayout) lastView.findViewById(R.id.chat_img_root);
				holder.imageView = (ImageView) lastView.findViewById(R.id.chat_img);
				holder.sendMaskView = (ImageView) lastView.findViewById(R.id.chat_send_layer);
				holder.sendRateView = (TextView) lastView.findViewById(R.id.chat_send_rate);
				holder.sendRootView = (LinearLayout) lastView.findViewById(R.id.chat_send_root);

				lastView.setTag(holder);

			} else {
				holder = (ChatViewHolder) lastView.getTag();
			}

			GroupChatContent content = (GroupChatContent) getItem(position);
			put(holder, (GroupChatContent) getItem(position));
			bindPicItem(holder, content);

			return lastView;
		}

		/**
		 * Sizes the bubble from the stored width and height. It then shows either the upload
		 * progress and failure state of a local message or a tappable preview of a sent one.
		 */
		public void bindPicItem(ChatViewHolder holder,
				final GroupChatContent content) {

			holder.timeView.setText(GroupsHelper.getSendTimeText(content.getMid()));

			// Width and height are strings on the message; values that parseFloatOr cannot read
			// become 0.
			int width = (int) GroupsHelper.parseFloatOr(content.getParams().getWidth(), 0);
			int height = (int) GroupsHelper.parseFloatOr(content.getParams().getHeight(), 0);

			// scale is width over height. If both are 0 it is NaN, so the last branch applies and
			// the bubble becomes minImageWidth wide and 0 high, because casting NaN to int gives
			// 0.
			float scale = (float) width / (float) height;

			// Both sides too large: fit by the side that is more constrained. With limits 600 by
			// 800, an image of 1200 by 900 has scale 1.33; 600/800 = 0.75 is not larger, so width
			// becomes 600 and height 600/1.33 = 450.
			if (width > maxImageWidth && height > maxImageHeight) {
				if ((float) maxImageWidth / (float) maxImageHeight > scale) {
					height = maxImageHeight;
					width = (int) (height * scale);
				} else {
					width = maxImageWidth;
					height = (int) (width / scale);
				}
			} else if (width > maxImageWidth || height > maxImageHeight) {
				if (width > maxImageWidth) {
					width = maxImageWidth;
					height = (int) (width / scale);

					if (height < minImageHeight) {
						height = minImageHeight;
					}
				} else {
					height = maxImageHeight;
					width = (int) (height * scale);

					if (width < minImageWidth) {
						width = minImageWidth;
					}
				}
			} else if ((width < minImageWidth) && (height < minImageHeight)) {
					width = minImageWidth;
					height = (int) (width / scale);
			} 

			LinearLayout.LayoutParams imageRootParams = (LinearLayout.LayoutParams) holder.imageRootView.getLayoutParams();

			imageRootParams.width = width;
			imageRootParams.height = height;
			holder.imageRootView.setLayoutParams(imageRootParams);
						
			// Default bubble, padding and click; the local-message branch below may replace them
			// with the failed bubble and the resend menu.
			holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
			holder.sendRootView.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
			holder.sendRootView.setOnClickListener(new NoopClickListener());
			
			if(content.isFake())
			{
				//本地图片，表示此图片还没有成功发送，
				holder.menuView.setOnClickListener(new NoopClickListener());
				
				// Progress shows only strictly between 0 and 100. The mask covers the part not yet
				// uploaded: a 400 px bubble at 25 percent gets a 300 px mask.
				if(content.getSendPercent() > 0 && content.getSendPercent() < 100)
				{
					holder.sendRateView.setVisibility(android.view.View.VISIBLE);
					holder.sendMaskView.setVisibility(android.view.View.VISIBLE);
					holder.sendRateView.setText(content.getSendPercent() + "%");
					RelativeLayout.LayoutParams sendMaskParams = (RelativeLayout.LayoutParams) holder.sendMaskView.getLayoutParams();
					sendMaskParams.height = height * (100 - content.getSendPercent()) / 100;
					holder.sendMaskView.setLayoutParams(sendMaskParams);
				}
				else
				{
					holder.sendRateView.setVisibility(android.view.View.INVISIBLE);
					holder.sendMaskView.setVisibility(android.view.View.INVISIBLE);
				}
				
				// A failed local message gets the failed bubble, and a tap opens the resend menu.
				if (content.getMid().equals("" + SEND_FAILED_STATE))
				{
					holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRootView.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.sendRootView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							showFailedMessageMenu(content);
						}});
				}
				else
				{
					holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					holder.sendRootView.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.sendRootView.setOnClickListener(new NoopClickListener());
				}
				
				// A local picture loads from its uploaded URL once one is set, and from its local
				// path before that.
				if(!content.getParams().getFile_url().equals(""))
					ImageLoader.getInstance().displayDisk(
							content.getParams().getFile_url(),
							holder.imageView,
							DefaultBitmaps.getTransparent(), imageLoadListener);
				else
				{
					ImageLoader.getInstance().displayMemory(
							content.getParams().getFake_file_path(),
							holder.imageView,
							DefaultBitmaps.getTransparent(), imageLoadListener);
				}
				
				// Tapping the picture of a local message calls showFailedMessageMenu, which
				// returns at once unless the message has failed.
				holder.imageView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						showFailedMessageMenu(content);
					}});
			}
			else
			{
				holder.menuView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						showMessageMenu(content);
					}});
				
				holder.sendRateView.setVisibility(android.view.View.INVISIBLE);
				holder.sendMaskView.setVisibility(android.view.View.INVISIBLE);
				
				ImageLoader.getInstance().displayDisk(
						content.getParams().getFile_url(),
						holder.imageView,
						DefaultBitmaps.getTransparent(), imageLoadListener);

				// Each bind creates a preview dialog for this row's click listener.
				final ImagePagerDialog dialog = new ImagePagerDialog(activity);
				holder.imageView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {

						showPicturePreview(content, dialog);
					}});
			}

			// The sender's avatar loads only when GroupDataService knows the user; otherwise the
			// avatar view is left as it was.
			GroupUser groupUser = GroupDataService.getInstance().getUserById(content.getFrom());
			if(groupUser != null)
			{
				ImageLoader.getInstance().displayDisk(
						groupUser.getAvatar(),
						holder.avatarView, DefaultBitmaps.getAvatarNull(), imageLoadListener);
				
			}

		}
		
		/**
		 * Sets a voice row's icons and tap action from its state: local and sending, local and
		 * failed, playing, being fetched (sendPercent -2), or idle. The message is stored as the
		 * root's tag for playVoiceClick.
		 */
		public void bindVoiceItem(ChatViewHolder holder,
				final GroupChatContent content) {
			
			holder.rootView.setTag(content);

			holder.timeView.setText(GroupsHelper.getSendTimeText(content.getMid()));
			
			if(!content.isReaded())
				holder.voiceIconView.setImageResource(R.drawable.chat_voice_playing_icon);
			else
				holder.voiceIconView.setImageResource(R.drawable.chat_voice_not_play_icon);
			
			// A local message gets no menu. While it sends it shows the spinner and ignores taps;
			// once it has failed it shows the idle icon and a tap opens the resend menu.
			if(content.isFake())
			{
				//本地语音，表示此语音还没有成功发送，
				holder.menuView.setOnClickListener(new NoopClickListener());
				if (content.getMid().equals("" + SEND_FAILED_STATE))
				{
					holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRootView.setPadding(0, 0, 0, 0);
					holder.rootView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							showFailedMessageMenu(content);
						}});
					
					holder.voiceLoadingView.setVisibility(android.view.View.INVISIBLE);
					holder.voicePlayingView.setVisibility(android.view.View.INVISIBLE);
					holder.voiceIconView.setVisibility(android.view.View.VISIBLE);
				}
				else
				{
					holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					holder.sendRootView.setPadding(0, 0, 0, 0);
					holder.rootView.setOnClickListener(new NoopClickListener());
					holder.voiceLoadingView.setVisibility(android.view.View.VISIBLE);
					holder.voicePlayingView.setVisibility(android.view.View.INVISIBLE);
					holder.voiceIconView.setVisibility(android.view.View.INVISIBLE);
					holder.sendRootView.setBackgroundResource(R.drawable.chat_item_normal_bg);
					holder.rootView.setOnClickListener(new NoopClickListener());
				}
			}
			else
			{
				holder.menuView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						showMessageMenu(content);
					}});
				
				// Own and other voice rows share this binder, so a sent message uses the right
				// bubble when its sender is the current user and the left one otherwise.
				if(content.getFrom().equals(UserSession.getCurrentUser().getId()))
					holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
				else
					holder.sendRootView.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				
				holder.sendRootView.setPadding(0, 0, 0, 0);
				// A playing row runs the animation, and a tap stops playback.
				if(content.isPlaying())
				{
					holder.voiceIconView.setVisibility(android.view.View.INVISIBLE);
					holder.voiceLoadingView.setVisibility(android.view.View.INVISIBLE);
					holder.voicePlayingView.setVisibility(android.view.View.VISIBLE);
					AnimationDrawable voiceAnimation = (AnimationDrawable) holder.voicePlayingView.getDrawable();
					if (!voiceAnimation.isRunning()) 
						voiceAnimation.start();
					holder.rootView.setOnClickListener(stopPlaybackClick);
				}
				else
				{
					// onDownloadStarted sets this value. The row then shows the spinner and ignores taps.
					if(content.getSendPercent() == SEND_FAILED_STATE)
					{
						holder.voiceIconView.setVisibility(android.view.View.INVISIBLE);
						holder.voicePlayingView.setVisibility(android.view.View.INVISIBLE);
						holder.voiceLoadingView.setVisibility(android.view.View.VISIBLE);
						holder.rootView.setOnClickListener(new NoopClickListener());
					}
					else
					{
						holder.voiceIconView.setVisibility(android.view.View.VISIBLE);
						holder.voicePlayingView.setVisibility(android.view.View.INVISIBLE);
						holder.voiceLoadingView.setVisibility(android.view.View.INVISIBLE);
						// The animation stops when the row is rebound in the idle state, for
						// example from onPlaybackStopped.
						AnimationDrawable voiceAnimation = (AnimationDrawable) holder.voicePlayingView.getDrawable();
						if (voiceAnimation.isRunning()) 
							voiceAnimation.stop();
						holder.rootView.setOnClickListener(playVoiceClick);
					}
				}
			}
		}
		
		/**
		 * Own voice row. It uses the shared inflater field, registers the holder with put for
		 * callback rebinds, loads the avatar, and leaves the row's state to bindVoiceItem.
		 */
		public View createMyVoiceView(int position,
				View convertView) {
			View lastView = convertView;
			ChatViewHolder holder = null;
			if (lastView == null) {
				holder = new ChatViewHolder();
				lastView = inflater.inflate(
						R.layout.task_detail_chat_me_voice_listarray, null);
				bindHolderViews(holder, lastView);
				holder.nicknameView = (TextView) lastView.findViewById(R.id.chat_nickname);
				holder.rootView = (LinearLayout) lastView.findViewById(R.id.chat_root);
				holder.voiceIconView = (ImageView) lastView.findViewById(R.id.chat_voice_icon);
				holder.voicePlayingView = (ImageView) lastView.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRootView = (LinearLayout) lastView.findViewById(R.id.chat_send_root);
				holder.voiceLoadingView = (ProgressBar) lastView.findViewById(R.id.chat_voice_loading);
				
				lastView.setTag(holder);
			} else {
				holder = (ChatViewHolder) lastView.getTag();
			}
			
			GroupChatContent content = (GroupChatContent) getItem(position);
						
			put(holder, (GroupChatContent) getItem(position));

			GroupUser tempUser = GroupDataService.getInstance().getUserById(content.getFrom());
			
			if(tempUser != null)
			{
				ImageLoader.getInstance().displayDisk(
						tempUser.getAvatar(),
						holder.avatarView, DefaultBitmaps.getAvatarNull(), imageLoadListener);

			}
			
			bindVoiceItem(holder, content);
			
			return lastView;
		}

		/**
		 * Another user's picture row. It binds inline rather than through bindPicItem, with the
		 * same size rules but no upload states. The nickname prefers the group nickname, and a tap
		 * on the avatar opens that user's profile.
		 */
		public View createOtherPicView(int position,
				View convertView) {

			View lastView = convertView;
			ChatViewHolder holder = null;
			if (lastView == null) {
				holder = new ChatViewHolder();
				lastView = inflater
						.inflate(
								R.layout.task_detail_chat_other_img_listarray,
								null);

				bindHolderViews(holder, lastView);
				holder.nicknameView = (TextView) lastView.findViewById(R.id.chat_nickname);
				holder.rootView = (LinearLayout) lastView.findViewById(R.id.chat_root);
				holder.imageRootView = (RelativeLayout) lastView.findViewById(R.id.chat_img_root);
				holder.imageView = (ImageView) lastView.findViewById(R.id.chat_img);

				lastView.setTag(holder);

			} else {
				holder = (ChatViewHolder) lastView.getTag();
			}

			final GroupChatContent content = (GroupChatContent) getItem(position);

			holder.menuView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showMessageMenu(content);
				}});
			
			holder.timeView.setText(GroupsHelper.getSendTimeText(content.getMid()));

			final ImagePagerDialog dialog = new ImagePagerDialog(activity);
			holder.imageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showPicturePreview(content, dialog);							
				}});

			// Same fitting rules as bindPicItem; the worked examples there apply here too.
			int width = (int) GroupsHelper.parseFloatOr(content.getParams().getWidth(), 0);
			int height = (int) GroupsHelper.parseFloatOr(content.getParams().getHeight(), 0);

			float scale = (float) width / (float) height;

			if (width > maxImageWidth && height > maxImageHeight) {
				if ((float) maxImageWidth / (float) maxImageHeight > scale) {
					height = maxImageHeight;
					width = (int) (height * scale);
				} else {
					width = maxImageWidth;
					height = (int) (width / scale);
				}
			} else if (width > maxImageWidth || height > maxImageHeight) {
				if (width > maxImageWidth) {
					width = maxImageWidth;
					height = (int) (width / scale);

					if (height < minImageHeight) {
						height = minImageHeight;
					}
				} else {
					height = maxImageHeight;
					width = (int) (height * scale);

					if (width < minImageWidth) {
						width = minImageWidth;
					}
				}
			} else if ((width < minImageWidth) && (height < minImageHeight)) {
					width = minImageWidth;
					height = (int) (width / scale);
			} 

			ImageLoader.getInstance().displayDisk(
					content.getParams().getFile_url(),
					holder.imageView,
					DefaultBitmaps.getTransparent(), imageLoadListener);

			LinearLayout.LayoutParams imageRootParams = (LinearLayout.LayoutParams) holder.imageRootView
					.getLayoutParams();

			imageRootParams.width = width;
			imageRootParams.height = height;
			holder.imageRootView.setLayoutParams(imageRootParams);

			final GroupUser groupUser = GroupDataService.getInstance().getUserById(content.getFrom());
			if(groupUser != null)
			{
				ImageLoader.getInstance().displayDisk(
						groupUser.getAvatar(),
						holder.avatarView, DefaultBitmaps.getAvatarNull(), imageLoadListener);

				if(!groupUser.getGroup_nickname().equals(""))
				{
					holder.nicknameView.setText(groupUser.getGroup_nickname());
				}
				else
				{
					holder.nicknameView.setText(groupUser.getNickname());
				}
				
				holder.avatarView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ActivityLauncher.openUserInfo(activity, groupUser);
					}});
			}

			return lastView;
		}
		
		/**
		 * Builds the gallery from every picture message in list order and opens it at the tapped
		 * one. Neighbouring messages with the same URL count once: for URLs A, A, B with the
		 * second A tapped, images is [A, B] and current is 0.
		 */
		private void showPicturePreview(GroupChatContent content, ImagePagerDialog dialog)
		{
			ArrayList<String> images = new ArrayList<String>();
			int current = 0;
			for (GroupChatContent chat : chatItems)
			{
				if (chat.getParams().getMsg_type().equals("pic"))
				{
					if (images.size() != 0 &&
						chat.getParams().getFile_url().equals(images.get(images.size() - 1)))
					{
						// A skipped duplicate still selects its image when it is the tapped
						// message, matched by mid.
						if (content.getMid().equals(chat.getMid()))
						{
							current = images.size() - 1;
						}
						continue;
					}

					images.add(chat.getParams().getFile_url());

					if (content.getMid().equals(chat.getMid()))
					{
						current = images.size() - 1;
					}
				}
			}

			dialog.showImages(images, current);
		}

		/**
		 * Own text row: it builds or reuses the holder, registers it with put, and binds through
		 * bindTextItem.
		 */
		public View createMyTextView(int position,
				View convertView) {

			View lastView = convertView;
			ChatViewHolder holder = null;
			if (lastView == null) {
				holder = new ChatViewHolder();
				lastView = inflater
						.inflate(
								R.layout.task_detail_chat_me_text_listarray,
								null);

				bindHolderViews(holder, lastView);
				holder.nicknameView = (TextView) lastView
						.findViewById(R.id.chat_nickname);
				holder.rootView = (LinearLayout) lastView
						.findViewById(R.id.chat_root);
				holder.contentView = (TextView) lastView
						.findViewById(R.id.chat_content);

				lastView.setTag(holder);
			} else {
				holder = (ChatViewHolder) lastView.getTag();
			}

			GroupChatContent content = (GroupChatContent) getItem(position);

			put(holder, (GroupChatContent) getItem(position));

			bindTextItem(holder, content);

			return lastView;
		}

		/**
		 * Binds own text rows; refreshChatItem also calls it. A long press copies the text and
		 * shows a short notice. A tap opens the message menu on a sent message and the resend menu
		 * on a failed one, and does nothing while the message is pending.
		 */
		public void bindTextItem(final ChatViewHolder holder, final GroupChatContent content) {
			
			holder.timeView.setText(GroupsHelper.getSendTimeText(content.getMid()));
			holder.contentView.setText(content.getContent());
			holder.rootView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					GroupsHelper.copyToClipboard(activity, content.getContent(), "已复制到粘贴板");
					return true;
				}});

			GroupsHelper.linkifyText(holder.contentView, holder.rootView);

			GroupUser tempUser = GroupDataService.getInstance().getUserById(content.getFrom());
			if(tempUser != null)
			{
				ImageLoader.getInstance().displayDisk(tempUser.getAvatar(),
						holder.avatarView, DefaultBitmaps.getAvatarNull(), imageLoadListener);
				holder.avatarView.setOnClickListener(new NoopClickListener());
			}
			
			if (content.isFake())
			{
				if (content.getMid().equals("" + SEND_FAILED_STATE))
				{
					holder.rootView.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.rootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.rootView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							showFailedMessageMenu(content);
						}});
				}
				else
				{
					holder.rootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					holder.rootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.rootView.setOnClickListener(new NoopClickListener());
				}
			}
			else
			{
				holder.rootView.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
				holder.rootView.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
				holder.rootView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						showMessageMenu(content);
					}});
			}
		}
		
		/**
		 * Another user's text row: a tap opens the message menu, a long press copies the text, and
		 * the nickname prefers the group nickname.
		 */
		public View createOtherTextView(int position,
				View convertView) {

			View lastView = convertView;
			ChatViewHolder holder = null;
			if (lastView == null) {
				holder = new ChatViewHolder();
				lastView = activity.getLayoutInflater().inflate(
						R.layout.task_detail_chat_other_text_listarray, null);

				bindHolderViews(holder, lastView);
				holder.nicknameView = (TextView) lastView
						.findViewById(R.id.chat_nickname);
				holder.rootView = (LinearLayout) lastView
						.findViewById(R.id.chat_root);
				holder.contentView = (TextView) lastView
						.findViewById(R.id.chat_content);

				lastView.setTag(holder);
			} else {
				holder = (ChatViewHolder) lastView.getTag();
			}

			final GroupChatContent content = (GroupChatContent) getItem(position);
			holder.rootView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showMessageMenu(content);
				}});
			
			holder.timeView.setText(GroupsHelper.getSendTimeText(content.getMid()));
			holder.contentView.setText(content.getContent());
			holder.rootView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					GroupsHelper.copyToClipboard(activity, content.getContent(), "已复制到粘贴板");
					return true;
				}});

			GroupsHelper.linkifyText(holder.contentView, holder.rootView);

			final GroupUser tempUser = GroupDataService.getInstance().getUserById(content.getFrom());

			if(tempUser != null)
			{
				ImageLoader.getInstance().displayDisk(tempUser.getAvatar(),
						holder.avatarView, DefaultBitmaps.getAvatarNull(), imageLoadListener);
				if(!tempUser.getGroup_nickname().equals(""))
				{
					holder.nicknameView.setText(tempUser.getGroup_nickname());
				}
				else
				{
					holder.nicknameView.setText(tempUser.getNickname());
				}
				holder.avatarView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ActivityLauncher.openUserInfo(activity, tempUser);
					}});
			}

			return lastView;
		}

		/**
		 * Another user's voice row. It registers with put, then shares bindVoiceItem with own
		 * voice rows.
		 */
		public View createOtherVoiceView(int position,
				View convertView) {

			View lastView = convertView;
			ChatViewHolder holder = null;
			if (lastView == null) {
				holder = new ChatViewHolder();
				lastView = inflater
						.inflate(
								R.layout.task_detail_chat_other_voice_listarray,
								null);

				bindHolderViews(holder, lastView);
				holder.nicknameView = (TextView) lastView.findViewById(R.id.chat_nickname);
				holder.rootView = (LinearLayout) lastView.findViewById(R.id.chat_root);
				holder.voiceIconView = (ImageView) lastView.findViewById(R.id.chat_voice_icon);
				holder.voicePlayingView = (ImageView) lastView.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRootView = (LinearLayout) lastView.findViewById(R.id.chat_send_root);
				holder.voiceLoadingView = (ProgressBar) lastView.findViewById(R.id.chat_voice_loading);
				
				lastView.setTag(holder);
			} else {
				holder = (ChatViewHolder) lastView.getTag();
			}
			
			final GroupChatContent content = (GroupChatContent) getItem(position);
			holder.menuView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showMessageMenu(content);
				}});
			
			put(holder, (GroupChatContent) getItem(position));

			final GroupUser tempUser = GroupDataService.getInstance().getUserById(content.getFrom());

			if(tempUser != null)
			{
				ImageLoader.getInstance().displayDisk(tempUser.getAvatar(),
						holder.avatarView, DefaultBitmaps.getAvatarNull(), imageLoadListener);
				if(!tempUser.getGroup_nickname().equals(""))
				{
					holder.nicknameView.setText(tempUser.getGroup_nickname());
				}
				else
				{
					holder.nicknameView.setText(tempUser.getNickname());
				}
				holder.avatarView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ActivityLauncher.openUserInfo(activity, tempUser);
					}});
			}
			
			bindVoiceItem(holder, content);
			
			return lastView;
		}
		
		/**
		 * Draws type 0 rows as one line: the content, an optional descr in parentheses, a space,
		 * then the send time. position1 splits the line: the text before it is 12 dp and dark, and
		 * the time after it is 10 dp and grey.
		 */
		public View createInviteStatView(int position, View convertView)
		{
			View lastView = convertView;
			ChatViewHolder holder = null;
			
			if (lastView == null)
			{
				holder = new ChatViewHolder();
				lastView = inflater.inflate(R.layout.chat_me_text_invite_stat, null);
				holder.statTextView = (TextView)lastView.findViewById(R.id.chat_stat_text);
				lastView.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) lastView.getTag();
			}
			
			GroupChatContent content = (GroupChatContent)getItem(position);
			holder.statTextView.setTextColor(0xFF333333);
			
			if (content != null)
			{
				String statMessage = content.getContent();
				if (content.getParams().getDescr() != null && 
					!content.getParams().getDescr().equals(""))
				{
					statMessage = statMessage + "(" + content.getParams().getDescr() + ")";
				}
				statMessage += " ";
				int position1 = statMessage.length();
				
				String timeText = GroupsHelper.getSendTimeText(content.getMid());
				String statMessageAppendTime = statMessage + timeText;
				Spannable span = new SpannableString(statMessageAppendTime);
				span.setSpan(new AbsoluteSizeSpan(GroupsHelper.dpToPx(12)), 0, position1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(GroupsHelper.dpToPx(10)), position1, statMessageAppendTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0xFF333333), 0, position1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0xFFB0B0B0), position1, statMessageAppendTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.statTextView.setText(span);
			}
			return lastView;
		}

		/**
		 * Holds view references for every row layout. Each create method fills only the fields its
		 * layout has, so the other fields stay null for that row.
		 */
		public class ChatViewHolder {

			ImageView avatarView;
			TextView nicknameView;
			TextView timeView;
			LinearLayout rootView;
			LinearLayout menuView;
			RelativeLayout imageRootView;
			ImageView imageView;
			ImageView sendMaskView;
			TextView sendRateView;
			LinearLayout sendRootView;
			TextView contentView;
			ImageView voiceIconView;
			ImageView voicePlayingView;
			ProgressBar voiceLoadingView;
			TextView statTextView;
			ImageView badgeView;
		}
	}
	
	/**
	 * Names the element class of the source's comment list, which addComment uses to choose how a
	 * pushed message is stored. Sources not listed here, jobs among them, fall to
	 * GroupChatContent.
	 */
	private Class getCommentType()
	{
		if (contentSource instanceof CustomerItemContent)
			return CustomerCommentsItemContent.class;
		else if (contentSource instanceof WorkRecordItemContent)
			return CustomerCommentsItemContent.class;
		else if (contentSource instanceof UserLogDetailWrapper)
			return CustomerCommentsItemContent.class;
		else if (contentSource instanceof SaleTargetContent)
			return CustomerCommentsItemContent.class;
		else if(contentSource instanceof SalesOpportunityContent)
			return CustomerCommentsItemContent.class;
		else if(contentSource instanceof ProjectItemContent)
			return CustomerCommentsItemContent.class;
		else if(contentSource instanceof ExcelAppModuleContent)
			return CustomerCommentsItemContent.class;
		else if(contentSource instanceof ApplicationWrapper)
			return CustomerCommentsItemContent.class;
		else if(contentSource instanceof FlowCommentListContent)
			return FlowCommentListContent.class;
		else if(contentSource instanceof WorkPlanContent)
			return WorkPlanContent.class;
		else
			return GroupChatContent.class;
	}
	
	/**
	 * Id of the record the comments belong to. It goes into every server call, the target key and
	 * each new message's task id, and onCommentReceived matches pushed comments against it. Daily
	 * logs prefer the user id, then the group id; a daily log with neither, or a source not
	 * listed, gives "".
	 */
	private String getOwnerId()
	{
		if (contentSource instanceof JobDetailContent)
		{
			return ((JobDetailContent)contentSource).getId();
		}
		else if (contentSource instanceof CustomerItemContent)
		{
			return ((CustomerItemContent)contentSource).getId();
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			return ((WorkRecordItemContent)contentSource).getId();
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			if (!((UserLogDetailWrapper)contentSource).getUser_id().equals(""))
			{
				return ((UserLogDetailWrapper)contentSource).getUser_id();
			}
			else if (!((UserLogDetailWrapper)contentSource).getGroup_id().equals(""))
			{
				return ((UserLogDetailWrapper)contentSource).getGroup_id();
			}
		}
		else if(contentSource instanceof SalesOpportunityContent)
			return ((SalesOpportunityContent)contentSource).getId();
		else if(contentSource instanceof SaleTargetContent)
			return ((SaleTargetContent)contentSource).getId();
		else if(contentSource instanceof ProjectItemContent)
			return ((ProjectItemContent) contentSource).getId();
		else if(contentSource instanceof ExcelAppModuleContent)
			return ((ExcelAppModuleContent) contentSource).getId();
		else if(contentSource instanceof ApplicationWrapper)
			return ((ApplicationWrapper) contentSource).getFlow_id();
		else if(contentSource instanceof CommonCommentListContent)
			return ((CommonCommentListContent) contentSource).getId();
		else if(contentSource instanceof FlowCommentListContent)
			return ((FlowCommentListContent) contentSource).getFlow_id();
		else if(contentSource instanceof WorkPlanContent)
			return ((WorkPlanContent) contentSource).getId();
		return "";
	}
	
	/**
	 * Returns the source's own comment list, creating an empty one first when it is null, so
	 * callers can add to it. Jobs hold GroupChatContent feeds and the other listed sources hold
	 * CustomerCommentsItemContent; sources not listed give null.
	 */
	private ArrayList<?> getCommentList()
	{
		if (contentSource instanceof JobDetailContent)
		{
			if (((JobDetailContent)contentSource).getFeeds() == null)
				((JobDetailContent)contentSource).setFeeds(new ArrayList<>());
			return ((JobDetailContent)contentSource).getFeeds();
		}
		else if (contentSource instanceof CustomerItemContent)
		{
			if (((CustomerItemContent)contentSource).getComments() == null)
				((CustomerItemContent)contentSource).setComments(new ArrayList<>());
			return ((CustomerItemContent)contentSource).getComments();
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			if (((WorkRecordItemContent)contentSource).getComments() == null)
				((WorkRecordItemContent)contentSource).setComments(new ArrayList<>());
			return ((WorkRecordItemContent)contentSource).getComments();
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			if (((UserLogDetailWrapper)contentSource).getComments() == null)
				((UserLogDetailWrapper)contentSource).setComments(new ArrayList<>());
			return ((UserLogDetailWrapper)contentSource).getComments();
		}
		else if(contentSource instanceof SalesOpportunityContent)
		{
			if(((SalesOpportunityContent)contentSource).getComments() == null)
				((SalesOpportunityContent)contentSource).setComments(new ArrayList<>());
			return ((SalesOpportunityContent)contentSource).getComments();
		}
		else if(contentSource instanceof SaleTargetContent)
		{
			if(((SaleTargetContent)contentSource).getComments() == null)
				((SaleTargetContent)contentSource).setComments(new ArrayList<>());
			return ((SaleTargetContent)contentSource).getComments();
		}
		else if(contentSource instanceof ProjectItemContent)
		{
			if(((ProjectItemContent) contentSource).getComments() == null)
				((ProjectItemContent) contentSource).setComments(new ArrayList<>());
			return ((ProjectItemContent) contentSource).getComments();
		}
		else if(contentSource instanceof ExcelAppModuleContent)
		{
			if(((ExcelAppModuleContent) contentSource).getComments() == null)
				((ExcelAppModuleContent) contentSource).setComments(new ArrayList<>());
			return ((ExcelAppModuleContent) contentSource).getComments();
		}
		else if(contentSource instanceof ApplicationWrapper)
		{
			if(((ApplicationWrapper) contentSource).getComments() == null)
				((ApplicationWrapper) contentSource).setComments(new ArrayList<>());
			return ((ApplicationWrapper) contentSource).getComments();
		}
		else if(contentSource instanceof FlowCommentListContent)
		{
			if(((FlowCommentListContent) contentSource).getComments() == null)
				((FlowCommentListContent) contentSource).setComments(new ArrayList<>());
			return ((FlowCommentListContent) contentSource).getComments();
		}
		else if(contentSource instanceof WorkPlanContent)
		{
			if(((WorkPlanContent) contentSource).getComments() == null)
				((WorkPlanContent) contentSource).setComments(new ArrayList<>());
			return ((WorkPlanContent) contentSource).getComments();
		}
		return null;
	}
	
	/**
	 * Key under which the read state of this record is kept. ChatSyncTask sends it and clears the
	 * notice stored under it. It is a module prefix plus the owner id; daily logs add _user_ or
	 * _group_ and the log date.
	 */
	private String getTargetKey()
	{	
		if (contentSource instanceof JobDetailContent)
		{
			return "task_" + getOwnerId();
		}
		else if (contentSource instanceof CustomerItemContent)
		{
			return "customer_" + getOwnerId();
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			return "workrecord_" + getOwnerId();
		}
		else if(contentSource instanceof SaleTargetContent)
		{
			return "saletarget_comment_" + getOwnerId();
		}
		else if(contentSource instanceof SalesOpportunityContent)
		{
			return "salechance_comment_" + getOwnerId();
		}
		else if(contentSource instanceof ApplicationWrapper)
		{
			return "flow_" + getOwnerId();
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			// The log's date string is parsed here, and the key's date part is formatted with the
			// DateTime pattern YYYY-MM-DD.
			DateTime currentDate = new DateTime(((UserLogDetailWrapper)contentSource).getDate());
			if (!((UserLogDetailWrapper)contentSource).getUser_id().equals(""))
			{
				return "dailylog_user_" + getOwnerId() + "_" + currentDate.format("YYYY-MM-DD");
			}
			else if (!((UserLogDetailWrapper)contentSource).getGroup_id().equals(""))
			{
				return "dailylog_group_" + getOwnerId() + "_" + currentDate.format("YYYY-MM-DD");
			}
		}
		else if(contentSource instanceof ProjectItemContent)
		{
			return "project_" + getOwnerId();
		}
		else if(contentSource instanceof ExcelAppModuleContent)
		{
			// Excel app modules take their prefix from the app settings: a table app first, then
			// an iflow app, and "" when neither is configured.
			ExcelAppModuleContent content = (ExcelAppModuleContent) contentSource;
			ApplicationConfigItem tempItem = AppSettingsStore.findTableAppById(content.getApp_id());
			if(tempItem != null)
				return tempItem.getTableAppModule() + "_" + getOwnerId();
			else
			{
				tempItem = AppSettingsStore.findIflowAppById(content.getApp_id());
				if(tempItem != null)
					return tempItem.getIflowAppModule() + "_" + getOwnerId();
				return "";
			}
		}
		else if(contentSource instanceof CommonCommentListContent)
		{
			return ((CommonCommentListContent) contentSource).getModule() + "_" + getOwnerId();
		}
		else if(contentSource instanceof FlowCommentListContent)
		{
			return "iflow2_" + getOwnerId();
		}
		else if(contentSource instanceof WorkPlanContent)
		{
			return "workplan_" + getOwnerId();
		}
		return "";
	}
	
	/**
	 * Module name sent with the read-status call. Excel app modules look it up in the app settings
	 * the same way getTargetKey does.
	 */
	private String getModuleName()
	{
		if (contentSource instanceof JobDetailContent)
		{
			return "task";
		}
		else if (contentSource instanceof CustomerItemContent)
		{
			return "customer";
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			return "workrecord";
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			return "dailylog";
		}
		else if(contentSource instanceof SaleTargetContent)
		{
			return "salestarget";
		}
		else if(contentSource instanceof SalesOpportunityContent)
		{
			return "salechance";
		}
		else if(contentSource instanceof ProjectItemContent)
		{
			return "project";
		}
		else if(contentSource instanceof ApplicationWrapper)
		{
			return "flow";
		}
		else if(contentSource instanceof CommonCommentListContent)
		{
			return ((CommonCommentListContent) contentSource).getModule();
		}
		else if(contentSource instanceof FlowCommentListContent)
		{
			return "iflow2";
		}
		else if(contentSource instanceof WorkPlanContent)
		{
			return "workplan";
		}
		else if(contentSource instanceof ExcelAppModuleContent)
		{
			ExcelAppModuleContent content = (ExcelAppModuleContent) contentSource;
			ApplicationConfigItem tempItem = AppSettingsStore.findTableAppById(content.getApp_id());
			if(tempItem != null)
				return tempItem.getTableAppModule();
			else
			{
				tempItem = AppSettingsStore.findIflowAppById(content.getApp_id());
				if(tempItem != null)
					return tempItem.getIflowAppModule();
			}
		}
		return "";
	}
	
	/**
	 * Packs the owner id and the comments field for a caller. A CommonCommentListContent source
	 * gets a CommonCommentListContent with its module, returned through the FlowCommentListContent
	 * return type; any other source gets a FlowCommentListContent keyed by flow id.
	 */
	public FlowCommentListContent buildCommentListContent()
	{
		if(contentSource instanceof CommonCommentListContent)
		{
			CommonCommentListContent result = new CommonCommentListContent();
			result.setId(getOwnerId());
			result.setModule(getModuleName());
			result.setComments(comments);
			return result;
		}
		else
		{
			FlowCommentListContent result = new FlowCommentListContent();
			result.setFlow_id(getOwnerId());
			result.setComments(comments);
			return result;
		}
	}
	
	/**
	 * Converts a stored comment into a chat message, with the file's show type choosing pic, voice
	 * or text. A null input gives an empty message without params.
	 */
	private GroupChatContent toChatContent(CustomerCommentsItemContent task)
	{
		GroupChatContent result = new GroupChatContent();
		if (task != null)
		{
			GroupChatContent.Params params = new GroupChatContent.Params();
			if(task.getFile() != null)
			{
				if(task.getFile().getShowType().equals("pic"))
				{
					params.setMsg_type("pic");
					params.setWidth(task.getFile().getWidth());
					params.setHeight(task.getFile().getHeight());
					params.setFile_url(task.getFile().getFile_url());
				}
				else if(task.getFile().getShowType().equals("voice"))
				{
					params.setMsg_type("voice");
					params.setFile_url(task.getFile().getFile_url());
					params.setLength(task.getFile().getLength());
					// Voice loaded from storage counts as already heard.
					result.setReaded(true);
				}
				else
				{
					params.setMsg_type("task_comment");
				}
			}
			else
			{
				params.setMsg_type("task_comment");
			}
			
			result.setFrom(task.getUser_id());
			result.setContent(task.getContent());
			result.setCreated(task.getCreated());
			result.setModified(task.getModified());
			// The mid is the creation time in milliseconds in the default time zone, so loaded
			// comments carry neither the -1 nor the -2 marker.
			result.setMid("" + new DateTime(task.getCreated()).getMilliseconds(TimeZone.getDefault()));
			result.setType(task.getType());
			result.setParams(params);
		}
		
		return result;
	}
	
	/**
	 * Inflates the panel and starts the voice controller with this class as its callback.
	 * chatItems is loaded before initChatViews attaches the adapter that reads it.
	 */
	private void initView(Activity parent) 
	{
		activity = parent;
		inflater = activity.getLayoutInflater();
		rootView = inflater.inflate(R.layout.dialog_task_chat, null);
		
		// Every touch on the dimmed area is consumed, so none reaches views behind the panel. A
		// release within the top 70 dp closes the panel.
		rootView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(event.getY() < GroupsHelper.dpToPx(70))
						hideChatPanel(true);
				}
				return true;
			}
			
		});
		
		voiceController = new VoiceMessageController(activity);
		voiceController.setListener(this);
		voiceController.bindViews(null, rootView);
		
		reloadChatItems();
		initChatViews(rootView);
	}
	
	/**
	 * True when the job, work record or daily log came from a group; showMessageMenu then passes
	 * the group id to the dialog.
	 */
	private boolean isGroupContext()
	{
		if (contentSource instanceof JobDetailContent)
		{
			return !((JobDetailContent)contentSource).getFrom_group_id().equals("");
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			return !((WorkRecordItemContent)contentSource).getGroup_id().equals("");
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			return !((UserLogDetailWrapper)contentSource).getGroup_id().equals("");
		}
		return false;
	}
	
	
	/**
	 * Turns the speaker off and rebinds only the stopped row. findKey gives null for a message
	 * that has no registered holder.
	 */
	@Override
	public void onPlaybackStopped(Object target) {

		GroupsHelper.setSpeakerOn(activity, false);
		GroupChatContent content = (GroupChatContent) target;
		content.setPlaying(false);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(content);
		if (holder != null)
		{
			chatAdapter.bindVoiceItem(holder, content);
		}
	}
	
	/**
	 * Builds a local outgoing message from the current user, with mid "-1" to mark it pending. For
	 * pictures, text is a local path whose image size is read now; for voice, text is the file
	 * path or URL, plus the duration; otherwise text is the comment itself.
	 */
	public GroupChatContent createChatMessage(String text, String duration, int type)
	{
		GroupChatContent otherPerson = new GroupChatContent();
		otherPerson.setFrom(currentUser.getId());
		otherPerson.setMid("-1");
		
		otherPerson.setTask_id(getOwnerId());
		
		GroupChatContent.Params param = new GroupChatContent.Params();
		if(type == TYPE_PICTURE)
		{
			int[] tempSize = GroupsHelper.getImageSize(text);
			param.setMsg_type("pic");
			param.setFake_file_path(text);
			param.setWidth("" + tempSize[0]);
			param.setHeight("" + tempSize[1]);
		}
		else if(type == TYPE_VOICE)
		{
			param.setMsg_type("voice");
			otherPerson.setReaded(true);
			param.setFile_url(text);
			param.setLength(duration);
		}
		else
		{
			param.setMsg_type("task_comment");
			otherPerson.setContent(text);
		}
		
		// created holds a fixed display string for "just now", not a timestamp.
		otherPerson.setCreated("刚刚");
		otherPerson.setParams(param);
		
		return otherPerson;
	}
	/**
	 * Handles the panel's activity results and returns true when it consumed one: 14 from
	 * launchCamera, 16 from openAlbum, and 88 carrying a chosen user. Jobs send pictures through
	 * the queued CommentSendTask path and other sources through sendPhotoComment.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == 14
				&& resultCode == Activity.RESULT_OK)
		{
			if(contentSource instanceof JobDetailContent)
			{
				// The camera wrote to pendingPhotoPath, and saveTempUpload gives the path to send.
				// A null or "" path sends nothing, but the result still counts as handled.
				String filepath = GroupsHelper.saveTempUpload(pendingPhotoPath);
				if(filepath != null && !filepath.equals(""))
					enqueueSend(filepath, "", TYPE_PICTURE, null);
			}
			else
			{
				String filepath = GroupsHelper.saveTempUpload(pendingPhotoPath);
				if(filepath != null && !filepath.equals(""))
					sendPhotoComment(filepath);
			}
			return true;
		}
		else if(requestCode == 16 && resultCode == Activity.RESULT_OK)
		{
			// The album returns its picks under key_photos, and they are sent one by one in list
			// order.
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) data.getExtras().getSerializable(
					"key_photos");
			if(contentSource instanceof JobDetailContent)
			{
				for(String path : list)
				{
					enqueueSend(path, "", TYPE_PICTURE, null);
				}
			}
			else
			{
				for(String path : list)
				{
					sendPhotoComment(path);
				}
			}
			return true;
		}else if (requestCode == 88 && resultCode == Activity.RESULT_OK)
		{
			GroupUser user = (GroupUser) data.getExtras().getParcelable(
					"INTENT_USER_INFO_KEY");
			if (user != null)
			{
				// The nickname and a space are appended. If the text ended with a typed "@", it
				// now reads "@nickname ", which is the pattern extractMentionIds looks for.
				String text = inputEdit.getText().toString() + user.getNickname() + " ";
				inputEdit.setText(text);
				atUsers.add(user);
				GroupsHelper.focusAndShowKeyboard(activity, inputEdit);
				inputEdit.setSelection(text.length());
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Resets the message to pending and redraws it, then resends from its uploaded URL if it has
	 * one, else from the local path. For jobs it joins sendQueue unless a task for this same
	 * message object is already there, and it starts only if the queue was empty.
	 */
	public void resendPhotoComment(final GroupChatContent chatContent)
	{
		chatContent.setMid("-1");
		refreshChatItem(chatContent);
		String path = chatContent.getParams().getFile_url();
		if(path == null || path.equals(""))
			path = chatContent.getParams().getFake_file_path();
		if(contentSource instanceof JobDetailContent)
		{
			
			for(CommentSendTask task : sendQueue)
			{
				if(task.chatContent == chatContent)
					return;
			}
			
			CommentSendTask task = new CommentSendTask(path, "", TYPE_PICTURE, chatContent);
			sendQueue.add(task);
			if(sendQueue.size() == 1)
				task.executeOnExecutor(NetTask.executor);
		}
		else
		{
			uploadPhotoThenSend(chatContent);
		}
	}
	
	/**
	 * Resets the message to pending and posts it again at once. Job resends do not go through
	 * sendQueue.
	 */
	public void resendTextComment(final GroupChatContent chatContent)
	{
		chatContent.setMid("-1");
		refreshChatItem(chatContent);
		if(contentSource instanceof JobDetailContent)
		{
			new CommentSendTask(chatContent.getContent(), "", TYPE_TEXT, chatContent)
			.executeOnExecutor(NetTask.executor);
		}
		else
		{
			new CommentUploadTask(chatContent.getContent(), "", TYPE_TEXT, chatContent, null)
			.executeOnExecutor(NetTask.executor);
		}
	}
	
	/**
	 * Voice controller callback: adds a local voice message for the file and length and returns
	 * it. Later callbacks cast their target object back to GroupChatContent.
	 */
	@Override
	public Object startUpload(String file, int length, int id) {
		GroupChatContent chat = createChatMessage(file, "" + length, TYPE_VOICE);

		addComment(chat, false);
		
		return chat;
	}
	
	/**
	 * Sends voice in two stages. While isHttpUrl rejects file_url, the controller uploads the
	 * file, and onUploadResult stores the URL and calls this method again. With a URL, jobs post
	 * through CommentSendTask and other sources go through uploadVoiceThenSend.
	 */
	public void resendVoiceComment(final GroupChatContent chatContent)
	{
		chatContent.setMid("-1");
		refreshChatItem(chatContent);
		if(!GroupsHelper.isHttpUrl(chatContent.getParams().getFile_url()))
		{
			voiceController.uploadFile(chatContent, chatContent.getParams().getFile_url());
		}
		else
		{
			if(contentSource instanceof JobDetailContent)
			{
				new CommentSendTask(chatContent.getParams().getFile_url(), chatContent.getParams().getLength(), TYPE_VOICE, chatContent)
				.executeOnExecutor(NetTask.executor);
			}
			else
			{
				uploadVoiceThenSend(chatContent);
			}
		}
	}
	
	/**
	 * Rebinds one row in place by its msg_type instead of redrawing the whole list. Messages with
	 * no holder registered through put are skipped.
	 */
	public void refreshChatItem(GroupChatContent target)
	{
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(target);
		if(holder != null)
		{
			if(target.getParams().getMsg_type().equals("task_comment"))
			{
				chatAdapter.bindTextItem(holder, target);
			}
			else if(target.getParams().getMsg_type().equals("pic"))
			{
				chatAdapter.bindPicItem(holder, target);
			}
			else if(target.getParams().getMsg_type().equals("voice"))
			{
				chatAdapter.bindVoiceItem(holder, target);
			}
		}
	}
	
	/**
	 * Switching records reloads chatItems from the new source and forces a scroll to the end.
	 */
	public void setContentSource(Object source)
	{
		contentSource = source;

		reloadChatItems();
		refreshChatList(true);
	}
	
	/**
	 * Does nothing without a source. With force it always jumps past the last message. Otherwise
	 * it jumps only when the footer is visible and the last child's bottom is less than 100 dp
	 * below the list's bottom edge, so a user reading older messages stays where they are.
	 */
	public void scrollToBottom(boolean force)
	{
		if (contentSource != null && chatItems != null)
		{
			if (force)
			{
				chatList.setSelection(chatItems.size() + 1);
			}
			else if (chatList.getLastVisiblePosition() > chatItems.size() - 1)
			{
				View lastChild = chatList.getChildAt(chatList.getLastVisiblePosition() - 
						chatList.getFirstVisiblePosition());
				//ensure the last item is visible
				if (lastChild != null && lastChild.getMeasuredHeight() + lastChild.getTop()
						- chatList.getHeight() < GroupsHelper.dpToPx(100))
				{
					chatList.setSelection(chatItems.size() + 1);
				}
			}
		}
	}
	
	/**
	 * Entry point for typed text. Jobs run a CommentSendTask with no message, and its onPreExecute
	 * creates and shows one; other sources use sendTextComment. The job task is not added to
	 * sendQueue.
	 */
	public void sendComment(String text)
	{
		if(contentSource instanceof JobDetailContent)
		{
			new CommentSendTask(text, "", TYPE_TEXT, null)
			.executeOnExecutor(NetTask.executor);
		}
		else
		{
			sendTextComment(text);
		}
	}
	
	/**
	 * When the panel is not attached, attaches it over the container, dims the background and
	 * slides the content up from below over 300 ms. The cancel text stays hidden until the panel
	 * is in place.
	 */
	public void showChatPanel(boolean animated)
	{
		if(rootView.getParent() == null)
		{
			cancelText.setVisibility(android.view.View.INVISIBLE);
			// MATCH_PARENT on both sides lets the panel cover the whole container, so its touch
			// listener receives every tap.
			container.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.bringChildToFront(rootView);
			// 0xCC000000 is black at alpha 204 of 255, about 80 percent, behind the content.
			rootView.setBackgroundColor(0xCC000000);
			
			scrollToBottom(true);
			if (animated)
			{
				// Starting one container height down puts the content just off screen before the
				// slide.
				ViewHelper.setTranslationY(contentRoot, container.getHeight());
				ViewPropertyAnimator.animate(contentRoot).setDuration(300).translationY(0).setListener(new AnimatorListener(){
					@Override
					public void onAnimationCancel(Animator animator) {
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						cancelText.setVisibility(android.view.View.VISIBLE);
						if (panelListener != null)
						{
							panelListener.onPanelShowStateChanged(false);
						}
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}

					@Override
					public void onAnimationStart(Animator animator) {
					}});
				
				if (panelListener != null)
				{
					panelListener.onPanelShowStateChanged(true);
				}
			}
			else
			{
				cancelText.setVisibility(android.view.View.VISIBLE);
				if (panelListener != null)
				{
					panelListener.onPanelShowStateChanged(false);
				}
			}
		}
	}
		
	/**
	 * Switches audio to the speaker and marks the message playing and read. sendPercent -3 clears
	 * the -2 fetching marker, so when playback ends the row returns to idle rather than to the
	 * spinner.
	 */
	@Override
	public void onPlaybackStarted(Object target) {

		GroupsHelper.setSpeakerOn(activity, true);
		GroupsHelper.prepareVoicePlayback(activity);
		GroupChatContent content = (GroupChatContent) target;
		content.setPlaying(true);
		content.setReaded(true);
		content.setSendPercent(-3);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(content);
		if (holder != null)
		{
			chatAdapter.bindVoiceItem(holder, content);
		}
	}
	
	/**
	 * Offers camera, album and cancel. The choice is matched by its label text, so each label here
	 * must stay identical to the one in its check.
	 */
	public void showAttachmentDialog()
	{
		final ArrayList<String> items = new ArrayList<String>();
		items.add("相机");
		items.add("从相册选择");
		items.add("取消");

		final CharSequence[] item = items.toArray(new CharSequence[items.size()]);

		DialogHelper.createTitledDialog(activity,"").setItems(item,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (item[which].equals("相机")) {

							launchCamera();

						} else if (item[which].equals("从相册选择")) {
							openAlbum();
						} 
						else if (item[which].equals("附件"))
						{
							if(GroupsHelper.showProfessionalUpgradeDialog(activity, ""))
								ActivityLauncher.openFileChooser(activity);
						}
					}
				}).setTitle("请选择").create().show();
	}
	
	/**
	 * Only failed messages get this menu. Resend dispatches by msg_type. Delete removes the
	 * message from chatItems only; the send tasks did not add a failed message to the source's
	 * list.
	 */
	public void showFailedMessageMenu(final GroupChatContent chatContent)
	{
		if (!chatContent.getMid().equals("" + SEND_FAILED_STATE))
			return;
		final ArrayList<String> items = new ArrayList<String>();
		items.add("重新发送");
		items.add("删除");

		final CharSequence[] item = items.toArray(new CharSequence[items.size()]);

		DialogHelper.createTitledDialog(activity,"").setItems(item,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (item[which].equals("重新发送")) 
						{
							if (chatContent.getParams().getMsg_type().equals("pic"))
							{
								resendPhotoComment(chatContent);
							}
							else if (chatContent.getParams().getMsg_type().equals("voice"))
							{
								resendVoiceComment(chatContent);
							}
							else if (chatContent.getParams().getMsg_type().equals("task_comment"))
							{
								resendTextComment(chatContent);
							}
						} 
						else if (item[which].equals("删除"))
						{
							chatItems.remove(chatContent);
							refreshChatList(false);
						}
					}
				}).setTitle("请选择").create().show();
	}
	
	@Override
	public void onFailure(Object target) {
		GroupChatContent content = (GroupChatContent) target;
		if(content.getMid().equals("" + SEND_FAILED_STATE))
		{
			content.setMid("-1");
			ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(content);
			if (holder != null)
			{
				chatAdapter.bindVoiceItem(holder, content);
			}
		}
	}
	
	/**
	 * Names the output file after the current time in milliseconds inside the image directory, and
	 * starts the camera with request code 14, which handleActivityResult reads back.
	 */
	public void launchCamera()
	{
		pendingPhotoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(pendingPhotoPath)));

		activity.startActivityForResult(intent,
				14);
	}

	/**
	 * After the controller uploads a recording, the local file is renamed to the voice cache path
	 * for the returned URL. The message takes that URL and is resent, now through the URL branch
	 * of resendVoiceComment.
	 */
	@Override
	public void onUploadResult(Object target, UploadFileResultContent result, String path)
	{
		GroupChatContent content = (GroupChatContent) target;
		GroupsHelper.renameFile(path, GroupsHelper.getVoiceCachePath(result.getData().getUrl()));
		content.getParams().setFile_url(result.getData().getUrl());
		resendVoiceComment(content);
	}

	@Override
	public void finalize()
	{
		imageLoadListener.finalize();
	}

	@Override
	public void onProgress(Object target, int progress) {
		
	}

	@Override
	public void onRecordingStopped(Object target) {
		
	}

	@Override
	public void onDownloadStarted(Object target) {

		GroupChatContent content = (GroupChatContent) target;
		content.setSendPercent(SEND_FAILED_STATE);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(content);
		if (holder != null)
		{
			chatAdapter.bindVoiceItem(holder, content);
		}
	}

	@Override
	public void onSuccess(Object target) {
		GroupChatContent content = (GroupChatContent) target;
		content.setMid("" + SEND_FAILED_STATE);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(content);
		if (holder != null)
		{
			chatAdapter.bindVoiceItem(holder, content);
		}
	}

	/**
	 * SEND_CANCELLED differs from -2, so the row returns to the idle icon and can be tapped again.
	 */
	@Override
	public void onPlaybackFailed(Object target) {

		GroupChatContent content = (GroupChatContent) target;
		content.setSendPercent(SEND_CANCELLED);
		ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder) chatAdapter.findKey(content);
		if (holder != null)
		{
			chatAdapter.bindVoiceItem(holder, content);
		}
	}

	@Override
	public void onError(Object target) {

	}

	/**
	 * Redraws all rows, then scrolls; computed is passed as the force flag of scrollToBottom.
	 */
	private void refreshChatList(boolean computed) 
	{
		if (chatAdapter != null)
		{
			chatAdapter.notifyDataSetChanged();
		}
		scrollToBottom(computed);
	}

	/**
	 * Opens the operation dialog for a sent message, with the group id and the group flag only
	 * when the source came from a group. The project id is set only for jobs.
	 */
	private void showMessageMenu(final GroupChatContent chatContent)
	{
		String projectId = getProjectId();
		if(isGroupContext())
		{
			new DiscussOperateDialog(activity, chatContent, getGroupId(), projectId, "from_group_id").show();
		}
		else
		{
			new DiscussOperateDialog(activity, chatContent, "", projectId, "").show();
		}
	}
	
	/**
	 * Group id for the sources that can come from a group, and "" for every other source.
	 */
	private String getGroupId()
	{
		if (contentSource instanceof JobDetailContent)
		{
			return ((JobDetailContent)contentSource).getFrom_group_id();
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			return ((WorkRecordItemContent)contentSource).getGroup_id();
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			return ((UserLogDetailWrapper)contentSource).getGroup_id();
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * msg_type used by this Excel app's table comments. It is "" when the source is not such a
	 * module or the app is not a table app; addComment compares against it.
	 */
	private String getTableCommentType()
	{
		if(contentSource instanceof ExcelAppModuleContent)
		{
			ExcelAppModuleContent content = (ExcelAppModuleContent) contentSource;
			ApplicationConfigItem item = AppSettingsStore.findTableAppById(content.getApp_id());
			if(item != null)
				return item.getTableAppCommentType();
		}
		return "";
	}
	
	private String getIflowCommentType()
	{
		if(contentSource instanceof ExcelAppModuleContent)
		{
			ExcelAppModuleContent content = (ExcelAppModuleContent) contentSource;
			ApplicationConfigItem item = AppSettingsStore.findIflowAppById(content.getApp_id());
			if(item != null)
				return item.getIflowAppCommentType();
		}
		return "";
	}

	private String getProjectId()
	{
		if (contentSource instanceof JobDetailContent)
		{
			return ((JobDetailContent)contentSource).getProject_id();
		}
		else
		{
			return "";
		}
	}
	
	private ArrayList<String> extractMentionIds(String content) {
		HashMap<String, GroupUser> map = new HashMap<String, GroupUser>();
		for (GroupUser user : atUsers) {
			if (content.contains("@" + user.getNickname() + " ")) {
				map.put(user.getUser_id(), user);
			}
		}

		return new ArrayList<String>(map.keySet());
	}

	/**
	 * Runs when the panel hides. It reports the record as read with its target key and module
	 * name, and on a good response clears the notice stored under the same key. With no user or no
	 * source the call is skipped, and result stays null.
	 */
	public class ChatSyncTask extends AsyncTask<Void, Void, Void>
	{
		private BaseContent result = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile current = UserSession.getCurrentUser();
			
			if (current != null && contentSource != null)
			{
				result = GroupApi.readUsersExtHomeFeeds(current.getId(), current.getToken(), 
						getTargetKey(), "", getModuleName());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			if (GroupsHelper.checkResponse(result, null, false))
			{
				GroupDataService.getInstance().clearNotice(getTargetKey());
			}
		}
	}

	/**
	 * Posts focus and keyboard display through focusInputHandler rather than running them at once.
	 */
	private void requestInputFocus() {

		focusInputHandler.sendEmptyMessage(0);
	}

	/**
	 * Voice mode shows the hold-to-talk bar and the picture button and hides the keyboard. Text
	 * mode shows the send button only when there is text; it then also shows the keyboard, while
	 * an empty field is only focused.
	 */
	private void switchInputMode(boolean voiceMode) {

		if (voiceMode) {

			voiceRoot.setVisibility(android.view.View.VISIBLE);
			textRoot.setVisibility(android.view.View.GONE);
			sendButton.setVisibility(android.view.View.GONE);
			picButton.setVisibility(android.view.View.VISIBLE);
			GroupsHelper.hideKeyboard(activity, inputEdit);
		} else {
			voiceRoot.setVisibility(android.view.View.GONE);
			textRoot.setVisibility(android.view.View.VISIBLE);

			if (!inputEdit.getText().toString().equals("")) {
				sendButton.setVisibility(android.view.View.VISIBLE);
				picButton.setVisibility(android.view.View.GONE);

				requestInputFocus();
			} else {
				sendButton.setVisibility(android.view.View.GONE);
				picButton.setVisibility(android.view.View.VISIBLE);
				focusOnlyHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Wires the text and voice input views. It ends in text mode with the buttons set for the
	 * current text.
	 */
	public void initInputViews(View view)
	{
		// initialize voice and text input views
		voiceRoot = (LinearLayout) view.findViewById(R.id.groups_chat_bottom_voice_root);
		textRoot = (LinearLayout) view.findViewById(R.id.groups_chat_bottom_text_root);
		textModeButton = (RelativeLayout) view.findViewById(R.id.groups_chat_text_mode_btn);
		textModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switchInputMode(false);
			}
		});
		voiceModeButton = (RelativeLayout) view.findViewById(R.id.groups_chat_voice_mode_btn);
		voiceModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switchInputMode(true);
			}
		});
		
		voiceButton = (RelativeLayout) view.findViewById(R.id.groups_chat_voice_btn);
		
		// Press starts recording and release finishes or cancels it. Moving more than 200 px above
		// the button's top edge sets cancel-on-release, and moving back re-arms sending;
		// voiceCancelled records the current state, so each switch calls the controller only once.
		// Returning true keeps the whole gesture on this view.
		voiceButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					voiceController.startRecording(0);
					voiceStateText.setText("松开发送");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_p);
					voiceCancelled = false;
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(voiceCancelled)
						voiceController.cancelRecording();
					else
						voiceController.finishRecording();

					voiceStateText.setText("按住说话");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_n);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
					if(event.getY() < -200 && !voiceCancelled)
					{
						voiceCancelled = true;
						voiceController.showReleaseToCancel();
					}
					else if(event.getY() >= -200 && voiceCancelled)
					{
						voiceCancelled = false;
						voiceController.showSlideToCancel();
					}
					
					System.out.println("mVoiceComment X=" + event.getX() + "  Y=" + event.getY());
				}
				return true;
			}
		});
		voiceStateText = (TextView) view.findViewById(R.id.groups_chat_voice_state);

		inputEdit = (EditText) view.findViewById(R.id.groups_chat_edittext);
		inputEdit.setHintTextColor(0xFFB7B7B7);
		inputEdit.setHint("请输入...");
		// Enter from the keyboard (IME_NULL) sends the trimmed text and ignores blank text. Every
		// editor action is consumed.
		inputEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL) {

					String content = inputEdit.getText().toString().trim();
					if (content != null && !content.equals("")) {

						inputEdit.setText("");
						sendComment(content);
					}
				}
				return true;
			}
		});
		
		// Typing a lone "@" opens the mention picker after 100 ms. A paste that contains more than
		// the "@" does not, because the whole inserted text must equal "@". After every change the
		// send and picture buttons swap based on whether the field is empty.
		inputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count != 0)
				{
					String added = s.subSequence(start, start + count).toString();
					if (added.equals("@"))
					{
						inputEdit.postDelayed(new Runnable(){

							@Override
							public void run() {
								showMentionPicker();
							}}, 100);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}
		});

		picButton = (RelativeLayout) view.findViewById(R.id.groups_chat_pic_btn);
		picButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttachmentDialog();
			}
		});
		sendButton = (RelativeLayout) view.findViewById(R.id.groups_chat_send_btn);
		// Sends the text as typed, without the trim that the editor action applies; only an empty
		// field is ignored.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = inputEdit.getText().toString();
				if (content != null && !content.equals("")) {
					inputEdit.setText("");
					sendComment(content);
				}
			}
		});

		switchInputMode(false);
		updateSendButton();
	}
	
	/**
	 * Shows the send button when there is any text and the picture button otherwise. INVISIBLE
	 * keeps each button's space in the layout, unlike the GONE used in switchInputMode.
	 */
	private void updateSendButton() {

		if (inputEdit.getText().toString().length() > 0) {
			sendButton.setVisibility(View.VISIBLE);
			picButton.setVisibility(View.INVISIBLE);
		} else {
			sendButton.setVisibility(View.INVISIBLE);
			picButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the photo picker with request code 16, which handleActivityResult reads.
	 */
	public void openAlbum()
	{
		ActivityLauncher.openPhotoSelector(activity,
				false, 16);
	}
	
	/**
	 * Reverse of showChatPanel: it clears the dim, hides the keyboard and slides the content down.
	 * The view is removed only when the animation ends, so the slide stays visible. Each hide of
	 * an attached panel also syncs the read state.
	 */
	public void hideChatPanel(boolean animated)
	{
		if(rootView.getParent() != null)
		{
			cancelText.setVisibility(android.view.View.INVISIBLE);
			rootView.setBackgroundColor(0x00000000);
			GroupsHelper.hideKeyboard(activity, inputEdit);
			if (animated)
			{
				// A translation of the container height moves the content fully below the panel's
				// bottom edge.
				ViewPropertyAnimator.animate(contentRoot).setDuration(300).translationY(container.getHeight())
				.setListener(new AnimatorListener(){
					@Override
					public void onAnimationCancel(Animator animator) {
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						container.removeView(rootView);
						if (panelListener != null)
						{
							panelListener.onPanelHideStateChanged(false);
						}
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}

					@Override
					public void onAnimationStart(Animator animator) {
					}});
				
				if (panelListener != null)
				{
					panelListener.onPanelHideStateChanged(true);
				}
			}
			else
			{	
				container.removeView(rootView);
				if (panelListener != null)
				{
					panelListener.onPanelHideStateChanged(false);
				}
			}
			
			//同步读取状态
			ChatSyncTask chatSyncTask = new ChatSyncTask();
			// Runs on NetTask.executor like the send tasks.
			chatSyncTask.executeOnExecutor(NetTask.executor);
		}
	}
	
	/**
	 * Sends one comment for a job source. It can upload a local picture itself, showing progress
	 * on the row, and then posts through addTaskCommentWithMentions. When it finishes, it updates
	 * the message and starts the next unstarted task in sendQueue.
	 */
	public class CommentSendTask extends AsyncTask<Void, Void, Void>
	{
		private BaseContent result = null;
		private UploadFileResultContent uploadResult = null;
		private String content = "";
		private String extra;
		private int type;
		private GroupChatContent chatContent;
		/**
		 * Set in onPreExecute, so the previous task's onPostExecute skips tasks that are already
		 * running.
		 */
		private boolean started = false;

		/**
		 * Receives upload progress from GroupApi.uploadFile. A value of 0 or more is a percentage;
		 * -9527 sets percent 0 and marks the message failed. The row is then rebound with
		 * bindPicItem if it has a holder.
		 */
		private Handler progressHandler = new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg) 
			{
				super.handleMessage(msg);
				
				ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder)chatAdapter.findKey(chatContent);
				
				if (msg.what >= 0)
				{
					chatContent.setSendPercent(msg.what);
				}
				else if (msg.what == -9527)
				{
					chatContent.setSendPercent(0);
					chatContent.setMid("" + SEND_FAILED_STATE);
				}
				
				if (holder != null)
				{
					chatAdapter.bindPicItem(holder, chatContent);
				}
			};
		};
		
		/**
		 * chatContent may be null; onPreExecute then creates the message from content and type and
		 * shows it.
		 */
		CommentSendTask(String content, String extra, int type, GroupChatContent chatContent)
		{
			super();
			this.content = content;
			this.extra = extra;	
			this.type = type;
			this.chatContent = chatContent;
		}
		
		/**
		 * With no logged-in user no call is made; result stays null, and onPostExecute marks the
		 * message failed.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile current = UserSession.getCurrentUser();
			
			if (current != null)
			{
				if(type == TYPE_PICTURE)
				{
					// A local picture is uploaded first. On success the local file is renamed to
					// the truncated cache path of the URL, and the message takes the server's URL,
					// width and height before the comment is posted. A failed upload leaves result
					// null.
					if(!GroupsHelper.isHttpUrl(content))
					{
						uploadResult = GroupApi.uploadFile("pic", content, progressHandler);
						if(GroupsHelper.checkResponse(uploadResult, activity, false))
						{
							GroupsHelper.renameFile(chatContent.getParams().getFake_file_path(), 
										GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl()));
						
							chatContent.getParams().setFile_url(uploadResult.getData().getUrl());
							chatContent.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
							chatContent.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
							result = GroupApi.addTaskCommentWithMentions(current.getId(), current.getToken(), "", 
									getOwnerId(), "pic", chatContent.getParams().getWidth(), 
									chatContent.getParams().getHeight(), "", uploadResult.getData().getUrl(), 
									null);
						}
					}
					else
					{
						result = GroupApi.addTaskCommentWithMentions(current.getId(), current.getToken(), "", 
								getOwnerId(), "pic", chatContent.getParams().getWidth(), 
								chatContent.getParams().getHeight(), "", content, null);
					}
				}
				else if(type == TYPE_VOICE)
				{
					// Voice posts carry the duration in extra and the file URL in content.
					result = GroupApi.addTaskCommentWithMentions(current.getId(), current.getToken(), "", 
							getOwnerId(), "voice", "", "", extra, 
							content, null);
				}
				else
				{
					// Text posts include the ids of users mentioned as "@nickname ".
					ArrayList<String> mentionIds = extractMentionIds(content);
					result = GroupApi.addTaskCommentWithMentions(current.getId(), current.getToken(), content, getOwnerId(), 
							"task_comment", "", "", "", "", mentionIds);
				}
			}
			return null;
		}
		
		/**
		 * On success the mid becomes the current time and the message joins the job's feed list;
		 * otherwise the message is marked failed. In both cases the task leaves sendQueue and the
		 * first entry that has not started is run, so queued pictures go one at a time.
		 */
		@Override
		protected void onPostExecute(Void v)
		{
			if (GroupsHelper.checkResponse(result, activity, false))
			{
				chatContent.setMid("" + System.currentTimeMillis());
				((ArrayList<GroupChatContent>)getCommentList()).add(chatContent);
				chatAdapter.notifyDataSetChanged();
			}
			else
			{
				chatContent.setMid("" + SEND_FAILED_STATE);
				chatAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(v);
			
			sendQueue.remove(this);
			if(!sendQueue.isEmpty())
			{
				for(CommentSendTask task : sendQueue)
				{
					if(task.started == false)
					{
						task.executeOnExecutor(NetTask.executor);
						break;
					}
				}
			}
		}
		
		/**
		 * Runs on the main thread before the request, so a message created here is added to the
		 * adapter's list from the main thread.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			started = true;
			if(chatContent == null)
			{
				chatContent = createChatMessage(content, "", type);
				addComment(chatContent, false);
			}
		}
	}
	
	/**
	 * Posts one comment for a source that is not a job, after any file has been uploaded. content
	 * is the text, or the uploaded file id for pictures and voice. The branch for the source picks
	 * the server call and which of its content arguments receives the value.
	 */
	public class CommentUploadTask extends AsyncTask<Void, Void, Void>
	{
		private BaseContent result = null;
		private UploadFileResultContent uploadResult = null;
		private String content = "";
		private String extra;
		private int type;
		private GroupChatContent chatContent;
		private FileItemContent fileItem;

		private Handler progressHandler = new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg) 
			{
				super.handleMessage(msg);
				
				ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder)chatAdapter.findKey(chatContent);
				
				if (msg.what >= 0)
				{
					chatContent.setSendPercent(msg.what);
				}
				else if (msg.what == -9527)
				{
					chatContent.setSendPercent(0);
					chatContent.setMid("" + SEND_FAILED_STATE);
				}
				
				if (holder != null)
				{
					chatAdapter.bindPicItem(holder, chatContent);
				}
			};
		};
		
		CommentUploadTask(String content, String extra, int type, GroupChatContent chatContent, FileItemContent fileItem)
		{
			super();
			this.content = content;
			this.extra = extra;	
			this.type = type;
			this.chatContent = chatContent;
			this.fileItem = fileItem;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			UserProfile current = UserSession.getCurrentUser();
			
			if (current != null)
			{
				// The argument order differs from call to call. Customers put text in the fifth
				// argument and a file id in the sixth; work records, sale chances and sale targets
				// put a file id fifth and text sixth; daily logs put a file id after the date and
				// text last.
				if (contentSource instanceof CustomerItemContent)
				{
					AnalyticsEvents.onEvent(activity, "SEND_CUSTOMER_COMMENT");
					if (type == TYPE_PICTURE)
					{
						result = GroupApi.addCustomerComment(current.getId(), 
									current.getToken(), current.getCom_info().getId(), 
									getOwnerId(), "", content);
					}
					else if (type == TYPE_VOICE)
					{
						result = GroupApi.addCustomerComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), "", content);
					}
					else
					{
						result = GroupApi.addCustomerComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "");
					}
				}
				else if (contentSource instanceof WorkRecordItemContent)
				{
					AnalyticsEvents.onEvent(activity, "SEND_WORK_RECORD_COMMENT");
					if (type == TYPE_PICTURE)
					{
						result = GroupApi.addWorkRecordComment(current.getId(), 
									current.getToken(), current.getCom_info().getId(), 
									getOwnerId(), content, "");
					}
					else if (type == TYPE_VOICE)
					{
						result = GroupApi.addWorkRecordComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "");
					}
					else
					{
						result = GroupApi.addWorkRecordComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), "", content);
					}
				}
				else if(contentSource instanceof UserLogDetailWrapper)
				{
					AnalyticsEvents.onEvent(activity, "SEND_DAILY_LOG_COMMENT");
					String userId = ((UserLogDetailWrapper)contentSource).getUser_id();
					String groupId = ((UserLogDetailWrapper)contentSource).getGroup_id();
					String date = ((UserLogDetailWrapper)contentSource).getDate();
					if (type == TYPE_PICTURE)
					{
						result = GroupApi.addDailylogComment(current.getId(), 
									current.getToken(), userId, groupId, 
									date, content, "");
					}
					else if (type == TYPE_VOICE)
					{
						result = GroupApi.addDailylogComment(current.getId(), 
								current.getToken(), userId, groupId, 
								date, content, "");
					}
					else
					{
						result = GroupApi.addDailylogComment(current.getId(), 
								current.getToken(), userId, groupId, 
								date, "", content);
					}
				}
				else if(contentSource instanceof SalesOpportunityContent)
				{
					AnalyticsEvents.onEvent(activity, "SEND_SALE_CHANCE_COMMENT");
					if (type == TYPE_PICTURE)
					{
						result = GroupApi.createSaleChanceComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "");
					}
					else if (type == TYPE_VOICE)
					{
						result = GroupApi.createSaleChanceComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "");
					}
					else
					{
						result = GroupApi.createSaleChanceComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), "", content);
					}
				}
				else if(contentSource instanceof SaleTargetContent)
				{
					AnalyticsEvents.onEvent(activity, "SEND_SALE_TARGET_COMMENT");
					if (type == TYPE_PICTURE)
					{
						result = GroupApi.createSalesTargetComment(current.getId(), 
									current.getToken(), current.getCom_info().getId(), 
									getOwnerId(), content, "");
					}
					else if (type == TYPE_VOICE)
					{
						result = GroupApi.createSalesTargetComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "");
					}
					else
					{
						result = GroupApi.createSalesTargetComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), "", content);
					}
				}
				else if(contentSource instanceof ProjectItemContent)
				{
					if(type == TYPE_PICTURE)
					{
						result = GroupApi.createComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "", null);
					}
					else if(type == TYPE_VOICE)
					{
						result = GroupApi.createComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), content, "", null);
					}
					else
					{
						ArrayList<String> mentionIds = extractMentionIds(content);
						result = GroupApi.createComment(current.getId(), 
								current.getToken(), current.getCom_info().getId(), 
								getOwnerId(), "", content, mentionIds);
					}
				}
				else if(contentSource instanceof ExcelAppModuleContent)
				{
					// An Excel app module posts as a table comment when the app is a table app and
					// as an iflow comment when it is an iflow app. If both lookups succeed, both
					// calls run and result keeps the iflow response.
					ExcelAppModuleContent module = (ExcelAppModuleContent) contentSource;
					ApplicationConfigItem tableitem = AppSettingsStore.findTableAppById(module.getApp_id());
					if(tableitem != null)
					{
						if(type == TYPE_PICTURE)
						{
							result = GroupApi.createTableAppComment(current.getId(), 
									current.getToken(), 
									getOwnerId(), content, "");
						}
						else if(type == TYPE_VOICE)
						{
							result = GroupApi.createTableAppComment(current.getId(), 
									current.getToken(), 
									getOwnerId(), content, "");
						}
						else
						{
							result = GroupApi.createTableAppComment(current.getId(), 
									current.getToken(), 
									getOwnerId(), "", content);
						}
					}
					ApplicationConfigItem iFlowItem = AppSettingsStore.findIflowAppById(module.getApp_id());
					if(iFlowItem != null)
					{
						if(type == TYPE_PICTURE)
						{
							result = GroupApi.createIflowComment(
									getOwnerId(), "", content);
						}
						else if(type == TYPE_VOICE)
						{
							result = GroupApi.createIflowComment(
									getOwnerId(), "", content);
						}
						else
						{
							result = GroupApi.createIflowComment(
									getOwnerId(), content, "");
						}
					}
				}
				else if(contentSource instanceof ApplicationWrapper)
				{
					if(type == TYPE_PICTURE)
					{
						result = GroupApi.addFlowComment(
								getOwnerId(), content, "");
					}
					else if(type == TYPE_VOICE)
					{
						result = GroupApi.addFlowComment(
								getOwnerId(), content, "");
					}
					else
					{
						result = GroupApi.addFlowComment(getOwnerId(), "", content);
					}
				}
				else if(contentSource instanceof CommonCommentListContent)
				{
					// Hybrid comments put text in the second argument and a file id in the third,
					// followed by the module name.
					if(type == TYPE_PICTURE)
					{
						result = GroupApi.createHybridComment(getOwnerId(), "", content, getModuleName());
					}
					else if(type == TYPE_VOICE)
					{
						result = GroupApi.createHybridComment(getOwnerId(), "", content, getModuleName());
					}
					else
					{
						result = GroupApi.createHybridComment(getOwnerId(), content, "", getModuleName());
					}
				}
				else if(contentSource instanceof FlowCommentListContent)
				{
					if(type == TYPE_PICTURE)
					{
						result = GroupApi.createIflowComment(getOwnerId(), "", content);
					}
					else if(type == TYPE_VOICE)
					{
						result = GroupApi.createIflowComment(getOwnerId(), "", content);
					}
					else
					{
						result = GroupApi.createIflowComment(getOwnerId(), content, "");
					}
				}
				else if(contentSource instanceof WorkPlanContent)
				{
					if(type == TYPE_PICTURE)
					{
						result = GroupApi.createWorkplanComment(getOwnerId(), "", content, "");
					}
					else if(type == TYPE_VOICE)
					{
						result = GroupApi.createWorkplanComment(getOwnerId(), "", content, "");
					}
					else
					{
						result = GroupApi.createWorkplanComment(getOwnerId(), content, "", "");
					}
				}
			}
			return null;
		}
		
		/**
		 * On success the message is converted to the stored form, given the uploaded file item if
		 * there is one, and appended to the source's list, which also becomes comments. The mid
		 * becomes the current time, so the row leaves its pending state; otherwise the message is
		 * marked failed.
		 */
		@Override
		protected void onPostExecute(Void v)
		{
			if (GroupsHelper.checkResponse(result, activity, false) && chatContent != null)
			{
				// getCommentList creates the list when it is null, so a record with no comments
				// yet still gets one.
				comments = (ArrayList<CustomerCommentsItemContent>) getCommentList();
				CustomerCommentsItemContent tempResult = toCustomerComment(chatContent);
				if(fileItem != null)
					tempResult.setFile(fileItem);
				comments.add(tempResult);
				chatContent.setMid("" + System.currentTimeMillis());
				chatAdapter.notifyDataSetChanged();
			}
			else
			{
				chatContent.setMid("" + SEND_FAILED_STATE);
				chatAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(v);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}
	
	/**
	 * Converts a chat message into the stored comment form: type "1" with a file for pictures, "2"
	 * with a file and length for voice, and "" for text. created is stamped with the current local
	 * time rather than copied from the message.
	 */
	public static CustomerCommentsItemContent toCustomerComment(GroupChatContent comment)
	{
		CustomerCommentsItemContent result = new CustomerCommentsItemContent();
		if (comment != null)
		{
			result.setUser_id(comment.getFrom());
			result.setContent(comment.getContent());
			result.setCreated(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
			result.setModified(comment.getModified());
			if(comment.getParams().getMsg_type().equals("pic"))
			{
				result.setType("1");
				FileItemContent file = new FileItemContent();
				file.setFile_url(comment.getParams().getFile_url());
				file.setWidth(comment.getParams().getWidth());
				file.setHeight(comment.getParams().getHeight());
				file.setType("1");
				result.setFile(file);
			}
			else if(comment.getParams().getMsg_type().equals("voice"))
			{
				result.setType("2");
				FileItemContent file = new FileItemContent();
				file.setFile_url(comment.getParams().getFile_url());
				file.setLength(comment.getParams().getLength());
				file.setType("2");
				result.setFile(file);
			}
			else
			{
				result.setType("");
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds chatItems from the source. Job feeds are added as they are, and other sources'
	 * stored comments are converted one by one with toChatContent. A source not listed, or a null
	 * list, leaves chatItems empty; local messages that are still sending are dropped by the
	 * clear.
	 */
	public void reloadChatItems()
	{
		chatItems.clear();

		if (contentSource instanceof JobDetailContent)
		{
			if (((JobDetailContent)contentSource).getFeeds() != null)
				chatItems.addAll(((JobDetailContent)contentSource).getFeeds());
		}
		else if (contentSource instanceof CustomerItemContent)
		{
			if (((CustomerItemContent)contentSource).getComments() != null)
			{
				for (int i = 0; i < ((CustomerItemContent)contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((CustomerItemContent)contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if (contentSource instanceof WorkRecordItemContent)
		{
			if (((WorkRecordItemContent)contentSource).getComments() != null)
			{
				for (int i = 0; i < ((WorkRecordItemContent)contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((WorkRecordItemContent)contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if (contentSource instanceof UserLogDetailWrapper)
		{
			if (((UserLogDetailWrapper)contentSource).getComments() != null)
			{
				for (int i = 0; i < ((UserLogDetailWrapper)contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((UserLogDetailWrapper)contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof SalesOpportunityContent)
		{
			if(((SalesOpportunityContent)contentSource).getComments() != null)
			{
				for(int i = 0; i < ((SalesOpportunityContent)contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((SalesOpportunityContent)contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof SaleTargetContent)
		{
			if(((SaleTargetContent)contentSource).getComments() != null)
			{
				for(int i = 0; i < ((SaleTargetContent)contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((SaleTargetContent)contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof ProjectItemContent)
		{
			if(((ProjectItemContent) contentSource).getComments() != null)
			{
				for(int i = 0; i < ((ProjectItemContent) contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((ProjectItemContent) contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof ExcelAppModuleContent)
		{
			if(((ExcelAppModuleContent) contentSource).getComments() != null)
			{
				for(int i = 0; i < ((ExcelAppModuleContent) contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((ExcelAppModuleContent) contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof ApplicationWrapper)
		{
			if(((ApplicationWrapper) contentSource).getComments() != null)
			{
				for(int i = 0; i < ((ApplicationWrapper) contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((ApplicationWrapper) contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof FlowCommentListContent)
		{
			if(((FlowCommentListContent) contentSource).getComments() != null)
			{
				for(int i = 0; i < ((FlowCommentListContent) contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((FlowCommentListContent) contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
		else if(contentSource instanceof WorkPlanContent)
		{
			if(((WorkPlanContent) contentSource).getComments() != null)
			{
				for(int i = 0; i < ((WorkPlanContent) contentSource).getComments().size(); i++)
				{
					CustomerCommentsItemContent ct = ((WorkPlanContent) contentSource).getComments().get(i);
					chatItems.add(toChatContent(ct));
				}
			}
		}
	}
	
	/**
	 * Job picture send: shows a new message built from path and type, queues a CommentSendTask for
	 * it, and starts the task only when the queue was empty.
	 */
	public void enqueueSend(String path, String extra, int type, GroupChatContent chatContent)
	{
		GroupChatContent content = createChatMessage(path, "", type);
		addComment(content, false);
		CommentSendTask task = new CommentSendTask(path, extra, type, content);
		sendQueue.add(task);
		if(sendQueue.size() == 1)
			task.executeOnExecutor(NetTask.executor);
	}
	
	/**
	 * Accepts a pushed comment only when the segment that GroupsHelper.getSegmentFromName takes
	 * from its identify_id equals this record's owner id. It is then shown and stored through
	 * addComment with sync; other objects and other records give false.
	 */
	public boolean onCommentReceived(Object object)
	{
		if(object instanceof GroupChatContent)
		{
			GroupChatContent tempComment = (GroupChatContent) object;
			if(tempComment != null &&
				contentSource != null && 
				getOwnerId().equals(GroupsHelper.getSegmentFromName(tempComment.getParams().getIdentify_id())))
			{
				return addComment(tempComment, true);
			}
		}
		return false;
	}

}
