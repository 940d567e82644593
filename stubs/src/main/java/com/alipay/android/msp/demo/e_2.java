// Stand-in for the Alipay signing helper (com.alipay.android.msp.demo), which no registry serves:
// the MD5 signature of a request string, as 32 lowercase hex digits of its UTF-8 bytes.
package com.alipay.android.msp.demo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class e_2 {
    public static String c(String content) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
