// Stand-in for the mail-client library's MessagingException (the library is renamed and no
// registry serves it): any failure of a mail store, folder or transport.
package com.melletix.k9.mail;

import javax.net.ssl.SSLException;

public class MessagingException extends Exception {
    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    /** A Jakarta Mail failure as the library's kind: refused login, untrusted certificate, or other. */
    public static MessagingException from(Exception e) {
        if (e instanceof jakarta.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage(), e);
        }
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException || cause instanceof java.security.cert.CertificateException) {
                return new CertificateValidationException(cause.getMessage(), e);
            }
        }
        return new MessagingException(String.valueOf(e.getMessage()), e);
    }
}
