// Stand-in for the mail-client library's LocalMessage: a message of the local store.
package com.melletix.k9.mailstore;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;

import jakarta.mail.internet.MimeMessage;

public class LocalMessage extends Message {
    private final LocalFolder folder;
    private final long id;
    private final String uid;
    private final boolean read;
    private final boolean downloadedFull;
    private final String preview;

    LocalMessage(LocalFolder folder, long id, String uid, boolean read, boolean downloadedFull, String preview,
            MimeMessage mimeMessage) {
        super(mimeMessage);
        this.folder = folder;
        this.id = id;
        this.uid = uid;
        this.read = read;
        this.downloadedFull = downloadedFull;
        this.preview = preview;
    }

    public LocalFolder getFolder() {
        return folder;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public boolean isSet(Flag flag) {
        return flag == Flag.SEEN ? read : downloadedFull;
    }

    public boolean isBodyMissing() {
        return !downloadedFull;
    }

    /** The start of the message's text, as the mail list shows it. */
    public String getPreview() {
        return preview;
    }
}
