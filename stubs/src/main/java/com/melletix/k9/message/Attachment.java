// Stand-in for the mail-client library's Attachment: a file picked to send with a new mail.
package com.melletix.k9.message;

import android.net.Uri;

public class Attachment {
    public enum LoadingState {
        URI_ONLY, COMPLETE
    }

    public final Uri uri;
    public final LoadingState state;
    public final int loaderId;
    public final String name;

    public Attachment(Uri uri, LoadingState state, int loaderId, String name) {
        this.uri = uri;
        this.state = state;
        this.loaderId = loaderId;
        this.name = name;
    }
}
