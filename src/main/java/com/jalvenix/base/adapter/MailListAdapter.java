/*
 * Binds each mail row from a cursor and turns taps and horizontal swipes on those rows into
 * actions. newView creates a holder for each row. bindView fills it and records it in viewHolders
 * by cursor position, and onMove later looks it up there to repaint the swipe backgrounds.
 * onRelease applies the same distances to call the MailSwipeListener. Row taps and front-view
 * clicks both go through openMessage. The folder name resolved from each row's folder id decides
 * whether the row is shown as inbox mail or as outgoing mail.
 */
package com.jalvenix.base.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.MessageReference;
import com.jalvenix.activity.mail.MailComposeActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Cursor-backed mail list that also handles row clicks and the swipe-list callbacks. Swipe drawing
 * in onMove and swipe actions in onRelease use the same distance thresholds; change them together.
 */
public class MailListAdapter extends CursorAdapter implements
		com.fortysevendeg.swipelistview.SwipeListViewListener, AdapterView.OnItemClickListener {

	public static final int ITEM_TYPE_0 = 0;
	public static final int ITEM_TYPE_1 = 1;
	public static final int ITEM_TYPE_2 = 2;
	public static final int ITEM_TYPE_3 = 3;
	public static final int ITEM_TYPE_4 = 4;
	public static final int ITEM_TYPE_5 = 5;
	public static final int ITEM_TYPE_6 = 6;
	public static final int ITEM_TYPE_7 = 7;
	public static final int ITEM_TYPE_8 = 8;
	public static final int ITEM_TYPE_9 = 9;
	public static final int ITEM_TYPE_10 = 10;
	public static final int ITEM_TYPE_11 = 11;
	public static final int ITEM_TYPE_12 = 12;
	public static final int ITEM_TYPE_13 = 13;
	public static final int ITEM_TYPE_14 = 14;
	public static final int ITEM_TYPE_15 = 15;
	public static final int ITEM_TYPE_16 = 16;
	public static final int ITEM_TYPE_17 = 17;
	public static final int ITEM_TYPE_18 = 18;

	/**
	 * The constructor's context cast to this type, so the adapter can only be built from a
	 * GroupsBaseActivity. It inflates rows, launches screens and supplies the screen width for the
	 * delete button.
	 */
	private GroupsBaseActivity activity;

	/**
	 * Default account read once in the constructor. Its inbox, drafts and sent folder names and
	 * its local store drive every folder comparison here.
	 */
	private Account account;
	private Preferences preferences;

	/**
	 * Only affects the title that openMessage passes to the detail screen.
	 */
	private boolean correspondenceMode = false;

	/**
	 * Used only for its header count, which turns list positions into cursor positions in
	 * openMessage, onMove and onRelease.
	 */
	private ListView listView;

	/**
	 * Fired from onRelease with the shared cursor already moved to the released row. Read the row
	 * from it before anything else moves the cursor.
	 */
	public interface MailSwipeListener {
		/**
		 * read is the requested new state, the opposite of the row's current read flag.
		 */
		void onToggleRead(Cursor cursor, boolean read);

		void onDelete(Cursor cursor);

		void onConvertToTask(Cursor cursor);
	}

	/**
	 * Maps a cursor position to the holder last bound there. bindView fills it and
	 * notifyDataSetChanged empties it, so onMove only finds rows bound since the last data change.
	 */
	public HashMap<Object, Object> viewHolders = new HashMap<>();

	/**
	 * View lookups done once in newView and kept as the row's tag. backLayout is shown on a left
	 * swipe (delete); backLeftLayout is shown on a right swipe.
	 */
	class MailViewHolder {
		TextView fromText;
		TextView subjectText;
		TextView previewText;
		TextView timeText;
		ImageView attachIcon;
		ImageView newIcon;

		RelativeLayout backLayout;
		LinearLayout backButtonLayout;
		TextView backText;

		RelativeLayout backLeftLayout;
		LinearLayout backLeftButtonLayout;
		TextView backLeftText;
	}

	@SuppressLint("NewApi")
	public MailListAdapter(final Context context, ListView listView,
			Cursor cursor, int flags) {
		super(context, cursor, flags);

		this.listView = listView;

		activity = (GroupsBaseActivity) context;

		preferences = Preferences.getPreferences(context);
		account = preferences.getDefaultAccount();
	}

	/**
	 * Reads the cursor's current row, so the caller must position it first. Column 16 gives the
	 * account uuid, 17 the folder name and 1 the message uid.
	 */
	private MessageReference getMessageReference(Cursor cursor) {
		String accountUuid = cursor.getString(16);
		String folderName = cursor.getString(17);
		String messageUid = cursor.getString(1);
		MessageReference ref = new MessageReference(accountUuid, folderName, messageUid, null);
		return ref;
	}

	/**
	 * For each address it prefers a contact name from lookupContactName, then a non-empty personal
	 * part, then the bare address, and joins them with commas. A known contact followed by an
	 * unnamed address gives "contact-name,user@host".
	 */
	private String formatAddresses(Address[] addresses) {
		StringBuffer formatedAddress = new StringBuffer();
		for (int i = 0; i < addresses.length; ++i) {
			String personal = lookupContactName(addresses[i].getAddress());
			if (personal != null) {
				formatedAddress.append(personal);
				formatedAddress.append(",");
				continue;
			}
			if (addresses[i].getPersonal() != null
					&& !addresses[i].getPersonal().equals("")) {
				// personal exists in the address use that
				formatedAddress.append(addresses[i].getPersonal());
				formatedAddress.append(",");
			} else {
				// fall back to the plain address
				formatedAddress.append(addresses[i].getAddress());
				formatedAddress.append(",");
			}
		}
		// Drops the trailing comma. An empty array leaves the result as an empty string.
		if (formatedAddress.length() > 0) {
			formatedAddress.replace(formatedAddress.length() - 1,
					formatedAddress.length(), "");
		}
		return formatedAddress.toString();
	}

	/**
	 * The incoming position counts header rows. After the subtraction it indexes the cursor.
	 */
	private void openMessage(int position) {
		position -= listView.getHeaderViewsCount();

		int count = getCount();
		// Taps on headers or on rows past the cursor's end do nothing.
		if (position < 0 || position >= count) {
			return;
		}

		ArrayList<MessageReference> refs = new ArrayList<MessageReference>();

		MessageReference ref = getMessageReference((Cursor) getItem(position));
		// Draft rows reopen in the composer instead of the detail screen.
		if (ref.getFolderName().equals(account.getDraftsFolderName())) {
			MailComposeActivity.openDraft(activity, ref);
		} else {
			// Stays empty for folders other than inbox or sent when correspondence mode is off.
			String title = "";
			if (correspondenceMode) {
				title = "往来邮件";
			} else {
				if (ref.getFolderName().equals(account.getInboxFolderName())) {
					title = "收件箱";
				} else if (ref.getFolderName().equals(account.getSentFolderName())) {
					title = "已发送";
				}
			}

			// Collects a reference for every row so the detail screen gets the whole list plus the
			// tapped cursor index. Each getItem call moves the shared cursor, which ends on the
			// last row.
			for (int i = 0; i < count; ++i) {
				ref = getMessageReference((Cursor) getItem(i));
				refs.add(ref);
			}

			ActivityLauncher.openEmailDetail(activity, title, position, refs);
		}
	}

	/**
	 * Looks the folder up by id in the account's local store and opens it before reading its name.
	 * A MessagingException is printed and an empty string is returned, which callers then compare
	 * against the inbox name.
	 */
	private String getFolderName(long folderId) {
		try {
			LocalFolder folder = account.getLocalStore().getFolderById(
					folderId);
			folder.open(1);
			return folder.getName();
		} catch (MessagingException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Group users yield their nickname and customers their name. No match, or any other contact
	 * type, yields null so formatAddresses falls back to the address itself.
	 */
	private String lookupContactName(String address) {

		Object contact = com.jalvenix.service.GroupDataService
				.getInstance().findContactByEmail(address);
		if (contact != null) {
			if (contact instanceof GroupInfoContent.GroupUser) {
				return ((GroupInfoContent.GroupUser) contact).getNickname();
			} else if (contact instanceof CustomerListContent.CustomerItemContent) {
				return ((CustomerListContent.CustomerItemContent) contact).getName();
			}
		}

		return null;
	}

	/**
	 * A zero time gives an empty string. A mail less than a minute old, or from today, gets
	 * GroupsHelper's relative form, so one from three hours ago today reads as relative time. An
	 * earlier day this year shows month, day and time; an older mail also shows the year.
	 */
	private String formatTime(Long time) {
		if (time == 0) {
			return "";
		}

		DateTime nowdate = DateTime.now(TimeZone.getDefault());
		DateTime datetime = DateTime.forInstant(time,
				TimeZone.getDefault());
		long duration = System.currentTimeMillis() - time;
		int mins = (int) (duration / 1000 / 60);
		if (mins == 0 || nowdate.isSameDayAs(datetime)) {
			return GroupsHelper.formatRelativeTime(duration, true);
		}

		if (nowdate.getYear().intValue() == datetime.getYear().intValue()) {
			return datetime.format("MM-DD hh:mm");
		} else {
			return datetime.format("YYYY-MM-DD hh:mm");
		}
	}

	public boolean isCorrespondenceMode() {
		return correspondenceMode;
	}

	public void setSwipeListener(MailSwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	public void setCorrespondenceMode(boolean correspondenceMode) {
		this.correspondenceMode = correspondenceMode;
	}

	/**
	 * Null until setSwipeListener is called. onRelease checks it before each callback, so swipes
	 * then do nothing.
	 */
	private MailSwipeListener swipeListener = null;

	public MailSwipeListener getSwipeListener() {
		return swipeListener;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {

		// The tag was set by newView, so every row view must come from it. Columns read below: 5
		// senders, 6 recipients, 13 folder id, 8 read flag, 4 date, 3 subject, 12 attachment
		// count, 14 preview.
		MailViewHolder holder = (MailViewHolder) convertView.getTag();

		String fromuser = cursor.getString(5);
		String touser = cursor.getString(6);
		Address[] fromaddrs = Address.unpack(fromuser);
		Address[] toaddrs = Address.unpack(touser);

		String folderName = getFolderName(cursor.getLong(13));
		// Only a flag of exactly 1 counts as read; any other value is treated as unread.
		int isread = cursor.getInt(8);
		if (isread == 1) {
			isread = 1;
		} else {
			isread = 0;
		}
		// Inbox rows name the senders and show the new-mail icon while unread. Rows in other
		// folders name the recipients, use a placeholder label when there are none, and always
		// hide the icon.
		if (folderName.equals(account.getInboxFolderName())) {
			if (fromaddrs.length > 0) {
				fromuser = formatAddresses(fromaddrs);
			}
			if (isread == 1) {
				holder.newIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.newIcon.setVisibility(View.VISIBLE);
			}
		} else {
			if (toaddrs.length > 0) {
				touser = formatAddresses(toaddrs);
			}
			if (touser.equals("")) {
				fromuser = "(未填写收件人)";
			} else {
				fromuser = touser;
			}
			holder.newIcon.setVisibility(View.INVISIBLE);
		}

		Long mailtime = cursor.getLong(4);
		String subject = cursor.getString(3);
		if (subject == null || subject.equals("")) {
			subject = "(无主题)";
		}

		// Any attachment count above zero shows the clip icon and picks the attachment placeholder
		// when the preview is empty.
		boolean hasAttach = cursor.getInt(12) > 0;
		String preview = cursor.getString(14);
		if (TextUtils.isEmpty(preview)) {
			if (hasAttach) {
				preview = "(见附件)";
			} else {
				preview = "(无摘要)";
			}
		}

		holder.subjectText.setText(subject);
		// The preview is parsed as HTML, so markup in it renders instead of showing literally.
		holder.previewText.setText(Html.fromHtml(preview));
		holder.timeText.setText(formatTime(mailtime));

		holder.fromText.setText(fromuser);

		if (hasAttach) {
			holder.attachIcon.setVisibility(View.VISIBLE);
		} else {
			holder.attachIcon.setVisibility(View.GONE);
		}

		// Lets onMove reach this row's swipe background views by cursor position.
		viewHolders.put(cursor.getPosition(), holder);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The row is inflated without a parent, and its views are looked up once into a fresh
		// holder that bindView reads back through the tag.
		MailViewHolder holder = new MailViewHolder();

		View view = activity.getLayoutInflater().inflate(
				R.layout.listarray_mail_item, null);

		holder.fromText = (TextView) view.findViewById(R.id.mail_from);
		holder.subjectText = (TextView) view.findViewById(R.id.mail_subject);
		holder.previewText = (TextView) view.findViewById(R.id.mail_preview);
		holder.timeText = (TextView) view.findViewById(R.id.mail_time);
		holder.attachIcon = (ImageView) view.findViewById(R.id.mail_file_icon);
		holder.newIcon = (ImageView) view.findViewById(R.id.mail_new_icon);

		holder.backLayout = (RelativeLayout) view.findViewById(R.id.back);
		holder.backButtonLayout = (LinearLayout) view
				.findViewById(R.id.back_btn);
		holder.backText = (TextView) view.findViewById(R.id.back_text);

		holder.backLeftLayout = (RelativeLayout) view
				.findViewById(R.id.back_left);
		holder.backLeftButtonLayout = (LinearLayout) view
				.findViewById(R.id.back_left_btn);
		holder.backLeftText = (TextView) view.findViewById(R.id.back_left_text);

		view.setTag(holder);

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Cleared before the refresh because old positions may now hold other rows. onMove skips a
		// row until bindView records it again.
		viewHolders.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openMessage(position);
	}

	@Override
	public void onOpened(int position, boolean toRight) {
	};

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	/**
	 * Every row may be swiped in both directions; canSwipeLeft is the same.
	 */
	@Override
	public boolean canSwipeRight(int position) {
		return true;
	};

	@Override
	public void onChoiceChanged(int position, boolean selected) {
	}

	@Override
	public void onListChanged() {
	}

	@Override
	public boolean onLongPress(int position) {
		return false;
	}

	@Override
	public void onClickBackView(int position) {
	};

	@Override
	public boolean canSwipeLeft(int position) {

		return true;
	}

	@Override
	public boolean handlesRelease(int position) {
		return true;
	};

	@Override
	public void onDismiss(int[] positions) {
	}

	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	};

	@Override
	public void onClickFrontView(int position) {
		// A front-view click takes the same path as a row tap.
		openMessage(position);
	};

	// Updates the swipe backgrounds while an item is being dragged:
	// right shows mark read/unread or convert to task, left shows delete.
	@Override
	public void onMove(int position, float offset) {
		// Header rows have no cursor row and no swipe backgrounds.
		if (position < listView.getHeaderViewsCount()) {
			return;
		}
		position -= listView.getHeaderViewsCount();

		Cursor item = (Cursor) getItem(position);
		if (item == null) {
			return;
		}

		int isread = item.getInt(8);
		if (isread == 1) {
			isread = 1;
		} else {
			isread = 0;
		}
		String folderName = getFolderName(item.getLong(13));
		boolean isInbox = folderName.equals(account.getInboxFolderName());

		// Missing when the row hasn't been bound since the last data change; nothing is drawn
		// then.
		MailViewHolder holder = (MailViewHolder) viewHolders.get(item.getPosition());
		if (holder == null) {
			return;
		}

		// A positive offset is a right swipe, which reveals backLeftLayout. Past 120dp, inbox rows
		// show the read toggle and other rows show convert-to-task. Between 90dp and 120dp every
		// row shows convert-to-task in colour. At 90dp or less it is shown grey and its button
		// stays at 0.
		if (offset > 0) {

			if (offset > GroupsHelper.dpToPx(120)) {
				if (isInbox) {
					holder.backLeftLayout.setBackgroundColor(0xff3fc575);
					if (isread == 1) {
						holder.backLeftText.setText("标记未读");
					} else {
						holder.backLeftText.setText("标记已读");
					}
				} else {
					holder.backLeftLayout.setBackgroundColor(0xff17cafe);
					holder.backLeftText.setText("转成任务");
				}
				// The button trails the finger 90dp behind: at 150dp it sits 60dp in.
				offset -= GroupsHelper.dpToPx(90);
				com.nineoldandroids.view.ViewHelper.setTranslationX(
						holder.backLeftButtonLayout, offset);
			} else if (offset > GroupsHelper.dpToPx(90)) {
				holder.backLeftLayout.setBackgroundColor(0xff17cafe);
				holder.backLeftText.setText("转成任务");
				com.nineoldandroids.view.ViewHelper.setTranslationX(
						holder.backLeftButtonLayout, offset - GroupsHelper.dpToPx(90));
			} else {
				holder.backLeftLayout.setBackgroundColor(0xff999999);
				holder.backLeftText.setText("转成任务");
				com.nineoldandroids.view.ViewHelper.setTranslationX(
						holder.backLeftButtonLayout, 0);
			}
		} else {
			// Past -80dp the delete background turns coloured and its button moves in from the
			// screen-width start with the finger. At -100dp it sits at width minus 20dp. Otherwise
			// it stays grey at width.
			if (offset < -GroupsHelper.dpToPx(80)) {
				holder.backLayout.setBackgroundColor(0xfff26c4f);
				holder.backText.setText("删除");
				offset += GroupsHelper.dpToPx(80);
				float width = GroupsHelper.getScreenWidth(activity, 68);
				com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backButtonLayout,
						width + offset);
			} else {
				holder.backLayout.setBackgroundColor(0xff999999);
				holder.backText.setText("删除");
				float width = GroupsHelper.getScreenWidth(activity, 68);
				com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backButtonLayout, width);
			}
		}
	}

	@Override
	public void onStartClose(int position, boolean right) {

	}

	@Override
	public void onLastListItem() {

	}

	@Override
	public void onChoiceStarted() {

	}

	@Override
	public void onChoiceEnded() {

	}

	@Override
	public void onFirstListItem() {

	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	/**
	 * Runs the action for the final swipe distance, using the thresholds that onMove draws. The
	 * dismiss and toRight flags are cleared first, even when the row is a header or missing.
	 * Nothing fires without a listener.
	 */
	@Override
	public void onRelease(int position, float offset, SwipeListView.ReleaseResult swipeResult) {
		// Cleared up front so no exit path leaves the row dismissed or marked as opened to the
		// right.
		swipeResult.dismiss = false;
		swipeResult.toRight = false;

		if (position < listView.getHeaderViewsCount()) {
			return;
		}
		position -= listView.getHeaderViewsCount();

		Cursor item = (Cursor) getItem(position);
		if (item == null) {
			return;
		}

		long folderId = item.getLong(13);
		int isread = item.getInt(8);
		if (isread == 1) {
			isread = 1;
		} else {
			isread = 0;
		}
		String folderName = getFolderName(folderId);
		boolean isInbox = folderName.equals(account.getInboxFolderName());

		// Same cut-offs as onMove. In an unread inbox row, a release at 100dp converts to a task
		// and one at 130dp marks the row read. A release at -50dp does nothing, while one past
		// -80dp deletes.
		if (offset > 0) {
			if (offset > GroupsHelper.dpToPx(120)) {
				if (swipeListener != null) {
					if (isInbox) {
						swipeListener.onToggleRead(item, !(isread == 1));
					} else {
						swipeListener.onConvertToTask(item);
					}
				}
			} else if (offset > GroupsHelper.dpToPx(90)) {
				if (swipeListener != null) {
					swipeListener.onConvertToTask(item);
				}
			}
		} else {
			if (offset < -GroupsHelper.dpToPx(80)) {
				if (swipeListener != null)
					swipeListener.onDelete(item);
			}
		}
	}

}
