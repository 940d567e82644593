// Stand-in for the mail-client library's UnavailableStorageException: the local message store
// can't be opened.
package com.melletix.k9.mailstore;

import com.melletix.k9.mail.MessagingException;

public class UnavailableStorageException extends MessagingException {
    public UnavailableStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
