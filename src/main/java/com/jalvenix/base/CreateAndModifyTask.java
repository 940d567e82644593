/*
 * Creates or edits a task together with its attachments. A constructor records the source, the
 * users, the files and the fields. executeAsync or runSync then runs UploadTask: its background
 * step uploads each local file, moves or copies it into the cache, registers pic and files items
 * with addFileToGroupOrP2P, and sorts the results into uploadedList and uploadedFileList. It then
 * sends createTask, or changeTaskField in edit mode, with pipe-joined strings built from those
 * lists. Per-file failures reach the callback through mainHandler, and the final result comes
 * through onPostExecute.
 */
package com.jalvenix.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.CreateTaskResult;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;

import java.util.ArrayList;

public class CreateAndModifyTask
{
    /**
     * fromType is compared with this value; only a group source with a non-empty fromId keeps the
     * group_all visibility.
     */
    public static final String FROM_GROUP_ID = "from_group_id";
    public static final String ANOTHER_USER_ID = "another_user_id";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String TASK_FROM_DISCUSS = "TASK_FROM_DISCUSS";
    private TaskCallback callback;
    /**
     * Chooses the request doInBackground sends: true sends createTask, false sends changeTaskField
     * followed by changeTaskContentRich.
     */
    private boolean isCreate;
    private String taskId = "";
    /**
     * When non-empty, joinFileUrls and joinFileLengths return empty strings, and
     * joinFileUrlsWithPreset puts this value first in the file id string.
     */
    private String presetUrl = "";
    /**
     * Values for msg.what that are read by dispatchMessage.
     */
    private static final int MSG_FILE_FAILED = 0;
    private static final int MSG_JOB_ITEM = 1;
    private static final int MSG_FILE_LIST_FAILED = 2; // 任务提交失败消息
    private static final int MSG_EXTRA = 3;
    /**
     * Every attachment to process. After a successful upload, an item's url is switched to the
     * remote URL by replaceFileUrl.
     */
    private ArrayList<FileContent> fileList = new ArrayList<FileContent>();
    /**
     * Hosted pic and voice items, and already-remote items of any type; these are sent as
     * resources with their lengths.
     */
    private ArrayList<FileContent> uploadedList = new ArrayList<FileContent>();
    /**
     * Uploaded items of type files whose url was overwritten with the id returned by
     * addFileToGroupOrP2P.
     */
    private ArrayList<FileContent> uploadedFileList = new ArrayList<FileContent>();
    private ArrayList<String> memberIds = null;
    private ArrayList<JobDetailResultContent.JobDetailContent> jobDetails = null;
    private String groupId = "";
    private String subId = "";
    private String status = "0"; // 任务状态码
    private String endTime = "";
    private String startTime = "";
    private String remark = "";
    private String extra = "";
    /**
     * Read once, when the instance is built; doInBackground returns early without sending anything
     * when it is null.
     */
    private UserProfile currentUser = SessionManager.getCurrentUser();
    private String taskDesc = "";

