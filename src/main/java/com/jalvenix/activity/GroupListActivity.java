package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.adapter.SearchResultAdapter;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.HistoryChatListContentEx;
import com.jalvenix.content.SearchMessageContent.ChatRecordMessageContent;
import com.jalvenix.content.SearchMessageContent.GroupMessageContent;
import com.jalvenix.content.SearchMessageContent.PersonMessageContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The conversation list: the Messages tab of SmartCoverTabActivity, also opened on its own.
 * Each row is a recent group, one-to-one or private chat with its last message and unread count;
 * "+" starts a new chat. With INTENT_SEARCH_KEY the list shows the chats, colleagues and messages
 * that contain the key instead.
 */
public class GroupListActivity extends GroupsBaseActivity {

	private final ArrayList<HistoryChatListContentEx> chats = new ArrayList<HistoryChatListContentEx>();
	private final ImageCache imageCache = new ImageCache();
	private ChatListAdapter chatAdapter;
	private SearchResultAdapter searchAdapter;
	private ListView listView;
	private String searchKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("消息");
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("+");
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNewChat();
			}
		});

		listView = (ListView) findViewById(R.id.group_list);
		listView.setEmptyView(findViewById(R.id.empty_hint));
		chatAdapter = new ChatListAdapter();
		searchAdapter = new SearchResultAdapter(this, imageCache);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listView.getAdapter() == chatAdapter) {
					openChat(chats.get(position));
				}
			}
		});
		searchKey = getIntent().getStringExtra("INTENT_SEARCH_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void handleEvent(int eventId, Object data) {
		super.handleEvent(eventId, data);
		refresh();
	}

	private void refresh() {
		if (searchKey != null && !searchKey.equals("")) {
			search(searchKey);
			return;
		}
		chats.clear();
		chats.addAll(GroupDataService.getInstance().getHistoryChats());
		Collections.sort(chats);
		if (listView.getAdapter() != chatAdapter) {
			listView.setAdapter(chatAdapter);
		}
		chatAdapter.notifyDataSetChanged();
	}

	private void search(String key) {
		ArrayList<GroupMessageContent> groups = new ArrayList<GroupMessageContent>();
		ArrayList<ChatRecordMessageContent> records = new ArrayList<ChatRecordMessageContent>();
		for (HistoryChatListContentEx chat : GroupDataService.getInstance().getHistoryChats()) {
			GroupInfo group = chat.getGroup_info();
			if (group != null && group.getP2puser() == null && group.getGroup_name().contains(key)) {
				GroupMessageContent item = new GroupMessageContent();
				item.setGroup(group);
				item.setChatContent(chat.getLast_chat());
				groups.add(item);
			}
			ArrayList<GroupChatContent> messages = GroupDataService.getInstance().getGroupChats(chat.getGroupId());
			if (messages != null) {
				for (GroupChatContent message : messages) {
					if (message.getContent() != null && message.getContent().contains(key)) {
						ChatRecordMessageContent record = new ChatRecordMessageContent();
						record.setChat(chat);
						record.setChatContent(message);
						records.add(record);
					}
				}
			}
		}
		ArrayList<PersonMessageContent> persons = new ArrayList<PersonMessageContent>();
		for (GroupUser user : GroupDataService.getInstance().getAllGroupUsers()) {
			if (user.getNickname() != null && user.getNickname().contains(key)) {
				PersonMessageContent item = new PersonMessageContent();
				item.setUser(user);
				HistoryChatListContentEx chat = GroupDataService.getInstance().findHistoryChatByGroupId("p2p_" + user.getUser_id());
				item.setChatContent(chat == null ? null : chat.getLast_chat());
				persons.add(item);
			}
		}
		searchAdapter.setData(groups, persons, new ArrayList<GroupMessageContent>(), records, key);
		if (listView.getAdapter() != searchAdapter) {
			listView.setAdapter(searchAdapter);
		}
	}

	private void openChat(HistoryChatListContentEx chat) {
		if (chat.getSsl_chat() != null) {
			ActivityLauncher.openPrivateChat(this, chat.getGroupId());
		} else {
			GroupInfo group = chat.getGroup_info();
			ActivityLauncher.openChatWithFile(this, chat.getGroupId(), group == null ? "" : group.getGroup_name(), null, "");
		}
	}

	/** Inside the home tabs the chat-type menu opens over the tabs; alone, a group chat is started. */
	private void startNewChat() {
		if (getParent() instanceof SmartCoverTabActivity) {
			((SmartCoverTabActivity) getParent()).showOverlayFragment();
			return;
		}
		ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
		GroupUser me = GroupDataService.getInstance().getUserById(currentUser.getId());
		if (me != null) {
			selected.add(me);
		}
		ActivityLauncher.selectGroupUsers(this, 3, "", selected);
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
		if (changed) {
			refresh();
		}
	}

	private class ChatListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.group_listarray, parent, false);
			}
			HistoryChatListContentEx chat = chats.get(position);
			GroupInfo group = chat.getGroup_info();
			ImageView avatar = (ImageView) view.findViewById(R.id.group_avatar);
			((TextView) view.findViewById(R.id.group_name)).setText(group == null ? "" : group.getGroup_name());
			ImageLoader.getInstance().displayDisk(group == null ? "" : group.getGroup_pic(), avatar,
					DefaultBitmaps.getGroupDefaultHead(), imageCache);

			GroupChatContent last = chat.getLast_chat();
			((TextView) view.findViewById(R.id.group_last_chat)).setText(searchAdapter.getMessagePreview(last));
			((TextView) view.findViewById(R.id.group_time)).setText(
					last != null && GroupsHelper.parseLongOr(last.getMid(), 0) > 0 ? GroupsHelper.getSendTimeText(last.getMid()) : "");

			int unread = chat.getNew_message_count();
			view.findViewById(R.id.group_message_tip).setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
			((TextView) view.findViewById(R.id.group_message_num)).setText(unread > 99 ? "99" : "" + unread);
			view.findViewById(R.id.group_ssl_icon).setVisibility(chat.getSsl_chat() != null ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
