/*
 * Base class for one-shot network requests. A subclass supplies buildContent, which runs on a
 * shared pool, and the result reaches the TaskListener afterwards. Each executeTask wraps the run
 * in a new AsyncRunner: onPreExecute sets loading and calls onStart, doInBackground stores
 * buildContent's result, and onPostExecute clears loading and passes that result to onResult. Set
 * the listener before executeTask, because onStart fires as execution begins.
 */
package com.jalvenix.task;

import android.os.AsyncTask;

import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class NetTask {
	/**
	 * Shared by every task, so at most seven buildContent calls run at once across all tasks.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(7);
	protected UserProfile user = null;
	private TaskListener listener = null;
	private AsyncRunner asyncTask = null;
	private BaseContent result = null;
	private boolean loading = false;
	
	public NetTask() {
		// The current user is captured when the task is built, not when it runs.
		user = SessionManager.getCurrentUser();
	}

	/**
	 * A cancelled AsyncTask skips onPostExecute, so onResult is not called after cancelTask.
	 */
	public void cancelTask() {
		this.loading = false;
		if (asyncTask != null)
			asyncTask.cancel(true);
	}

	public void executeTask() {

		// Each call creates a new runner and replaces the stored one, so cancelTask and waitFor
		// act only on the latest run.
		asyncTask = new AsyncRunner();
		asyncTask.executeOnExecutor(executor);
	}

	public TaskListener getListener() {
		return listener;
	}

	public boolean isLoading() {
		return this.loading;
	}

	protected abstract BaseContent buildContent();

	public class AsyncRunner extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			result = buildContent();
			return null;
		}

		@Override
		protected void onPostExecute(Void Void) {
			loading = false;
			super.onPostExecute(Void);
			if (listener != null) {
				listener.onResult(result);
			}
		}

		@Override
		protected void onPreExecute() {
			loading = true;
			super.onPreExecute();
			if (listener != null) {
				listener.onStart();
			}
		}
	}

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Blocks the caller until the latest run finishes, or for at most millis when that is
	 * positive. Interruption, failure, timeout and cancellation are printed and swallowed, and it
	 * returns at once before executeTask.
	 */
	public void waitFor(long millis) {
		AsyncRunner runner = this.asyncTask;
		if (runner == null)
			return;
		try {
			if (millis > 0)
				runner.get(millis, TimeUnit.MILLISECONDS);
			else
				runner.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (CancellationException e) {
			e.printStackTrace();
		}
	}
}
