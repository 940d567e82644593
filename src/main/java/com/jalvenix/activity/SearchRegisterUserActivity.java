/*
 * Lets the user search registered users by keyword and add a result to a group, with groupId taken
 * from the launching intent or else the company's no-department group. The search button or the
 * keyboard's search action starts SearchUserTask, which calls GroupApi.searchUsers off the main
 * thread and then refills the shared users list that SearchResultAdapter renders. Each row's add
 * button runs AddMembersTask, which posts that user to GroupApi.addGroupMembers and, on success,
 * caches the user in GroupDataService under groupId. isMember reads that cache, so after the
 * adapter redraws, rows already in the group show a member notice instead of a button.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SearchRegisterUserContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SearchRegisterUserActivity extends GroupsBaseActivity {

    private LinearLayout clearButton;

    private EditText searchEdit;

    private TextView emptyHint;
    private ListView resultList;

    private LoadingView loadingView;

    private SearchResultAdapter adapter;
    /**
     * Holds the search in flight, or null once it has finished; starting a new search cancels this
     * one first, so only the latest keyword's results reach the list.
     */
    private SearchUserTask searchTask = null;
    /**
     * Backing list for SearchResultAdapter; it is cleared and refilled only in
     * SearchUserTask.onPostExecute, which runs on the main thread like the adapter's own calls.
     */
    private ArrayList<GroupUser> users = new ArrayList<GroupUser>();

    /**
     * Group that members are added to and that isMember checks; set once in onCreate.
     */
    private String groupId;
    /**
     * Fallback target, the company group's no-department group, read from GroupDataService when
     * the activity is constructed.
     */
    private String defaultGroupId = GroupDataService.getInstance().getCompanyGroupInfo()
                .getNoDepartment().getGroup_id();

    /**
     * Returns false when groupId is not in the local cache, and also when the user is not in
     * that group.
     */
    private boolean isMember(final String uid) {
        // Membership comes from GroupDataService's local cache, not from the server, so a user
        // cached by AddMembersTask counts as a member at once.
        GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupId);
        if (info == null) {
            return false;
        } else {
            GroupUser user = info.getUser(uid);
            if (user == null) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void onCurrentUserChanged(boolean userChanged) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An extra that is null and an extra that is empty both fall back to defaultGroupId; for
        // example, launching with no extra at all targets the no-department group.
        String group_id = getIntent().getStringExtra(
                "INTENT_GROUP_ID_KEY");
        if (group_id != null && !group_id.equals("")) { // 从部门添加成员
            groupId = group_id;
        } else { // 添加部门不限
            groupId = defaultGroupId;
        }
        // The layout must be set before initViews, which looks up every view with findViewById.
        setContentView(R.layout.activity_search_register_user);
        initViews();
    }

    /**
     * Wraps the single user in a list because AddMembersTask takes a list; the request runs on
     * NetTask.executor instead of the AsyncTask default.
     */
    public void addMember(GroupUser u) {
        ArrayList<GroupUser> select = new ArrayList<GroupUser>();
        select.add(u);
        new AddMembersTask(select).executeOnExecutor(NetTask.executor);
    }

    public class SearchUserTask extends AsyncTask<Void, Void, Void> {

        private String keyword = "";
        private SearchRegisterUserContent result = null;

        SearchUserTask(String kw) {
            keyword = kw;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; only the result is stored here, and all view changes wait
            // for onPostExecute.
            result = GroupApi.searchUsers(keyword);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Cleared first so the next search does not cancel a task that has already finished. A
            // cancelled task never reaches this method, because AsyncTask calls onCancelled
            // instead, so an older search cannot overwrite newer results.
            searchTask = null;
            loadingView.setVisibility(View.INVISIBLE);
            if (GroupsHelper.checkResponse(result, SearchRegisterUserActivity.this, true)) {
                users.clear();
                users.addAll(result.getData().getItems());
                // An empty result shows the empty hint and keeps the list hidden; onPreExecute
                // already hid both, so only the one to show needs setting.
                if (users.isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.INVISIBLE);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            } else {
                // On failure the users list is left untouched, so a list shown again still holds
                // the previous search's rows; error code 60042 opens the member-limit dialog and
                // leaves the list hidden.
                if (result != null && result.getErrorcode().equals("60042")) {
                    GroupsHelper.showMemberLimitDialog(SearchRegisterUserActivity.this);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                }
            }
            super.onPostExecute(unused);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the old results and the empty hint while the loading view shows, so stale rows
            // are not visible during a search.
            resultList.setVisibility(View.INVISIBLE);
            emptyHint.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public class AddMembersTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<GroupUser> selectedUsers = null;
        private BaseContent response;
        String hint = "";
        private ProgressDialog progressDialog = null;
        /**
         * Set in doInBackground when any selected id equals the current user's id, and read in
         * onPostExecute.
         */
        private boolean includesSelf = false;

        AddMembersTask(ArrayList<GroupUser> list) {
            selectedUsers = list;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // A null or empty list sends no request and leaves response null for checkResponse in
            // onPostExecute.
            if (selectedUsers == null || selectedUsers.size() == 0) {
                return null;
            }
            // Builds a pipe-separated id list: for users with ids a, b and c the string becomes
            // a|b|c, with no trailing separator after the last one.
            String userIds = "";
            for (GroupUser user : selectedUsers) {
                userIds += user.getUser_id();
                if (selectedUsers.indexOf(user) < selectedUsers.size() - 1) {
                    userIds += "|";
                }
                if (user.getUser_id().equals(currentUser.getId())) {
                    includesSelf = true;
                }
            }
            // The request carries the current user's id and token along with the target group and
            // the joined ids.
            response = GroupApi.addGroupMembers(currentUser.getId(),
                    currentUser.getToken(), groupId, userIds, true);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // The dialog is set in onPreExecute, which AsyncTask runs before this method.
            progressDialog.cancel();
            if (GroupsHelper.checkResponse(response, SearchRegisterUserActivity.this, false)) {
                // The company group info is read before the cache updates and stored back with
                // setCompanyGroupInfo after them, including after any reconnect.
                GroupInfo info = GroupDataService.getInstance().getCompanyGroupInfo();
                for (GroupUser user : selectedUsers) {
                    // Each user is cached as a role-0 member of groupId, so isMember turns true
                    // and the next notifyDataSetChanged hides that row's add button.
                    GroupUser copy = (GroupUser) user.clone();
                    copy.setUser_role(0);
                    GroupDataService.getInstance().addGroupUserToGroup(copy, groupId);
                }
                // Adding oneself changes the current user's own memberships, so the service is
                // reconnected and the projects are fetched again.
                if (includesSelf) {
                    GroupDataService.getInstance().reconnectNow();
                    GroupDataService.getInstance().requestProjects().executeTask();
                }
                GroupDataService.getInstance().setCompanyGroupInfo(info);

                adapter.notifyDataSetChanged();
            } else {
                // Error code 60042 gets the member-limit dialog; any other failure, a null
                // response included, shows a failure toast.
                if (response != null
                        && response.getErrorcode().equals("60042")) {
                    GroupsHelper.showMemberLimitDialog(SearchRegisterUserActivity.this);
                } else {
                    GroupsHelper.showToast("添加成员失败", 10);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledProgressDialog(
                    SearchRegisterUserActivity.this, "提交中...");
            // The dialog cannot be dismissed by the user, so it blocks further taps until
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    public void initViews() {
        ((LinearLayout) findViewById(R.id.groups_titlebar_left_btn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        ((LinearLayout) findViewById(R.id.groups_titlebar_right_btn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is trimmed, so a keyword of only spaces counts as empty and
                        // only shows a toast.
                        String keyword = searchEdit.getText().toString().trim();
                        if (keyword.equals("")) {
                            GroupsHelper.showToast("请输入搜索关键词", 10);
                        } else {
                            GroupsHelper.hideKeyboard(SearchRegisterUserActivity.this, searchEdit);
                            // Any running search is cancelled before the new one starts, so
                            // searchTask always names the latest search.
                            if (searchTask != null) {
                                searchTask.cancel(true);
                            }
                            searchTask = new SearchUserTask(keyword);
                            searchTask.executeOnExecutor(NetTask.executor);
                        }
                    }
                });
        clearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);
        // Starts hidden because the field starts empty; the TextWatcher below shows it once text
        // appears.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchEdit.getText().toString().equals("")) {
                    // Setting empty text fires the TextWatcher, which hides this button again.
                    searchEdit.setText("");
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.title_bar_search_edit);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Same search flow as the title bar button; only the search action is consumed, and other
        // actions return false so the system handles them.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = searchEdit.getText().toString().trim();
                    if (keyword.equals("")) {
                        GroupsHelper.showToast("请输入搜索关键词", 10);
                    } else {
                        GroupsHelper.hideKeyboard(SearchRegisterUserActivity.this,
                                searchEdit);
                        if (searchTask != null) {
                            searchTask.cancel(true);
                        }
                        searchTask = new SearchUserTask(keyword);
                        searchTask.executeOnExecutor(NetTask.executor);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        searchEdit.setHint("蓝湾ID,手机号码或email");
        searchEdit.requestFocus();
        searchEdit.addTextChangedListener(new TextWatcher() {
            // Holds the field's full text after the latest change so afterTextChanged can choose
            // the clear button's visibility.
            private CharSequence lastText = "";

            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence seq, int start, int count,
                    int after) {
                lastText = seq;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lastText.toString().equals("")) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        
        // The adapter is attached before any search runs, so it starts with the empty users list
        // and shows no rows.
        resultList = (ListView) findViewById(R.id.search_list);
        adapter = new SearchResultAdapter();
        resultList.setAdapter(adapter);
        
        emptyHint = (TextView) findViewById(R.id.empty_hint);
        emptyHint.setVisibility(View.INVISIBLE);
        
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        loadingView.setVisibility(View.INVISIBLE);
    }
    
    public class SearchResultAdapter extends BaseAdapter {
        
        public SearchResultAdapter() { }
        
        @Override
        public int getCount() {
            // Reads the activity's shared users list directly, so notifyDataSetChanged is enough
            // to show a new search's results.
            return users.size();
        }

        @Override
        public Object getItem(int index) {
            return users.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Every row gets the same id 0; the adapter does not report stable ids, so the list
            // does not use this value to match rows.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and keeps its child views in a
            // ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.contact_listarry, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
                holder.infoText = (TextView) convertView.findViewById(R.id.contact_info);
                holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
                holder.selectIcon = (ImageView) convertView
                        .findViewById(R.id.contact_select_icon);
                holder.inviteButton = (TextView) convertView
                        .findViewById(R.id.contact_invite_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 隐藏checkbox
            holder.selectIcon.setVisibility(View.GONE);
            
            // 添加按钮,已是成员时隐藏
            holder.inviteButton.setText("添加");
            holder.inviteButton.setBackgroundResource(R.drawable.blue_btn_bg);
            final GroupUser user = (GroupUser) getItem(position);
            // Checked on every bind, so after AddMembersTask caches a user and notifies the
            // adapter, that row switches to the member notice.
            if (isMember(user.getUser_id())) {
                holder.inviteButton.setVisibility(View.GONE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.infoText.setText("已是部门成员");
            } else {
                holder.inviteButton.setVisibility(View.VISIBLE);
                holder.inviteButton.setText("添加");
                holder.infoText.setVisibility(View.INVISIBLE);
            }
            
            // Set on every bind because a recycled row may have shown another user; the final user
            // captured here is the one this row now displays.
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMember(user);
                }
            });
            
            // 设置姓名
            holder.nameText.setText(user.getNickname());
            
            // 设置头像
            ImageLoader.getInstance().displayDisk(user.getAvatar(),
                    holder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);

            return convertView;
        }

        /**
         * Child views of one row, stored as that row view's tag.
         */
        public class ViewHolder {
            TextView nameText;
            TextView infoText;
            ImageView avatar;
            ImageView selectIcon;
            TextView inviteButton;
        }
    }
}
