/*
 * Worker thread that takes jobs one at a time from the head of its own queue and runs prepare and
 * then execute on each. A flag-based lock, set by spinning under lockGuard, guards taking a job,
 * counting jobs and moving a job to another worker, while addJob only waits for the flag to clear.
 * When idle, the thread calls the ImageLoader's rebalance and sleeps 100 ms; once running is
 * cleared, it exits as soon as the queue is empty.
 */
package com.valmedor.threadmission;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**管理并运行指派给它的任务
 * 
 *
 */
public class JobWorker extends Thread {

	private List<Job> jobs = Collections
			.synchronizedList(new LinkedList<Job>());

	private Object runLock = new Object();

	private volatile boolean running = true;

	private Job currentJob = null;
	/**
	 * Volatile so that spinning threads see unlock clear it; lockGuard only serialises threads
	 * competing to set it.
	 */
	private volatile boolean locked = false;
	private final Object lockGuard = new Object();


	
	public static final int STATE_BUSY = 1;
	public static final int STATE_IDLE = 2;
	private int state = 0;
	private ImageLoader callback = null;
	
	public JobWorker(int queuelimit,ImageLoader callback) {
		this.state = JobWorker.STATE_IDLE;
		this.callback = callback;
	}
	/**
	 * 运行任务
	 */
	private void runJob(Job job) {
		if (job == null)
			return;

		job.prepare();
			job.execute();

	}

	/**
	 * 从任务队列中移除并返回当前的任务
	 */
	private Job takeJob() {
		if (this.jobs.isEmpty())
			return null;
		else{
			this.currentJob = this.jobs.get(0);
			this.jobs.remove(this.currentJob);
			return this.currentJob;
		}
	}


	private void lock() {
		synchronized (lockGuard) {
			this.waitUntilUnlocked();
			this.locked = true;
		}
	}

	private void unlock() {
		this.locked = false;
	}

	private void waitUntilUnlocked() {
		while (this.locked) {
			try {
				sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void addJob(Job job) {
		this.waitUntilUnlocked();
		this.jobs.add(job);
	}

	public int getJobCount() {
		this.lock();
		int ret = this.jobs.size();
		this.unlock();
		return ret;
	}

	public int getWorkState() {
		return state;
	}


	/**
	 * An empty queue clears running so run() returns after its current pass; otherwise this also
	 * clears running and waits for the thread to drain the queue and end.
	 */
	public void finish() {
		if (this.jobs.isEmpty())
			this.running = false;
		else
			try {
				this.running = false;
				this.join();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 从自身转移任务到其他实例中
	 */
	public void transferJob(JobWorker other){
		this.lock();
		other.addJob(this.takeJob());
		this.unlock();
	}
	@Override
	public void run() {
		Job job;
		while (true) {
			synchronized (runLock) {
				this.state = JobWorker.STATE_IDLE;
				this.lock();
				job = this.takeJob();
				this.unlock();
				// An empty take asks the callback to rebalance and, after 100 ms, loops again
				// while running; once running is false it falls through to the exit check.
				if (job == null) {
					try {
						callback.rebalance(this);
						sleep(100);
						// 空闲且仍在运行时进入下一轮
						if (this.running)
							continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					this.state = JobWorker.STATE_BUSY;
					this.runJob(job);
				}
			}
			// Checked outside runLock; a job added after finish clears running still keeps the
			// thread alive until the queue drains.
			if(!this.running && this.jobs.isEmpty())
				return;
		}
	}

}
