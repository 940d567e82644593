// Stand-in for the speech recognizer (cn.yunzhisheng.pro, which no registry serves). There is no
// recognition engine here: start reports that recording began, and stop hands on an empty
// recording (when asked for) and an empty final text, then the end.
package cn.yunzhisheng.pro;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a_2 {
    private b_2 listener;
    private boolean recording = false;
    private boolean recordingData = false;

    public a_2(Context context, String appKey) {
    }

    /** Chooses the recognition engine, such as "general". */
    public void n(String engine) {
    }

    /** The recording sample rate in Hz. */
    public void p(int sampleRate) {
    }

    public void t(b_2 listener) {
        this.listener = listener;
    }

    /** Whether the recorded audio is handed on through g. */
    public void u(boolean recordingData) {
        this.recordingData = recordingData;
    }

    /** Phrases that the engine should favour, by kind. */
    public void v(Map<Integer, List<String>> phrases) {
    }

    /** Starts recording and recognition. */
    public void r() {
        recording = true;
        listener.f();
    }

    /** Stops recording; the results follow. */
    public void s() {
        if (!recording)
            return;
        recording = false;
        if (recordingData)
            listener.g(new ArrayList<byte[]>());
        listener.b("", true);
        listener.h(null);
    }
}
