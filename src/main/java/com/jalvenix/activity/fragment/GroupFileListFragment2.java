/*
 * Shows a paginated list of shared files for a visited file group or for a chat, which is a group
 * chat or, with a "p2p_" prefix, a one-to-one chat. bind picks the source before any view exists.
 * onCreateView then wires the adapter, pull-to-refresh and the load-more footer to loadFiles,
 * which starts a FileLoadTask only when none is running. The task fetches a page in the background
 * and, back on the UI thread, replaces or extends the shared files list that the adapter reads
 * directly. Row taps open a dialog whose delete callback prunes that same list.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.FileOperateDialog.OnFileDeleteListener;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;
import com.solmevia.utility.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;

public class GroupFileListFragment2 extends TabBaseFragment {

    private PullToRefreshListView listView = null;
    /**
     * Used only when visitGroup is null; a "p2p_" prefix marks a one-to-one chat, and anything
     * else is sent as a group chat id.
     */
    private String                chatId   = "";

    /**
     * Shared by the load task, the adapter, the delete callback and onFileAdded; the adapter keeps
     * no copy, so any change here needs notifyDataSetChanged.
     */
    private ArrayList<GroupFileContent> files = new ArrayList<GroupFileContent>();

    private GroupFileAdapter adapter;

    /**
     * Non-null while a request is in flight; loadFiles checks it so that pull-to-refresh and
     * load-more never run two fetches at once.
     */
    private FileLoadTask loadTask = null;

    private RelativeLayout         emptyHint;
    private VisitFileGroupContent  visitGroup;
    /**
     * Set after the first successful response so that refreshData stops starting automatic
     * refreshes once data has arrived.
     */
    private boolean                loaded       = false;
    private LoadMoreFooter         loadMoreFooter;

    /**
     * A refresh always asks for page 1, and load-more derives the next page from how many files
     * are held. For example, 40 files give 1 + 40/20 = 3, and 45 files also give 3 through integer
     * division. A call made while a task is running is dropped, not queued.
     */
    private void loadFiles(boolean isRefresh) {
        if (loadTask == null) {
            int page = 1;
            if (!isRefresh) {
                // pages hold 20 files each
                page = 1 + files.size() / 20;
            }
            loadTask = new FileLoadTask(page);
            loadTask.executeOnExecutor(NetTask.executor);
        }
    }

    private String getRawChatId() {
        // Removes the first "p2p_" found, so "p2p_123" becomes "123"; the pattern has no regex
        // metacharacters, so it matches literally.
        return chatId.replaceFirst("p2p_", "");
    }

    private boolean isGroupChat() {
        return !chatId.startsWith("p2p_");
    }

    private void updateEmptyHint() {
        if (files == null || files.isEmpty()) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the hint's layout space reserved.
            emptyHint.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeleteDialog(GroupFileContent file) {
        // The callback marks the host activity as changed, removes the file by equality from the
        // shared list, and then refreshes the rows and the empty hint; the host must be a
        // GroupFilePicListActivity for the cast to hold.
        FileOperateDialog d = new FileOperateDialog(activity, file, visitGroup,
                new OnFileDeleteListener() {

                    @Override
                    public void onFileDeleted(boolean needUpdate, GroupFileContent f) {
                        ((GroupFilePicListActivity)activity).hasUploaded = true;
                        files.remove(f);
                        adapter.notifyDataSetChanged();
                        updateEmptyHint();
                    }
                });
        d.show();
    }

    public void onFileAdded(GroupFileContent file, String foldername) {
        // Returns before onCreateView has built the adapter, so a file added then is not kept here
        // and appears only after a later load.
        if (adapter == null)
            return;

        // Only files from the "files" folder belong in this list; a new one goes to the top,
        // matching the order of the fetched pages.
        if (foldername.equals("files")) {
            if (files == null) {
                files = new ArrayList<GroupFileContent>();
            }
            files.add(0, file);
            updateEmptyHint();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs one page fetch. doInBackground only stores the response, and onPostExecute applies it
     * to the list and footer on the UI thread.
     */
    public class FileLoadTask extends AsyncTask<Void, Void, Void> {
        private GroupFileListContent result;
        private int                  page;
        
        FileLoadTask(int page){
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile user = SessionManager.getCurrentUser();
            // The source is chosen in this order: a visited file group first, then a group chat
            // using the full id, then a one-to-one chat using the id without its prefix and the
            // flag false.
            if (visitGroup != null)
                result = GroupApi.getGroupFileItems(user.getId(), user.getToken(), visitGroup.getId(),
                        visitGroup.getFolder_special(), page);
            else {
                if (isGroupChat()) {
                    result = GroupApi.getP2POrGroupFiles(user.getId(), user.getToken(), chatId, true, page);
                } else
                    result = GroupApi.getP2POrGroupFiles(user.getId(), user.getToken(), getRawChatId(), false,
                            page);
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 1 comes from pull-to-refresh, which has its own indicator, so only later pages
            // show the footer spinner.
            if(page>1){
                loadMoreFooter.showLoading();
            }
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // Cleared before the response is checked, so a failed load still lets the next refresh
            // or load-more start.
            loadTask = null;
            if(page == 1){
                listView.finishRefresh();
            }
            
            if (GroupsHelper.checkResponse(result, activity, false)) {
                loaded = true;
                if (files == null) {
                    files = new ArrayList<GroupFileContent>();
                }
                // Page 1 replaces the list and later pages append to it, so a refresh never
                // duplicates rows.
                if (page == 1) {
                    files.clear();
                }
                if (result.getData() != null) {
                    files.addAll(result.getData());
                    // A full page of 20 suggests more may follow, so the footer offers load-more;
                    // 7 items, for example, set it idle. When getData is null the footer keeps its
                    // earlier state.
                    if(result.getData().size() == 20){
                        loadMoreFooter.showLoadMore();
                    } else{
                        loadMoreFooter.showIdle();
                    }
                }
                updateEmptyHint();
                adapter.notifyDataSetChanged();
            } else{
                // On failure, page 1 needs nothing further because finishRefresh already ran; a
                // later page must take the footer out of its loading state.
                if(page > 1){
                    loadMoreFooter.showIdle();
                }
            }

        }
    }

    /**
     * Serves the rows straight from the fragment's files list and also handles taps on them.
     */
    public class GroupFileAdapter extends KeyedMapAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int position) {
            if (files == null)
                return null;
            if (position > -1 && position < files.size())
                return files.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        public class ViewHolder {
            ImageView icon;
            TextView  title;
            TextView  desc;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.group_file_listarray, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.group_file_type_icon);
                holder.title = (TextView) convertView.findViewById(R.id.group_file_title);
                holder.desc = (TextView) convertView.findViewById(R.id.group_file_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupFileContent file = (GroupFileContent) getItem(position);
            holder.title.setText(file.getTitle());
            int iconId = GlobalDefine.getFileIconRes(file.getFile_url());
            holder.icon.setImageResource(iconId);

            String name = file.getNickname();
            if (!file.getUser_id().equals("")) {
                GroupUser user = GroupDataService.getInstance().getUserById(file.getUser_id());
                if (user != null)
                    name = user.getNickname();
            }
            String time = name + " " + file.getCreated();
            holder.desc.setText(time);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header row, so positions are shifted by one
            GroupFileContent file = (GroupFileContent) getItem(position - 1);
            if (file != null) {
                showDeleteDialog(file);
            }

        }
    }

    @Override
    public void bind(GroupsBaseActivity activity, Object param, int tabId,
            TabPagerAdapter pagerAdapter) {
        super.attachHost(activity, tabId, pagerAdapter);
        if (param instanceof String) {
            chatId = (String) param;
        } else {
            visitGroup = (VisitFileGroupContent) param;
        }
    }

    @Override
    public void refreshData(boolean force) {
        if (!force) {
            if (files == null || !loaded)
                listView.refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Reload when the request with code GlobalDefine.moveFileRequestCode comes back with RESULT_OK.
        if (requestCode == GlobalDefine.moveFileRequestCode && resultCode == Activity.RESULT_OK) {
            listView.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_group_file_list, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.page_groups_chat_file_list);
        emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);
        adapter = new GroupFileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        
        // Tapping the footer asks for the next page after those already held.
        loadMoreFooter = new LoadMoreFooter(activity, listView, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadFiles(false);
            }
        });
        // Pulling down always reloads from page 1.
        listView.setOnRefreshListener(new OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                loadFiles(true);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when the host has marked this tab as pending or current; clearing the
        // pending request first makes it fire once.
        if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
            activity.clearPendingRequest();
            refreshData(false);
        }

    }
}
