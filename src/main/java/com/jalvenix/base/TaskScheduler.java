/*
 * Queues network tasks and runs at most MAX_RUNNING_TASKS of them at once through a single shared
 * instance. addTask only queues; startPendingTasks fills the free slots, and onTaskFinished must
 * be called as each task ends to free its slot and start the next pending task. cancelAll cancels
 * the running tasks and drops both lists.
 */
package com.jalvenix.base;

import com.jalvenix.task.NetTask;

import java.util.ArrayList;

public class TaskScheduler {
    private static final int MAX_RUNNING_TASKS = 2;  // 最大同时执行的请求数量

    private ArrayList<NetTask> pendingTasks = new ArrayList<>();
    private ArrayList<NetTask> runningTasks = new ArrayList<>();
    private static TaskScheduler instance;
    /**
     * Created lazily on first use, with no locking around the null check.
     */
    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void addTask(NetTask task) {
        if (task == null) return;
        pendingTasks.add(task);
    }

    public void startPendingTasks() {
        // Clamped at zero; with 1 running and 5 pending, freeSlots is 1 and one task starts.
        int freeSlots = Math.max(0, MAX_RUNNING_TASKS - runningTasks.size());
        int count = (pendingTasks.size() > freeSlots) ? freeSlots : pendingTasks.size();

        // The sublist is copied first because subList is a view that the removal on the next lines
        // would disturb.
        ArrayList<NetTask> startedTasks = new ArrayList<>(pendingTasks.subList(0, count));
        runningTasks.addAll(startedTasks);
        pendingTasks.removeAll(runningTasks);

        for(NetTask task : startedTasks) {
            System.out.println("startExcuteTask " + task.getClass());
            task.executeTask();
        }
    }

    public void onTaskFinished(NetTask task) {
        if (task == null) return;
        runningTasks.remove(task);

        // Starts at most one pending task per finish, in first-in order.
        if (runningTasks.size() < MAX_RUNNING_TASKS) {
             System.out.println("removeExcuteTask " + task.getClass());
            if(!pendingTasks.isEmpty()) {
                NetTask removeTask = pendingTasks.remove(0);
                runningTasks.add(removeTask);
                removeTask.executeTask();
                System.out.println("remove and startExcuteTask " + removeTask.getClass());
            }
        }
    }

    public void cancelAll() {
        pendingTasks.clear();
        // Only running tasks get cancelTask; pending ones are simply discarded.
        for(NetTask task : runningTasks) {
            task.cancelTask();
        }
        runningTasks.clear();
    }

}
