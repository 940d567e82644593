// Stand-in for the Alipay payment helper (com.alipay.android.msp.demo), which no registry serves.
// No payment can be made here, so every payment is answered as not paid; only a test may set
// paidForTest to answer paid.
package com.alipay.android.msp.demo;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class a_2 {
    /** The result of a payment: a(success, message). */
    public interface c_2 {
        void a(boolean success, String message);
    }

    public static boolean paidForTest = false;

    private final c_2 callback;

    public a_2(Activity activity, c_2 callback) {
        this.callback = callback;
    }

    /** Pays price for the order; the callback hears the result. */
    public void c(String subject, String body, String price, String orderId) {
        if (paidForTest)
            callback.a(true, null);
        else
            callback.a(false, "支付宝支付不可用，未支付");
    }

    /** A new trade number: the time to the second and five random digits. */
    public static String e() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%05d", new Random().nextInt(100000));
    }
}
