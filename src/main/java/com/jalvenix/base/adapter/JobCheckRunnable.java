/*
 * Runs after the delay that JobCheckClickListener posts and passes that listener's job to its
 * adapter's handleJobDone.
 */
package com.jalvenix.base.adapter;

class JobCheckRunnable implements Runnable {
    final JobCheckClickListener clickListener;

    JobCheckRunnable(JobCheckClickListener jobCheckClickListener) {
        this.clickListener = jobCheckClickListener;
    }

    @Override
    public void run() {
        this.clickListener.adapter.handleJobDone(this.clickListener.job);
    }
}
