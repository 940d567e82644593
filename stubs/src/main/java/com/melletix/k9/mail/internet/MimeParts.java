// Part of the mail-client library stand-in: shows Jakarta Mail's parts as the library's Part,
// Body and Multipart.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

import jakarta.mail.internet.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MimeParts {
    /** The lower-case base type, "text/plain" when the header is missing or malformed. */
    public static String getMimeType(jakarta.mail.Part part) {
        try {
            String header = part.getContentType();
            return header == null ? "text/plain" : new ContentType(header).getBaseType().toLowerCase(Locale.ROOT);
        } catch (jakarta.mail.MessagingException e) {
            return "text/plain";
        }
    }

    /** A Multipart for multipart content, otherwise the part's decoded data. */
    public static Body getBody(jakarta.mail.Part part) {
        try {
            Object content = part.getContent();
            if (content instanceof jakarta.mail.Multipart) {
                return new MultipartBody((jakarta.mail.Multipart) content);
            }
        } catch (IOException | jakarta.mail.MessagingException e) {
            // unreadable content is shown through its raw data
        }
        return new PartBody(part);
    }

    /** The first text/<subtype> part that is not an attachment, depth first; null if none. */
    public static String findText(jakarta.mail.Part part, String subtype) {
        try {
            if (part.isMimeType("multipart/*")) {
                jakarta.mail.Multipart multipart = (jakarta.mail.Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    String text = findText(multipart.getBodyPart(i), subtype);
                    if (text != null) {
                        return text;
                    }
                }
            } else if (part.isMimeType("text/" + subtype) && !isAttachment(part)) {
                return (String) part.getContent();
            }
        } catch (IOException | jakarta.mail.MessagingException | ClassCastException e) {
            // an unreadable part holds no text
        }
        return null;
    }

    /** The leaf parts that have a file name or an attachment disposition, in order. */
    public static List<jakarta.mail.Part> findAttachments(jakarta.mail.Part part) {
        List<jakarta.mail.Part> attachments = new ArrayList<jakarta.mail.Part>();
        try {
            if (part.isMimeType("multipart/*")) {
                jakarta.mail.Multipart multipart = (jakarta.mail.Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    attachments.addAll(findAttachments(multipart.getBodyPart(i)));
                }
            } else if (isAttachment(part)) {
                attachments.add(part);
            }
        } catch (IOException | jakarta.mail.MessagingException | ClassCastException e) {
            // an unreadable multipart adds nothing
        }
        return attachments;
    }

    private static boolean isAttachment(jakarta.mail.Part part) throws jakarta.mail.MessagingException {
        return jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
    }

    public static class PartAdapter implements Part {
        private final jakarta.mail.Part part;

        PartAdapter(jakarta.mail.Part part) {
            this.part = part;
        }

        @Override
        public String getMimeType() {
            return MimeParts.getMimeType(part);
        }

        @Override
        public Body getBody() {
            return MimeParts.getBody(part);
        }
    }

    static class MultipartBody extends Multipart {
        private final jakarta.mail.Multipart multipart;

        MultipartBody(jakarta.mail.Multipart multipart) {
            this.multipart = multipart;
        }

        @Override
        public int getCount() {
            try {
                return multipart.getCount();
            } catch (jakarta.mail.MessagingException e) {
                return 0;
            }
        }

        @Override
        public Part getBodyPart(int index) {
            try {
                return new PartAdapter(multipart.getBodyPart(index));
            } catch (jakarta.mail.MessagingException e) {
                throw new IndexOutOfBoundsException(e.getMessage());
            }
        }

        @Override
        public InputStream getInputStream() throws MessagingException {
            throw new MessagingException("A multipart body has no single stream");
        }

        @Override
        public void setEncoding(String encoding) throws MessagingException {
            throw new MessagingException("A multipart body has no transfer encoding");
        }

        @Override
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            try {
                multipart.writeTo(out);
            } catch (jakarta.mail.MessagingException e) {
                throw new MessagingException("Unable to write multipart", e);
            }
        }
    }

    static class PartBody implements RawDataBody {
        private final jakarta.mail.Part part;

        PartBody(jakarta.mail.Part part) {
            this.part = part;
        }

        /** The text of a text/* part, decoded by its charset; null for other parts. */
        String getText() {
            try {
                Object content = part.getContent();
                return content instanceof String ? (String) content : null;
            } catch (IOException | jakarta.mail.MessagingException e) {
                return null;
            }
        }

        @Override
        public String getEncoding() {
            try {
                String[] header = part.getHeader("Content-Transfer-Encoding");
                return header == null ? "7bit" : header[0].trim();
            } catch (jakarta.mail.MessagingException e) {
                return "7bit";
            }
        }

        @Override
        public InputStream getInputStream() throws MessagingException {
            try {
                return part.getInputStream();
            } catch (IOException | jakarta.mail.MessagingException e) {
                throw new MessagingException("Unable to open body", e);
            }
        }

        @Override
        public void setEncoding(String encoding) throws MessagingException {
            try {
                part.setHeader("Content-Transfer-Encoding", encoding);
            } catch (jakarta.mail.MessagingException e) {
                throw new MessagingException("Unable to set encoding", e);
            }
        }

        @Override
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            InputStream in = getInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
    }
}
