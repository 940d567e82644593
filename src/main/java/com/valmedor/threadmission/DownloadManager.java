/*
 * Queues HTTP downloads into files and runs them one at a time, each on its own DownloadTask
 * thread. enqueue adds a task to allTasks and starts it only when runningTasks is empty. The
 * thread reports start, progress, finish and error as messages to messageHandler. On finish or
 * error, messageHandler removes the task and starts the first task in allTasks that is not
 * running. Both lists are static, so every caller shares one queue, and a task resumes from bytes
 * already in its file by sending a Range request.
 */
package com.valmedor.threadmission;

import android.os.Handler;
import android.os.Message;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.service.GroupDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DownloadManager {
	/**
	 * Used by enqueue when saveDir is null or empty; filePath joins the directory and file name
	 * with no separator, so the directory must end with one.
	 */
	public static String defaultSavePath = GlobalDefine.fileDir;

    /**
     * 下载的任务信息和状态的回调
     */
    public interface TaskListener {
        void onStart(String url, Object tag);
        void onProgress(String url, int progress, Object tag);

        void onFinish(String url, String filePath, Object tag);
        void onError(String url, Object tag);
    }

    public final static int STATE_STARTED = 1; // 开始
    public final static int STATE_PENDING = 0; // 等待中

    public final static int STATE_DOWNLOADING = 1; // 下载中
    public final static int STATE_FINISHED = 2; // 完成
    public final static int STATE_FAILED = 3; // 失败

    public final static int MSG_START = 0;
    public final static int MSG_PROGRESS = 1;
    public final static int MSG_FINISH = 2;
    public final static int MSG_ERROR = 3;

    /**
     * Listeners registered through addListener, notified of every task's events; as a set, adding
     * the same listener twice still delivers each event once.
     */
    private static Set<TaskListener> listeners = new HashSet<TaskListener>();
    /**
     * Every queued task in insertion order, running or not, until removeTask or cancelAll drops
     * it; runningTasks only ever receives a task while it is empty, so it holds at most one.
     */
    public static List<DownloadTask> allTasks = Collections
            .synchronizedList(new LinkedList<DownloadTask>());
    public static List<DownloadTask> runningTasks = Collections
            .synchronizedList(new LinkedList<DownloadTask>());

    /**
     * Task threads post their events here. A finished or failed task is removed, and the next
     * pending one started, once, whether or not a listener is registered; then every registered
     * listener is told about the event.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The message carries the sending task itself, so the handler reads its live fields
            // such as url, tag, byte counts and filePath.
            DownloadTask task = (DownloadTask) msg.obj;

            if (msg.what == MSG_FINISH) {
            	String tag = null;
            	// Only a String tag is used as a document id: the file is renamed to the path
            	// formatLocalFilePath gives for the url, and filePath is updated before the
            	// listener loop, so onFinish reports the renamed path.
            	if (task.tag != null && task.tag instanceof String){
            		tag = (String)task.tag;
            		VisitFileGroupListContent fileContent =  GroupDataService.getInstance().getVisitFileGroupList();
            		if (fileContent != null) {
            			VisitFileGroupListContent.FileTypeContent myfileContent = fileContent.getDocmentWithId(tag);
            			if (myfileContent!=null) {
            				String destName = myfileContent.formatLocalFilePath(task.url);
            				GroupsHelper.renameFile(task.filePath, destName);
            				task.filePath = destName;
            				// When exsitFiles is true, the document is marked "0" and the whole
            				// group list is stored back through the service.
            				if (myfileContent.exsitFiles()) {
            					myfileContent.setIsModify("0");
            					GroupDataService.getInstance().setVisitFileGroup(fileContent);
            				}
            			}
            		}
            	}
            }
            // Removal comes before the listener loop, so the next pending task has already started
            // when onFinish or onError runs.
            if (msg.what == MSG_FINISH || msg.what == MSG_ERROR) {
                removeTask(task);
            }

            for (TaskListener listener : listeners) {
                if (msg.what == MSG_START) {
                    listener.onStart(task.url, task.tag);
                } else if (msg.what == MSG_PROGRESS) {
                    // progress回调, 计算下载百分比
                    int progress = task.totalBytes > 0 ? (int) ((long) task.downloadedBytes * 100 / task.totalBytes) : 0;
                    // The percentage uses a long product, because 30,000,000 bytes times 100 would
                    // overflow int; 512 of 2048 bytes gives 25, and an unknown or zero total gives
                    // 0.
                    listener.onProgress(task.url, progress, task.tag);
                } else if (msg.what == MSG_FINISH) {
                    listener.onFinish(task.url, task.filePath, task.tag);
                } else if (msg.what == MSG_ERROR) {
                    listener.onError(task.url, task.tag);
                }
            }
        }
    };

    public static void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    /**
     * allTasks is cleared before the running task is interrupted, so when its finish or error
     * message arrives, removeTask finds nothing pending to start; waiting tasks are dropped
     * without any callback.
     */
    public static void cancelAll(boolean deleteFiles) {
    	allTasks.clear();
        for (DownloadTask task : runningTasks) {
            task.cancel(deleteFiles);
        }
        runningTasks.clear();
    }

    /**
     * A url matches unless both tags are non-null and unequal; with url A queued under tag "x",
     * enqueue(A, "y") is accepted while enqueue(A, "x") and enqueue(A, null) are rejected.
     */
    private static boolean containsTask(String url, Object tag) {
        // tag 也开放出来判断
        for (DownloadTask task : allTasks) {
            if (task.url.equals(url)) {
                if (tag != null && task.tag != null && !tag.equals(task.tag)) continue;
                return true;
            }
        }
        return false;
    }

    public static DownloadTask findTask(String url) {
        if (!(url != null && !url.equals(""))) {
            return null;
        }

        for (DownloadTask task : allTasks) {
            if (task.url.equals(url)) {
               return task;
            }
        }
        return null;
    }

    public static int getTaskCount() {
        return allTasks.size();
    }

    /**
     * Returns the first task in insertion order that is not running, so waiting tasks start first
     * in, first out.
     */
    private static DownloadTask nextPendingTask() {
        for (DownloadTask task : allTasks) {
            if (!runningTasks.contains(task)) {
                return task;
            }
        }
        return null;
    }

    private static void removeTask(DownloadTask task) {
        runningTasks.remove(task);
        allTasks.remove(task);
        if (runningTasks.size() < 1) {
            DownloadTask nextPendingTask = nextPendingTask();
            if (nextPendingTask != null) {
                runningTasks.add(nextPendingTask);
                nextPendingTask.start();
            }
        }
    }

    public static void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    /**
     * 增加下载到下载队列
     */
    public static DownloadTask enqueue(String url, String saveDir, Object tag) {
        // Returns null without queuing for a null url or a containsTask match; a task that is
        // appended waits unless nothing else is running.
        if (url == null || containsTask(url, tag))
            return null;
        if (!(saveDir != null && !saveDir.equals(""))) {
            saveDir = DownloadManager.defaultSavePath;
        }
        DownloadTask task = new DownloadTask(url, saveDir, tag, messageHandler);
        allTasks.add(task);
        if (runningTasks.size() < 1) { // 只同时下载一个文件
            runningTasks.add(task);
            task.start();
        }
        return task;
    }

    public static class DownloadTask extends Thread {
        /**
         * Counts bytes already on disk when resuming, so progress covers the whole file.
         */
        public int downloadedBytes;
        /**
         * Resume offset plus the response's content length, or -1 when the length is unknown.
         */
        public int totalBytes;
        public float speed;
        public String url;
        public String saveDir;
        public String filePath;
        public String fileName;

        public int status;
        public Object tag; // 用于区分同一个url的下载项

        private final int bufferSize = 1024;
        private byte[] buffer;
        public Handler handler;
        private boolean running = true;

        public DownloadTask(String urlStr, String dir, Object tag,
                Handler handler) {
            this.handler = handler;
            buffer = new byte[bufferSize];
            this.url = urlStr;
            this.saveDir = dir;
            this.status = STATE_PENDING;
            this.tag = tag;
            // fileName is the url text after the last '/'; a name over 140 characters is cut to
            // 140, or to 130 plus the extension when getFileExtension returns one that is
            // non-empty and under 10 characters, so 200 characters with a 4-character extension
            // become 134.
            String truncatedName = urlStr
                    .substring(urlStr.lastIndexOf("/") + 1);
            if (truncatedName.length() > 140) {
                String ext = GroupsHelper.getFileExtension(truncatedName);
                if (ext.equals("") || ext.length() >= 10) {
                    // 防止扩展名异常，加上名字过长，造成文件路径违规
                    truncatedName = truncatedName.substring(0, 140);
                } else {
                    truncatedName = truncatedName.substring(0, 130) + ext;
                }
            }
            this.fileName = truncatedName;
            this.filePath = saveDir + fileName;
        }

        /**
         * Every send method posts the task itself as obj; messageHandler removes the task from
         * both lists on MSG_ERROR and MSG_FINISH.
         */
        private void sendError() {
            status = STATE_FAILED;

            Message msg = handler.obtainMessage();
            msg.what = MSG_ERROR;
            msg.obj = this;
            handler.sendMessage(msg);
        }

        // 回调 progress
        private void sendProgress(int length) {
            downloadedBytes += length;
            Message msg = handler.obtainMessage();
            msg.what = MSG_PROGRESS;
            msg.obj = this;
            handler.sendMessage(msg);
        }

        // 回调 start
        private void sendStart() {
            status = STATE_STARTED;
            Message msg = handler.obtainMessage();
            msg.what = MSG_START;
            msg.obj = this;
            handler.sendMessage(msg);
        }

        // 回调 finish
        private void sendFinish() {
            status = STATE_FINISHED;
            Message msg = handler.obtainMessage();
            msg.what = MSG_FINISH;
            msg.obj = this;
            handler.sendMessage(msg);
        }

        /**
         * Interruption ends the read loop in run at its next isInterrupted check, after which run
         * reports finish or error by comparing byte counts.
         */
        public void cancel(boolean deleteFile) {
            this.interrupt();
            if (deleteFile) {
                File tmpFile = new File(filePath);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }

        @Override
        public void run() {
            try {
                URL fileUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) fileUrl
                        .openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                File tmpFile = new File(filePath);
                int downloadSize = 0;

                downloadedBytes = 0;
                // An existing file means a resumed download, and its size, read through
                // available(), becomes the starting offset.
                if (tmpFile.exists()) {
                    FileInputStream fis = new FileInputStream(tmpFile);
                    downloadSize = fis.available();
                    fis.close();
                } else {
                    tmpFile.createNewFile();
                }

                downloadedBytes = downloadSize;

                if (downloadSize != 0) {
                    // With 4096 bytes on disk this sends "bytes=4096-", asking for the rest of the
                    // file.
                    connection.setRequestProperty("Range", "bytes="
                            + downloadSize + "-" + "");
                }
                connection.connect();
                // A resumed request that is not answered with 206 carries the whole body, so the
                // file is rewritten from the start.
                boolean append = downloadSize != 0
                        && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    downloadedBytes = 0;
                }
                // getContentLength() is -1 when the server sends no length, so totalBytes is -1
                // whenever the length is unknown.
                int contentLength = connection.getContentLength();
                // Resuming at 4096 with a 206 reply of 1000 bytes gives 5096; after a full reply
                // downloadedBytes is 0, so the total is just the content length.
                totalBytes = contentLength == -1 ? -1 : downloadedBytes + contentLength;

                sendStart();

                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = connection.getInputStream();
                    fos = new FileOutputStream(tmpFile, append);

                    // Each chunk is written before sendProgress counts it; a read returning 0 or
                    // -1 ends the loop, as does an interruption.
                    while (!isInterrupted()) {
                        int bs = is.read(buffer);
                        if (bs <= 0) {
                            break;
                        }

                        fos.write(buffer, 0, bs);
                        sendProgress(bs);
                    }

                    fos.flush();
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    connection.disconnect();
                }

                // A count that differs from the total, as after an interruption or a short stream,
                // is an error; with an unknown length any end counts as finished.
                if (downloadedBytes == totalBytes || totalBytes == -1) {
                    sendFinish();
                } else {
                    sendError();
                }
            } catch (FileNotFoundException e) {
            	// HttpURLConnection raises this for a not-found reply when the body is read; the
            	// file is deleted so a later enqueue starts from zero instead of resuming.
            	File tmpFile = new File(filePath);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            	sendError();
            } catch (Exception e) {
                e.printStackTrace();
                sendError();
            }
        }
    }
}
