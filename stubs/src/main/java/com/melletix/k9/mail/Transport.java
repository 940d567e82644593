// Stand-in for the mail-client library's Transport: sends mail through the account's SMTP server
// with Jakarta Mail.
package com.melletix.k9.mail;

import android.content.Context;

import com.melletix.k9.Account;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

public class Transport {
    private final ServerSettings settings;
    private jakarta.mail.Transport transport;

    public Transport(ServerSettings settings) {
        this.settings = settings;
    }

    public static String createTransportUri(ServerSettings settings) {
        return settings.toUri();
    }

    public static ServerSettings decodeTransportUri(String uri) {
        return ServerSettings.fromUri(uri);
    }

    public static Transport getInstance(Context context, Account account) {
        return new Transport(decodeTransportUri(account.getTransportUri()));
    }

    /** Connects and logs in. */
    public void open() throws MessagingException {
        try {
            transport = Session.getInstance(settings.sessionProperties()).getTransport(settings.protocol());
            transport.connect(settings.host, settings.port, settings.username, settings.password);
        } catch (jakarta.mail.MessagingException | RuntimeException e) {
            close();
            throw MessagingException.from(e);
        }
    }

    public void close() {
        if (transport != null) {
            try {
                transport.close();
            } catch (jakarta.mail.MessagingException e) {
                // the connection is gone either way
            }
            transport = null;
        }
    }

    /** Sends to every To, Cc and Bcc recipient; the Bcc header itself is not sent. */
    public void sendMessage(MimeMessage message) throws MessagingException {
        if (transport == null) {
            open();
        }
        try {
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
        } catch (jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        }
    }
}
