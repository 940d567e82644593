/*
 * Shows a list of users that come either from recommendations for the signed-in user or from a
 * keyword search, and lets the user add each one as a contact or invite them into a group.
 * onCreate reads the group id, keyword and entry mode from the launching intent, replacing any
 * missing value with an empty string, then builds the views and starts the first query.
 * SearchUsersTask fetches on NetTask.executor and refills the users list that UserListAdapter
 * draws from, and starting a new search cancels the previous task. Rows start AddContactTask when
 * groupId is empty and InviteUserTask otherwise, and both redraw the list after an accepted
 * response.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SeachUserContent;
import com.jalvenix.content.UserListContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SearchUserActivity extends GroupsBaseActivity {

    private ListView inviteList;
    private ArrayList<GroupUser> userList;

    private EditText searchInput;
    private Button searchButton;
    private LinearLayout leftButton;
    private TextView titleText;
    private RelativeLayout searchRoot;

    /**
     * Empty string means contact mode; any other value is the group that rows invite into and
     * check membership against.
     */
    private String groupId;

    /**
     * Sent to GroupApi.searchUser; set from the intent, then replaced on each non-blank button
     * press before startSearch runs.
     */
    private String searchKeyword;

    /**
     * The running search, or null once its onPostExecute has run; startSearch cancels a non-null
     * one so only the latest query fills the list.
     */
    private SearchUsersTask searchTask = null;

    /**
     * Shown only after an accepted response leaves users empty; hidden again when the next search
     * starts.
     */
    private TextView emptyHint;

    /**
     * The entryMode check is made separately in doInBackground and onPostExecute, so the mode must
     * stay fixed while a task is running.
     */
    public class SearchUsersTask extends AsyncTask<Void, Void, Void> {
        /**
         * Only one of these two results is filled per run, matching the mode branch taken in
         * doInBackground.
         */
        private SeachUserContent searchResult;
        private UserListContent recommendResult;
        @Override
        protected Void doInBackground(Void... params) {
            // Calling equals directly on entryMode relies on onCreate having replaced a missing
            // extra with an empty string.
            if(entryMode.equals("INTENT_RECOMMEND_USER"))
                recommendResult = GroupApi.getRecommends(currentUser.getId(), currentUser.getToken());
            else
                searchResult = GroupApi.searchUser(searchKeyword);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Clearing the reference lets the next startSearch skip the cancel of a task that has
            // already finished.
            searchTask = null;

            loadingView.setVisibility(View.INVISIBLE);
            inviteList.setVisibility(View.VISIBLE);

            // The list is emptied before the response is checked, so a rejected response leaves an
            // empty list with the hint still hidden.
            users.clear();

            if(entryMode.equals("INTENT_RECOMMEND_USER")) {

                // Only a response accepted by GroupsHelper.checkResponse adds users and can show
                // the empty hint.
                if(GroupsHelper.checkResponse(recommendResult, SearchUserActivity.this, true)) {
                    if(recommendResult.getData()!=null)
                        users.addAll(recommendResult.getData());

                    if(users.isEmpty())
                        emptyHint.setVisibility(View.VISIBLE);
                }
            } else {
                if (GroupsHelper.checkResponse(searchResult, SearchUserActivity.this, true)) {
                    // A null item list adds nothing, so users stays empty and the empty hint is
                    // shown.
                    if (searchResult.getData().getItems() != null)
                        users.addAll(searchResult.getData().getItems());

                    if (users.isEmpty())
                        emptyHint.setVisibility(View.VISIBLE);
                }
            }

            // Runs on every path, so rows from the previous query disappear even when the response
            // was rejected.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // The list and hint are hidden while loading so stale rows are not shown under the
            // spinner.
            loadingView.setVisibility(View.VISIBLE);
            inviteList.setVisibility(View.INVISIBLE);
            emptyHint.setVisibility(View.INVISIBLE);

            super.onPreExecute();
        }
    }


    /**
     * Must run after setContentView and after onCreate has read entryMode and searchKeyword, since
     * both shape the views set up here.
     */
    public void initViews() {
        inviteList = (ListView) this.findViewById(R.id.invite_concat_list);
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        searchRoot = (RelativeLayout) findViewById(R.id.invite_concat_search_root);

        emptyHint = (TextView) findViewById(R.id.empty_hint);

        searchInput = (EditText) this.findViewById(R.id.invite_concat_search);
        // Prefills the box with the keyword from the intent, or leaves it empty when none was
        // passed.
        searchInput.setText(searchKeyword);

        searchButton = (Button) this
                .findViewById(R.id.invite_concat_search_btn);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = searchInput.getText().toString();

                // Input of only spaces trims to empty, so it shows the toast and no search runs; a
                // non-blank keyword is stored untrimmed.
                if (keyword.trim().equals("")) {
                    GroupsHelper.showToast("请输入关键词",10);
                } else {
                    searchKeyword = keyword;

                    GroupsHelper.hideKeyboard(SearchUserActivity.this, searchInput);

                    startSearch();
                }

            }
        });


        leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchUserActivity.this.finish();
            }
        });

        titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("搜索");

        // Created before any search starts, because SearchUsersTask.onPostExecute calls
        // notifyDataSetChanged on it.
        adapter = new UserListAdapter();
        inviteList.setAdapter(adapter);

        // Recommendation mode hides the search bar and replaces the title and empty-hint texts;
        // every other mode keeps the search layout.
        if(entryMode.equals("INTENT_RECOMMEND_USER")) {
            searchRoot.setVisibility(View.GONE);
            titleText.setText("你可能认识");
            emptyHint.setText("没有找到你可能认识的人");
        }
        else {
            searchRoot.setVisibility(View.VISIBLE);
            titleText.setText("搜索");
            emptyHint.setText("没有搜索到相关的用户");
        }

    }

    /**
     * Cancelling with true allows the old task's thread to be interrupted, and a cancelled
     * AsyncTask runs onCancelled instead of onPostExecute, so its results never reach users.
     */
    private void startSearch() {

        if(searchTask != null) {
            searchTask.cancel(true);
        }

        searchTask = new SearchUsersTask();
        // Runs on the shared NetTask.executor instead of AsyncTask's default serial executor.
        searchTask.executeOnExecutor(NetTask.executor);

    }

    /**
     * Shared by SearchUsersTask and UserListAdapter; it is changed only in onPostExecute, which
     * runs on the main thread.
     */
    private ArrayList<GroupUser> users = new ArrayList<GroupUser>();


    private UserListAdapter adapter;

    private LoadingView loadingView;

    private String entryMode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);

        // Each extra falls back to an empty string so later equals calls and the group-id test in
        // getView work without null checks.
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");

        if(groupId == null)
            groupId = "";

        searchKeyword = getIntent().getStringExtra("INTENT_SEARCH_KEY");
        if(searchKeyword == null)
            searchKeyword = "";

        entryMode = getIntent().getStringExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY");
        if(entryMode == null)
            entryMode = "";

        initViews();

        // In search mode this sends searchKeyword as it is, which is an empty string when the
        // intent carried no keyword.
        startSearch();

    }

    @Override
    public void onCurrentUserChanged(boolean isCertified) {

    }


    /**
     * Invites one user into groupId; the user is sent as a JSON array built by userToJson.
     */
    public class InviteUserTask extends AsyncTask<Void, Void, Void>{

        private GroupInfoContent result = null;
        private ProgressDialog progressDialog = null;

        private GroupUser user;
        InviteUserTask(GroupUser user) {
            this.user = user;
        }
        @Override
        protected Void doInBackground(Void... params) {
            result = GroupApi.inviteMember(currentUser.getId(),
                    currentUser.getToken(), groupId, userToJson(user));
            return null;
        }

        protected void onPostExecute(Void arg) {

            progressDialog.cancel();

            if(GroupsHelper.checkResponse(result, SearchUserActivity.this, false)) {
                // The list is redrawn only when the returned group data contains this user; the
                // redraw reads membership through isMemberOfGroup from GroupDataService, not from
                // this result.
                if(null != result.getData().getUser(user.getUser_id())) {
                    adapter.notifyDataSetChanged();
                }
            }

            super.onPostExecute(arg);
        };

        @Override
        protected void onPreExecute() {

            // A non-cancelable dialog blocks further taps until the request returns and
            // onPostExecute closes it.
            progressDialog = DialogUtils.createTitledProgressDialog(SearchUserActivity.this, "提交中...");
            progressDialog.setCancelable(false);

            progressDialog.show();
            super.onPreExecute();
        }
    }


    /**
     * Adds the row's user as a contact by id and nickname; unlike InviteUserTask, a rejected
     * response also shows a failure toast here.
     */
    public class AddContactTask extends AsyncTask<Void, Void, Void>{

        private BaseContent result = null;
        private ProgressDialog progressDialog = null;

        private GroupUser user;
        AddContactTask(GroupUser user) {
            this.user = user;
        }
        @Override
        protected Void doInBackground(Void... params) {
            result = GroupApi.addP2PContact(currentUser.getId(),
                    currentUser.getToken(), user.getUser_id(), user.getNickname());
            return null;
        }

        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);
            progressDialog.cancel();

            if(GroupsHelper.checkResponse(result, SearchUserActivity.this, false)) {
                adapter.notifyDataSetChanged();
            }
            else
            {
                GroupsHelper.showToast("操作失败",10);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog =
                    DialogUtils.createTitledProgressDialog(SearchUserActivity.this, "提交中...");
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }




    /**
     * Reads cached group info for groupId; getView calls it only when groupId is not empty.
     */
    private boolean isMemberOfGroup(GroupUser user) {
        if(GroupDataService.getInstance().findGroupInfo(groupId).isUserInGroup(user.getUser_id()))
            return true;
        return false;
    }



    public class UserListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            if(users == null)
                return 0;
            else
                return users.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the list is empty; otherwise the position is passed straight to
            // the list.
            if(users == null || users.isEmpty())
                return null;
            else
                return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell users apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            View view = convertView;
            if(convertView != null && convertView.getTag() == null ) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                view = getLayoutInflater().inflate(R.layout.group_member_listarry, null);

                viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView)view.findViewById(R.id.contact_name);
                viewHolder.avatarView = (ImageView)view.findViewById(R.id.contact_avatar);
                viewHolder.adminIcon = (ImageView)view.findViewById(R.id.contact_icon_is_admin);
                viewHolder.removeIcon = (ImageView)view.findViewById(R.id.contact_icon_remove);
                viewHolder.setAdminIcon = (ImageView)view.findViewById(R.id.contact_icon_set_admin);
                viewHolder.selectIcon = (ImageView)view.findViewById(R.id.contact_select_icon);
                viewHolder.hintText = (TextView)view.findViewById(R.id.contact_select_hint);
                viewHolder.inviteButton = (Button)view.findViewById(R.id.contact_invite_btn);

                view.setTag(viewHolder);
            }

            // The cast is safe for any position the ListView asks about, since getCount matches
            // the size of users.
            final GroupUser user = (GroupUser) getItem(position);

            //未指定群组时按联系人处理
            if(groupId.equals("")) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
                viewHolder.removeIcon.setVisibility(View.GONE);
                viewHolder.setAdminIcon.setVisibility(View.GONE);
                viewHolder.adminIcon.setVisibility(View.INVISIBLE);

                // selectIcon is first made visible and then hidden here, so it ends up hidden.
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.inviteButton.setText("添加");
                // The listener is set again on every bind so a reused row acts on the user now
                // shown in it.
                viewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //添加联系人
                        AddContactTask task = new AddContactTask(user);
                        task.executeOnExecutor(NetTask.executor);
                    }
                });


                // The signed-in user's own row shows neither the hint nor the add button.
                if(user.getUser_id().equals(currentUser.getId())) {
                    viewHolder.hintText.setVisibility(View.GONE);
                    viewHolder.inviteButton.setVisibility(View.GONE);
                }

                else {
                    viewHolder.hintText.setVisibility(View.GONE);
                    viewHolder.inviteButton.setVisibility(View.VISIBLE);

                    viewHolder.hintText.setText("已是联系人");
                }
            }
            else {

                viewHolder.selectIcon.setVisibility(View.VISIBLE);
                viewHolder.removeIcon.setVisibility(View.GONE);
                viewHolder.setAdminIcon.setVisibility(View.GONE);
                viewHolder.adminIcon.setVisibility(View.INVISIBLE);

                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.inviteButton.setText("添加");
                viewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //邀请联系人入群
                        InviteUserTask task = new InviteUserTask(user);
                        task.executeOnExecutor(NetTask.executor);
                    }
                });

                // Order matters: the own-account check comes first, then membership, and only a
                // non-member who is not the signed-in user gets the invite button.
                if(user.getUser_id().equals(currentUser.getId())) {
                    viewHolder.hintText.setVisibility(View.GONE);
                    viewHolder.inviteButton.setVisibility(View.GONE);
                }

                else if(isMemberOfGroup(user)) {
                    viewHolder.hintText.setVisibility(View.VISIBLE);
                    viewHolder.inviteButton.setVisibility(View.GONE);

                    viewHolder.hintText.setText("已在群组中");
                }

                else {
                    viewHolder.hintText.setVisibility(View.GONE);
                    viewHolder.inviteButton.setVisibility(View.VISIBLE);
                }

            }


            viewHolder.nameText.setText(user.getNickname());


            // Shows the default avatar bitmap while the image loads or when none is available,
            // using the activity's imageCache.
            ImageLoader.getInstance().displayDisk(user.getAvatar(), viewHolder.avatarView, DefaultBitmaps.getAvatarNull(), imageCache);


            return view;
        }


        /**
         * Holds the row's child views so a bound row can be updated without repeating
         * findViewById.
         */
        public class ViewHolder {
            TextView nameText;
            ImageView avatarView;
            ImageView adminIcon;
            ImageView removeIcon;
            ImageView setAdminIcon;
            ImageView selectIcon;

            TextView hintText;

            Button inviteButton;
        }


    }

    /**
     * Wraps the single user in a list, so the payload is a one-element JSON array such as [{...}],
     * with GroupsHelper.EmptyValueFilter applied during serialization.
     */
    public String userToJson(GroupUser user) {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        users.add(user);
        return JSON.toJSONString(users, new GroupsHelper.EmptyValueFilter());
    }



}
