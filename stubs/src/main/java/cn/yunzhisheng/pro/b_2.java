// Stand-in for the speech recognizer's listener (cn.yunzhisheng.pro, which no registry serves).
package cn.yunzhisheng.pro;

import java.util.List;

public interface b_2 {
    /** Recognised text; isLast marks the final piece. */
    void b(String text, boolean isLast);

    /** An error while recognising. */
    void c(l0.b_2 error);

    /** The speaker stopped talking. */
    void d();

    /** The input volume, 0 to 100. */
    void e(int volume);

    /** Recording has started. */
    void f();

    /** The recorded audio. */
    void g(List<byte[]> data);

    /** Recognition has ended; error is null on success. */
    void h(l0.b_2 error);
}
