package com.jalvenix.activity.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.crypto.IdentityFormatter;
import com.melletix.k9.crypto.PgpData;
import com.melletix.k9.groups.GroupMessageDispatcher;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeParts;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.message.Attachment;
import com.melletix.k9.view.messageview.DecodeMessageLoader;
import com.melletix.k9.view.messageview.MessageHeader;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.MailEditAttachmentView;
import com.jalvenix.custom.MailEditTokenView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Writes a mail: a new one (with recipients, subject and text from the intent), a reply, a
 * forward or a draft. Send hands it to the account's SMTP server; leaving with anything written
 * offers to keep it as a draft; the task button turns it into a task draft.
 */
public class MailComposeActivity extends GroupsBaseActivity {
	private static final String ACTION_REPLY = "reply";
	private static final String ACTION_REPLY_ALL = "replyAll";
	private static final String ACTION_FORWARD = "forward";
	private static final String ACTION_DRAFT = "draft";
	private static final int REQUEST_ATTACHMENT = 1;

	private Account account;
	private MailEditTokenView toView;
	private MailEditTokenView ccView;
	private MailEditTokenView bccView;
	private EditText subjectEdit;
	private EditText contentEdit;
	private MailEditAttachmentView attachmentView;
	private LocalMessage draft;
	private String inReplyTo;
	private int nextAttachmentId = 0;

	public static void startReply(Activity activity, LocalMessage message, boolean replyAll, PgpData pgpData) {
		start(activity, replyAll ? ACTION_REPLY_ALL : ACTION_REPLY, message);
	}

	public static void startForward(Activity activity, LocalMessage message, PgpData pgpData) {
		start(activity, ACTION_FORWARD, message);
	}

	private static void start(Activity activity, String action, LocalMessage message) {
		openMessage(activity, action, new MessageReference(message.getFolder().getAccount().getUuid(),
				message.getFolder().getName(), message.getUid(), null));
	}

	public static void openDraft(Activity activity, MessageReference reference) {
		openMessage(activity, ACTION_DRAFT, reference);
	}

