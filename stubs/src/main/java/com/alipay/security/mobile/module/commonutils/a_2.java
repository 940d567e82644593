// Stand-in for the Alipay security SDK's string helper (com.alipay.security.mobile.module.commonutils),
// which no registry serves: a null-safe string.
package com.alipay.security.mobile.module.commonutils;

public class a_2 {
    public static String f(String s) {
        return s == null ? "" : s;
    }
}
