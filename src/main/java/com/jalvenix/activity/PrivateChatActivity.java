/*
 * Runs a one-to-one private chat whose messages are destroyed once read. onCreate takes the chat
 * id from the intent, builds the views, clears this chat's cached messages and fetches them with
 * CustomerIdQueryTask; the results are stored in GroupDataService and read back by reloadMessages
 * into the messages list that ChatAdapter draws. Three self-rescheduling Handlers share the paused
 * flag: readCheckHandler confirms that peer texts have been seen, removeHandler deletes confirmed
 * messages after a delay, and netCheckHandler mirrors the socket state in the input bar.
 * onCurrentUserChanged starts these loops and onPause stops them. Pictures are uploaded one at a
 * time through a queue of UploadTask, while voice recording, upload and playback report back
 * through the AttachmentHost callbacks.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentController;
import com.jalvenix.base.AttachmentHost;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChatListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.HistoryChatListContentEx;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreHeader;
import com.jalvenix.custom.ScanImageDialog;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.task.CustomerIdQueryTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.StringListNetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Each AttachmentHost callback below casts its record to GroupChatContent, so every record handed
 * to AttachmentController (from startUpload, playRemote or uploadFile) must be of that type.
 */
public class PrivateChatActivity extends GroupsBaseActivity implements AttachmentHost {
    public static String ACTION_NOTIFY_SSL_CHAT = "action.notify.sslChat";

    /**
     * This padding is set again after every setBackgroundResource call on a bubble, because
     * changing a view's background can replace its padding with the drawable's own padding.
     */
    private static final int BUBBLE_PADDING_PX = ResponseUtils.dpToPx(10.0f); // ~10dp scaled
    /**
     * The age is measured from the removeTime stamped by addToRemoveList, and removeHandler
     * applies it only to messages the peer sent.
     */
    private static final int REMOVE_DELAY_OTHER_MS = 9 * 1000;            // self: 1s, other: 9s
    /**
     * Negative codes stored with setSendPercent, so they cannot be confused with upload progress
     * in the range 0..100. The text form of SEND_STATE_PENDING ("-2") is also compared with
     * message ids to find failed sends.
     */
    private static final int SEND_STATE_PENDING = -2;
    private static final int SEND_STATE_PLAYING = -3;
    private static final int SEND_STATE_ERROR = -4;

    /**
     * View types returned by getItemViewType. Each returned value must stay below getViewTypeCount
     * (13), because ListView keeps its recycled views in one pool per type.
     */
    private static final int ITEM_TYPE_PAY_NOTICE = 12;

    private static final int ITEM_TYPE_TASK_NOTICE = 7;

    private static final int ITEM_TYPE_PIC_OTHER = 5;
    private static final int ITEM_TYPE_PIC_SELF = 4;

    private static final int ITEM_TYPE_VOICE_OTHER = 3;
    private static final int ITEM_TYPE_VOICE_SELF = 2;
    private static final int ITEM_TYPE_UNKNOWN = 11;

    private static final int ITEM_TYPE_RESERVED_13 = 13;

    private static final int ITEM_TYPE_TEXT_OTHER = 1;
    private static final int ITEM_TYPE_TEXT_SELF = 0;

    private static final int ITEM_TYPE_RESERVED_8 = 8;

    private static final int ITEM_TYPE_FILE_OTHER = 9;
    private static final int ITEM_TYPE_FILE_SELF = 10;
    private static final int ITEM_TYPE_SYSTEM = 6;
private LinearLayout voiceInputRoot;
	private LinearLayout textInputRoot;
	private RelativeLayout voiceModeButton;
	private RelativeLayout textModeButton;
	private EditText messageEditText;
	private LoadMoreHeader listScroller;
	private RelativeLayout voiceButton;
	private TextView voiceStateText;
	private RelativeLayout sendButton;
	private RelativeLayout picButton;
	private ListView chatListView;
	private KeyboardLayout keyboardLayout;
	private ChatAdapter chatAdapter;
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private LinearLayout titleRightButton;
	private TextView chatStateText;
	/**
	 * Snapshot taken from GroupDataService.getGroupChats. Each reloadMessages replaces it, and the
	 * adapter and all polling handlers read it.
	 */
	private ArrayList<GroupChatContent> messages = new ArrayList<GroupChatContent>();
	/**
	 * getPeerId removes the first "ssl_" from this id to get the peer's user id.
	 */
	private String chatId = "";
	/**
	 * Upper bounds for the user's own picture bubbles, set in initViews. The 50dp minimums below
	 * stop very thin or very small images from collapsing.
	 */
	private int maxImageWidth = 0;
	private int maxImageHeight = 0;
	private int minImageWidth = ResponseUtils.dpToPx(50.0f); // ~50dp scaled
	private int minImageHeight = ResponseUtils.dpToPx(50.0f); // ~50dp scaled
	/**
	 * Set while the finger is more than 200 px above the voice button. At ACTION_UP it decides
	 * between cancelRecording and finishRecording.
	 */
	private boolean voiceCancelled = false;

	/**
	 * Holds the history fetch while it runs and is cleared when the result arrives.
	 */
	private CustomerIdQueryTask chatLoadTask = null;
	/**
	 * Non-null only while a peer's secret picture is on screen. dispatchTouchEvent dismisses it on
	 * any ACTION_UP, so the picture stays visible only while the finger from the long press is
	 * held down.
	 */
	private ScanImageDialog secretImageDialog = null;
private RelativeLayout bottomCoverLayout;
	private RelativeLayout bottomRootLayout;
	/**
	 * Created once in onCreate. It does the recording, voice upload and playback, and reports
	 * progress through this activity's AttachmentHost methods.
	 */
	private AttachmentController chatManager;
/**
 * Focusing the edit text and showing the keyboard are done through a posted message, so they run
 * after the current main-thread work, such as a visibility change, has finished.
 */
private Handler hideKeyboardHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			messageEditText.requestFocus();
			ResponseUtils.focusAndShowKeyboard(PrivateChatActivity.this, messageEditText);
			super.handleMessage(msg);
		}
	};
	/**
	 * Loop that re-posts itself every 300 ms and finishes the self-destruction of each entry in
	 * pendingRemoveList.
	 */
	private Handler removeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Returning without re-posting ends the loop. onCurrentUserChanged starts it again.
			if (paused)
			{
				return;
			}
			
			ArrayList<GroupChatContent> removeFinishList = new ArrayList<GroupChatContent>();
			
			for (GroupChatContent chat : pendingRemoveList)
			{
				// Example: a peer message stamped at t=0 is removed on the first tick at or after
				// 9000 ms, while the user's own message is removed on the first tick at or after
				// 1000 ms.
				Long time = System.currentTimeMillis() - chat.getRemoveTime();
				if (time >= REMOVE_DELAY_OTHER_MS && !chat.getFrom().equals(currentUser.getId()))
				{
					System.out.println("remove " + chat.getContent());
					removeFinishList.add(chat);
					
				}
				else if (time >= 1000 && chat.getFrom().equals(currentUser.getId()))
				{
					System.out.println("remove " + chat.getContent());
					removeFinishList.add(chat);
				}
			}
			
			// Entries leave pendingRemoveList before the service deletes them, so later ticks
			// cannot process them again.
			if (!removeFinishList.isEmpty())
			{
				pendingRemoveList.removeAll(removeFinishList);
				
				for (GroupChatContent f : removeFinishList)
				{
					GroupDataService.getInstance().removeChatMessage(chatId, f);
				}
				
				// The list is reloaded once per batch, and the media files are deleted only after
				// the rows are no longer shown.
				reloadMessages(false);
				for (GroupChatContent f : removeFinishList)
				{
					deleteMediaFile(f);
				}
			}
			
			// Re-posted even when nothing was removed, so that waiting entries are checked again.
			sendEmptyMessageDelayed(0, 300);
		};
	};
	
	/**
	 * Every 400 ms, works out which peer text messages are on screen. A message must be seen in
	 * two ticks more than 300 ms apart before addToRemoveList queues it for destruction.
	 */
	private Handler readCheckHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if (paused)
			{
				return;
			}
			
			int firstVisiblePos = chatListView.getFirstVisiblePosition();
			// getChildCount counts the visible rows, so this gives one past the last visible
			// position. It is clamped because the number of visible children can exceed the number
			// of items.
			int lastVisiblePos = firstVisiblePos + chatListView.getChildCount();
			
			if (lastVisiblePos > chatAdapter.getCount())
			{
				lastVisiblePos = chatAdapter.getCount();
			}
			
			ArrayList<GroupChatContent> newList = new ArrayList<GroupChatContent>();
			
			
			for (int position = firstVisiblePos; position < lastVisiblePos; position++)
			{
				GroupChatContent chat = (GroupChatContent)chatAdapter.getItem(position);
				
				if (chat == null)
				{
					continue;
				}
				
				if (position == lastVisiblePos - 1)
				{
					if (isTextFromOther(chat))
					{
						View childView = chatListView.getChildAt(position - firstVisiblePos);
						
						System.out.println("check last " + chat.getContent() + " " + childView.getBottom() + " " +  (chatListView.getBottom() - ResponseUtils.dpToPx(80.0f)));
						
						if (childView.getBottom() - (chatListView.getBottom() - ResponseUtils.dpToPx(50.0f)) > ResponseUtils.dpToPx(6.0f))
						{
							continue;
						}
					}
				}
				
				
				
				// Only peer texts that are not already waiting for removal are tracked.
				if (isTextFromOther(chat) && !pendingRemoveList.contains(chat))
				{
					if (pendingCheckList.contains(chat))
					{
						pendingCheckList.remove(chat);
						long time = System.currentTimeMillis() - chat.getCheckTime();
						// The message was also seen in the previous tick, more than 300 ms ago, so
						// it counts as read.
						if (time > 300)
						{
							addToRemoveList(chat);
							System.out.println("check ok " + chat.getContent());
						}
						else
						{
							// Seen again too soon, so the sighting is renewed and the message must
							// be confirmed on a later tick.
							chat.setCheckTime(System.currentTimeMillis());
							newList.add(chat);
							System.out.println("check fail time short" + chat.getContent());
						}
					}
					else
					{
						chat.setCheckTime(System.currentTimeMillis());
						newList.add(chat);
						System.out.println("check fail not in" + chat.getContent());
					}
				}
			}
			
			// pendingCheckList is rebuilt from this tick's sightings alone. A message that scrolls
			// off screen loses its earlier sighting and has to be seen twice again.
			pendingCheckList.clear();
			pendingCheckList.addAll(newList);
			
			// Read notices go to the messages that were seen but not yet confirmed. With 400 ms
			// ticks, a message normally gets one notice, on its first sighting.
			sendTextReadNotices(newList);
			
			
			
			sendEmptyMessageDelayed(0, 400);
			
			// A refresh while removals are waiting keeps the seconds countdown in getOtherTextView
			// up to date.
			if (!pendingRemoveList.isEmpty())
			{
				chatAdapter.notifyDataSetChanged();
			}
		};
	};
	
	/**
	 * Set on the row of a voice message that is playing, so tapping that row stops playback.
	 */
	private OnClickListener stopVoiceListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			chatManager.stopPlayback();
		}
	};
	private boolean paused = false;
	
	/**
	 * Depends on bindVoiceView having stored the message as the row layout's tag.
	 */
	private OnClickListener playVoiceListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			GroupChatContent msg = (GroupChatContent)v.getTag();
			chatManager.playRemote(msg.getParams().getFile_url(), msg);
		}
	};
	private String cameraImagePath = "";
	/**
	 * FIFO queue of picture uploads. Only the head runs, and each task that finishes starts the
	 * next one in onPostExecute.
	 */
	private ArrayList<UploadTask> uploadTasks = new ArrayList<PrivateChatActivity.UploadTask>();
	/**
	 * Sends read notices. It accepts either one message id (String) or a list of ids and passes
	 * them to a StringListNetTask. sendReadNotice and sendTextReadNotices post to it with a 1000
	 * ms delay.
	 */
	private Handler uploadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			ArrayList<String> readList = new ArrayList<String>();

			if (msg.obj instanceof String)
			{
				readList.add((String)msg.obj);
			}
			else if (msg.obj instanceof ArrayList)
			{
				readList = (ArrayList<String>)msg.obj;
			}
			// If obj is neither type, the task is still created with an empty list.
			new StringListNetTask(readList).executeTask();
		};
	};
	private int retryCount = 0;
