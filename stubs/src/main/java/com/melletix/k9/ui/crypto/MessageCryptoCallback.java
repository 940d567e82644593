// Stand-in for the mail-client library's MessageCryptoCallback: told when a message's OpenPGP
// parts have been handled.
package com.melletix.k9.ui.crypto;

public interface MessageCryptoCallback {
    void onCryptoOperationsFinished(MessageCryptoAnnotations annotations);
}
