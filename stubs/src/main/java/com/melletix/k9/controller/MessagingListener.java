// Stand-in for the mail-client library's MessagingListener: the controller's reports, each
// empty here so a listener overrides only what it needs. Reports come on the controller's thread.
package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.mailstore.LocalMessage;

public class MessagingListener {
    public void synchronizeMailboxStarted(Account account, String folder) {
    }

    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folder, String message) {
    }

    /** The server refused the account's password. */
    public void authenticationFailed() {
    }

    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }

    public void loadMessageRemoteStarted(Account account, String folder, String uid) {
    }

    public void loadMessageRemoteFinished(Account account, String folder, String uid, LocalMessage message) {
    }

    public void loadMessageRemoteFailed(Account account, String folder, String uid, Throwable t) {
    }

    public void sendPendingMessagesCompleted(Account account) {
    }

    public void sendPendingMessagesFailed(Account account) {
    }
}
