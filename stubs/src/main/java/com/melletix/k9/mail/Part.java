// Stand-in for the mail-client library's Part: a message or one of its MIME parts.
package com.melletix.k9.mail;

public interface Part {
    String getMimeType();

    Body getBody();
}
