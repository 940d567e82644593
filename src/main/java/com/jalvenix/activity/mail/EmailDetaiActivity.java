/*
 * Shows a list of email messages as swipeable pages, one MessageDetailFragment for each
 * MessageReference in the intent, starting at the index given there. The title shows the list
 * title and the current position. The bottom buttons hand delete, forward, reply and share to the
 * fragment on screen, and the fragment's forward and reply requests open the compose screen.
 * Deleting goes through a confirm dialog, removes the message from the local store and rebuilds
 * the pager around the remaining references. The pages share per-uid state through this activity:
 * cached MessageViewInfo objects and a set of marked uids.
 */
package com.jalvenix.activity.mail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.crypto.PgpData;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.mailstore.MessageViewInfo;
import com.melletix.k9.view.messageview.MessageHeader;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EmailDetaiActivity extends GroupsBaseActivity implements MessageDetailFragment.MessageViewFragmentListener
{
	
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter = null;
	private TabPagerAdapter.TabFragmentFactory pageListener = null;
	
	private ArrayList<MessageReference> emails = null;
	private String emailTitle = "";
	
	private LinearLayout backButton = null;
	private TextView titleText = null;
	
	private LinearLayout deleteButton;
	private LinearLayout turnButton;
	private LinearLayout replyButton;
	private LinearLayout taskButton;
	
	/**
	 * MessageViewInfo cached by message uid. Pages fill and read it through putMessageFolder and
	 * getMessageFolder, and deleteMessage drops the entry for the deleted uid.
	 */
	private HashMap<String, MessageViewInfo> messageFolders = new HashMap<String, MessageViewInfo>();
	/**
	 * Used as a set of uids: each key maps to itself, and only its presence is checked.
	 */
	private HashMap<String, String> markedKeys = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		emails = getIntent().getParcelableArrayListExtra("INTENT_EMAIL_LIST_KEY");
		// A missing list becomes an empty one, so later size checks and index lookups need no null
		// test.
		if (emails == null) 
		{
			emails = new ArrayList<MessageReference>();
		}
		
		// Index of the page to open first, 0 when the extra is absent.
		depth = getIntent().getIntExtra("INTENT_EMAIL_INDEX_KEY", 0);
		
		emailTitle = getIntent().getStringExtra("INTENT_EMAIL_NAME_KEY");
		if (emailTitle == null || emailTitle.equals("")) 
		{
			emailTitle = "邮件";
		}
		
		setContentView(R.layout.activity_email_detai);
		
		initViews();
	}
	
	private void initViews()
	{
		backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(emailTitle);
		
		pager = (ViewPager)findViewById(R.id.email_detail_page);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setPageItems(emails);
		// Kept in a field so deleteMessage can attach the same factory to the rebuilt adapter.
		pageListener = new TabPagerAdapter.TabFragmentFactory()
		{
			
			@Override
			public void onFragmentInstantiated(TabBaseFragment fragment, int index)
			{
				MessageDetailFragment fr = (MessageDetailFragment) fragment;
				// Each new page is bound to the reference at its own index, so emails must stay in
				// step with the adapter's page items.
				MessageReference ref = emails.get(index);
				fr.bind(EmailDetaiActivity.this, ref, index, pagerAdapter);
			}
			
			@Override
			public TabBaseFragment createFragment(int index)
			{
				return new MessageDetailFragment();
			}

			@Override
			public void onPageSelected(int index)
			{
				updateTitle();
			}
		};
		pagerAdapter.setFragmentFactory(pageListener);
		pager.setAdapter(pagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so nearby pages keep
		// their state while the user swipes.
		pager.setOffscreenPageLimit(3);
		pagerAdapter.selectPage(depth);
		
		deleteButton = (LinearLayout)findViewById(R.id.email_detail_delete_btn);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				MessageReference messageReference = ((MessageDetailFragment)pagerAdapter.getCurrentFragment()).getMessageReference();
				confirmDelete(messageReference);
			}
		});
		
		turnButton = (LinearLayout)findViewById(R.id.email_detail_turn_btn);
		turnButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MessageDetailFragment)pagerAdapter.getCurrentFragment()).forwardMessage();
			}
		});
		
		replyButton = (LinearLayout)findViewById(R.id.email_detail_reply_btn);
		replyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MessageDetailFragment)pagerAdapter.getCurrentFragment()).replyMessage();
			}
		});
		
		taskButton = (LinearLayout)findViewById(R.id.email_detail_task_btn);
		taskButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MessageDetailFragment)pagerAdapter.getCurrentFragment()).shareMessage();
			}
		});	
	}
	
	private void updateTitle()
	{
		int size = pagerAdapter.getCount();
		// A single message shows the plain title. Otherwise the 1-based position is appended, so
		// current item 1 of 5 gives title(2/5).
		if (size == 1) 
		{
			titleText.setText(emailTitle);
		} 
		else 
		{
			int index = pager.getCurrentItem() + 1;
			String sb = emailTitle + "(" + index + "/" + size + ")";
			titleText.setText(sb);
		}
	}
	
	@Override
	public void onCurrentUserChanged(boolean currentUser) {
		
	}


	@Override
	public void onReadStatusChanged(boolean read) {
	}


	@Override
	public void onForwardRequested(LocalMessage message, PgpData pgpData) {
		MailComposeActivity.startForward(this, message, null);
	}


	@Override
	public void onReplyAllRequested(LocalMessage message, PgpData pgpData) {
		MailComposeActivity.startReply(this, message, true, null);
	}


	@Override
	public void onReplyRequested(LocalMessage message, PgpData pgpData) {
		MailComposeActivity.startReply(this, message, false, null);
	}


	@Override
	public void onRefresh() {
		
	}


	@Override
	public void onBackToList() {
		
	}


	@Override
	public void onMoveRequested() {
		
	}


	@Override
	public void onHeaderClicked(MessageHeader header) {
		
	}


	@Override
	public void onLinkClicked(String uri) {
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Opens the named folder in the account's local store. Any exception is logged and returns
	 * null, and deleteMessage then returns without deleting anything.
	 */
	private LocalFolder openFolder(Account account, String folderName)
	{
		try
		{
			LocalStore store = account.getLocalStore();
			LocalFolder folder = store.getFolder(folderName);
			folder.open(1);
			return folder;
		}
		catch (Exception e)
		{
			Log.e("k9", "getFolderNameById() failed.", e);
			return null;
		}
	}
	
	public void putMessageFolder(String uid, MessageViewInfo messageFolder)
	{
		messageFolders.put(uid, messageFolder);
	}
	
	public MessageViewInfo getMessageFolder(String uid)
	{
		return messageFolders.get(uid);
	}
	
	private void confirmDelete(final MessageReference reference)
	{
		DialogHelper.createTitledDialog(this, "是否确认删除邮件?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {				
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				deleteMessage(reference);
			}
        })
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {				
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
        })
		.create().show();
	}
	
	private void deleteMessage(final MessageReference reference)
	{
		// The folder is always looked up in the default account.
		Account account = Preferences.getPreferences(this).getDefaultAccount();
		LocalFolder localFolder = openFolder(account, reference.getFolderName());
		if (localFolder == null)
		{
			return;
		}
		LocalMessage message;
		try 
		{
			message = localFolder.getMessage(reference.getUid());
			List<LocalMessage> localMessages = Collections.singletonList(message);
			MessagingController.getInstance(this).deleteMessages(localMessages, null);
			// The shared total count goes down only when the deleted message was in the default
			// account's inbox folder.
			if (localFolder.getName().equals(Preferences.getPreferences(this).getDefaultAccount().getInboxFolderName()))
			{
				GroupDataService.getInstance().decrementTotalCount();
			}	
			// Deleting the only remaining message closes the screen; otherwise the pager is
			// rebuilt without that message.
			if (emails.size() == 1)
			{
				finish();
			}
			else
			{
				messageFolders.remove(reference.getUid());
				depth = pager.getCurrentItem();
				emails.remove(reference);
				// A new adapter is built instead of updating the old one, so pages are recreated
				// and bound to their new indexes.
				pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
				pagerAdapter.setPageItems(emails);
				pagerAdapter.setFragmentFactory(pageListener);
				pager.setAdapter(pagerAdapter);
				pager.setOffscreenPageLimit(3);
				// The page index stays the same unless it now lies past the end. Deleting the last
				// of four pages (index 3) leaves three pages, so depth drops to 2.
				depth = (depth < pagerAdapter.getCount()) ? depth : depth - 1;
				// A new adapter starts the pager at item 0, so setCurrentItem(0) would report no
				// page change. For that case the adapter's onPageSelected is called directly
				// instead.
				if (depth == 0) 
				{
					pagerAdapter.onPageSelected(depth);
				} 
				else 
				{
					pager.setCurrentItem(depth);
				}
			}
		}
		catch (MessagingException e) 
		{
			Log.e("k9", "Something went wrong while fetching a message", e);
		}
		finally
		{
			// The folder is closed both on success and after a MessagingException.
			localFolder.close();
		}
	}
	
	public void markKey(String uid)
	{
		markedKeys.put(uid, uid);
	}
	
	public boolean isMarked(String uid)
	{
		return markedKeys.containsKey(uid);
	}
	
	public void unmarkKey(String uid)
	{
		markedKeys.remove(uid);
	}
	
	public int getEmailCount()
	{
		return emails.size();
	}
	
	public ViewPager getPager()
	{
		return pager;
	}
}
