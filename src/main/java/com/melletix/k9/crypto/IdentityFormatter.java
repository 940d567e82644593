/*
 * Formats an identity's name and email as one address string.
 */
package com.melletix.k9.crypto;

import android.text.TextUtils;

import com.melletix.k9.Identity;

public class IdentityFormatter {
    public static String formatAddress(Identity identity) {
        StringBuilder builder = new StringBuilder();

        String name = identity.getName();
        if (!TextUtils.isEmpty(name)) {
            builder.append(name);
            builder.append(" ");
        }

        builder.append("<");
        builder.append(identity.getEmail());
        builder.append(">");

        return builder.toString();
    }
}
