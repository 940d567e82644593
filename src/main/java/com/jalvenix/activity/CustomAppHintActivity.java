/*
 * Shows a help screen about custom apps, with one of two hint panels chosen by whether the current
 * user is an organization manager. onCreate inflates the layout, then initViews finds the views,
 * sizes the image area to the screen width, fills both hint texts from HTML with tappable links,
 * and wires the buttons. Panel visibility is set only in refreshHintVisibility, which runs from
 * onCurrentUserChanged. Both contact-customer buttons share one click path, and the
 * contact-manager button shows the manager list.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CrmLockOverlay;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * 用于显示自定义应用的功能说明介绍
 * 不同的权限显示控件也不一样
 */
public class CustomAppHintActivity extends GroupsBaseActivity implements View.OnClickListener {

    private LinearLayout titlebarLeftBtn;
    private TextView titlebarLeftText;

    /**
     * Panel for users who are not organization managers; it is hidden whenever managerHintRoot is
     * shown.
     */
    private LinearLayout normalHintRoot;  //普通权限

    private Button normalContactCustomer; //联系客服
    private Button normalContactManager;

    private LinearLayout managerHintRoot;  //管理员权限

    private Button managerContactCustomer;

    private TextView managerHintText;
    private TextView normalHintText;


    private RelativeLayout customAppHintImgRoot;


    /**
     * Keeps exactly one panel visible; with a null currentUser it returns early and both panels
     * keep the state from the layout until a user arrives.
     */
    private void refreshHintVisibility() {
        UserProfile userProfile = currentUser;
        if (userProfile == null)
            return;
        if (userProfile.isOrganizationManager()) {
            normalHintRoot.setVisibility(View.GONE);
            managerHintRoot.setVisibility(View.VISIBLE);
        } else {
            managerHintRoot.setVisibility(View.GONE);
            normalHintRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-evaluates the panels on every user change, reconnects included, because the manager flag
     * can differ from one user to the next.
     */
    @Override
    public void onCurrentUserChanged(boolean isReconnect) {
        refreshHintVisibility(); //更新权限
    }

    /**
     * 初始化界面
     */
    public void initViews() {


        //按屏幕宽度调整图片区域大小
        customAppHintImgRoot = (RelativeLayout) findViewById(R.id.custom_app_hint_img_root);
        // The cast assumes the parent of the image area is a LinearLayout; any other parent would
        // throw ClassCastException here.
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) (customAppHintImgRoot.getLayoutParams());

        para.width = GroupsHelper.getScreenWidth(this, 0);
        // Height is 90% of the width, so a 1080 px wide screen gives a 972 px tall area.
        para.height = (int) (para.width * 0.9f);

        // Setting the params again makes the new size take effect on the next layout pass.
        customAppHintImgRoot.setLayoutParams(para);


        this.titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        this.titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titlebarLeftText.setText("更多自定义应用");


        normalHintRoot = (LinearLayout) findViewById(R.id.normal_hint_root);
        managerHintRoot = (LinearLayout) findViewById(R.id.manager_hint_root);

        managerHintText = (TextView) findViewById(R.id.manager_hint_text);
        managerHintText.setText(Html.fromHtml("云帆协同5.0加入自定义应用功能，可以按企业实际需求配置适合的应用。可以应用于数据管理和简单的流程管控。<br/><br/>" +
                "您可以使用Web版本来配置一个新的应用。 Web版地址:oa.example<br/><br/>" +
                "欢迎您与我们联系获取实时的帮助。<a href='tel:4000000000'>400-000-0000</a>"));
        // Without LinkMovementMethod the tel: link would be styled but would not react to taps.
        managerHintText.setMovementMethod(LinkMovementMethod.getInstance());


        normalHintText = (TextView) findViewById(R.id.normal_hint_text);
        normalHintText.setText(Html.fromHtml("云帆协同5.0加入自定义应用功能，可以按企业实际需求配置适合的应用。可以应用于数据管理和简单的流程管控。<br/><br/>" +
                "您可以让企业管理员使用Web版云帆协同自助配置自定义应用；也可以联系客服阿禾获取更多帮助。<a href='tel:4000000000'>400-000-0000</a>"));
        normalHintText.setMovementMethod(LinkMovementMethod.getInstance());

        normalContactCustomer = (Button) findViewById(R.id.normal_contact_customer);
        // The activity itself handles these clicks, and onClick tells the buttons apart by view
        // id.
        normalContactCustomer.setOnClickListener(this);
        normalContactManager = (Button) findViewById(R.id.normal_contact_manager);
        normalContactManager.setOnClickListener(this);

        managerContactCustomer = (Button) findViewById(R.id.manager_contact_customer);
        managerContactCustomer.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {

        // The manager and normal customer buttons fall through to the same case.
        switch (view.getId()) {
            case R.id.manager_contact_customer:
            case R.id.normal_contact_customer:
                // The chat is not opened when the current user is that same fixed account, so it
                // never starts a chat with itself.
                if (!currentUser.getId().equals("52396ae0f5b787a72000000c")) {
                    ActivityLauncher.shareFileToP2pChat(this, "52396ae0f5b787a72000000c", "客服阿禾", "https://imgcdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg", null, "");
                }
                break;
            case R.id.normal_contact_manager:
                CrmLockOverlay.showManagers(this);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_custom_app_hint);
        initViews();

    }

}
