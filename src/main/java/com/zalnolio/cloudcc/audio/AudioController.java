/*
 * Coordinates two-way audio as a process-wide singleton. init creates the capture, player, queue
 * and config. start launches a send thread and a play thread, and both get the same callback.
 * onCaptureReady hands each encoded capture to the listener, and queueAudioData feeds received
 * data to the queue that onPlayReady drains into the player. The mode field selects the direction:
 * 0 captures with playback paused, 1 plays with capture paused, and 2 runs both. getMode and
 * setMode use the separate AudioConfig value instead.
 */
package com.zalnolio.cloudcc.audio;

import com.zalnolio.cloudcc.Logger2;
import com.zalnolio.cloudcc.thread.AudioPlayThread;
import com.zalnolio.cloudcc.thread.AudioSendThread;

public class AudioController {
    private static AudioController instance = null;
    private Logger2 logger = Logger2.getInstance();

    private int mode;
    private boolean sendEnabled = true;

    private AudioCapture capture;
    private AudioPlayer player;
    private AudioQueue queue;
    private AudioConfig config;

    private AudioDataListener listener;

    /**
     * Both methods return quietly when their parts are missing or inactive, so a thread that calls
     * them after a stop or a release does nothing.
     */
    private AudioEventCallback callback = new AudioEventCallback() {
        @Override
        public void onCaptureReady() {
            if (capture == null || !capture.isRecording()) {
                return;
            }
            byte[] data = capture.readEncoded();
            if (data == null || data.length == 0) {
                return;
            }

            if (listener != null) {
                listener.onAudioData(data);
            }
        }

        @Override
        public void onPlayReady() {
            // A packet is polled even when the player is not playing, so queued audio is used up
            // and dropped while playback is stopped.
            if (queue == null || queue.isEmpty()) {
                return;
            }
            byte[] data = queue.poll();
            if (player != null && player.isPlaying()) {
                player.playData(data);
            }
        }

    };
    private AudioSendThread sendThread;
    private AudioPlayThread playThread;

    private AudioController() {
        mode = 0;
    }

