/*
 * Runs the final registration screen, where the user picks a display name and an avatar before the
 * account is created. The avatar comes from one of eight slots: slot 0 holds a custom image, taken
 * with the camera or picked from the album and then cropped, and slots 1 to 7 map to fixed preset
 * URLs. Taps update selectedHeadIndex and selectedAvatarUrl. The Next button hands these and the
 * name to a background task that calls one of two registration APIs, and an empty
 * selectedAvatarUrl means the local file at tempImagePath is uploaded instead. On success the
 * screen finishes and opens either the unverified-email screen or the organization switch screen.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.TuishibenIDContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks for the eight avatar slots and the Next button through its own onClick; the
 * title bar's back button uses a separate listener.
 */
public class RegisterHeadNameActivity extends GroupsBaseActivity implements
        View.OnClickListener {

    /**
     * Index of the selected avatar slot: -1 before any choice, 0 for the custom slot, 1 to 7 for
     * presets; it also indexes coverViews.
     */
    private int selectedHeadIndex = -1;

    /**
     * Selection covers in slot order, custom first, so position i belongs to slot i; selectHead
     * relies on this order.
     */
    private ArrayList<View> coverViews = new ArrayList<View>();


    private EditText nameEdit; // 用户名称输入框

    private RelativeLayout customHeadLayer; //自定义头像层
    private RelativeLayout presetHeadLayer1; //系统设置头像层1
    private RelativeLayout presetHeadLayer2; //系统设置头像层2
    private RelativeLayout presetHeadLayer3; //系统设置头像层3
    private RelativeLayout presetHeadLayer4; //系统设置头像层4
    private RelativeLayout presetHeadLayer5; //系统设置头像层5
    private RelativeLayout presetHeadLayer6; //系统设置头像层6
    private RelativeLayout presetHeadLayer7; //系统设置头像层7

    private CircleAvatar customAvatar; //自定义头像
    private CircleAvatar presetAvatar1; //系统设置头像1
    private CircleAvatar presetAvatar2; //系统设置头像2
    private CircleAvatar presetAvatar3; //系统设置头像3
    private CircleAvatar presetAvatar4; //系统设置头像4
    private CircleAvatar presetAvatar5; //系统设置头像5
    private CircleAvatar presetAvatar6; //系统设置头像6
    private CircleAvatar presetAvatar7; //系统设置头像7

    private ImageView customCover; //自定义头像遮罩
    private ImageView presetCover1; //系统设置头像遮罩1
    private ImageView presetCover2; //系统设置头像遮罩2
    private ImageView presetCover3; //系统设置头像遮罩3
    private ImageView presetCover4; //系统设置头像遮罩4
    private ImageView presetCover5; //系统设置头像遮罩5
    private ImageView presetCover6; //系统设置头像遮罩6
    private ImageView presetCover7; //系统设置头像遮罩7

    /**
     * Non-null while a submission is running; submitRegistration checks it so repeated taps start
     * only one task, and onPostExecute clears it.
     */
    private RegisterSubmitTask submitTask = null;
    private LinearLayout leftButton;
    private TextView titleText;

    private Button nextButton;
    private String loginName;//登录名 即注册邮箱地址;
    private String defaultName; //默认用户名
    private String password; //密码
    private String selectedAvatarUrl = "";//选择的头像的链接
    private String tempImagePath; //临时保存的头像
    /**
     * Set once a custom image exists, from the stored profile or a finished crop; it lets a tap on
     * the custom slot reselect that image instead of opening the chooser.
     */
    private boolean hasCustomAvatar = false;
    private String customAvatarUrl = ""; //自定义头像的链接, 为空时使用本地文件

    /**
     * When present, registration goes through the tuishiben ID API instead of the login-name API,
     * and its ID becomes the default name if the login name is empty.
     */
    private TuishibenIDContent.DataWrapper tuishibenIdData;

    /**
     * Side length in pixels of each avatar slot, one quarter of the width returned by
     * getScreenWidth.
     */
    private int itemSize;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_register_head_name);
        initViews();
        // Extras are read after initViews, so fillFromProfile below can already write into
        // nameEdit and customAvatar.
        Intent intent = getIntent();
        loginName = intent.getStringExtra("REGISTER_LOGINNAME_NAME");
        password = intent.getStringExtra("REGISTER_PERSON_PASSWORD");
        tuishibenIdData = intent.getParcelableExtra("REGISTER_TUISHIBEN_ID_KEY");
        if (!"".equals(loginName)) {
            if (loginName.contains("@")) {
                defaultName = loginName.split("@")[0];
            } else {
                defaultName = loginName;
            }
        } else if (tuishibenIdData != null) {
            defaultName = tuishibenIdData.getTuishiben_id();
        }
        // When a third-party profile is stored, its nickname and avatar prefill the form.
        if (AppSettingsStore.getThirdAuthorizeUser() != null) {//已登录, 优先使用已有的第三方接口数据
            fillFromProfile();
        }
    }


    @Override
    public void onCurrentUserChanged(boolean  logon) {
    }


    /**
     * Shows the cover of the chosen slot and hides every other cover, e.g. selectHead(3) makes
     * coverViews[3] visible and the other seven invisible. Only the visual state and the index
     * change; callers set selectedAvatarUrl themselves.
     */
    private void selectHead(int index) {
        selectedHeadIndex = index;
        for (int i = 0; i < coverViews.size(); i++) {
            View v = coverViews.get(i);
            if (i == selectedHeadIndex){
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void resetHeadSelection() {

    }

    /**
     * The nickname comes from the first third-party account whose uid is non-empty, checked in a
     * fixed order, so later accounts are ignored once one matches.
     */
    private void fillFromProfile() {
        UserProfile profile = AppSettingsStore.getThirdAuthorizeUser();
        if (profile == null) {
            return;
        }
        if (!profile.getBaidu_uid().equals("")) {
            nameEdit.setText(profile.getBaidu_nickname());
        } else if (!profile.getSina_uid().equals("")) {
            nameEdit.setText(profile.getSina_nickname());
        } else if (!profile.getWeixin_uid().equals("")) {
            nameEdit.setText(profile.getWeixin_nickname());
        } else if (!profile.getQq_uid().equals("")) {
            nameEdit.setText(profile.getQq_nickname());
        } else if (!profile.getTencent_uid().equals("")) {
            nameEdit.setText(profile.getTencent_nickname());
        } else if (!profile.getGoogle_uid().equals("")) {
            nameEdit.setText(profile.getGoogle_nickname());
        }

        // A profile avatar fills the custom slot and is kept as a URL in both selectedAvatarUrl
        // and customAvatarUrl, so it is sent as a link rather than uploaded as a file.
        if (profile.getAvatar() != null) {
            ImageLoader.getInstance().displayDisk(profile.getAvatar(), customAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
            selectHead(0);
            customHeadLayer.setBackgroundResource(R.drawable.groups_user_head_selected);
            hasCustomAvatar = true;
            selectedAvatarUrl = profile.getAvatar();
            customAvatarUrl = profile.getAvatar();
            Log.v("avatar", profile.getAvatar());
        }
    }

    /**
     * Starts the registration task only if none is running, hiding the keyboard first. The task
     * runs on the shared NetTask executor rather than AsyncTask's default one.
     */
    private void submitRegistration(String name) {
        if (submitTask == null) {
            GroupsHelper.hideKeyboard(this, nameEdit);
            submitTask = new RegisterSubmitTask(name);
            submitTask.executeOnExecutor(NetTask.executor);
        }
    }


    private void initViews() {
        // Slot size example: if getScreenWidth returns 1000, each slot becomes 250 by 250 pixels.
        int screenWidth = GroupsHelper.getScreenWidth(this, 70);
        itemSize = screenWidth / 4;
        nameEdit = (EditText) findViewById(R.id.groups_register_name_edt);

        nextButton = (Button) findViewById(R.id.groups_register_head_name_next);
        nextButton.setOnClickListener(this);


        customHeadLayer = (RelativeLayout) findViewById(R.id.groups_user_head_custom_layer);
        setViewSquare(customHeadLayer, itemSize);
        customHeadLayer.setOnClickListener(this);

        presetHeadLayer1 = (RelativeLayout) findViewById(R.id.groups_user_head_pic1_layer);
        setViewSquare(presetHeadLayer1, itemSize);
        presetHeadLayer1.setOnClickListener(this);

        presetHeadLayer2 = (RelativeLayout) findViewById(R.id.groups_user_head_pic2_layer);
        setViewSquare(presetHeadLayer2, itemSize);
        presetHeadLayer2.setOnClickListener(this);

        presetHeadLayer3 = (RelativeLayout) findViewById(R.id.groups_user_head_pic3_layer);
        setViewSquare(presetHeadLayer3, itemSize);
        presetHeadLayer3.setOnClickListener(this);

        presetHeadLayer4 = (RelativeLayout) findViewById(R.id.groups_user_head_pic4_layer);
        setViewSquare(presetHeadLayer4, itemSize);
        presetHeadLayer4.setOnClickListener(this);

        presetHeadLayer5 = (RelativeLayout) findViewById(R.id.groups_user_head_pic5_layer);
        setViewSquare(presetHeadLayer5, itemSize);
        presetHeadLayer5.setOnClickListener(this);

        presetHeadLayer6 = (RelativeLayout) findViewById(R.id.groups_user_head_pic6_layer);
        setViewSquare(presetHeadLayer6, itemSize);
        presetHeadLayer6.setOnClickListener(this);

        presetHeadLayer7 = (RelativeLayout) findViewById(R.id.groups_user_head_pic7_layer);
        setViewSquare(presetHeadLayer7, itemSize);
        presetHeadLayer7.setOnClickListener(this);

        customCover = (ImageView) findViewById(R.id.groups_user_head_custom_cover);
        presetCover1 = (ImageView) findViewById(R.id.groups_user_head_cover1);
        presetCover2 = (ImageView) findViewById(R.id.groups_user_head_cover2);
        presetCover3 = (ImageView) findViewById(R.id.groups_user_head_cover3);
        presetCover4 = (ImageView) findViewById(R.id.groups_user_head_cover4);
        presetCover5 = (ImageView) findViewById(R.id.groups_user_head_cover5);
        presetCover6 = (ImageView) findViewById(R.id.groups_user_head_cover6);
        presetCover7 = (ImageView) findViewById(R.id.groups_user_head_cover7);

        // Added in slot order so that list position equals the index used by selectHead and
        // onClick.
        coverViews.add(customCover);
        coverViews.add(presetCover1);
        coverViews.add(presetCover2);
        coverViews.add(presetCover3);
        coverViews.add(presetCover4);
        coverViews.add(presetCover5);
        coverViews.add(presetCover6);
        coverViews.add(presetCover7);


        // The custom slot starts with a placeholder image until a profile avatar or a cropped
        // photo replaces it.
        customAvatar = (CircleAvatar) findViewById(R.id.groups_user_head_custom);
        customAvatar.setImageResource(R.drawable.btn_headpic);

        presetAvatar1 = (CircleAvatar) findViewById(R.id.groups_user_head_pic1);
        presetAvatar1.setImageResource(R.drawable.groups_user_head_pic1);

        presetAvatar2 = (CircleAvatar) findViewById(R.id.groups_user_head_pic2);
        presetAvatar2.setImageResource(R.drawable.groups_user_head_pic2);

        presetAvatar3 = (CircleAvatar) findViewById(R.id.groups_user_head_pic3);
        presetAvatar3.setImageResource(R.drawable.groups_user_head_pic3);

        presetAvatar4 = (CircleAvatar) findViewById(R.id.groups_user_head_pic4);
        presetAvatar4.setImageResource(R.drawable.groups_user_head_pic4);

        presetAvatar5 = (CircleAvatar) findViewById(R.id.groups_user_head_pic5);
        presetAvatar5.setImageResource(R.drawable.groups_user_head_pic5);

        presetAvatar6 = (CircleAvatar) findViewById(R.id.groups_user_head_pic6);
        presetAvatar6.setImageResource(R.drawable.groups_user_head_pic6);

        presetAvatar7 = (CircleAvatar) findViewById(R.id.groups_user_head_pic7);
        presetAvatar7.setImageResource(R.drawable.groups_user_head_pic7);



        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        // The title bar's back button only finishes the screen; nothing entered here is kept.
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("最后一步");
    }

    private void openAlbum() {
        ActivityLauncher.openPhotoSelectorDefault(this, true);
    }

    /**
     * Forces a square size. The cast requires the view's parent to be a LinearLayout; any other
     * parent throws ClassCastException.
     */
    private void setViewSquare(View view, int size) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.height = size;
        params.width = size;
        view.setLayoutParams(params);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Custom slot: with nothing selected yet or the custom slot already selected, a tap opens
        // the chooser to take or pick a new image. If a preset is selected and a custom image
        // exists, e.g. slot 4 chosen after a crop, the tap switches back to slot 0 without the
        // chooser.
        if (id == R.id.groups_user_head_custom_layer) {
            if ((selectedHeadIndex == -1 || selectedHeadIndex == 0)) {//没有设置过任何头像/当前自定义头像为选中状态
                showAvatarChooser(); //弹出照片选择对话框
            } else if (hasCustomAvatar) {
                selectHead(0);
                // The custom slot's URL is restored; when it is empty, submission falls back to the file at tempImagePath.
                selectedAvatarUrl = customAvatarUrl;
            } else {
                showAvatarChooser();
            }
        } else if (id == R.id.groups_user_head_pic1_layer) {
            resetHeadSelection();
            selectHead(1);
            selectedAvatarUrl = "https://avatars.example/2014/06/9b6ae732.png";
        } else if (id == R.id.groups_user_head_pic2_layer) {
            resetHeadSelection();
            selectHead(2);
            selectedAvatarUrl = "https://avatars.example/2014/06/3b470248.png";
        } else if (id == R.id.groups_user_head_pic3_layer) {
            resetHeadSelection();
            selectHead(3);
            selectedAvatarUrl = "https://avatars.example/2014/06/eea58f62.png";
        } else if (id == R.id.groups_user_head_pic4_layer) {
            resetHeadSelection();
            selectHead(4);
            selectedAvatarUrl = "https://avatars.example/2014/06/924c6545.png";
        } else if (id == R.id.groups_user_head_pic5_layer) {
            resetHeadSelection();
            selectHead(5);
            selectedAvatarUrl = "https://avatars.example/2014/06/737b46fa.png";
        } else if (id == R.id.groups_user_head_pic6_layer) {
            resetHeadSelection();
            selectHead(6);
            selectedAvatarUrl = "https://avatars.example/2014/06/ae555d28.png";
        } else if (id == R.id.groups_user_head_pic7_layer) {
            resetHeadSelection();
            selectHead(7);
            selectedAvatarUrl = "https://avatars.example/2014/06/39af656c.png";
        } else if (id == R.id.groups_register_head_name_next) {
            // The name is trimmed first, so a name of only spaces counts as empty.
            String name = nameEdit.getText().toString().trim();
            // A missing avatar or name asks for confirmation instead of submitting; the dialog
            // then falls back to defaultName when the name is empty.
            if (selectedHeadIndex == -1 || "".equals(name)) {//没有设置过任何头像或者没有填写用户名
                showSkipStepDialog(this);//提示跳过此步;
            } else {
                if (!"".equals(name)) {
                    // A name that fails the helper check stops here without submitting.
                    if (!GroupsHelper.isValidCompanyName(name)) {
                        return;
                    }
                    submitRegistration(name);
                } else {
                    submitRegistration(defaultName);
                }
            }
        }
    }


    /**
     * Sends the registration request off the UI thread and routes the user according to the
     * response. It reads the activity's selection fields when it runs, not when it is created.
     */
    private class RegisterSubmitTask extends AsyncTask<Void, Void, Void> {

        private RegisterUserInfo result;
        private ProgressDialog progressDialog;
        private String name;//姓名

        public RegisterSubmitTask(String theName) {
            super();
            name = theName;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // The local file is passed only when no URL is selected, which is the state after a
            // crop; with a preset or profile URL, tempImage stays null.
            String tempImage = null;
            if (selectedAvatarUrl.equals("")) {
                tempImage = tempImagePath;
            }
            // Accounts from a tuishiben ID send its check token along with the password; otherwise
            // the login name is used.
            if (tuishibenIdData != null) {
                result = GroupApi.regByTuishibenId(tuishibenIdData.getTuishiben_id(),
                        tuishibenIdData.getCheck_token(), password,
                        name, selectedAvatarUrl, tempImage);
            } else {
                result = GroupApi.registerUser(loginName, name, password,
                        selectedAvatarUrl, tempImage);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before the result is checked, on success and failure alike.
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            // The screen finishes before the next screen opens, so back navigation does not return
            // here.
            if (GroupsHelper.checkResponse(result, RegisterHeadNameActivity.this, false)) {
                RegisterHeadNameActivity.this.finish();
                // An is_verify value of "0" leads to the unverified-email screen, with the avatar
                // from the response when data is present and an empty string otherwise.
                if ("0".equals(result.getIs_verify())) {//需要验证
                    String avatar = "";
                    if (result.getData() != null) {
                        avatar = result.getData().getAvatar();
                    }
                    ActivityLauncher.openEmailUnverify(RegisterHeadNameActivity.this, name, loginName, password, result.getCheck_hint(), avatar);
                    return;
                } else {//不需要验证
                    // Remembers the account the user registered with: the tuishiben ID if present,
                    // else the login name.
                    if (tuishibenIdData != null) {
                        AppSettingsStore.setLastAccount(tuishibenIdData.getTuishiben_id());
                    } else {
                        AppSettingsStore.setLastAccount(loginName);
                    }
                    // The company list is taken out before it is cleared on the profile, so the
                    // session stores the user without companies and the list goes only to the
                    // organization switch screen.
                    ArrayList<OrganizationInfoContent> orgList = result.getData().getCompany();
                    UserProfile profile = result.getData();
                    profile.setCompany(null);
                    profile.setAccount(loginName);
                    UserSession.setCurrentUser(profile, false);
                    ActivityLauncher.openSwitchOrganization(RegisterHeadNameActivity.this, orgList, true, true);
                }
            } else {
                GroupsHelper.showAlert(RegisterHeadNameActivity.this, "提交失败，请重新提交。");
            }
            // Reached on every path except the verify branch, which returns early after the screen
            // has already finished.
            submitTask = null;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the user cannot dismiss it while the request runs.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledProgressDialog(RegisterHeadNameActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }


    /**
     * 提示跳过此步的提示框,选择确定过后,使用填写的名字或用户名/邮箱的名称部分作为用户名
     */
    public void showSkipStepDialog(Activity context) {
        // Confirming submits the trimmed name, or defaultName when the name is empty; cancelling
        // only closes the dialog and leaves the form as it was.
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "示例应用提示");
        builder.setMessage("您还没有设定姓名或头像，确定跳过此步骤吗?");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is read again when the button is pressed, not when the dialog
                        // was shown.
                        String name = nameEdit.getText().toString().trim();
                        if (name.equals("")) {//如果没有填写名字，则使用默认的用户名
                            submitRegistration(defaultName);
                        } else {
                            submitRegistration(name);
                        }
                    }
                });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * 提示选择头像的提示框
     */
    public void showAvatarChooser() {
        ArrayList<String> itemList = new ArrayList<String>();
        itemList.add("相机");
        itemList.add("从相册选择");
        itemList.add("取消");
        // The handler compares the chosen label, so the cancel item matches neither branch and
        // only closes the dialog.
        final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence item = items[which];
                if (item.equals("相机")) {
                    takePhoto();
                } else if (item.equals("从相册选择")) {
                    openAlbum();
                }
            }
        }).setTitle("请选择").create().show();
    }

    /**
     * 拍照取得头像
     */
    public void takePhoto() {
        // The camera writes its full image to this cache file; the result returns with request
        // code 8 and is handled in onActivityResult.
        tempImagePath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempImagePath)));
        startActivityForResult(intent, 8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Album result: only the first path in key_photos is used, and it is sent to cropping with
        // request code 12.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            List<String> selectedPhotos = (List<String>) data.getExtras().getSerializable("key_photos");
            Uri imageUri = Uri.fromFile(new File(selectedPhotos.get(0)));
            ActivityLauncher.cropImageForAvatarLarge(this, imageUri, 12);
        } else if (requestCode == 12 && resultCode == RESULT_OK) {
            if (data != null) {
                tempImagePath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
                Bitmap selectedAvatarBitmap = ImageCache.decodeBitmapFile(tempImagePath);
                customAvatar.setImageBitmap(selectedAvatarBitmap);
                hasCustomAvatar = true;
                selectHead(0);
                selectedAvatarUrl = "";
                customAvatarUrl = "";
            }
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            tempImagePath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
            Bitmap bitmap = ImageCache.decodeBitmapFile(tempImagePath);
            int rotation = GroupsHelper.getExifRotation(tempImagePath);
            if (rotation != 0) {
                Bitmap rotatedBitmap = GroupsHelper.rotateBitmap(rotation, bitmap);
                GroupsHelper.saveBitmapToFile(tempImagePath, rotatedBitmap);
            }
            // The file is registered with the media scanner, then passed to cropping with request
            // code 12.
            GroupsHelper.scanMediaFile(this, tempImagePath);
            ActivityLauncher.cropImageForAvatarLarge(this, Uri.fromFile(new File(tempImagePath)), 12);
        }
    }
}
