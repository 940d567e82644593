/*
 * Shows search results in a sectioned list. Matched groups, one-to-one contacts and other groups
 * are merged, in that order, into one recent-conversation section, and matched chat records form a
 * second section. setData stores the four lists and the keyword, then calls buildItems, which
 * rebuilds the SectionedAdapter sections and refreshes the list. Each child row fills the same
 * group_listarray layout, highlights the keyword, loads the avatar through ImageLoader with the
 * shared ImageCache, and sets a tap that hands off to GroupLauncher or ActivityLauncher.
 * getMessagePreview turns a message into the one-line preview text.
 */
package com.jalvenix.base.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupLauncher;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupChatContent.Params;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SearchMessageContent.ChatRecordMessageContent;
import com.jalvenix.content.SearchMessageContent.GroupMessageContent;
import com.jalvenix.content.SearchMessageContent.PersonMessageContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SearchResultAdapter extends SectionedAdapter {
	/**
	 * getChildViewType returns this type for every child row, whatever its content class.
	 */
	private static final int CHILD_VIEW_TYPE = 1;
	private static final int SECTION_VIEW_TYPE = 2;

	private GroupsBaseActivity activity;
	private ArrayList<GroupMessageContent> groupMessages;// 群组联系人
	private ArrayList<PersonMessageContent> personMessages;// 单聊联系人
	private ArrayList<GroupMessageContent> groupMessagesExtra;// 其他群组
	private ArrayList<ChatRecordMessageContent> chatRecords;// 联系人相关聊纪录
	private ImageCache imageLoader;
	/**
	 * Text shown in red by highlightText: in group and contact names, and in chat-record previews.
	 * It is set only through setData.
	 */
	private String keyword;

	/**
	 * Read once, when the adapter is created; getMessagePreview compares each sender with this
	 * user's id to choose the "我:" prefix.
	 */
	private UserProfile currentUser = SessionManager.getCurrentUser();

	public SearchResultAdapter(GroupsBaseActivity activity, ImageCache imageLoader) {
		this.activity = activity;
		this.imageLoader = imageLoader;
	}

	/**
	 * All four lists must be set and non-null before this runs, because isEmpty is called on each
	 * one. A section is added only when it has rows, so if every list is empty the adapter shows
	 * nothing. Example: 2 groups, 0 contacts, 1 other group and 3 records give a "最近会话" section of
	 * 3 rows, followed by a "近期聊天记录" section of 3 rows.
	 */
	private void buildItems() {
		// Drops the sections of the previous search so that rows are not appended a second time.
		clearSections();
		ArrayList<Object> messages = new ArrayList<Object>();
		if (!groupMessages.isEmpty()) {
			messages.addAll(groupMessages);
		}
		if (!personMessages.isEmpty()) {
			messages.addAll(personMessages);
		}
		if (!groupMessagesExtra.isEmpty()) {
			messages.addAll(groupMessagesExtra);
		}
		if (!messages.isEmpty()) {
			addSection("最近会话", messages, null);
		}

		if (!chatRecords.isEmpty()) {
			addSection("近期聊天记录", chatRecords, null);
		}

		notifyDataSetChanged();
	}

	/**
	 * Stored in the row's tag so that a recycled row skips the findViewById lookups.
	 */
	class SearchViewHolder {
		ImageView avatar;
		TextView nameView;
		TextView timeView;
		TextView lastChatView;
		LinearLayout tipLayout;
		TextView messageNumView;
		ImageView sslIconView;
		RelativeLayout frontLayout;
	}

	/**
	 * The passed view is reused when it is not null. Each of the three content branches sets the
	 * time and preview text, blanking them when the item has no chat content, because the view may
	 * still show an earlier item.
	 */
	@Override
	public View getChildView(int position, View view) {
		SearchViewHolder holder;
		if (view == null) {
			holder = new SearchViewHolder();
			view = activity.getLayoutInflater().inflate(R.layout.group_listarray, null);
			holder.avatar = (ImageView) view.findViewById(R.id.group_avatar);
			holder.nameView = (TextView) view.findViewById(R.id.group_name);
			holder.timeView = (TextView) view.findViewById(R.id.group_time);
			holder.lastChatView = (TextView) view.findViewById(R.id.group_last_chat);
			holder.tipLayout = (LinearLayout) view.findViewById(R.id.group_message_tip);
			holder.messageNumView = (TextView) view.findViewById(R.id.group_message_num);
			holder.sslIconView = (ImageView) view.findViewById(R.id.group_ssl_icon);
			holder.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
			view.setTag(holder);
		} else {
			holder = (SearchViewHolder) view.getTag();
		}

		Object message = getItem(position);
		if (message instanceof GroupMessageContent) {
			final GroupMessageContent groupItem = (GroupMessageContent) message;
			GroupChatContent chatContent = groupItem.getChatContent();
			if (chatContent != null) {
				// A mid that parses to a value above 0 is formatted by getSendTimeText. Otherwise,
				// with 0 as the fallback given to parseLongOr, the row shows "刚刚".
				if (GroupsHelper.parseLongOr(chatContent.getMid(), 0) > 0) {
					holder.timeView.setText(GroupsHelper.getSendTimeText(chatContent.getMid()));
				} else {
					holder.timeView.setText("刚刚");
				}
				String chatContentPreview = getMessagePreview(chatContent);
				holder.lastChatView.setText(chatContentPreview);
			} else {
				holder.timeView.setText("");
				holder.lastChatView.setText("");
			}

			if (groupItem.getGroup() != null) {
				GroupsHelper.highlightText(groupItem.getGroup().getGroup_name(), keyword, Color.RED, holder.nameView);
				ImageLoader.getInstance().displayDisk(groupItem.getGroup().getGroup_pic(), holder.avatar,
						DefaultBitmaps.getGroupDefaultHead(), imageLoader);

				// The listener is set again on each bind, which replaces the one left by the row's
				// previous item. A tap shares to this group's id.
				holder.frontLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						GroupLauncher.shareToGroup(activity, groupItem.getGroup().getGroup_id(), "");
					}
				});
			}

			// Group and contact rows hide the unread badge and the SSL icon. INVISIBLE keeps the
			// badge's space in the layout.
			holder.tipLayout.setVisibility(View.INVISIBLE);
			holder.sslIconView.setVisibility(View.GONE);
		} else if (message instanceof PersonMessageContent) {
			final PersonMessageContent personItem = (PersonMessageContent) message;
			GroupChatContent chatContent = personItem.getChatContent();
			if (chatContent != null) {
				if (GroupsHelper.parseLongOr(chatContent.getMid(), 0) > 0) {
					holder.timeView.setText(GroupsHelper.getSendTimeText(chatContent.getMid()));
				} else {
					holder.timeView.setText("刚刚");
				}
				String chatContentPreview = getMessagePreview(chatContent);
				holder.lastChatView.setText(chatContentPreview);
			} else {
				holder.timeView.setText("");
				holder.lastChatView.setText("");
			}

			// Contacts also fall back to the group default head for the avatar. A tap opens a
			// one-to-one share that carries the user's id, nickname and avatar.
			if (personItem.getUser() != null) {
				GroupsHelper.highlightText(personItem.getUser().getNickname(), keyword, Color.RED, holder.nameView);
				ImageLoader.getInstance().displayDisk(personItem.getUser().getAvatar(), holder.avatar,
						DefaultBitmaps.getGroupDefaultHead(), imageLoader);

				holder.frontLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.shareFileToP2pChat(activity, personItem.getUser().getUser_id(),
								personItem.getUser().getNickname(), personItem.getUser().getAvatar(), null, "");
					}
				});
			}

			holder.tipLayout.setVisibility(View.INVISIBLE);
			holder.sslIconView.setVisibility(View.GONE);
		} else if (message instanceof ChatRecordMessageContent) {
			final ChatRecordMessageContent recordItem = (ChatRecordMessageContent) message;
			// mid is final so that the click listener can capture it. It stays null when the
			// record has no chat content, and is handed to openChatWithFileAndMessage.
			final String mid;
			GroupChatContent chatContent = recordItem.getChatContent();
			if (chatContent != null) {
				mid = chatContent.getMid();
				if (GroupsHelper.parseLongOr(chatContent.getMid(), 0) > 0) {
					holder.timeView.setText(GroupsHelper.getSendTimeText(chatContent.getMid()));
				} else {
					holder.timeView.setText("刚刚");
				}
				String chatContentPreview = getMessagePreview(chatContent);
				// In this branch the keyword is highlighted in the preview text rather than in the
				// name.
				GroupsHelper.highlightText(chatContentPreview, keyword, Color.RED, holder.lastChatView);
			} else {
				mid = null;
				holder.timeView.setText("");
				holder.lastChatView.setText("");
			}

			if (recordItem.getChat() != null && recordItem.getChat().getGroup_info() != null) {
				holder.nameView.setText(recordItem.getChat().getGroup_info().getGroup_name());

				ImageLoader.getInstance().displayDisk(recordItem.getChat().getGroup_info().getGroup_pic(), holder.avatar,
						DefaultBitmaps.getGroupDefaultHead(), imageLoader);

				// Badge example: 5 shows "5", 99 shows "99", 100 or more shows "99+", and 0 or
				// below hides the badge.
				int new_message_count = recordItem.getChat().getNew_message_count();
				if (new_message_count > 0) {
					holder.tipLayout.setVisibility(View.VISIBLE);
					if (new_message_count < 100) {
						holder.messageNumView.setText("" + new_message_count);
					} else {
						holder.messageNumView.setText("99+");
					}
				} else {
					holder.tipLayout.setVisibility(View.INVISIBLE);
				}

				holder.frontLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A group_info without a p2puser opens a group chat by its group id.
						// Otherwise the chat id is "p2p_" plus the other user's id, and the title
						// is that user's nickname.
						if (recordItem.getChat().getGroup_info().getP2puser() == null) {
							ActivityLauncher.openChatWithFileAndMessage(activity, recordItem.getChat().getGroup_info()
									.getGroup_id(), recordItem.getChat().getGroup_info().getGroup_name(), null, "",
									mid);
						} else {
							ActivityLauncher.openChatWithFileAndMessage(activity, "p2p_"
									+ recordItem.getChat().getGroup_info().getP2puser().getUser_id(), recordItem
									.getChat().getGroup_info().getP2puser().getNickname(), null, "", mid);
						}
					}
				});
			} else {
				// When the chat or its group_info is missing, the row is fully cleared, tap
				// listener included, so a recycled row cannot open an earlier chat.
				holder.nameView.setText("");
				holder.avatar.setImageDrawable(null);
				holder.tipLayout.setVisibility(View.INVISIBLE);
				holder.frontLayout.setOnClickListener(null);
			}

			holder.sslIconView.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Inflates a new header on every call and ignores the passed view. The item at this position
	 * is the Section that buildItems added, and its title becomes the header text.
	 */
	@Override
	public View getSectionView(int position, View view) {
		view = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);

		Section item = (Section) getItem(position);
		TextView sectionTextView = (TextView) view.findViewById(R.id.task_section_text);
		sectionTextView.setText(item.getTitle());
		view.setBackgroundColor(0xffffffff);
		return view;
	}

	/**
	 * The preview is an optional sender prefix plus a body. "system" and "task_notice" messages
	 * return their raw content with no prefix. The sender prefix is "我:" for the current user,
	 * otherwise the nickname from GroupDataService with a colon, or nothing if that user is not
	 * found. Example: a "text" message "hi" from a known user with nickname N gives "N:hi", and a
	 * "pic" with an empty face_type sent by the current user gives "我:[图片]". A null chatContent
	 * returns "". The type, from and msg_type values must be non-null.
	 */
	public String getMessagePreview(GroupChatContent chatContent) {
		StringBuilder text = new StringBuilder();
		if (chatContent != null) {
			if (chatContent.getType().equals("system") || chatContent.getType().equals("task_notice")) {
				// 系统消息
				return chatContent.getContent();
			}

			if (chatContent.getFrom().equals(currentUser.getId())) {
				text.append("我:");
			} else {
				GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(chatContent.getFrom());
				if (user != null) {
					text.append(user.getNickname() + ":");
				}
			}

			Params params = chatContent.getParams();
			if (params != null) {
				// The single & evaluates both sides, so msg_type is read for every message. An
				// upload_file whose msg_type is pic skips this branch and reaches the pic branch
				// below. A msg_type that matches no branch adds no body, so only the prefix is
				// returned.
				if (chatContent.getType().equals("upload_file") & !params.getMsg_type().equals("pic")) {
					text.append("上传了文件");
				} else if (chatContent.getType().equals("share_file")) {
					text.append("转发了文件");
				} else if (params.getMsg_type().equals("text") || params.getMsg_type().equals("task_comment")) {
					text.append(chatContent.getContent());
				} else if (params.getMsg_type().equals("pic")) {
					// A non-empty face_type shows "[表情]" and an empty one shows "[图片]". face_type
					// must not be null.
					if (!params.getFace_type().equals("")) {
						text.append("[表情]");
					} else {
						text.append("[图片]");
					}
				} else if (params.getMsg_type().equals("voice")) {
					// 语音消息
					text.append("[语音]");
				}
			}
		}

		return text.toString();
	}

	/**
	 * @param groupMsgList
	 *            群组
	 * @param personMsgList
	 *            单聊
	 * @param otherGroupMsgList
	 *            其他群组
	 * @param recordMsgList
	 *            聊天记录
	 * @param keyword
	 *            高亮显示的关键字
	 */
	public void setData(ArrayList<GroupMessageContent> groupMsgList, ArrayList<PersonMessageContent> personMsgList,
			ArrayList<GroupMessageContent> otherGroupMsgList, ArrayList<ChatRecordMessageContent> recordMsgList,
			String keyword) {
		// The lists are stored as given, not copied. buildItems then regroups them into sections
		// and refreshes the list.
		groupMessages = groupMsgList;
		personMessages = personMsgList;
		groupMessagesExtra = otherGroupMsgList;
		chatRecords = recordMsgList;
		this.keyword = keyword;
		buildItems();
	}

	/**
	 * Every child row uses the single group_listarray layout, so one type covers all three content
	 * classes.
	 */
	@Override
	public int getChildViewType(Object item) {
		return CHILD_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
