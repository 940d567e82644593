/*
 * Downloads files over HTTP on background threads, saving each one to a temp file and then either
 * unzipping it into the destination or renaming it onto the destination path. Two static lists
 * hold task records. downloadFile registers its running download in queuedTasks, while
 * startDownload parks a request in activeTasks when exactly one task is queued. Each download that
 * finishes or fails removes its records and starts the head of activeTasks. Progress, success and
 * failure travel as Message codes 0, 2 and 1 to a static Handler, which calls every registered
 * listener on that handler's thread.
 */
package com.valmedor.threadmission;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 一个简便的下载管理器，并且包含实现简单的ZIP解压功能
 * 
 */
public class DownloadManager2 {

	private static final int DEFAULT_FLAG = 1;
	/**
	 * Chunk size for copyStream; each chunk read posts one progress message.
	 */
	private static final int BUFFER_SIZE = 1024;

	private static ArrayList<DownloadTask> queuedTasks = new ArrayList<DownloadTask>();
	private static ArrayList<DownloadTask> activeTasks = new ArrayList<DownloadTask>();

	/**
	 * Mutable record shared by the download thread, which adds to downloaded, and by listeners,
	 * which receive this same object in progress messages; total is the Content-Length value (-1
	 * when the server sends none), or 0 for a deferred request.
	 */
	public static class DownloadTask {
		public String url;
		public long downloaded;
		public long total;
		/**
		 * Rewritten by findTask on each lookup: false when the task is found in queuedTasks, true
		 * when it is found in activeTasks.
		 */
		public boolean waiting;
		public File destination;
		public File tempDir;

		public boolean zip;
	}

	private static Set<DownloadListener> listeners = new HashSet<DownloadListener>();

	public static interface DownloadListener {

		public void onProgress(DownloadTask task);

		public void onDownloadSuccess(String url);

