// Stand-in for the mail-client library's MessageExtractor: the text of a text part.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MessageExtractor {
    /**
     * A Jakarta Mail text part is decoded by its charset; any other body is read as UTF-8. Null
     * when the body can't be read.
     */
    public static String getTextFromPart(Part part) {
        Body body = part.getBody();
        if (body instanceof MimeParts.PartBody) {
            return ((MimeParts.PartBody) body).getText();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.writeTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | MessagingException e) {
            return null;
        }
    }
}
