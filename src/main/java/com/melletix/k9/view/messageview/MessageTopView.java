package com.melletix.k9.view.messageview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageViewInfo;

import java.util.Collections;

/**
 * The reader's page: the header above the message body, which shows as HTML.
 */
public class MessageTopView extends LinearLayout {
    private final MessageHeader header;
    private final WebView body;
    private MessageHeader.AttachmentViewListener attachmentListener;

    public MessageTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new MessageHeader(context, null);
        addView(header);
        body = new WebView(context);
        addView(body);
    }

    public MessageHeader getMessageHeaderView() {
        return header;
    }

    public void setAttachmentViewListener(MessageHeader.AttachmentViewListener listener) {
        attachmentListener = listener;
    }

    /** No OpenPGP status is shown, so the callback is never told of a signature. */
    public void setOpenPgpHeaderViewCallback(OpenPgpHeaderViewCallback callback) {
    }

    /** Clears the body and the attachments of the previous message. */
    public void resetView() {
        body.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        header.setAttachments(null, Collections.<com.melletix.k9.mailstore.AttachmentViewInfo>emptyList(), null);
    }

    public void resetHeaderView() {
        header.reset();
    }

    public void setHeaders(LocalMessage message, Account account) {
        header.setHeaders(message, account);
    }

    public void setMessage(Account account, MessageViewInfo messageViewInfo) throws MessagingException {
        body.loadDataWithBaseURL(null, messageViewInfo.html, "text/html", "utf-8", null);
        header.setAttachments(messageViewInfo.message, messageViewInfo.attachments, attachmentListener);
    }
}
