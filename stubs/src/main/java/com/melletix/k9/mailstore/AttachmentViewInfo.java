// Stand-in for the mail-client library's AttachmentViewInfo: one attachment of a shown message,
// its data saved to a file that uri points at.
package com.melletix.k9.mailstore;

import android.net.Uri;

public class AttachmentViewInfo {
    public final String displayName;
    public final long size;
    public final Uri uri;

    public AttachmentViewInfo(String displayName, long size, Uri uri) {
        this.displayName = displayName;
        this.size = size;
        this.uri = uri;
    }
}
