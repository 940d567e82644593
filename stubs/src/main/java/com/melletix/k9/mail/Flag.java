// Stand-in for the mail-client library's Flag: SEEN is the server's read mark, X_DOWNLOADED_FULL
// marks a message kept locally with all its parts.
package com.melletix.k9.mail;

public enum Flag {
    SEEN,
    X_DOWNLOADED_FULL
}
