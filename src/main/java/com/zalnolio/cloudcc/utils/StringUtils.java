/*
 * Treats null, blank text, and the text "null" after trimming as empty, which matches the "null"
 * strings that PhoneInfoUtils returns.
 */
package com.zalnolio.cloudcc.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        if (s == null) {
            return true;
        }
        s = s.trim();
        return s.length() == 0 || s.equals("null");
    }
}
