// Stand-in for the mail-client library's ConnectionSecurity: plain connections or TLS from the
// first byte.
package com.melletix.k9.mail;

public enum ConnectionSecurity {
    NONE,
    SSL_TLS_REQUIRED
}
