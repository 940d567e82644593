/*
 * Wraps the native audio codec in the audiocodec_jni library. Each public method writes a log line
 * and then forwards its arguments unchanged to a static native method. The static block loads the
 * library when the class is first initialized. A load failure is only logged, so later native
 * calls throw UnsatisfiedLinkError. AudioCapture and AudioPlayer use only the narrowband pair, and
 * AudioCapture takes encodeAudioNb's return value as the number of bytes written.
 */
package com.zalnolio.cloudcc.audio;

import android.util.Log;

/**
 * 音频NDK接口
 */
public class NativeAudioProxy {

    public NativeAudioProxy() {
    }

    private static native int native_startAudio();
    private static native int native_stopAudio();

    public int startAudio_codec()
    {
        Log.e("lib_jni", "morgan -- call startAudio_codec");
        return native_startAudio();
    }

    public int stopAudio_codec()
    {
            Log.e("lib_jni", "morgan -- call stopAudio_codec");
        return  native_stopAudio();

    }

    /**
     * Argument order: encoded input, its length, output PCM buffer, then that buffer's capacity.
     */
    private static native int native_AudioDec(byte[] src, int srcLen, byte[] pcmBuf, int bufLen);
    public int  decodeAudio(byte[] src, int srcLen, byte[] pcmBuf, int bufLen)
    {
        Log.e("lib_jni", "morgan -- call native_AudioDec");
        return NativeAudioProxy.native_AudioDec(src, srcLen,pcmBuf,bufLen);
    }

    /**
     * Argument order is reversed from decode: PCM input, its length, output encoded buffer, then
     * that buffer's capacity.
     */
    private static native int native_AudioEnc(byte[] pcmBuf, int bufLen,  byte[] src, int srcLen);
    public int  encodeAudio(byte[] pcmBuf, int bufLen,  byte[] src, int srcLen)
    {
        Log.e("lib_jni", "morgan -- call native_AudioEnc");
        return NativeAudioProxy.native_AudioEnc(pcmBuf,bufLen,src,srcLen);
    }


    /**
     * AudioPlayer passes a 32-byte packet and a 320-byte PCM buffer here.
     */
    private static native int native_AudioDec_NB(byte[] src, int srcLen, byte[] pcmBuf, int bufLen);
    public int  decodeAudioNb(byte[] src, int srcLen, byte[] pcmBuf, int bufLen)
    {
        Log.e("lib_jni", "morgan -- call native_Audiodec_NB");
        return NativeAudioProxy.native_AudioDec_NB(src, srcLen,pcmBuf,bufLen);
    }

    /**
     * AudioCapture passes 2560 bytes of PCM and a 256-byte output buffer here.
     */
    private static native int native_AudioEnc_NB(byte[] pcmBuf, int bufLen,  byte[] src, int srcLen);
    public int  encodeAudioNb(byte[] pcmBuf, int bufLen,  byte[] src, int srcLen)
    {
        Log.e("lib_jni", "morgan -- call native_AudioEnc_NB");
        return NativeAudioProxy.native_AudioEnc_NB(pcmBuf,bufLen,src,srcLen);
    }
    /**
     * Both errors are caught so that class loading itself does not fail.
     */
    static
    {
        try
        {
            System.loadLibrary("audiocodec_jni");

        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("lib _jni", "WARNING: Lib audiocodec_jni could not be loaded!!");
        }
        catch (SecurityException e)
        {
            Log.e("lib _jni", "WARNING: Lib audiocodec_jni is not allowed to load!");
        }

    }
}
