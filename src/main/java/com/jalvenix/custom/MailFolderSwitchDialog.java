/*
 * Shows a full-screen transparent dialog for choosing the inbox, drafts or sent folder of the
 * default mail account. On construction it binds the three folder buttons, reads each folder's
 * count from the local store, and saves each folder's name as its button's tag. onClick reads that
 * tag, passes it to the FolderSelectListener and dismisses the dialog. Taps on the empty strips
 * above and below the buttons dismiss the dialog without choosing a folder.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalStore;
import com.valmedor.www.R;

/**
 * Acts as the click listener for the three folder buttons only. The empty strips have their own
 * handlers.
 */
public class MailFolderSwitchDialog extends Dialog implements View.OnClickListener {
	private Window window = null;
	private Context context = null;
	private FolderSelectListener listener;
	
	private RelativeLayout inboxButton;
	private RelativeLayout draftButton;
	private RelativeLayout outboxButton;
	
	private TextView inboxCount;
	private TextView draftCount;
	private TextView outboxCount;

	public MailFolderSwitchDialog(Context context, FolderSelectListener listener) {
		super(context, R.style.transparent_bg_dialog);
		this.listener = listener;
		init(context);
	}

	private void bindViews() {
		inboxButton = (RelativeLayout) findViewById(R.id.btn_inbox);
		inboxButton.setOnClickListener(this);
		draftButton = (RelativeLayout) findViewById(R.id.btn_draft);
		draftButton.setOnClickListener(this);
		outboxButton = (RelativeLayout) findViewById(R.id.btn_outbox);
		outboxButton.setOnClickListener(this);
		
		inboxCount = (TextView) findViewById(R.id.text_inbox);
		draftCount = (TextView) findViewById(R.id.text_draft);
		outboxCount = (TextView) findViewById(R.id.text_outbox);
		
		// Tapping the bottom strip only dismisses the dialog; the listener is not called.
		LinearLayout emptyBottom = (LinearLayout) findViewById(R.id.bottom_empty);
		emptyBottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		LinearLayout emptyTop = (LinearLayout) findViewById(R.id.top_empty);
		emptyTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void init(Context _context) {
		context = _context;
		setContentView(R.layout.dialog_switch_mail_folder);
		window = getWindow();
		
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Both dimensions are MATCH_PARENT, so the layout's empty strips fill the rest of the
		// screen and can take the dismiss taps.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;  
		lp.height = WindowManager.LayoutParams.MATCH_PARENT; 
		window.setAttributes(lp);
		bindViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		// This must run after bindViews, because it writes into the count views and sets the
		// button tags found there.
		updateFolderCounts();
	}
	
	private void updateFolderCounts() {
		try {
			Account defaultAccount = com.melletix.k9.Preferences.getPreferences(context).getDefaultAccount();
			LocalStore localStore = defaultAccount.getLocalStore();
			LocalFolder inboxFolder = localStore.getFolder(defaultAccount.getInboxFolderName());
			// Each folder is opened before it is counted and tagged, and closed right after.
			inboxFolder.open(1);
			int unreadCount = inboxFolder.getUnreadMessageCount();
			// The inbox shows its unread count, while drafts and sent show the total message
			// count. A count of 3 shows "(3)", and zero shows nothing.
			if (unreadCount > 0) {
				inboxCount.setText("(" + unreadCount + ")");
			} else {
				inboxCount.setText("");
			}
			inboxButton.setTag(inboxFolder.getName());
			inboxFolder.close();
			
			LocalFolder draftsFolder = localStore.getFolder(defaultAccount.getDraftsFolderName());
			draftsFolder.open(1);
			int draftCount = draftsFolder.getMessageCount();
			if (draftCount > 0) {
				this.draftCount.setText("(" + draftsFolder.getMessageCount() + ")");
			} else {
				this.draftCount.setText("");
			}
			draftButton.setTag(draftsFolder.getName());
			draftsFolder.close();
			
			// The outbox button is mapped to the account's sent folder.
			LocalFolder outboxFolder = localStore.getFolder(defaultAccount.getSentFolderName());
			outboxFolder.open(1);
			int outboxCount = outboxFolder.getMessageCount();
			if (outboxCount > 0) {
				this.outboxCount.setText("(" + outboxFolder.getMessageCount() + ")");
			} else {
				this.outboxCount.setText("");
			}
			outboxButton.setTag(outboxFolder.getName());
			outboxFolder.close();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the folder name that updateFolderCounts stored, or null if that step never
		// reached this button.
		String folder = (String) v.getTag();
		if (listener != null) listener.onFolderSelected(folder);
		dismiss();
	}
	
	public interface FolderSelectListener {
	    void onFolderSelected(String folder);
	}

}
