// Stand-in for the mail-client library's MessageViewInfo: a message ready to show, its body as
// HTML and its attachments.
package com.melletix.k9.mailstore;

import java.util.List;

public class MessageViewInfo {
    public final LocalMessage message;
    public final String html;
    public final List<AttachmentViewInfo> attachments;

    public MessageViewInfo(LocalMessage message, String html, List<AttachmentViewInfo> attachments) {
        this.message = message;
        this.html = html;
        this.attachments = attachments;
    }
}
