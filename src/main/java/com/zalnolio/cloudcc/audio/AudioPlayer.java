/*
 * Decodes 32-byte encoded packets with the native codec and writes the 320-byte frames of 16-bit
 * mono 8000 Hz PCM to a streaming AudioTrack. startPlaying must run first, because playData writes
 * only while the track is playing. stop and release end playback. release drops the track, and
 * isTrackReady builds a new one when startPlaying is next called.
 */
package com.zalnolio.cloudcc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.zalnolio.cloudcc.Logger2;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
@SuppressLint("NewApi")
public class AudioPlayer {
	private Logger2 logger = Logger2.getInstance();

	private int frameSize;
	private int minBufferSize;
	private AudioTrack track;
	private NativeAudioProxy codec;

	private byte[] decodedBuffer;

	public AudioPlayer() {
		frameSize = 320;
		initTrack();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void initTrack() {
		minBufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);
		// Holds exactly one decoded frame of 320 bytes, 160 samples.
		decodedBuffer = new byte[frameSize];
		codec = new NativeAudioProxy();
	}

	/**
	 * 播放器是否可进行操作
	 * 
	 * @return true 播放器可进行操作
	 */
	private boolean isTrackReady() {
		if (track == null) {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
					AudioTrack.MODE_STREAM);
		}
		// A released track is recreated first.
		return AudioTrack.STATE_INITIALIZED == track.getState();
	}

	private byte[] decode(byte[] src) {
		if (src == null || src.length == 0) {
			return null;
		}
		// Only 32 bytes of src are passed, whatever its length. The whole 320-byte buffer is
		// cloned, so the result is always 320 bytes, and the next decode cannot overwrite it.
		codec.decodeAudioNb(src, 32, decodedBuffer, this.frameSize);
		byte[] result = decodedBuffer.clone();
		return result;
	}

	public boolean isPlaying() {
		if (track == null) {
			return false;
		} else {
			return AudioTrack.PLAYSTATE_PLAYING == track.getPlayState();
		}
	}

	/**
	 * Synchronized, so frames from concurrent callers are decoded and written one at a time.
	 */
	public synchronized void playData(byte[] encodedBuffer) {
		logger.debug("playEncodeAudioData");
		if (isPlaying()) {
			logger.debug("playEncodeAudioData is playing");
			byte[] decodedData = decode(encodedBuffer);
			if (decodedData == null || decodedData.length == 0) {
				return;
			}
			track.write(decodedData, 0, decodedData.length);
			track.flush();
		}
	}

	public void startPlaying() {
		// A track that failed to initialize is never started, so later playData calls write
		// nothing.
		if (isTrackReady() && !isPlaying()) {
			track.play();
		}
	}

	public void release() {
		if (track != null) {
			track.release();
			track = null;
		}
	}

	public void stop() {
		if (track != null) {
			track.stop();
		}
	}
}
