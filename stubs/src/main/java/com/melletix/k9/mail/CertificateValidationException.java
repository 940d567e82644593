// Stand-in for the mail-client library's CertificateValidationException: the server's TLS
// certificate was not trusted.
package com.melletix.k9.mail;

public class CertificateValidationException extends MessagingException {
    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
