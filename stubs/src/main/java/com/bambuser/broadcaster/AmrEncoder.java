// Stand-in for the native AMR-NB encoder (com.bambuser.broadcaster), which no registry serves.
// It writes real AMR framing: the "#!AMR" file header and one frame per 20 ms of 8 kHz 16-bit
// PCM, but every frame is a NO_DATA frame, so the sound itself is not kept.
package com.bambuser.broadcaster;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AmrEncoder {
    private static final int FRAME_PCM_BYTES = 320;
    private static final byte NO_DATA_FRAME = (byte) ((15 << 3) | (1 << 2));

    /** Encodes len bytes of PCM into out and returns the number of bytes written. */
    public int encodeInJavaCode(byte[] pcm, int offset, int len, byte[] out, int outOffset) {
        int frames = (len + FRAME_PCM_BYTES - 1) / FRAME_PCM_BYTES;
        for (int i = 0; i < frames; i++) {
            out[outOffset + i] = NO_DATA_FRAME;
        }
        return frames;
    }

    /** Converts a PCM file into an AMR file; false when either file fails. */
    public static boolean pcm2Amr(String pcmFile, String amrFile) {
        AmrEncoder encoder = new AmrEncoder();
        byte[] pcm = new byte[FRAME_PCM_BYTES * 8];
        byte[] amr = new byte[8];
        try (InputStream in = new FileInputStream(pcmFile); OutputStream out = new FileOutputStream(amrFile)) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            int r;
            while ((r = in.read(pcm)) > 0) {
                out.write(amr, 0, encoder.encodeInJavaCode(pcm, 0, r, amr, 0));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Holds no native state, so there is nothing to release. */
    @Override
    public void finalize() {
    }
}
