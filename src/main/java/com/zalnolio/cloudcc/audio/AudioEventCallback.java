/*
 * Two hooks, one for pulling captured audio and one for playing queued audio.
 */
package com.zalnolio.cloudcc.audio;

public interface AudioEventCallback {
	public void onCaptureReady();

	public void onPlayReady();
}
