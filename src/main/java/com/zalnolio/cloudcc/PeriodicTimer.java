/*
 * Runs a TickListener callback after an initial delay and then every period milliseconds on a
 * java.util.Timer background thread. start replaces any running schedule and stop cancels it. The
 * listener can be swapped at any time because each tick reads the field afresh.
 */
package com.zalnolio.cloudcc;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimer {
    private TickListener listener;
    private Timer timer;
    private TimerTask timerTask;
    private long period = 0;
    private long delay = 0;

    public interface TickListener {
        public void onTick();
    }
    
    /**
     * onTick runs on the Timer's own thread, not on the thread that called start, and a null
     * listener turns a tick into a no-op.
     */
    private class TickTask extends TimerTask{
        @Override
        public void run() {
            if(listener != null) {
                listener.onTick();
            }
        }   
    }
  
    public PeriodicTimer(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }
    
    public void setListener(TickListener listener){
        if(this.listener != listener){
            this.listener = listener;
        }
    }
    
    public void stop() {
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;         
        }
    }
    
    /**
     * Calling stop first means repeated starts never leave an old Timer thread running. A
     * cancelled Timer cannot be rescheduled, so each start builds a new Timer and task.
     */
    public void start(){
        stop();
        timer = new Timer();
        timerTask = new TickTask(); 
        timer.schedule(timerTask, delay, period);
    }
}
