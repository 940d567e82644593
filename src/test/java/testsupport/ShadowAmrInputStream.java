package testsupport;

import com.bambuser.broadcaster.AmrEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The platform's AMR-NB encoding stream needs the device's AMR codec, which the host has not: here
 * it frames the PCM it reads as the app's AMR coder stand-in does (one frame for each 20 ms).
 * Use with @Config(shadows = ShadowAmrInputStream.class).
 */
@Implements(className = "android.media.AmrInputStream")
public class ShadowAmrInputStream {
	private static final int FRAME_PCM_BYTES = 320;
	private InputStream pcm;

	@Implementation
	protected void __constructor__(InputStream in) {
		pcm = in;
	}

	@Implementation
	protected int read(byte[] b, int offset, int length) throws IOException {
		byte[] frame = pcm.readNBytes(FRAME_PCM_BYTES);
		return frame.length == 0 ? -1 : new AmrEncoder().encodeInJavaCode(frame, 0, frame.length, b, offset);
	}

	@Implementation
	protected void close() throws IOException {
		pcm.close();
	}
}
