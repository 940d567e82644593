package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalvenix.activity.fragment.ChatDialogFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GuideHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.PresentationDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.AdvertisementTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ThreeStringNetTask;
import com.valmedor.www.AppExitHelper;
import com.valmedor.www.AppInfo;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class SmartCoverTabActivity extends TabActivity {

    public static final String CHAT_LIST_ACTION = "action.notify.smartcovertab.chatlist";

    public interface TabActionListener {
        void onConfirm();
        void onDismiss();
    }

    private SmartCoverActivity currentSmartCover = null;
    private int initialTab = 0;
    private static LinearLayout tabRoot;
    private TabHost tabHost;
    private Intent todayIntent,
            groupListIntent,
            appIntent,
            organizationIntent,
            moreIntent;
    private RelativeLayout todayBtn,
            msgBtn,
            applicationBtn,
            tongshiBtn,
            mineBtn;
    private ImageView todayImg,
            msgIcon,
            applicationImg,
            tongshiIcon,
            mineIcon;
    private TextView todayText,
            todayDate,
            msgText,
            applicationText,
            tongshiText,
            mineText;
    private ImageView companyNewMessageTip, applicationTip;

    private RelativeLayout addNewMessageTip;
    private TextView msgNum;

    private ChatDialogFragment overlayFragment;

    private ServerNotifyTask serverNotifyTask = null;

    private boolean todayTabSelected = false;
    private boolean applicationTabSelected = false;

    public static SmartCoverTabActivity instance;

    private TabHost.TabSpec createTab(String tag, String indicator, Intent content) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(indicator).setContent(content);
        return spec;
    }

    private void bindViews() {
        todayImg = (ImageView)findViewById(R.id.smart_cover_today_img);
        msgIcon = (ImageView)findViewById(R.id.msg_icon);
        applicationImg = (ImageView)findViewById(R.id.smart_cover_application_img);
        tongshiIcon = (ImageView)findViewById(R.id.smart_cover_tongshi_icon);
        mineIcon = (ImageView)findViewById(R.id.smart_cover_mine_icon);

        todayText = (TextView)findViewById(R.id.smart_cover_today_text);
        todayDate = (TextView)findViewById(R.id.smart_cover_today_date);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "date1.otf");
        todayDate.setTypeface(typeface);
        msgText = (TextView)findViewById(R.id.msg_text);
        applicationText = (TextView)findViewById(R.id.smart_cover_application_text);
        tongshiText = (TextView)findViewById(R.id.tongshi_text);
        mineText = (TextView)findViewById(R.id.mine_text);
        tabRoot = (LinearLayout)findViewById(R.id.tab_root);
        companyNewMessageTip = (ImageView)findViewById(R.id.company_new_message_tip);
        applicationTip = (ImageView)findViewById(R.id.smart_cover_application_tip);
    }

    public static int getTabHeight() {
        return tabRoot.getHeight();
    }

    public static void hideTabBar() {
        tabRoot.setVisibility(View.GONE);
    }

    private void resetTabColors() {
        todayImg.setImageResource(R.drawable.ic_today_nol);
        msgIcon.setImageResource(R.drawable.smart_chat_btn_n);
        applicationImg.setImageResource(R.drawable.ic_apply_nol);
        tongshiIcon.setImageResource(R.drawable.smart_mate_btn_n);
        mineIcon.setImageResource(R.drawable.smart_me_btn_n);

        todayDate.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        todayText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        msgText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        applicationText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        tongshiText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        mineText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
    }

    private void selectInitialTab() {
        getTabHost().setCurrentTab(initialTab);
        updateTabIcons(initialTab);
        if (initialTab == 0) {
            currentSmartCover = (SmartCoverActivity) getCurrentActivity();
        }
    }

    private void addTabs() {
        TabHost tabHost = getTabHost();
        this.tabHost = tabHost;

        TabHost.TabSpec spec;

        spec = createTab(GlobalDefine.TAB_TAG_TODAY, "", todayIntent);
        tabHost.addTab(spec);

        spec = createTab(GlobalDefine.TAB_TAG_MESSAGE, "", groupListIntent);
        tabHost.addTab(spec);

        spec = createTab(GlobalDefine.TAB_TAG_APPLICATION, "", appIntent);
        tabHost.addTab(spec);

        spec = createTab(GlobalDefine.TAB_TAG_COLLEAGUE, "", organizationIntent);
        tabHost.addTab(spec);

        spec = createTab(GlobalDefine.TAB_TAG_MINE, "", moreIntent);
        tabHost.addTab(spec);
    }

    public static void showTabBar() {
        tabRoot.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (currentSmartCover != null) {
            currentSmartCover.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartcover_today_base);

        instance = this;

        initialTab = getIntent().getIntExtra("INTENT_CHOSE_TAB_KEY", 0);

        todayIntent = new Intent(this, SmartCoverActivity.class);

        groupListIntent = new Intent();
        groupListIntent.setClass(this, GroupListActivity.class);
        if (initialTab == 1) {
            final String kind = getIntent().getStringExtra("INTENT_SEARCH_KIND");
            String key = getIntent().getStringExtra("INTENT_SEARCH_KEY");
            groupListIntent.putExtra("INTENT_SEARCH_KEY", key);
            groupListIntent.putExtra("INTENT_SEARCH_KIND", kind);
        }
        groupListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        groupListIntent.putExtra("INTENT_GROUP_LIST_NEED_NEW_BUTTON", false);

        appIntent = new Intent(this, SmartAppNewActivity.class);

        organizationIntent = new Intent(this, OrganizationActivity.class);

        moreIntent = new Intent(this, HomeMoreActivity.class);

        bindViews();

        addTabs();

        selectInitialTab();

        // today button
        todayBtn = (RelativeLayout)findViewById(R.id.smart_cover_today_btn);
        todayBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabIcons(0);
                SmartCoverTabActivity.this.getTabHost().setCurrentTabByTag(GlobalDefine.TAB_TAG_TODAY);
                if (currentSmartCover == null) {
                    currentSmartCover = (SmartCoverActivity) getCurrentActivity();
                }
            }

        });

        msgBtn = (RelativeLayout) findViewById(R.id.msg_btn);
        msgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabIcons(1);
                SmartCoverTabActivity.this.getTabHost().setCurrentTabByTag(GlobalDefine.TAB_TAG_MESSAGE);
            }
        });

        applicationBtn = (RelativeLayout)findViewById(R.id.smart_cover_application_btn);
        applicationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabIcons(2);
                SmartCoverTabActivity.this.getTabHost().setCurrentTabByTag(GlobalDefine.TAB_TAG_APPLICATION);
            }
        });

        tongshiBtn = (RelativeLayout)findViewById(R.id.tongshi_btn);
        tongshiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabIcons(3);
                SmartCoverTabActivity.this.getTabHost().setCurrentTabByTag(GlobalDefine.TAB_TAG_COLLEAGUE);
            }
        });

        mineBtn = (RelativeLayout)findViewById(R.id.mine_btn);
        mineBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabIcons(4);
                SmartCoverTabActivity.this.getTabHost().setCurrentTabByTag(GlobalDefine.TAB_TAG_MINE);
            }
        });

        addNewMessageTip = (RelativeLayout) findViewById(R.id.add_new_message_tip);
        msgNum = (TextView) findViewById(R.id.msg_num);

        if (UserSession.isTestCompany()) {
            PresentationDialog.show(true);
            PresentationDialog.setPresentationListener(new PresentationDialog.PresentationListener() {
                @Override
                public void onBuildClick() {
                    GroupsBaseActivity activity = GroupsBaseActivity.topActivity;
                    if (!(activity instanceof RegisterFromTestAccountActivity)) {
                        ActivityLauncher.openRegisterFromTestAccount(activity);
                    }
                }

                @Override
                public void onExitClick() {
                    showLogoutDialog();
                }
            });
        }

        /*广告*/
        AdvertisementTask.fetchAdvertisement();

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("privacy", Context.MODE_PRIVATE);
        if (AppInfo.VERSION_CODE > sharedPreferences.getInt("privacy_version", 0)) {
            showPrivacyDialog(sharedPreferences);
        } else {
            if (sharedPreferences.getBoolean("privacy_first",true))
                showPrivacyDialog(sharedPreferences);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    public void removeOverlayFragment() {
        if (overlayFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(overlayFragment);
            fragmentTransaction.commit();
            overlayFragment = null;

            showTabBar();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            AppExitHelper.logout(this);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTabs();
    }

    public void setNewMessageTip(boolean show) {
        companyNewMessageTip.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void showOverlayFragment() {
        hideTabBar();

        // show fragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        overlayFragment = new ChatDialogFragment();
        overlayFragment.setActivity(this);
        fragmentTransaction.add(R.id.dialog_root, overlayFragment);
        fragmentTransaction.commit();

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    public void updateUnreadCount() {
        int msgCount = GroupDataService.getInstance().getTotalUnreadCount();
        if (msgCount > 0) {
            addNewMessageTip.setVisibility(View.VISIBLE);
            if (msgCount > 99) {
                msgNum.setText("99");
            } else {
                msgNum.setText("" + msgCount + "");
            }
        } else {
            addNewMessageTip.setVisibility(View.INVISIBLE);
        }
    }

    private class ServerNotifyTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... args) {
            GroupApi.logout("", "");
            return null;
        }

        protected void onPostExecute(Void response) {
            serverNotifyTask = null;
            super.onPostExecute(response);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void updateTabIcons(int selected) {
        this.resetTabColors();
        if (todayTabSelected) {
            GuideHelper.hideTodayGuide();
        }

        if (applicationTabSelected) {
            GuideHelper.hideApplicationGuide();
        }

        switch (selected) {
            // today selected
            case 0:
            {
                todayTabSelected = true;
                todayImg.setImageResource(R.drawable.ic_today_press);
                todayDate.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
                todayText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
            }
            break;

            // 会话
            case 1:
            {
                msgIcon.setImageResource(R.drawable.smart_chat_btn_p);
                msgText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));


            }
            break;

            // 应用
            case 2:
            {
                applicationTabSelected = true;
                applicationImg.setImageResource(R.drawable.ic_apply_press);
                applicationText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
            }
            break;
            // 通讯录
            case 3:
            {
                tongshiIcon.setImageResource(R.drawable.smart_mate_btn_p);
                tongshiText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
            }
            break;
            // 我的
            case 4:
            {
                mineIcon.setImageResource(R.drawable.smart_me_btn_p);
                mineText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
            }
            break;

            default:
                break;
        }
    }

    private void refreshTabs() {
        updateUnreadCount();
        updateDate();
        updateMessageTip();
        updateTipVisibility();
    }

    private void updateDate() {
        DateTime dateTime = DateTime.now(TimeZone.getDefault());
        todayDate.setText(dateTime.getDay() + "");
        todayText.setText(GroupsHelper.getWeekdayAfterDays(0));
    }
    private void updateMessageTip() {
        if(GroupDataService.getInstance().getNewMsgCompanyCount() > 0) {
            setNewMessageTip(true);
        } else {
            setNewMessageTip(false);
        }
    }

    private void updateTipVisibility(){

        UserProfile user = UserSession.getCurrentUser();
        if(AppSettingsStore.isCustomTipShown(user)){
            applicationTip.setVisibility(View.INVISIBLE);
        } else {
            applicationTip.setVisibility(View.INVISIBLE);
        }

    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, "确定退出演示系统?");

        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UserProfile user = UserSession.getCurrentUser();
                        if (user != null) {
                            PresentationDialog.remove();
                            new ThreeStringNetTask(user.getId(), user.getToken(), UserSession.getCompanyId()).executeTask();
                            UserSession.setCurrentUser(null, false);
                            UserSession.saveCurrentUser(GroupsBaseActivity.topActivity);

                            ActivityLauncher.openInitLogout(GroupsBaseActivity.topActivity);
                        }
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog notifyDialog = builder.create();
        notifyDialog.show();
    }

    private void showPrivacyDialog(final SharedPreferences preferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        //读取string，添加超链接
        String s = "尊敬的用户，我们非常重视您的个人信息和隐私保护。在您使用青禾协作客户端之前，请务必仔细阅读、充分理解《青禾协作使用及隐私协议》。\n1.为向您更好的提供项目管理，任务管理、流程审批等协同办公服务，在您使用青禾协作的产品或服务时，我们会收集和使用您的必要的个人信息；\n2.我们会采取业界先进的安全措施保护您的信息安全；\n3.未经您同意，我们不会从第三方获取、共享或向其提供您的信息；\n4.您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道；\n需要注意的是：如您不同意上述协议内容，我们将无法为您提供服务。";
        SpannableString string = new SpannableString(s);
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://office.example/policy.html");
                intent.setData(content_url);
                startActivity(intent);
            }
        }, 49, 61, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(string);
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("privacy_version", AppInfo.VERSION_CODE);
                edit.putBoolean("privacy_first", false);
                edit.apply();
            }
        });
        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, final int i) {
                if (serverNotifyTask == null) {
                    serverNotifyTask = new ServerNotifyTask();
                    serverNotifyTask.executeOnExecutor(NetTask.executor);
                }
                UserSession.setCurrentUser(null, false);
                UserSession.saveCurrentUser(SmartCoverTabActivity.this);
                ActivityLauncher.openInitLogout(SmartCoverTabActivity.this);
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog privacyDialog = builder.show();
        TextView privacyText = privacyDialog.findViewById(android.R.id.message);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
