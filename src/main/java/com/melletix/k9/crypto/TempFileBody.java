/*
 * Keeps a body's bytes in a temporary file under the given cache directory: a writer fills the
 * file through createOutputStream, and later readers stream it back or ask for its length. The
 * encoding is fixed at construction.
 */
package com.melletix.k9.crypto;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.RawDataBody;
import com.melletix.k9.mail.internet.SizeAware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class TempFileBody implements RawDataBody, SizeAware {
    private final String encoding;
    private final File cacheDir;
    private File tempFile;

    public TempFileBody(String encoding, File cacheDir) {
        this.encoding = encoding;
        this.cacheDir = cacheDir;
    }

    public File getTempFile() {
        return tempFile;
    }

    /**
     * Must be called before getInputStream, getSize or writeTo, which all read tempFile. Each call
     * creates a new file with the prefix "decrypted" and replaces the reference. The caller closes
     * the returned stream.
     */
    public OutputStream createOutputStream() throws IOException {
        tempFile = File.createTempFile("decrypted", null, cacheDir);
        return new FileOutputStream(tempFile);
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(tempFile);
        } catch (IOException e) {
            throw new MessagingException("Unable to open body", e);
        }
    }

    @Override
    public long getSize() {
        return tempFile.length();
    }

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = getInputStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            in.close();
        }
    }
}
