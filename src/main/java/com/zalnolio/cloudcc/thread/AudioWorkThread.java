package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.audio.AudioEventCallback;

/**
 * <p>
 * 文件描述：音频工作线程
 * <p>
 * Hands its worker one step after another until a stop is asked. While paused, or without a
 * worker, it waits; an interrupt wakes it to look again.
 */
public abstract class AudioWorkThread extends Thread {

	private volatile AudioEventCallback worker;

	private volatile boolean paused = false;

	private volatile boolean stopRequested = false;

	protected abstract void work(AudioEventCallback worker) throws InterruptedException;

	public void setAudioWorker(AudioEventCallback worker) {
		this.worker = worker;
	}

	public void pause() {
		paused = true;
	}

	public void resumeWork() {
		paused = false;
		interrupt();
	}

	public boolean isPaused() {
		return paused;
	}

	public void requestStop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			try {
				AudioEventCallback w = worker;
				if (paused || w == null) {
					Thread.sleep(100);
				} else {
					work(w);
				}
			} catch (InterruptedException e) {
				// woken to look at the pause and stop flags again
			}
		}
	}
}