    private void switchAudioMode(int audioMode) {
        logger.debug("switchAudioMode:" + audioMode);
        // Mode 2 resumes only the threads that are currently paused. Values outside 0 to 2 match
        // no case, so nothing changes.
        switch (audioMode) {
            case 0:
                if (sendEnabled) {
                    resumeSendThread();
                }
                pausePlayThread();
                break;
            case 1:
                if (sendEnabled) {
                    pauseSendThread();
                }
                resumePlayThread();
                break;
            case 2:
                // While sendEnabled is false, no mode resumes capture.
                if (sendThread != null && sendThread.isPaused() && sendEnabled) {
                    resumeSendThread();
                }
                if (playThread != null && playThread.isPaused()) {
                    resumePlayThread();
                }
                break;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Any earlier play thread is stopped first. In mode 0 the new thread starts paused; otherwise
     * the queue is cleared and the track starts before the thread runs.
     */
    private void startPlayThread() {
        stopPlayThread();

        playThread = new AudioPlayThread();
        if (mode != 0) {
            resetAndStartPlay();
        } else {
            playThread.pause();
        }

        playThread.setAudioWorker(callback);
        playThread.start();
    }

    private void stopPlayThread() {
        if (playThread != null && playThread.isAlive()) {
            playThread.setAudioWorker(null);
            playThread.requestStop();
            playThread.interrupt();
            playThread = null;
        }
    }

    /**
     * The track is stopped before the thread is paused, so a playData call already in progress
     * finds isPlaying false and writes nothing.
     */
    private void pausePlayThread() {
        if (playThread != null && playThread.isAlive()) {
            stopPlayback();
            playThread.pause();
            playThread.interrupt();
        }
    }

    /**
     * resetAndStartPlay clears the queue, so playback resumes with fresh packets rather than ones
     * queued before the pause.
     */
    private void resumePlayThread() {
        if (playThread != null && playThread.isAlive()) {
            logger.debug("resumeAudioPlayThread:" + System.currentTimeMillis());
            resetAndStartPlay();
            playThread.resumeWork();
        }
    }

    /**
     * Lazy creation under the class lock means concurrent callers all receive the same instance.
     */
    public static AudioController getInstance() {
        synchronized (AudioController.class) {
            if (instance == null) {
                instance = new AudioController();
            }
            return instance;
        }
    }

    private void releaseAll() {
        releasePlayer();
        releaseCapture();
    }

    private void startCapture() {
        if (capture != null) {
            capture.startRecording();
        }
    }

    private void pauseCapture() {
        if (capture != null) {
            capture.stopRecording();
        }
    }

    private void releaseCapture() {
        if (capture != null) {
            capture.release();
            capture = null;
        }
    }

    /**
     * Capture starts unless the mode is 1. In mode 1 the thread starts paused until
     * switchAudioMode or setSendEnabled resumes it.
     */
    private void startSendThread() {
        stopSendThread();

        sendThread = new AudioSendThread();
        if (1 != mode) {
            startCapture();
        } else {
            sendThread.pause();
        }
        sendThread.setAudioWorker(callback);
        sendThread.start();
    }

    private void stopSendThread() {
        if (sendThread != null && sendThread.isAlive()) {
            sendThread.setAudioWorker(null);
            sendThread.requestStop();
            sendThread.interrupt();
            sendThread = null;
        }
    }

    /**
     * Capture stops before the thread pauses, so a readEncoded loop that is running sees
     * isRecording false and returns null.
     */
    private void pauseSendThread() {
        if (sendThread != null && sendThread.isAlive()) {
            logger.debug("pauseAudioSendThread start->" + System.currentTimeMillis());
            pauseCapture();
            logger.debug("pauseAudioSendThread start1->" + System.currentTimeMillis());
            sendThread.pause();
            logger.debug("pauseAudioSendThread start2->"+System.currentTimeMillis());
            sendThread.interrupt();
            logger.debug("pauseAudioSendThread end->"+System.currentTimeMillis());
        }
    }

    private void resumeSendThread() {
        if (sendThread != null && sendThread.isAlive()) {
            startCapture();
            sendThread.resumeWork();
        }
    }

    private void resetAndStartPlay() {
        if (queue != null) {
            queue.clear();
        }
        if (player != null) {
            player.startPlaying();
        }
    }

    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Stops audio and releases the recorder, the player and the queue.
     */
    public void destroy() {
        stop();
        releaseAll();
        if (queue != null) {
            queue.clear();
            queue = null;
        }
    }

    /**
     * Only modes 0 and 2 act on the flag at once. In mode 1 it is just stored, and switchAudioMode
     * reads it on the next mode change.
     */
    public void setSendEnabled(boolean enabled) {
        sendEnabled = enabled;
        if (enabled) {
            if (mode == 0 || mode == 2) {
                resumeSendThread();
            }
        } else {
            if (mode == 0 || mode == 2) {
                pauseSendThread();
            }
        }
    }

    public void start() {
        startSendThread();
        startPlayThread();
    }

    /**
     * mode goes back to 0 and sendEnabled back to true, so the next start begins capturing with
     * playback paused.
     */
    public void stop() {
        mode = 0;
        sendEnabled = true;
        pauseCapture();
        stopPlayback();

        stopSendThread();
        stopPlayThread();
    }

    public void setListener(AudioDataListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public void init() {
        capture = new AudioCapture();
        player = new AudioPlayer();
        queue = new AudioQueue();
        config = new AudioConfig();
    }

    public int getMode() {
        return config.getMode();
    }

    /**
     * 音频播放,encodeData编码后数据
     *
     * @param encodeData
     */
    public void queueAudioData(byte[] encodeData) {
        // The queue splits encodeData into 32-byte packets and keeps at most 16 of them.
        if (queue != null) {
            queue.enqueue(encodeData);
        }
    }

    /**
     * This changes only the AudioConfig value; the mode field and the threads are unaffected.
     */
    public void setMode(int mode) {
        config.setMode(mode);
    }

    public void setAudioMode(int audioMode) {
        // Repeating the current mode does nothing. For example, going from 0 to 1 pauses capture
        // and starts playback with an empty queue.
        if (mode == audioMode) {
            return;
        }
        this.mode = audioMode;
        switchAudioMode(mode);
    }

    public interface AudioDataListener {
        public void onAudioData(byte[] data);
    }

}
