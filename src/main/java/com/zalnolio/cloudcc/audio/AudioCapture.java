/*
 * Records 16-bit PCM from the microphone at 8000 Hz and turns each full read into encoded bytes
 * through the native codec. The constructor builds the recorder and all buffers. startRecording
 * must run before readEncoded returns anything, and stopRecording halts capture. release frees the
 * recorder, and isRecorderReady builds a new one on the next start. readEncoded and release are
 * synchronized on the instance, so a release cannot run in the middle of a read.
 */
package com.zalnolio.cloudcc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.zalnolio.cloudcc.Logger2;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
@SuppressLint("NewApi")
public class AudioCapture {
    private Logger2 logger = Logger2.getInstance();

    /**
     * 320 bytes of 16-bit PCM is 160 samples, which is 20 ms at 8000 Hz.
     */
    private int frameSize;
    /**
     * Encoded bytes reserved per frame; eight frames give the 256-byte encodedBuffer.
     */
    private int packetSize;

    private int minBufferSize;
    private int readSize;

    private AudioRecord recorder;
    private NativeAudioProxy codec;

    private byte[] rawBuffer;
    private byte[] encodedBuffer;

    public AudioCapture() {
        frameSize = 320;
        packetSize = 32;
        initRecorder();
    }

    private void initRecorder() {

        // getMinBufferSize can return a negative error code; any value below 2560, including such
        // a code, is raised to 2560 by the check below.
        minBufferSize = AudioRecord.getMinBufferSize(
                8000,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT);

        logger.error("mRecordMinBufferSize is " + minBufferSize);

        // 缓冲区至少为 320*8
        if (minBufferSize < frameSize * 8)
            minBufferSize = frameSize * 8;
        else {
            logger.error("mRecordMinBufferSize is error " + minBufferSize);
        }
        // Each read asks for 8 frames, 320 * 8 = 2560 bytes (160 ms), and the recorder buffer is
        // at least that large.
        readSize = frameSize * 8;
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        rawBuffer = new byte[readSize];
        encodedBuffer = new byte[packetSize * 8];
        codec = new NativeAudioProxy();
    }

    /**
     * 录制器是否可进行操作
     *
     * @return true 录制器是否可进行操作
     */
    private boolean isRecorderReady() {
        // If the new AudioRecord fails to initialize, for example without microphone access, the
        // state check returns false and startRecording does nothing.
        if (recorder == null) {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        }
        // Recreates the recorder if release() cleared it.
        return AudioRecord.STATE_INITIALIZED == recorder.getState();
    }

    /**
     * 录音器是否处于录音状态
     *
     * @return true-录音器处于录音状态
     */
    public boolean isRecording() {
        if (recorder == null) {
            return false;
        } else {
            return AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState();
        }
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        // The guard keeps startRecording from running on an uninitialized recorder or on one that
        // is already recording.
        if (isRecorderReady() && !isRecording()) {
            recorder.startRecording();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (isRecording()) {
            if (recorder != null) {
                recorder.stop();
            }
        }
    }

    public synchronized void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * 录音，编码，返回最终结果
     *
     * @return
     */
    public synchronized byte[] readEncoded() {

        // Callers get null whenever no packet is ready, so every caller must handle null.
        if (!isRecording()) {
            return null;
        }

        byte[] result = null;
        boolean filled = false;

        // 读到缓冲区满为止
        while (isRecording()) {
            // A negative count is an AudioRecord error code and ends the call. A short read is
            // discarded and retried after 30 ms, so only a full 2560-byte read reaches the
            // encoder.
            int recordReadCount = recorder.read(rawBuffer, 0, readSize);
            if (recordReadCount < 0) {
                return null;
            }

            if (recordReadCount == readSize) {
                filled = true;
                break;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }

        // The loop can also end because recording stopped before a full read, and in that case
        // nothing is encoded.
        if (!filled) {
            return null;
        }

        // 进行编码
        int encodeLen = codec.encodeAudioNb(rawBuffer, readSize,
                encodedBuffer, encodedBuffer.length);

        // encodeLen is taken as the number of bytes the codec wrote, and a result below 1 counts
        // as failure. Copying exactly encodeLen bytes into a new array lets encodedBuffer be
        // reused on the next call.
        if (encodeLen < 1) {
            return null;
        }
        result = new byte[encodeLen];
        System.arraycopy(encodedBuffer, 0, result, 0, result.length);

        return result;
    }

}
