/*
 * Shows the detail of one array-type item of a flow form, used when creating, viewing or editing.
 * onCreate reads the form content, the item and its keys from the Intent, may finish early when
 * the app is missing from local settings, and then sets up the title bar, a VoiceMessageController
 * bound to the root view, and an ExcelItemDetailFragment that renders the item. Touch events and
 * activity results go on to that fragment, and the result is passed back to the caller. The edit
 * button calls the fragment's openEditor, and the controller is stopped on pause.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.jalvenix.activity.fragment.ExcelItemDetailFragment;
import com.jalvenix.activity.fragment.TouchFragment;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * 创建、查看、编辑通用流程的 array类型数据的明细界面
 */
public class CustomFlowArrayDetailActivity extends GroupsBaseActivity {

    private LinearLayout titlebarLeftBtn;
    private TextView titlebarLeftText;

    private LinearLayout titlebarRightBtn;
    private TextView titlebarRightText;

    private ExcelAppModuleContent excelContent = null;
    /**
     * Typed as TouchFragment but always created as ExcelItemDetailFragment; the edit click casts
     * it back.
     */
    private TouchFragment detailFragment;

    private ExcelAppModuleContent.ExcelAppApproverItem approverItem = null;
    public VoiceMessageController detailPresenter;

    /**
     * Stays -1 when the caller passes no index.
     */
    private int itemIndex;
    private String appId;
    private String itemKey;
    private String title;
    private boolean isSpecial;
    private boolean isTypeKey;

    private void initViews() {
        this.titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        this.titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // Title priority is a non-empty title extra, then the label for FLOW_APP_TYPE_CAIGOU
        // flows, then the generic label.
        if (title != null && !title.equals("")) {
            titlebarLeftText.setText(title);
        } else if (excelContent != null && excelContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
            titlebarLeftText.setText("申购明细");
        } else {
            titlebarLeftText.setText("明细");
        }


        //初始化编辑按钮
        titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titlebarRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExcelItemDetailFragment) detailFragment).openEditor();
            }
        });

        this.titlebarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titlebarRightText.setText("编辑");

        // Hidden by default; it is shown only when the content id is empty, or when the current
        // user must handle the current block and the item has an editable array entry at the
        // current position.
        titlebarRightBtn.setVisibility(View.GONE);

        if(excelContent != null){
            // A null itemContent keeps the second branch from showing the button.
            ShenpiCustomItemContent itemContent = excelContent.getValueInExcelData(itemKey, null);
            if(excelContent.getId().equals("")){
                titlebarRightBtn.setVisibility(View.VISIBLE);
            }else if(excelContent.isUserNeedHandleCurBlock(currentUser.getId()) && itemContent != null && itemContent.isArrayHaveEditable(excelContent.getCurr_pos())){
                titlebarRightBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showFragment() {
        detailFragment = new ExcelItemDetailFragment();
        Bundle agr = new Bundle();
        // The bundle keys mirror the Intent keys, except INTENT_EXCEL_SPECIAL_KEY, which carries
        // the value read from INTENT_EXCEL_TYPE_EXTRA_KEY.
        agr.putSerializable("INTENT_EXCEL_ITEM_CONTENT", approverItem);
        agr.putInt("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        agr.putString("INTENT_EXCEL_ITEM_KEY", itemKey);
        agr.putString("INTENT_EXCEL_APP_ID", appId);
        agr.putBoolean("INTENT_EXCEL_SPECIAL_KEY", isSpecial);

        detailFragment.setArguments(agr);
        detailFragment.bindData(this, excelContent, 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes any fragment already in fragment_root, so only this detail fragment
        // stays there.
        transaction.replace(R.id.fragment_root, detailFragment);
        transaction.commit();
    }


    @Override
    public void onCurrentUserChanged(boolean isReconnect) {
        //当前用户信息发生改变
        detailPresenter.loadCurrentUser();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment gets every event before normal dispatch, even ones a child view later
        // consumes.
        detailFragment.handleTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        detailFragment.onActivityResult(requestCode, resultCode, data);
        // Passes the same code and data back, so the caller sees the outcome produced inside the
        // fragment.
        setResult(resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_flow_array_edit);
        excelContent = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        approverItem = (ExcelAppModuleContent.ExcelAppApproverItem) getIntent().getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");

        itemIndex = getIntent().getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
        appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        itemKey = getIntent().getStringExtra("INTENT_EXCEL_ITEM_KEY");
        title = getIntent().getStringExtra("INTENT_EXCEL_TITLE_KEY");
        isSpecial = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", false);
        isTypeKey = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE__KEY", false);
        //本地配置中找不到该应用时关闭当前界面
        if (!(appId != null && appId.equals("申请")) && !(appId != null && isSpecial) && !(appId != null && isTypeKey)) {
            if (excelContent != null && AppSettingsStore.findIflowAppById(excelContent.getApp_id()) == null) {
                finish();
                // Returning here skips initViews, the controller and the fragment, so none of them
                // exist after this early finish.
                return;
            }
        }
        //判断是否显示编辑按钮

        initViews();

        // The controller is created after initViews and before showFragment, so both the views and
        // the controller are ready when the fragment is added.
        detailPresenter = new VoiceMessageController(this);
        detailPresenter.bindViews(savedInstanceState, findViewById(R.id.root));
        showFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the controller's activity whenever the screen leaves the foreground.
        detailPresenter.stopAll();
    }


}
