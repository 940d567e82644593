/*
 * Shows one mail message as a pager tab. bind stores the MessageReference, and refreshData with
 * isActive false builds the account, crypto helper and controller. It then either reuses a
 * MessageViewInfo cached by uid in the host activity or starts the local message loader. A loaded
 * message goes through handleMessageLoaded to the crypto helper, whose onCryptoOperationsFinished
 * starts the decode loader, and showMessage caches and renders that loader's MessageViewInfo.
 * Attachment downloads fetch the whole message remotely, skipped while the host has the uid
 * marked, and the fetched message re-enters the same pipeline; reply, forward and share go to the
 * host activity, which must implement MessageViewFragmentListener.
 */
package com.jalvenix.activity.mail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.crypto.PgpData;
import com.melletix.k9.groups.GroupMessageDispatcher;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.mailstore.MessageViewInfo;
import com.melletix.k9.ui.crypto.MessageCryptoAnnotations;
import com.melletix.k9.ui.crypto.MessageCryptoCallback;
import com.melletix.k9.ui.crypto.MessageCryptoHelper;
import com.melletix.k9.view.messageview.MessageHeader;
import com.melletix.k9.view.messageview.MessageTopView;
import com.melletix.k9.view.messageview.OpenPgpHeaderViewCallback;
import com.melletix.k9.view.messageview.DecodeMessageLoader;
import com.melletix.k9.view.messageview.LocalMessageLoader;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.MailEditTokenView;
import com.jalvenix.custom.ScanImageDialog2;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageDetailFragment extends TabBaseFragment implements MessageCryptoCallback, OpenPgpHeaderViewCallback {
	/**
	 * Distinct ids let the message loader and the decode loader live side by side in this
	 * fragment's LoaderManager.
	 */
	private static final int MESSAGE_LOADER_ID = 1;
	private static final int CRYPTO_LOADER_ID = 2;
	private MessageTopView messageTopView;
	private MessageReference messageReference;
	private LocalMessage message;
	private MessageCryptoAnnotations cryptoResult;
	private Account account;
	private MessageCryptoHelper cryptoHelper;
	private PgpData pgpData;
	/**
	 * Receives the remote fetch callbacks started by onDownloadAttachment; each callback posts its
	 * UI work through handler.
	 */
	private AttachmentDownloadListener attachmentListener = new AttachmentDownloadListener();
	private MessagingController messagingController;
	private LoaderManager.LoaderCallbacks<LocalMessage> messageLoaderCallbacks = new MessageLoaderCallbacks();
	private LoaderManager.LoaderCallbacks<MessageViewInfo> cryptoLoaderCallbacks = new CryptoMessageLoaderCallbacks();
	private Context appContext;
	private MessageViewInfo messageViewInfo;
	/**
	 * The no-argument constructor binds to the looper of the thread that creates the fragment, so
	 * posted toasts and view updates run there.
	 */
	private Handler handler = new Handler();
	/**
	 * True until the first setup in refreshData, and set back to true in onDestroyView so a
	 * recreated view draws the cached content again instead of only refreshing the header.
	 */
	private boolean needsInitialLoad = true;

	private class AttachmentDownloadListener extends MessagingListener {
		@Override
		public void loadMessageRemoteFailed(Account account, String folder, String uid, Throwable t) {
			// The mark is cleared before the UI work is posted, so the user can request the
			// download again after a failure.
			getDetailActivity().unmarkKey(messageReference.getUid());
			handler.post(new Runnable() {
				@Override
				public void run() {
					GroupsHelper.showToast("附件下载失败", 10);
					onLoadFailed(t);
				}
			});
		}

		@Override
		public void loadMessageRemoteFinished(Account account, String folder, String uid,
				final LocalMessage message) {
			// Clearing the mark here allows a later download request for the same uid.
			getDetailActivity().unmarkKey(messageReference.getUid());
			handler.post(new Runnable() {
				@Override
				public void run() {
					GroupsHelper.showToast("附件下载成功", 10);
					// Replaces the held message and reruns headers, crypto and decoding, so the
					// view is rebuilt from the fully fetched copy.
					setMessageAndShow(message);
				}
			});
		}

		@Override
		public void loadMessageRemoteStarted(Account account, String folder, String uid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					GroupsHelper.showToast("附件开始下载...", 10);
				}
			});
		}
	}

	/**
	 * Clears both content and header views, then reloads the message from the local store through
	 * restartLoaders.
	 */
	private void displayMessage(MessageReference reference) {
		System.out.println("displayMessage " + reference.getUid());
		messageTopView.resetView();
		messageTopView.resetHeaderView();
		restartLoaders();
	}

	private void showHeaders(LocalMessage message) {
		messageTopView.setHeaders(message, account);
	}

	private void initMessageView(View view) {
		messageTopView = (MessageTopView) view.findViewById(R.id.message_view);
		messageTopView
				.setAttachmentViewListener(new MessageHeader.AttachmentViewListener() {
					@Override
					public void onViewAttachment(Message message, AttachmentViewInfo info) {
						// Reads the attachment uri as a bitmap and shows it in a full-screen
						// dialog; catching Error as well keeps an OutOfMemoryError from a large
						// image inside this handler.
						InputStream in = null;
						try {
							in = activity
									.getContentResolver()
									.openInputStream(info.uri);
							Bitmap bitmap = BitmapFactory
									.decodeStream(in);
							ScanImageDialog2 scanDialog = new ScanImageDialog2(
									activity);
							scanDialog.setDefaultColor(0xcc000000);
							scanDialog.showBitmap(bitmap);

						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						} finally {
							// The stream is closed in every case, including after a failed decode.
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					@Override
					public void onDownloadAttachment(final Message message,
							AttachmentViewInfo info) {
						// The host activity's mark on the uid keeps a second tap from starting
						// another fetch while one is running; a tap during a fetch only shows a
						// toast.
						if (!getDetailActivity().isMarked(messageReference.getUid())) {
							getDetailActivity().markKey(messageReference.getUid());
							// Fetches the whole message for this uid; progress and results arrive
							// in attachmentListener.
							messagingController.loadMessageRemote(account,
									messageReference.getFolderName(),
									messageReference.getUid(), attachmentListener);
						} else {
							GroupsHelper.showToast("附件正在下载中...", 10);
						}
					}
				});
		messageTopView.setOpenPgpHeaderViewCallback(this);
		messageTopView.getMessageHeaderView().setTokenClickListener(new MailEditTokenView.TokenListener() {
			@Override
			public void onInputCleared() {
			}

			@Override
			public void onTextChanged(String pattern) {
			}

			@Override
			public void onTokenSelected(MailEditTokenView.Recipient token) {
			}

			@Override
			public void onTokenClicked(MailEditTokenView.Recipient recipient) {
				MessageDetailFragment.this.onTokenClicked(recipient);
			}

			@Override
			public void onTokenRemoved(MailEditTokenView.Recipient token) {
			}
		});
	}

	/**
	 * Chooses the action from the recipient's type string: own profile, CRM customer, workmate
	 * profile, or a menu for a plain address. Other types, or a user id with no match, do nothing.
	 */
	private void onTokenClicked(MailEditTokenView.Recipient recipient) {
		if (recipient.getType().equals("TYPE_MYSELF")) {
			GroupInfoContent.GroupUser member = GroupDataService.getInstance().getUserById(GroupsBaseActivity.currentUser.getId());
			if (member != null) {
				ActivityLauncher.openUserInfo(getActivity(), member);
			}
		} else if (recipient.getType().equals("TYPE_CUSTOMER")) {
			ActivityLauncher.openCrmCustomerDetail(getActivity(), recipient.getSearchKey());
		} else if (recipient.getType().equals("TYPE_WORKMATE")) {
			GroupInfoContent.GroupUser member = GroupDataService.getInstance().getUserById(recipient.getSearchKey());
			if (member != null) {
				ActivityLauncher.openUserInfo(getActivity(), member);
			}
		} else if (recipient.getType().equals("TYPE_DEFAULT")){
			showTokenMenu(recipient);
		}
	}

	/**
	 * The host must be an EmailDetaiActivity, or this cast throws ClassCastException.
	 */
	private EmailDetaiActivity getDetailActivity() {
		return (EmailDetaiActivity) activity;
	}

	private String getSubjectText(LocalMessage message) {
		String subject = message.getSubject();
		// TextUtils.isEmpty treats null the same as an empty subject, so both return the
		// placeholder.
		if (TextUtils.isEmpty(subject)) {
			return "(无主题)";
		} else {
			return subject;
		}
	}

	/**
	 * Caches the info in the host under the uid before drawing, so a later refreshData reuses it
	 * without reloading. With b false only the header is refreshed; for example, a cache hit after
	 * the first setup keeps the content already drawn.
	 */
	private void showMessage(MessageViewInfo messageViewInfo, boolean b) {
		MessageDetailFragment.this.messageViewInfo = messageViewInfo;
		getDetailActivity().putMessageFolder(messageReference.getUid(),
				MessageDetailFragment.this.messageViewInfo);
		if (b) {
			displayMessageContent(messageViewInfo);
		}
		messageTopView.getMessageHeaderView().refreshHeader();

	}

	private void onMessageNotFound() {
	}

	private void onLoadFailed(Throwable t) {
		GroupsHelper.showToast("获取邮件详情失败", 10);
		getDetailActivity().unmarkKey(message.getUid());
	}

	private void handleMessageLoaded(LocalMessage localMessage) {
		showHeaders(localMessage);
		// A message without a body stops after the headers. Otherwise the crypto helper runs and
		// reports back through onCryptoOperationsFinished.
		if (localMessage.isBodyMissing()) {
			showDownloadPrompt(localMessage);
		} else {
			cryptoHelper.decryptOrVerifyMessagePartsIfNecessary(localMessage);
		}
	}

	private void setMessageAndShow(LocalMessage message) {
		this.message = message;
		handleMessageLoaded(message);
	}

	class MessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<LocalMessage> {
		@Override
		public void onLoadFinished(Loader<LocalMessage> loader,
				LocalMessage localMessage) {
			// The field is set before branching, so reply, forward and share see the latest
			// result, including null when the message is not found.
			message = localMessage;
			if (message == null) {
				onMessageNotFound();
			} else {
				handleMessageLoaded(message);
			}
		}

		@Override
		public Loader<LocalMessage> onCreateLoader(int id,
				Bundle args) {
			// The loader takes account and messageReference at creation time. restartLoaders
			// destroys the old loader first so a new one is built.
			return new LocalMessageLoader(activity, messagingController,
					account, messageReference);
		}

		@Override
		public void onLoaderReset(Loader<LocalMessage> loader) {
		}
	}

	private void showDownloadPrompt(LocalMessage localMessage) {

	}

	class CryptoMessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<MessageViewInfo> {
		@Override
		public void onLoadFinished(Loader<MessageViewInfo> loader,
				MessageViewInfo messageViewInfo) {
			showMessage(messageViewInfo, true);
		}

		@Override
		public Loader<MessageViewInfo> onCreateLoader(int id,
				Bundle args) {
			// Uses message and cryptoResult as they are when the loader is created. That is why
			// onCryptoOperationsFinished destroys the previous decode loader before initLoader.
			return new DecodeMessageLoader(activity, message,
					cryptoResult);
		}

		@Override
		public void onLoaderReset(Loader<MessageViewInfo> loader) {
		}
	}

	private void showTokenMenu(final MailEditTokenView.Recipient recipient) {
		final ArrayList<String> itemList = new ArrayList<String>();
		itemList.add("新建客户");
		itemList.add("复制邮箱");
		// The array is captured by the click handler so the clicked index can be mapped back to
		// its label.
		final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
		DialogHelper.createTitledDialog(getActivity(), "").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final CharSequence item = items[which];
				// Branches by label text, so these strings must match the ones added above.
				if (item.equals("新建客户")) {
					// A customer is created only when showCrmExpireDialog returns true.
					if (GroupsHelper.showCrmExpireDialog(getActivity(), "")) {
						// The new customer is prefilled with the recipient's address as its only
						// email and its unique key as the name.
						CustomerListContent.CustomerItemContent customer = new CustomerListContent.CustomerItemContent();
						customer.setEmails(new ArrayList<String>());
						customer.getEmails().add(recipient.getAddress());
						customer.setName(recipient.getUniqueKey());
						customer.setSource_type("1");
						customer.setIs_top_leaders_visible("on");
						ActivityLauncher.openCrmCreateCustomer(getActivity(), customer);
					}
				} else if (item.equals("复制邮箱")) {
					GroupsHelper.copyToClipboard(getActivity(), recipient.getAddress(), "已复制到剪贴板");
				}
			}
		}).create().show();
	}

	private void displayMessageContent(MessageViewInfo messageViewInfo) {
		try {
			messageTopView.setMessage(account, messageViewInfo);
		} catch (MessagingException me) {
			Log.e("k9", "Error while trying to display message", me);
		}
	}

	/**
	 * Implemented by the host activity. onAttach enforces this, so listener is non-null once the
	 * fragment is attached.
	 */
	public interface MessageViewFragmentListener {
		public void onForwardRequested(LocalMessage message, PgpData pgpData);

		public void onReplyAllRequested(LocalMessage message, PgpData pgpData);

		public void onReplyRequested(LocalMessage message, PgpData pgpData);

		void onBackToList();

		void onRefresh();

		void onMoveRequested();

		void onLinkClicked(String link);

		void onReadStatusChanged(boolean isRead);

		void onHeaderClicked(MessageHeader header);
	}

	private MessageViewFragmentListener listener;

	/**
	 * The third item matches no branch, so choosing it only dismisses the dialog.
	 */
	private void showReplyMenu() {
		final ArrayList<String> itemList = new ArrayList<String>();
		itemList.add("回复发件人");
		itemList.add("回复全部");
		itemList.add("取消");
		final CharSequence[] items = itemList
				.toArray(new CharSequence[itemList.size()]);
		DialogHelper.createTitledDialog(activity,
				"").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final CharSequence item = items[which];
				if (item.equals("回复发件人")) {
					listener.onReplyRequested(message, pgpData);
				} else if (item.equals("回复全部")) {
					listener.onReplyAllRequested(message, pgpData);
				}
			}
		}).create().show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.email_page_detail_message,
				container, false);
		initMessageView(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Counts TO, CC and BCC recipients: one TO and one CC give 2 and show the reply menu, while a
	 * single TO replies directly. The three lookups come before any addition, so if one throws,
	 * count stays 0 and a direct reply follows. Nothing happens before a message is loaded.
	 */
	public void replyMessage() {
		if (this.message != null) {
			int count = 0;
			Address[] tos;
			try {
				tos = this.message.getRecipients(Message.RecipientType.TO);
				Address[] ccs = this.message.getRecipients(Message.RecipientType.CC);
				Address[] bccs = this.message.getRecipients(Message.RecipientType.BCC);
				if (tos != null) {
					count += tos.length;
				}
				if (ccs != null) {
					count += ccs.length;
				}
				if (bccs != null) {
					count += bccs.length;
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			if (count >= 2) {
				showReplyMenu();
			} else {
				listener.onReplyRequested(this.message, this.pgpData);
			}
		}
	}

	private void restartLoaders() {
		// initLoader alone would reuse an existing loader and deliver its old result. Destroying
		// it first forces a fresh load for the current reference.
		getLoaderManager().destroyLoader(MESSAGE_LOADER_ID);
		getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, messageLoaderCallbacks);
	}

	@Override
	public void onPgpSignatureButtonClick(PendingIntent pendingIntent) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		try {
			// Fails fast with a clearer message when the host does not implement the listener.
			listener = (MessageViewFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass()
					+ " must implement MessageViewFragmentListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		needsInitialLoad = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume " + tabId);
	}

	public MessageReference getMessageReference() {
		return messageReference;
	}

	public void shareMessage() {
		if (message != null) {
			try {
				// Shares sender, TO, CC, subject and preview; BCC recipients are not passed.
				GroupMessageDispatcher dispatcher = new GroupMessageDispatcher(
						getActivity(), message.getFrom(),
						message.getRecipients(Message.RecipientType.TO),
						message.getRecipients(Message.RecipientType.CC),
						message.getSubject(),
						message.getPreview());
				dispatcher.dispatch();
			} catch (MessagingException e) {
				e.printStackTrace();
			}

		}
	}

	public void forwardMessage() {
		if (message != null) {
			// Only a message flagged as fully downloaded is forwarded at once. Otherwise the user
			// must confirm, and the negative button does nothing.
			if (message.isSet(Flag.X_DOWNLOADED_FULL)) {
				listener.onForwardRequested(this.message, this.pgpData);
			} else {
				DialogHelper
						.createTitledDialog(activity, "")
						.setMessage("附件还没有下载，附件将无法转发, 是否继续?")
						.setPositiveButton("转发",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Reads the fields at click time, so a message replaced
										// while the dialog is open is the one forwarded.
										listener.onForwardRequested(
												MessageDetailFragment.this.message,
												MessageDetailFragment.this.pgpData);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		}
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object arg0,
			int tabId, TabPagerAdapter adapter) {
		super.attachHost(activity, tabId, adapter);
		// arg0 must be a MessageReference; refreshData and both loaders depend on it.
		this.messageReference = (MessageReference) arg0;
	}

	@Override
	public void onCryptoOperationsFinished(MessageCryptoAnnotations messageCryptoAnnotations) {
		cryptoResult = messageCryptoAnnotations;
		// Destroying first makes the decode loader rebuild with the new cryptoResult rather than
		// returning the result of a previous run.
		getLoaderManager().destroyLoader(CRYPTO_LOADER_ID);
		getLoaderManager()
				.initLoader(CRYPTO_LOADER_ID, null, cryptoLoaderCallbacks);
	}

	/**
	 * Setup runs only when isActive is false. It rebuilds the account, crypto helper and
	 * controller on every such call, so messageReference must already be set by bind.
	 */
	@Override
	public void refreshData(boolean isActive) {
		if (!isActive) {
			System.out.println("onPageActive " + tabId);
			Context appContext = getActivity().getApplicationContext();
			this.account = Preferences.getPreferences(appContext).getAccount(
					messageReference.getAccountUuid());
			this.cryptoHelper = new MessageCryptoHelper(getActivity(),
					account, this);
			messagingController = MessagingController.getInstance(appContext);
			// pgpData is created once and kept across repeated setups.
			if (pgpData == null) {
				pgpData = new PgpData();
			}
			// A hit means this uid was decoded before in the same host activity, so both loaders
			// are skipped.
			MessageViewInfo messageViewInfo = getDetailActivity().getMessageFolder(
					messageReference.getUid());
			if (messageViewInfo != null) {
				message = messageViewInfo.message;
				showMessage(messageViewInfo, needsInitialLoad);
			} else {
				displayMessage(messageReference);
			}
			// Later setups with a cache hit only refresh the header until onDestroyView sets the
			// flag again.
			needsInitialLoad = false;
		}
	}
}
