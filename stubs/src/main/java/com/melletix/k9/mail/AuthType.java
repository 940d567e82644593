// Stand-in for the mail-client library's AuthType: how the user name and password are sent.
package com.melletix.k9.mail;

public enum AuthType {
    PLAIN
}
