// Stand-in for the OpenPGP API helpers (org.openintents.openpgp.util), which no registry serves:
// finds an ASCII-armoured PGP message or clear-signed message in a text.
package org.openintents.openpgp.util;

import java.util.regex.Pattern;

public class OpenPgpUtils {
    public static final int PARSE_RESULT_NO_PGP = -1;
    public static final int PARSE_RESULT_MESSAGE = 0;
    public static final int PARSE_RESULT_SIGNED_MESSAGE = 1;

    private static final Pattern MESSAGE = Pattern.compile(
            "^\\s*-----BEGIN PGP MESSAGE-----\\s*$.*^\\s*-----END PGP MESSAGE-----\\s*$", Pattern.DOTALL | Pattern.MULTILINE);
    private static final Pattern SIGNED_MESSAGE = Pattern.compile(
            "^\\s*-----BEGIN PGP SIGNED MESSAGE-----\\s*$.*^\\s*-----BEGIN PGP SIGNATURE-----\\s*$.*^\\s*-----END PGP SIGNATURE-----\\s*$",
            Pattern.DOTALL | Pattern.MULTILINE);

    public static int parseMessage(String message) {
        if (message == null)
            return PARSE_RESULT_NO_PGP;
        if (SIGNED_MESSAGE.matcher(message).find())
            return PARSE_RESULT_SIGNED_MESSAGE;
        if (MESSAGE.matcher(message).find())
            return PARSE_RESULT_MESSAGE;
        return PARSE_RESULT_NO_PGP;
    }
}
