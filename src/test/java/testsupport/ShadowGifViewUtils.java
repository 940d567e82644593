package testsupport;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GIF library's native decoder is built for Android only, so on the host a GifImageView shows its
 * resource as a plain ImageView does (the library's own fallback for a resource that is no GIF).
 * Use with @Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif").
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {
	@Implementation
	protected static boolean setResource(ImageView view, boolean source, int resId) {
		return false;
	}
}
