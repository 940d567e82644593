/*
 * Shows a two-tab pager of a user's files and pictures, and uploads new ones taken from the
 * camera, the photo picker or a file chooser. The title bar's upload text opens a chooser dialog,
 * and each source comes back through onActivityResult, which passes paths to uploadFile. Uploads
 * queue in uploadTasks and run one at a time on NetTask.executor. Each task uploads the file,
 * registers the returned URL for the current user, copies or moves the local file into the cache,
 * and adds the new entry to the matching tab's fragment. The order of tabTitles and
 * fragmentClasses must agree, because fragments are fetched and cast by title index.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.FilePagePictureFragment;
import com.jalvenix.activity.fragment.GroupFileFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.UploadFileContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserFileNewActivity extends GroupsBaseActivity {
    public static final String TAG = "UserFileNewActivity";

    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;

    public static final String TAB_FILE = "文件";
    public static final String TAB_PICTURE = "图片";

    /**
     * The head of this list is the task now running and the rest are waiting. A task is removed
     * only in its own onPostExecute, which then starts the new head.
     */
    public ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();

    private LinearLayout leftButton;
    private TextView leftTitle;
    private TextView rightText;

    private IndicateTabView tabIndicator;
    private ViewPager viewPager;

    private TabPagerAdapter pagerAdapter;
    /**
     * Page classes in tab order: index 0 is the file tab and index 1 the picture tab, matching
     * tabTitles. onPostExecute casts fragments on the strength of this match.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    private ArrayList<String> tabTitles = new ArrayList<String>();

    /**
     * Output path of the last camera capture. takePhoto sets it, the handler for result 15 reads
     * it back, and onSaveInstanceState keeps it across recreation. It is empty until a photo is
     * taken.
     */
    private String photoPath = "";

    private void initViews() {
        LinearLayout titleDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (titleDivider != null) {
            titleDivider.setVisibility(View.INVISIBLE);
        }

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        leftTitle = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftTitle.setText(R.string.file);
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText(R.string.upload);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only when showProfessionalUpgradeDialog returns true;
                // otherwise this click does nothing here.
                if(GroupsHelper.showProfessionalUpgradeDialog(UserFileNewActivity.this,null)){
                    showUploadChooser();
                }
            }
        });

        tabIndicator = (IndicateTabView) findViewById(R.id.file_page_indicate_tab);
        // Titles go into tabTitles before addTabs and before initPager, because both the indicator
        // and onPageSelected look positions up in this list.
        tabTitles.add(TAB_FILE);
        tabTitles.add(TAB_PICTURE);
        tabIndicator.addTabs(tabTitles);
        tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tabTitle) {
                // Maps the tapped title back to its index (for example, TAB_PICTURE gives 1) and
                // moves the pager there.
                selectTab(tabTitles.indexOf(tabTitle));
            }
        });

        viewPager = (ViewPager) findViewById(R.id.file_page);
        initPager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 15 is the one takePhoto starts, and the image at photoPath goes through
        // saveTempUpload. A null or empty path means nothing is uploaded. It is sent with isFlag
        // false, so after upload the temp file is renamed into the cache instead of copied.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            String path = GroupsHelper.saveTempUpload(photoPath);
            if (path != null && !path.equals("")) {
                uploadFile(path,"","pic",false);
            }
        } else if (requestCode == 17 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            @SuppressWarnings("unchecked")
            List<String> photos = (List<String>) b.getSerializable("key_photos");

            for (String file : photos) {
                uploadFile(file,"","pic",true);
            }
        }else if(requestCode == 31 && resultCode == RESULT_OK){
            // The chosen file's path and name arrive as extras. Image paths are uploaded as
            // pictures with no title, and anything else as files under the given name.
            String fileUrl = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileTitle = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if(fileUrl != null && !fileUrl.equals("")){
                if(GroupsHelper.isImageFile(fileUrl)){
                    uploadFile(fileUrl,"","pic",true);
                }else{
                    uploadFile(fileUrl,fileTitle,"files",true);
                }
            }
        }else if(requestCode == GlobalDefine.moveFileRequestCode && resultCode == RESULT_OK){
            // Move results are passed on to whichever fragment is on screen now.
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_file_new);
        if (savedInstanceState != null) {
            // Restores the camera output path, so a capture that finishes after the activity was
            // recreated can still be found.
            photoPath = savedInstanceState.getString("photo_path", "");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", photoPath);
    }

    // Uploads run one at a time; the next queued task starts when the previous one finishes.
    public void uploadFile(String filePath, String title,String types,boolean isFlag){
        UploadTask task = new UploadTask(filePath,title,types,isFlag);
        uploadTasks.add(task);

        // A size of 1 means the queue was empty before this add, so nothing is running and this
        // task starts at once; otherwise it waits. For example, three album picks in a row start
        // only the first, and the other two run as each one before them finishes.
        if(uploadTasks.size() == 1){
            task.executeOnExecutor(NetTask.executor);
        }
    }

    /**
     * Runs one upload. onPreExecute shows a blocking progress dialog, doInBackground makes the
     * network calls, and onPostExecute updates the cache, the UI and the queue on the main thread.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void>{
        private String filePath = "";
        private String title = "";
        /**
         * True for album and chooser uploads and false for a camera capture. It decides whether
         * the local file is copied or renamed into the cache.
         */
        private boolean multiple = false;
        private UploadFileResultContent uploadResult;
        private UploadFileContent saveResult;
        private String type = "";
        private ProgressDialog progressDialog;

        UploadTask(String filePath, String title,String types,boolean isFlag){
            this.filePath = filePath;
            this.title  = title;
            this.type = types;
            this.multiple = isFlag;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Works in two steps. The file is uploaded first, and only if that response passes
            // checkResponse are its URL, width, height and size registered with the current user's
            // id and token. Otherwise saveResult stays null.
            uploadResult = GroupApi.uploadFile(type, filePath, null);

            if (GroupsHelper.checkResponse(uploadResult, UserFileNewActivity.this, false)) {
                saveResult = GroupApi.addFileToGroupOrP2P(currentUser.getId(), currentUser.getToken(),
                        uploadResult.getData().getUrl(),
                        uploadResult.getData().getWidth(),
                        uploadResult.getData().getHeight(),
                        uploadResult.getData().getSize(), false, "", false,
                        type,title);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog was created in onPreExecute and is set not cancelable, so it closes here.
            progressDialog.cancel();
            if (GroupsHelper.checkResponse(saveResult, UserFileNewActivity.this, false)) {

                GroupsHelper.showToast("上传成功", 10);

                // 复制缓存到本地
                if (type.equals("pic")) {
                    // Pictures are cached under getCachePathTruncated of the returned URL, and
                    // other files under buildCachePath.
                    if (multiple) {
                        GroupsHelper.copyFileSafe(filePath,
                                GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl()));
                    }else{
                        GroupsHelper.renameFile(filePath,
                                GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl()));
                    }

                } else {
                    if (multiple) {
                        GroupsHelper.copyFileSafe(filePath,
                                GroupsHelper.buildCachePath(uploadResult.getData().getUrl()));
                    }else{
                        GroupsHelper.renameFile(filePath,
                                GroupsHelper.buildCachePath(uploadResult.getData().getUrl()));
                    }

                }

                // 更新UI
                GroupFileListContent.GroupFileContent file = new GroupFileListContent.GroupFileContent();
                file.setUser_id(currentUser.getId());
                file.setAvatar(currentUser.getAvatar());
                file.setNickname(currentUser.getNickname());
                file.setFile_url(uploadResult.getData().getUrl());
                file.setType(type);
                file.setTitle(title);
                file.setId(saveResult.getData().getId());

                if (type.equals("pic")) {
                    // getFragment may return null when that page has not been created yet; in that
                    // case nothing is added.
                    FilePagePictureFragment picFrag = (FilePagePictureFragment) pagerAdapter
                            .getFragment(tabTitles.indexOf(TAB_PICTURE));

                    if (picFrag != null) {
                        // skip the picture list while the file tab is shown and the list is not loaded yet
                        boolean skipPrepend = tabIndicator.getCurSelectTab() == tabTitles.indexOf(TAB_FILE)
                                && !picFrag.isDataLoaded() && type.equals("pic");
                        // For example, a picture uploaded while the picture tab is showing, or
                        // after its list has loaded, is prepended. One uploaded from the file tab
                        // before the picture list has loaded is not.
                        if (!skipPrepend) {
                            picFrag.prependFile(file);
                        }
                    }
                } else {
                    GroupFileFragment fileFrag = (GroupFileFragment) pagerAdapter
                            .getFragment(tabTitles.indexOf(TAB_FILE));
                    if (fileFrag != null) {
                        fileFrag.addFile(file);
                    }
                }

            } else {
                GroupsHelper.showToast("上传失败", 10);
            }

            // Removes this finished task, whether it succeeded or failed, then starts the next
            // queued one so the queue keeps draining in order.
            uploadTasks.remove(this);
            if (!uploadTasks.isEmpty()) {
                uploadTasks.get(0).executeOnExecutor(NetTask.executor);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogs.createTitledProgressDialog(
                    UserFileNewActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onCurrentUserChanged(boolean needConnect) {
    }

    public void openAlbum() {
        // Opens the photo selector with request code 17, which onActivityResult treats as a list
        // of pictures.
        ActivityLauncher.openPhotoSelector(this, false, 17);
    }

    public int getCurrentTabIndex() {
        return tabIndicator.getCurSelectTab();
    }

    public String getCurrentTabTitle() {
        return tabIndicator.getCurSelectTabString();
    }

    /**
     * Pages are given as classes, and the factory's createFragment returns null. Each created
     * fragment is bound in onFragmentInstantiated with its position and the adapter.
     * onPageSelected keeps the indicator in step with swipes, and page 0 (the file tab) is
     * selected first.
     */
    public void initPager() {
        fragmentClasses.add(GroupFileFragment.class);
        fragmentClasses.add(FilePagePictureFragment.class);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {

            @Override
            public void onFragmentInstantiated(TabBaseFragment frag, int pos) {
                frag.bind(UserFileNewActivity.this, null, pos, pagerAdapter);
            }

            @Override
            public TabBaseFragment createFragment(int position) {
                return null;
            }

            @Override
            public void onPageSelected(int position) {
                tabIndicator.selectTab(tabTitles.get(position));
            }
        });
        pagerAdapter.setPageItems(fragmentClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectPage(0);
    }
    public void selectTab(int position) {
        // Returns early when the indicator already shows this position, so a tab just synced from
        // a swipe does not cause another page change.
        if (position == tabIndicator.getCurSelectTab()) {
            return;
        }

        viewPager.setCurrentItem(position,true);
    }


    public void showUploadChooser(){

        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        // Clicks are matched by option text, not by index. The last option matches no branch, so
        // choosing it only closes the dialog.
        final CharSequence[] options = items.toArray(new CharSequence[items.size()]);
        DialogHelper.createTitledDialog(UserFileNewActivity.this, "")
                .setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (options[which].equals("相机")) {
                    takePhoto();
                } else if (options[which].equals("从相册选择")) {
                    openAlbum();
                } else if (options[which].equals("附件")) {
                    ActivityLauncher.openFileChooser(UserFileNewActivity.this);
                }
            }
        }).setTitle("请选择").create().show();
    }

    public void takePhoto() {
        // Each capture gets a new file name from the current time in milliseconds. The path must
        // stay in photoPath until result 15 comes back.
        photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 15);
    }
}
