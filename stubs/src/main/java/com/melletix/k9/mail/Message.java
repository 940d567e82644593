// Stand-in for the mail-client library's Message: a mail as Jakarta Mail parsed it, with the
// local store's uid and flags added by LocalMessage.
package com.melletix.k9.mail;

import com.melletix.k9.mail.internet.MimeParts;

import jakarta.mail.internet.MimeMessage;

public abstract class Message implements Part {
    public enum RecipientType {
        TO, CC, BCC
    }

    protected final MimeMessage mimeMessage;

    protected Message(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

    public MimeMessage getMimeMessage() {
        return mimeMessage;
    }

    public abstract String getUid();

    public abstract boolean isSet(Flag flag);

    /** The decoded subject, null when the header is missing or unreadable. */
    public String getSubject() {
        try {
            return mimeMessage.getSubject();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public Address[] getFrom() throws MessagingException {
        try {
            return Address.from(mimeMessage.getFrom());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Unreadable From header", e);
        }
    }

    public Address[] getRecipients(RecipientType type) throws MessagingException {
        jakarta.mail.Message.RecipientType jakartaType = type == RecipientType.TO ? jakarta.mail.Message.RecipientType.TO
                : type == RecipientType.CC ? jakarta.mail.Message.RecipientType.CC : jakarta.mail.Message.RecipientType.BCC;
        try {
            return Address.from(mimeMessage.getRecipients(jakartaType));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Unreadable " + type + " header", e);
        }
    }

    @Override
    public String getMimeType() {
        return MimeParts.getMimeType(mimeMessage);
    }

    @Override
    public Body getBody() {
        return MimeParts.getBody(mimeMessage);
    }
}
