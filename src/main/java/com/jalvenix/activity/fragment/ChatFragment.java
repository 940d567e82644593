/*
 * Shows one group or one-to-one chat as a ListView of messages and provides the input bar below
 * it. reloadMessages takes the message list from GroupDataService, and ChatListAdapter draws each
 * entry with one of thirteen row types chosen by sender, message type and whether it wraps a
 * quoted source message. New text, voice, picture, sticker and file sends build local
 * GroupChatContent objects with mid "-1", hand them to GroupDataService, and later update their
 * row through the adapter's holder map; a mid of "-2" draws a failed bubble with a resend menu.
 * While resumed, one Handler polls the socket state every second and another polls read receipts,
 * feeding the footer under the list. setChatTarget must run before onCreateView, because view
 * setup and the voice controller use the activity and view it stores.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ChatEmojiManager;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.FileUploader;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupsHelper.NoopClickListener;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.ThrottledTouchListener;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.UploadCallback;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ChatCheckContent;
import com.jalvenix.content.ChatEmojiContent;
import com.jalvenix.content.ChatListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupChatContent.Params;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ReadedUserListContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ChatOperateDialog;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.custom.InputPanelLayout;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreHeader;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ChatFragment extends Fragment implements UploadCallback {
	/**
	 * Ten dp converted to pixels once when the class loads; used as the inner padding whenever a
	 * bind method resets a chat bubble background, since a new background drawable can replace the
	 * view's padding.
	 */
	private static final int BUBBLE_PADDING = GroupsHelper.dpToPx(10);
	/**
	 * Eighteen drawable resource ids in rows of six. Only the second face-pager tab uses them:
	 * onCreateView wraps each id in a ChatEmojiContent, and tapping one sends a sticker message
	 * through sendFacePic using GlobalDefine.getFaceUrl on that id.
	 */
	private static final Integer[] FACE_DRAWABLE_IDS = {
			R.drawable.face_reliable,
			R.drawable.face_ok,
			R.drawable.face_thumb_up,
			R.drawable.face_pity, 
			R.drawable.face_hehe,
			R.drawable.face_fighting,
			
			R.drawable.face_what,
			R.drawable.face_interesting,
			R.drawable.face_money_money,
			R.drawable.face_forget_it, 
			R.drawable.face_have_meeting,
			R.drawable.face_important,
			
			R.drawable.face_angry,
			R.drawable.face_dizzy,
			R.drawable.face_noword,
			R.drawable.face_exhausted, 
			R.drawable.face_sleepy,
			R.drawable.face_let_me,
			};
	
	/**
	 * Row type ids. getItemViewType returns one of these, and getView picks the matching builder.
	 * ListView keeps a separate recycling pool per id, so a convertView handed to a builder always
	 * comes from the same layout and carries the same ViewHolder fields.
	 */
	private static final int TYPE_ME_TEXT = 0;
	private static final int TYPE_OTHER_TEXT = 1;
	private static final int TYPE_ME_VOICE = 2;
	private static final int TYPE_OTHER_VOICE = 3;
	private static final int TYPE_ME_PIC = 4;
	private static final int TYPE_OTHER_PIC = 5;
	private static final int TYPE_STAT = 6;
	private static final int TYPE_TASK = 7;
	private static final int TYPE_RESERVED = 8;
	private static final int TYPE_OTHER_FILE = 9;
	private static final int TYPE_ME_FILE = 10;
	private static final int TYPE_EMPTY = 11;
	private static final int TYPE_PAYMENT = 12;
	private static final int TYPE_COUNT = 13;
	
	/**
	 * Tab titles double as keys: the tab listener turns a title back into a pager index through
	 * faceTabTitles.indexOf, so each title must be unique and the list order must match the pager
	 * page order.
	 */
	private static final String TAB_TMOJI = "Tmoji";
	private static final String TAB_FACE = "小蓝领";
	
	// send/play states of a voice message
	private static final int VOICE_STATE_LOADING = -2;
	/**
	 * Negative so that they can share GroupChatContent.sendPercent with picture upload percentages
	 * of 0 to 100 without clashing. onDownloadStarted sets LOADING, onPlaybackStarted sets
	 * PLAYING, and onPlaybackFailed and markMessagesNotPlaying set IDLE; bindVoice only tests for
	 * LOADING, and the playing look comes from isPlaying.
	 */
	private static final int VOICE_STATE_PLAYING = -3;
	private static final int VOICE_STATE_IDLE = -4;
	

	private ListView listView;
	private ChatListAdapter chatAdapter;
	/**
	 * The list object owned by GroupDataService for this conversation, fetched again on every
	 * reloadMessages; the adapter, the gallery and the history loader all read it directly, so it
	 * holds the wrapper messages and not their unwrapped sources.
	 */
	private ArrayList<GroupChatContent> chatList;
	/**
	 * View handed in by setChatTarget and passed to voiceController.bindViews; it is not the
	 * layout this fragment inflates in onCreateView.
	 */
	private View fragmentView;

	/**
	 * True until the first refreshChat finishes. While it is true, reloadMessages relabels
	 * leftover "-1" mids as "-2" and looks for highlightMid, and refreshChat starts loadChatInfo
	 * and leaves the load-more header active.
	 */
	boolean firstLoad = true;
	private ChatActivity chatActivity = null;
	private LayoutInflater inflater = null;
	/**
	 * Page index given by the activity; onResume compares it with chatActivity.getPendingRequest
	 * to decide between a full onEnterChat and a plain reload.
	 */
	private int pagePosition = 0;
	
	/**
	 * One cache shared by every avatar and picture load in the adapter; onDestroyView releases it
	 * when the view goes away.
	 */
	private ImageCache imageCache = new ImageCache();

	private UserProfile currentUser = null;

	/**
	 * Upper bound for picture rows, set in initViews from the screen width, with the height bound
	 * fixed at four thirds of the width; both are zero until initViews runs.
	 */
	private int maxImageWidth = 0;
	private int maxImageHeight = 0;
	/**
	 * Lower bound of fifty dp per side, so tiny images are enlarged to a tappable size by the row
	 * sizing code.
	 */
	private int minImageWidth = GroupsHelper.dpToPx(50);
	private int minImageHeight = GroupsHelper.dpToPx(50);
	private InputPanelLayout inputPanel;
	private RelativeLayout textModeButton;
	private RelativeLayout voiceModeButton;
	private RelativeLayout voiceButton;
	private TextView voiceStateText;
	private EditText inputEditText;
	private RelativeLayout picButton;
	private RelativeLayout sendButton;
	private LinearLayout voiceBottomRoot;
	private LinearLayout textBottomRoot;
	private VoiceMessageController voiceController;
	/**
	 * True while a press on the voice button has moved more than 200 pixels above the button's top
	 * edge; on release it decides between cancelRecording and finishRecording.
	 */
	private boolean voiceCancelled = false;
	private LinearLayout showFaceButton;
	private KeyboardLayout rootLayout;

	/**
	 * Conversation id from setChatTarget. A "p2p_" prefix marks a one-to-one chat; loadChatInfo
	 * strips that prefix, and the API calls for one-to-one chats use chatActivity.getPlainGroupId
	 * instead.
	 */
	private String groupId = "";
	/**
	 * Set only from the id prefix in setChatTarget. buildReadText and loadChatInfo read this
	 * field, while the send paths ask chatActivity.isGroupChat instead.
	 */
	private boolean isGroupChat = true;
	/**
	 * Message id to bring into view on the first load; reloadMessages records its index in
	 * scrollIndex, selects it once, then resets scrollIndex to -1.
	 */
	private String highlightMid = "";
	private int scrollIndex = -1;
	private ViewPager facePager;
	private TabPagerAdapter facePagerAdapter;
	/**
	 * Page classes handed to the face pager adapter, one entry per tab; setupFacePager rebuilds it
	 * on every call so pages never pile up.
	 */
	private ArrayList<Object> pageClasses = new ArrayList<Object>();
	private RelativeLayout coverLayout;
	private ImageView[] faceDots;
	public LoadMoreHeader refreshLayout;
	/**
	 * Last keyboard height measured by the global layout listener; kept so that the same height is
	 * not stored or applied again on every layout pass.
	 */
	private int keyboardHeight = 0;
	/**
	 * File and text handed in by setChatTarget to be sent once the chat opens; sendPendingContent
	 * sends the file if there is one and otherwise the text, then clears what it sent.
	 */
	private GroupFileContent pendingFile = null;
	private String pendingText = "";
	private RelativeLayout bottomRoot;
	private RelativeLayout bottomFaceRoot;
	/**
	 * Queue of picture uploads. Only the task at the head runs; when it finishes it removes itself
	 * and starts the first waiting task, so pictures upload one at a time in the order they were
	 * queued.
	 */
	private ArrayList<PicSendTask> pendingTasks = new ArrayList<ChatFragment.PicSendTask>();
	/**
	 * Full-screen gallery dialog built in onCreateView after initViews; the picture rows pass it
	 * to showImageGallery.
	 */
	private ImagePagerDialog imageViewer;
	private ImageView deleteButton;
	/**
	 * Handles the message posted by scrollToBottom: it focuses the input box and opens the
	 * keyboard, and collapses the input panel's placeholder when a keyboard height is already
	 * known so the keyboard takes its place.
	 */
	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			inputEditText.requestFocus();
			GroupsHelper.focusAndShowKeyboard(chatActivity, inputEditText);
			if(inputPanel.hasSavedKeyboardHeight())
				inputPanel.toggleInput(false);
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Non-null only while an emoji load is running; startEmojiLoad uses it to avoid starting a
	 * second load.
	 */
	private EmojiLoadTask emojiLoadTask;
	private List<ChatEmojiContent> emojiList = null;
	private IndicateTabView faceIndicateTab;
	private ArrayList<String> faceTabTitles = new ArrayList<String>();
	private ImageView faceSwitchButton;
	

	/**
	 * Each message starts a ReadStateTask unless one is already in flight. The task's
	 * onPostExecute calls scheduleReadState(false) again, so the two form a poll loop that only
	 * stopReadState breaks.
	 */
	private Handler readStateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(readStateTask == null)
			{
				readStateTask = new ReadStateTask();
				readStateTask.executeOnExecutor(NetTask.executor);
			}
		}
		
	};

	/**
	 * Members who have read the conversation, replaced on every successful ReadStateTask. In group
	 * chats only members GroupDataService still knows are kept, so the counts in buildReadText
	 * exclude people who have left.
	 */
	private ArrayList<GroupUser> readUsers = new ArrayList<GroupUser>();
	private TextView readedText = null;
	private RelativeLayout readedRoot = null;
	/**
	 * Footer mode: false shows a short summary with counts, true lists every reader and non-reader
	 * by name. A tap on the footer flips it, and collapsing the footer resets it to false.
	 */
	private boolean showReadedNames = false;
	/**
	 * Non-null while a read-state request is in flight. stopReadState cancels the task and sets
	 * this to null, and the task's onPostExecute then sees null and returns without rescheduling.
	 */
	private ReadStateTask readStateTask = null;
	/**
	 * Last chat-check task; loadChatInfo only starts a new one while this is null.
	 */
	private ChatCheckTask chatInfoTask = null;

	/**
	 * Attached by bindVoice to a bubble that is playing, so tapping it stops all voice tasks.
	 */
	private View.OnClickListener stopAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			voiceController.stopAllTasks();
		}
	};

	/**
	 * Attached by bindVoice to an idle voice bubble; the message comes from the view tag that
	 * bindVoice sets on the same view before attaching this listener.
	 */
	private View.OnClickListener playVoiceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GroupChatContent chat = (GroupChatContent) v.getTag();
			voiceController.playRemote(chat.getParams().getFile_url(), chat);
		}
	};



	/**
	 * Drops any queued poll first, so only one poll is ever pending. One second is used when a
	 * chat opens, five seconds between regular polls and after an incoming message.
	 */
	private void scheduleReadState(boolean immediate) {
		readStateHandler.removeMessages(0);
		if(immediate)
			readStateHandler.sendEmptyMessageDelayed(0, 1000);
		else
			readStateHandler.sendEmptyMessageDelayed(0, 5000);
	}
	

	/**
	 * Called from the face pager's onPageSelected; it has no body, so a page change only updates
	 * the tab strip.
	 */
	public void onFacePageChanged(int page)
	{
		
	}

	/**
	 * Order matters here: initBottomBar creates inputEditText and the buttons that the
	 * InputPanelLayout constructor needs, the footer goes on the list before setAdapter, and the
	 * face tabs exist before the emoji load finishes and builds the pager that updates them.
	 */
	private void initViews(View view) {
		
		// Example: if GroupsHelper.getScreenWidth returns 600 here, pictures may be at most 600
		// pixels wide and 800 pixels high.
		maxImageWidth = GroupsHelper.getScreenWidth(chatActivity, 120);
		maxImageHeight = maxImageWidth*4/3;

		listView = (ListView) view.findViewById(R.id.page_groups_chat_chat_list);
		// Each pull on the list header starts a new LoadHistoryTask, which fetches older messages
		// before the first one in chatList.
		refreshLayout = new LoadMoreHeader(chatActivity, listView, new LoadMoreHeader.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				new LoadHistoryTask().executeOnExecutor(NetTask.executor);
			}
		});
		// Added before setAdapter, which older ListView versions require for footers.
		addReadedFooter(listView);
		listView.setAdapter(chatAdapter);
		listView.setOnItemClickListener(chatAdapter);
		rootLayout = (KeyboardLayout) view.findViewById(R.id.page_groups_chat_root);
		// On opening, the list jumps to the bottom 150 ms later, after the window has shrunk and
		// the list has its new height, and the face toggle icon is reset. On closing, the panel
		// gets its normal input area back.
		rootLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			
			@Override
			public void onKeyboardStateChanged(int state) {
				if(state == KeyboardLayout.STATE_OPEN)
				{
					inputPanel.setKeyboardShowing(true);
					rootLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							scrollList(true);
						}
					},150);
					faceSwitchButton.setImageResource(R.drawable.chat_tmoji_btn);
				}else if(state == KeyboardLayout.STATE_CLOSED)
				{
					inputPanel.setKeyboardShowing(false);
					inputPanel.toggleInput(true);
				}
				
			}
		});
		
		// Measures the keyboard as screen height minus status bar minus the visible window frame.
		// Example: a 1920 screen, a 72 status bar and a 1100 visible frame give 748 pixels. Only
		// values above 200 dp count, which skips small layout changes, and a value is stored and
		// applied only when it differs from the last one.
		final ViewTreeObserver obs = rootLayout.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int keyboardHeight = GroupsHelper.getScreenHeight(chatActivity, 0) - GroupsHelper.getStatusBarHeight(chatActivity) - (r.bottom - r.top);
                if(keyboardHeight > GroupsHelper.dpToPx(200) && keyboardHeight != ChatFragment.this.keyboardHeight)
                {
                	ChatFragment.this.keyboardHeight = keyboardHeight;
                	// Saved as a string setting, so the panel can use a known keyboard height
                	// before the keyboard has been measured in this session.
                	AppSettingsStore.putConfigString("KEY_BOARD_HEIGHT_KEY", "" + ChatFragment.this.keyboardHeight);
            		inputPanel.setKeyboardHeight(ChatFragment.this.keyboardHeight);
                }
            }
        });
		
		bottomRoot = (RelativeLayout) view.findViewById(R.id.groups_chat_bottom_root);
		bottomFaceRoot = (RelativeLayout) view.findViewById(R.id.bottom_face_root);
		
		initBottomBar(view);
		LinearLayout blank = (LinearLayout) view.findViewById(R.id.groups_chat_keyboard_blank);
		
		faceSwitchButton = (ImageView) view.findViewById(R.id.ImageView05);
		
		// Built after initBottomBar and the face toggle lookup, because it takes inputEditText and
		// faceSwitchButton; listeners set up earlier only reach inputPanel once the user acts.
		inputPanel = new InputPanelLayout(chatActivity, listView, bottomRoot, bottomFaceRoot, blank, chatActivity, inputEditText, faceSwitchButton);
		// A touch on the list closes the keyboard and the face panel; returning false lets the
		// list scroll and click as usual.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				GroupsHelper.hideKeyboard(chatActivity, inputEditText);
				if(inputPanel.isFaceShowing())
					inputPanel.hideFacePanel();
					
				return false;
			}
		});
		// Removes itself before anything else so inputPanel.init runs once, just before the first
		// draw, when bottomRoot already has its measured size.
		bottomRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				bottomRoot.getViewTreeObserver().removeOnPreDrawListener(this);
				inputPanel.init();
				return true;
			}
		});
		
		// Backspace key on the face panel; deleteLastChar removes a whole bracketed emoji token in
		// one press.
		deleteButton = (ImageView) view.findViewById(R.id.chat_delete_btn);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteLastChar();
			}
			
		});
		
		// Tabs first, then the asynchronous emoji load whose completion builds the pager.
		setupFaceTabs(view);
		startEmojiLoad(view);
	}

	/**
	 * Starts a load only if none is running; EmojiLoadTask clears the field when it finishes.
	 */
	private void startEmojiLoad(View view) {
		if(emojiLoadTask == null)
		{
			emojiLoadTask = new EmojiLoadTask(view);
			emojiLoadTask.execute();
		}
	}
	
	/**
	 * Reads the emoji list from ChatEmojiManager off the main thread and then builds the face
	 * pager on it; a null result leaves the pager unbuilt.
	 */
	private class EmojiLoadTask extends AsyncTask
	{
		private List<ChatEmojiContent> emojis;
		private View view;

		public EmojiLoadTask(View view)
		{
			this.view = view;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			emojis = ChatEmojiManager.getInstance().getEmojiList(chatActivity);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cleared before the pager is built, so a later startEmojiLoad call can run another
			// load even if setup fails.
			emojiLoadTask = null;
			if(emojis != null)
			{
				emojiList = emojis;
				setupFacePager(view);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Sticker entries for the second face page, rebuilt in onCreateView from FACE_DRAWABLE_IDS;
	 * each entry carries only its drawable id.
	 */
	private List<ChatEmojiContent> faceIconList = new ArrayList<ChatEmojiContent>();

	/**
	 * Both tabs use the same fragment class. The factory's createFragment returns null, and pages
	 * are bound in onFragmentInstantiated instead: page 0 gets emojiList and inserts an emoji into
	 * the input box, page 1 gets faceIconList and sends a sticker at once. Returns early while
	 * emojiList is still null.
	 */
	private void setupFacePager(View view) {
		facePager = (ViewPager) view.findViewById(R.id.face_page);
		if(emojiList == null)
			return;
		pageClasses.clear();
		pageClasses.add(FacePageFragment.class);
		pageClasses.add(FacePageFragment.class);
		facePagerAdapter = new TabPagerAdapter(chatActivity.getSupportFragmentManager(), facePager);
		facePagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory(){

			@Override
			public TabBaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void onFragmentInstantiated(TabBaseFragment item,
					int position) {
				if(position ==0){
					item.bind(chatActivity, emojiList, position, facePagerAdapter);
					((FacePageFragment)item).setListener(new FacePageFragment.OnEmojiClickListener() {
						
						@Override
						public void onEmojiClick(ChatEmojiContent emoji) {
							// Inserts the emoji as an icon span built from its id and character,
							// then moves the cursor to the end so typing continues after it.
							SpannableString text = ChatEmojiManager.getInstance().createIconText(chatActivity, emoji.getId(), emoji.getCharacter());
							inputEditText.append(text);
							inputEditText.setSelection(inputEditText.getText().toString().length());
						}
					});
				}else if(position == 1)
				{
					item.bind(chatActivity, faceIconList, position, facePagerAdapter);
					((FacePageFragment)item).setListener(new FacePageFragment.OnEmojiClickListener() {
						
						@Override
						public void onEmojiClick(ChatEmojiContent emoji) {
							// Sends the sticker straight away, without touching the input box,
							// using the URL that GlobalDefine.getFaceUrl derives from the drawable
							// id.
							sendFacePic(GlobalDefine.getFaceUrl(emoji.getId()), emoji.getWidth(), emoji.getHeight());
						}
					});
				}
				
			}

			@Override
			public void onPageSelected(int position) {
				onFacePageChanged(position);
				// Keeps the tab strip in step with swipes; the page index is used directly as an
				// index into faceTabTitles.
				faceIndicateTab.selectTab(faceTabTitles.get(position));
				faceIndicateTab.setTitleColorIndex(position);
			}
			
		});
		facePagerAdapter.setPageItems(pageClasses);
		facePager.setAdapter(facePagerAdapter);
		facePagerAdapter.selectPage(0);
	}

	/**
	 * The footer starts collapsed through updateReadedView(false). A tap switches between summary
	 * and full-name text, but only once at least one reader is known, and then scrolls so the
	 * grown footer stays in view.
	 */
	private void addReadedFooter(ListView listView2) {
		View footerView = inflater.inflate(R.layout.group_chat_readed_view, null);
		readedText = (TextView) footerView.findViewById(R.id.chat_readed_text);
		readedRoot = (RelativeLayout) footerView.findViewById(R.id.chat_readed_root);
		readedRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(readUsers.size() >= 1)
				{
					showReadedNames = !showReadedNames;
					readedText.setText(buildReadText(showReadedNames));
					scrollList(true);
				}
			}
		});
		listView2.addFooterView(footerView);
		updateReadedView(false);
	}

	/**
	 * Fills faceTabTitles in page order before adding the tabs, because the change listener maps
	 * titles back to page indexes.
	 */
	private void setupFaceTabs(View view) {
		faceTabTitles.clear();
		faceTabTitles.add(TAB_TMOJI);
		faceTabTitles.add(TAB_FACE);
		faceIndicateTab = (IndicateTabView) view.findViewById(R.id.face_indicate_tab);
		faceIndicateTab.setIndicateSliderIsMarginTop(true);
		faceIndicateTab.setIndicateTextSize(13);
		faceIndicateTab.addTabs(faceTabTitles);
		faceIndicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			
			@Override
			public void onTabChanged(String tabName) {
				// Maps the tapped title to its page; selectFacePage ignores the call when that tab
				// is already current.
				selectFacePage(faceTabTitles.indexOf(tabName));
				faceIndicateTab.setTitleColorIndex(faceTabTitles.indexOf(tabName));
			}
		});
		faceIndicateTab.setBackgroudColor(0x00000000);
		faceIndicateTab.setTitleColorIndex(0);
	}

	/**
	 * Looks up and wires every control of the input bar, then starts in text mode and sets the
	 * send and picture buttons from the current text.
	 */
	public void initBottomBar(View topView) {
		coverLayout = (RelativeLayout) topView.findViewById(R.id.bottom_cover);
		voiceBottomRoot = (LinearLayout) topView.findViewById(R.id.groups_chat_bottom_voice_root);
		textBottomRoot = (LinearLayout) topView.findViewById(R.id.groups_chat_bottom_text_root);
		
		textModeButton = (RelativeLayout) topView.findViewById(R.id.groups_chat_text_mode_btn);
		textModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setChatInputMode(false);
			}
		});
		
		voiceModeButton = (RelativeLayout) topView.findViewById(R.id.groups_chat_voice_mode_btn);
		voiceModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setChatInputMode(true);
			}
		});
		
		voiceButton = (RelativeLayout) topView.findViewById(R.id.groups_chat_voice_btn);
		// Press-and-hold recording: a press starts recording, a release either cancels or finishes
		// it, and moves toggle the cancel state. Returning true keeps the move and release events
		// coming to this view.
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					voiceController.startRecording(0);
					voiceStateText.setText("松开发送");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_p);
					voiceCancelled = false;
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (voiceCancelled)
						voiceController.cancelRecording();
					else
						voiceController.finishRecording();
					voiceStateText.setText("按住说话");
					voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_n);
				} else if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
					// getY is relative to the button, so -200 means 200 pixels above its top. The
					// state only changes when the finger crosses that line: at -250 the recording
					// is marked cancelled, and moving back to -150 clears the mark. Each hint is
					// therefore shown once per crossing.
					if(arg1.getY() < -200 && !voiceCancelled)
					{
						voiceCancelled = true;
						voiceController.showReleaseToCancel();
					}else if(arg1.getY() >= -200 && voiceCancelled)
					{
						voiceCancelled = false;
						voiceController.showSlideToCancel();
					}
					System.out.println("mVoiceComment X=" + arg1.getX() + "  Y=" + arg1.getY());
				}
				
				return true;
			}
		});
		
		voiceStateText = (TextView) topView.findViewById(R.id.groups_chat_voice_state);
		
		inputEditText = (EditText) topView.findViewById(R.id.groups_chat_edittext);
		// Sends the trimmed text and clears the box when the action id is 0. Blank text sends
		// nothing. Returning true on every action keeps the keyboard from handling it further.
		inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				if (arg1 == 0) {
					String text = inputEditText.getText().toString().trim();

					if (text == null || text.equals(""))
						return true;
					inputEditText.setText("");
					if(chatActivity.isGroupChat()) {
						GroupDataService.getInstance().sendTextMessage(groupId, text);
					} else {
						GroupDataService.getInstance().sendP2pTextMessage(groupId, text);
					}
				}

				return true;
			}
		});
		// Rechecks which of the send and picture buttons to show after every edit.
		inputEditText.addTextChangedListener(new TextWatcher() {
			private CharSequence lastChage;

			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				lastChage = s;
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}
		});
		// When a keyboard height is already stored, the panel placeholder is collapsed before the
		// keyboard opens. Returning false lets the EditText still take focus and place the cursor.
		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(inputPanel.hasSavedKeyboardHeight())
					inputPanel.toggleInput(false);
				return false;
			}
		});
		
		// Opens the activity's attachment chooser; its results come back through onActivityResult.
		picButton = (RelativeLayout) topView.findViewById(R.id.groups_chat_pic_btn);
		picButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatActivity.showAttachmentDialog(true);
			}
		});
		
		sendButton = (RelativeLayout) topView.findViewById(R.id.groups_chat_send_btn);
		// Same send path as the keyboard action: trimmed text, empty input ignored, box cleared
		// before the message goes to GroupDataService.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String text = inputEditText.getText().toString().trim();
				if (text == null || text.equals(""))
					return;
				inputEditText.setText("");
				if(chatActivity.isGroupChat()) {
					GroupDataService.getInstance().sendTextMessage(groupId, text);
				} else {
					GroupDataService.getInstance().sendP2pTextMessage(groupId, text);
				}

			}
		});
		
		showFaceButton = (LinearLayout) topView.findViewById(R.id.show_face_button);
		// The throttled listener calls onTap for a tap, which shows or hides the face panel.
		showFaceButton.setOnTouchListener(new ThrottledTouchListener() {
			@Override
			public void onTap() {
				inputPanel.toggleFacePanel();
			}
		});
		// Both calls run after every control above has been found, since each one touches several
		// of them.
		setChatInputMode(false);
		
		updateSendButton();
		
		
	}



	/**
	 * Typed text shows the send button in place of the picture button; an empty box shows the
	 * picture button. The face button stays visible in both cases.
	 */
	private void updateSendButton() {
		if (inputEditText.getText().toString().length() > 0) {
			sendButton.setVisibility(View.VISIBLE);
			picButton.setVisibility(View.GONE);
			showFaceButton.setVisibility(View.VISIBLE);
		} else {
			sendButton.setVisibility(View.GONE);
			picButton.setVisibility(View.VISIBLE);
			showFaceButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * List adapter for chatList. Each row builder inflates its layout and ViewHolder on first use
	 * and reuses them from the view tag afterwards. put(holder, message) records which message a
	 * holder shows, so findKey(message) lets upload and playback callbacks rebind one row in place
	 * without redrawing the whole list.
	 */
	public class ChatListAdapter extends KeyedMapAdapter implements AdapterView.OnItemClickListener {
		
		/**
		 * Adds a time label to parent; timeMilli must be a decimal count of epoch milliseconds,
		 * otherwise Long.valueOf throws, and it is shown as month, day, hours and minutes.
		 */
		public void addTimeHeader(ViewGroup parent, String timeMilli)
		{
			View view = inflater.inflate(R.layout.chat_task_remind_time, null);
			
			TextView textView = (TextView)view.findViewById(R.id.task_remind_time);
			
			SimpleDateFormat sdf = new SimpleDateFormat("M月dd日 HH:mm");
			String dateString = sdf.format(new Date(Long.valueOf(timeMilli)));
			textView.setText(dateString);
			
			parent.addView(view);
		}

		/**
		 * One holder class serves every layout, and each builder fills only the fields its layout
		 * has, leaving the rest null. Shared bind helpers therefore only work with holders from
		 * layouts that have their fields; bindReplyQuote checks sendRoot for null for this reason.
		 */
		public class ViewHolder {
			LinearLayout voteLikeRoot;
			TextView voteLikeCount;
			LinearLayout voteDislikeRoot;
			TextView voteDislikeCount;
			LinearLayout voteMiddleRoot;
			TextView voteMiddleCount;
			RelativeLayout rootLayout;
			ImageView avatar;
			TextView nickname;
			TextView timeText;
			ImageView statusIcon;
			LinearLayout chatRoot;
			LinearLayout menuLayout;
			RelativeLayout imageRoot;
			GifImageView imageView;
			ImageView sendLayer;
			TextView sendRate;
			LinearLayout sendRoot;
			TextView contentText;
			ImageView voiceIcon;
			ImageView voicePlayingIcon;
			ProgressBar voiceLoading;
			TextView statText;
			ImageView extraIcon;
			ImageView taskIcon;
			TextView taskDetail;
			RelativeLayout taskRoot;
			LinearLayout extraLayout;
			LinearLayout replyRoot;
			TextView replyContent;
			ImageView extraImage;
			TextView paymentInfoText;
			TextView paymentUnderline;
		}

		/**
		 * Looks up the avatar, time label and menu views that most bubble layouts share.
		 */
		public void bindCommonViews(ViewHolder viewHolder, View layout) {
			viewHolder.avatar = (ImageView) layout.findViewById(R.id.chat_avatar);
			viewHolder.timeText = (TextView) layout.findViewById(R.id.chat_time);
			viewHolder.menuLayout = (LinearLayout) layout.findViewById(R.id.chat_menu);
		}
		
		/**
		 * Blank row for entries with nothing to draw: unknown message types, and wrappers whose
		 * source message has an empty mid.
		 */
		public View emptyView(int position, View convertView) {
			View layout;
			if (convertView == null) {
				layout = inflater.inflate(R.layout.chat_dirty_listarray, null);
			} else {
				layout = convertView;
			}
			
			
			return layout;
		}
		
		/**
		 * Payment notice row. The message text is shown, and the underlined link and its click
		 * action depend on msg_type: "group_pay_notice" opens a web page in the browser, anything
		 * else opens the group settings. The listener is set on every bind because the holder is
		 * reused across messages.
		 */
		public View paymentInfoView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_payment_info_listarray, null);
				viewHolder.paymentInfoText = (TextView) layout.findViewById(R.id.payment_info_text);
				viewHolder.paymentUnderline = (TextView) layout.findViewById(R.id.payment_info_underline);
				viewHolder.taskRoot = (RelativeLayout) layout.findViewById(R.id.task_root);
				
				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}
			
			GroupChatContent chat = (GroupChatContent) getItem(position);
			if(chat != null)
			{
				viewHolder.paymentInfoText.setText(chat.getContent());

				if(chat.getParams().getMsg_type().equals("group_pay_notice"))
				{
					
					viewHolder.paymentUnderline.setText(Html.fromHtml("<u>了解更多关于专业版信息</u>"));
					
					viewHolder.taskRoot.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent in=new Intent();
							in.setAction("android.intent.action.VIEW");
							Uri uri = Uri.parse("http://oa.groupapp.example/group_intro.php");
							in.setData(uri);
							startActivity(in);
						}
					});
				}
				else
				{
					
					viewHolder.paymentUnderline.setText(Html.fromHtml("<u>现在续费</u>"));
					
					viewHolder.taskRoot.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityLauncher.openGroupSettingsByType(chatActivity,chatActivity.getGroupId());
							
						}
					});
				}
			}
			
			
			return layout;
		}

		/**
		 * Own picture row: the builder only finds views, and bindImage does the sizing, the upload
		 * overlay and the click handling.
		 */
		public View meImageView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_me_img_listarray, null);
				bindCommonViews(viewHolder, layout);
				
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);

				viewHolder.imageRoot = (RelativeLayout) layout.findViewById(R.id.chat_img_root);
				viewHolder.imageView = (GifImageView) layout.findViewById(R.id.chat_img);
				viewHolder.sendLayer = (ImageView) layout.findViewById(R.id.chat_send_layer);
				viewHolder.sendRate = (TextView) layout.findViewById(R.id.chat_send_rate);
				viewHolder.sendRoot = (LinearLayout) layout.findViewById(R.id.chat_send_root);
				
				viewHolder.statusIcon = (ImageView) layout.findViewById(R.id.imageView1);

				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);
				
				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			// The source message drives the drawing, while the list item itself is stored as the
			// holder key, so findKey by list item finds this row. bindImage also gets the list
			// item so the gallery can locate the tapped entry by mid.
			GroupChatContent tempRawChat = getSourceContent(position);
			GroupChatContent chat = (GroupChatContent) getItem(position);
			
			put(viewHolder, chat);
			
			bindImage(viewHolder, tempRawChat, (GroupChatContent)getItem(position));
			
			bindVoteCounts(tempRawChat, viewHolder);

			return layout;
		}

		/**
		 * Own file row: one line of text whose file-title part is clickable and opens the
		 * activity's file action dialog for that file's URL, title and id.
		 */
		public View meFileView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_me_file_listarray, null);
				bindCommonViews(viewHolder, layout);
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);

				viewHolder.menuLayout = (LinearLayout) layout.findViewById(R.id.chat_menu);

				viewHolder.contentText = (TextView) layout.findViewById(R.id.chat_content);
				viewHolder.replyRoot = (LinearLayout) layout.findViewById(R.id.chat_reply_root);
				viewHolder.replyContent = (TextView) layout.findViewById(R.id.chat_reply_content);
				
				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);
				
				viewHolder.rootLayout = (RelativeLayout) layout.findViewById(R.id.root);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}
			
			// Listeners and the clickable span use the unwrapped source message; the holder is
			// keyed to the list item.
			final GroupChatContent chat = getSourceContent(position);
			GroupChatContent chat2 = (GroupChatContent) getItem(position);
			
			put(viewHolder, chat2);
			
			viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showCommentDialog(chat);
				}
			});
			
			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));

			GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			
			String msg = "";
			if(chat.getType().equals("share_file"))
				msg = "转发了文件:";
			else
				msg = "上传了文件:";
			
			// The clickable span starts at useLen-1, which includes the last character of the
			// prefix, and runs to the end. Example: a six-character prefix and the title "a.pdf"
			// make an eleven-character string with the span over indexes 5 to 11.
			int useLen = msg.length();
			msg += chat.getParams().getTitle();
			
			int fillLen = msg.length();
			
			SpannableString spannableString = new SpannableString(msg);
			// LinkMovementMethod is set on the TextView below, because a ClickableSpan only
			// receives taps when the TextView has that method.
			spannableString.setSpan(new ClickableSpan(){

				@Override
				public void onClick(View widget) {
					chatActivity.showFileActionDialog(chat.getParams().getFile_url(), chat.getParams().getTitle(),chat.getParams().getFile_id());
				}
			},useLen-1, fillLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			viewHolder.contentText.setText(spannableString);
			viewHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

			if (user != null) {

				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				viewHolder.avatar.setOnClickListener(new NoopClickListener());
			}
			
			GroupsHelper.parseIntOr(chat.getVote_count(), 0);

			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Own text row: bindText does the drawing, so refreshMessageItem can redraw the same
		 * holder after a resend.
		 */
		public View meTextView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_me_text_listarray, null);
				bindCommonViews(viewHolder, layout);
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);

				viewHolder.contentText = (TextView) layout.findViewById(R.id.chat_content);
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);
				viewHolder.rootLayout = (RelativeLayout) layout.findViewById(R.id.root);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			GroupChatContent chat = getSourceContent(position);
			GroupChatContent chat2 = (GroupChatContent) getItem(position);
			
			put(viewHolder, chat2);
			bindText(viewHolder, chat);
			
			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Own voice row: bindVoice does the drawing, so playback and upload callbacks can redraw
		 * the same holder.
		 */
		public View meVoiceView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_me_voice_listarray, null);
				bindCommonViews(viewHolder, layout);
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);
				
				viewHolder.voiceIcon = (ImageView) layout.findViewById(R.id.chat_voice_icon);
				viewHolder.voicePlayingIcon = (ImageView) layout.findViewById(R.id.chat_voice_playing_icon);
				viewHolder.sendRoot = (LinearLayout) layout.findViewById(R.id.chat_send_root);
				
				viewHolder.voiceLoading = (ProgressBar) layout.findViewById(R.id.chat_voice_loading);
				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			GroupChatContent chat = getSourceContent(position);
			GroupChatContent chat2 = (GroupChatContent) getItem(position);
			
			put(viewHolder, chat2);
			GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				// Avatar taps do nothing in group chats; in one-to-one chats the avatar listener
				// is left as it was.
				if (chatActivity.isGroupChat()) {
					viewHolder.avatar.setOnClickListener(new NoopClickListener());
				}
			}
			
			bindVoice(viewHolder, chat);
			
			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Picture row from others. It uses the same sizing rules as bindImage, except that a tiny
		 * image with face_type "1" has its width doubled instead of being raised to the minimum.
		 * Stickers are drawn without bubble, name, menu or time.
		 */
		public View otherImageView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_other_img_listarray, null);
				
				bindCommonViews(viewHolder, layout);
				
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);

				viewHolder.imageRoot = (RelativeLayout) layout.findViewById(R.id.chat_img_root);
				viewHolder.imageView = (GifImageView) layout.findViewById(R.id.chat_img);

				viewHolder.replyRoot = (LinearLayout) layout.findViewById(R.id.chat_reply_root);
				viewHolder.replyContent = (TextView) layout.findViewById(R.id.chat_reply_content);

				viewHolder.statusIcon = (ImageView) layout.findViewById(R.id.imageView1);
				viewHolder.sendRoot = (LinearLayout) layout.findViewById(R.id.chat_send_root);
				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);
				

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			final GroupChatContent chat = getSourceContent(position);
			// Clears the bitmap left from the recycled row, so the previous picture does not show
			// while the new one loads.
			viewHolder.imageView.setImageResource(0);
			viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCommentDialog(chat);
				}
			});
			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));

			final GroupChatContent chat2 = (GroupChatContent) getItem(position);

			// Only plain pictures (empty face_type) open the gallery; sticker taps are swallowed.
			if(chat.getParams().getFace_type().equals("")) {
				viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						showImageGallery(chat2, imageViewer);

					}
				});
			} else {

				viewHolder.imageView.setOnClickListener(new NoopClickListener());
			}

			// Fits the picture into the bounds while keeping ratio = width/height. Both sides too
			// big: the tighter side is capped. Both within bounds but both below the minimum:
			// width is raised and height follows. Only one side too big: that side is capped and
			// the other is kept at least at the minimum. Example with bounds 600x800: 1200x900 has
			// ratio 1.33 > 0.75, so it becomes 600x450.
			int imageWidth = (int) GroupsHelper.parseFloatOr(chat.getParams().getWidth(), 0);
			int imageHeight = (int) GroupsHelper.parseFloatOr(chat.getParams().getHeight(), 0);
			float ratio = (float) imageWidth / imageHeight;
			
			if(imageWidth > maxImageWidth && imageHeight > maxImageHeight)
			{
				if((float) maxImageWidth/maxImageHeight > ratio)
				{
					imageHeight = maxImageHeight;
					imageWidth = (int) (imageHeight*ratio);
				}else
				{
					imageWidth = maxImageWidth;
					imageHeight = (int) (imageWidth/ratio);
				}
			}else if(imageWidth <= maxImageWidth && imageHeight <= maxImageHeight)
			{
				if(imageWidth < minImageWidth && imageHeight < minImageHeight)
				{
					// Example with a minimum of 150 pixels: a 30x20 sticker becomes 60x40, while a
					// 30x20 photo becomes 150x100.
					if(chat.getParams().getFace_type() != null && chat.getParams().getFace_type().equals("1"))
					{
						imageWidth *= 2;
					}else
					{
						imageWidth = minImageWidth;
					}
					
					imageHeight = (int) (imageWidth/ratio);
				}
			}else
			{
				if(imageWidth > maxImageWidth)
				{
					imageWidth = maxImageWidth;
					imageHeight = (int) (imageWidth/ratio);
					if(imageHeight < minImageHeight)
					{
						imageHeight = minImageHeight;
					}
				}else
				{
					imageHeight = maxImageHeight;
					imageWidth = (int) (imageHeight*ratio);
					if(imageWidth < minImageWidth)
					{
						imageWidth = minImageWidth;
					}
				}
				
			}

			// Resets the image to a transparent drawable before the new load, so recycled rows
			// show nothing while loading.
			viewHolder.imageView.setImageDrawable(null);
			viewHolder.imageView.setImageResource(R.drawable.transparent);
			// A sticker whose URL maps to a bundled drawable is drawn from resources; everything
			// else is fetched by ImageLoader.
			if(chat.getParams().getFace_type().length()>0 && GlobalDefine.getFaceResId(chat.getParams().getFile_url())!=null) {
				viewHolder.imageView.setImageResource(GlobalDefine.getFaceResId(chat.getParams().getFile_url()));

			} else {

				ImageLoader.getInstance().displayDisk(chat.getParams().getFile_url(), viewHolder.imageView, DefaultBitmaps.getTransparent(),
						imageCache);
			}


			// Only the container gets the computed size; the image view inside it fills that box.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.imageRoot.getLayoutParams();
			lp.width = imageWidth;
			lp.height = imageHeight;
			viewHolder.imageRoot.setLayoutParams(lp);

			final GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				// A group nickname takes precedence, and the account nickname is used when it is
				// empty.
				if(!user.getGroup_nickname().equals(""))
				{
					viewHolder.nickname.setText(user.getGroup_nickname());
				}else
				{
					viewHolder.nickname.setText(user.getNickname());
				}
				
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Tapping one's own avatar does nothing; any other member opens their
						// profile.
						if(!user.getUser_id().equals(currentUser.getId()))
							ActivityLauncher.openUserInfo(chatActivity, user);
					}
				});
			} else {
				// The sender is not among the group's users: the name stored on the message is
				// shown with a fixed suffix, or nothing when the message has no name.
				if(!chat.getNickname().equals("") && chat.getNickname()!=null)
				{
					viewHolder.nickname.setText(chat.getNickname()+"(已离职)");
				}else
					viewHolder.nickname.setText("");
			}
			
			bindReplyQuote(viewHolder, position);
			
			
			// Sticker rows hide all chrome and backgrounds; plain pictures restore them, since the
			// holder may have shown a sticker before.
			if(chat.getParams().getFace_type().length() > 0) {
				viewHolder.nickname.setVisibility(View.GONE);
				viewHolder.menuLayout.setVisibility(View.GONE);
				viewHolder.statusIcon.setVisibility(View.GONE);
				viewHolder.timeText.setVisibility(View.GONE);
				viewHolder.sendRoot.setBackgroundResource(0);
				viewHolder.imageRoot.setBackgroundResource(0);
			} else {
				viewHolder.nickname.setVisibility(View.VISIBLE);
				viewHolder.menuLayout.setVisibility(View.VISIBLE);
				viewHolder.statusIcon.setVisibility(View.VISIBLE);
				viewHolder.timeText.setVisibility(View.VISIBLE);
				viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				viewHolder.sendRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, 0, BUBBLE_PADDING);
				viewHolder.imageRoot.setBackgroundColor(0xff808081);
			}

			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Builds the gallery from every plain picture in chatList, in list order, merging runs of
		 * consecutive entries with the same URL into one item. pos is the item of the tapped
		 * message. Example: A(url1), B(url1), C(url2) with B tapped gives items [url1, url2] and
		 * pos 0.
		 */
		private void showImageGallery(final GroupChatContent chat, ImagePagerDialog imageViewer2) {
			ArrayList<ImagePagerDialog.ImageItem> items = new ArrayList<ImagePagerDialog.ImageItem>();
			
			int pos = 0;
			for(GroupChatContent content : chatList)
			{
				GroupChatContent rawContent = unwrapSource(content);
				if(rawContent.getParams().getMsg_type().equals("pic") && rawContent.getParams().getFace_type().equals(""))
				{
					if(items.size() != 0 && rawContent.getParams().getFile_url().equals(items.get(items.size()-1).url))
					{
						if(chat.getMid().equals(content.getMid()))
							pos = items.size()-1;
					}else
					{
						ImagePagerDialog.ImageItem item = new ImagePagerDialog.ImageItem(rawContent.getParams().getFile_url(), rawContent.getParams().getSize());
						items.add(item);
						if(chat.getMid().equals(content.getMid()))
							pos = items.size() - 1;
					}
				}
			}
			
			imageViewer2.showItems(items, pos, chat);
			
		}

		/**
		 * Each of the three vote counters is shown only when its count string is neither empty nor
		 * "0"; hidden counters are set to GONE so they take no space.
		 */
		private void bindVoteCounts(GroupChatContent chat, ViewHolder viewHolder) {
			if (!chat.getVote_count().equals("") && !chat.getVote_count().equals("0")) {
				viewHolder.voteLikeRoot.setVisibility(View.VISIBLE);
				viewHolder.voteLikeCount.setText(chat.getVote_count());
			} else {
				viewHolder.voteLikeRoot.setVisibility(View.GONE);
			}
			if (!chat.getVote_down_count().equals("") && !chat.getVote_down_count().equals("0")) {
				viewHolder.voteDislikeRoot.setVisibility(View.VISIBLE);
				viewHolder.voteDislikeCount.setText(chat.getVote_down_count());
			} else {
				viewHolder.voteDislikeRoot.setVisibility(View.GONE);
			}
			if (!chat.getVote_middle_count().equals("") && !chat.getVote_middle_count().equals("0")) {
				viewHolder.voteMiddleRoot.setVisibility(View.VISIBLE);
				viewHolder.voteMiddleCount.setText(chat.getVote_middle_count());
			} else {
				viewHolder.voteMiddleRoot.setVisibility(View.GONE);
			}
		}

		/**
		 * File row from others: the same clickable title text as meFileView, plus sender name,
		 * avatar link and reply quote.
		 */
		public View otherFileView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_other_file_listarray, null);
				
				bindCommonViews(viewHolder, layout);
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);

				viewHolder.menuLayout = (LinearLayout) layout.findViewById(R.id.chat_menu);

				viewHolder.contentText = (TextView) layout.findViewById(R.id.chat_content);
				viewHolder.replyRoot = (LinearLayout) layout.findViewById(R.id.chat_reply_root);
				viewHolder.replyContent = (TextView) layout.findViewById(R.id.chat_reply_content);
				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);
				
				viewHolder.rootLayout = (RelativeLayout) layout.findViewById(R.id.root);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}
			
			final GroupChatContent chat = getSourceContent(position);
			GroupChatContent chat2 = (GroupChatContent) getItem(position);
			
			put(viewHolder, chat2);
			
			viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showCommentDialog(chat);
				}
			});
			
			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));

			final GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());

			String msg = "";
			if(chat.getType().equals("share_file"))
				msg = "转发了文件:";
			else
				msg = "上传了文件:";
			
			int useLen = msg.length();
			msg += chat.getParams().getTitle();
			
			int fillLen = msg.length();
			
			SpannableString spannableString = new SpannableString(msg);
			spannableString.setSpan(new ClickableSpan(){

				@Override
				public void onClick(View widget) {
					chatActivity.showFileActionDialog(chat.getParams().getFile_url(), chat.getParams().getTitle(),chat.getParams().getFile_id());
				}
			},useLen-1, fillLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			viewHolder.contentText.setText(spannableString);
			viewHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				if(!user.getGroup_nickname().equals(""))
				{
					viewHolder.nickname.setText(user.getGroup_nickname());
				}else
				{
					viewHolder.nickname.setText(user.getNickname());
				}
				
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(!user.getUser_id().equals(currentUser.getId()))
							ActivityLauncher.openUserInfo(chatActivity, user);
					}
				});
			}

			GroupsHelper.parseIntOr(chat.getVote_count(), 0);

			bindReplyQuote(viewHolder, position);
			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Text row from others. A tap on the row or the bubble opens the comment dialog. A long
		 * press copies the raw message text, without emoji spans, to the clipboard. linkifyText
		 * runs after the text is set so it works on the final content.
		 */
		public View otherTextView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_other_text_listarray, null);
				bindCommonViews(viewHolder, layout);
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);

				viewHolder.contentText = (TextView) layout.findViewById(R.id.chat_content);
				
				
				viewHolder.replyRoot = (LinearLayout) layout.findViewById(R.id.chat_reply_root);
				viewHolder.replyContent = (TextView) layout.findViewById(R.id.chat_reply_content);
				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);
				
				viewHolder.rootLayout = (RelativeLayout) layout.findViewById(R.id.root);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			final GroupChatContent chat = getSourceContent(position);

			viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCommentDialog(chat);
				}
			});
			viewHolder.chatRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCommentDialog(chat);
				}
			});

			
			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));
			
			SpannableString spannableString = ChatEmojiManager.getInstance().replaceExpressions(chatActivity, chat.getContent());
			viewHolder.contentText.setText(spannableString);
			viewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					GroupsHelper.copyToClipboard(chatActivity, chat.getContent(), "已复制到粘贴板");
					return true;
				}
			});
			viewHolder.chatRoot.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					GroupsHelper.copyToClipboard(chatActivity, chat.getContent(), "已复制到粘贴板");
					return true;
				}
			});

			GroupsHelper.linkifyText(viewHolder.contentText, viewHolder.chatRoot);

			final GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				
				if(!user.getGroup_nickname().equals(""))
				{
					viewHolder.nickname.setText(user.getGroup_nickname());
				}else
				{
					viewHolder.nickname.setText(user.getNickname());
				}
				
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(!user.getUser_id().equals(currentUser.getId()))
							ActivityLauncher.openUserInfo(chatActivity, user);
					}
				});
			} else {
				if(!chat.getNickname().equals("") && chat.getNickname()!=null)
				{
					viewHolder.nickname.setText(chat.getNickname()+"(已离职)");
				}else
					viewHolder.nickname.setText("");
			}

			bindReplyQuote(viewHolder, position);
			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Voice row from others: sender details, then bindVoice for the playback state, then the
		 * reply quote and the votes.
		 */
		public View otherVoiceView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_other_voice_listarray, null);
				
				bindCommonViews(viewHolder, layout);
				viewHolder.nickname = (TextView) layout.findViewById(R.id.chat_nickname);
				viewHolder.chatRoot = (LinearLayout) layout.findViewById(R.id.chat_root);
				viewHolder.voiceIcon = (ImageView) layout.findViewById(R.id.chat_voice_icon);
				viewHolder.voicePlayingIcon = (ImageView) layout.findViewById(R.id.chat_voice_playing_icon);
				viewHolder.sendRoot = (LinearLayout) layout.findViewById(R.id.chat_send_root);
				
				viewHolder.voiceLoading = (ProgressBar) layout.findViewById(R.id.chat_voice_loading);
				

				viewHolder.replyRoot = (LinearLayout) layout.findViewById(R.id.chat_reply_root);
				viewHolder.replyContent = (TextView) layout.findViewById(R.id.chat_reply_content);
				
				viewHolder.voteLikeRoot = (LinearLayout) layout.findViewById(R.id.vote_like_root);
				viewHolder.voteLikeCount = (TextView) layout.findViewById(R.id.vote_like_count);
				
				viewHolder.voteDislikeRoot = (LinearLayout) layout.findViewById(R.id.vote_dislike_root);
				viewHolder.voteDislikeCount = (TextView) layout.findViewById(R.id.vote_dislike_count);
				
				viewHolder.voteMiddleRoot = (LinearLayout) layout.findViewById(R.id.vote_middle_root);
				viewHolder.voteMiddleCount = (TextView) layout.findViewById(R.id.vote_middle_count);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			final GroupChatContent chat = getSourceContent(position);
			viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCommentDialog(chat);
				}
			});

			final GroupChatContent chat2 = (GroupChatContent) getItem(position);
			put(viewHolder, chat2);
			
			final GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				if(!user.getGroup_nickname().equals(""))
				{
					viewHolder.nickname.setText(user.getGroup_nickname());
				}else
				{
					viewHolder.nickname.setText(user.getNickname());
				}
				
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(!user.getUser_id().equals(currentUser.getId()))
							ActivityLauncher.openUserInfo(chatActivity, user);
					}
				});
			}
			bindVoice(viewHolder, chat);
			bindReplyQuote(viewHolder, position);
			bindVoteCounts(chat, viewHolder);

			return layout;
		}

		/**
		 * Returns the message a row should draw, looking through wrappers as unwrapSource does.
		 */
		public GroupChatContent getSourceContent(int position)
		{
			return unwrapSource((GroupChatContent) getItem(position));
		}

		/**
		 * Returns params.source_msg when the message has params and a source message, otherwise
		 * the message itself; a message without params is returned as it is.
		 */
		public GroupChatContent unwrapSource(GroupChatContent chat)
		{
			return chat.getParams() == null?(chat):(chat.getParams().getSource_msg() == null?chat:chat.getParams().getSource_msg());
		}

		/**
		 * System notice row showing only the message text; there is no click handling.
		 */
		public View inviteStatView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_me_text_invite_stat, null);
				viewHolder.statText = (TextView) layout.findViewById(R.id.chat_stat_text);
				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			GroupChatContent chat = (GroupChatContent) getItem(position);
			if(chat != null)
			{
				viewHolder.statText.setText(chat.getContent());
			}
			return layout;
		}

		/**
		 * Maps a task notice's msg_type to its icon, and for "level" and "owner_statu" also its
		 * value. No params, an unknown type or an unmatched value all fall through to the
		 * transparent drawable.
		 */
		public int taskIconRes(GroupChatContent chat) {
			if(chat.getParams() == null)
				return R.drawable.transparent;
			
			if(chat.getParams().getMsg_type().equals("tomato_clock_success"))
			{
				return R.drawable.tomato_70_70;
			}else if(chat.getParams().getMsg_type().equals("add_owner"))
				return R.drawable.icon_task_claim;
			else if(chat.getParams().getMsg_type().equals("end_date"))
				return R.drawable.icon_task_end_date;
			else if(chat.getParams().getMsg_type().equals("create"))
				return R.drawable.icon_task_create;
			else if(chat.getParams().getMsg_type().equals("del_owner"))
				return R.drawable.icon_task_delete;
			else if(chat.getParams().getMsg_type().equals("task_comment"))
				return R.drawable.icon_task_comment;
			else if(chat.getParams().getMsg_type().equals("level"))
			{
				if(chat.getParams().getValue().equals("1-normal"))
					return R.drawable.icon_task_gray_flag;
				else if(chat.getParams().getValue().equals("2-important"))
					return R.drawable.icon_task_green_flag;
				else if(chat.getParams().getValue().equals("3-very_important"))
					return R.drawable.icon_task_red_flag;
			}else if(chat.getParams().getMsg_type().equals("owner_statu"))
			{
				if(chat.getParams().getValue().equals("5-complete"))
					return R.drawable.icon_task_complete;
				else if(chat.getParams().getValue().equals("6-not_complete"))
					return R.drawable.icon_task_not_complete;
			}else if(chat.getParams().getMsg_type().equals("task_vote_up"))
			{
				return R.drawable.chat_task_like_ico;
			}else if(chat.getParams().getMsg_type().equals("task_vote_middle"))
			{
				return R.drawable.chat_task_question_ico;
			}else if(chat.getParams().getMsg_type().equals("task_vote_down"))
			{
				return R.drawable.chat_task_dislike_ico;
			}

			return R.drawable.transparent;
		}

		/**
		 * Task notice row. Vote notices show the task title as the detail, and a line made of the
		 * text before the first occurrence of the fixed marker, the action words and the send
		 * time; other notices show their content and time. A tap opens the task detail list with
		 * only this task.
		 */
		public View taskView(int position, View convertView) {
			ViewHolder viewHolder = null;
			View layout;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				layout = inflater.inflate(R.layout.chat_task_listarray, null);
				
				viewHolder.taskIcon = (ImageView) layout.findViewById(R.id.task_icon);
				viewHolder.taskDetail = (TextView) layout.findViewById(R.id.task_detail);
				viewHolder.timeText = (TextView) layout.findViewById(R.id.chat_time);
				viewHolder.taskRoot = (RelativeLayout) layout.findViewById(R.id.task_root);

				layout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}
			
			final GroupChatContent chat = (GroupChatContent) getItem(position);
			if(chat != null)
			{
				Params chatParams = chat.getParams();
				String actionString = "";
				
				if(chatParams!=null&&chat.getParams().getMsg_type().equals("task_vote_up"))
				{
					actionString = "点了赞  ";
				}else if(chat.getParams()!=null&&chat.getParams().getMsg_type().equals("task_vote_down"))
				{
					actionString = "踩了一下  ";
				}else if(chat.getParams()!=null&&chat.getParams().getMsg_type().equals("task_vote_middle"))
				{
					actionString = "表示疑问  ";
				}
				
				if(!actionString.equals(""))
				{
					String faceInfo = "";
					// The prefix is used only when the marker is found after index 0; when it is
					// missing or at the start, the line has just the action and the time.
					int index = chat.getContent().indexOf("对任务");
					if(index > 0)
						faceInfo = chat.getContent().substring(0, index);
					
					viewHolder.taskDetail.setText(chat.getParams().getTask_title());
					viewHolder.timeText.setText(faceInfo + actionString + GroupsHelper.getSendTimeText(chat.getMid()));
				}else
				{
					viewHolder.taskDetail.setText(chat.getContent());
					viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));
				}
				
				viewHolder.taskIcon.setImageResource(taskIconRes(chat));
				viewHolder.taskRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ArrayList<String> taskIds = new ArrayList<String>();
						taskIds.add(chat.getTask_id());
						ActivityLauncher.openJobDetailWithIndex(chatActivity,chatActivity.getGroupName(),0,taskIds);
					}
				});
			}

			return layout;
		}

		/**
		 * Draws an own picture: sizing, bubble, upload overlay, image source and clicks.
		 * meImageView calls it, and so do PicSendTask and refreshMessageItem with chat2 null to
		 * redraw one row in place. It uses the same sizing rules as otherImageView without the
		 * sticker doubling.
		 */
		public void bindImage(ViewHolder viewHolder, final GroupChatContent chat, final GroupChatContent chat2) {
	

			viewHolder.imageView.setImageResource(0);

			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));
			int imageWidth = (int) GroupsHelper.parseFloatOr(chat.getParams().getWidth(), 0);
			int imageHeight = (int) GroupsHelper.parseFloatOr(chat.getParams().getHeight(), 0);
			float ratio = (float) imageWidth / imageHeight;
			
			if(imageWidth > maxImageWidth && imageHeight > maxImageHeight)
			{
				if((float) maxImageWidth/maxImageHeight > ratio)
				{
					imageHeight = maxImageHeight;
					imageWidth = (int) (imageHeight*ratio);
				}else
				{
					imageWidth = maxImageWidth;
					imageHeight = (int) (imageWidth/ratio);
				}
			}else if(imageWidth <= maxImageWidth && imageHeight <= maxImageHeight)
			{
				if(imageWidth < minImageWidth && imageHeight < minImageHeight)
				{
					imageWidth = minImageWidth;
					imageHeight = (int) (imageWidth/ratio);
				}
			}else
			{
				if(imageWidth > maxImageWidth)
				{
					imageWidth = maxImageWidth;
					imageHeight = (int) (imageWidth/ratio);
					if(imageHeight < minImageHeight)
					{
						imageHeight = minImageHeight;
					}
				}else
				{
					imageHeight = maxImageHeight;
					imageWidth = (int) (imageHeight*ratio);
					if(imageWidth < minImageWidth)
					{
						imageWidth = minImageWidth;
					}
				}
				
			}
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.imageRoot.getLayoutParams();
			lp.width = imageWidth;
			lp.height = imageHeight;
			viewHolder.imageRoot.setLayoutParams(lp);
			viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
			viewHolder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);

			viewHolder.sendRoot.setOnClickListener(new NoopClickListener());

			viewHolder.imageView.setImageDrawable(null);
			viewHolder.imageView.setImageResource(R.drawable.transparent);
			// A message not yet confirmed by the server shows upload progress. The overlay covers
			// the part not yet sent: a 400-pixel image at 25% gets a 300-pixel layer. At 0% or
			// 100% the overlay and percentage are hidden, and stickers never show them.
			if (chat.isFake()) {
				viewHolder.menuLayout.setOnClickListener(new NoopClickListener());
				if (chat.getSendPercent() > 0 && chat.getSendPercent() < 100) {
					
						if (chat.getParams().getFace_type().length() > 0) {
							viewHolder.sendLayer.setVisibility(View.GONE);
							viewHolder.sendRate.setVisibility(View.GONE);
						} else {
							viewHolder.sendRate.setVisibility(View.VISIBLE);
							viewHolder.sendLayer.setVisibility(View.VISIBLE);
						}

					viewHolder.sendRate.setText(chat.getSendPercent() + "%");
					
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.sendLayer.getLayoutParams();
					layoutParams.height = imageHeight * (100 - chat.getSendPercent()) / 100;
					viewHolder.sendLayer.setLayoutParams(layoutParams);
				} else {
					viewHolder.sendRate.setVisibility(View.INVISIBLE);
					viewHolder.sendLayer.setVisibility(View.INVISIBLE);
				}
				
				// A failed send: error bubble, and for plain pictures a tap opens the resend menu.
				if (chat.getMid().equals("-2")) {
					viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					viewHolder.chatRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					if(chat.getParams().getFace_type().equals("")) {

						viewHolder.sendRoot.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								showResendMenu(chat);
							}
						});
					} else {

						viewHolder.sendRoot.setOnClickListener(new NoopClickListener());
					}
				} else {
					viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					viewHolder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					viewHolder.sendRoot.setOnClickListener(new NoopClickListener());
				}

				// Before upload the file URL is empty, so the image is read from the local
				// fake_file_path; after upload the URL is used.
				if(chat.getParams().getFace_type().equals("") || GlobalDefine.getFaceResId(chat.getParams().getFile_url())==null) {
					if (!chat.getParams().getFile_url().equals(""))
						ImageLoader.getInstance().displayDisk(chat.getParams().getFile_url(), viewHolder.imageView, DefaultBitmaps.getTransparent(),
								imageCache);
					else
						ImageLoader.getInstance().displayMemory(chat.getParams().getFake_file_path(), viewHolder.imageView, DefaultBitmaps.getTransparent(),
								imageCache);
				} else {
					viewHolder.imageView.setImageResource(GlobalDefine.getFaceResId(chat.getParams().getFile_url()));
				}

				// While unsent, a tap on a plain picture also goes to showResendMenu, which does
				// nothing unless the mid is "-2".
				if(chat.getParams().getFace_type().equals("")) {
					viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showResendMenu(chat);
						}
					});
				} else {

					viewHolder.imageView.setOnClickListener(new NoopClickListener());
				}

			} else {
				// Sent pictures get the comment menu. The gallery uses the list item when there is
				// one, so its mid matches the entry in chatList.
				viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showCommentDialog(chat);
					}
				});

				viewHolder.sendRate.setVisibility(View.INVISIBLE);
				viewHolder.sendLayer.setVisibility(View.INVISIBLE);

				if(chat.getParams().getFace_type().equals("") || GlobalDefine.getFaceResId(chat.getParams().getFile_url())==null) {
					ImageLoader.getInstance().displayDisk(chat.getParams().getFile_url(), viewHolder.imageView, DefaultBitmaps.getTransparent(), imageCache);
				} else {
					viewHolder.imageView.setImageResource(GlobalDefine.getFaceResId(chat.getParams().getFile_url()));
				}

				if(chat.getParams().getFace_type().equals("")) {
					viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (chat2 == null) {
								showImageGallery(chat, imageViewer);
							} else
								showImageGallery(chat2, imageViewer);
						}
					});
				} else {

					viewHolder.imageView.setOnClickListener(new NoopClickListener());
				}
			}

			final GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				if (chatActivity.isGroupChat()) {
					viewHolder.avatar.setOnClickListener(new NoopClickListener());
				}
			}


			GroupsHelper.parseIntOr(chat.getVote_count(), 0);
			// Stickers hide menu, progress, status and time and drop the backgrounds; plain
			// pictures restore what a recycled holder may have hidden.
			if(chat.getParams().getFace_type().length()>0) {
				viewHolder.menuLayout.setVisibility(View.GONE);
				viewHolder.sendLayer.setVisibility(View.GONE);
				viewHolder.sendRate.setVisibility(View.GONE);
				viewHolder.statusIcon.setVisibility(View.GONE);
				viewHolder.timeText.setVisibility(View.GONE);
				viewHolder.sendRoot.setBackgroundResource(0);
				viewHolder.imageRoot.setBackgroundResource(0);
			} else {
				viewHolder.menuLayout.setVisibility(View.VISIBLE);
				viewHolder.statusIcon.setVisibility(View.VISIBLE);
				viewHolder.timeText.setVisibility(View.VISIBLE);
				viewHolder.imageRoot.setBackgroundColor(0xff808081);
			}
		}

		/**
		 * Draws an own text message. A failed send ("-2") gets the error bubble with a tap to
		 * resend. Other unsent messages get a plain bubble that ignores taps. Sent messages open
		 * the comment dialog. refreshMessageItem reuses it after a resend.
		 */
		public void bindText(ViewHolder viewHolder, final GroupChatContent chat) {
			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));

			SpannableString spannableString = ChatEmojiManager.getInstance().replaceExpressions(chatActivity, chat.getContent());
			viewHolder.contentText.setText(spannableString);
			viewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					GroupsHelper.copyToClipboard(chatActivity, chat.getContent(), "已复制到粘贴板");
					return true;
				}
			});
			viewHolder.chatRoot.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					GroupsHelper.copyToClipboard(chatActivity, chat.getContent(), "已复制到粘贴板");
					return true;
				}
			});
			GroupsHelper.linkifyText(viewHolder.contentText, viewHolder.chatRoot);

			final GroupUser user = GroupDataService.getInstance().getUserById(chat.getFrom());
			if (user != null) {
				ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				if (chatActivity.isGroupChat()) {
					viewHolder.avatar.setOnClickListener(new NoopClickListener());
				}
			}

			if (chat.isFake()) {
				if (chat.getMid().equals("-2")) {
					viewHolder.chatRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					viewHolder.chatRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					viewHolder.chatRoot.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showResendMenu(chat);
						}
					});
				} else {
					viewHolder.chatRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					viewHolder.chatRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					viewHolder.chatRoot.setOnClickListener(new NoopClickListener());
				}
			} else {
				viewHolder.chatRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
				viewHolder.chatRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
				viewHolder.chatRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showCommentDialog(chat);
					}
				});
			}

			viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCommentDialog(chat);
				}
			});
		}

		/**
		 * Resets the bubble to the left style with no padding, then shows the quote box only when
		 * the list item wraps a source message. The quote line uses the wrapper's sender and
		 * content, not the source's.
		 */
		public void bindReplyQuote(ViewHolder viewHolder, int position) {
			GroupChatContent chat2 = (GroupChatContent) getItem(position);

			if (viewHolder.sendRoot != null) {
				viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				viewHolder.sendRoot.setPadding(0, 0, 0, 0);
			}

			if (chat2.getParams() == null || chat2.getParams().getSource_msg() == null) {
				viewHolder.replyRoot.setVisibility(View.GONE);
			} else {
				GroupUser user = GroupDataService.getInstance().getUserById(chat2.getFrom());
				viewHolder.replyRoot.setVisibility(View.VISIBLE);

				if (user != null) {
					viewHolder.replyContent.setText(buildNameTime(user.getNickname(), chat2));
				} else {
					viewHolder.replyContent.setText(buildNameTime("", chat2));
				}
			}
		}

		/**
		 * Example: nickname "N", content "hi" and a time T give "N:hi  T", with "N:hi" (index 4)
		 * at 14 dp in dark grey and the rest at 12 dp in light grey. An empty nickname leaves out
		 * the content, so index is 0 and only the time is shown.
		 */
		private Spannable buildNameTime(String nickname, GroupChatContent chat) {
			if(!nickname.equals(""))
				nickname += ":"+chat.getContent();
					
			int index = nickname.length();
			nickname += "  " + GroupsHelper.getSendTimeText(chat.getMid());
			Spannable spannable = new SpannableString(nickname);
			spannable.setSpan(new AbsoluteSizeSpan(GroupsHelper.dpToPx(14)), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new AbsoluteSizeSpan(GroupsHelper.dpToPx(12)), index, nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannable.setSpan(new ForegroundColorSpan(0xff333333), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(0xff999999), index, nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannable;
		}

		/**
		 * Draws a voice bubble. The message is put in chatRoot's tag for playVoiceListener, and
		 * the icon reflects the read flag. Unsent: "-2" shows an error bubble that opens the
		 * resend menu, anything else a spinner that ignores taps. Sent: the bubble side follows
		 * the sender, then playing, loading and idle each get their own icons and tap action.
		 */
		public void bindVoice(ViewHolder viewHolder, final GroupChatContent chat) {
			viewHolder.chatRoot.setTag(chat);
			viewHolder.timeText.setText(GroupsHelper.getSendTimeText(chat.getMid()));
			if (chat.isReaded())
				viewHolder.voiceIcon.setImageResource(R.drawable.chat_voice_not_play_icon);
			else
				viewHolder.voiceIcon.setImageResource(R.drawable.chat_voice_playing_icon);
			if (chat.isFake()) {
				viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
					}
				});
				if (chat.getMid().equals("-2")) {
					viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					viewHolder.sendRoot.setPadding(0, 0, 0, 0);
					viewHolder.chatRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showResendMenu(chat);
						}
					});
					viewHolder.voiceLoading.setVisibility(View.INVISIBLE);
					viewHolder.voicePlayingIcon.setVisibility(View.INVISIBLE);
					viewHolder.voiceIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
					viewHolder.sendRoot.setPadding(0, 0, 0, 0);
					viewHolder.chatRoot.setOnClickListener(new NoopClickListener());

					viewHolder.voiceLoading.setVisibility(View.VISIBLE);
					viewHolder.voicePlayingIcon.setVisibility(View.INVISIBLE);
					viewHolder.voiceIcon.setVisibility(View.INVISIBLE);
					viewHolder.chatRoot.setOnClickListener(new NoopClickListener());
				}
			} else {
				viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCommentDialog(chat);
					}
				});
				if (chat.getFrom().equals(currentUser.getId())) {
					viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
				} else {
					viewHolder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
				}
				viewHolder.sendRoot.setPadding(0, 0, 0, 0);
				if (chat.isPlaying()) {
					viewHolder.voiceIcon.setVisibility(View.INVISIBLE);
					viewHolder.voiceLoading.setVisibility(View.INVISIBLE);
					viewHolder.voicePlayingIcon.setVisibility(View.VISIBLE);
					AnimationDrawable anim = (AnimationDrawable) viewHolder.voicePlayingIcon.getDrawable();
					// The playing icon's drawable is an AnimationDrawable; starting it only when
					// it is stopped keeps repeated binds from restarting the frames.
					if (!anim.isRunning())
						anim.start();
					viewHolder.chatRoot.setOnClickListener(stopAllListener);
				} else {
					if(chat.getSendPercent() == VOICE_STATE_LOADING)
					{
						viewHolder.voiceIcon.setVisibility(View.INVISIBLE);
						viewHolder.voicePlayingIcon.setVisibility(View.INVISIBLE);
						viewHolder.voiceLoading.setVisibility(View.VISIBLE);

						viewHolder.chatRoot.setOnClickListener(new NoopClickListener());
					}else
					{
						viewHolder.voiceIcon.setVisibility(View.VISIBLE);
						viewHolder.voicePlayingIcon.setVisibility(View.INVISIBLE);
						viewHolder.voiceLoading.setVisibility(View.INVISIBLE);
						
						// A recycled holder may still run the animation from another message, so
						// it is stopped here even though the icon is hidden.
						AnimationDrawable anim = (AnimationDrawable) viewHolder.voicePlayingIcon.getDrawable();
						if (anim.isRunning())
							anim.stop();
						
						viewHolder.chatRoot.setOnClickListener(playVoiceListener);
						
					}

				}
			}
		}
		
		/**
		 * chatList is null until the first reloadMessages, and the adapter reports an empty list
		 * until then.
		 */
		@Override
		public int getCount() {
			if (chatList == null)
				return 0;
			return chatList.size();
		}

		@Override
		public Object getItem(int arg0) {
			if (chatList == null)
				return null;
			return chatList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * TYPE_COUNT must be larger than every other TYPE_ constant. ListView recycles convert
		 * views per type index and rejects a type at or above this count.
		 */
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		/**
		 * Checks run in order: system messages (payment or statistic row), task notices, wrappers
		 * whose source has an empty mid (blank), files, then text, picture and voice. Only
		 * messages from the current user that are not wrappers get the own-side types; a wrapper
		 * always uses the other side. Unknown msg_type values become blank rows.
		 */
		@Override
		public int getItemViewType(int position) {
			GroupChatContent rawChat = getSourceContent(position);
			GroupChatContent chat = (GroupChatContent) getItem(position);
			
			if (rawChat.getType().equals("system")) {
				
				if(rawChat.getParams() != null)
				{
					String msgType = rawChat.getParams().getMsg_type();
					if(msgType.equals("group_pay_notice") || msgType.equals("group_pay_will_exipre"))
					{
						return TYPE_PAYMENT;
					}else
					{
						return TYPE_STAT;
					}
				}else
				{
					return TYPE_STAT;
				}
				
			} else if (rawChat.getType().equals("task_notice")) {
				return TYPE_TASK;
			} else if (rawChat != chat && rawChat.getMid().equals("")) {
				return TYPE_EMPTY;
			} else {
				// && binds tighter than ||, so this reads (upload_file and not a picture) or
				// share_file; an uploaded picture falls through to the picture types.
				if(rawChat.getType().equals("upload_file") && !rawChat.getParams().getMsg_type().equals("pic") || rawChat.getType().equals("share_file"))
				{
					if (rawChat.getFrom().equals(currentUser.getId()) && chat == rawChat)
						return TYPE_ME_FILE;
					
					return TYPE_OTHER_FILE;
				}
				
				if (rawChat.getFrom().equals(currentUser.getId()) && chat == rawChat) {
					if (rawChat.getParams().getMsg_type().equals("text")) {
						return TYPE_ME_TEXT;
					} else if (rawChat.getParams().getMsg_type().equals("pic")) {
						return TYPE_ME_PIC;
					} else if (rawChat.getParams().getMsg_type().equals("voice")) {
						return TYPE_ME_VOICE;
					} else
						return TYPE_EMPTY;
				} else {
					if (rawChat.getParams().getMsg_type().equals("text")) {
						return TYPE_OTHER_TEXT;
					} else if (rawChat.getParams().getMsg_type().equals("pic")) {
						return TYPE_OTHER_PIC;
					} else if (rawChat.getParams().getMsg_type().equals("voice")) {
						return TYPE_OTHER_VOICE;
					} else
						return TYPE_EMPTY;
				}
			}
		}

		/**
		 * Sends each row type to its builder; every type getItemViewType can return has a branch
		 * here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			if (type == TYPE_ME_TEXT)
				view = meTextView(position, convertView);
			else if (type == TYPE_OTHER_TEXT) {
				view = otherTextView(position, convertView);
			} else if (type == TYPE_ME_PIC)
				view = meImageView(position, convertView);
			else if (type == TYPE_OTHER_PIC)
				view = otherImageView(position, convertView);
			else if (type == TYPE_ME_VOICE)
				view = meVoiceView(position, convertView);
			else if (type == TYPE_OTHER_VOICE)
				view = otherVoiceView(position, convertView);
			else if (type == TYPE_STAT)
				view = inviteStatView(position, convertView);
			else if (type == TYPE_TASK)
				view = taskView(position, convertView);
			else if (type == TYPE_OTHER_FILE)
				view = otherFileView(position, convertView);
			else if (type == TYPE_ME_FILE)
				view = meFileView(position, convertView);
			else if (type == TYPE_PAYMENT)
				view = paymentInfoView(position, convertView);
			else if (type == TYPE_EMPTY)
				view = emptyView(position,convertView);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		// 添加任务提醒分割view
		public void addRemindItem(ViewGroup parent, String remindText){
			View view = inflater.inflate(R.layout.chat_task_remind_item, null);
			ImageView redPoint = (ImageView) view.findViewById(R.id.task_remind_point);
			TextView remindContent = (TextView) view.findViewById(R.id.task_remind_content);
			RelativeLayout showRoot = (RelativeLayout) view.findViewById(R.id.task_remind_item_root);
			remindContent.setText(remindText);
			remindContent.setTextColor(0xff989898);
			redPoint.setVisibility(View.GONE);
			showRoot.setBackgroundColor(0xffffffff);
			
			parent.addView(view);
		}

	}

	/**
	 * When the character before the cursor is ']' and a '[' exists before it, the whole token is
	 * removed. Example: "ab[smile]" with the cursor at 9 finds '[' at 2 and deletes 2..9, leaving
	 * "ab". Otherwise one character is removed, and nothing happens with the cursor at 0.
	 */
	private void deleteLastChar() {
		
		int index = inputEditText.getSelectionStart();		
		String chars = inputEditText.getText().toString();
		if(index > 0 )
		{
			if("]".equals(chars.substring(index-1, index)))//判断是否是表情，是则全部删除
			{
				int findex = chars.lastIndexOf("[", index - 1);
				if(findex >= 0)
				{
					inputEditText.getText().delete(findex, index);
					return;
				}
			}
			inputEditText.getText().delete(index-1, index);
			
		}
	}

	/**
	 * Stores the conversation and the pending content; it must run before onCreateView.
	 * isGroupChat is only ever switched to false here, so a fragment reused for a group id after a
	 * "p2p_" id stays in one-to-one mode.
	 */
	public void setChatTarget(
			ChatActivity activity, String groupId,
			View fragmentView, int pagePosition, GroupFileContent file,
			String initText, String highlightMid) {
		this.chatActivity = activity;
		this.pagePosition = pagePosition;
		this.groupId = groupId;
		pendingFile = file;
		pendingText = initText;
		this.fragmentView = fragmentView;
		this.highlightMid = highlightMid;
		if(groupId.startsWith("p2p_"))
		{
			isGroupChat = false;
		}
	}

	/**
	 * Handles the three chooser results: a camera shot saved to a temporary upload file, a list of
	 * album paths under "key_photos" with each one queued as its own picture upload, and a chosen
	 * file. Image files go through the picture path; other files upload through FileUploader on
	 * Honeycomb or later, or else through UploadFileTask with a blocking progress dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 14: // 照相
			if(resultCode == Activity.RESULT_OK){
				String filePath = GroupsHelper.saveTempUpload(chatActivity.getPhotoPath());
				if (filePath!=null && !filePath.equals("")) {
					sendPicFile(filePath);
				}
			}
			break;
		case 16: // 相册
			if(resultCode == Activity.RESULT_OK){
				Bundle b = data.getExtras();
				List<String> filelist = (List<String>) b.getSerializable("key_photos");
				for (String path : filelist) {
					sendPicFile(path);
				}
			}
			break;
		case 31://文件分享

			if(resultCode == Activity.RESULT_OK) {
				String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
				String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
				if(filePath==null||filePath.equals(""))
					return;
				if(GroupsHelper.isImageFile(filePath)) {
					sendPicFile(filePath);
				} else {
					if (DialogHelper.isHoneycombOrLater()) {
						FileUploader uploader = new FileUploader(chatActivity, groupId, filePath, fileName, "files");
						uploader.startUpload();

					} else {
						new UploadFileTask(filePath, fileName,"files").executeOnExecutor(NetTask.executor);

					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the sticker list on each view creation, clearing it first so entries are not
	 * duplicated. The adapter and the voice controller are created only once per fragment instance
	 * and survive view recreation; the controller reports back through this fragment's
	 * UploadCallback methods.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Turns each face drawable id into an entry for the second face page. The order of
		// FACE_DRAWABLE_IDS is the order on that page.
		faceIconList.clear();
		for (Integer drawableId : FACE_DRAWABLE_IDS) {
			ChatEmojiContent emoji = new ChatEmojiContent();
			emoji.setId(drawableId);
			faceIconList.add(emoji);
		}
		if (chatAdapter == null) {
			chatAdapter = new ChatListAdapter();
		}

		if (voiceController == null) {
			voiceController = new VoiceMessageController(chatActivity);
			voiceController.setListener(this);
			voiceController.bindViews(savedInstanceState, fragmentView);

		}

		View layout = inflater.inflate(R.layout.page_groups_chat_chat, container, false);

		initViews(layout);
		imageViewer = new ImagePagerDialog(chatActivity);
		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * The image cache is released together with the view that showed its bitmaps.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		imageCache.finalize();
	}

	/**
	 * Stops audio and both poll loops and closes the face panel. Messages are marked as not
	 * playing, and a voice download in progress is set to idle, so the rows come back in their
	 * idle state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		voiceController.stopAll();
		inputPanel.hideFacePanel();
		stopReadState();
		markMessagesNotPlaying();
		this.stopCheckNet();
	}

	/**
	 * Loads the current user first, because the adapter and every send path read currentUser. If
	 * the activity has a pending request for this page, the chat is entered fully; otherwise the
	 * list is only reloaded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		voiceController.loadCurrentUser();
		
		currentUser = UserSession.getCurrentUser();
		
		if(chatActivity.getPendingRequest() == pagePosition)
		{
			chatActivity.clearPendingRequest();
			onEnterChat();
		}else
		{
			reloadMessages(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Full start of the chat: load messages, mark them read, poll read receipts after one second,
	 * and start the connection poll at once.
	 */
	public void onEnterChat() {
		currentUser = UserSession.getCurrentUser();
		refreshChat(true);
		sendReadMark();
		scheduleReadState(true);
		startCheckNet(true);
	}

	/**
	 * The first call keeps the load-more header enabled and starts a chat check; later calls hide
	 * the header. Pending content is sent 2 seconds later, after the list is on screen.
	 */
	private void refreshChat(boolean forceScroll) {
		reloadMessages(forceScroll);
		
		if(this.firstLoad)
		{
			refreshLayout.finishLoad(false);
			loadChatInfo();
		}
		else
			refreshLayout.hideHeader();
		firstLoad = false;
		
		listView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sendPendingContent();
			}
		}, 2000);
	}

	/**
	 * A picture file is re-sent by its existing URL without a new upload; other files are shared.
	 * A file takes precedence over text, and whatever is sent is cleared so it goes out only once.
	 */
	private void sendPendingContent() {
		if(pendingFile != null)
		{
			if(chatActivity.isGroupChat())
			{
				if(pendingFile.getType().equals("pic"))
				{
					sendUploadedPic(pendingFile.getFile_url(), pendingFile.getId(),pendingFile.getWidth(),pendingFile.getHeight());
				}
				else
					GroupDataService.getInstance().shareFile(groupId, currentUser.getNickname(), pendingFile);
				
			}
			else
			{
				if(pendingFile.getType().equals("pic"))
				{
					sendUploadedPic(pendingFile.getFile_url(), pendingFile.getId(),pendingFile.getWidth(),pendingFile.getHeight());
				}
				else
					GroupDataService.getInstance().shareP2pFile(groupId, currentUser.getNickname(), pendingFile);
				
			}
			pendingFile = null;
		}else if(pendingText != null && !pendingText.equals(""))
		{
			if(chatActivity.isGroupChat())
				GroupDataService.getInstance().sendTextMessage(groupId, pendingText);
			else
				GroupDataService.getInstance().sendP2pTextMessage(groupId, pendingText);
			pendingText = null;
		}
	}

	/**
	 * Assumes chatList has been loaded; it clears every playing flag and moves a LOADING voice
	 * state to IDLE.
	 */
	private void markMessagesNotPlaying() {
		for (GroupChatContent chat : chatList) {
			if (chat != null) {
				chat.setPlaying(false);
				if (chat.getSendPercent() == VOICE_STATE_LOADING) {
					chat.setSendPercent(VOICE_STATE_IDLE);
				}
			}
		}
	}
	
	/**
	 * Removes queued messages with what 0, the id the poll handler uses for its repeats.
	 */
	private void stopCheckNet()
	{
		System.out.println("stopCheckNet");
		netCheckHandler.removeMessages(0);
	}
	
	/**
	 * Either polls at once or after one second; after that the handler reschedules itself every
	 * second until stopCheckNet.
	 */
	private void startCheckNet(boolean immediate) {
		System.out.println("startCheckNet");
		netCheckHandler.removeMessages(0);
		if(immediate)
		{
			netCheckHandler.sendEmptyMessage(200);
		}else
		{
			netCheckHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	/**
	 * Last connection state shown. It starts empty, so the first poll always applies the current
	 * state, and after that the input bar changes only on transitions.
	 */
	private String lastNetState = "";
	private Handler netCheckHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			GroupDataService.getInstance();
			String currentState = GroupDataService.connectState;
			
			if(!lastNetState.equals(currentState))
			{
				System.out.println("mCheckNetHandler  " + currentState);
				lastNetState = currentState;
				// Three states count as failure and one each as connecting and connected; any
				// other state only updates lastNetState and leaves the input bar as it is.
				if(currentState.equals("SOCKET_CONNECT_FIAL") || currentState.equals("SOCKET_CONNECT_NONE_FAIL") || currentState.equals("SOCKET_CONNECT_NONE"))
				{
					showConnectFailed();
				}else if(currentState.equals("SOCKET_CONNECT_START"))
				{
					showConnecting();
				}else if(currentState.equals("SOCKET_CONNECT_OK"))
				{
					showConnected();
				}
			}
			
			netCheckHandler.sendEmptyMessageDelayed(0, 1000);
		}
		
	};
	
	/**
	 * Clears the typed text and covers the input bar with a layer whose tap restarts the sync and
	 * polls again at once, so the new state shows without waiting.
	 */
	private void showConnectFailed() {
		
		inputEditText.setText("");
		inputEditText.setHint("连接失败,点击重连");
		inputEditText.clearFocus();
		inputEditText.setHintTextColor(0xfffb5130);
		coverLayout.setVisibility(View.VISIBLE);
		coverLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupDataService.getInstance().startSync(false);
				startCheckNet(true);
			}
		});
		
	}

	/**
	 * Restores the normal hint and removes the cover so the input bar accepts input again.
	 */
	private void showConnected()
	{
		inputEditText.setHint("请输入...");
		inputEditText.setHintTextColor(0xffb7b7b7);
		coverLayout.setVisibility(View.GONE);
	}

	/**
	 * The cover gets an empty click listener, which swallows taps so the input bar can't be used
	 * while connecting.
	 */
	private void showConnecting() {
		inputEditText.setText("");
		inputEditText.setHint("连接中...");
		inputEditText.clearFocus();
		inputEditText.setHintTextColor(0xffb7b7b7);
		coverLayout.setVisibility(View.VISIBLE);
		coverLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {}
		});
		
	}

	/**
	 * Takes the current list from GroupDataService and redraws. On the first load, messages still
	 * marked "-1" become "-2" so they show as failed with a resend menu, the index of highlightMid
	 * is recorded, and the scroll to the bottom is forced. A recorded highlight is selected
	 * afterwards, once.
	 */
	private void reloadMessages(boolean forceScroll) {
		chatList = GroupDataService.getInstance().getGroupChats(groupId);
		
		
		if(firstLoad && chatList != null)
		{
			for (int i=0;i<chatList.size();i++) {
				GroupChatContent chat = chatList.get(i);
				if(chat.getMid().equals("-1"))
				{
					chat.setMid("-2");
				}

				if(highlightMid!=null && !highlightMid.equals("") && chat.getMid().equals(highlightMid)) {
					scrollIndex = i;
				}
			}
			
			forceScroll = true;
		}

		if(chatAdapter != null)
			chatAdapter.notifyDataSetChanged();
		scrollList(forceScroll);
		if(scrollIndex!=-1) {
			listView.setSelection(scrollIndex);
			scrollIndex = -1;
		}
	}
	
	/**
	 * Uploads one queued picture from its local path. GroupApi.uploadFile reports percentages
	 * through progressHandler, which updates the message and redraws its row if one is visible. On
	 * success the message gets the server URL and size and is sent; on failure it is marked "-2".
	 * Then the next waiting task starts.
	 */
	public class PicSendTask extends AsyncTask<Void, Void, Void>
	{
		private UploadFileResultContent uploadResult = null;
		private boolean uploading = false;
		private Handler progressHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Looked up on every update, because the row may have been recycled or scrolled
				// away since the last one.
				ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(content);
				if(msg.what >=0)
					content.setSendPercent(msg.what);
				else
				{
					// The failure code sent by onPostExecute below resets progress and marks the
					// message failed, which makes bindImage draw the error bubble.
					if(msg.what == -9527)
					{
						content.setSendPercent(0);
						content.setMid("-2");
					}
				}
				
				if(holder != null)
					chatAdapter.bindImage(holder, content,null);
			}
			
		};
		private GroupChatContent content;
		
		PicSendTask(GroupChatContent content)
		{
			this.content = content;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			this.uploadResult  = GroupApi.uploadFile(this.content.getParams().getMsg_type(), this.content.getParams().getFake_file_path(), progressHandler);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(GroupsHelper.checkResponse(uploadResult, chatActivity, false))
			{
				// Moves the local file to the cache path for the uploaded URL, so later loads of
				// that URL can use the file already on disk.
				GroupsHelper.renameFile(content.getParams().getFake_file_path(), GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl()));
				content.getParams().setFile_url(uploadResult.getData().getUrl());
				content.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
				content.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
				content.getParams().setSize(uploadResult.getData().getSize());
				progressHandler.sendEmptyMessage(100);
				if(chatActivity.isGroupChat())
					GroupDataService.getInstance().sendMessage(content, false);
				else
					GroupDataService.getInstance().sendP2pChatContent(content, false);
			}else
			{
				progressHandler .sendEmptyMessage(-9527);
			}
			
			// Queue step. Example: A, B and C are queued and only A started, because the queue was
			// empty when it was added. When A finishes it removes itself, and the loop starts B,
			// the first task not uploading. The uploading flag keeps a running task from being
			// started twice.
			pendingTasks.remove(this);
			
			if(!pendingTasks.isEmpty())
			{
				for (PicSendTask task : pendingTasks) {
					if(!task.uploading)
					{
						task.executeOnExecutor(NetTask.executor);
						break;
					}
				}
			}
			
			uploading = false;
		}

		@Override
		protected void onPreExecute() {
			uploading = true;
			progressHandler.sendEmptyMessage(0);
			super.onPreExecute();
		}
		
	}

	/**
	 * Only position 1 reloads; other positions are ignored.
	 */
	public void onChatRefresh(int position) {
		if(position == 1)
			reloadMessages(false);
	}

	/**
	 * Reacts only to messages for this conversation, matched by room id or one-to-one chat id. The
	 * read footer collapses because the new message has no readers yet. When the app is in front,
	 * the message is marked read, a read poll is queued five seconds later and the list is
	 * reloaded.
	 */
	public void onNewChatMessage(Object message) {
		if (message instanceof GroupChatContent) {
			GroupChatContent chat = (GroupChatContent) message;
			if (chat != null && (groupId.equals(chat.getRid()) || groupId.equals(chat.getP2pChatID()))) {
				updateReadedView(false);
				if (!GroupsHelper.isAppInBackground(IKanApplication.getInstance())) {
					sendReadMark();
					scheduleReadState(false);
					reloadMessages(false);
				}
			}
		}
	}

	/**
	 * Playback ended: the speaker goes off and the row is redrawn idle if it is visible.
	 */
	@Override
	public void onPlaybackStopped(Object obj) {
		GroupsHelper.setSpeakerOn(chatActivity, false);
		GroupChatContent chat = (GroupChatContent) obj;
		chat.setPlaying(false);
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoice(holder, chat);
		}
	}

	/**
	 * Playback began: the message is marked playing and read, with the PLAYING state in
	 * sendPercent, and its row is redrawn so the animation starts.
	 */
	@Override
	public void onPlaybackStarted(Object obj) {
		GroupsHelper.setSpeakerOn(chatActivity, true);
		GroupsHelper.prepareVoicePlayback(chatActivity);
		GroupChatContent chat = (GroupChatContent) obj;
		chat.setPlaying(true);
		chat.setReaded(true);
		chat.setSendPercent(VOICE_STATE_PLAYING);
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoice(holder, chat);
		}
	}

	/**
	 * Voice upload finished: the local recording is moved to the voice cache path for the returned
	 * URL, and the message is sent with that URL.
	 */
	@Override
	public void onUploadResult(Object tag, UploadFileResultContent content, String fake_file_path) {
		GroupChatContent chat = (GroupChatContent) tag;
		GroupsHelper.renameFile(fake_file_path, GroupsHelper.getVoiceCachePath(content.getData().getUrl()));
		chat.getParams().setFile_url(content.getData().getUrl());
		if (chatActivity.isGroupChat()) {
			GroupDataService.getInstance().sendMessage(chat, false);
		} else {
			GroupDataService.getInstance().sendP2pChatContent(chat, false);
		}
	}

	@Override
	public void onError(Object tag) {
	}

	/**
	 * Called by the voice controller when a recording is ready. It builds a local voice message
	 * with mid "-1" and the recording URL and length, adds it to the conversation and returns it.
	 * The controller hands this object back as the tag in the later upload and result callbacks.
	 */
	@Override
	public Object startUpload(String url, int length, int error_count) {
		GroupChatContent chat = new GroupChatContent();
		if (chatActivity.isGroupChat()) {
			chat.setRid(groupId);
			chat.setTarget("*");
		} else {
			chat.setTarget(groupId);
			chat.setIsSendByP2P("true");
			chat.setRid(groupId);
		}
		chat.setFrom(currentUser.getId());
		chat.setReaded(true);
		chat.setType("chat");
		chat.setMid("-1");
		Params params = new Params();
		params.setMsg_type("voice");
		params.setFile_url(url);
		params.setLength(String.valueOf(length));
		chat.setParams(params);
		if (chatActivity.isGroupChat()) {
			GroupDataService.getInstance().addLocalMessage(chat);
		} else {
			GroupDataService.getInstance().addLocalMessage(chat);
		}
		
		scrollList(true);
		return chat;
	}

	/**
	 * Linear search of readUsers by user id; used to leave readers out of the unread names list.
	 */
	boolean containsReader(String userId) {
		boolean contains = false;
		for(int i=0;i<readUsers.size();i++) {
			if(readUsers.get(i).getUser_id().equals(userId)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * With true, the text is rebuilt, and only when it changed is the footer expanded and the list
	 * scrolled if it was already near the bottom. With false the footer collapses to zero height
	 * and goes back to summary mode.
	 */
	private void updateReadedView(boolean showNewText)
	{
		
		if(showNewText)
		{
			String newText = buildReadText(showReadedNames);
			if(!readedText.getText().equals(newText))
			{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) readedRoot.getLayoutParams();
				lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				readedText.setText(newText);
				readedRoot.setLayoutParams(lp);
				scrollList(false);
			}
		}else
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) readedRoot.getLayoutParams();
			lp.height = 0;
			readedText.setText("");
			showReadedNames = false;
			readedRoot.setLayoutParams(lp);
		}
	}
	
	/**
	 * Returns an empty string when the group info is unknown. Otherwise there are four cases:
	 * nobody has read, everyone but the current user has read, a summary, or full names. Example
	 * summary: 10 members and 6 readers give the first four names, a suffix for the rest, then 6
	 * read and 10-6-1 = 3 unread.
	 */
	private String buildReadText(boolean showNames)
	{
		GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupId);
		StringBuilder builder = new StringBuilder();
		if(info != null)
		{
			if(readUsers.size() == 0)
			{
				builder.append("没有人已读");
			}else if(info.getGroup_users().size() - 1 <= readUsers.size())
			{
				if(isGroupChat)
					builder.append("全部成员已读");
				else
					builder.append(readUsers.get(0).getNickname() + "已读");
			}else if(!showNames)
			{
				for(int j=0;j<readUsers.size();j++)
				{
					GroupUser user2 = readUsers.get(j);
					if(j>3)
						break;
					
					builder.append(user2.getNickname());
					// Commas go after the first three names only, and none after the last reader
					// when there are fewer than four.
					if(j!=3 && j<readUsers.size()-1)
						builder.append(",");
				}
				
				int unreaded = info.getGroup_users().size() - readUsers.size() - 1;
				
				if(readUsers.size() > 4)
				{
					builder.append("等");
				}
				builder.append(readUsers.size()+"人已读,"+unreaded+"人未读");
			}else
			{
				// Full mode: every reader, then every member other than the current user who is
				// not a reader, with their own labels.
				for(int j=0;j<readUsers.size();j++)
				{
					GroupUser user2 = readUsers.get(j);

					builder.append(user2.getNickname());
					if(j != readUsers.size()-1)
						builder.append(",");
				}
				
				builder.append("已读\n");
				boolean first = true;
				for(int j=0;j<info.getGroup_users().size();j++)
				{
					GroupUser user2 = info.getGroup_users().get(j);
					
					if(user2.getUser_id().equals(currentUser.getId()))
						continue;
					if(containsReader(user2.getUser_id()))
						continue;
					if(first)
					{
						builder.append(user2.getNickname());
						first = false;
					}else
						builder.append(","+user2.getNickname());
				
				}
				builder.append("未读");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Loads the page of messages before the first one in chatList; the first message's mid is the
	 * cursor, or empty when the list is empty. The request goes through the group API or the
	 * one-to-one API depending on the chat.
	 */
	public class LoadHistoryTask extends AsyncTask<Void, Void, Void> {

		private ChatListContent historyResult;

		@Override
		protected Void doInBackground(Void... arg0) {
			String minMid = "";
			if(chatList != null && chatList.size() > 0)
			{
				minMid = chatList.get(0).getMid();
			}
			
			if(chatActivity.isGroupChat())
				historyResult = GroupApi.getMsgsByGroupId(groupId, minMid,currentUser.getId(), currentUser.getToken());
			else
				historyResult = GroupApi.getP2PMsg(currentUser.getId(), chatActivity.getPlainGroupId(), minMid,currentUser.getToken());
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(GroupsHelper.checkResponse(historyResult, chatActivity, false))
			{
				if(historyResult.getData() == null || historyResult.getData().size() == 0)
				{
					refreshLayout.hideHeader();
				}
				else
				{
					// A full page of 30 means more may exist, so the header stays active; a
					// shorter page hides it.
					if(historyResult.getData().size() == 30)
					{
						refreshLayout.finishLoad(false);
					}else
					{
						refreshLayout.hideHeader();
					}
					
					if(chatActivity.isGroupChat())
						for(GroupChatContent chat : historyResult.getData())
						{
							// Each loaded group message gets this group's id as its room id before
							// it is stored.
							chat.setRid(groupId);
						}
					GroupDataService.getInstance().prependChatMessages(groupId, historyResult.getData());
					GroupDataService.getInstance().saveRecentChatMessages(groupId);
					// Keeps the view still while rows are added above. The first visible row's top
					// offset is read before the reload; then the row that used to be first, now at
					// index n, is put back at that offset. Example: 30 rows loaded with the old
					// first row at -20 puts index 30 at -20.
					int top = listView.getChildAt(0).getTop();
					reloadMessages(false);
					listView.setSelectionFromTop(historyResult.getData().size(), top);
				}
				
			}else
				refreshLayout.finishLoad(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * One read-receipt fetch for this chat; the loop around it is driven by readStateHandler and
	 * scheduleReadState.
	 */
	public class ReadStateTask extends AsyncTask<Void, Void, Void> {

		private ReadedUserListContent readedUsers;

		@Override
		protected Void doInBackground(Void... arg0) {
			System.out.println("GetReadStateTask");
			if(currentUser != null)
			{
				if(chatActivity.isGroupChat())
					readedUsers = GroupApi.getReadState(groupId, currentUser.getId(), true);
				else
					readedUsers = GroupApi.getReadState(chatActivity.getPlainGroupId(), currentUser.getId(), false);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null field means stopReadState ran while the request was in flight; the result is
			// dropped and no new poll is scheduled.
			if(readStateTask == null)
				return;
			readStateTask = null;
			// Readers only count when the response is accepted and the chat has messages; the next
			// poll is scheduled either way.
			if(GroupsHelper.checkResponse(readedUsers, chatActivity, false) && chatList != null && chatList.size() != 0)
			{
				readUsers.clear();
				if(readedUsers.getData() != null)
				{
					if(chatActivity.isGroupChat())
					{
						for(GroupUser user : readedUsers.getData())
						{
							if(GroupDataService.getInstance().getUserById(user.getUser_id()) != null)
								readUsers.add(user);
						}
					}else
						readUsers.addAll(readedUsers.getData());
				}
				
				updateReadedView(true);
			}
			scheduleReadState(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	/**
	 * With forceScroll the list jumps past the last message, where the read footer sits. Otherwise
	 * it only follows when the last message is visible and sticks out less than 100 dp below the
	 * list. Example: list height 1000, last row top 900 and height 150 give diff 50, so it
	 * scrolls.
	 */
	public void scrollList(boolean forceScroll) {
		if(chatList != null) {
			Log.v("ChatTest", "getLastVisiblePosition"+listView.getLastVisiblePosition());
			Log.v("ChatTest", "mChatList.size()"+chatList.size());
			if(forceScroll)
			{
				listView.setSelection(chatList.size()+1);
			}else if(listView.getLastVisiblePosition() >= chatList.size() - 1)
			{

				
				View view = listView.getChildAt(listView.getLastVisiblePosition()-listView.getFirstVisiblePosition());
				
				if(view == null)
					return;
				
				int diff = view.getMeasuredHeight() + view.getTop() - listView.getHeight();
				if(diff < GroupsHelper.dpToPx(100)) {
					listView.setSelection(chatList.size() + 1);
				}
			}

		}
	}

	/**
	 * Drops the queued poll and cancels a running task; clearing readStateTask makes that task's
	 * onPostExecute return early.
	 */
	public void stopReadState() {
		System.out.println("stopGetReadState");
		readStateHandler.removeMessages(0);
		if (readStateTask != null) {
			readStateTask.cancel(true);
			readStateTask = null;
		}
	}

	/**
	 * Opens the message action dialog. A reply becomes a "comment" message with the tapped message
	 * stored as source_msg, which getItemViewType and unwrapSource then treat as a wrapper; its
	 * mid is set to the type the dialog returned. A vote updates the stored count and reloads.
	 * Group and one-to-one chats use different ids and send methods.
	 */
	public void showCommentDialog(final GroupChatContent chat) {
		if(chatActivity.isGroupChat())
		{
			ChatOperateDialog dialog = new ChatOperateDialog(chatActivity, chat,groupId,"from_group_id", new ChatOperateDialog.ResultListener() {
				@Override
				public void onReplied(String text, String type, GroupChatContent sourceMsg) {
					
					GroupChatContent newChat = new GroupChatContent();
					newChat.setContent(text);
					newChat.setNickname(currentUser.getNickname());
					newChat.setFrom(currentUser.getId());
					newChat.setAvatar(currentUser.getAvatar());
					newChat.setRid(chatActivity.getGroupId());
					newChat.setType("comment");
					newChat.setMid(type);
					Params params = new Params();
					
					params.setSource_msg((GroupChatContent) sourceMsg.clone());
					params.setMsg_type("task_comment");
					
					newChat.setParams(params);
					
					GroupDataService.getInstance().sendGroupComment(newChat);
				}
	
				@Override
				public void onOperated(GroupChatContent chat, String type) {
					GroupDataService.getInstance().updateVoteCount(groupId, chat.getMid(), type);
					reloadMessages(false);
				}
			});
			dialog.show();
		}
		else
		{
			
			// For one-to-one chats the dialog gets the peer's plain id. When the peer is the fixed
			// account id below and company info lists no groups for it, no dialog opens; when the
			// current user is that account and the peer has no groups, an empty id is passed.
			String passWho = chatActivity.getPlainGroupId();
			if(chatActivity.getPlainGroupId().equals("52396ae0f5b787a72000000c")){
				if (GroupDataService.getInstance().getCompanyGroupInfo().getBelongGroups("52396ae0f5b787a72000000c").size() == 0) {
					return;
				}
			}else{
				if(currentUser.getId().equals("52396ae0f5b787a72000000c")
						&& GroupDataService.getInstance().getCompanyGroupInfo().getBelongGroups(chatActivity.getPlainGroupId()).size() == 0){
					passWho = "";
				}
			}
			
			ChatOperateDialog dialog = new ChatOperateDialog(chatActivity, chat,passWho, "another_user_id",new ChatOperateDialog.ResultListener() {
				@Override
				public void onReplied(String text, String type, GroupChatContent sourceMsg) {

					GroupChatContent newChat = new GroupChatContent();
					newChat.setContent(text);
					newChat.setNickname(currentUser.getNickname());
					newChat.setAvatar(currentUser.getAvatar());
					newChat.setTarget(chatActivity.getGroupId());
					newChat.setFrom(currentUser.getId());
					newChat.setType("comment");
					newChat.setRid(groupId);
					newChat.setMid(type);
					newChat.setIsSendByP2P("true");
					Params params = new Params();
					
					params.setSource_msg((GroupChatContent) sourceMsg.clone());
					params.setMsg_type("task_comment");
					
					newChat.setParams(params);
					
					GroupDataService.getInstance().sendP2pComment(newChat);
				}

				@Override
				public void onOperated(GroupChatContent chat, String type) {
					GroupDataService.getInstance().updateVoteCount(groupId, chat.getMid(), type);
					reloadMessages(false);
				}
			});
			dialog.show();
		}
		
	}

	/**
	 * Sends a read receipt only once a current user is loaded, using the plain peer id for
	 * one-to-one chats.
	 */
	private void sendReadMark() {

		if (currentUser != null)
			if (chatActivity.isGroupChat())
				GroupDataService.getInstance().sendReadReceipt(groupId, currentUser.getId(), currentUser.getNickname(),true);
			else
				GroupDataService.getInstance().sendReadReceipt(chatActivity.getPlainGroupId(), currentUser.getId(), currentUser.getNickname(),false);
	}

	/**
	 * Builds a sticker picture message with face_type "1" and a known URL, so it is added locally
	 * and sent straight away without any upload.
	 */
	private void sendFacePic(String url, String width, String height) {
		GroupChatContent chat = new GroupChatContent();
		if (chatActivity.isGroupChat()) {
			chat.setRid(chatActivity.getGroupId());
			chat.setTarget("*");
		} else {
			chat.setTarget(chatActivity.getGroupId());
			chat.setIsSendByP2P("true");
			chat.setRid(chatActivity.getGroupId());
		}
		chat.setFrom(currentUser.getId());
		chat.setType("chat");
		String mid = "-1";
		chat.setMid(mid);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("pic");
		params.setWidth(width);
		params.setHeight(height);
		params.setFace_type("1");
		params.setFile_url(url);

		chat.setParams(params);

		if (chatActivity.isGroupChat()) {
			GroupDataService.getInstance().addLocalMessage(chat);
			GroupDataService.getInstance().sendMessage(chat, false);
			
		} else {
			GroupDataService.getInstance().addLocalMessage(chat);
			GroupDataService.getInstance().sendP2pChatContent(chat, false);
		}
		scrollList(true);
	}

	/**
	 * Creates a local picture message from a file path, with the image's pixel size, and adds it
	 * to the conversation. Its upload is queued, and it starts at once only when the queue was
	 * empty; otherwise the finishing task will start it.
	 */
	public void sendPicFile(String path) {
		GroupChatContent chat = new GroupChatContent();
		if (chatActivity.isGroupChat()) {
			chat.setRid(groupId);
			chat.setTarget("*");
		} else {
			chat.setTarget(groupId);
			chat.setIsSendByP2P("true");
			chat.setRid(groupId);
		}
		chat.setFrom(currentUser.getId());
		chat.setType("chat");
		String mid = "-1";
		chat.setMid(mid);
		int[] imageSize = GroupsHelper.getImageSize(path);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("pic");
		params.setFake_file_path(path);
		params.setWidth(String.valueOf(imageSize[0]));
		params.setHeight(String.valueOf(imageSize[1]));

		chat.setParams(params);

		if (chatActivity.isGroupChat()) {
			GroupDataService.getInstance().addLocalMessage(chat);
		} else {
			GroupDataService.getInstance().addLocalMessage(chat);
		}
		PicSendTask task = new PicSendTask(chat);
		pendingTasks.add(task);
		if(pendingTasks.size() == 1)
			task.executeOnExecutor(NetTask.executor);
	}

	/**
	 * Sends a picture that already has a server URL and id. sendPercent is 100, so bindImage shows
	 * no progress overlay while it is pending.
	 */
	public void sendUploadedPic(String toString,String file_id,String file_width,String file_height) {
		GroupChatContent chat = new GroupChatContent();
		if (chatActivity.isGroupChat()) {
			chat.setRid(groupId);
			chat.setTarget("*");
		} else {
			chat.setTarget(groupId);
			chat.setIsSendByP2P("true");
			chat.setRid(groupId);
		}
		chat.setFrom(currentUser.getId());
		chat.setType("chat");
		String mid = "-1";
		chat.setMid(mid);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("pic");
		params.setWidth(file_width);
		params.setHeight(file_height);
		params.setFile_url(toString);
		params.setFile_id(file_id);
		chat.setSendPercent(100);
		
		

		chat.setParams(params);

		if (chatActivity.isGroupChat()) {
			GroupDataService.getInstance().addLocalMessage(chat);
			GroupDataService.getInstance().sendMessage(chat, false);
			
		} else {
			GroupDataService.getInstance().addLocalMessage(chat);
			GroupDataService.getInstance().sendP2pChatContent(chat, false);
		}
	}
	
	/**
	 * Two steps, both in the background: upload the file, then register it with the group or the
	 * one-to-one chat. The second step only runs when the upload response is accepted. A dialog
	 * that can't be dismissed blocks the screen until the task ends, and a toast reports the
	 * result of the second step.
	 */
	public class UploadFileTask extends AsyncTask<Void, Void, Void> {
		private UploadFileContent sendResult;
		private UploadFileResultContent uploadResult;
		private ProgressDialog progressDialog;
		private String filePath;
		private String fileName;
		private String fileType;

		UploadFileTask(String filePath, String fileName,String fileType) {
			this.filePath = filePath;
			this.fileName = fileName;
			this.fileType = fileType;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			uploadResult = GroupApi.uploadFile(fileType, filePath,null);
			if (GroupsHelper.checkResponse(uploadResult, chatActivity,false)) {
				if (chatActivity.isGroupChat()) {
					sendResult = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(), uploadResult.getData().getUrl(),
							uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), uploadResult.getData().getSize(), true, groupId,
							false, fileType, fileName);
				} else {
					sendResult = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(), uploadResult.getData().getUrl(),
							uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, chatActivity.getPlainGroupId(),
							false, fileType, fileName);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(sendResult, chatActivity, false)) {
				GroupsHelper.showToast("上传成功", 10);
			}else
				GroupsHelper.showToast("上传失败", 10);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(chatActivity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Voice send callback: only a message marked "-2" is moved back to "-1" and redrawn, which for
	 * an unsent message shows the loading spinner.
	 */
	@Override
	public void onFailure(Object tag) {
		GroupChatContent chat = (GroupChatContent) tag;
		if (chat.getMid().equals("-2")) {
			chat.setMid("-1");
			ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
			if (holder != null) {
				chatAdapter.bindVoice(holder, chat);
			}
		}
	}
	
	/**
	 * Voice send callback: marks the message "-2" and redraws it, which bindVoice draws with the
	 * error bubble and resend tap.
	 */
	@Override
	public void onSuccess(Object chatTag) {
		GroupChatContent chat = (GroupChatContent) chatTag;
		chat.setMid("-2");
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoice(holder, chat);
		}
	}

	/**
	 * A voice download has started: the LOADING state makes bindVoice show the spinner and ignore
	 * taps.
	 */
	@Override
	public void onDownloadStarted(Object chatTag) {
		GroupChatContent chat = (GroupChatContent) chatTag;
		chat.setSendPercent(VOICE_STATE_LOADING);
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoice(holder, chat);
		}
	}

	/**
	 * Playback failed: the IDLE state makes bindVoice show the play icon again with the play
	 * listener.
	 */
	@Override
	public void onPlaybackFailed(Object tag) {
		GroupChatContent chat = (GroupChatContent) tag;
		chat.setSendPercent(VOICE_STATE_IDLE);
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
		if (holder != null) {
			chatAdapter.bindVoice(holder, chat);
		}
	}

	@Override
	public void onRecordingStopped(Object tag) {
	}

	@Override
	public void onProgress(Object tag, int arg1) {
	}

	/**
	 * Only failed messages ("-2") get the menu. The choice is matched by its label: resend
	 * dispatches on msg_type, while delete removes the message from GroupDataService and reloads
	 * the list.
	 */
	public void showResendMenu(final GroupChatContent chat) {
		if(!chat.getMid().equals("-2"))
			return;
		ArrayList<String> items = new ArrayList<String>();
		items.add("重新发送");
		items.add("删除");
		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
		DialogHelper.createTitledDialog(chatActivity, "").setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				CharSequence selected = items2[i];
				if (selected.equals("重新发送")) {
					if(chat.getParams().getMsg_type().equals("pic"))
					{
						resendPic(chat);
					}
					else if(chat.getParams().getMsg_type().equals("voice"))
					{
						resendVoice(chat);
					}
					else if(chat.getParams().getMsg_type().equals("text"))
					{
						resendText(chat);
					}
				} else if (selected.equals("删除")) {
					GroupDataService.getInstance().removeChatMessage(chatActivity.getGroupId(), chat);
					reloadMessages(false);
				}
			}
		}).setTitle("请选择").create().show();
	}

	/**
	 * Resend text message 重发文字消息
	 * @param chat 需要重发的消息
	 * */
	public void resendText(GroupChatContent chat) {
		// The mid goes back to "-1" and the row is redrawn before sending, so the error look
		// clears at once.
		chat.setMid("-1");
		refreshMessageItem(chat);
		if(chatActivity.isGroupChat())
		{
			GroupDataService.getInstance().sendMessage(chat,true);
		}
		else
		{
			GroupDataService.getInstance().sendP2pChatContent(chat,true);
		}
	}

	/**
	 * Resend pic message 重发图片消息
	 * @param chat 需要重发的消息
	 * */
	public void resendPic(GroupChatContent chat) {
		// A picture without a server URL was never uploaded. It is queued again unless a task for
		// this same message object is already waiting, and starts only if the queue was empty. A
		// picture that was uploaded is just sent again.
		chat.setMid("-1");
		refreshMessageItem(chat);
		if(chat.getParams().getFile_url().equals(""))
		{
			for(PicSendTask task : pendingTasks)
			{
				if(task.content == chat)
					return;
			}
			PicSendTask task = new PicSendTask(chat);
			pendingTasks.add(task);
			if(pendingTasks.size() == 1)
			{
				task.executeOnExecutor(NetTask.executor);
			}
		}else
		{
			if(chatActivity.isGroupChat())
				GroupDataService.getInstance().sendMessage(chat, true);
			else
				GroupDataService.getInstance().sendP2pChatContent(chat, true);
		}
	}

	/**
	 * Resend voice message 重发语音消息
	 * @param chat 需要重发的消息
	 * */

	public void resendVoice(GroupChatContent chat) {
		// A file URL that isn't an http URL means the recording is still local; it goes to the
		// voice controller for upload, and onUploadResult sends it afterwards.
		chat.setMid("-1");
		refreshMessageItem(chat);
		if (!GroupsHelper.isHttpUrl(chat.getParams().getFile_url())) {
			
			voiceController.uploadFile(chat, chat.getParams().getFile_url());
		} else {
			if (chatActivity.isGroupChat())
				GroupDataService.getInstance().sendMessage(chat, true);
			else
				GroupDataService.getInstance().sendP2pChatContent(chat, true);
		}
	}

	/**
	 * Refresh message item according to type 刷新某条消息
	 * @param chat 需要刷新的消息
	 * */
	public void refreshMessageItem(final GroupChatContent chat) {
		// Redraws only the row currently showing this message; if no holder is mapped to it,
		// nothing is drawn now and the next list refresh shows the new state.
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKey(chat);
		if (holder != null) {
			if (chat.getParams().getMsg_type().equals("text"))
				chatAdapter.bindText(holder, chat);
			else if (chat.getParams().getMsg_type().equals("pic"))
				chatAdapter.bindImage(holder, chat,null);
			else if (chat.getParams().getMsg_type().equals("voice"))
				chatAdapter.bindVoice(holder, chat);
		}
	}

	/**
	 * Runs at most once per five minutes (300000 ms) per conversation, keyed by groupId in
	 * GlobalDefine.lastTimeMap; the time is recorded when the task starts. The request uses
	 * "group" or "p2p" and the id without its "p2p_" prefix.
	 */
	public void loadChatInfo() {
		if((GlobalDefine.lastTimeMap.get(groupId) == null || System.currentTimeMillis() - GlobalDefine.lastTimeMap.get(groupId) > 300000L) && chatInfoTask == null) {
			String type = isGroupChat?"group":"p2p";
			String targetId = groupId.replaceFirst("p2p_","");
			chatInfoTask = new ChatCheckTask(type, targetId);
			chatInfoTask.execute();
		}
	}

	/**
	 * Sends the mids of the newest messages, joined with no separator, and leaves out messages
	 * whose sender equals their target. With more than 30 messages the loop covers indexes size-1
	 * down to size-31, which is 31 messages; with 40 messages that is indexes 39 down to 9.
	 */
	private class ChatCheckTask extends AsyncTask {
		private ChatCheckContent checkResult;
		private StringBuilder mids = new StringBuilder();
		private String groupType;
		private String targetId;

		public ChatCheckTask(String type, String id) {
			groupType = type;
			targetId = id;
			ArrayList<GroupChatContent> chats = GroupDataService.getInstance().getGroupChats(groupId);
			if (chats != null && chats.size() > 30) {
				int size = chats.size() - 1;
				for (int i = size; i >= size - 30; i--) {
					if (!chats.get(i).getFrom().equals(chats.get(i).getTarget())) {
						mids.append(chats.get(i).getMid());
					}
				}
			} else if(chats != null){
				for (int i = chats.size() - 1; i >= 0; i--) {
					if (!chats.get(i).getFrom().equals(chats.get(i).getTarget())) {
						mids.append(chats.get(i).getMid());
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Log.e("chatcheck",groupType);
			Log.e("chatcheck",targetId);
			Log.e("chatcheck",mids.toString());
			checkResult = GroupApi.checkChatPermission(groupType, targetId, mids.toString());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			if (GroupsHelper.checkResponse(checkResult, chatActivity, false)) {

				// Returned messages are reversed before they are stored, then saved, and the list
				// reloads scrolled to the bottom.
				if (checkResult.getData().getMessages() != null && !checkResult.getData().getMessages().isEmpty()) {
					int size = checkResult.getData().getMessages().size();
					ArrayList<GroupChatContent> temp = new ArrayList<GroupChatContent>();
					for (int i = size - 1; i >= 0; i--) {
						temp.add(checkResult.getData().getMessages().get(i));
					}
					GroupDataService.getInstance().putChatMessages(groupId, temp);
					GroupDataService.getInstance().saveRecentChatMessages(groupId);
					reloadMessages(true);
				}

			}
		}

		@Override
		protected void onPreExecute() {
			GlobalDefine.lastTimeMap.put(groupId, System.currentTimeMillis());
			super.onPreExecute();
		}

	}

	/**
	 * Switches between the voice bar and the text bar and closes the face panel. Voice mode hides
	 * the keyboard and the face button. Text mode shows the send button when the box has text,
	 * also reopening the keyboard through refreshHandler; otherwise it restores the hint and shows
	 * the picture button.
	 */
	private void setChatInputMode(boolean voice) {
		if(inputPanel != null)
		{
			inputPanel.hideFacePanel();
			inputPanel.setChatInputMode(voice);
		}
				
		if (voice) {
			voiceBottomRoot.setVisibility(View.VISIBLE);
			textBottomRoot.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
			picButton.setVisibility(View.VISIBLE);
			showFaceButton.setVisibility(View.GONE);
			
			GroupsHelper.hideKeyboard(chatActivity, inputEditText);
		} else {
			showFaceButton.setVisibility(View.VISIBLE);
			voiceBottomRoot.setVisibility(View.GONE);
			textBottomRoot.setVisibility(View.VISIBLE);
			if (!inputEditText.getText().toString().equals("")) {
				sendButton.setVisibility(View.VISIBLE);
				picButton.setVisibility(View.INVISIBLE);
				scrollToBottom();
			}else{
				inputEditText.setHint("请输入...");
				inputEditText.setHintTextColor(0xffb7b7b7);
				sendButton.setVisibility(View.INVISIBLE);
				picButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void scrollToBottom() {
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * Returns early when the index already matches the tab strip's current tab; otherwise it
	 * animates the pager, whose onPageSelected then updates the strip.
	 */
	public void selectFacePage(int historyType) {
		if(historyType==faceIndicateTab.getCurSelectTab())
			return;
		facePager.setCurrentItem(historyType, true);
	}

	/**
	 * The back key is consumed only to close an open face panel; otherwise the activity handles
	 * it.
	 */
	public boolean onBackKey(int keyCode, KeyEvent event) {
		if(inputPanel.isFaceShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
			inputPanel.hideFacePanel();
			return true;
		}
		return false;
	}
}
