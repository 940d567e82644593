// Stand-in for the mail-client library's MessagingController: runs mail commands one at a time
// on its own thread. The local store keeps the newest messages of the server's inbox (synced
// with Jakarta Mail over IMAP); drafts and sent mail are kept locally only.
package com.melletix.k9.controller;

import android.content.Context;
import android.util.Log;

import com.melletix.k9.Account;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStore;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessagingController {
    private static final String TAG = "MessagingController";
    private static final int LOAD_MORE_STEP = 25;
    private static MessagingController instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<MessagingListener> listeners = new CopyOnWriteArraySet<MessagingListener>();

    private interface RemoteCommand {
        void run(Folder folder) throws jakarta.mail.MessagingException, MessagingException;
    }

    private MessagingController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MessagingController getInstance(Context context) {
        if (instance == null) {
            instance = new MessagingController(context);
        }
        return instance;
    }

    public void addListener(MessagingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessagingListener listener) {
        listeners.remove(listener);
    }

    /** The registered listeners and the one given with a command, each once. */
    private Set<MessagingListener> listeners(MessagingListener listener) {
        Set<MessagingListener> all = new LinkedHashSet<MessagingListener>(listeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    /** Opens the folder on the server, runs the command and closes it again. */
    private void onServer(Account account, String folderName, RemoteCommand command) throws MessagingException {
        Store store = account.getRemoteStore().connect();
        try {
            Folder folder = store.getFolder(folderName);
            folder.open(Folder.READ_WRITE);
            try {
                command.run(folder);
            } finally {
                folder.close(false);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        } finally {
            try {
                store.close();
            } catch (jakarta.mail.MessagingException e) {
                Log.w(TAG, "close", e);
            }
        }
    }

    private static MessagingException asMessagingException(Exception e) {
        return e instanceof MessagingException ? (MessagingException) e : MessagingException.from(e);
    }

    /**
     * Adds the local inbox, drafts and sent folders. Only the inbox is kept in step with the
     * server, so the server's folder list is not read, whatever refresh says.
     */
    public void listFolders(final Account account, boolean refresh, MessagingListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalStore store = account.getLocalStore();
                    store.getFolder(account.getInboxFolderName()).open(1);
                    store.getFolder(account.getDraftsFolderName()).open(1);
                    store.getFolder(account.getSentFolderName()).open(1);
                } catch (MessagingException e) {
                    Log.e(TAG, "listFolders", e);
                }
            }
        });
    }

    /** Syncs the folder with the server; each sync opens its own server folder. */
    public void synchronizeMailbox(final Account account, final String folderName, final MessagingListener listener,
            Folder providedRemoteFolder) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronize(account, folderName, listener);
            }
        });
    }

    /** Keeps LOAD_MORE_STEP more of the older server messages, then syncs. */
    public void loadMoreMessages(final Account account, final String folderName, final MessagingListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalFolder folder = account.getLocalStore().getFolder(folderName);
                    folder.setVisibleLimit(folder.getVisibleLimit() + LOAD_MORE_STEP);
                } catch (MessagingException e) {
                    Log.e(TAG, "loadMoreMessages", e);
                }
                synchronize(account, folderName, listener);
            }
        });
    }

    /**
     * Stores the newest server messages up to the folder's visible limit, takes the server's read
     * marks and drops the messages the server no longer has. New counts the stored unread ones.
     */
    private void synchronize(final Account account, final String folderName, MessagingListener listener) {
        Set<MessagingListener> all = listeners(listener);
        for (MessagingListener l : all) {
            l.synchronizeMailboxStarted(account, folderName);
        }
        final int[] counts = new int[2];
        try {
            final LocalFolder local = account.getLocalStore().getFolder(folderName);
            final int limit = local.getVisibleLimit();
            final Map<String, Boolean> localStates = local.getReadStates();
            onServer(account, folderName, new RemoteCommand() {
                @Override
                public void run(Folder folder) throws jakarta.mail.MessagingException, MessagingException {
                    jakarta.mail.Message[] messages = folder.getMessages();
                    FetchProfile profile = new FetchProfile();
                    profile.add(UIDFolder.FetchProfileItem.UID);
                    profile.add(FetchProfile.Item.FLAGS);
                    folder.fetch(messages, profile);
                    Set<String> remoteUids = new HashSet<String>();
                    for (int i = messages.length - 1; i >= 0; i--) {
                        String uid = Long.toString(((UIDFolder) folder).getUID(messages[i]));
                        boolean read = messages[i].isSet(Flags.Flag.SEEN);
                        remoteUids.add(uid);
                        Boolean localRead = localStates.get(uid);
                        if (localRead == null && messages.length - i <= limit) {
                            local.storeMessage(uid, (MimeMessage) messages[i], messages[i].getReceivedDate(), read);
                            counts[1] += read ? 0 : 1;
                        } else if (localRead != null && localRead != read) {
                            local.setRead(uid, read);
                        }
                    }
                    for (String uid : localStates.keySet()) {
                        if (!remoteUids.contains(uid)) {
                            local.deleteMessage(uid);
                        }
                    }
                    counts[0] = messages.length;
                }
            });
        } catch (Exception e) {
            MessagingException failure = asMessagingException(e);
            Log.w(TAG, "synchronizeMailbox " + folderName, failure);
            for (MessagingListener l : all) {
                if (failure instanceof AuthenticationFailedException) {
                    l.authenticationFailed();
                }
                l.synchronizeMailboxFailed(account, folderName, failure.getMessage());
            }
            return;
        }
        for (MessagingListener l : all) {
            l.synchronizeMailboxFinished(account, folderName, counts[0], counts[1]);
        }
    }

    /** Deletes the messages here, and inbox messages on the server too. */
    public void deleteMessages(final List<LocalMessage> messages, final MessagingListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (final LocalMessage message : messages) {
                    LocalFolder folder = message.getFolder();
                    Account account = folder.getAccount();
                    try {
                        folder.deleteMessage(message.getUid());
                        if (folder.getName().equals(account.getInboxFolderName())) {
                            onServer(account, folder.getName(), new RemoteCommand() {
                                @Override
                                public void run(Folder remote) throws jakarta.mail.MessagingException {
                                    jakarta.mail.Message gone = ((UIDFolder) remote).getMessageByUID(Long.parseLong(message.getUid()));
                                    if (gone != null) {
                                        gone.setFlag(Flags.Flag.DELETED, true);
                                        remote.expunge();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "deleteMessages", e);
                    }
                }
                for (MessagingListener l : listeners(listener)) {
                    l.controllerCommandCompleted(false);
                }
            }
        });
    }

    /** Marks messages by row id; only SEEN is kept, here and for inbox messages on the server. */
    public void setFlag(final Account account, final List<Long> messageIds, final Flag flag, final boolean newState) {
        if (flag != Flag.SEEN) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Long> serverUids = new ArrayList<Long>();
                    for (long id : messageIds) {
                        LocalMessage message = account.getLocalStore().getMessage(id);
                        if (message != null) {
                            message.getFolder().setRead(message.getUid(), newState);
                            if (message.getFolder().getName().equals(account.getInboxFolderName())) {
                                serverUids.add(Long.parseLong(message.getUid()));
                            }
                        }
                    }
                    if (!serverUids.isEmpty()) {
                        onServer(account, account.getInboxFolderName(), new RemoteCommand() {
                            @Override
                            public void run(Folder folder) throws jakarta.mail.MessagingException {
                                for (long uid : serverUids) {
                                    jakarta.mail.Message message = ((UIDFolder) folder).getMessageByUID(uid);
                                    if (message != null) {
                                        message.setFlag(Flags.Flag.SEEN, newState);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "setFlag", e);
                }
            }
        });
    }

    public void markAllMessagesRead(final Account account, final String folderName) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getLocalStore().getFolder(folderName).setRead(null, true);
                    if (folderName.equals(account.getInboxFolderName())) {
                        onServer(account, folderName, new RemoteCommand() {
                            @Override
                            public void run(Folder folder) throws jakarta.mail.MessagingException {
                                if (folder.getMessageCount() > 0) {
                                    folder.setFlags(1, folder.getMessageCount(), new Flags(Flags.Flag.SEEN), true);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "markAllMessagesRead", e);
                }
            }
        });
    }

    /** Fetches the whole message from the server again and stores it. */
    public void loadMessageRemote(final Account account, final String folderName, final String uid,
            final MessagingListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Set<MessagingListener> all = listeners(listener);
                for (MessagingListener l : all) {
                    l.loadMessageRemoteStarted(account, folderName, uid);
                }
                final LocalMessage[] stored = new LocalMessage[1];
                try {
                    final LocalFolder local = account.getLocalStore().getFolder(folderName);
                    onServer(account, folderName, new RemoteCommand() {
                        @Override
                        public void run(Folder folder) throws jakarta.mail.MessagingException, MessagingException {
                            jakarta.mail.Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
                            if (message == null) {
                                throw new MessagingException("The server no longer has message " + uid);
                            }
                            stored[0] = local.storeMessage(uid, (MimeMessage) message, message.getReceivedDate(),
                                    message.isSet(Flags.Flag.SEEN));
                        }
                    });
                } catch (Exception e) {
                    for (MessagingListener l : all) {
                        l.loadMessageRemoteFailed(account, folderName, uid, e);
                    }
                    return;
                }
                for (MessagingListener l : all) {
                    l.loadMessageRemoteFinished(account, folderName, uid, stored[0]);
                }
            }
        });
    }

    /** The stored message, marked read as it is opened; null when there is none. */
    public LocalMessage loadMessage(Account account, String folderName, String uid) throws MessagingException {
        LocalMessage message = account.getLocalStore().getFolder(folderName).getMessage(uid);
        if (message != null && !message.isSet(Flag.SEEN)) {
            List<Long> ids = new ArrayList<Long>();
            ids.add(message.getId());
            setFlag(account, ids, Flag.SEEN, true);
        }
        return message;
    }

    /** Sends through the account's SMTP server, then keeps a copy in the sent folder. */
    public void sendMessage(final Account account, final MimeMessage message, final MessagingListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Set<MessagingListener> all = listeners(listener);
                Transport transport = Transport.getInstance(context, account);
                try {
                    transport.sendMessage(message);
                    account.getLocalStore().getFolder(account.getSentFolderName())
                            .storeMessage(newLocalUid(), message, new Date(), true);
                } catch (Exception e) {
                    Log.e(TAG, "sendMessage", e);
                    for (MessagingListener l : all) {
                        l.sendPendingMessagesFailed(account);
                    }
                    return;
                } finally {
                    transport.close();
                }
                for (MessagingListener l : all) {
                    l.sendPendingMessagesCompleted(account);
                }
            }
        });
    }

    /** Keeps the message in the drafts folder, replacing the draft with uid when one is given. */
    public void saveDraft(final Account account, final MimeMessage message, final String uid) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    message.saveChanges();
                    account.getLocalStore().getFolder(account.getDraftsFolderName())
                            .storeMessage(uid != null ? uid : newLocalUid(), message, new Date(), true);
                } catch (Exception e) {
                    Log.e(TAG, "saveDraft", e);
                }
            }
        });
    }

    private static String newLocalUid() {
        return "local:" + UUID.randomUUID();
    }
}
