// Stand-in for the mail-client library's RawDataBody: a body that knows its transfer encoding.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;

public interface RawDataBody extends Body {
    String getEncoding();
}
