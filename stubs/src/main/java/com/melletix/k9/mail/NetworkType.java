// Stand-in for the mail-client library's NetworkType: the kinds of network an account keeps a
// compression setting for.
package com.melletix.k9.mail;

public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER
}
