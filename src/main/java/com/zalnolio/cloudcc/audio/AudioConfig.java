/*
 * Holds an integer mode, starting at 2, with a synchronized setter.
 */
package com.zalnolio.cloudcc.audio;

public class AudioConfig {
    private int mode;

    public AudioConfig() {
        mode = 2;
    }

    public int getMode() {
        return mode;
    }

    public synchronized void setMode(int mode) {
    	this.mode = mode;
    }
}
