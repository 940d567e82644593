/*
 * Saves a job to the server, either as a new top-level task or as a subtask of parentJobId, after
 * uploading its local attachments. Each constructor runs collectFiles, which gathers the files and
 * resources of the job and its subtasks into pendingFiles. startSave runs a SaveTask on
 * NetTask.executor, while saveNow runs the same three phases on the calling thread. The background
 * phase uploads local files, rewrites their URLs inside the job, registers pictures and files, and
 * stops if any upload failed; otherwise it calls createTask or addSubTask. The listener sees
 * onSaveStart, onSaveEnd, and then onItemSaved or onSaveFailed through dispatchMessage.
 */
package com.jalvenix.base;

import android.os.AsyncTask;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.CreateTaskResult;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.SubTaskLiteContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;

import java.util.ArrayList;

public class JobSaver {

    /**
     * MSG_ITEM and MSG_FAILED are the what codes that onPostExecute builds and dispatchMessage
     * maps to onItemSaved and onSaveFailed.
     */
    private static final int MSG_ITEM = 1;
    private static final int MSG_FAILED = 0;

    private JobDetailContent job = null;
    private String ownerType;
    private UserProfile currentUser = null;
    /**
     * Filled once by collectFiles in the constructor; its entries are changed in place after
     * upload (URL and id) and are never removed.
     */
    private ArrayList<GroupFileContent> pendingFiles = new ArrayList<GroupFileContent>();
    /**
     * Starts true and is only set to false, by a failed upload or a failed file registration.
     */
    private boolean uploadOk = true;

    public class SaveTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the upload response of the file currently being processed and is overwritten on
         * each loop pass.
         */
        private UploadFileResultContent lastUpload = null;
        /**
         * Stays null when there is no user or when an upload failed, because the create call is
         * then skipped.
         */
        private CreateTaskResult result = null;
        
