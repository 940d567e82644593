/*
 * Walks a MIME part tree to find the parts that carry PGP data: multipart/encrypted and
 * multipart/signed containers, and text/plain parts whose text the OpenPGP utility recognizes.
 * Each finder runs the same iterative depth-first walk over a stack, collecting matches in
 * document order without descending into a matched part. extractSignature then pulls the detached
 * signature bytes out of a signed container, and two predicates test one part's type. All methods
 * are static and keep no state between calls.
 */
package com.melletix.k9.crypto;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MessageExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.openintents.openpgp.util.OpenPgpUtils;

public class PgpMimeParts {
    private static final String MIME_MULTIPART_ENCRYPTED = "multipart/encrypted";

    private static final String MIME_MULTIPART_SIGNED = "multipart/signed";

    private static final String MIME_PGP_ENCRYPTED = "application/pgp-encrypted";
    private static final String MIME_PGP_SIGNATURE = "application/pgp-signature";

    private static final String MIME_TEXT_PLAIN = "text/plain";

    private static final String PROTOCOL_PARAM = "protocol";

    /**
     * Children are pushed last to first so the stack pops them in their original order, which
     * keeps the result in document order. A multipart/encrypted part is collected whole and its
     * children are never visited, so encrypted parts nested inside it are not returned. A
     * non-multipart body that doesn't match ends its branch. The type check is case-sensitive.
     */
    public static List<Part> findEncryptedParts(Part startPart) {
        List<Part> encryptedParts = new ArrayList<Part>();
        Stack<Part> partsToCheck = new Stack<Part>();

        partsToCheck.push(startPart);

        while (!partsToCheck.isEmpty()) {
            Part part = partsToCheck.pop();
            String mimeType = part.getMimeType();
            Body body = part.getBody();

            if (MIME_MULTIPART_ENCRYPTED.equals(mimeType)) {
                encryptedParts.add(part);
            } else if (body instanceof Multipart) {
                Multipart multipart = (Multipart) body;
                for (int i=multipart.getCount() - 1 ; i >= 0 ; --i) {
                    Part bodyPart = multipart.getBodyPart(i);
                    partsToCheck.push(bodyPart);
                }
            }
        }

        return encryptedParts;
    }

    /**
     * Unlike the other finders, this one matches the type case-insensitively and reads each
     * text/plain part's whole text to classify it, so its cost grows with the size of the text
     * parts.
     */
    public static List<Part> findPlainTextParts(Part startPart) {
        List<Part> plainTextParts = new ArrayList<Part>();
        Stack<Part> partsToCheck = new Stack<Part>();

        partsToCheck.push(startPart);

        while (!partsToCheck.isEmpty()) {
            Part part = partsToCheck.pop();
            String mimeType = part.getMimeType();
            Body body = part.getBody();

            if (MIME_TEXT_PLAIN.equalsIgnoreCase(mimeType)) {
                String contents = MessageExtractor.getTextFromPart(part);
                int pgpData = OpenPgpUtils.parseMessage(contents);

                // keep parts that parse as a PGP message or a signed message
                if (pgpData == 0 || pgpData == 1) {
                    plainTextParts.add(part);
                }
            } else if (body instanceof Multipart) {
                Multipart multipart = (Multipart) body;
                for (int i=multipart.getCount() - 1 ; i >= 0 ; --i) {
                    Part bodyPart = multipart.getBodyPart(i);
                    partsToCheck.push(bodyPart);
                }
            }
        }

        return plainTextParts;
    }

    /**
     * Same walk as findEncryptedParts, collecting multipart/signed parts without entering them.
     */
    public static List<Part> findSignedParts(Part startPart) {
        List<Part> signedParts = new ArrayList<Part>();
        Stack<Part> partsToCheck = new Stack<Part>();

        partsToCheck.push(startPart);

        while (!partsToCheck.isEmpty()) {
            Part part = partsToCheck.pop();
            String mimeType = part.getMimeType();
            Body body = part.getBody();

            if (MIME_MULTIPART_SIGNED.equals(mimeType)) {
                signedParts.add(part);
            } else if (body instanceof Multipart) {
                Multipart multipart = (Multipart) body;
                for (int i=multipart.getCount() - 1 ; i >= 0 ; --i) {
                    Part bodyPart = multipart.getBodyPart(i);
                    partsToCheck.push(bodyPart);
                }
            }
        }

        return signedParts;
    }

    /**
     * Returns the raw bytes of the second body part of a multipart/signed part when that body part
     * is typed application/pgp-signature. Any other shape, including a body with a single part,
     * gives null rather than an error.
     */
    public static byte[] extractSignature(Part signedPart) throws IOException, MessagingException {
        String mimeType = signedPart.getMimeType();

        if (MIME_MULTIPART_SIGNED.equals(mimeType)) {
            Body mimeMultipart = signedPart.getBody();
            if (mimeMultipart instanceof Multipart && ((Multipart) mimeMultipart).getCount() > 1) {
                Part signaturePart = ((Multipart) mimeMultipart).getBodyPart(1);
                String signatureMimeType = signaturePart.getMimeType();
                if (MIME_PGP_SIGNATURE.equals(signatureMimeType)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The signature is copied whole into an in-memory buffer.
                    signaturePart.getBody().writeTo(out);
                    return out.toByteArray();
                }
            }
        }

        return null;
    }

    /**
     * Tests only this part's own MIME type, case-sensitively; children are not inspected.
     */
    public static boolean isEncrypted(Part multipartEncrypted) {
        String mimeType = multipartEncrypted.getMimeType();

        return MIME_MULTIPART_ENCRYPTED.equals(mimeType);
    }

    public static boolean isSigned(Part multipartSigned) {
        String mimeType = multipartSigned.getMimeType();

        return MIME_MULTIPART_SIGNED.equals(mimeType);
    }
}
