// Stand-in for the native AMR-NB decoder (com.opaque.project), which no registry serves. Like
// the encoder stand-in it keeps no sound: each decoded frame is 20 ms of silence.
package com.opaque.project;

import java.util.Arrays;

public class AmrCodec {
    private static int decoders = 0;

    public static synchronized int nbInit() {
        return ++decoders;
    }

    /** Decodes one frame into outLen bytes of PCM and returns that count. */
    public static int nbDecode(int decoder, byte[] frame, int frameLen, byte[] out, int outLen) {
        Arrays.fill(out, 0, outLen, (byte) 0);
        return outLen;
    }
}