/**
 * Reads GroupDataService.connectState once a second and changes the input bar only when the state
 * string differs from lastNetState.
 */
private Handler netCheckHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if (paused)
			{
				return;
			}
			
			final String netState = GroupDataService.getInstance().connectState;
			
			
			// No change, so nothing is redrawn and the poll is scheduled again.
			if (lastNetState.equals(netState))
			{
				netCheckHandler.sendEmptyMessageDelayed(0, 1000);
				return;
			}

			System.out.println("mCheckNetHandler  " + netState);
			
			lastNetState = netState;
			
			// The three failure states show the tap-to-reconnect cover. A state not listed here
			// leaves the UI as it is but is still recorded in lastNetState.
			if(netState.equals("SOCKET_CONNECT_FIAL") || netState.equals("SOCKET_CONNECT_NONE_FAIL")|| netState.equals("SOCKET_CONNECT_NONE"))
			{
				showConnectFailed();
			}
			else if (netState.equals("SOCKET_CONNECT_START"))
			{
				showConnecting();	
			}
			else if (netState.equals("SOCKET_CONNECT_OK"))
			{
				showConnected();
			}
			
			netCheckHandler.sendEmptyMessageDelayed(0, 1000);
		};
	};
	/**
	 * Clears any draft and covers the input bar, so nothing can be typed or sent until the state
	 * changes.
	 */
	private void showConnecting()
	{
		messageEditText.setText("");
		messageEditText.setHint("连接中...");
		messageEditText.clearFocus();
		messageEditText.setHintTextColor(0xFF999999);
		bottomCoverLayout.setVisibility(View.VISIBLE);
		// The empty listener still makes the cover clickable, so it swallows taps that would
		// otherwise reach the input views beneath it.
		bottomCoverLayout.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				
			}
		});
	}
	
	/**
	 * Despite the name, this goes through hideKeyboardHandler, which focuses the edit text and
	 * shows the keyboard.
	 */
	private void postHideKeyboard()
	{
		hideKeyboardHandler.sendEmptyMessage(0);
	}
	/**
	 * Removing what=0 messages first keeps the delayed poll from running twice. With
	 * immediate=true a message is sent at once (the handler does not read its what value);
	 * otherwise the first check runs after 1 s.
	 */
	private void startNetCheck(boolean immediate)
	{
		System.out.println("startCheckNet");
		netCheckHandler.removeMessages(0);
		
		if (immediate)
		{
			netCheckHandler.sendEmptyMessage(200);
		}
		else
		{
			netCheckHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void stopNetCheck()
	{
		System.out.println("stopCheckNet");
		netCheckHandler.removeMessages(0);
	}
	/**
	 * Messages marked read that wait for removeHandler to delete them. Each entry carries the
	 * removeTime stamped by addToRemoveList.
	 */
	private ArrayList<GroupChatContent> pendingRemoveList = new ArrayList<GroupChatContent>();
	
	/**
	 * Peer texts seen in the last readCheckHandler tick, each with its checkTime. A second
	 * sighting more than 300 ms later confirms that the message was read.
	 */
	private ArrayList<GroupChatContent> pendingCheckList = new ArrayList<GroupChatContent>();
	

	/**
	 * Voice mode hides the text input and the keyboard and always shows the picture button. Text
	 * mode shows the send button only when a draft exists; otherwise it resets the hint and shows
	 * the picture button.
	 */
	private void switchInputMode(boolean isVoice)
	{
		if (isVoice)
		{
			voiceInputRoot.setVisibility(View.VISIBLE);
			textInputRoot.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
			picButton.setVisibility(View.VISIBLE);
			ResponseUtils.hideKeyboard(this, messageEditText);
		}
		else
		{
			voiceInputRoot.setVisibility(View.GONE);
			textInputRoot.setVisibility(View.VISIBLE);
			
			// A leftover draft brings back the send button and the keyboard through
			// postHideKeyboard.
			if (!messageEditText.getText().toString().equals(""))
			{
				sendButton.setVisibility(View.VISIBLE);
				picButton.setVisibility(View.INVISIBLE);
				postHideKeyboard();
			}
			else
			{
				messageEditText.setHint("发送私密消息...");
				messageEditText.setHintTextColor(0xFF999999);
				sendButton.setVisibility(View.INVISIBLE);
				picButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Runs from afterTextChanged on every edit, so the send and picture buttons swap as soon as
	 * text is typed or cleared.
	 */
	private void updateSendButton()
	{
		if (messageEditText.getText().toString().length() > 0)
		{
			sendButton.setVisibility(View.VISIBLE);
			picButton.setVisibility(View.GONE);
		}
		else
		{
			sendButton.setVisibility(View.GONE);
			picButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Queues every message already flagged sslRead. After a reload this attaches the new list's
	 * read messages to pendingRemoveList. Entries already queued (checked with contains) keep
	 * their original removeTime.
	 */
	private void markSslRead()
	{
		for (GroupChatContent chat : messages)
		{
			if (chat.isSslRead())
			{
				addToRemoveList(chat);
			}
		}
	}
	
	/**
	 * Chooses the status line under the title. An empty chat shows the auto-destroy notice when
	 * there is no history entry or the chat is new, and "all messages read, destroyed
	 * automatically" otherwise. A non-empty chat shows the notice only when hasPeerMessage is
	 * false, and clears the line otherwise.
	 */
	private void updateStateText()
	{
		HistoryChatListContentEx ssl = GroupDataService.getInstance().findHistoryChatByGroupId(chatId);
		
		if (messages.isEmpty())
		{
			if (ssl == null || ssl.isIs_new_chat())
			{
				chatStateText.setText("私密会话消息将在对方阅读后自动销毁");
			}
			else
			{
				chatStateText.setText("所有消息已读,已自动销毁");
			}
		}
		else if (!hasPeerMessage())
		{
			chatStateText.setText("私密会话消息将在对方阅读后自动销毁");
		}
		else
		{
			chatStateText.setText("");
		}
	}
	
	/**
	 * sslRead and removeTime are stamped only on the first add, so repeated calls from markSslRead
	 * after each reload do not restart the countdown.
	 */
	private void addToRemoveList(GroupChatContent chat)
	{
		if (!pendingRemoveList.contains(chat))
		{
			System.out.println("add " + chat.getContent());
			chat.setSslRead(true);
			chat.setRemoveTime(System.currentTimeMillis());
			pendingRemoveList.add(chat);
			chatAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Wires up the list and its header, keyboard tracking, the input bar and the title bar.
	 * onCreate must call it before AttachmentController is created, because bindViews uses
	 * keyboardLayout.
	 */
	private void initViews()
	{
	       maxImageWidth = ResponseUtils.getScreenWidth(this,120);
	        // Example: a maximum width of 600 px gives a maximum height of 800 px, a 3:4 frame.
	        maxImageHeight = maxImageWidth * 4 / 3;
		chatListView = (ListView) findViewById(R.id.page_groups_chat_chat_list);
		
		// Used only as a loading spinner while fetchChatInfo runs; its load-more callback does
		// nothing.
		listScroller = new LoadMoreHeader(this, chatListView, new LoadMoreHeader.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				
			}
		});
		
		listScroller.hideHeader();
		
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		chatListView.setOnItemClickListener(chatAdapter);
		
		keyboardLayout = (KeyboardLayout) findViewById(R.id.page_groups_chat_root);
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			
			@Override
			public void onKeyboardStateChanged(int state) {
				// When the keyboard opens, scroll to the bottom 50 ms later, once the
				// resize has been laid out.
				if (state == KeyboardLayout.STATE_OPEN) {	
					keyboardLayout.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							scrollToBottom(true);
						}

					}, 50);
				}
			}
		});
		
		bottomRootLayout = (RelativeLayout) findViewById(R.id.groups_chat_bottom_root);
		
		initInputViews();

		
		// Touching the list hides the keyboard. Returning false lets the list still scroll and
		// handle clicks.
		chatListView.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				ResponseUtils.hideKeyboard(PrivateChatActivity.this, messageEditText);
				return false;
			}
		});
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		// Clears this chat's cached messages before leaving, just as the hardware back key does in
		// onKeyDown.
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupDataService.getInstance().removeGroupChats(chatId);
				finish();
			}
		});
		
		
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setVisibility(View.INVISIBLE);
		
		chatStateText = (TextView) findViewById(R.id.title_chat_state);
	}
	/**
	 * Lets onCurrentUserChanged skip reloadMessages on its first call, since fetchChatInfo reloads
	 * when its result arrives.
	 */
	boolean firstLoad = true;
	/**
	 * Example: "ssl_42" gives "42". Only the first occurrence is removed.
	 */
	private String getPeerId()
	{
		return chatId.replaceFirst("ssl_", "");
	}
	/**
	 * Fetches the conversation for the peer id and shows the header spinner while it runs. An
	 * accepted result with data is saved under chatId and reloaded with a forced scroll to the
	 * bottom.
	 */
	private void fetchChatInfo()
	{
		chatLoadTask = new CustomerIdQueryTask(getPeerId());
		chatLoadTask.setListener(new TaskListener()
		{
			@Override
			public void onStart()
			{
				listScroller.showHeader();
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				listScroller.hideHeader();
				chatLoadTask = null;
				
				// The false argument is passed through to checkResponse. A rejected result only
				// hides the spinner.
				if (ResponseUtils.checkResponse(result, PrivateChatActivity.this, false))
				{
					ChatListContent content = (ChatListContent)result;
					if (content.getData() != null)
					{
						GroupDataService.getInstance().saveChats(chatId, content.getData());
						reloadMessages(true);
					}
					
					// The media count is recorded even when the response carries no data.
					GroupDataService.getInstance().updateMediaCount(chatId, countMediaMessages());
				}
			}
		});
		chatLoadTask.executeTask();
	}
	
	/**
	 * Counts the peer's picture and voice messages, using the same rule as isMediaMessage.
	 */
	private int countMediaMessages()
	{
		int picAndVoiceCount = 0;
		
		for (GroupChatContent msg : messages)
		{
			if (isMediaMessage(msg))
			{
				picAndVoiceCount++;
			}
		}
		
		return picAndVoiceCount;
	}
	
	/**
	 * Returns true as soon as any message's from field equals the current user's id, and false for
	 * an empty list.
	 */
	private boolean hasPeerMessage()
	{
		for (GroupChatContent msg : messages)
		{
			if (msg.getFrom().equals(currentUser.getId()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only for peer messages that have params and whose msg_type is "pic" or "voice". These
	 * are the only messages that sendReadNotice reports.
	 */
	private boolean isMediaMessage(GroupChatContent msg)
	{
		return !msg.getFrom().equals(currentUser.getId()) && msg.getParams() != null && (msg.getParams().getMsg_type().equals("pic") || msg.getParams().getMsg_type().equals("voice"));
	}
	
	/**
	 * True only for peer messages that have params and whose msg_type is "text". These are the
	 * only messages that readCheckHandler tracks.
	 */
	private boolean isTextFromOther(GroupChatContent msg)
	{
		return !msg.getFrom().equals(currentUser.getId()) && msg.getParams() != null && msg.getParams().getMsg_type().equals("text");
	}
	/**
	 * Order matters. markSslRead must run after messages is replaced, so that the new objects
	 * flagged as read get queued, and updateStateText reads the new list. fixedScroll=true always
	 * scrolls to the bottom; false scrolls only when the list is already near the bottom.
	 */
	private void reloadMessages(boolean fixedScroll)
	{
		messages = GroupDataService.getInstance().getGroupChats(chatId);
		markSslRead();
		updateStateText();
		if (chatAdapter != null)
		{
			chatAdapter.notifyDataSetChanged();
		}
		scrollToBottom(fixedScroll);
	}
	
	/**
	 * Called when a voice message starts playing and when the secret picture dialog closes. Only
	 * peer media produce a notice, posted to uploadHandler with a 1 s delay.
	 */
	private void sendReadNotice(GroupChatContent msg)
	{
		if (isMediaMessage(msg))
		{
			Message send = uploadHandler.obtainMessage();
			send.obj = msg.getMid();
			uploadHandler.sendMessageDelayed(send, 1000);
		}
	}
	//发送消息后，取消新会话标记并保存会话记录
	private void markNewChatRead()
	{
		// The flag is read from the history entry that shares this chat's id.
		HistoryChatListContentEx ssl = GroupDataService.getInstance().findHistoryChatByGroupId(chatId);
		// Saves only when the flag actually changes, so repeated sends do not rewrite the saved
		// history.
		if (ssl != null && ssl.isIs_new_chat())
		{
			ssl.setIs_new_chat(false);
			GroupDataService.getInstance().saveHistoryChats();
		}
	}
	
	/**
	 * Filters again for peer texts and puts all their ids into one delayed message, so each tick
	 * produces at most one StringListNetTask.
	 */
	private void sendTextReadNotices(ArrayList<GroupChatContent> list)
	{
		ArrayList<String> readList = new ArrayList<String>();
		
		for (GroupChatContent msg : list)
		{
			if (isTextFromOther(msg))
			{
				readList.add(msg.getMid());
			}
		}

		
		// An empty batch posts nothing.
		if (!readList.isEmpty())
		{
			Message send = uploadHandler.obtainMessage();
			send.obj = readList;
			uploadHandler.sendMessageDelayed(send, 1000);
		}
	}
	/**
	 * Last connection state applied to the UI. netCheckHandler compares against it so that it acts
	 * only on changes.
	 */
	private String lastNetState = "";
	/**
	 * Shows a red hint and covers the input bar.
	 */
	private void showConnectFailed()
	{
		messageEditText.setText("");
		messageEditText.setHint("连接失败,点击重连");
		messageEditText.clearFocus();
		messageEditText.setHintTextColor(0xFFFB5130);
		bottomCoverLayout.setVisibility(View.VISIBLE);
		// Tapping the cover asks the service to reconnect and restarts polling at once, so the new
		// state shows without waiting for the 1 s interval.
		bottomCoverLayout.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				GroupDataService.getInstance().reconnect(false);
				startNetCheck(true);
			}
		});
	}
	/**
	 * Removes the cover. The draft cleared by the failed or connecting state is not brought back.
	 */
	private void showConnected()
	{
		messageEditText.setHint("发送私密消息...");
		messageEditText.setHintTextColor(0xFF999999);
		bottomCoverLayout.setVisibility(View.GONE);
		
	}
	

	/**
	 * Marks the voice message as loading with SEND_STATE_PENDING, which bindVoiceView shows as a
	 * spinner that ignores taps.
	 */
	@Override
	public void onDownloadStarted(Object record) {
		GroupChatContent chat = (GroupChatContent)record;
		chat.setSendPercent(SEND_STATE_PENDING);
		// Looks up the holder last registered with put() for this message. When null, only the
		// model changes, and the next getView for that row shows the new state.
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoiceView(holder, chat);
		}
	}

	/**
	 * Stores "-2" as the message id, the value the bind methods test for fake messages, then
	 * redraws the row if it is registered.
	 */
	@Override
	public void onSuccess(Object record) {
		GroupChatContent chat = (GroupChatContent)record;
		chat.setMid("-2");
		final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoiceView(holder, chat);
		}
	}

	/**
	 * Progress reports are ignored; only start, success, failure and playback events change the
	 * row.
	 */
	@Override
	public void onProgress(Object record, int progress) {
		return;
	}

	@Override
	public void onRecordingStopped(Object record) {
	}

	@Override
	public void onError(Object record) {
	}

	/**
	 * bindVoiceView has no branch for SEND_STATE_ERROR, so a row that is not playing goes back to
	 * the play icon and can be tapped again.
	 */
	@Override
	public void onPlaybackFailed(Object record) {
		GroupChatContent chat = (GroupChatContent)record;
		chat.setSendPercent(SEND_STATE_ERROR);
		final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoiceView(holder, chat);
		}
	}

	/**
	 * Only a message whose id is "-2" is set back to "-1" and redrawn; any other id is left alone.
	 */
	@Override
	public void onFailure(Object record) {
		GroupChatContent chat = (GroupChatContent)record;
		if (chat.getMid().equals("-2")) {
			chat.setMid("-1");
			final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
			if (holder != null) {
				chatAdapter.bindVoiceView(holder, chat);
			}
		}
	}

	/**
	 * Sets the playing and readed flags before rebinding, so the row starts its animation and its
	 * tap then stops playback.
	 */
	@Override
	public void onPlaybackStarted(Object record) {
		GroupChatContent chat = (GroupChatContent)record;
		chat.setPlaying(true);
		chat.setReaded(true);
		chat.setSendPercent(SEND_STATE_PLAYING);
		ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoiceView(holder, chat);
		}
		// Sends a notice only for peer media, so playing the user's own voice sends nothing.
		sendReadNotice(chat);
	}
	
	/**
	 * Draws messages with one layout per view type. Each builder inflates its layout once, caches
	 * the child views in a ViewHolder tag and rebinds on reuse. Own text, own picture and both
	 * voice builders register their holder with put(), so refreshItem and the AttachmentHost
	 * callbacks can redraw one row without notifyDataSetChanged.
	 */
	public class ChatAdapter extends KeyedMapAdapter implements OnItemClickListener
	{
		/**
		 * One holder class serves every layout; fields the inflated layout does not use stay null.
		 */
		public class ViewHolder
		{
			ImageView avatarView;
			TextView nicknameView;
			TextView timeView;
			TextView readStateView;
			ImageView fakeImageView;
			TextView contentView;
			ImageView voiceIconView;
			ImageView voicePlayingView;
			ProgressBar voiceLoadingView;
			TextView statTextView;
			LinearLayout rootLayout;
			RelativeLayout imageRootLayout;
			GifImageView imageView;
			Button watchButton;
			ImageView sendLayerView;
			TextView sendRateView;
			LinearLayout sendRootLayout;
			ImageView reservedImageView;	
		}

		/** 打开自己发送的图片浏览 */
		private void showImageBrowser(GroupChatContent chat, ImagePagerDialog imageDialog) {
			// Collects the URLs of the user's own non-sticker pictures (empty face_type),
			// unwrapping forwards, and merges neighbours that repeat the same URL. Example:
			// messages with URLs A, A, B and B tapped give [A, B] and index 1. A tapped duplicate
			// maps to the copy that was kept.
			ArrayList<String> urls = new ArrayList<String>();
			int index = 0;
			
			for (GroupChatContent item : messages) {
				GroupChatContent src = unwrapSourceMessage(item);
				
				if (src.getFrom().equals(currentUser.getId())
						&& src.getParams().getMsg_type().equals("pic")
						&& src.getParams().getFace_type().equals("")) {
					// 相邻的相同图片只保留一张
					boolean sameAsLast = urls.size() != 0 && src.getParams().getFile_url().equals(urls.get(urls.size() - 1));
					
					if (!sameAsLast) {
						urls.add(src.getParams().getFile_url());
					}
					
					// Ids are compared with the list item, not the unwrapped source, so callers
					// pass the list item when there is one.
					if (chat.getMid().equals(item.getMid())) {
						index = urls.size() - 1;
					}
				}
			}
			
			imageDialog.showImages(urls, index);
		}
		
		/** 查看对方发送的私密图片，看完后删除 */
		private void showSecretImage(final GroupChatContent chat) {
			// The dialog's own DismissListener sends the read notice, deletes the message and
			// reloads, so a secret picture can be viewed once.
			secretImageDialog = new ScanImageDialog(PrivateChatActivity.this, new ScanImageDialog.DismissListener() {
				
				@Override
				public void onDismiss() {
					sendReadNotice(chat);
					GroupDataService.getInstance().removeChatMessage(chatId, chat);
					reloadMessages(false);
				}
			});
			secretImageDialog.loadAndShow(chat.getParams().getFile_url());
			// Clearing the field stops dispatchTouchEvent from dismissing a dialog that is already
			// closed.
			secretImageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					secretImageDialog = null;
				}
			});
		}

		/**
		 * Builds rows for system messages, which show only the message content.
		 */
		public View getStatView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.chat_me_text_invite_stat, null);
				holder.statTextView = (TextView)view.findViewById(R.id.chat_stat_text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			GroupChatContent chat = (GroupChatContent) getItem(position);
			if (chat != null) {
				holder.statTextView.setText(chat.getContent());
			}
			
			return view;
		}
		
		/**
		 * Empty layout for view types that have no builder of their own.
		 */
		public View getPlaceholderView(int position, View convertView) {
			View view = convertView;
			
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.chat_dirty_listarray, null);
			}
			
			return view;
		}
		
		/**
		 * Maps a message's msg_type, and its value for "level" and "owner_statu", to an icon. It
		 * falls back to a transparent drawable when params are missing or nothing matches.
		 */
		public int getSystemIconRes(GroupChatContent chat) {
			
			if (chat.getParams() == null) {
				
				
				return R.drawable.transparent;
			}
			if (chat.getParams().getMsg_type().equals("tomato_clock_success")) {
				return R.drawable.tomato_70_70;
			}
			
			// 认领任务
			if (chat.getParams().getMsg_type().equals("add_owner")) {
				return R.drawable.icon_task_claim;
			}
			
			// 结束日期
			if (chat.getParams().getMsg_type().equals("end_date")) {
				return R.drawable.icon_task_end_date;
			}
			
			// 创建任务
			if (chat.getParams().getMsg_type().equals("create")) {
				return R.drawable.icon_task_create;
			}
			
			// 删除负责人
			if (chat.getParams().getMsg_type().equals("del_owner")) {
				return R.drawable.icon_task_delete;
			}
			
			// 任务评论
			if (chat.getParams().getMsg_type().equals("task_comment")) {
				return R.drawable.icon_task_comment;
			}
			
			// 重要程度
			if (chat.getParams().getMsg_type().equals("level")) {				
				if (chat.getParams().getValue().equals("1-normal")) {
					return R.drawable.icon_task_gray_flag;
				} else if (chat.getParams().getValue().equals("2-important")) {
					return R.drawable.icon_task_green_flag;
				} else if (chat.getParams().getValue().equals("3-very_important")) {
					return R.drawable.icon_task_red_flag;
				}
			}
			
			// 任务完成度
			if (chat.getParams().getMsg_type().equals("owner_statu")) {
				if (chat.getParams().getValue().equals("5-complete")) {
					return R.drawable.icon_task_complete;
				} else if (chat.getParams().getValue().equals("6-not_complete")) {
					return R.drawable.icon_task_not_complete;
				}
			}
			
			return R.drawable.transparent;
		}
		
		/**
		 * readStateView (id chat_score) starts hidden; the bind methods show it when they need it.
		 */
		public void bindAvatarAndTime(ViewHolder holder, View view) {
			holder.avatarView = (ImageView) view.findViewById(R.id.chat_avatar);
			holder.timeView = (TextView) view.findViewById(R.id.chat_time);
			holder.readStateView = (TextView) view.findViewById(R.id.chat_score);
			holder.readStateView.setVisibility(View.GONE);
		}
		
		/** 绑定图片视图 */
		public void bindPicView(ViewHolder holder, final GroupChatContent chat, GroupChatContent justAdd) {
			// Binds the user's own pictures: sizes the bubble, shows an upload overlay for local
			// (fake) messages, shows a failed bubble with resend when the id is "-2", and loads
			// the image. justAdd, when not null, is the list item used to find the tapped picture
			// in the browser. The image is cleared first so a reused row does not flash its old
			// picture.
			holder.imageView.setImageResource(0);

			// set send time
			holder.timeView.setText(ResponseUtils.getSendTimeText(chat.getMid()));

			if (chat.isSslRead())
			{
				holder.readStateView.setText("已读");
				holder.readStateView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.readStateView.setVisibility(View.GONE);
			}
			
			// set picture param
			int picWidth = (int)ResponseUtils.parseFloatOr(chat.getParams().getWidth(), 0.0f);
			int picHeight = (int)ResponseUtils.parseFloatOr(chat.getParams().getHeight(), 0.0f);
			

			// When the parsed height is 0, the ratio is Infinity (NaN if the width is 0 too), and
			// Java turns such floats cast to int into Integer.MAX_VALUE or 0 in the steps below.
			float whRatio = (float)picWidth / picHeight;
			
			// Both sides too large: the picture is fitted by whichever side limits it. Example:
			// bounds 600x800 and a 1200x1200 picture give a ratio of 1.0, which is at least 0.75,
			// so the size becomes 600x600.
			if (picWidth > maxImageWidth && picHeight > maxImageHeight)
			{
				float maxWhRatio = (float)maxImageWidth / maxImageHeight;
				
				if (whRatio < maxWhRatio)
				{
					picHeight = maxImageHeight;
					picWidth = (int) (picHeight * whRatio);
				}
				else
				{
					picWidth = maxImageWidth;
					picHeight = (int) (picWidth / whRatio);
				}
			}
			else if (picWidth > maxImageWidth || picHeight > maxImageHeight)
			{
				// One side too large: that side is clamped and the other side follows the ratio,
				// with a floor at the minimum. Example: bounds 600x800, a 1000x100 picture and a
				// 100 px minimum give 600x60, which is raised to 600x100.
				if (picWidth > maxImageWidth)
				{
					picWidth = maxImageWidth;
					picHeight = (int) (picWidth / whRatio);
					
					if (picHeight < minImageHeight)
					{
						picHeight =minImageHeight;
					}
				}
				else
				{
					picHeight = maxImageHeight;
					picWidth = (int) (picHeight * whRatio);
					
					if (picWidth < minImageWidth)
					{
						picWidth = minImageWidth;
					}
				}
			}
			else
			{
				// too small, min limit
				if (picWidth < minImageWidth && picHeight < minImageHeight)
				{
					// Both sides under the minimum: the width is raised and the height follows the
					// ratio. Example: minimum 100 and a 40x20 picture give 100x50.
					picWidth = minImageWidth;
					picHeight = (int) (picWidth / whRatio);
				}
			}
			
	
			// The computed size is applied to the image container, which sets the size of the
			// bubble.
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.imageRootLayout.getLayoutParams();
			layoutParams1.width = picWidth;
			layoutParams1.height = picHeight;
			holder.imageRootLayout.setLayoutParams(layoutParams1);
			
			// Default bubble, replaced below for failed sends and for stickers.
			holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
			holder.sendRootLayout.setPadding(BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX);
			holder.sendRootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
			
			// The image is reset to transparent before loading, so a reused row does not show the
			// previous picture while the new one loads.
			holder.imageView.setImageDrawable(null);
			holder.imageView.setImageResource(R.drawable.transparent);
			
			// set picture data
			if (chat.isFake()) {
				
				holder.fakeImageView.setVisibility(View.GONE);
				
				
				// The overlay shows only at 1..99 percent; its height covers the part not yet
				// sent. Example: picHeight 400 at 30 percent gives a 280 px layer. Progress of 0
				// or 100 hides it.
				if (chat.getSendPercent() > 0 && ((chat.getSendPercent() < 100)))
				{
					// Stickers (non-empty face_type) get no overlay even while uploading.
					if (chat.getParams().getFace_type().length() > 0)
					{
						holder.sendLayerView.setVisibility(View.GONE);
						holder.sendRateView.setVisibility(View.GONE);
					}
					else
					{
						holder.sendRateView.setVisibility(View.VISIBLE);
						holder.sendLayerView.setVisibility(View.VISIBLE);
					}

					holder.sendRateView.setText(chat.getSendPercent() + "%");
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.sendLayerView.getLayoutParams();
					layoutParams.height = picHeight * (100 - chat.getSendPercent()) / 100;
					holder.sendLayerView.setLayoutParams(layoutParams);
				}
				else
				{
					holder.sendRateView.setVisibility(View.INVISIBLE);
					holder.sendLayerView.setVisibility(View.INVISIBLE);
				}
				
				// For stickers the failed bubble offers no resend.
				if (chat.getMid().equals("" + SEND_STATE_PENDING)) // sending failed
				{
					holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRootLayout.setPadding(BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX);
					if (chat.getParams().getFace_type().equals("")) {
						holder.sendRootLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showResendMenu(chat);
							}
						});
					}
					else
					{
						holder.sendRootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
					}
					
				}
				else
				{
					holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.sendRootLayout.setPadding(BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX);
					holder.sendRootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
				}
				
				// Sticker source order: a built-in face resource keyed by the URL, then the
				// uploaded URL through the disk cache, then the local file path.
				if (!chat.getParams().getFace_type().equals(""))
				{
					if (GlobalDefine.getFaceResId(chat.getParams().getFile_url()) != null)
					{
						holder.imageView.setImageResource(GlobalDefine.getFaceResId(chat.getParams().getFile_url()));
					}
					else if (!chat.getParams().getFile_url().equals(""))
					{
						ImageLoader.getInstance().displayDisk(chat.getParams().getFile_url(), holder.imageView, DefaultBitmaps.getTransparent(), imageCache);
					}
					else
					{
						ImageLoader.getInstance().displayMemory(chat.getParams().getFake_file_path(), holder.imageView, DefaultBitmaps.getTransparent(), imageCache);
					}
				}
				else
				{
					// Regular pictures load from the uploaded URL once it is set, and from the
					// local file until then.
					if (!chat.getParams().getFile_url().equals(""))
					{
						ImageLoader.getInstance().displayDisk(chat.getParams().getFile_url(), holder.imageView, DefaultBitmaps.getTransparent(), imageCache);
					}
					else
					{
						ImageLoader.getInstance().displayMemory(chat.getParams().getFake_file_path(), holder.imageView, DefaultBitmaps.getTransparent(), imageCache);
					}
				}
				
				
				// Tapping the image acts only while the send has failed; it then opens the resend
				// menu.
				if (chat.getParams().getFace_type().equals(""))
				{
					holder.imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (chat.getMid().equals("" + SEND_STATE_PENDING))
							{
								showResendMenu(chat);
							}
						}
					});		
				}
				else
				{
					holder.imageView.setOnClickListener(new ResponseUtils.NoopClickListener());	
				}
			}
			else
			{
				// A message that has been sent shows no upload overlay.
				holder.sendRateView.setVisibility(View.INVISIBLE);
				holder.sendLayerView.setVisibility(View.INVISIBLE);

				if (!chat.getParams().getFace_type().equals("") && GlobalDefine.getFaceResId(chat.getParams().getFile_url()) != null)
				{
					holder.imageView.setImageResource(GlobalDefine.getFaceResId(chat.getParams().getFile_url()));
				}
				else
				{
					ImageLoader.getInstance().displayDisk(chat.getParams().getFile_url(), holder.imageView, DefaultBitmaps.getTransparent(), imageCache);
				}
				
				// A new pager dialog is created on each bind; it is shown only when the picture is
				// tapped.
				final ImagePagerDialog imageDialog = new ImagePagerDialog(PrivateChatActivity.this);
				
				if (chat.getParams().getFace_type().equals(""))
				{
					holder.imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// When justAdd is set, the list item is used, so that showImageBrowser
							// can match ids against list items.
							if (justAdd == null)
							{
								showImageBrowser(chat, imageDialog);
							}
							else
							{
								showImageBrowser(justAdd, imageDialog);
							}
						}
					});	
				}
				else
				{
					holder.imageView.setOnClickListener(new ResponseUtils.NoopClickListener());
				}
			}

			// set avatar
			ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
			
			// dispaly state
			if (chat.getParams().getFace_type().length() > 0)
			{
				// This last block overrides the visibility set above: stickers drop the bubble,
				// time and read label, while regular pictures get a grey frame.
				holder.sendLayerView.setVisibility(View.GONE);
				holder.sendRateView.setVisibility(View.GONE);
				holder.fakeImageView.setVisibility(View.GONE);
				holder.timeView.setVisibility(View.GONE);
				holder.readStateView.setVisibility(View.GONE);
				holder.sendRootLayout.setBackgroundResource(0);
				holder.imageRootLayout.setBackgroundResource(0);
			}
			else
			{
				holder.fakeImageView.setVisibility(View.VISIBLE);
				holder.timeView.setVisibility(View.VISIBLE);
				holder.readStateView.setVisibility(View.VISIBLE);
				holder.imageRootLayout.setBackgroundColor(0xFF808081);
			}
			
		}


		/** 绑定文字视图 */
		public void bindTextView(ViewHolder holder, final GroupChatContent chat) {
			// Binds the user's own texts: send time taken from the message id, a "read" label once
			// sslRead is set, linkified content and the user's avatar. A fake message whose id is
			// "-2" gets the failed bubble, and tapping it opens the resend menu.
			holder.timeView.setText(ResponseUtils.getSendTimeText(chat.getMid()));
			
			if (chat.isSslRead())
			{
				holder.readStateView.setText("已读");
				holder.readStateView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.readStateView.setVisibility(View.GONE);
			}
			
			holder.contentView.setText(chat.getContent());
			ResponseUtils.linkifyText(holder.contentView, holder.rootLayout);

			ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);

			// A sent message gets an empty click listener, so the bubble still takes taps but does
			// nothing.
			if (chat.isFake())
			{
				if (chat.getMid().equals("" + SEND_STATE_PENDING)) // sending failed
				{
					holder.rootLayout.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.rootLayout.setPadding(BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX);
					holder.rootLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showResendMenu(chat);
						}
					});	
				}
				else
				{
					holder.rootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.rootLayout.setPadding(BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX);
					holder.rootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
				}
			}
			else
			{
				holder.rootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
				holder.rootLayout.setPadding(BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX, BUBBLE_PADDING_PX);
				
				holder.rootLayout.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
					
						
					}
				});
			}
		}

		/**
		 * Returns the message to draw for a row: the original for a forwarded item, otherwise the
		 * item itself.
		 */
		public GroupChatContent getContentAt(int position) {
			GroupChatContent src = (GroupChatContent) getItem(position);
			return unwrapSourceMessage(src);
		}

		@Override
		public int getCount() {
			// Guards against a reload that has not yet produced a list.
			if (messages == null) {
				return 0;
			}
			
			return messages.size();
		}

		/** 取数据 */
		@Override
		public Object getItem(int position) {
			Object obj = null;
			
			// Returns null for positions past the end; readCheckHandler skips such nulls.
			if (messages == null) {
				return null;
			}
			
			if (position >= messages.size()) {
				return null;
			}
			
			obj = messages.get(position);
			
			return obj;
		}
		
		public GroupChatContent unwrapSourceMessage(GroupChatContent chat) {
			// 转发的消息取其原消息
			if (chat.getParams() != null && chat.getParams().getSource_msg() != null) {
				return chat.getParams().getSource_msg();
			}
			
			return chat;
		}

		@Override public long getItemId(int position) { return 0; }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}

		/** 取得item的类型数目 */
		@Override public int getViewTypeCount() { return 13; }

		/** 取得一条数据的类型 */
		@Override
		public int getItemViewType(int position) {
			// Tests run in order: system (with pay notices split off), task notice, forwarded
			// items with an empty id, files, then own versus peer. A forwarded item (src differs
			// from chat) always counts as peer even when the user sent it, so own layouts are used
			// only for direct messages.
			GroupChatContent src = getContentAt(position);
			GroupChatContent chat = (GroupChatContent) getItem(position);
			
			// The system check comes first because these rows may have no params, and later checks
			// call getParams unguarded.
			if (src.getType().equals("system")) {
				if (src.getParams() != null) {
					String msgType = src.getParams().getMsg_type();
					if (msgType.equals("group_pay_notice") || msgType.equals("group_pay_will_exipre")) {
						return ITEM_TYPE_PAY_NOTICE;
					}
				}
				
				return ITEM_TYPE_SYSTEM;
			}
			
			if (src.getType().equals("task_notice")) {
				return ITEM_TYPE_TASK_NOTICE;
			}
			
			// A forward whose original has an empty id gets the placeholder row.
			if ((src != chat) && src.getMid().equals("")) {
				return ITEM_TYPE_UNKNOWN;
			}
			
			// Uploaded non-picture files and shared files use file types, which getView draws as
			// placeholders.
			if ((src.getType().equals("upload_file") && !src.getParams().getMsg_type().equals("pic")) ||
				src.getType().equals("share_file")) {
				
				if (!src.getFrom().equals(currentUser.getId()) || src != chat) {
					return ITEM_TYPE_FILE_OTHER;
				} else {
					return ITEM_TYPE_FILE_SELF;
				}
				
			}
			
			// Own direct messages with an unrecognised msg_type become unknown.
			if (src.getFrom().equals(currentUser.getId()) && src == chat) {
				if (src.getParams().getMsg_type().equals("text")) {
					return ITEM_TYPE_TEXT_SELF;
				}
				
				else if (src.getParams().getMsg_type().equals("pic")) {
					return ITEM_TYPE_PIC_SELF;
				}
				
				else if (src.getParams().getMsg_type().equals("voice")) {
					return ITEM_TYPE_VOICE_SELF;
				}
				
				else {
					return ITEM_TYPE_UNKNOWN;
				}
				
			} else {
				// Peer messages with an unrecognised msg_type fall through to unknown below.
				if (src.getParams().getMsg_type().equals("text")) {
					return ITEM_TYPE_TEXT_OTHER;
				}
				
				else if (src.getParams().getMsg_type().equals("pic")) {
					return ITEM_TYPE_PIC_OTHER;
				}
				
				else if (src.getParams().getMsg_type().equals("voice")) {
					return ITEM_TYPE_VOICE_OTHER;
				}
			}


			return ITEM_TYPE_UNKNOWN;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {		
			View view = null;
			
			// Types with no builder here (pay notice, task notice, files and unknown) get the
			// placeholder layout.
			final int type = getItemViewType(position);
			
			if (type == ITEM_TYPE_TEXT_SELF) {
				view = getMeTextView(position, convertView);
			}
			else if (type == ITEM_TYPE_TEXT_OTHER) {
				view = getOtherTextView(position, convertView);
			}
			else if (type == ITEM_TYPE_PIC_SELF) {
				view = getMePicView(position, convertView);
			}
			else if (type == ITEM_TYPE_PIC_OTHER) {
				view = getOtherPicView(position, convertView);
			}
			else if (type == ITEM_TYPE_VOICE_SELF) {
				view = getMeVoiceView(position, convertView);
			}
			else if (type == ITEM_TYPE_VOICE_OTHER) {
				view = getOtherVoiceView(position, convertView);
			}
			else if (type == ITEM_TYPE_SYSTEM)
			{
				view = getStatView(position, convertView);
			}
			else
			{
				view = getPlaceholderView(position, convertView);
			}
			
			return view;
		}

		public View getMeTextView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_private_chat_me_text, null);
				
				bindAvatarAndTime(holder, view);
				
				holder.nicknameView = (TextView) view.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.chat_root);
				holder.contentView = (TextView) view.findViewById(R.id.chat_content);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			GroupChatContent chat = getContentAt(position);
			GroupChatContent home = (GroupChatContent)getItem(position);
			// Registers the holder under the list item, so refreshItem and the send callbacks can
			// find this row.
			put(holder, home);
			
			bindTextView(holder, chat);
			
			return view;
		}

		/**
		 * Peer texts are not registered with put(), so refreshItem and the callbacks never redraw
		 * them; readCheckHandler and notifyDataSetChanged do.
		 */
		public View getOtherTextView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_private_chat_other_text, null);
				bindAvatarAndTime(holder, view);
				
				holder.nicknameView = (TextView) view.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.chat_root);
				holder.contentView = (TextView) view.findViewById(R.id.chat_content);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final GroupChatContent chat = getContentAt(position);
			// The empty listener keeps the bubble clickable without any action.
			holder.rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			// Once the text is confirmed as read, the read label becomes a destruction countdown.
			if (chat.isSslRead())
			{
				// Ten minus the whole seconds since removeTime. Example: 3500 ms gives 10 - 3 = 7.
				// removeHandler deletes peer messages at 9000 ms, where the label shows 1;
				// negative values are clamped to 1.
				int time = (int) (10L - (System.currentTimeMillis() - chat.getRemoveTime()) / 1000L);
				
				if (time < 0)
				{
					time = 1;
				}
				holder.readStateView.setText(time + "秒后销毁");
				holder.readStateView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.readStateView.setVisibility(View.GONE);
			}
			
			holder.timeView.setText(ResponseUtils.getSendTimeText(chat.getMid()));
			holder.contentView.setText(chat.getContent());
			ResponseUtils.linkifyText(holder.contentView, holder.rootLayout);
			
			// The peer's avatar opens their profile, unless the peer is the current user. Without
			// a known user the avatar is left as it is.
			final GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(getPeerId());
			if (user != null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
			
				holder.avatarView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!user.getUser_id().equals(currentUser.getId()))
						{
							ActivityLauncher.openUserInfo(PrivateChatActivity.this, user);
						}
						
					}
				});
			}
			
			holder.nicknameView.setVisibility(View.GONE);

			return view;
		}

		/**
		 * Builds the user's own picture rows and registers them, so upload progress from
		 * UploadTask can redraw them in place.
		 */
		public View getMePicView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_private_chat_me_pic, null);
				
				bindAvatarAndTime(holder, view);
				
				holder.nicknameView = (TextView) view.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.chat_root);
				holder.imageRootLayout = (RelativeLayout) view.findViewById(R.id.chat_img_root);
				holder.imageView = (GifImageView) view.findViewById(R.id.chat_img);
				holder.sendLayerView = (ImageView) view.findViewById(R.id.chat_send_layer);
				holder.sendRateView = (TextView) view.findViewById(R.id.chat_send_rate);
				holder.sendRootLayout = (LinearLayout) view.findViewById(R.id.chat_send_root);
				holder.fakeImageView = (ImageView) view.findViewById(R.id.imageView1);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			GroupChatContent chat = getContentAt(position);
			GroupChatContent home = (GroupChatContent)getItem(position);
			// Registered under the list item, while bindPicView receives the unwrapped message and
			// the list item as justAdd.
			put(holder, home);
			bindPicView(holder, chat, home);
			return view;
		}

		/**
		 * Peer pictures are never drawn inline. The row shows a fixed 165x70dp placeholder with a
		 * watch button, and long pressing the button opens the secret picture dialog.
		 */
		public View getOtherPicView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_private_chat_other_pic, null);
				
				bindAvatarAndTime(holder, view);
				
				holder.nicknameView = (TextView) view.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.chat_root);
				holder.imageRootLayout = (RelativeLayout) view.findViewById(R.id.chat_img_root);
				holder.imageView = (GifImageView) view.findViewById(R.id.chat_img);
				holder.sendRootLayout = (LinearLayout) view.findViewById(R.id.chat_send_root);
				holder.watchButton = (Button) view.findViewById(R.id.chat_img_watch_btn);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final GroupChatContent chat = getContentAt(position);
			holder.imageView.setImageResource(0);

			holder.timeView.setText(ResponseUtils.getSendTimeText(chat.getMid()));
			
			GroupChatContent home = (GroupChatContent)getItem(position);
			holder.imageView.setImageDrawable(null);
			holder.imageView.setImageResource(R.drawable.ssl_default_pic);
			
			holder.watchButton.setBackgroundResource(R.drawable.private_chat_pic_btn_bg);
			
			// Only a long press opens the picture, and the next ACTION_UP (the release) closes it
			// through dispatchTouchEvent.
			holder.watchButton.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					showSecretImage(chat);
					return false;
				}
			});
			
			// The size is fixed no matter what size the picture itself has.
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.imageRootLayout.getLayoutParams();
			layoutParams1.width = ResponseUtils.dpToPx(165.0f);
			layoutParams1.height = ResponseUtils.dpToPx(70.0f);
			holder.imageRootLayout.setLayoutParams(layoutParams1);
			
			final GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(getPeerId());
			if (user != null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
				holder.avatarView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!user.getUser_id().equals(currentUser.getId()))
						{
							ActivityLauncher.openUserInfo(PrivateChatActivity.this, user);
						}
						
					}
				});
			}
			
			holder.nicknameView.setVisibility(View.GONE);
			
			holder.timeView.setVisibility(View.VISIBLE);
			holder.readStateView.setVisibility(View.VISIBLE);
			holder.imageRootLayout.setBackgroundColor(0xFF808081);

			return view;
		}

		/**
		 * Builds the user's own voice rows with the user's avatar and registers them for playback
		 * and upload callbacks.
		 */
		public View getMeVoiceView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_private_chat_me_voice, null);
				bindAvatarAndTime(holder, view);
				
				holder.nicknameView = (TextView) view.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.chat_root);
				holder.voiceIconView = (ImageView) view.findViewById(R.id.chat_voice_icon);
				holder.voicePlayingView = (ImageView) view.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRootLayout = (LinearLayout) view.findViewById(R.id.chat_send_root);
				holder.voiceLoadingView = (ProgressBar) view.findViewById(R.id.chat_voice_loading);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			

			GroupChatContent chat = getContentAt(position);
			GroupChatContent home = (GroupChatContent)getItem(position);
			put(holder, home);
			ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
			bindVoiceView(holder, chat);
			
			return view;
		}

		/**
		 * Builds the peer's voice rows and registers them, so playback callbacks can redraw them
		 * before onPlaybackStopped deletes the message.
		 */
		public View getOtherVoiceView(int position, View convertView) {
			ViewHolder holder = null;
			View view = convertView;
			
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_private_chat_other_voice, null);
				bindAvatarAndTime(holder, view);
				
				holder.nicknameView = (TextView) view.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.chat_root);
				holder.voiceIconView = (ImageView) view.findViewById(R.id.chat_voice_icon);
				holder.voicePlayingView = (ImageView) view.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRootLayout = (LinearLayout) view.findViewById(R.id.chat_send_root);
				holder.voiceLoadingView = (ProgressBar) view.findViewById(R.id.chat_voice_loading);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			

			GroupChatContent chat = getContentAt(position);
			GroupChatContent home = (GroupChatContent)getItem(position);
			put(holder, home);
			holder.nicknameView.setVisibility(View.GONE);
			
			
			final GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(getPeerId());
			if (user != null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
				holder.avatarView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!user.getUser_id().equals(currentUser.getId()))
						{
							ActivityLauncher.openUserInfo(PrivateChatActivity.this, user);
						}
						
					}
				});
			}
			
			bindVoiceView(holder, chat);
			
			return view;
		}
		/**
		 * Sets the voice row's look and tap action from the message state: fake with id "-2" shows
		 * a failed bubble and taps resend; other fake messages show a spinner; a playing message
		 * animates and taps stop; a loading message spins and ignores taps; anything else shows
		 * the play icon and taps play.
		 */
		public void bindVoiceView(ViewHolder holder, final GroupChatContent chat) {
			// playVoiceListener reads the message back from this tag.
			holder.rootLayout.setTag(chat);
			holder.timeView.setText(ResponseUtils.getSendTimeText(chat.getMid()));

			if (chat.isSslRead())
			{
				holder.readStateView.setText("已读");
				holder.readStateView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.readStateView.setVisibility(View.GONE);
			}
			
			if (chat.isReaded()) {
				holder.voiceIconView.setImageResource(R.drawable.chat_voice_not_play_icon);
			} else {
				holder.voiceIconView.setImageResource(R.drawable.chat_voice_playing_icon);
			}
			
			// Fake messages are local sends that have not been confirmed yet.
			if (chat.isFake()) {
				if (chat.getMid().equals(String.valueOf(SEND_STATE_PENDING))) {
					holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRootLayout.setPadding(0, 0, 0, 0);
					holder.rootLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showResendMenu(chat);
						}
					});	
					holder.voiceLoadingView.setVisibility(View.INVISIBLE);
					holder.voicePlayingView.setVisibility(View.INVISIBLE);
					holder.voiceIconView.setVisibility(View.VISIBLE);
				} else {
					holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.sendRootLayout.setPadding(0, 0, 0, 0);
					
					holder.rootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
					
					holder.voiceLoadingView.setVisibility(View.VISIBLE);
					holder.voicePlayingView.setVisibility(View.INVISIBLE);
					holder.voiceIconView.setVisibility(View.INVISIBLE);
					holder.sendRootLayout.setBackgroundResource(R.drawable.ssl_chat_bg);
					holder.rootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
				}
			} else {
				// Sent messages take the left or right bubble depending on the sender.
				if (chat.getFrom().equals(currentUser.getId()))
				{
					holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
				}
				else
				{
					holder.sendRootLayout.setBackgroundResource(R.drawable.chat_bubble_left_bg_secret);
				}
				holder.sendRootLayout.setPadding(0, 0, 0, 0);
				
				// The voicePlayingView drawable must be an AnimationDrawable, or this cast throws;
				// the same applies to the stop branch below.
				if (chat.isPlaying()) {
					holder.voiceIconView.setVisibility(View.INVISIBLE);
					holder.voiceLoadingView.setVisibility(View.INVISIBLE);
					holder.voicePlayingView.setVisibility(View.VISIBLE);
					AnimationDrawable animationDrawable= (AnimationDrawable) holder.voicePlayingView.getDrawable();
					
					if(!animationDrawable.isRunning()) {
						animationDrawable.start();
					}
					
					holder.rootLayout.setOnClickListener(stopVoiceListener);
					
				} else if (chat.getSendPercent() == SEND_STATE_PENDING) {
					// Set by onDownloadStarted while the audio is being fetched.
					holder.voiceIconView.setVisibility(View.INVISIBLE);
					holder.voicePlayingView.setVisibility(View.INVISIBLE);
					holder.voiceLoadingView.setVisibility(View.VISIBLE);
					holder.rootLayout.setOnClickListener(new ResponseUtils.NoopClickListener());
				} else {
					holder.voiceIconView.setVisibility(View.VISIBLE);
					holder.voicePlayingView.setVisibility(View.INVISIBLE);
					holder.voiceLoadingView.setVisibility(View.INVISIBLE);
					AnimationDrawable animationDrawable= (AnimationDrawable) holder.voicePlayingView.getDrawable();
					
					if(animationDrawable.isRunning()) {
						animationDrawable.stop();
					}
					
					holder.rootLayout.setOnClickListener(playVoiceListener);

				}
			}

		}
	}

	/**
	 * 滚动到列表底部；force为false时仅在已接近底部时滚动
	 */
	public void scrollToBottom(boolean force)
	{
		// Forced mode always selects past the last item. Otherwise it scrolls only when the last
		// item is visible and its bottom lies less than 130dp beyond the list height. Example at
		// density 2: list height 1000, last row top 900 and height 300 give 200, which is below
		// 260, so it scrolls.
		if (messages != null)
		{
			Log.v("ChatTest", "getLastVisiblePosition" + chatListView.getLastVisiblePosition());
			Log.v("ChatTest", "mChatList.size()" + messages.size());

			if (force)
			{
				chatListView.setSelection(messages.size() + 1);
			}
			else
			{
				if (chatListView.getLastVisiblePosition() >= messages.size() - 1)
				{
					View lastView = chatListView.getChildAt(chatListView.getLastVisiblePosition() - chatListView.getFirstVisiblePosition());
					
					if (lastView != null)
					{
						if (lastView.getMeasuredHeight() + lastView.getTop() - chatListView.getHeight() < ResponseUtils.dpToPx(130.0f))
						{
							chatListView.setSelection(messages.size() + 1);
						}
					}
				}
			}
		}		
	}

	
	public void initInputViews()
	{
		// Touch handlers set up here use chatManager, which onCreate creates after initViews; they
		// fire only on later user touches.
		bottomCoverLayout = (RelativeLayout) findViewById(R.id.bottom_cover);
		voiceInputRoot = (LinearLayout) findViewById(R.id.groups_chat_bottom_voice_root);
		textInputRoot = (LinearLayout) findViewById(R.id.groups_chat_bottom_text_root);
		
		textModeButton = (RelativeLayout) findViewById(R.id.groups_chat_text_mode_btn);
		textModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchInputMode(false);
			}
		});
		
		voiceModeButton = (RelativeLayout) findViewById(R.id.groups_chat_voice_mode_btn);
		voiceModeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchInputMode(true);
			}
		});
		
		
		voiceButton = (RelativeLayout) findViewById(R.id.groups_chat_voice_btn);
		voiceButton.setOnTouchListener(new OnTouchListener() {

			
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts recording, releasing cancels or finishes it depending on
				// voiceCancelled, and the label and background are restored on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					chatManager.startRecording(0);
					voiceStateText.setText("松开发送");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_secret);
					voiceCancelled = false;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (voiceCancelled)
					{
						chatManager.cancelRecording();
					}
					else
					{
						chatManager.finishRecording();
					}
					
					voiceStateText.setText("按住说话");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_n);
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Y is measured from the top of the button, so -200 means 200 px above it. The
					// flag flips only when the finger crosses that line, so each prompt is shown
					// once per crossing.
					if (event.getY() < -200 && !voiceCancelled)
					{
						voiceCancelled = true;
						chatManager.showReleaseToCancel();
					}
					else if (event.getY() >= -200 && voiceCancelled)
					{
						voiceCancelled = false;
						chatManager.showSlideToCancel();
					}
				}
				// Consuming every event keeps the MOVE and UP events coming to this button.
				return true;
			}
		});
		
		voiceStateText = (TextView) findViewById(R.id.groups_chat_voice_state);

		messageEditText = (EditText) findViewById(R.id.groups_chat_edittext);
		
		// The enter key sends the trimmed draft, the same way the send button does.
		messageEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id reported for the enter key.
				if (actionId == EditorInfo.IME_NULL) {
					String message = messageEditText.getText().toString().trim();
					
					// Text that is only whitespace trims to empty and is not sent.
					if (message != null && !message.equals("")) {
						messageEditText.setText("");
						
						GroupDataService.getInstance().sendTextMessage(chatId, message);
						markNewChatRead();
					}
				}
				return true;
			}
		});
		
		// afterTextChanged keeps the send and picture buttons in step with the draft.
		messageEditText.addTextChangedListener(new TextWatcher()
		{
			private CharSequence before;
			@Override
			public void afterTextChanged(Editable s)
			{
				updateSendButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				before = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});


		picButton = (RelativeLayout) findViewById(R.id.groups_chat_pic_btn);
		picButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPicSourceMenu();
			}
		});
		
		sendButton = (RelativeLayout) findViewById(R.id.groups_chat_send_btn);
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message = messageEditText.getText().toString().trim();
				
				if (message != null && !message.equals("")) {
					messageEditText.setText("");
					GroupDataService.getInstance().sendTextMessage(chatId, message);
					markNewChatRead();
				}
			}
		});
		// Starts in text mode with the buttons matching the empty draft.
		switchInputMode(false);
		updateSendButton();
		
	}
	
	
	
	public void launchCamera() {
		
		// The photo goes to a timestamped path under imageDir. onSaveInstanceState keeps the path
		// so a recreated activity can still find it. Request code 8 is matched in
		// onActivityResult.
		cameraImagePath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(new File(cameraImagePath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 8);
	}
	
	public void openAlbum()
	{
		ActivityLauncher.openPhotoSelectorDefault(this, false);	
	}
	
	public void showPicSourceMenu()
	{
		// The keyboard is hidden first so the dialog is not covered.
		ResponseUtils.hideKeyboard(this, messageEditText);
		final ArrayList<String> items = new ArrayList<String>();
		
		items.add("相机");
		items.add("从相册选择");
		items.add("取消");
		
		final CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
		
		DialogHelper.createTitledDialog(this, "")
		.setItems(cs, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				final CharSequence item = cs[which];
				
				// Options are matched by their label text, so the labels here and in the list must
				// match; "cancel" only dismisses the dialog.
				if (item.equals("相机"))
				{
					launchCamera();
				}
				else if (item.equals("从相册选择"))
				{
					openAlbum();
				}	
			}
		})
		.setTitle("请选择")
		.create().show();
	}
	
	/**
	 * Menu for a failed send: resend by msg_type, or delete the message.
	 */
	public void showResendMenu(final GroupChatContent chat)
	{
		final ArrayList<String> items = new ArrayList<String>();
		
		items.add("重新发送");
		items.add("删除");
		
		
		final CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
		DialogHelper.createTitledDialog(this, "")
		.setItems(cs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = cs[which];
				
				if (item.equals("重新发送"))
				{
					if (chat.getParams().getMsg_type().equals("pic")) {
						resendPic(chat);
					} else if (chat.getParams().getMsg_type().equals("voice")) {
						resendVoice(chat);	
					} else if (chat.getParams().getMsg_type().equals("text")) {
						resendText(chat);
					}
				}
				else if (item.equals("删除"))
				{
					// Deleting removes the message from the service and reloads the list; its
					// media file is not deleted here.
					GroupDataService.getInstance().removeChatMessage(chatId, chat);
					reloadMessages(false);
				}
				
			}

		})
		.setTitle("请选择")
		.create().show();
	}
	public void deleteMediaFile(GroupChatContent chat)
	{
		// Deletes the local copy of a message's media once it is destroyed: voice through the file
		// found for the URL, pictures through their cache path. Messages without params or URL are
		// skipped.
		if (chat.getParams() != null && !chat.getParams().getFile_url().equals(""))
		{
			if (chat.getParams().getMsg_type().equals("voice"))
			{
				File file = ResponseUtils.getExistingFile(chat.getParams().getFile_url());
				if (file != null && file.exists())
				{
					file.delete();
				}
			}
			else if (chat.getParams().getMsg_type().equals("pic"))
			{
				ResponseUtils.deleteFile(ResponseUtils.getCachePathTruncated(chat.getParams().getFile_url()));
			}
		}
		
	}
	
	public void resendPic(GroupChatContent chat) {
		// An empty URL means the upload never finished, so the picture is uploaded again. This
		// task is not added to uploadTasks, so when it finishes it does not start the queued
		// tasks.
		if (chat.getParams().getFile_url().equals(""))
		{
			new UploadTask(chat).executeOnExecutor(NetTask.executor);
		}
		else
		{
			// The upload already succeeded, so only the message is sent again, with its id reset
			// to "-1" and its row redrawn first.
			chat.setMid("-1");
			refreshItem(chat);
			GroupDataService.getInstance().sendMessage(chat, true);
		}
		
	}
	
	public void resendText(GroupChatContent chat) {
		chat.setMid("-1");
		refreshItem(chat);
		GroupDataService.getInstance().sendMessage(chat, true);
	}
	
	public void resendVoice(GroupChatContent chat) {
		if (!ResponseUtils.isHttpUrl(chat.getParams().getFile_url())) {
			// A URL that is not http is still the local recording, so it is uploaded again through
			// chatManager, whose onUploadResult then sends it.
			chatManager.uploadFile(chat, chat.getParams().getFile_url());
		} else {
			chat.setMid("-1");
			refreshItem(chat);
			GroupDataService.getInstance().sendMessage(chat, true);
		}
	}

	/** 刷新单项 */
	public void refreshItem(final GroupChatContent chat) {
		// Redraws one registered row with the bind method for its msg_type. Rows that are not
		// registered, such as peer texts and peer pictures, are left alone.
		final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
			
		if (holder != null) {
			if (chat.getParams().getMsg_type().equals("text")) {
				chatAdapter.bindTextView(holder, chat);
			} else if (chat.getParams().getMsg_type().equals("pic")) {
				chatAdapter.bindPicView(holder, chat, null);
			} else if (chat.getParams().getMsg_type().equals("voice")) {
				chatAdapter.bindVoiceView(holder, chat);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Any finger release anywhere closes the secret picture dialog, so it stays open only
	    // while a finger is down.
	    if (secretImageDialog != null && ev.getAction() == MotionEvent.ACTION_UP) {
	    	secretImageDialog.dismiss();
	    } 
	    return super.dispatchTouchEvent(ev);
	}

	/**
	 * Uploads one local picture and reports progress through progressHandler. On success it sends
	 * the message; on failure it marks the row as failed. Either way it then starts the next
	 * queued task.
	 */
	public class UploadTask extends AsyncTask<Void, Void, Void> {

		private UploadFileResultContent uploadResult = null;
		
		private GroupChatContent groupChat;
		
		UploadTask(GroupChatContent groupChat) {
			this.groupChat = groupChat;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on a background thread. Progress reaches the UI through progressHandler.
			uploadResult = GroupApi.uploadFile(groupChat.getParams().getMsg_type(), groupChat.getParams().getFake_file_path(), progressHandler);
			return null;
		}
		
		/**
		 * Created as a field while the task is constructed on the main thread, so its messages are
		 * handled on the main thread.
		 */
		private Handler progressHandler = new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(groupChat);
				
				// Non-negative values are progress percentages.
				if (message.what >= 0)
				{
					groupChat.setSendPercent(message.what);
				}
				else if (message.what == -9527)
				{
					// The -9527 code, posted by onPostExecute on failure, resets the progress and
					// sets the id to "-2", which bindPicView shows as failed with resend.
					groupChat.setSendPercent(0);
					groupChat.setMid("-2");
				}
				
				if (holder != null) {
					chatAdapter.bindPicView(holder, groupChat, null);
				}				
			};
		};

		@Override
		protected void onPreExecute() {
			// Sending 0 first draws the row before any progress arrives.
			progressHandler.sendEmptyMessage(0);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (ResponseUtils.checkResponse(uploadResult, PrivateChatActivity.this, false))
			{
				// Moves the local file to the cache path derived from the returned URL, then
				// stores the URL and the server's size values in the message.
				ResponseUtils.renameFile(groupChat.getParams().getFake_file_path(), ResponseUtils.getCachePathTruncated(uploadResult.getData().getUrl()));
				groupChat.getParams().setFile_url(uploadResult.getData().getUrl());
				groupChat.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
				groupChat.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
				groupChat.getParams().setSize(uploadResult.getData().getSize());
				
				// 100 hides the overlay, since only 1..99 shows it.
				progressHandler.sendEmptyMessage(100);
				
				GroupDataService.getInstance().sendMessage(groupChat, false);
				markNewChatRead();
			}
			else
			{
				progressHandler.sendEmptyMessage(-9527);
			}
			
			// Only a task taken out of the queue starts the next head; tasks started by resendPic
			// were never queued.
			boolean wasQueued = uploadTasks.remove(this);
			
			if (wasQueued && !uploadTasks.isEmpty())
			{
				uploadTasks.get(0).executeOnExecutor(NetTask.executor);
			}
		}
	}
	
	/**
	 * Builds a local picture message with id "-1", adds it to the service, and queues its upload.
	 */
	public void sendPicture(String filePath) {
		GroupChatContent fakeChat = new GroupChatContent();
		fakeChat.setTarget(chatId);
		fakeChat.setIsSendByP2P("true");
		fakeChat.setRid(chatId);
		fakeChat.setFrom(currentUser.getId());
		fakeChat.setType("chat4ssl");
		fakeChat.setSsl("true");
		fakeChat.setMid("-1");
		int[] imageSize = ResponseUtils.getImageSize(filePath);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("pic");
		params.setFake_file_path(filePath);
		params.setWidth(String.valueOf(imageSize[0]));
		params.setHeight(String.valueOf(imageSize[1]));
		fakeChat.setParams(params);
		
		GroupDataService.getInstance().addLocalMessage(fakeChat);
		
		UploadTask task = new UploadTask(fakeChat);
		uploadTasks.add(task);
		// Starts the task only if the queue was empty. Example: three album photos start the first
		// upload, and the other two run one after another as each finishes.
		if (uploadTasks.size() == 1)
		{
			task.executeOnExecutor(NetTask.executor);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 8 comes from launchCamera, and the photo at cameraImagePath is copied by
		// saveTempUpload before sending.
		if (requestCode == 8 && resultCode == RESULT_OK) {
			String imagePath = ResponseUtils.saveTempUpload(cameraImagePath);
			if (imagePath != null && !imagePath.equals("")) {
				sendPicture(imagePath);
			}
		} else if (requestCode == 11 && resultCode == RESULT_OK) {
			// Request code 11 returns the chosen paths under "key_photos", and each is sent in
			// order through the upload queue.
			@SuppressWarnings("unchecked")
			List<String> ps = (List<String>)data.getExtras().getSerializable("key_photos");
			
			for (String path : ps) {
				sendPicture(path);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The chat id comes from the "INTENT_GROUP_ID_KEY" extra.
		String chatId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		
		this.chatId = chatId;
		if (savedInstanceState != null) {
			// Restores the camera path so a result that arrives after recreation can still find
			// the photo.
			cameraImagePath = savedInstanceState.getString("camera_image_path", "");
		}
		setContentView(R.layout.activity_private_chat);
		initViews();
		
		// The guard keeps a single controller, and it must come after initViews because bindViews
		// uses keyboardLayout.
		if (chatManager == null) {
			chatManager = new AttachmentController(this);
			chatManager.setListener(this);
			chatManager.bindViews(savedInstanceState, keyboardLayout);
		}
		
		// A private chat with oneself closes at once, before anything is fetched.
		if (getPeerId().equals(currentUser.getId()))
		{
			finish();
			return;
		}
		
		// Clears the cached messages so the fetched list replaces them.
		GroupDataService.getInstance().removeGroupChats(chatId);
		fetchChatInfo();
		
		GroupNotificationManager.getInstance().clearChats();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("camera_image_path", cameraImagePath);
	}
	
	@Override
	public void handleEvent(int type, Object data)
	{
		super.handleEvent(type, data);
		
		// Event type 14 for this chat refreshes the rows and queues any messages now flagged as
		// read.
		if (type == 14 && ((String) data).equals(chatId))
		{
			chatAdapter.notifyDataSetChanged();
			markSslRead();
		}
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object data)
	{
		
		// Only private GroupChatContent events for this chat trigger a reload, and only while the
		// app is in the foreground.
		if (data instanceof GroupChatContent)
		{
			GroupChatContent chat = (GroupChatContent)data;
		
			// An incoming private message for this chat reloads the list while the app is in the
			// foreground. The super result is returned either way.
			if (chat != null && chat.getSsl().equals("true"))
			{
				if (chatId.equals(chat.getSSLChatID()))
				{
					if (!ResponseUtils.isAppInBackground(IKanApplication.appContext))
					{

						reloadMessages(false);	
					}
				}
			}
		}
		
		return super.shouldIgnoreEvent(data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key clears this chat's cached messages, just as the title bar's back
		// button does.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			GroupDataService.getInstance().removeGroupChats(chatId);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Polling loops also check paused, so a tick that is already running stops even if its
		// message was not removed.
		paused = true;
		
		// Stops any playback or recording before the loops stop.
		chatManager.stopAll();
		
		// Removes the pending ticks; onCurrentUserChanged posts them again.
		removeHandler.removeMessages(0);
		readCheckHandler.removeMessages(0);
		GroupDataService.getInstance().updateMediaCount(chatId, countMediaMessages());
		
		stopNetCheck();
	}
	
	@Override
	public void onPlaybackStopped(Object record)
	{
		// Once playback stops, a peer voice message is deleted and the list reloaded, so it can be
		// heard only once; the user's own message is only redrawn.
		GroupChatContent chat = (GroupChatContent)record;
		chat.setPlaying(false);
		
		final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder)chatAdapter.findKey(chat);
		
		if (!chat.getFrom().equals(currentUser.getId()))
		{
			GroupDataService.getInstance().removeChatMessage(chatId, chat);
			reloadMessages(false);
		}
		else
		{
			if (holder != null) {
				chatAdapter.bindVoiceView(holder, chat);
			}
		}
	}

	@Override
	public void onUploadResult(Object record, UploadFileResultContent result, String localPath)
	{
		GroupChatContent chat = (GroupChatContent)record;
		// Moves the recording to the voice cache path derived from the returned URL, stores the
		// URL and sends the message.
		ResponseUtils.renameFile(localPath, ResponseUtils.getVoiceCachePath(result.getData().getUrl()));
		
		chat.getParams().setFile_url(result.getData().getUrl());
		GroupDataService.getInstance().sendMessage(chat, false);
		markNewChatRead();
	}

	@Override
	public Object startUpload(String path, int duration, int startTime)
	{
		// Builds the local voice message shown while it uploads, with the same fields as
		// sendPicture's picture message.
		GroupChatContent retVal = new GroupChatContent();
		retVal.setTarget(chatId);
		retVal.setIsSendByP2P("true");
		retVal.setRid(chatId);
		retVal.setFrom(currentUser.getId());
		retVal.setType("chat4ssl");
		retVal.setSsl("true");
		// Set as readed so the user's own recording shows the played icon.
		retVal.setReaded(true);
		retVal.setMid("-1");
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("voice");
		params.setFile_url(path);
		params.setLength(String.valueOf(duration));
		retVal.setParams(params);
		// Added before returning, so the row appears at once, and the list is scrolled to it.
		GroupDataService.getInstance().addLocalMessage(retVal);
		scrollToBottom(true);
		return retVal;
	}

	@Override
	public void onCurrentUserChanged(boolean forceMode)
	{
		// Sets the title from the peer's nickname and restarts the loops. A peer that cannot be
		// found closes the activity.
		GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(getPeerId());
		
		if (user != null)
		{
			titleLeftText.setText(user.getNickname());
			// The first call skips the reload because fetchChatInfo reloads when its result
			// arrives.
			if (!firstLoad)
			{
				reloadMessages(false);
			}
			paused = false;
			firstLoad = false;
			chatManager.loadCurrentUser();
			// The loops start staggered: removal after 100 ms, the read check after 200 ms, and
			// the network poll at once.
			removeHandler.sendEmptyMessageDelayed(0, 100);
			readCheckHandler.sendEmptyMessageDelayed(0, 100 * 2);
			startNetCheck(true);
		}
		else
		{
			finish();
		}
	}
}
