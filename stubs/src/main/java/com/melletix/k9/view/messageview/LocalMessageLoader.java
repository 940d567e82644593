// Stand-in for the mail-client library's loader of a stored message for the reader (the screens
// knew it as g_2): loads it through the controller, which marks it read.
package com.melletix.k9.view.messageview;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;

public class LocalMessageLoader extends AsyncTaskLoader<LocalMessage> {
    private final MessagingController controller;
    private final Account account;
    private final MessageReference reference;
    private LocalMessage message;

    public LocalMessageLoader(Context context, MessagingController controller, Account account,
            MessageReference reference) {
        super(context);
        this.controller = controller;
        this.account = account;
        this.reference = reference;
    }

    @Override
    protected void onStartLoading() {
        if (message != null) {
            deliverResult(message);
        } else {
            forceLoad();
        }
    }

    /** Null when the message is not stored. */
    @Override
    public LocalMessage loadInBackground() {
        try {
            return controller.loadMessage(account, reference.getFolderName(), reference.getUid());
        } catch (MessagingException e) {
            Log.e("LocalMessageLoader", "loadMessage", e);
            return null;
        }
    }

    @Override
    public void deliverResult(LocalMessage data) {
        message = data;
        super.deliverResult(data);
    }
}
