/*
 * Shows the current user's file folders in a pull-to-refresh list, with a search overlay,
 * per-folder menus and a queued upload path. In browse mode, loadData builds fixed entries from
 * the cached groups plus temporary, project and private folders, and each refresh merges them with
 * the viewable folders returned by the list task. In project mode the list holds only one entry
 * per cached project. displayFolders feeds the main list; allFolders, which swaps the single
 * project entry for the individual projects, is what a typed search scans. Uploads start from
 * onActivityResult after a target folder and a file are picked, and UploadTask instances run one
 * at a time from the uploadTasks queue.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectCreateCompartor;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.DropDownMenu.OnItemPickedListener;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.IdLookupTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.PlainNetTask2;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;
import com.solmevia.utility.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserFileActivity extends GroupsBaseActivity{
    /**
     * Read once when the activity object is created; showFolderMenu checks it for null before
     * comparing creator ids.
     */
    UserProfile userProfile = UserSession.getCurrentUser();

    private LinearLayout leftButton;
    private TextView titleText;
    private LinearLayout rightButton;
    private ImageView rightImage;

    private PullToRefreshListView folderListView;
    private FolderAdapter folderAdapter;

    private PlainNetTask2 folderListTask;

    private RelativeLayout emptyHint;

    /**
     * Filled from the cached group list in loadData; each group becomes one fixed folder entry in
     * serverFolders.
     */
    private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();

    private ArrayList<VisitFileGroupContent> displayFolders = new ArrayList<VisitFileGroupContent>();//所有要显示文件夹
    /**
     * Fixed entries built locally in loadData: one per group, then the temporary, project-files
     * and private folders. Each loadFolders result starts again from this list, so repeated
     * refreshes do not duplicate entries.
     */
    private ArrayList<VisitFileGroupContent> serverFolders = new ArrayList<VisitFileGroupContent>();

    private RelativeLayout beforeSearchLayout;
    private RelativeLayout searchLayout;

    private RelativeLayout searchTitleBar;
    private LinearLayout searchCancelButton;
    private EditText searchEdit;
    private LinearLayout searchClearButton;
    private ListView searchResultList;

    private RelativeLayout noSearchResult;
    private FolderAdapter searchAdapter;

    private View searchFooterRoot;

    /**
     * Browse mode shows groups and server folders; folderModeProjects shows only project entries
     * under a parent folder.
     */
    private int pageMode = GlobalDefine.folderModeBrowse;
    private VisitFileGroupContent parentFolder;

    /**
     * Holds the latest text from onTextChanged, which the watcher receives before afterTextChanged
     * reads it.
     */
    private  CharSequence searchQuery = "";

    /**
     * chooseTarget and chooseMode are set in onActivityResult when an upload target folder is
     * chosen; each UploadTask copies both when it is built.
     */
    private String chooseTarget;
    private String chooseMode;
    private String folderId;
    private String folderName;

    /**
     * One folder entry per cached project, in the favourites-first order from sortProjects.
     */
    private ArrayList<VisitFileGroupContent> projectFolders = new ArrayList<VisitFileGroupContent>();

    /**
     * Upload queue. The task at index 0 is the one running, and the others wait until the previous
     * task's onPostExecute starts them.
     */
    public ArrayList<UploadTask> uploadTasks = new ArrayList<UserFileActivity.UploadTask>();

    /**
     * Search source: the fixed entries and server folders, with each project listed on its own
     * instead of the single project-files entry.
     */
    private ArrayList<VisitFileGroupContent> allFolders = new ArrayList<VisitFileGroupContent>();//所有

    /**
     * Handed to searchAdapter by reference, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<VisitFileGroupContent> searchResults = new ArrayList<VisitFileGroupContent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_file_layout);

        // Without the extra, the page browses; the intent can switch it to project mode.
        pageMode = getIntent().getIntExtra(GlobalDefine.chooseMoveFolderKey,GlobalDefine.folderModeBrowse);
        folderId = getIntent().getStringExtra(GlobalDefine.chooseMoveFolderFileIdKey);
        folderName = getIntent().getStringExtra(GlobalDefine.chooseMoveFolderGroupOrUidKey);

        Bundle bundle = getIntent().getExtras();

        // parentFolder is only read in folderModeProjects mode. In other modes it stays null.
        if (pageMode == GlobalDefine.folderModeProjects && bundle != null){
            parentFolder = bundle.getParcelable(GlobalDefine.openFolderProjectKey);
        }

        // initViews must run before loadData, which sets adapter items, hides the add button and
        // starts the list refresh on these views.
        initViews();

        loadData();
    }

    @Override
    public void onCurrentUserChanged(boolean isLogin) {

    }

    /**
     * Converts the cached projects, favourites first, into folder entries of the project type with
     * can_view "1", skipping null items. It appends to projectFolders, so a second call would list
     * each project twice.
     */
    private void loadProjectFolders(){
        ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();

        if (projects != null){
            ArrayList<ProjectItemContent> sortProjects = sortProjects(projects);
            for (ProjectItemContent project : sortProjects) {

                if (project != null){
                    VisitFileGroupContent folder = new VisitFileGroupContent();
                    folder.setId(project.getId());
                    folder.setFolder_name(project.getTitle());
                    folder.setFolder_special(GlobalDefine.projectFolderType);
                    folder.setCan_view("1");

                    projectFolders.add(folder);
                }
            }
        }
    }

    /**
     * Clearing the text fires the TextWatcher, which calls filterSearchResults("") and refills the
     * results with displayFolders before the overlay is hidden.
     */
    private void closeSearch(){
        searchEdit.setText("");
        beforeSearchLayout.setVisibility(View.VISIBLE);
        searchTitleBar.setVisibility(View.GONE);
        searchResultList.setVisibility(View.GONE);
        noSearchResult.setVisibility(View.GONE);

        GroupsHelper.hideKeyboard(this, searchEdit);
    }

    /**
     * Runs the task built from the folder id. On a success response it drops the folder from
     * displayFolders and allFolders by id, so the main list and later searches no longer show it
     * without a reload.
     */
    private void deleteFolder(final String folderId){
        IdLookupTask deleteTask =  new IdLookupTask(folderId);
        deleteTask.setListener(new TaskListener() {

            @Override
            public void onStart() {
                showSubmittingDialog();
            }

            @Override
            public void onResult(BaseContent content) {
                dismissProgressDialog();

                if(GroupsHelper.checkResponse(content, UserFileActivity.this, false)){
                    GroupsHelper.showToast("删除成功",10);

                    // Only the first entry with a matching id is removed. The break also ends the
                    // loop right after remove, before the for-each iterator can touch the changed
                    // list.
                    for (VisitFileGroupContent folder : displayFolders) {
                        if (folder != null && folder.getId().equals(folderId)){

                            displayFolders.remove(folder);
                            break;
                        }
                    }
                    for (VisitFileGroupContent folder : allFolders) {
                        if (folder != null && folder.getId().equals(folderId)){

                            allFolders.remove(folder);
                            break;
                        }
                    }

                    // setItems passes the same list again; the call is what notifies the list view
                    // of the removal.
                    folderAdapter.setItems(displayFolders);

                }else {
                    // The error code picks the message: the empty-folder code says only empty
                    // folders can be deleted, and the permission code says only the creator can
                    // delete. Any other failure, including a null response, shows the generic
                    // failure toast.
                    if (content != null && content.getErrorcode().equals(GlobalDefine.onlyEmptyFolderMessage)){
                        GroupsHelper.showToast("只能删除空文件夹",10);
                    }else {
                        if (content != null && content.getErrorcode().equals(GlobalDefine.noAuthMessage)){
                            GroupsHelper.showToast("只能由创建者删除",10);
                        }else {
                            GroupsHelper.showToast("删除失败",10);
                        }
                    }
                }
            }
        });

        deleteTask.executeTask();
    }

    private void initViews(){

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(R.string.file);

        rightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });

        emptyHint = (RelativeLayout) findViewById(R.id.empty_hint);
        emptyHint.setVisibility(View.INVISIBLE);
        folderListView = (PullToRefreshListView) findViewById(R.id.folder_list);
        // loadFolders is called only from this listener, so any reload of the folder list goes
        // through the list's refresh.
        folderListView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadFolders();
            }
        });
        folderAdapter = new FolderAdapter();
        folderListView.setAdapter(folderAdapter);

        beforeSearchLayout = (RelativeLayout) findViewById(R.id.before_search_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        // searchTitleBar and searchEdit are assigned further down; this listener reads them only
        // on a click, after initViews has returned. Opening search with an empty query lists
        // displayFolders with the footer collapsed.
        searchLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                beforeSearchLayout.setVisibility(View.INVISIBLE);
                searchTitleBar.setVisibility(View.VISIBLE);

                filterSearchResults("");

                GroupsHelper.focusAndShowKeyboard(UserFileActivity.this, searchEdit);
            }
        });

        searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
        searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
        searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action hands the typed text to the global search with the
                // file category, then closes this overlay.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    ActivityLauncher.openSearchOrSmartCover(UserFileActivity.this, searchEdit.getText().toString(), "文件");
                    closeSearch();
                    return true;
                }

                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A whitespace-only query such as " " still reaches filterSearchResults as
                // non-empty, so it filters and shows the footer. The clear button stays hidden
                // because the trimmed text is empty.
                if(searchQuery == null){
                    searchClearButton.setVisibility(View.INVISIBLE);
                }else{
                    filterSearchResults(searchQuery.toString());

                    if(searchQuery.toString().trim().equals("")){
                        searchClearButton.setVisibility(View.INVISIBLE);
                    }else{
                        searchClearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        searchClearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchClearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text goes through the watcher, which hides this button and
                // restores the unfiltered list.
                searchEdit.setText("");
            }
        });

        searchResultList = (ListView) findViewById(R.id.search_result_list);
        // ListView on older platform levels needs footer views added before setAdapter, which is
        // why the adapter is set afterwards.
        addSearchFooter(searchResultList);

        noSearchResult = (RelativeLayout) findViewById(R.id.no_search_result);

        // The search list has its own FolderAdapter instance, so its items are independent of the
        // main list's items.
        searchAdapter = new FolderAdapter();
        searchResultList.setAdapter(searchAdapter);

    }

    private void loadFolders(){
        folderListTask = new PlainNetTask2();
        folderListTask.setListener(new TaskListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(BaseContent content) {
                folderListView.finishRefresh();
                // Both lists are rebuilt from serverFolders on every result, so the fixed entries
                // still appear when the request fails.
                displayFolders.clear();
                allFolders.clear();
                displayFolders.addAll(serverFolders);
                allFolders.addAll(serverFolders);

                // allFolders swaps the single project-files entry for the individual project
                // folders, so a search matches each project by name, while displayFolders keeps
                // the single entry. Example: two groups and three projects give displayFolders
                // five entries (two groups, temporary, project files, private) and allFolders
                // seven (five minus one plus three).
                for (VisitFileGroupContent projectFolder : allFolders) {
                    if (projectFolder.getId().equals(GlobalDefine.projectFolderId)){
                        allFolders.remove(projectFolder);
                        break;
                    }
                }

                allFolders.addAll(projectFolders);

                if(GroupsHelper.checkResponse(content, UserFileActivity.this, false)){
                    VisitFileGroupListContent visitFileGroupListContent = (VisitFileGroupListContent)content;
                    ArrayList<VisitFileGroupContent> visitFileGroupContents = visitFileGroupListContent.getCanViewFolder();

                    if (visitFileGroupContents != null){
                        for (VisitFileGroupContent visitFileGroupContent : visitFileGroupContents) {
                            if (visitFileGroupContent != null){
                                // Server folders are tagged folderLabel. showFolderMenu requires
                                // this type before it offers edit and delete, and the adapter's
                                // icon choice treats it as a user folder.
                                visitFileGroupContent.setFolder_special(GlobalDefine.folderLabel);
                            }
                        }
                        // Server folders are appended after the fixed entries, so they appear
                        // below them in both lists.
                        displayFolders.addAll(visitFileGroupContents);
                        allFolders.addAll(visitFileGroupContents);
                    }
                }

                // With no entries at all, the list is hidden and the empty hint is shown in its
                // place.
                if (displayFolders.size() == 0){
                    folderListView.setVisibility(View.INVISIBLE);
                    emptyHint.setVisibility(View.VISIBLE);
                }else {
                    folderAdapter.setItems(displayFolders);
                    folderListView.setVisibility(View.VISIBLE);
                    emptyHint.setVisibility(View.INVISIBLE);
                }
            }
        });

        folderListTask.executeTask();
    }

    private void loadData(){
        loadProjectFolders();

        if (pageMode == GlobalDefine.folderModeBrowse){
            groupInfos.addAll(GroupDataService.getInstance().getAllGroups());

            // Fixed entries are built only when the cached group list is non-empty. Their order is
            // the groups, then the temporary discussion folder, project files and the private
            // folder.
            if (groupInfos != null && !groupInfos.isEmpty()){
                for (GroupInfo groupInfo : groupInfos) {
                    VisitFileGroupContent folder = new VisitFileGroupContent();
                    folder.setId(groupInfo.getGroup_id());
                    folder.setFolder_name(groupInfo.getGroup_name());
                    folder.setFolder_special(GlobalDefine.groupFolderType);
                    folder.setCan_view("1");

                    serverFolders.add(folder);
                }

                VisitFileGroupContent tempFolder = new VisitFileGroupContent();
                tempFolder.setId(GlobalDefine.fromDiscussGroupFolderId);
                tempFolder.setFolder_name("临时讨论组");
                tempFolder.setFolder_special(GlobalDefine.tempFolderType);
                tempFolder.setCan_view("1");
                serverFolders.add(tempFolder);

                VisitFileGroupContent projectFolder = new VisitFileGroupContent();
                projectFolder.setId(GlobalDefine.projectFolderId);
                projectFolder.setFolder_name("项目文件");
                projectFolder.setFolder_special(GlobalDefine.projectFolderType);
                projectFolder.setCan_view("1");
                serverFolders.add(projectFolder);

                VisitFileGroupContent onlyMeVisiblaFolder = new VisitFileGroupContent();
                onlyMeVisiblaFolder.setId(GlobalDefine.onlyMeVisibleFolderId);
                onlyMeVisiblaFolder.setFolder_name("仅我可见");
                onlyMeVisiblaFolder.setFolder_special(GlobalDefine.privateFolderLabel);
                onlyMeVisiblaFolder.setCan_view("1");
                serverFolders.add(onlyMeVisiblaFolder);
            }


            // Asks the pull-to-refresh list to refresh; loadFolders, which fills the list, runs
            // only from that list's refresh listener.
            folderListView.refresh();
        }
        else{
            // folderModeProjects lists only the projects inside the project folder. It has no add
            // button and no pull to refresh, and its search covers the same project list.
            if (pageMode == GlobalDefine.folderModeProjects){
                rightButton.setVisibility(View.GONE);

                // Without a parent folder, the page stays empty and keeps the default title.
                if (parentFolder != null){
                    titleText.setText(parentFolder.getFolder_name());
                    folderListView.setEnableRefresh(false);
                    displayFolders.addAll(projectFolders);
                    folderAdapter.setItems(displayFolders);

                    allFolders.addAll(projectFolders);
                }
            }
        }
    }

    private void confirmDeleteFolder(final VisitFileGroupContent folder){
        // Deletion goes through this confirmation; the negative button only closes the dialog.
        Builder builder = DialogHelper.createTitledDialog(this, "确定删除该文件夹?");
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFolder(folder.getId());
            }
        })
        .setNegativeButton("取消",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
        .create().show();
    }

    private void showAddMenu(){
        ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add("上传文件");
        menuItems.add("新建文件夹");

        new DropDownMenu(this, menuItems, new OnItemPickedListener() {

            @Override
            public void onItemPicked(Object item) {
                String option = (String)item;
                // The picked item is matched by its label text, so these strings must equal the
                // ones added above. Upload first opens a folder chooser in choose-upload mode,
                // whose result comes back through onActivityResult. New folder opens the create
                // screen with no folder to edit.
                if (option.equals("上传文件")){
                    ActivityLauncher.openMoveOrUploadFile(UserFileActivity.this, GlobalDefine.folderModeChooseUpload);
                }else {
                    if (option.equals("新建文件夹")){
                        ActivityLauncher.openCreateFolder(UserFileActivity.this, null);
                    }
                }
            }
        }).show(rightButton);
    }

    private void showFolderMenu(final VisitFileGroupContent folder){
        ArrayList<String> menuItemsArray = new ArrayList<String>();
        menuItemsArray.add("打开");

        // 仅自己创建的文件夹才可以编辑和删除
        if (folder.getFolder_special().equals(GlobalDefine.folderLabel)
                && userProfile != null
                && folder.getCreator_id().equals(userProfile.getId())){
            menuItemsArray.add("编辑");
            menuItemsArray.add("删除");
        }

        menuItemsArray.add("取消");

        // The array is final so the click handler can map the clicked index back to its label.
        final CharSequence[] menuItems = menuItemsArray.toArray(new CharSequence[menuItemsArray.size()]);

        Builder alertBuilder = DialogHelper.createTitledDialog(UserFileActivity.this,"");

        alertBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {

                dialog.dismiss();

                // Dispatch is by label because the index shifts: index 1 is cancel for a folder
                // the user cannot edit, but edit for the user's own folder. Cancel matches no
                // branch and only dismisses.
                CharSequence clickItem = menuItems[which];
                if(clickItem.equals("打开")){
                    ActivityLauncher.openGroupFilePicList(UserFileActivity.this, folder);
                }else {
                    if (clickItem.equals("编辑")){
                        ActivityLauncher.openCreateFolder(UserFileActivity.this, folder);
                    }else {
                        if (clickItem.equals("删除")){
                            confirmDeleteFolder(folder);
                        }
                    }
                }
            }
        });

        AlertDialog alert = alertBuilder.setTitle("请选择").create();
        alert.show();
    }

    /**
     * A non-empty query scans allFolders with isNameContain and shows the footer for a global
     * search. An empty query shows displayFolders, the same top-level entries as the main list,
     * with the footer collapsed.
     */
    private void filterSearchResults(String query){

        if (query != null && !query.equals("")){
            setSearchFooterVisible(true);

            // Cleared in place because searchAdapter holds this same list.
            searchResults.clear();

            for (VisitFileGroupContent folder : allFolders) {
                if (folder != null){
                    if (folder.isNameContain(query)){
                        searchResults.add(folder);
                    }
                }
            }

            searchAdapter.setItems(searchResults);

            searchResultList.setVisibility(View.VISIBLE);
            noSearchResult.setVisibility(View.INVISIBLE);

        }else {

            searchResults.clear();
            searchResults.addAll(displayFolders);

            searchAdapter.setItems(searchResults);

            searchResultList.setVisibility(View.VISIBLE);
            noSearchResult.setVisibility(View.INVISIBLE);
            setSearchFooterVisible(false);
        }
    }

    /**
     * Projects whose is_fav equals "1" go first, sorted with ProjectCompartor(true); all others
     * follow, sorted with ProjectCreateCompartor. Example: A(fav), B, C(fav) gives A and C in
     * comparator order, then B. A null input gives an empty list.
     */
    private ArrayList<ProjectItemContent> sortProjects(ArrayList<ProjectItemContent> projects){
        ArrayList<ProjectItemContent> sortProjects = new ArrayList<ProjectItemContent>();
        ArrayList<ProjectItemContent> starProjects = new ArrayList<ProjectItemContent>();
        ArrayList<ProjectItemContent> unStarProjects = new ArrayList<ProjectItemContent>();
        if (projects != null){
            for (int i = 0; i < projects.size(); i++) {
                if (projects.get(i).getIs_fav().equals("1")){
                    starProjects.add(projects.get(i));
                }else {
                    unStarProjects.add(projects.get(i));
                }
            }
        }


        Collections.sort(starProjects, new ProjectCompartor(true));
        Collections.sort(unStarProjects, new ProjectCreateCompartor());

        sortProjects.addAll(starProjects);
        sortProjects.addAll(unStarProjects);

        return sortProjects;
    }

    public void uploadFile(String filePath,String fileName,String fileType, boolean isBatch){
        UploadTask uploadTask = new UploadTask(filePath, fileName, fileType, isBatch);
        uploadTasks.add(uploadTask);
        // A task starts itself only when it finds the queue otherwise empty; otherwise the running
        // task's onPostExecute starts it later. Example: three photos picked at once queue three
        // tasks, only the first runs, and each finish starts the next.
        if (uploadTasks.size() == 1){
            uploadTask.executeOnExecutor(NetTask.executor, new Void[0]);
        }
    }

    /**
     * One file upload on NetTask.executor. A first request uploads the file and a second records
     * it in the chosen folder, with a submitting dialog shown while the task runs.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void>{

        private ProgressDialog progressDialog;

        private String filePath;
        private String fileName;//文件名称
        private String fileType;//文件类型
        private boolean isBatch;
        private String chooseMode;
        private String chooseTarget;

        private UploadFileResultContent uploadResponse;
        private UploadFileContent savedFile;

        UploadTask(String filePath,String fileName,String fileType, boolean isBatch){
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileType = fileType;
            this.isBatch = isBatch;
            this.chooseMode = UserFileActivity.this.chooseMode;
            this.chooseTarget = UserFileActivity.this.chooseTarget;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showSubmittingDialog();
        }

        /**
         * chooseMode and chooseTarget are copied from the activity when this task is queued. A
         * new upload choice made while earlier tasks wait does not apply to those tasks.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The second request runs only when this response passes checkResponse; its URL,
            // width, height and size come from this response.
            uploadResponse = GroupApi.uploadFile(fileType, filePath, null);

            if(GroupsHelper.checkResponse(uploadResponse,UserFileActivity.this,false)){
                // With no chosen mode, no second request is made and savedFile stays null.
                if(chooseMode !=  null){
                    // The private folder type is saved with addFileToGroupOrP2P; every other mode
                    // passes chooseMode and chooseTarget to uploadTaskFile.
                    if(chooseMode.equals(GlobalDefine.privateFolderType)){
                        savedFile = GroupApi.addFileToGroupOrP2P(currentUser.getId(),
                                currentUser.getToken(),
                                uploadResponse.getData().getUrl(),
                                uploadResponse.getData().getWidth(),
                                uploadResponse.getData().getHeight(),
                                uploadResponse.getData().getSize(),
                                false,"",false,fileType,fileName);

                    }else{
                        savedFile = GroupApi.uploadTaskFile(currentUser.getId(), currentUser.getToken(),
                                uploadResponse.getData().getUrl(),
                                uploadResponse.getData().getWidth(),
                                uploadResponse.getData().getHeight(),
                                uploadResponse.getData().getSize(),
                                chooseMode,
                                chooseTarget,
                                false,fileType,fileName);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissProgressDialog();

            // Success is judged on savedFile, the second response, not on the file upload alone.
            if(GroupsHelper.checkResponse(savedFile, UserFileActivity.this, false)){
                GroupsHelper.showToast("上传成功",10);
            }else {
                GroupsHelper.showToast("上传失败",10);
            }

            // This task is removed before index 0 is read, which is what moves the queue on. An
            // AsyncTask instance can be executed only once, and each queued task is started either
            // in uploadFile or here when it reaches the head.
            uploadTasks.remove(this);

            if (!uploadTasks.isEmpty()){
                uploadTasks.get(0).executeOnExecutor(NetTask.executor, new Void[0]);
            }
        }
    }

    /**
     * Displays folder entries for both the main list and the search list. setItems keeps the
     * caller's list, not a copy, so later changes to that list show after notifyDataSetChanged.
     */
    public class FolderAdapter extends BaseAdapter{

        private ArrayList<VisitFileGroupContent> items;

        public void setItems(ArrayList<VisitFileGroupContent> folders){
            items = folders;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before setItems is called, the adapter reports zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.folder_item, null);
                viewHolder = new ViewHolder();
                viewHolder.folderIcon = (ImageView) convertView.findViewById(R.id.folder_img);
                viewHolder.folderName = (TextView) convertView.findViewById(R.id.folder_name);
                viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.folder_arrow);
                viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.folder_layout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            VisitFileGroupContent folderItem = (VisitFileGroupContent) getItem(position);

            if (folderItem != null){

                viewHolder.folderName.setText(folderItem.getFolder_name());

                // Group, temporary and project entries get the no-modify icon, and the private
                // entry gets its own icon. Any other folder gets the mine or normal icon, chosen
                // by comparing its creator id with the current user's id.
                if(folderItem.getFolder_special().equals(GlobalDefine.groupFolderType) ||
                        folderItem.getFolder_special().equals(GlobalDefine.tempFolderType) ||
                        folderItem.getFolder_special().equals(GlobalDefine.projectFolderType)){
                    viewHolder.folderIcon.setImageResource(R.drawable.folder_forbid_modify);
                }else{
                    if(folderItem.getFolder_special().equals(GlobalDefine.privateFolderLabel)){ // 仅我可见
                        viewHolder.folderIcon.setImageResource(R.drawable.folder_only_me_visible);
                    }else{
                        if(folderItem.getCreator_id().equals(userProfile.getId())){ // 自创文件夹
                            viewHolder.folderIcon.setImageResource(R.drawable.folder_mine);
                        }else{
                            viewHolder.folderIcon.setImageResource(R.drawable.folder_normal);
                        }
                    }
                }

                viewHolder.arrowIcon.setVisibility(View.VISIBLE);

                // The listeners read the folder from the row's tag at click time, so a recycled
                // row always acts on the folder it currently shows.
                viewHolder.itemLayout.setTag(folderItem);
                viewHolder.itemLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        VisitFileGroupContent folder = (VisitFileGroupContent)v.getTag();
                        if (folder != null){
                            // Search is closed first so that returning to this screen shows the
                            // main list.
                            closeSearch();
                            openFolder(folder);
                        }
                    }
                });

                viewHolder.itemLayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        VisitFileGroupContent folder = (VisitFileGroupContent)v.getTag();

                        // The long press opens the action menu, and returning true consumes the
                        // event so no click follows.
                        showFolderMenu(folder);

                        return true;
                    }
                });

            }

            return convertView;
        }

        /**
         * Kept in the row's tag so recycled rows skip findViewById; the folder itself is tagged on
         * itemLayout, not on the row.
         */
        class ViewHolder{
            private ImageView folderIcon;
            private TextView folderName;
            private ImageView arrowIcon;
            private RelativeLayout itemLayout;

        }

        /**
         * The "项目文件" entry opens this activity again in folderModeProjects mode to list its projects.
         * Every other folder, and one with no special type, opens the file list.
         */
        private void openFolder(VisitFileGroupContent folder){
            if (folder.getFolder_special() == null){
                ActivityLauncher.openGroupFilePicList(UserFileActivity.this, folder);
            }else {
                if (folder.getFolder_special().equals(GlobalDefine.projectFolderType)){
                    if (folder.getId().equals(GlobalDefine.projectFolderId)){
                        ActivityLauncher.openUserFileWithContent(UserFileActivity.this, GlobalDefine.folderModeProjects, folder);
                    }else {
                        ActivityLauncher.openGroupFilePicList(UserFileActivity.this, folder);
                    }
                }else {
                    ActivityLauncher.openGroupFilePicList(UserFileActivity.this, folder);
                }
            }
        }

    }

    /**
     * Inflates the footer, keeps its root in searchFooterRoot for setSearchFooterVisible, and
     * starts it collapsed. Tapping it runs the global file search with the typed text and closes
     * this overlay.
     */
    public void addSearchFooter(ListView listView) {
        View view = getLayoutInflater().inflate(R.layout.search_result_foot, null);
        searchFooterRoot = view.findViewById(R.id.search_result_foot_root);
        TextView footerName = (TextView)view.findViewById(R.id.search_result_foot_name);

        footerName.setText("在全部文件中搜索");
        listView.addFooterView(view);

        searchFooterRoot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ActivityLauncher.openSearchOrSmartCover(UserFileActivity.this, searchEdit.getText().toString(), "文件");
                closeSearch();
            }
        });
        setSearchFooterVisible(false);
    }

    public void setSearchFooterVisible(boolean visible) {

        if (searchFooterRoot != null){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchFooterRoot.getLayoutParams(); // 父元素参数，注意是RelativeLayout
            // Visibility is toggled by height, 50dp or 0, rather than by removing the footer view.
            layoutParams.height = visible ? GroupsHelper.dpToPx(50.0F): 0;
            searchFooterRoot.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A folder created or edited elsewhere returns createFolderRequestCode, and the list is reloaded.
        if (requestCode == GlobalDefine.createFolderRequestCode && resultCode == RESULT_OK){

            folderListView.refresh();
        }else {
            if(requestCode == GlobalDefine.chooseUploadFolderRequestCode && resultCode == RESULT_OK){//上传文件

                // The chosen folder is stored before the picker opens; uploads started by the
                // later results copy it when each UploadTask is built.
                chooseTarget = data.getStringExtra(GlobalDefine.uploadChoseFolderIdKey);
                chooseMode = data.getStringExtra(GlobalDefine.uploadChoseFolderTypeKey);

                GroupsHelper.showPhotoPicker(this, true, true, true);


            }else{
                if(requestCode == 15 && resultCode == RESULT_OK){
                    // This result uploads one photo saved from the temp photo path; a null or
                    // empty path uploads nothing.
                    String photoPath = GroupsHelper.saveTempUpload(GroupsHelper.tempPhotoPath);
                    if(photoPath != null && !photoPath.equals("")){

                        uploadFile(photoPath, "", "pic", false);
                    }

                }else {
                    if(requestCode == 17 && resultCode == RESULT_OK){
                        Bundle bundle = data.getExtras();
                        // Each path under key_photos becomes its own queued upload, marked as a
                        // batch.
                        List<String> filePaths = (List<String>)bundle.getSerializable("key_photos");

                        for(String filePath : filePaths){
                            uploadFile(filePath, "", "pic", true);
                        }
                    }else {
                        if(requestCode == 31 && resultCode == RESULT_OK){
                            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
                            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
                            if (filePath != null && !filePath.equals("")){
                                // A file goes up as pic with an empty name when isImageFile
                                // accepts its path; otherwise it goes up as files with the
                                // returned name.
                                if (GroupsHelper.isImageFile(filePath)){
                                    uploadFile(filePath, "", "pic", true);
                                }else {
                                    uploadFile(filePath, fileName, "files", true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
