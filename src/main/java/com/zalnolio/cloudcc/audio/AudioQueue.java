/*
 * A thread-safe FIFO of 32-byte encoded packets waiting for playback. It is capped at 16 packets
 * by dropping the oldest.
 */
package com.zalnolio.cloudcc.audio;

import com.zalnolio.cloudcc.Logger2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioQueue {

    private Logger2 logger = Logger2.getInstance();
    private List<byte[]> queue;

    public AudioQueue() {
        queue = Collections.synchronizedList(new LinkedList<byte[]>());
    }

    /**
     * 从头获取一个数据
     *
     * @return
     */
    public byte[] poll() {
        // An empty queue yields null rather than throwing.
        if (!queue.isEmpty()) {
            return queue.remove(0);
        }
        return null;
    }

    public void clear() {
        queue.clear();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * 从尾部插入一个Encoded数据
     *
     * @param data
     */
    public void enqueue(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        // Only whole 32-byte packets are queued. For example, 100 bytes gives count 3, so 96 bytes
        // are queued and the last 4 are dropped, and input under 32 bytes queues nothing.
        int count = data.length / 32;
        for (int i = 0; i < count; ++i) {
            byte[] temp = new byte[32];
            System.arraycopy(data, i * 32, temp, 0, 32);
            // Removing the head before each add keeps the list at 16 packets, about 320 ms of
            // audio.
            if (queue.size() >= 16) // 如果待处理AUDIO队列达到16个包的长度，丢弃最早的包
                {
                logger.debug("skip received it!!!!");
                try {
                    queue.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("mTrackQueue removeFirst Error");
                }
            }
            queue.add(temp);
        }
    }
}
