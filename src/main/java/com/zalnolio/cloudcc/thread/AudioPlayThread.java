package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.audio.AudioEventCallback;

/**
 * <p>
 * 文件描述：音频播放线程
 * <p>
 * Each step plays one queued packet, 20 ms of sound, then waits that long.
 */
public class AudioPlayThread extends AudioWorkThread {

	public AudioPlayThread() {
		setName("audio_play_thread");
	}

	@Override
	protected void work(AudioEventCallback worker) throws InterruptedException {
		worker.onPlayReady();
		Thread.sleep(20);
	}
}
