/*
 * Collects members to add to a group as userId|username|group_id strings, and submit posts them as
 * a JSON array through GroupApi.createGroupMembers on NetTask.executor. AddMemberTask shows a
 * non-cancelable progress dialog while it runs. On success it turns the returned items into
 * GroupUser objects, adds them to the cached groups and calls onSuccess. Failures call onFailure
 * with the tag given to the constructor, except error code 60042, which opens
 * GroupsHelper.showMemberLimitDialog instead.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.AddMemberResultContent;
import com.jalvenix.content.AddMemberResultContent.AddMemberItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;

import java.util.ArrayList;

public class GroupMemberAdder {
    private Activity activity = null;
    private String groupId = "";
    private ArrayList<String> memberEntries = new ArrayList<String>();
    private AddMemberCallback callback = null;
    private Object failureTag = null;

    public GroupMemberAdder(Activity activity, String groupId, Object failureTag, AddMemberCallback callback) {
        this.activity = activity;
        this.groupId = groupId;
        this.failureTag = failureTag;
        this.callback = callback;
    }

    /**
     * group_id must not be null. An empty one is replaced by the company's no-department group id
     * when company info is cached; otherwise it stays empty. For example, addEntry("7", "Ann",
     * "g3") stores 7|Ann|g3.
     */
    public void addEntry(String userId, String username, String group_id) {

        // 如果部门id为空设置为其他部门_群id
        if (group_id.equals("")) {
            GroupInfo company = GroupDataService.getInstance().getCompanyGroupInfo();
            if (company != null) {
                group_id = company.getNoDepartment().getGroup_id();
            }
        }

        String entry = userId + "|" + username + "|" + group_id;
        this.memberEntries.add(entry);
    }

    /**
     * Skips items whose group is not cached. Each kept user gets role 0 and is added to that
     * group's cached member list as well as to the returned list.
     */
    public ArrayList<GroupUser> toGroupUsers(ArrayList<AddMemberItemContent> addMemberContents) {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        if (addMemberContents != null) {
            for (AddMemberItemContent content : addMemberContents) {
                GroupInfo group = GroupDataService.getInstance().findGroupInfo(content.getGroup_id());
                if (group != null) {
                    GroupUser usr = new GroupUser();
                    usr.setUser_id(content.getUser_id());
                    usr.setNickname(content.getNickname());
                    usr.setAvatar(content.getAvatar());
                    usr.setUser_role(0);

                    group.addGroupUser(usr);
                    users.add(usr);
                }
            }
        }
        return users;
    }

    /**
     * Entries are kept after submission, so calling submit again sends them again. With no entries
     * it does nothing.
     */
    public void submit() {
        if (!this.memberEntries.isEmpty()) {
            new AddMemberTask().executeOnExecutor(NetTask.executor);
        }
    }

    public class AddMemberTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;
        private AddMemberResultContent result = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Without a current user no request is made and result stays null.
            UserProfile user = UserSession.getCurrentUser();
            if (user != null) {
                String userId = user.getId();
                String token = user.getToken();
                String postData = JSON.toJSONString(memberEntries);

                result = GroupApi.createGroupMembers(userId, token, postData, groupId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The dialog opened in onPreExecute is closed before the result is handled.
            progressDialog.cancel();

            if (GroupsHelper.checkResponse(result, activity, false)) {
                if (callback != null) {
                    callback.onSuccess(toGroupUsers(result.getData()));
                    GroupsHelper.showToast("添加成员成功", 10);
                }
            } else {
                // The null check sends a missing result to the generic failure branch. Toasts are
                // shown only when a callback is set.
                if (result != null && result.getErrorcode().equals("60042")) {
                    GroupsHelper.showMemberLimitDialog(activity);
                } else {
                    if (callback != null) {
                        callback.onFailure(failureTag);
                        GroupsHelper.showToast("添加成员失败", 10);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogs.createTitledProgressDialog(activity, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public AddMemberCallback getCallback() {
        return callback;
    }

    public void setCallback(AddMemberCallback callback) {
        this.callback = callback;
    }

    public static interface AddMemberCallback {
        public void onSuccess(Object tag);

        public void onFailure(Object tag);
    }
}
