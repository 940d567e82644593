package testsupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The remote-support audio codec (native library audiocodec_jni) is built for Android devices
 * only, so on the host it codes nothing: a captured frame gives no packet and a received one no
 * sound, as a failed coder call does. Use with @Config(shadows = ShadowNativeAudioProxy.class).
 */
@Implements(className = "com.zalnolio.cloudcc.audio.NativeAudioProxy", isInAndroidSdk = false)
public class ShadowNativeAudioProxy {
	@Implementation
	protected static int native_AudioEnc_NB(byte[] pcmBuf, int bufLen, byte[] src, int srcLen) {
		return 0;
	}

	@Implementation
	protected static int native_AudioDec_NB(byte[] src, int srcLen, byte[] pcmBuf, int bufLen) {
		return 0;
	}
}