    private String taskType = "";
    private String sourceId = "";
    private String fromType = "";
    private String fromId = ""; // 如果来源是群，则该值表示群id
    /**
     * Default used by the edit constructor; each constructor may lower it to owner_only.
     */
    private String visibility = "group_all";
    // Runs a dispatch sent from the background on the main thread, where the callbacks touch the UI.
    private final Handler mainHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            CreateAndModifyTask.this.dispatchMessage(msg);
        }
    };

    public interface TaskCallback
    {
        void onPrepare();

        void onFinish();

        void onFileFailed(FileContent file);

        void onUploadListFailed(ArrayList<FileContent> failFiles);

        void onFileUploaded(String oldUrl, String newUrl);

        void onTaskCreated(JobListContent.JobItemContent jobItem);
    }

    /**
     * type is guessed from the URL at construction, voice for audio and pic otherwise; setType can
     * change it, for example to files.
     */
    public static class FileContent implements Parcelable
    {
        private String url = "";
        private String length = "";
        private String title;
        private String type = "";
        private String tag = ""; // 额外信息字段

        public FileContent(String url, String length)
        {
            this.url = url;
            this.length = length;
            if (GroupsHelper.isAudioFile(url))
                this.type = "voice";
            else
                this.type = "pic";
        }

        public String getTag()
        {
            return tag;
        }

        public String getLength()
        {
            return length;
        }

        public String getTitle()
        {
            return title;
        }

        public String getUrl()
        {
            return url;
        }

        public String getType()
        {
            return type;
        }

        public void setTag(String tag)
        {
            this.tag = tag;
        }

        public void setLength(String length)
        {
            this.length = length;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {

        }
    }

    // 参与者和抄送人员
    ArrayList<String> targetUsers = null;
    /**
     * Both lists are joined with | only when the request is built, so a caller can still change
     * them before the task runs.
     */
    ArrayList<String> ccUsers = null;

    /**
     * Example: [u1, u2, u3] gives u1|u2|u3; a null or empty list gives an empty string.
     */
    private String joinTargetUsers()
    {
        if (targetUsers == null || targetUsers.isEmpty())
            return "";

        StringBuilder param = new StringBuilder("");
        for (String item : targetUsers)
        {
            param.append(item);
            if (targetUsers.indexOf(item) < (targetUsers.size() - 1))
                param.append("|");
        }

        return param.toString();
    }

    /**
     * Example: preset P with items whose url fields hold ids f1 and f2 gives P|f1|f2; P alone
     * gives P; no preset and no items gives an empty string.
     */
    private String joinFileUrlsWithPreset(ArrayList<FileContent> srcuc)
    {
        StringBuilder param = new StringBuilder("");
        if (presetUrl != null && !presetUrl.equals(""))
        {
            param.append(presetUrl);
            if (!srcuc.isEmpty())
                param.append('|');
        }

        if (srcuc.isEmpty())
            return param.toString();

        for (FileContent item : srcuc)
        {
            param.append(item.getUrl());
            if (srcuc.indexOf(item) < (srcuc.size() - 1))
                param.append("|");
        }

        return param.toString();
    }

    private String joinCcUsers()
    {
        if (ccUsers == null || ccUsers.isEmpty())
            return "";

        StringBuilder param = new StringBuilder("");
        for (String item : ccUsers)
        {
            param.append(item);
            if (ccUsers.indexOf(item) < (ccUsers.size() - 1))
                param.append("|");
        }

        return param.toString();
    }

    /**
     * Create mode from a source. fromType and fromId must be non-null, because equals is called on
     * them. The file is kept only when its url is non-empty. taskId and subId stay empty.
     */
    public CreateAndModifyTask(String fromId, String taskType, String fromType, String groupId, FileContent file, String presetUrl, ArrayList<String> targetUsers, ArrayList<String> ccUsers,
                               CreateAndModifyTask.TaskCallback callback)
    {
        this.callback = callback;
        this.fromType = fromType;
        this.fromId = fromId;
        this.taskType = taskType;
        this.groupId = groupId;
        this.isCreate = true;
        this.endTime = GroupsHelper.getDefaultTaskEndTime();
        this.startTime = GroupsHelper.getDefaultTaskStartTime();
        this.presetUrl = presetUrl;

        // Example: fromType FROM_GROUP_ID with a non-empty fromId gives group_all; any other
        // fromType, or an empty fromId, leaves owner_only.
        visibility = "owner_only";
        if (this.fromType.equals(FROM_GROUP_ID) && !this.fromId.equals(""))
            visibility = "group_all";

        if (file != null)
            if (!file.getUrl().equals(""))
                fileList.add(file);

        // memberIds is always null at this point, so this always starts with an empty member list.
        if (memberIds == null)
            memberIds = new ArrayList<String>();
        this.targetUsers = targetUsers;
        this.ccUsers = ccUsers;
    }

    /**
     * 修改当前任务的对象
     */
    public CreateAndModifyTask(String taskid, String groupId, String subId, String status, String fromType, String fromId, ArrayList<FileContent> fileList, TaskCallback callback)
    {
        // Edit mode. The given FileContent objects are added to fileList as the same references,
        // so the URL replacement after upload also changes the caller's items.
        this.callback = callback;
        this.taskId = taskid;
        this.groupId = groupId;
        this.subId = subId;
        this.isCreate = false;
        this.status = status;
        this.fromType = fromType;
        this.fromId = fromId;

        if (!this.fromType.equals(FROM_GROUP_ID) || this.fromId.equals("")) visibility = "owner_only";
        if (fileList != null && !fileList.isEmpty()) this.fileList.addAll(fileList);
    }

    /**
     * Returns an empty string when a preset URL is set, so pic and voice lengths are then not
     * sent, just like joinFileUrls.
     */
    private String joinFileLengths(ArrayList<FileContent> srcuc)
    {
        if (presetUrl != null && !presetUrl.equals(""))
            return "";

        if (srcuc.isEmpty())
            return "";

        StringBuilder param = new StringBuilder("");
        for (FileContent item : srcuc)
        {
            param.append(item.getLength());
            if (srcuc.indexOf(item) < (srcuc.size() - 1))
                param.append("|");
        }
        return param.toString();
    }

    private String joinFileUrls(ArrayList<FileContent> srcuc)
    {
        if (presetUrl != null && !presetUrl.equals(""))
            return "";

        if (srcuc.isEmpty())
            return "";

        StringBuilder param = new StringBuilder("");
        for (FileContent item : srcuc)
        {
            param.append(item.getUrl());
            if (srcuc.indexOf(item) < (srcuc.size() - 1))
                param.append("|");
        }
        return param.toString();
    }

    /**
     * uploadResult carries the latest upload reply within doInBackground, and submitResult carries
     * the submit reply to onPostExecute, which decides between success and failure from it.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void>
    {
        private UploadFileResultContent uploadResult = null;
        private CreateTaskResult submitResult = null;

        @Override
        protected Void doInBackground(Void... params)
        {
            // With no user, submitResult stays null, so onPostExecute reports onUploadListFailed
            // with the whole fileList.
            if (currentUser == null)
                return null;
            UploadFileContent addFileResult;
            for (FileContent item : fileList)
            {
                // A URL that is already http goes straight to uploadedList at its current URL,
                // even when its type is files.
                if (!GroupsHelper.isHttpUrl(item.getUrl())) // 如果是本地文件
                {
                    uploadResult = GroupApi.uploadFile(item.getType(), item.getUrl(), null);

                    if (uploadResult != null && uploadResult.getResult().equals("TRUE") && uploadResult.getData() != null)
                    {
                        // Order matters: the cache move and the callback both need the local path,
                        // which replaceFileUrl then overwrites on this same item because it is an
                        // element of fileList.
                        saveUploadedFile(item.getType(), item.getUrl(), uploadResult.getData().getUrl());

                        // Unlike the failure message, this callback runs on the background thread,
                        // not through mainHandler.
                        if (callback != null) callback.onFileUploaded(item.getUrl(), uploadResult.getData().getUrl());
                        replaceFileUrl(item.getUrl(), uploadResult.getData().getUrl());
                        // 针对文件做处理：
                        // 调用添加文件的方法
                        if (item.getType().equals("pic") || item.getType().equals("files"))
                        {
                            // For a group source the target id passed is empty; otherwise fromId
                            // is passed.
                            if (fromType.equals(FROM_GROUP_ID))
                                addFileResult = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(), uploadResult.getData().getUrl(), uploadResult.getData().getWidth(),
                                        uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, "", true, item.getType(), item.getTitle());
                            else
                                addFileResult = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(), uploadResult.getData().getUrl(), uploadResult.getData().getWidth(),
                                        uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, fromId, true, item.getType(), item.getTitle());
                        }
                        else
                        {
                            addFileResult = null;
                        }
                        // A files item whose registration fails joins neither list and sends no
                        // MSG_FILE_FAILED.
                        if (item.getType().equals("files"))
                        {
                            if (GroupsHelper.checkResponse(addFileResult, null, false))
                            {
                                // 重新填充
                                item.url = addFileResult.getData().getId();
                                uploadedFileList.add(item);
                            }
                        }
                        else
                        {
                            // pic and voice items join uploadedList whatever addFileToGroupOrP2P
                            // returned for them.
                            uploadedList.add(item);
                        }
                    }
                    else
                    // 文件失败汇报给调用页面，然后就不在该列表中了
                    {
                        // Posted to mainHandler so that onFileFailed runs on the main thread; the
                        // item stays in fileList.
                        Message msg = new Message();
                        msg.what = MSG_FILE_FAILED;
                        msg.obj = item;
                        mainHandler.sendMessage(msg);
                    }
                }
                else
                {
                    uploadedList.add(item);
                }
            }
            // 如果全部的附件都无法上传成功，则都不进行范型解析
            if (fileList.isEmpty() || !uploadedList.isEmpty() || !uploadedFileList.isEmpty())
            {
                // 创建范型
                if (isCreate)
                {
                    String userId = currentUser.getId();
                    String token = currentUser.getToken();
                    String groupId = CreateAndModifyTask.this.groupId;
                    String subId = CreateAndModifyTask.this.subId;
                    String fileUrl = joinFileUrls(uploadedList);
                    String fileLength = joinFileLengths(uploadedList);
                    String fileUrl2 = joinFileUrlsWithPreset(uploadedFileList);
                    String fromType2 = CreateAndModifyTask.this.fromType;
                    String fromId = CreateAndModifyTask.this.fromId;
                    String targetUsers = joinTargetUsers();
                    String ccUsers = joinCcUsers();
                    String startTime = CreateAndModifyTask.this.startTime;
                    String endTime = CreateAndModifyTask.this.endTime;
                    String scheduleDuration = "";
                    String title = taskDesc;
                    String taskType2 = CreateAndModifyTask.this.taskType;
                    String visibility2 = CreateAndModifyTask.this.visibility;
                    String remark = CreateAndModifyTask.this.remark;
                    String extra2 = CreateAndModifyTask.this.extra;
                    // An empty string when no job details were given.
                    String jobDetailsJson = toJobDetailsJson();
                    String repeat = "";
                    // In order: parent_id, content (the callers pass the task text as groupId), content_rich,
                    // resources, resource_lengths, file_ids, owner_type, from_group_id, customer_id, owner_ids,
                    // follower_ids, end_date, start_date, schedule_duration, level, project_id (the callers
                    // pass the project as taskType), visible, notice_set, cycle_type, cycle_end, subtasks, workplan_id.
                    // createTask has no field for the source message id (sourceId), so it is not sent.
                    submitResult = GroupApi.createTask(userId, token, taskId, groupId, subId, fileUrl, fileLength, fileUrl2, fromType2, fromId, "", targetUsers, ccUsers, endTime,
                            startTime, scheduleDuration, title, taskType2, visibility2, memberIds, remark, extra2, jobDetailsJson, repeat);
                }
                else
                // 修改内容信息
                {
                    String userId = currentUser.getId();
                    String token = currentUser.getToken();
                    // Edit mode sends only uploadedList, so uploadedFileList items are not sent in
                    // this branch.
                    String fileUrl = joinFileUrls(uploadedList);
                    String fileLength = joinFileLengths(uploadedList);
                    // 修改额定信息
                    submitResult = GroupApi.changeTaskField(userId, token, taskId, groupId, status, fileUrl, fileLength);
                    // changeTaskContentRich runs only after changeTaskField succeeds; its reply is
                    // not kept, so submitResult reflects only changeTaskField.
                    if (GroupsHelper.checkResponse(submitResult, null, false))
                    {
                        GroupApi.changeTaskContentRich(currentUser.getId(), currentUser.getToken(), taskId, subId, status);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onFinish always comes first, followed by either onTaskCreated or onUploadListFailed.
            if (callback != null)
                callback.onFinish();
            // 如果范型请求成功，向调用页面反馈这个job的结构化数据
            if (GroupsHelper.checkResponse(submitResult, null, false))
            {
                if (callback != null)
                    callback.onTaskCreated(submitResult.getData());
                // On success, the returned job is also stored through GroupDataService, and
                // GlobalDefine.jobChanged is set.
                GroupDataService.getInstance().updateJob(submitResult.getData());
                GlobalDefine.jobChanged = true;
            }
            else
            // 否则把附件上传成功，范型创建失败的信息反馈给调用页面
            {
                // Dispatched directly rather than posted, so it runs on the thread that runs
                // onPostExecute: the main thread for executeAsync, the caller's thread for
                // runSync.
                Message msg = new Message();
                msg.what = MSG_FILE_LIST_FAILED;
                dispatchMessage(msg);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            if (callback != null)
                callback.onPrepare();
            super.onPreExecute();
        }
    }

    /**
     * 附件上传异步任务 和 范型创建 或 范型编辑 的异步任务
     */
    public CreateAndModifyTask(String taskId, String fromType, String fromId, String shiftId, String groupId, String extra, FileContent mustUploadFile, String presetFileUrl,
                               ArrayList<String> targetUsers, ArrayList<String> ccUsers, ArrayList<String> memberIds, TaskCallback target)
    {
        // Create mode with an optional preset file URL; a null memberIds is replaced with an empty
        // list.
        this.callback = target;
        this.fromType = fromType;
        this.fromId = fromId;
        if (!this.fromType.equals(FROM_GROUP_ID) || this.fromId.equals("")) visibility = "owner_only";
        this.sourceId = shiftId;
        this.groupId = groupId;
        this.presetUrl = presetFileUrl;
        this.isCreate = true;
        this.taskId = taskId;
        this.endTime = GroupsHelper.getDefaultTaskEndTime();
        this.startTime = GroupsHelper.getDefaultTaskStartTime();
        this.memberIds = memberIds;
        if (mustUploadFile != null)
            if (!mustUploadFile.getUrl().equals(""))
                fileList.add(mustUploadFile);
        if (this.memberIds == null)
            this.memberIds = new ArrayList<String>();
        this.targetUsers = targetUsers;
        this.ccUsers = ccUsers;
    }

    private String toJobDetailsJson()
    {
        // Serialized with fastjson using GroupsHelper.EmptyValueFilter.
        if (jobDetails == null)
            return "";
        return JSON.toJSONString(jobDetails, new GroupsHelper.EmptyValueFilter());
    }

    /**
     * onUploadListFailed receives the whole fileList, including failed items and items whose url
     * was already replaced by a remote URL or an id.
     */
    private void dispatchMessage(Message msg)
    {
        if (msg.what == MSG_FILE_FAILED)
        {
            FileContent file = (FileContent) msg.obj;
            if (callback != null)
                callback.onFileFailed(file);
        }
        else if (msg.what == MSG_JOB_ITEM)
        {
            JobListContent.JobItemContent jobItem = (JobListContent.JobItemContent) msg.obj;
            if (callback != null)
                callback.onTaskCreated(jobItem);
        }
        else if (msg.what == MSG_FILE_LIST_FAILED)
        {
            if (callback != null)
                callback.onUploadListFailed(fileList);
        }
    }

    private void buildJobResources()
    {
        if (jobDetails != null)
        {
            for (JobDetailResultContent.JobDetailContent jobDetail : jobDetails)
            {
                ArrayList<FileContent> fileList = new ArrayList<CreateAndModifyTask.FileContent>();
                if (jobDetail.getResource() != null)
                {
                    for (int i = 0; i < jobDetail.getResource().size(); ++i)
                    {
                        // Pairs each resource URL with the length at the same index, so
                        // getResource_length() must be non-null and at least as long as
                        // getResource().
                        fileList.add(new FileContent(jobDetail.getResource().get(i), jobDetail.getResource_length().get(i)));
                    }
                }
                if (jobDetail.getFiles() != null)
                {
                    for (GroupFileListContent.GroupFileContent resourceItem : jobDetail.getFiles())
                    {
                        // These entries get an empty length and take their title and type from the
                        // job file, replacing the type guessed from the URL.
                        FileContent resourceFile = new FileContent(resourceItem.getFile_url(), "");
                        resourceFile.setTitle(resourceItem.getTitle());
                        resourceFile.setType(resourceItem.getType());
                        fileList.add(resourceFile);
                    }
                }
            }
        }
    }

    private void replaceFileUrl(String oldUrl, String newUrl)
    {
        // Matches by equality, so every item that shares the same local path gets the new URL.
        for (FileContent item : fileList)
        {
            if (item.getUrl().equals(oldUrl))
                item.setUrl(newUrl);
        }
    }

    private void saveUploadedFile(String type, String fromUrl, String toUrl)
    {
        String realPath;
        // pic and voice files are renamed to a cache path derived from the remote URL; files are
        // copied, so the local original stays; other types are left alone.
        if (type.equals("pic"))
        {
            realPath = GroupsHelper.getCachePathTruncated(toUrl);
            GroupsHelper.renameFile(fromUrl, realPath);
        }
        else if (type.equals("voice"))
        {
            String fromPath = fromUrl;
            realPath = GroupsHelper.getVoiceCachePath(toUrl);
            GroupsHelper.renameFile(fromPath, realPath);
        }
        else if (type.equals("files"))
        {
            realPath = GroupsHelper.buildCachePath(toUrl);
            GroupsHelper.copyFileSafe(fromUrl, realPath);
        }
    }

    public void executeAsync()
    {
        // Runs on NetTask.executor, not on AsyncTask's default serial executor.
        new UploadTask().executeOnExecutor(NetTask.executor);
    }

    /**
     * Runs the three steps in order on the calling thread, so every callback except onFileFailed
     * runs on that thread, and the network calls do too.
     */
    public void runSync()
    {
        UploadTask task = new UploadTask();
        task.onPreExecute();
        task.doInBackground();
        task.onPostExecute(null);
    }

    /**
     * Full create form. The visibility passed in is replaced with owner_only unless the source is
     * a group with a non-empty fromId; a null member list becomes empty.
     */
    public CreateAndModifyTask(String taskId, String fromType, String fromId, String groupId, String startTime, String endTime, String title, String remark, String extra, String taskType, String visibility,
                               ArrayList<FileContent> fileList, ArrayList<String> users, ArrayList<String> ccs, ArrayList<String> member, ArrayList<JobDetailResultContent.JobDetailContent> jobs, TaskCallback target)
    {
        this.callback = target;
        this.fromType = fromType;
        this.fromId = fromId;
        this.groupId = groupId;
        this.isCreate = true;
        this.startTime = startTime;
        this.endTime = endTime;
        this.taskDesc = title;
        this.taskId = taskId;
        this.remark = remark;
        this.extra = extra;
        this.memberIds = member;
        this.jobDetails = jobs;
        this.taskType = taskType;
        this.visibility = visibility;
        if (!this.fromType.equals(FROM_GROUP_ID) || this.fromId.equals("")) this.visibility = "owner_only";
        if (fileList != null && !fileList.isEmpty()) this.fileList.addAll(fileList);
        buildJobResources();
        if (memberIds == null) memberIds = new ArrayList<String>();
        this.targetUsers = users;
        this.ccUsers = ccs;
    }
}
