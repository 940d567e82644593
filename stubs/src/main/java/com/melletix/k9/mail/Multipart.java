// Stand-in for the mail-client library's Multipart: a body made of parts.
package com.melletix.k9.mail;

public abstract class Multipart implements Body {
    public abstract int getCount();

    public abstract Part getBodyPart(int index);
}
