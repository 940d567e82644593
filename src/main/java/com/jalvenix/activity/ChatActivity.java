/*
 * Hosts one conversation in a pager whose only page is a ChatFragment: either a group chat, or a
 * one-to-one chat whose ID carries a "p2p_" prefix. onCreate reads the chat target, any shared
 * file or text and a message ID from the intent. It decides the chat kind and temporary-group
 * status through GroupDataService, then builds the title bar and the pager. The adapter creates
 * fragments by reflection and caches them by position, so events, activity results and back
 * presses can be forwarded to the page at currentPage. Title-bar buttons and the attachment dialog
 * open other screens through ActivityLauncher. A camera capture's target path is kept in photoPath
 * and survives instance-state saves.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.ChatFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.ChatViewPager;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.valmedor.www.BaseTabPagerAdapter;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatActivity extends GroupsBaseActivity {

	public static String NOTIFY_ACTION = "action.notify.chat";

	private RelativeLayout rootLayout;
	private ChatViewPager chatPager;
	private String groupId = "";
	private String groupName = "";
	/**
	 * Target file of the last camera capture. It is saved under "photo_path" and restored in
	 * onCreate, so a capture result arriving after the activity is recreated still refers to the
	 * same file; it is exposed through getPhotoPath.
	 */
	private String photoPath = "";
	private boolean isGroupChat = true;
	private boolean isTempGroup = false;

	private TextView leftTitleText;
	private LinearLayout rightButton;
	private ImageView rightImage;
	
	private LinearLayout rightButton2;
	private ImageView rightImage2;
	
	private LinearLayout extraButton;
	/**
	 * Index of the selected page. onPageSelected sets it, getCurrentFragment uses it as the cache
	 * key, and onPause passes it to setPendingRequest.
	 */
	private int currentPage = 0;

	private static final int TAB_FIRST = 0;
	private static final int TAB_SECOND = 1;
	private static final int TAB_THIRD = 2;
	private static final int TAB_FOURTH = 3;

	/** Pager适配器 */
	private ChatPagerAdapter pagerAdapter;
	/**
	 * Holds Class objects, one per pager page: getItem instantiates the entry at its position and
	 * getCount returns the size. initViews adds only ChatFragment, so the pager has one page.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private GroupFileListContent.GroupFileContent shareFile = null;
	private String shareText = null;
	private String messageId = "";

	/**
	 * Static, so every instance shares it; setAlarmLaunch writes it and isAlarmLaunch reads it.
	 */
	private static boolean sFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareFile = getIntent().getParcelableExtra(
				"INTENT_SHARE_FILE_KEY");
		shareText = getIntent().getStringExtra(
				"INTENT_SHARE_TEXT_KEY");
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupName = getIntent()
				.getStringExtra("INTENT_GROUP_NAME_KEY");
		messageId = getIntent().getStringExtra("INTENT_MESSAGEID");
		// Only a recreated activity has a saved path; a fresh launch keeps the empty default.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path", "");
		}

		// The prefix marks a one-to-one chat: "p2p_u42" clears isGroupChat, and getPlainGroupId
		// then yields "u42".
		if (groupId.startsWith("p2p_"))
			isGroupChat = false;
		if (isGroupChat) {
			GroupInfoContent.GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupId);
			// A group counts as temporary only when its is_temp value is "1"; a missing group
			// record leaves the flag false.
			if (info != null && info.getIs_temp().equals("1"))
				isTempGroup = true;
		}
		
		GroupNotificationManager.getInstance().cancelChatNotifications();
		
		setContentView(R.layout.activity_groups_chat);
		// A one-to-one chat whose plain ID equals the current user's ID finishes at once, before
		// initViews, so no views or pager are built and pagerAdapter stays null.
		if (!isGroupChat
				&& getPlainGroupId().equals(currentUser.getId())) {
			finish();
			return;
		}
		initViews();

		setGroupId(groupId);
		// Marking read happens here on open and again in onPause.
		GroupDataService.getInstance().markGroupRead(groupId);
	}

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.groups_chat_page_root);

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		// Starts with the name from the intent; onCurrentUserChanged may replace it with the
		// stored group name or the peer's nickname.
		leftTitleText.setText(groupName);

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightImage = (ImageView) findViewById(R.id.groups_titlebar_right_img);
		
		rightImage2 = (ImageView) findViewById(R.id.groups_titlebar_right_img2);
		rightImage2.setImageResource(R.drawable.ic_chat_add_user);
		rightButton2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
		// For this one fixed plain ID the add-user button is hidden.
		if(getPlainGroupId().equals("52396ae0f5b787a72000000c"))
		{
			rightButton2.setVisibility(View.GONE);
		}
		rightButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Builds the preselected user list: in a one-to-one chat, the current user and the
				// peer; in a group, all group members. The list goes to the user selector with
				// request code 3.
				ArrayList<GroupInfoContent.GroupUser> list = new ArrayList<GroupInfoContent.GroupUser>();
				GroupInfoContent.GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupId);
				// isTempGroup is only ever set for group chats, so this branch is taken exactly
				// for one-to-one chats.
				if(!isTempGroup() && !isGroupChat())
				{
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(currentUser.getId());
					if(user != null)list.add(user);	
					if(info != null)list.add(info.getP2puser());
				}
				else
				{
					if(info != null)
					{
						list.addAll(info.getGroup_users());
					}
				}
				ActivityLauncher.selectGroupUsers(ChatActivity.this, 3, "", list);
				
			}
		});

		// The right button opens the peer's profile in a one-to-one chat and the group settings
		// otherwise. Temporary groups get their own icon and lose the add-user button.
		if (!isGroupChat) {
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupInfoContent.GroupInfo info = GroupDataService.getInstance()
							.findGroupInfo(groupId);

					if (info != null && info.getP2puser() != null) {
						ActivityLauncher.openUserInfo(ChatActivity.this,
								info.getP2puser());
					}
				}
			});
			rightImage.setImageResource(R.drawable.ic_p2p_chat);
		} else {
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openGroupSettingsByType(ChatActivity.this, groupId);
				}
			});
			if (isTempGroup()) {
				rightImage.setImageResource(R.drawable.ic_temp_group_chat);
				rightButton2.setVisibility(View.GONE);
			} else {
				rightImage.setImageResource(R.drawable.ic_group_chat);
			}
		}

		chatPager = (ChatViewPager) findViewById(R.id.groups_chat_page);
		fragmentClasses.add(ChatFragment.class);
		setupPager();
	}

	/**
	 * 返回组名
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * 返回ID
	 */
	public String getPlainGroupId() {
		// Strips the first "p2p_" occurrence; a group ID without the prefix comes back unchanged.
		String id = groupId.replaceFirst("p2p_", "");
		return id;
	}

	/**
	 * 获得图片地址
	 */
	public String getPhotoPath() {
		return photoPath;
	}

	/**
	 * 设置Pager
	 */
	public void setupPager() {
		pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(),
				System.currentTimeMillis());
		chatPager.setAdapter(pagerAdapter);
		chatPager.setOnPageChangeListener(pagerAdapter);
		chatPager.setOffscreenPageLimit(1);

		// Posted so it runs after the pager is attached. For page 0 the listener is called
		// directly, because the pager already shows that page and selecting it again would not
		// report a change; this ensures the entry logic in onPageSelected runs.
		chatPager.post(new Runnable() {
			@Override
			public void run() {
				if (currentPage != TAB_FIRST) {
					chatPager.setCurrentItem(currentPage, false);
				} else {
					pagerAdapter.onPageSelected(TAB_FIRST);
				}
			}
		});
	}

	/**
	 * 判断是否为群组
	 */
	public boolean isGroupChat() {
		return isGroupChat;
	}

	/**
	 * True only in a group chat whose ID matches a department in the organization that returns a
	 * non-null role for the current user.
	 */
	public boolean isDepartmentMember() {
		if (isGroupChat()) {
			GroupInfoContent.GroupInfo department = GroupDataService.getInstance()
					.getOrganization().getDepartment(groupId);

			if (department != null) {
				String role = department.getUserRole(currentUser.getId());
				if (role != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否为临时群
	 */
	public boolean isTempGroup() {
		return isTempGroup;
	}

	/** Pager适配器 */
	public class ChatPagerAdapter extends BaseTabPagerAdapter implements
			ViewPager.OnPageChangeListener {
		/** fragment缓存 */
		private HashMap<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();

		public ChatPagerAdapter(FragmentManager fm, long special) {
			super(fm, special);
			fragmentCache.clear();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			try {
				// Needs a public no-argument constructor. On any reflection exception the trace is
				// printed, null is returned and nothing is cached.
				fragment = (Fragment) ((Class<?>) fragmentClasses.get(position))
						.getConstructor().newInstance();
				// The ChatFragment is given the activity, the group ID, the root layout, the share
				// payload and the message ID before the pager attaches it.
				if (fragment instanceof ChatFragment) {
					((ChatFragment) fragment).setChatTarget(ChatActivity.this,
							groupId, rootLayout, 0, shareFile, shareText, messageId);
				}
				fragmentCache.put(position, fragment);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return fragmentClasses.size();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		/**
		 * 获得当前显示的Fragment
		 */
		public Fragment getCurrentFragment() {
			return fragmentCache.get(currentPage);
		}

		/**
		 * 拖到哪个Fragment
		 */
		@Override
		public void onPageSelected(int position) {
			// Hides the keyboard and records the page. If the fragment exists it is told the chat
			// was entered; otherwise the page is registered as a pending request.
			GroupsHelper.hideKeyboard(ChatActivity.this, chatPager);
			currentPage = position;
			clearPendingRequest();
			Fragment fragment = getCurrentFragment();
			if (fragment != null) {
				if (fragment instanceof ChatFragment) {
					((ChatFragment) fragment).onEnterChat();
				}
			} else {
				setPendingRequest(currentPage);
			}
		}
	}

	/**
	 * 显示附件对话框
	 */
	public void showAttachmentDialog(final boolean fromChat) {
		// Labels are matched by text in the click handler, so each label here must equal its
		// branch. Video call is offered only in one-to-one chats, and "取消" has no branch, so it
		// just dismisses.
		ArrayList<String> items1 = new ArrayList<String>();
		items1.add("相机");
		items1.add("从相册选择");
		items1.add("附件");
		if (!isGroupChat) {
			items1.add("视频通话");
		}
		items1.add("多人视频");
		items1.add("取消");
		final CharSequence[] items = items1
				.toArray(new CharSequence[items1.size()]);

		DialogHelper.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence value = items[which];

				if (value.equals("相机")) {
					startCamera(fromChat);
				} else if (value.equals("从相册选择")) {
					pickFromAlbum(fromChat);
				}else if (value.equals("附件")) {
					// The file chooser opens only if the upgrade check returns true.
					if(GroupsHelper.showProfessionalUpgradeDialog(ChatActivity.this, ""))
					{
						ActivityLauncher.openFileChooser(ChatActivity.this);
					}
				} else if (value.equals("视频通话")) {
					ActivityLauncher.openVoiceVideo(ChatActivity.this, "", getPlainGroupId(), false);
				} else if (value.equals("多人视频")) {
					ActivityLauncher.openMultiVideoconference(ChatActivity.this, "", "", false);
				}
			}
		}).setTitle("请选择")
				.create().show();
	}

	/**
	 * 启动相机
	 */
	public void startCamera(boolean fromChat) {
		// The file name is the current time in milliseconds under imageDir. The request code is 14
		// from the chat and 15 otherwise, and the result reaches the fragment through
		// onActivityResult.
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();

		Intent getImageByCamera = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));

		if (fromChat) {
			this.startActivityForResult(getImageByCamera, 14);
		} else {
			this.startActivityForResult(getImageByCamera, 15);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean isRemarkp2pName) {

		// Refreshes the title and groupName from stored data: the group name for groups, the
		// peer's nickname for one-to-one chats. Missing records leave both as they were.
		if (isGroupChat()) {
			GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(
					groupId);
			if (groupInfo != null) {
				leftTitleText.setText(groupInfo.getGroup_name());
				groupName = groupInfo.getGroup_name();
			}
		} else {
			GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(
					getPlainGroupId());
			if (user != null) {
				leftTitleText.setText(user.getNickname());
				groupName = user.getNickname();
			}
		}
	}

	@Override
	public boolean isAlarmLaunch() {
		
		return sFlag;
	}

	@Override
	public void handleEvent(int eventId, Object data) {
		// The instanceof check also filters out a null cached fragment.
		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment instanceof ChatFragment) {
			((ChatFragment) fragment).onChatRefresh(eventId);
		}
	}

	@Override
	public boolean shouldIgnoreEvent(Object data) {
		// Before deferring to the base decision, hands the incoming data to the chat fragment and
		// checks group membership.
		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment instanceof ChatFragment) {
			((ChatFragment) fragment).onNewChatMessage(data);
		}

		checkGroupMembership();

		return super.shouldIgnoreEvent(data);
	}

	@Override
	public void setAlarmLaunch(boolean alarm) {
		sFlag = alarm;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result, including camera codes 14 and 15 and album code 16, to the cached
		// page.
		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the chat fragment first; if it consumes the key, the activity does
		// not handle it. The cast relies on the single page being a ChatFragment.
		if (!fragmentClasses.isEmpty()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (((ChatFragment)pagerAdapter.getCurrentFragment()).onBackKey(keyCode, event))
				{
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		GroupDataService.getInstance().markGroupRead(groupId);
		
		// Records the current page as pending while the activity is paused.
		setPendingRequest(this.currentPage);
	}

	public void pickFromAlbum(boolean fromChat) {
		// The album opens with request code 16 only when called from the chat; otherwise nothing
		// happens.
		if (fromChat) {
			ActivityLauncher.openPhotoSelector(this, false, 16);
		}
	}
	
	public ChatFragment getCurrentFragment()
	{
		// pagerAdapter is null until initViews runs, for example in the self-chat case that
		// finishes in onCreate.
		if (pagerAdapter != null) {
			return (ChatFragment) pagerAdapter.getCurrentFragment();
		}
		else
		{
			return null;
		}
	}
	
	public String getGroupId()
	{
		return groupId;
	}
}
