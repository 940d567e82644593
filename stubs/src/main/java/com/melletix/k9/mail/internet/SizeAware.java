// Stand-in for the mail-client library's SizeAware: a body that knows its size in bytes.
package com.melletix.k9.mail.internet;

public interface SizeAware {
    long getSize();
}
