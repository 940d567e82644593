// Stand-in for the mail-client library's OpenPgpHeaderViewCallback: told when the OpenPGP
// signature button of a shown message is pressed.
package com.melletix.k9.view.messageview;

import android.app.PendingIntent;

public interface OpenPgpHeaderViewCallback {
    void onPgpSignatureButtonClick(PendingIntent pendingIntent);
}
