package com.melletix.k9.view.messageview;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.LocalMessage;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.MailEditTokenView;
import com.jalvenix.service.GroupDataService;

import java.util.List;

/**
 * The reader's header: subject, sender and recipients as tokens (a colleague, a customer, the user
 * or an unknown address), the date and the attachments.
 */
public class MessageHeader extends LinearLayout {
    public interface AttachmentViewListener {
        void onViewAttachment(Message message, AttachmentViewInfo attachment);

        void onDownloadAttachment(Message message, AttachmentViewInfo attachment);
    }

    private final TextView subjectText;
    private final TextView dateText;
    private final MailEditTokenView[] recipientViews = new MailEditTokenView[3];
    private final LinearLayout attachmentList;
    private MailEditTokenView.TokenListener tokenListener;
    private LocalMessage message;
    private Account account;

    public MessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        subjectText = new TextView(context);
        addView(subjectText);
        String[] labels = { "发件人", "收件人", "抄送" };
        for (int i = 0; i < labels.length; i++) {
            TextView label = new TextView(context);
            label.setText(labels[i]);
            addView(label);
            recipientViews[i] = new MailEditTokenView(context);
            recipientViews[i].disableInput();
            addView(recipientViews[i]);
        }
        dateText = new TextView(context);
        addView(dateText);
        attachmentList = new LinearLayout(context);
        attachmentList.setOrientation(VERTICAL);
        addView(attachmentList);
    }

    /** The token for one address, typed by who it belongs to. */
    public static MailEditTokenView.Recipient toRecipient(Address address, Account account) {
        MailEditTokenView.Recipient recipient = new MailEditTokenView.Recipient();
        String name = TextUtils.isEmpty(address.getPersonal()) ? address.getAddress() : address.getPersonal();
        String type = address.getAddress().equalsIgnoreCase(account.getEmail()) ? MailEditTokenView.Recipient.MYSELF_TYPE
                : MailEditTokenView.Recipient.DEFAULT_TYPE;
        Object contact = GroupDataService.getInstance().findContactByEmail(address.getAddress());
        if (contact instanceof GroupInfoContent.GroupUser) {
            GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) contact;
            boolean myself = UserSession.getCurrentUser() != null && user.getUser_id().equals(UserSession.getCurrentUser().getId());
            type = myself ? MailEditTokenView.Recipient.MYSELF_TYPE : MailEditTokenView.Recipient.WORKMATE_TYPE;
            recipient.setSearchKey(user.getUser_id());
            name = user.getNickname();
        } else if (contact instanceof CustomerListContent.CustomerItemContent) {
            CustomerListContent.CustomerItemContent customer = (CustomerListContent.CustomerItemContent) contact;
            type = MailEditTokenView.Recipient.CUSTOMER_TYPE;
            recipient.setSearchKey(customer.getId());
            name = customer.getName();
        }
        recipient.setType(type);
        recipient.setName(name);
        recipient.setUniqueKey(name);
        recipient.setAddress(address.getAddress());
        return recipient;
    }

    public void setHeaders(LocalMessage message, Account account) {
        this.message = message;
        this.account = account;
        refreshHeader();
    }

    /** Builds the tokens again, so contacts known since then show by name. */
    public void refreshHeader() {
        if (message == null) {
            return;
        }
        subjectText.setText(message.getSubject());
        try {
            Address[][] addresses = { message.getFrom(), message.getRecipients(Message.RecipientType.TO),
                    message.getRecipients(Message.RecipientType.CC) };
            for (int i = 0; i < addresses.length; i++) {
                recipientViews[i].clearTokens();
                recipientViews[i].setTokenListener(tokenListener);
                for (Address address : addresses[i]) {
                    recipientViews[i].addRecipient(toRecipient(address, account));
                }
            }
            java.util.Date sent = message.getMimeMessage().getSentDate();
            dateText.setText(sent == null ? "" : DateFormat.format("yyyy-MM-dd HH:mm", sent));
        } catch (MessagingException | jakarta.mail.MessagingException e) {
            dateText.setText("");
        }
    }

    public void setTokenClickListener(MailEditTokenView.TokenListener listener) {
        tokenListener = listener;
        for (MailEditTokenView view : recipientViews) {
            view.setTokenListener(listener);
        }
    }

    /**
     * A row for each attachment; a tap views it, or downloads the message first when it is not
     * stored whole.
     */
    public void setAttachments(final Message message, List<AttachmentViewInfo> attachments,
            final AttachmentViewListener listener) {
        attachmentList.removeAllViews();
        for (final AttachmentViewInfo attachment : attachments) {
            TextView row = new TextView(getContext());
            row.setText(attachment.displayName + " (" + Formatter.formatShortFileSize(getContext(), attachment.size) + ")");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    if (message.isSet(Flag.X_DOWNLOADED_FULL)) {
                        listener.onViewAttachment(message, attachment);
                    } else {
                        listener.onDownloadAttachment(message, attachment);
                    }
                }
            });
            attachmentList.addView(row);
        }
    }

    public void reset() {
        message = null;
        subjectText.setText("");
        dateText.setText("");
        for (MailEditTokenView view : recipientViews) {
            view.clearTokens();
        }
        attachmentList.removeAllViews();
    }
}