		public void onDownloadFailed(String url);

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * listener callbacks run there rather than on download threads.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				notifyProgress((DownloadTask) msg.obj);
			} else if (msg.what == 1) {
				for (DownloadListener l : listeners) {
					l.onDownloadFailed((String) msg.obj);
				}
			} else if (msg.what == 2) {
				for (DownloadListener l : listeners) {
					l.onDownloadSuccess((String) msg.obj);
				}
			}

		}

	};

	/**
	 * With isStart the record goes into activeTasks to wait for startNextTask, and a progress
	 * message is posted at once; otherwise it goes into queuedTasks as the record of a download
	 * already under way. Null or empty URLs are dropped.
	 */
	private static synchronized void addTask(String fileUrl, File destDir, File tempDir,
			long octotal, boolean isStart, boolean isZip) {
		if (fileUrl == null || fileUrl.equals("")) {
			return;
		}
		DownloadTask task = new DownloadTask();
		task.url = fileUrl;
		task.downloaded = 0;
		task.total = octotal;
		task.destination = destDir;
		task.tempDir = tempDir;
		task.waiting = true;
		task.zip = isZip;

		if (isStart) {
			activeTasks.add(task);

			Message msg = handler.obtainMessage();
			msg.obj = task;
			msg.what = 0;
			handler.sendMessage(msg);
		} else {
			queuedTasks.add(task);
		}

	}

	public static void addListener(DownloadListener listener) {
		listeners.add(listener);
	}

	/**
	 * Runs the oldest deferred request on a new thread; downloadFile calls this after each success
	 * or failure, so deferred requests start one at a time as earlier downloads end.
	 */
	private static synchronized void startNextTask() {
		if (activeTasks.size() > 0) {
			final DownloadTask next = activeTasks.remove(0);
			Thread thread = new Thread() {

				@Override
				public void run() {
					super.run();
					downloadFile(next.url, next.destination, next.tempDir, next.zip);
				}

			};
			thread.start();
		}
	}

	public static void copyStream(String fileUrl, InputStream input,
			OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		copyStreamWithBuffer(fileUrl, input, output, buffer, buffer.length);
	}

	public static void copyStreamWithBuffer(String fileUrl, InputStream input,
			OutputStream output, byte[] buffer, int size) throws IOException {
		int bytesRead;
		try {
			while ((bytesRead = input.read(buffer, 0, size)) != -1) {
				output.write(buffer, 0, bytesRead);
				// The task is looked up by URL on every chunk, and findTask searches queuedTasks
				// first, so the record added by downloadFile receives the byte count; a URL with
				// no record is still copied, only without progress messages.
				DownloadTask task = findTask(fileUrl);
				if (task != null) {
					task.downloaded += bytesRead;
					// The same task object is posted each time, so a listener reads downloaded as
					// it is when the message is handled, which may already include later chunks.
					Message msg = handler.obtainMessage();
					msg.obj = task;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
			output.flush();

		} catch (IOException e) {
			throw e;
		}
	}

	public static void downloadFile(final String fileUrl, final File destDir,
			final File tempDir, boolean isZip) {
		File tempFile = null;
		InputStream inputStream = null;
		boolean inputOpen = false;
		OutputStream output = null;
		boolean outputOpen = false;
		try {

			tempFile = File.createTempFile(
					"download" + System.currentTimeMillis(),
					".tmp", tempDir);
			HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl)
					.openConnection();
			long octotal = connection.getContentLength();
			inputStream = connection.getInputStream();
			inputOpen = true;
			output = new BufferedOutputStream(new FileOutputStream(tempFile));
			outputOpen = true;
			Message msg = null;
			// The record is registered only after the connection opens, so a failure before this
			// point leaves nothing for removeTask to find.
			addTask(fileUrl, destDir, tempDir, octotal, false, isZip);
			copyStream(fileUrl, inputStream, output);
			if (isZip) {
				ZipExtractor ex = new ZipExtractor(tempFile.getAbsolutePath(),
						destDir.getAbsolutePath());
				ex.extract();
				tempFile.delete();
			} else {
				// renameTo moves the temp file onto destDir itself, so for a non-zip download
				// destDir names the target file, not a folder.
				if (!tempFile.renameTo(destDir)) {
					throw new IOException("Could not move downloaded file to " + destDir);
				}
			}
			msg = handler.obtainMessage();
			msg.what = 2;
			msg.obj = fileUrl;
			handler.sendMessage(msg);
			removeTask(fileUrl);
			startNextTask();
		} catch (Exception e) {
			e.printStackTrace();
			removeTask(fileUrl);
			startNextTask();
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = fileUrl;
			handler.sendMessage(msg);
		} catch (Throwable t) {
			// Errors go through the same cleanup before being rethrown, so the next deferred
			// request still starts.
			removeTask(fileUrl);
			startNextTask();
			throw t;
		} finally {
			// After a rename or a zip extraction the temp path is already gone, so this delete
			// only clears leftovers from a failed download.
			if (tempFile != null) {
				try {
					tempFile.delete();
				} catch (Exception e) {
				}
			}
			if (inputOpen) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (outputOpen) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void startDownload(final String fileUrl, final File destDir,
			final File tempDir, final boolean isZip) {
		// With exactly one queued record the request is deferred to activeTasks and started later
		// by startNextTask; with none or several it starts at once. For example, the first call
		// sees 0 and starts; a second call made while the first runs sees 1 and waits until the
		// first ends.
		if (queuedTasks.size() == 1) {
			addTask(fileUrl, destDir, tempDir, 0, true, isZip);
		} else {
			Thread thread = new Thread() {

				@Override
				public void run() {
					super.run();
					downloadFile(fileUrl, destDir, tempDir, isZip);
				}

			};
			thread.start();
		}
	}

	public static synchronized DownloadTask findTask(String fileUrl) {
		if (fileUrl == null || fileUrl.equals("")) {
			return null;
		}
		for (DownloadTask task : queuedTasks) {
			if (task.url.equals(fileUrl)) {
				task.waiting = false;
				return task;
			}
		}
		for (DownloadTask task : activeTasks) {
			if (task.url.equals(fileUrl)) {
				task.waiting = true;
				return task;
			}
		}
		return null;

	}

	private static synchronized void removeTask(String fileUrl) {
		// Removes at most the first matching record from each list; the break right after remove
		// stops the loop before the iterator's next step, which would throw
		// ConcurrentModificationException on the modified list.
		for (DownloadTask task : queuedTasks) {
			if (task.url.equals(fileUrl)) {
				queuedTasks.remove(task);
				break;
			}
		}
		for (DownloadTask task : activeTasks) {
			if (task.url.equals(fileUrl)) {
				activeTasks.remove(task);
				break;
			}
		}
	}

	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	private static void notifyProgress(DownloadTask task) {
		for (DownloadListener l : listeners) {
			l.onProgress(task);
		}
	}
}
