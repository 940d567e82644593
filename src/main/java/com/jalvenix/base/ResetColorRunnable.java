/*
 * Posted through View.postDelayed by OnFinishClickListener, it passes the tapped job to
 * adapter.handleFinish on the UI thread.
 */
package com.jalvenix.base;

class ResetColorRunnable implements Runnable {
    final OnFinishClickListener owner;

    ResetColorRunnable(OnFinishClickListener listener) {
        owner = listener;
    }

    @Override
    public void run() {
        owner.adapter.handleFinish(owner.content);
    }
}