	private static void openMessage(Activity activity, String action, MessageReference reference) {
		Intent intent = new Intent(activity, MailComposeActivity.class);
		intent.putExtra("INTENT_MAIL_COMPOSE_ACTION", action);
		intent.putExtra("INTENT_MAIL_REFERENCE", reference);
		activity.startActivityForResult(intent, 81);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_compose);
		account = Preferences.getPreferences(this).getDefaultAccount();
		if (account == null) {
			GroupsHelper.showToast("请先设置邮箱账号", 10);
			finish();
			return;
		}
		initViews();
		String action = getIntent().getStringExtra("INTENT_MAIL_COMPOSE_ACTION");
		MessageReference reference = getIntent().getParcelableExtra("INTENT_MAIL_REFERENCE");
		LocalMessage source = null;
		if (reference != null) {
			try {
				source = MessagingController.getInstance(this).loadMessage(account, reference.getFolderName(), reference.getUid());
			} catch (MessagingException e) {
				GroupsHelper.showToast("邮件读取失败", 10);
			}
		}
		try {
			if (source == null) {
				fillNew();
			} else if (ACTION_DRAFT.equals(action)) {
				draft = source;
				fillDraft(source);
			} else {
				fillReplyOrForward(source, action);
			}
		} catch (MessagingException e) {
			GroupsHelper.showToast("邮件读取失败", 10);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("写邮件");
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("发送");
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLeave();
			}
		});
		((LinearLayout) findViewById(R.id.groups_titlebar_right_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		((TextView) findViewById(R.id.mail_compose_from)).setText(IdentityFormatter.formatAddress(account.getIdentity()));
		toView = initTokenView(R.id.mail_compose_to, "收件人");
		ccView = initTokenView(R.id.mail_compose_cc, "抄送");
		bccView = initTokenView(R.id.mail_compose_bcc, "密送");
		subjectEdit = (EditText) findViewById(R.id.mail_compose_subject);
		contentEdit = (EditText) findViewById(R.id.mail_compose_content);
		attachmentView = (MailEditAttachmentView) findViewById(R.id.mail_compose_attachments);
		attachmentView.setEditable(true);
		attachmentView.setListener(new MailEditAttachmentView.AttachmentActionListener() {
			@Override
			public void onTokenChanged(MailEditTokenView.Recipient token) {
			}

			@Override
			public void onAttachmentsChanged() {
			}

			@Override
			public void onAttachmentClicked(View view) {
				attachmentView.removeAttachment(view);
			}
		});
		findViewById(R.id.mail_compose_add_attachment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(intent, "添加附件"), REQUEST_ATTACHMENT);
			}
		});
		findViewById(R.id.mail_compose_task).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GroupMessageDispatcher(MailComposeActivity.this, addresses(toView), addresses(ccView), addresses(bccView),
						subjectEdit.getText().toString(), contentEdit.getText().toString()).dispatch();
			}
		});
	}

	/** A typed or picked recipient becomes a token; backspace in the empty field removes the last. */
	private MailEditTokenView initTokenView(int id, String hint) {
		final MailEditTokenView view = (MailEditTokenView) findViewById(id);
		view.setHint(hint);
		view.setupDropdown(this, id);
		view.setTokenListener(new MailEditTokenView.TokenListener() {
			@Override
			public void onTextChanged(String text) {
			}

			@Override
			public void onTokenSelected(MailEditTokenView.Recipient recipient) {
				view.addRecipient(recipient);
			}

			@Override
			public void onTokenRemoved(MailEditTokenView.Recipient recipient) {
				view.removeToken(recipient);
			}

			@Override
			public void onTokenClicked(MailEditTokenView.Recipient recipient) {
			}

			@Override
			public void onInputCleared() {
			}
		});
		return view;
	}

	/** A new mail: the intent's recipients, subject and text, then the signature. */
	private void fillNew() {
		ArrayList<String> to = getIntent().getStringArrayListExtra("INTENT_MAIL_TO_ADDRESS");
		if (to != null) {
			for (String address : to) {
				toView.addRecipient(MessageHeader.toRecipient(new Address(address, null), account));
			}
		}
		String subject = getIntent().getStringExtra("INTENT_MAIL_SUBJECT");
		String content = getIntent().getStringExtra("INTENT_MAIL_CONTENT");
		subjectEdit.setText(subject == null ? "" : subject);
		contentEdit.setText((content == null ? "" : content) + signature());
	}

	private String signature() {
		return android.text.TextUtils.isEmpty(account.getSignature()) ? "" : "\n\n" + account.getSignature();
	}

	private void fillDraft(LocalMessage message) throws MessagingException {
		addTokens(toView, message.getRecipients(Message.RecipientType.TO), false);
		addTokens(ccView, message.getRecipients(Message.RecipientType.CC), false);
		addTokens(bccView, message.getRecipients(Message.RecipientType.BCC), false);
		subjectEdit.setText(message.getSubject());
		String text = MimeParts.findText(message.getMimeMessage(), "plain");
		contentEdit.setText(text == null ? "" : text);
	}

	private void addTokens(MailEditTokenView view, Address[] addresses, boolean skipOwnAddress) {
		for (Address address : addresses) {
			if (!skipOwnAddress || !address.getAddress().equalsIgnoreCase(account.getEmail())) {
				view.addRecipient(MessageHeader.toRecipient(address, account));
			}
		}
	}

	/** Quotes the original under the signature; a forward also takes the original's attachments. */
	private void fillReplyOrForward(LocalMessage message, String action) throws MessagingException {
		String subject = message.getSubject() == null ? "" : message.getSubject();
		String text = MimeParts.findText(message.getMimeMessage(), "plain");
		text = text == null ? message.getPreview() : text;
		Address[] from = message.getFrom();
		String sender = from.length > 0 ? from[0].toString() : "";
		if (ACTION_FORWARD.equals(action)) {
			subjectEdit.setText(subject.startsWith("Fwd:") ? subject : "Fwd: " + subject);
			contentEdit.setText(signature() + "\n\n-------- 转发的邮件 --------\n发件人: " + sender + "\n主题: " + subject + "\n\n" + text);
			for (AttachmentViewInfo info : new DecodeMessageLoader(this, message, null).loadInBackground().attachments) {
				attachmentView.addAttachment(new Attachment(info.uri, Attachment.LoadingState.COMPLETE, nextAttachmentId++, info.displayName));
			}
		} else {
			// A reply goes to the sender; a reply to all also to the other recipients, less the user.
			addTokens(toView, from, false);
			if (ACTION_REPLY_ALL.equals(action)) {
				addTokens(toView, message.getRecipients(Message.RecipientType.TO), true);
				addTokens(ccView, message.getRecipients(Message.RecipientType.CC), true);
			}
			subjectEdit.setText(subject.startsWith("Re:") ? subject : "Re: " + subject);
			contentEdit.setText(signature() + "\n\n" + sender + " 写道:\n> " + text.replace("\n", "\n> "));
			try {
				inReplyTo = message.getMimeMessage().getMessageID();
			} catch (jakarta.mail.MessagingException e) {
				inReplyTo = null;
			}
		}
	}

	private Address[] addresses(MailEditTokenView view) {
		ArrayList<String> list = view.getRecipientAddress();
		Address[] addresses = new Address[list.size()];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = new Address(list.get(i), null);
		}
		return addresses;
	}

	/** The mail as written, with the text first and each attachment after it. */
	private MimeMessage buildMessage() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(account.getEmail(), account.getName(), "UTF-8"));
		message.setRecipients(jakarta.mail.Message.RecipientType.TO, Address.toInternetAddresses(addresses(toView)));
		message.setRecipients(jakarta.mail.Message.RecipientType.CC, Address.toInternetAddresses(addresses(ccView)));
		message.setRecipients(jakarta.mail.Message.RecipientType.BCC, Address.toInternetAddresses(addresses(bccView)));
		message.setSubject(subjectEdit.getText().toString(), "UTF-8");
		message.setSentDate(new Date());
		if (inReplyTo != null) {
			message.setHeader("In-Reply-To", inReplyTo);
			message.setHeader("References", inReplyTo);
		}
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(contentEdit.getText().toString(), "UTF-8");
		multipart.addBodyPart(text);
		for (Attachment attachment : attachmentView.getAttachments()) {
			InputStream in = getContentResolver().openInputStream(attachment.uri);
			try {
				String type = getContentResolver().getType(attachment.uri);
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(in, type == null ? "application/octet-stream" : type)));
				part.setFileName(attachment.name);
				multipart.addBodyPart(part);
			} finally {
				in.close();
			}
		}
		message.setContent(multipart);
		message.saveChanges();
		return message;
	}

	private void send() {
		if (toView.getRecipientAddress().isEmpty() && ccView.getRecipientAddress().isEmpty() && bccView.getRecipientAddress().isEmpty()) {
			GroupsHelper.showToast("请添加收件人", 10);
			return;
		}
		MimeMessage message;
		try {
			message = buildMessage();
		} catch (Exception e) {
			GroupsHelper.showToast("附件读取失败", 10);
			return;
		}
		showProgressDialog("发送中...");
		MessagingController.getInstance(this).sendMessage(account, message, new MessagingListener() {
			@Override
			public void sendPendingMessagesCompleted(Account account) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						GroupsHelper.showToast("邮件已发送", 10);
						if (draft != null) {
							ArrayList<LocalMessage> drafts = new ArrayList<LocalMessage>();
							drafts.add(draft);
							MessagingController.getInstance(MailComposeActivity.this).deleteMessages(drafts, null);
						}
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void sendPendingMessagesFailed(Account account) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						GroupsHelper.showToast("邮件发送失败", 10);
					}
				});
			}
		});
	}

	/** Leaving with recipients, a subject or text asks whether to keep it as a draft. */
	private void confirmLeave() {
		if (toView.getTokenDataSize() + ccView.getTokenDataSize() + bccView.getTokenDataSize() == 0
				&& subjectEdit.getText().length() == 0 && contentEdit.getText().toString().trim().equals(account.getSignature().trim())) {
			finish();
			return;
		}
		DialogHelper.createTitledDialog(this, "是否保存草稿?").setPositiveButton("保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					MessagingController.getInstance(MailComposeActivity.this).saveDraft(account, buildMessage(),
							draft == null ? null : draft.getUid());
				} catch (Exception e) {
					GroupsHelper.showToast("草稿保存失败", 10);
					return;
				}
				finish();
			}
		}).setNegativeButton("不保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmLeave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** A picked file becomes an attachment named by its display name. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ATTACHMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			String name = uri.getLastPathSegment();
			Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
			attachmentView.addAttachment(new Attachment(uri, Attachment.LoadingState.COMPLETE, nextAttachmentId++, name));
		}
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}
}
