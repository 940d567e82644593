/*
 * Opens or creates a chat for a set of members, optionally carrying a file or share text. Entry
 * points first check for a two-person selection, which goes to a one-to-one chat with the member
 * who is not the current user. Otherwise they reuse a known group whose members are exactly the
 * requested set, searched in the company group and the cached group list. Only when no such group
 * exists do they start `GroupCreateTask`, which creates the group on the server and opens it.
 * `GroupMemberAddTask` replaces the members of an existing topic instead. Both tasks finish the
 * calling activity when they complete.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.CreateGroupContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;

import java.util.ArrayList;

public class GroupLauncher
{
    /**
     * 拼接成员昵称作为群名，最多保留20个字符
     */
    private static String joinNicknames(ArrayList<GroupUser> list)
    {
        StringBuilder builder = new StringBuilder();
        
        for(int i = 0; i < list.size(); i++)
        {
            builder.append(list.get(i).getNickname());
            
            if(i != list.size() - 1)
            {
                builder.append(",");
            }
        }
        
        // Strings shorter than 20 characters are kept as they are. Longer ones are cut to their
        // first 20 characters, so "aaaaaaaa,bbbbbbbb,cccccccc" (26 characters) becomes
        // "aaaaaaaa,bbbbbbbb,cc".
        return builder.length() < 20 ? builder.toString() : builder.substring(0, 20);
    }
    
    /**
     * Joins member ids with "|" and no trailing separator, for example ids 12, 34 and 56 become
     * "12|34|56". An empty list gives an empty string.
     */
    private static String joinUserIds(ArrayList<GroupUser> list)
    {
        StringBuilder builder = new StringBuilder();
        
        for(int i = 0; i < list.size(); i++)
        {
            builder.append(list.get(i).getUser_id());
            
            if(i != list.size() - 1)
            {
                builder.append("|");
            }
        }
        return builder.toString();
    }
    
    /**
     * Gathers candidate groups from two sources: the company group's sub-groups that the current
     * user belongs to, and the cached group list. It returns the first group whose member set
     * equals the requested one. Because the same group can appear in both sources, the
     * company-derived copy is checked first.
     */
    private static GroupInfo findExistingGroup(ArrayList<GroupUser> list)
    {
        UserProfile profile = UserSession.getCurrentUser();
        
        ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
        
        GroupInfo gAll = GroupDataService.getInstance().getCompanyGroupInfo();
        if(gAll != null && profile != null)
        {
            groups.addAll(
                    gAll.getBelongGroups(profile.getId()));
        }
        
        if(GroupDataService.getInstance().getCachedGroupList() != null)
        {
            groups.addAll(GroupDataService.getInstance().getCachedGroupList());
        }
        
        for(GroupInfo temp : groups)
        {
            // Equal sizes plus every requested user being found in the group together mean the two
            // member sets are equal, as long as the requested list has no duplicate ids. An empty
            // request matches the first group that has zero members.
            if(temp.getGroup_users() != null && temp.getGroup_users().size() == list.size())
            {
                boolean match = true;
                for(GroupUser user : list)
                {
                    if(temp.getUser(user.getUser_id()) == null)
                    {
                        match = false;
                        break;
                    }
                }
                
                if(match)
                {
                    return temp;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Acts only when exactly two members are given; any other size, or null, does nothing. The
     * member whose id differs from the current user's id is the chat partner, and "ssl_" is put in
     * front of that id.
     */
    public static void openDirectChat(Activity activity, ArrayList<GroupUser> list)
    {
        UserProfile profile = UserSession.getCurrentUser();
        if(list != null && list.size() == 2)
        {
            GroupUser anotherOne = null;
            if(list.get(0).getUser_id().equals(profile.getId()))
            {
                anotherOne = list.get(1);
            }
            else
            {
                anotherOne = list.get(0);
            }
            ActivityLauncher.openPrivateChat(activity, "ssl_" + anotherOne.getUser_id());
        }
    }

    /**
     * A two-member selection leads to a one-to-one chat and finishes the activity without any
     * network call. Larger selections replace the members of the given topic through
     * `GroupMemberAddTask`, which finishes the activity itself. A null selection simply finishes
     * the activity.
     */
    public static void createGroup(GroupsBaseActivity activity, String topic, ArrayList<GroupUser> userSelected)
    {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        
        if(userSelected != null)
        {
            if(userSelected.size() == 2)
            {
                UserProfile profile = UserSession.getCurrentUser();
                GroupUser anotherOne = null;
                if(userSelected.get(0).getUser_id().equals(profile.getId()))
                {
                    anotherOne = userSelected.get(1);
                }
                else
                {
                    anotherOne = userSelected.get(0);
                }
                ActivityLauncher.shareFileToP2pChat(activity, anotherOne.getUser_id(), anotherOne.getNickname(), anotherOne.getAvatar(), null, "");
                activity.finish();
                return;
            }
            
            users.addAll(userSelected);
            
            new GroupMemberAddTask(activity, topic, userSelected).executeOnExecutor(NetTask.executor, new Void[0]);
        }
        else
        {
            activity.finish();
        }
    }

    /**
     * Returns silently when the group is not in the local data. If the current user already
     * belongs to the group, the file is opened in that group directly.
     */
    public static void sendFileToGroup(Activity activity, String group_id, GroupFileContent file)
    {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        UserProfile profile = UserSession.getCurrentUser();
        GroupInfo ii = GroupDataService.getInstance().findGroupInfo(group_id);
        
        if(ii == null)
        {
            return;
        }

        // The current user is not a member, so the target becomes the group's members plus the
        // current user. An existing group with exactly those members is reused; otherwise a new
        // group is created with the file attached.
        if(ii.getUser(profile.getId()) == null)
        {
            if(ii.getGroup_users() != null)
            {
                users.addAll(ii.getGroup_users());
            }
            
            GroupUser me = GroupDataService.getInstance().getUserById(profile.getId());
            if(me != null)
            {
                users.add(me);
            }

            ii = findExistingGroup(users);
        }

        if(ii != null)
        {
            ActivityLauncher.openChatWithFile(activity, ii.getGroup_id(), ii.getGroup_name(), file, "");
        }
        else
        {
            new GroupCreateTask(activity, joinUserIds(users), joinNicknames(users), file, "").executeOnExecutor(NetTask.executor, new Void[0]);
        }
    }
    
    /**
     * Follows the same lookup and creation path as `sendFileToGroup`, but carries share text
     * instead of a file.
     */
    public static void shareToGroup(Activity activity, String group_id, String share_content)
    {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        UserProfile profile = UserSession.getCurrentUser();
        GroupInfo ii = GroupDataService.getInstance().findGroupInfo(group_id);

        if(ii == null)
        {
            return;
        }
        
        if(ii.getUser(profile.getId()) == null)
        {
            if(ii.getGroup_users() != null)
            {
                users.addAll(ii.getGroup_users());
            }
            
            GroupUser me = GroupDataService.getInstance().getUserById(profile.getId());
            if(me != null)
            {
                users.add(me);
            }

            ii = findExistingGroup(users);
        }

        if(ii != null)
        {
            ActivityLauncher.openChatWithFile(activity, ii.getGroup_id(), ii.getGroup_name(), null, share_content);
        }
        else
        {
            new GroupCreateTask(activity, joinUserIds(users), joinNicknames(users), null, share_content).executeOnExecutor(NetTask.executor, new Void[0]);
        }
    }

    /**
     * Two members lead to a one-to-one chat. Larger lists reuse an existing group with exactly
     * those members, or create one. When creation is needed, the activity is finished by
     * `GroupCreateTask` rather than here.
     */
    public static void openChatWith(Activity activity, ArrayList<GroupUser> list)
    {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        UserProfile profile = UserSession.getCurrentUser();
        if(list != null)
        {
            if(list.size() == 2)
            {
                GroupUser anotherOne = null;
                if(list.get(0).getUser_id().equals(profile.getId()))
                {
                    anotherOne = list.get(1);
                }
                else
                {
                    anotherOne = list.get(0);
                }
                ActivityLauncher.shareFileToP2pChat(activity, anotherOne.getUser_id(), anotherOne.getNickname(), anotherOne.getAvatar(), null, "");
                activity.finish();
            }
            else
            {
                users.addAll(list);
                GroupInfo ii = findExistingGroup(users);
                if(ii != null)
                {
                    ActivityLauncher.openChatWithFile(activity, ii.getGroup_id(), ii.getGroup_name(), null, "");
                    activity.finish();
                }
                else
                {
                    new GroupCreateTask(activity, joinUserIds(users), joinNicknames(users), null, "").executeOnExecutor(NetTask.executor, new Void[0]);
                }
            }
        }
        else
        {
            activity.finish();
        }
    }


    /**
     * Creates a temporary group on the server from "|"-joined ids and a name. On success it opens
     * the new group's chat with the optional file or share text. A non-cancelable progress dialog
     * blocks the screen until the request returns.
     */
    public static class GroupCreateTask extends AsyncTask<Void, Void, Void>
    {

        private ProgressDialog pd;
        private CreateGroupContent rst;
        private Activity contxt;
        private String userids;
        private String createdGroupName;
        private GroupFileContent fileContent;
        private String share_content;
        
        GroupCreateTask(Activity contxt, String userids, String createdGroupName, GroupFileContent fileContent, String share_content)
        {
            this.userids = userids;
            this.createdGroupName = createdGroupName;
            this.contxt = contxt;
            this.fileContent = fileContent;
            this.share_content = share_content;
        }

        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialogs.createTitledProgressDialog(contxt, "提交中...");
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            UserProfile profile = UserSession.getCurrentUser();
            if(profile != null)
            {
                // Without a logged-in profile, `rst` stays null and no request is made;
                // `onPostExecute` then still runs its response check on the null result.
                rst = GroupApi.createTempGroup(profile.getId(), profile.getToken(), profile.getCom_info().getId(), createdGroupName, userids);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            pd.cancel();
            
            // The calling activity is finished before the response is checked, so it closes
            // whether or not creation succeeded.
            contxt.finish();
            if(GroupsHelper.checkResponse(rst, contxt, false))
            {
                GroupsHelper.showToast("创建成功", 10);
                // On success, the task reconnects the group data service and stores the returned
                // group info locally before opening the chat, so the chat can find the new group.
                GroupDataService.getInstance().reconnectNow();
                GroupDataService.getInstance().replaceGroupInfo(rst.getData());
                
                ActivityLauncher.openChatWithFile(contxt, rst.getData().getGroup_id(), rst.getData().getGroup_name(), fileContent, share_content);
            }
        }
    }

    /**
     * Replaces the member list of an existing topic on the server with the selected users. It then
     * opens the updated group, or shows a failure toast when the response check fails or no data
     * comes back.
     */
    public static class GroupMemberAddTask extends AsyncTask<Void, Void, Void>
    {

        private ProgressDialog pd;
        private CreateGroupContent rst;
        private GroupsBaseActivity contxt;
        private ArrayList<GroupUser> users;
        private String topic;

        GroupMemberAddTask(GroupsBaseActivity activity, String topic, ArrayList<GroupUser> users)
        {
            this.users = users;
            this.contxt = activity;
            this.topic = topic;
        }

        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialogs.createTitledProgressDialog(contxt, "提交中...");
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            UserProfile profile = UserSession.getCurrentUser();

            
            // With no profile or an empty user list, no request is sent and `rst` stays null,
            // which leads to the failure toast.
            if(profile != null && users != null && users.size() != 0)
            {
                String userids = "";
                for(GroupUser user : users)
                {
                    userids += user.getUser_id();

                    // The separator test uses `indexOf`, which finds the first equal element. The
                    // last element gets no trailing "|", so ids 1, 2, 3 become "1|2|3".
                    if(users.indexOf(user) < users.size() - 1)
                    {
                        userids += "|";
                    }
                }
                rst = GroupApi.replaceTempGroupMembers(profile.getId(), profile.getToken(), topic, userids);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            pd.cancel();
            
            contxt.finish();
            
            if(GroupsHelper.checkResponse(rst, contxt, false) && rst.getData() != null)
            {
                GroupDataService.getInstance().replaceGroupInfo(rst.getData());
                ActivityLauncher.openChatWithFile(contxt, rst.getData().getGroup_id(), rst.getData().getGroup_name(), null, "");
            }
            else
            {
                GroupsHelper.showToast("操作失败", 10);
            }
        }
    }
}
