package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.audio.AudioEventCallback;

/**
 * <p>
 * 文件描述：音频采集发送线程
 * <p>
 * Each step reads one recorded packet, which waits for the microphone.
 */
public class AudioSendThread extends AudioWorkThread {

	public AudioSendThread() {
		setName("audio_send_thread");
	}

	@Override
	protected void work(AudioEventCallback worker) {
		worker.onCaptureReady();
	}
}
