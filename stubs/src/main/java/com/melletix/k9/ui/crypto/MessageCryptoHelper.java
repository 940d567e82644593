// Stand-in for the mail-client library's MessageCryptoHelper, which hands a message's encrypted
// and signed parts to an OpenPGP provider app. No provider is used here: the message goes on to
// be shown as it is, with no annotations.
package com.melletix.k9.ui.crypto;

import android.app.Activity;

import com.melletix.k9.Account;
import com.melletix.k9.mailstore.LocalMessage;

public class MessageCryptoHelper {
    private final MessageCryptoCallback callback;

    public MessageCryptoHelper(Activity activity, Account account, MessageCryptoCallback callback) {
        this.callback = callback;
    }

    public void decryptOrVerifyMessagePartsIfNecessary(LocalMessage message) {
        callback.onCryptoOperationsFinished(new MessageCryptoAnnotations());
    }
}