        @Override
        protected Void doInBackground(Void... params) {

            // Without a signed-in user nothing is uploaded or created, and result stays null for
            // onPostExecute.
            if(currentUser==null) {
                return null;
            }

            for(GroupFileContent file : pendingFiles) {
                // Entries whose URL GroupsHelper.isHttpUrl accepts count as already uploaded and
                // are skipped.
                if(!GroupsHelper.isHttpUrl(file.getFile_url())) {
                    lastUpload = GroupApi.uploadFile(file.getType(), file.getFile_url(), null);
                    if(lastUpload!=null) {
                        // An upload counts as successful only when the result string is exactly
                        // "TRUE" and data is present.
                        if(lastUpload.getResult().equals("TRUE") && lastUpload.getData()!=null) {

                            // The local path must be captured here, because replaceFileUrl
                            // rewrites this same entry in pendingFiles, after which getFile_url
                            // returns the remote URL.
                            final String localUrl = file.getFile_url();
                            // update file location
                            replaceFileUrl(localUrl, lastUpload.getData().getUrl());
                            // move the local file to the cache path of the uploaded url
                            applyUploadedUrl(file.getType(), localUrl, lastUpload.getData().getUrl());

                            // Voice uploads are not registered; only pictures and files are.
                            if(file.getType().equals("pic") || file.getType().equals("files")) {

                                // register the uploaded file
                                UploadFileContent uploadFile = null;
                                // When ownerType is "from_group_id", the group argument is sent as
                                // ""; otherwise the job's from_group_id is sent.
                                if(ownerType.equals("from_group_id")) {
                                    uploadFile = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(),
                                            lastUpload.getData().getUrl(), lastUpload.getData().getWidth(),
                                            lastUpload.getData().getHeight(), lastUpload.getData().getSize(), false, "", true,
                                            file.getType(), file.getTitle());
                                } else {
                                    uploadFile = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(),
                                            lastUpload.getData().getUrl(), lastUpload.getData().getWidth(),
                                            lastUpload.getData().getHeight(), lastUpload.getData().getSize(), false, job.getFrom_group_id(), true,
                                            file.getType(), file.getTitle());
                                }
                                // Only the registration of "files" is checked, and its id is
                                // stored on the entry. The entries are the same objects as in
                                // job.getFiles, because collectFiles used addAll, so joinFileIds
                                // later sends these server ids.
                                if(file.getType().equals("files")) {
                                    if (GroupsHelper.checkResponse(uploadFile, null, false)) {
                                        file.setId(uploadFile.getData().getId());
                                    } else {
                                        // removeFile drops the entry from the job and its
                                        // subtasks, so it is not sent with the task.
                                        removeFile(file);
                                        uploadOk = false;
                                    }
                                }
                            }
                        } else {
                            removeFile(file);
                            uploadOk = false;
                        }
                    } else {
                        removeFile(file);
                        uploadOk = false;
                    }
                }
            }

            // After any failed upload, no create call is made and result stays null, so the save
            // is reported as failed.
            if(!pendingFiles.isEmpty() && !uploadOk) {
                return null;
            }

            String groupId = "";

            // An empty parentJobId means a top-level task. Its group is from_group_id, replaced by
            // customer_id when ownerType is "customer_id".
            if(parentJobId.equals("")) {
                groupId = job.getFrom_group_id();
                if(ownerType.equals("customer_id")) {
                    groupId = job.getCustomer_id();
                }
                // Subtasks of a new task are sent inline as the JSON string from
                // buildSubtasksJson.
                result = GroupApi.createTask(currentUser.getId(), currentUser.getToken(),
                        "", job.getContent(), job.getContent_rich(), joinResources(job), joinResourceLengths(job),
                        joinFileIds(job), ownerType, groupId, "", joinOwnerIds(job.getOwners()), joinFollowerIds(job.getFollowers()),
                        job.getEnd_date(), job.getStart_date(), job.getSchedule_duration(),
                        job.getLevel(), job.getProject_id(), job.getVisible(), job.getNotice_set(),
                        job.getCycle_type(), job.getCycle_end(), buildSubtasksJson(), job.getWorkplan_id());
            } else {
                // A subtask is sent with the workplanId field given to the constructor, not the
                // job's own workplan id.
                result = GroupApi.addSubTask(currentUser.getId(), currentUser.getToken(),
                        parentJobId, job.getContent(), job.getContent_rich(), joinResources(job),
                        joinResourceLengths(job), joinFileIds(job), job.getFrom_group_id(),
                        joinOwnerIds(job.getOwners()), joinFollowerIds(job.getFollowers()), job.getEnd_date(),
                        job.getStart_date(), job.getSchedule_duration(), job.getLevel(), job.getNotice_set(), workplanId, job.getVisible());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {

            super.onPostExecute(avoid);

            // onSaveEnd fires before the outcome callback, on both the success and the failure
            // path.
            if(listener != null) {
                listener.onSaveEnd();
            }

            if (GroupsHelper.checkResponse(result, null, false)) {

                if(parentJobId.equals("")) {
                    // For a new task, subtasks_order is filled with the returned subtask ids in
                    // the order the server returned them.
                    if(result.getData().getSubtasks()!=null && !result.getData().getSubtasks().isEmpty()) {
                        ArrayList<String> order = new ArrayList<String>();
                        for(JobDetailContent subTask : result.getData().getSubtasks()) {
                            order.add(subTask.getId());
                        }
                        result.getData().setSubtasks_order(order);
                    }
                } else {
                    // For a subtask, the new id is appended to the locally cached parent's order
                    // and saved with updateJob; if the parent is not cached, this step is skipped.
                    JobItemContent parentJob = GroupDataService.getInstance().findJobById(parentJobId);
                    if(parentJob!=null) {
                        if(parentJob.getSubtasks_order()==null) {
                            parentJob.setSubtasks_order(new ArrayList<String>());
                        }
                        parentJob.getSubtasks_order().add(result.getData().getId());
                        GroupDataService.getInstance().updateJob(parentJob);
                    }
                }

                // The Message only carries the result; it goes straight to dispatchMessage, not
                // through a Handler.
                Message msg = new Message();
                msg.obj = result.getData();
                msg.what = MSG_ITEM;
                dispatchMessage(msg);
                // Marks job data as changed unless suppressRefresh is set; the subtask constructor
                // always leaves it false.
                if(!suppressRefresh) {
                    GlobalDefine.jobDataChanged = true;
                }
            } else {
                Message msg = new Message();
                msg.what = MSG_FAILED;
                dispatchMessage(msg);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if(listener != null) {
                listener.onSaveStart();
            }
        }
    }

    public void startSave() {
        SaveTask task = new SaveTask();
        task.executeOnExecutor(NetTask.executor);
    }

    /**
     * Calls the task phases directly, so the uploads and network calls run on the calling thread
     * and the listener callbacks arrive on that thread.
     */
    public void saveNow() {
        SaveTask task = new SaveTask();
        task.onPreExecute();
        task.doInBackground();
        task.onPostExecute(null);
    }

    /**
     * Order matters for uploads: the job's files come first, then its resources, then each
     * subtask's files and resources. File entries are retagged "files", and each resource string
     * is wrapped in a new entry typed "voice" or "pic" by isAudioFile.
     */
    private void collectFiles() {

        if(job.getFiles()!=null) {
            for(GroupFileContent file : job.getFiles()) {
                file.setType("files");
            }
            pendingFiles.addAll(job.getFiles());
        }

        if(job.getResource()!=null) {
            for(String resource : job.getResource()) {
                GroupFileContent pic = new GroupFileContent();
                pic.setFile_url(resource);
                if(GroupsHelper.isAudioFile(pic.getFile_url())) {
                    pic.setType("voice");
                } else {
                    pic.setType("pic");
                }
                pendingFiles.add(pic);
            }
        }

        if(job.getSubtasks()!=null) {
            for(JobDetailContent subTask : job.getSubtasks()) {

                if(subTask.getFiles()!=null) {
                    for(GroupFileContent file : subTask.getFiles()) {
                        file.setType("files");
                    }
                    pendingFiles.addAll(subTask.getFiles());
                }

                if(subTask.getResource()!=null) {
                    for(String resource : subTask.getResource()) {
                        GroupFileContent pic = new GroupFileContent();
                        pic.setFile_url(resource);
                        if(GroupsHelper.isAudioFile(pic.getFile_url())) {
                            pic.setType("voice");
                        } else {
                            pic.setType("pic");
                        }
                        pendingFiles.add(pic);
                    }
                }
            }
        }
    }

    /**
     * Matches entries by URL and removes at most the first match from each list. The break right
     * after remove ends the for-each loop, which would otherwise throw
     * ConcurrentModificationException on the next step.
     */
    private void removeFile(GroupFileContent file) {

        if(job.getFiles()!=null) {
            for(GroupFileContent myFile : job.getFiles()) {
                if(myFile.getFile_url().equals(file.getFile_url())) {
                    job.getFiles().remove(myFile);
                    break;
                }
            }
        }

        if(job.getResource()!=null) {
            for(String myFile : job.getResource()) {
                if(myFile.equals(file.getFile_url())) {
                    job.getResource().remove(myFile);
                    break;
                }
            }
        }

        if(job.getSubtasks()!=null) {
            for(JobDetailContent subTask : job.getSubtasks()) {

                if(subTask.getFiles()!=null) {
                    for(GroupFileContent myFile : subTask.getFiles()) {
                        if(myFile.getFile_url().equals(file.getFile_url())) {
                            subTask.getFiles().remove(myFile);
                            break;
                        }
                    }
                }

                if(subTask.getResource()!=null) {
                    for(String myFile : subTask.getResource()) {
                        if(myFile.equals(file.getFile_url())) {
                            subTask.getResource().remove(myFile);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pictures and voice clips are moved to their cache path for the remote URL, while "files" are
     * copied so the local original stays in place.
     */
    private void applyUploadedUrl(String type, String localPath, String remoteUrl) {

        if(type.equals("pic")) {
            String newPath = GroupsHelper.getCachePathTruncated(remoteUrl);
            GroupsHelper.renameFile(localPath, newPath);
        } else if(type.equals("voice")) {
            String newPath = GroupsHelper.getVoiceCachePath(remoteUrl);
            GroupsHelper.renameFile(localPath, newPath);
        } else if(type.equals("files")) {
            String newPath = GroupsHelper.buildCachePath(remoteUrl);
            GroupsHelper.copyFileSafe(localPath, newPath);
        }
    }

    /**
     * job.getFiles is not touched here because its entries are the same objects as in
     * pendingFiles. set() keeps the list size unchanged, so it is allowed inside the for-each
     * loop.
     */
    private void replaceFileUrl(String oldUrl, String newUrl) {

        for(GroupFileContent file : pendingFiles) {
            if(file.getFile_url().equals(oldUrl)) {
                file.setFile_url(newUrl);
            }
        }

        if(job.getResource()!=null) {
            for(String file : job.getResource()) {
                if(file.equals(oldUrl)) {
                    int index = job.getResource().indexOf(file);
                    job.getResource().set(index, newUrl);
                }
            }
        }

        if(job.getSubtasks()!=null) {
            for(JobDetailContent subTask : job.getSubtasks()) {
                if(subTask.getResource()!=null) {
                    for (String file : subTask.getResource()) {
                        if(file.equals(oldUrl)) {
                            int subIndex = subTask.getResource().indexOf(file);
                            subTask.getResource().set(subIndex, newUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins owner user ids with "|"; for example, ids 3 and 7 give "3|7", and a null or empty list
     * gives "".
     */
    private String joinOwnerIds(ArrayList<GroupUser> owners) {

        if(owners==null || owners.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for(GroupUser owner : owners) {
            result.append(owner.getUser_id());
            if(owners.indexOf(owner)<owners.size()-1) {
                result.append("|");
            }
        }
        return result.toString();
    }

    /**
     * A separator is added only once the builder already holds text, so ids a and b give "a|b" and
     * no files give "".
     */
    private String joinFileIds(JobDetailContent job) {

        StringBuilder result = new StringBuilder("");
        if(job.getFiles()!=null) {
            for(GroupFileContent file : job.getFiles()) {
                if(!result.toString().equals("")) {
                    result.append("|");
                }
                result.append(file.getId());
            }
        }
        return result.toString();
    }

    private String joinFollowerIds(ArrayList<String> followers) {

        if(followers==null || followers.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for(String follower : followers) {
            result.append(follower);
            if(followers.indexOf(follower)<followers.size()-1) {
                result.append("|");
            }
        }
        return result.toString();
    }

    /**
     * Flattens each subtask into a SubTaskLiteContent with its lists joined by "|"; with no
     * subtasks, fastjson serializes the empty list as "[]".
     */
    private String buildSubtasksJson() {
        ArrayList<SubTaskLiteContent> subtasks = new ArrayList<SubTaskLiteContent>();
        if(job.getSubtasks()!=null) {
            for(JobDetailContent subTask : job.getSubtasks()) {
                SubTaskLiteContent lite = new SubTaskLiteContent();
                lite.setEnd_date(subTask.getEnd_date());
                lite.setStart_date(subTask.getStart_date());
                lite.setContent(subTask.getContent());
                lite.setContent_rich(subTask.getContent_rich());
                lite.setFile_id(joinFileIds(subTask));
                lite.setOwner_user_ids(joinOwnerIds(subTask.getOwners()));
                lite.setFollower_user_ids(joinFollowerIds(subTask.getFollowers()));
                lite.setResource(joinResources(subTask));
                lite.setLevel(subTask.getLevel());
                lite.setResource_length(joinResourceLengths(subTask));
                lite.setNotice_set(joinNoticeSet(subTask.getNotice_set()));
                lite.setCustomer_id(subTask.getCustomer_id());
                subtasks.add(lite);
            }
        }
        return JSON.toJSONString(subtasks);
    }

    private String joinNoticeSet(ArrayList<String> notices) {

        if(notices==null || notices.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for(String follower : notices) {
            result.append(follower);
            if(notices.indexOf(follower)<notices.size()-1) {
                result.append("|");
            }
        }
        return result.toString();
    }

    /**
     * A null list gives "", and so does an empty one, because the loop never runs.
     */
    private String joinResourceLengths(JobDetailContent job) {

        if(job.getResource_length() == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for(String length : job.getResource_length()) {
            if(!result.toString().equals("")) {
                result.append("|");
            }
            result.append(length);
        }
        return result.toString();
    }

    /**
     * Called after the uploads, so any resource that was uploaded is already joined by its remote
     * URL.
     */
    private String joinResources(JobDetailContent job) {

        if(job.getResource() == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for(String resource : job.getResource()) {
            if(!result.toString().equals("")) {
                result.append("|");
            }
            result.append(resource);
        }
        return result.toString();
    }

    /**
     * Callbacks come in the order onSaveStart, onSaveEnd, and then either onItemSaved or
     * onSaveFailed.
     */
    public interface SaveListener {
        public void onSaveStart();
        public void onSaveEnd();
        public void onSaveFailed();
        public void onItemSaved(JobItemContent job);
    }

    private SaveListener listener = null;
    /**
     * An empty string selects createTask and any other value selects addSubTask, so it must never
     * be null.
     */
    private String parentJobId = "";
    private String workplanId = "";

    private boolean suppressRefresh = false;

    /**
     * Saves a top-level task; parentJobId and workplanId keep their "" defaults.
     */
    public JobSaver(JobDetailContent job, String ownerType, SaveListener listener, boolean suppressRefresh) {
        this.job = job;
        this.ownerType = ownerType;
        this.listener = listener;
        // The user is read once here, so a sign-in or sign-out after construction is not seen by
        // the task.
        currentUser = SessionManager.getCurrentUser();
        this.suppressRefresh = suppressRefresh;

        // collect files to upload
        collectFiles();
    }

    /**
     * Saves a subtask of parentJobId when that value is non-empty; suppressRefresh keeps its false
     * default.
     */
    public JobSaver(
            JobDetailContent job,
            String parentJobId,
            String workplanId,
            String ownerType,
            SaveListener listener) {

        this.job = job;
        this.listener = listener;
        this.workplanId = workplanId;
        this.parentJobId = parentJobId;
        this.ownerType = ownerType;
        currentUser = SessionManager.getCurrentUser();

        // collect files to upload
        collectFiles();
    }

    /**
     * For MSG_ITEM, msg.obj must be a JobItemContent; any other what value is ignored.
     */
    public void dispatchMessage(Message msg)
    {
        int what = msg.what;

        if(what == MSG_ITEM)
        {
            JobItemContent item = (JobItemContent) msg.obj;

            if(listener!=null) {
                listener.onItemSaved(item);
            }
        } else if(what == MSG_FAILED) {
            if(listener!=null) {
                listener.onSaveFailed();
            }

        }
    }
}
