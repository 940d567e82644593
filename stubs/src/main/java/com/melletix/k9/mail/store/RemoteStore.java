// Stand-in for the mail-client library's RemoteStore: the account's IMAP server, reached with
// Jakarta Mail.
package com.melletix.k9.mail.store;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;

import jakarta.mail.Session;
import jakarta.mail.Store;

public class RemoteStore {
    private final ServerSettings settings;

    public RemoteStore(ServerSettings settings) {
        this.settings = settings;
    }

    public static String createStoreUri(ServerSettings settings) {
        return settings.toUri();
    }

    public static ServerSettings decodeStoreUri(String uri) {
        return ServerSettings.fromUri(uri);
    }

    public static RemoteStore getInstance(Account account) {
        return new RemoteStore(decodeStoreUri(account.getStoreUri()));
    }

    /** Connects and logs in; the caller closes the store. */
    public Store connect() throws MessagingException {
        try {
            Store store = Session.getInstance(settings.sessionProperties()).getStore(settings.protocol());
            store.connect(settings.host, settings.port, settings.username, settings.password);
            return store;
        } catch (jakarta.mail.MessagingException | RuntimeException e) {
            throw MessagingException.from(e);
        }
    }

    /** Logs in and opens the inbox, which every IMAP server has. */
    public void checkSettings() throws MessagingException {
        Store store = connect();
        try {
            store.getFolder("INBOX").open(jakarta.mail.Folder.READ_ONLY);
        } catch (jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        } finally {
            try {
                store.close();
            } catch (jakarta.mail.MessagingException e) {
                // nothing is left open
            }
        }
    }
}
