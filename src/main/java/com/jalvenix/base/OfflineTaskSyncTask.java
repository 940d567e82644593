/*
 * Uploads jobs that were created or completed while offline. The pending and completed lists load
 * from GroupDataService, and one running instance, held in the static field, walks copies of both
 * on a worker thread. It creates jobs through JobSaver and submits completions through
 * TaskSubmitTask, each finishing in that thread before the next job. completeJob and addJob either
 * feed a running instance's lists or persist directly and start a sync when online. onPostExecute
 * writes both lists back, clears the instance and asks the top activity to refresh if anything was
 * sent.
 */
package com.jalvenix.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OfflineTaskSyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set on any successful create or completion; it alone decides whether onPostExecute triggers
     * a refresh.
     */
    private boolean hasUpdated = false;
    /**
     * When true, doInBackground waits 3 seconds before the first pass.
     */
    private boolean waitBeforeSync = false;
    /**
     * Set by addJob while a sync runs, forcing another pass of the loop in doInBackground.
     */
    protected boolean retryPending = false;

    // 还未同步成功的任务
    protected List<JobDetailResultContent.JobDetailContent> pendingTasks = null;
    protected List<JobDetailResultContent.JobDetailContent> completedTasks = null;

    /**
     * Non-null from start until onPostExecute, and used as the guard that keeps a second sync from
     * starting.
     */
    public static OfflineTaskSyncTask instance = null;

    private OfflineTaskSyncTask(boolean wait) {
        // completeJob and addJob change these lists on the UI thread while the sync runs
        pendingTasks = Collections.synchronizedList(GroupDataService.getInstance().getPendingJobs());
        completedTasks = Collections.synchronizedList(GroupDataService.getInstance().getCompletedJobs());
        this.waitBeforeSync = wait;
    }

    // msg.obj 为包含 offlineTaskId、onlineTaskId、bComplete 的 HashMap
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is bound to the looper of the thread that built this task, so messages
            // sent from the worker thread are handled there. Every message is forwarded to the top
            // activity as event 0.
            GroupsBaseActivity topActivity = GroupsBaseActivity.topActivity;
            if (topActivity != null) {
                topActivity.handleEvent(0, msg.obj);
            }

            Object obj = msg.obj;
            if (obj instanceof HashMap) {
                HashMap<String, String> valueMap = (HashMap<String, String>) obj;
                String bComplete = valueMap.get("bComplete");
                String onlineTaskId = valueMap.get("onlineTaskId");
                // onItemSaved always sets bComplete. Only newly created jobs ("0") show the
                // created toast, not jobs created only to be completed.
                if (bComplete.equals("0"))
                    GroupsHelper.showJobCreatedToast(onlineTaskId);
            }
        }
    };

    /**
     * Records a completion, then marks the current user's owner entry "5-complete" in the cached
     * job detail.
     */
    public static void completeJob(Context context, String id, String desc, String template) {
        UserProfile user = UserSession.getCurrentUser();
        if (user == null)
            return;

        JobDetailResultContent.JobDetailContent offlineJob = null;
        JobDetailResultContent.JobDetailContent completeInfo = new JobDetailResultContent.JobDetailContent();
        completeInfo.setId(id);
        completeInfo.setComplete_desc(desc);
        completeInfo.setComplete_templet_info(template);

        // 更新pendingTask与completeTask缓存
        if (instance != null) {
            // An "offline" prefix marks a job not yet created on the server; a running sync moves
            // it from pending to completed. Any other id gets a fresh completion record.
            if (id.startsWith("offline"))
                instance.moveToCompleted(id, desc);
            else
                instance.completedTasks.add(completeInfo);

            GroupDataService.getInstance().removeJobById(id);
        } else {
            List<JobDetailResultContent.JobDetailContent> completedTasks = GroupDataService.getInstance().getCompletedJobs();
            if (id.startsWith("offline"))
                offlineJob = (JobDetailResultContent.JobDetailContent) GroupDataService.getInstance().removeJobById(id);
            else
                GroupDataService.getInstance().removeJobById(id);

            if (offlineJob != null) {
                offlineJob.setComplete_desc(desc);
                completedTasks.add(offlineJob);
            } else
                completedTasks.add(completeInfo);
            GroupDataService.getInstance().saveCompletedJobs(completedTasks);

            // 有网络则立即启动同步任务
            if (GroupsHelper.isNetworkConnected(context)) {
                OfflineTaskSyncTask.start(false);
            }
        }

        // 更新数据缓存
        String localCache = GroupDataService.getInstance().getCachedString(buildTaskUrl(id));
        // A detail exists only if it was cached under buildTaskUrl for this id, by the server or
        // by saveTaskLocally.
        if (localCache != null) {
            JobDetailResultContent result = (JobDetailResultContent) GroupApi.parseJson(localCache, JobDetailResultContent.class);
            JobDetailResultContent.JobDetailContent info = result.getData();
            if (info != null) {
                GroupInfoContent.GroupUser owner = info.findOwner(user.getId());
                if (owner != null) {
                    owner.setStatu("5-complete");
                }
                OfflineTaskSyncTask.saveTaskLocally(info);
            }
        }

    }

    public static void addJob(Context context, JobDetailResultContent.JobDetailContent job) {
        // The detail is cached first, so the job can be opened before it is uploaded.
        OfflineTaskSyncTask.saveTaskLocally(job);

        if (instance != null) {
            instance.pendingTasks.add(job);
            // Each pass iterates a copy taken at its start, so a job added mid-pass is only seen
            // on a later pass; this flag makes sure one happens.
            instance.retryPending = true;
        } else {
            // 添加到json缓存
            List<JobDetailResultContent.JobDetailContent> pendingTasks = GroupDataService.getInstance().getPendingJobs();
            pendingTasks.add(job);
            GroupDataService.getInstance().savePendingJobs(pendingTasks);

            // 有网络则立即启动同步任务
            if (GroupsHelper.isNetworkConnected(context)) {
                OfflineTaskSyncTask.start(false);
            }
        }
    }

    /**
     * Submits one completion and drops it from completedTasks on success, so it is not sent again
     * on a later pass.
     */
    private void completeTaskOnline(String id, String desc, String template, final Iterator iterator) {
        UserProfile user = UserSession.getCurrentUser();
        if (user == null)
            return;

        GroupInfoContent.GroupUser owner = new GroupInfoContent.GroupUser();
        owner.setUser_id(user.getId());
        owner.setAvatar(user.getAvatar());
        owner.setNickname(user.getNickname());

        TaskSubmitTask task = new TaskSubmitTask(null, "5-complete", owner, desc, id, template, new TaskSubmitTask.TaskSubmitListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinished(GroupInfoContent.GroupUser owner, boolean success) {
                if (success) {
                    // Removes the job from completedTasks, so a completion that was sent is not
                    // sent again on the next pass.
                    removeById(completedTasks, id);
                    hasUpdated = true;
                }
            }
        });
        // The three TaskSubmitTask steps run directly on this thread, so the submission ends
        // before the next job is handled.
        task.onPreExecute();
        task.doInBackground();
        task.onPostExecute(null);
    }

    private void syncTask(final JobDetailResultContent.JobDetailContent job, final Iterator iterator, final boolean complete) {
        UserProfile user = UserSession.getCurrentUser();
        if (user == null)
            return;

        // The first non-empty source wins: group, then other user, then customer. When all are
        // empty, both values stay "". Each getter must return non-null.
        String p2pGroupId = "";
        String taskType = "";
        // 任务类型
        if (!job.getFrom_group_id().equals("")) {// 群任务
            p2pGroupId = job.getFrom_group_id();
            taskType = "from_group_id";
        } else if (!job.getP2p_another_uid().equals("")) {// 个人任务
            p2pGroupId = job.getP2p_another_uid();
            taskType = "another_user_id";
        } else if (!job.getCustomer_id().equals("")) {// 客户助手任务
            p2pGroupId = job.getCustomer_id();
            taskType = "customer_id";
        }

        List<JobDetailResultContent.JobDetailContent> subtasks = new ArrayList<JobDetailResultContent.JobDetailContent>();
        if (job.getSubtasks() != null) {
            for (int i = 0; i < job.getSubtasks().size(); i++) {
                JobDetailResultContent.JobDetailContent subtask = job.getSubtasks().get(i);
                subtasks.add(subtask);
            }
        }

        List<String> msg_owners = new ArrayList<String>();
        if (job.getOwners() != null)
            for (GroupInfoContent.GroupUser u : job.getOwners()) {
                msg_owners.add(u.getUser_id());
            }

        List<CreateAndModifyTask.FileContent> msg_resources = new ArrayList<CreateAndModifyTask.FileContent>();
        if (job.getResource() != null) {
            for (int i = 0; i < job.getResource().size(); i++) {
                msg_resources.add(new CreateAndModifyTask.FileContent(job.getResource().get(i), job.getResource_length().get(i)));
            }
        }

        if (job.getFiles() != null) {
            for (GroupFileListContent.GroupFileContent fileContent : job.getFiles()) {
                CreateAndModifyTask.FileContent fc = new CreateAndModifyTask.FileContent(fileContent.getFile_url(), "0");
                fc.setType(fileContent.getType());
                fc.setTitle(fileContent.getTitle());
                msg_resources.add(fc);
            }
        }

        // Creates the job on the server. On success, the job's id is swapped from the offline id
        // to the server id.
        JobSaver saver = new JobSaver(job, taskType, new JobSaver.SaveListener() {

            @Override
            public void onSaveStart() {

            }

            @Override
            public void onSaveFailed() {

            }

            @Override
            public void onSaveEnd() {
            }

            @Override
            public void onItemSaved(JobListContent.JobItemContent newJob) {

                HashMap<String, String> statusValue = new HashMap<String, String>();
                statusValue.put("offlineTaskId", job.getId());
                statusValue.put("onlineTaskId", newJob.getId());
                // The id is replaced before anything else, so completion, removal and the cache
                // all use the server id.
                job.setId(newJob.getId());
                if (complete) {
                    completeTaskOnline(job.getId(), job.getComplete_desc(), job.getComplete_templet_info(), iterator);
                    statusValue.put("bComplete", "1");
                } else {
                    // 同步成功后从本地缓存中删除
                    Log.i("AlarmService", "onModifySuccess " + statusValue.get("offlineTaskId") + " " + statusValue.get("onlineTaskId") + " " + job.getContent());
                    // The list holds this same job object, whose id was just replaced, so
                    // searching by the new id still finds and removes it.
                    removeById(pendingTasks, job.getId());

                    statusValue.put("bComplete", "0");
                }

                OfflineTaskSyncTask.saveTaskLocally(job);
                hasUpdated = true;

                // Results go through the handler, so the UI is told on the handler's thread rather
                // than the worker thread.
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = statusValue;
                handler.sendMessage(msg);
            }
        }, true);
        saver.saveNow();
    }

    /**
     * A call while a sync runs does nothing. The new task runs on NetTask.executor.
     */
    public static void start(boolean wait) {
        if (instance == null) {
            instance = new OfflineTaskSyncTask(wait);
            instance.executeOnExecutor(NetTask.executor);
        }
    }

    /**
     * Also serves as the cache key for a job's detail. It gives "" when no user is signed in, and
     * the id and token come from GroupApi, not from the session user.
     */
    public static String buildTaskUrl(String taskId) {
        UserProfile user = UserSession.getCurrentUser();
        StringBuilder builder = new StringBuilder();
        if (user != null) {

            builder.append("services/rest/task/newGetTaskByTaskId/jsongzip?");
            builder.append("user_id=").append(GroupApi.getUserId());
            builder.append("&token=").append(GroupApi.getToken());
            builder.append("&task_id=").append(taskId);
        }

        return builder.toString();
    }

    /**
     * Iterating a synchronizedList needs a lock held on the list itself. Returning right after the
     * first removal keeps the loop from advancing after the list changed. A null list or no match
     * returns null.
     */
    private static JobDetailResultContent.JobDetailContent removeById(List<JobDetailResultContent.JobDetailContent> jobs, String id) {
        if (jobs != null)
            synchronized (jobs) {
                for (JobDetailResultContent.JobDetailContent job : jobs) {
                    if (job.getId().equals(id)) {
                        jobs.remove(job);
                        return job;
                    }
                }
            }
        return null;
    }

    /**
     * Wraps the job in a result marked "TRUE" and caches its JSON under the task URL, so later
     * reads parse it like a server response, as completeJob does. With no signed-in user, nothing
     * is written.
     */
    public static void saveTaskLocally(JobDetailResultContent.JobDetailContent merged) {
        // 更新数据缓存
        UserProfile user = UserSession.getCurrentUser();
        if (user != null) {
            JobDetailResultContent newResult = new JobDetailResultContent();
            newResult.setData(merged);

            newResult.setResult("TRUE");

            GroupDataService.getInstance().cacheStringByKey(buildTaskUrl(merged.getId()), JSON.toJSONString(newResult, new GroupsHelper.EmptyValueFilter()));
        }
    }

    /**
     * An id not found in pendingTasks is ignored.
     */
    protected void moveToCompleted(String id, String desc) {
        JobDetailResultContent.JobDetailContent job = removeById(pendingTasks, id);
        if (job != null) {
            job.setComplete_desc(desc);
            completedTasks.add(job);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (waitBeforeSync)
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

        // 逐个同步pendingTask中的任务
        int times = 3;
        do {
            for (Iterator it = new ArrayList<JobDetailResultContent.JobDetailContent>(pendingTasks).iterator(); it.hasNext();) {
                JobDetailResultContent.JobDetailContent job = (JobDetailResultContent.JobDetailContent) it.next();

                // Losing the network ends only this list's loop; the completed list and later
                // passes are still tried.
                if (!GroupsHelper.isNetworkConnected(IKanApplication.appContext))
                    break;

                syncTask(job, it, false);
            }
            // Cleared after the pending loop, so a job added during the completed loop still
            // forces another pass.
            retryPending = false;

            // 逐个同步completeTask中的任务 (a copy, as for pendingTasks, so completeJob can add to the live list)
            for (Iterator it = new ArrayList<JobDetailResultContent.JobDetailContent>(completedTasks).iterator(); it.hasNext();) {
                JobDetailResultContent.JobDetailContent job = (JobDetailResultContent.JobDetailContent) it.next();

                if (!GroupsHelper.isNetworkConnected(IKanApplication.appContext))
                    break;

                // An offline job must be created first; syncTask with complete set then submits
                // its completion from the save callback.
                if (job.getId().startsWith("offline")) {
                    syncTask(job, it, true);
                    // 任务完成同步通过syncTask完成，封装到保存回调中
                } else
                    completeTaskOnline(job.getId(), job.getComplete_desc(), job.getComplete_templet_info(), it);
            }
            times--;
        } while (retryPending || times > 0);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Both lists are written back only here, on the UI thread as completeJob and addJob, so
        // the changes they make to a running instance's lists persist through this save.
        GroupDataService.getInstance().savePendingJobs(pendingTasks);
        GroupDataService.getInstance().saveCompletedJobs(completedTasks);

        // The instance is cleared here, on the UI thread, so a later start can begin a new sync.
        instance = null;
        super.onPostExecute(result);

        // 只有数据有更新才通知UI进行刷新
        if (hasUpdated) {
            // Set only when something was sent, so the today view reloads only when its data
            // changed.
            GlobalDefine.needRefreshToday = true;
            GroupsBaseActivity activity = GroupsBaseActivity.topActivity;
            if (activity != null)
                activity.handleEvent(0, null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
