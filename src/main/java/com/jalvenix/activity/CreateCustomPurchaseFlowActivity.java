/*
 * Builds an approval flow from an excel app's approver blocks: it shows them as editable or
 * read-only fields, validates them, uploads any attachments, and then submits the whole block
 * list. onCreate reads the app id and an optional excel app from the intent, looks up the app
 * config, then builds the views, the approver items and the rendering helper, in that order. The
 * next button starts submitApproval, which gathers attachment files and checks the items.
 * createApproval then writes the chosen users back into excelApp and sends its user list through
 * ApproverNetTask. Result code 63 means success, and it is passed back up through
 * onActivityResult.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.ApproverFieldsView;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.task.ApproverNetTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CreateCustomPurchaseFlowActivity extends GroupsBaseActivity
{
    /**
     * Looked up by excelAppId in onCreate. It supplies the title and button text, and it is the
     * source of excelApp when the intent carries none, so it must not be null before initViews
     * runs.
     */
    private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
    private LinearLayout approverRoot;
    private ApproverFieldsView flowHelper;
    private LinearLayout titleLeftButton;
    private TextView titleText;
    private String excelAppId = "";
    private Button nextButton;

    private ArrayList<ShenpiCustomItemContent> customItems = new ArrayList<>();
    /**
     * Holds one entry per non-null block of excelApp's user list, in list order. The same list
     * object is handed to ApproverFieldsView, which renders and edits these items, and
     * submitApproval later reads the edited values from it.
     */
    private ArrayList<ShenpiCustomItemContent> approverItems = new ArrayList<>();
    /**
     * The working model for the flow: createApproval overwrites user ids in its blocks, and its
     * user list is the exact payload sent to the server.
     */
    private ExcelAppModuleContent excelApp = null;

    /**
     * Submission runs in three steps: collect attachment files from the first block (including
     * files inside table rows), validate the approver items, and then either upload the files
     * before creating the approval or create it directly.
     */
    private void submitApproval() {
        ArrayList<ShenpiCustomItemContent> submitItems = new ArrayList<>();
        ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> user_list = excelApp.getUser_list();
        // Requires a non-empty user list, because only the first block is searched for
        // attachments.
        ExcelAppModuleContent.ExcelAppApproverItem root = user_list.get(0);
        // 收集第一个块中的附件，包括表格行里的附件
        ArrayList<FileItemContent> fileList = new ArrayList<>();
        // The null check sits in the loop condition, so a block with no content list simply yields
        // no files.
        for(int i = 0; root.getExcel_content_list() != null && i < root.getExcel_content_list().size();i++) {
            ShenpiCustomItemContent item = root.getExcel_content_list().get(i);
            if (ShenpiCustomItemBuilder.isFileType(item) && item.getValue().getFiles() != null) {
                fileList.addAll(item.getValue().getFiles());
            } else if (ShenpiCustomItemBuilder.isTableType(item) && item.getValue().getTable() != null) {
                for(int j = 0; j < item.getValue().getTable().size(); j++) {
                    if (item.getValue().getTable().get(j).getExcel_content_list() == null) {
                        continue;
                    }
                    for(int k = 0; k < item.getValue().getTable().get(j).getExcel_content_list().size(); k ++) {
                        ShenpiCustomItemContent child  = item.getValue().getTable().get(j).getExcel_content_list().get(k);
                        if (ShenpiCustomItemBuilder.isFileType(child) && child.getValue().getFiles() != null) {
                            fileList.addAll(child.getValue().getFiles());
                        }
                    }
                }
            }
        }
        // 可编辑或 save 为 "5" 的项需要校验，校验不通过则不提交
        for(int i = 0; i < approverItems.size(); i ++) {
            ShenpiCustomItemContent item = approverItems.get(i);
            // Example: an item with can_edit false and save "3" is skipped; one with can_edit
            // false and save "5" is still validated and submitted. getSave is only read for
            // non-editable items.
            if (!item.isCan_edit() && !item.getSave().equals("5")) {
                continue;
            }
            // The first item that fails validation stops the whole submission, and nothing is
            // sent, even for items that already passed.
            if (!ShenpiCustomItemBuilder.validateItem(item)) {
                return;
            }
            submitItems.add(item);
        }

        // Attachments are uploaded before the approval is created, so an approval is only sent
        // once every file upload has succeeded.
        if (!fileList.isEmpty()) {
            FileUploadManager fileUploadManager = new FileUploadManager(fileList, new FileUploadManager.UploadListener() {
                @Override
                public void onUploadStart() {
                    // The dialog opened here stays up through createApproval and is only dismissed
                    // when its network result arrives.
                    showSubmittingDialog();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> list) {
                    createApproval(submitItems);
                }

                @Override
                public void onUploadFailure() {
                    // On upload failure nothing is submitted; the user can press the next button
                    // again to retry the whole sequence.
                    dismissProgressDialog();
                    GroupsHelper.showToast("附件上传失败，请重试", 10);
                }
            });
            fileUploadManager.startUpload();
        } else {
            createApproval(submitItems);
        }
    }

    /**
     * Copies the selected people from the edited items into their matching blocks, then sends the
     * full block list and closes the screen with code 63 on success.
     */
    private void createApproval(ArrayList<ShenpiCustomItemContent> submitItems) {
        for(ShenpiCustomItemContent item : submitItems) {
            // check_hint 为 2 或 3 且可编辑的项，把选择的人写回对应的审批块
            if (item.getCheck_hint() != null && (item.getCheck_hint().equals("2") || item.getCheck_hint().equals("3")) && item.isCan_edit()) {
                ExcelAppModuleContent.ExcelAppApproverItem aItem = excelApp.findBlockById(item.getKey());
                if (aItem != null) {
                    // Clearing first makes this a replacement of the block's user ids, not a merge
                    // with them.
                    aItem.getExcel_user_ids().clear();
                    aItem.getExcel_user_ids().addAll(item.getValue().getValues());
                }
            }
        }
        // Sends every block of excelApp, including those updated in the loop above, not just
        // submitItems.
        NetTask task = new ApproverNetTask(excelAppId, excelApp.getUser_list());
        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
                showSubmittingDialog();
            }

            @Override
            public void onResult(BaseContent result) {
                dismissProgressDialog();
                if (GroupsHelper.checkResponse(result, CreateCustomPurchaseFlowActivity.this, false)) {
                    GroupsHelper.showToast("创建成功", 10);
                    // The same code 63 is checked in onActivityResult, so a parent screen using
                    // this activity can chain its own finish on it.
                    setResult(63);
                    finish();
                } else {
                    GroupsHelper.showToast("创建失败", 10);
                }
            }
        });
        task.executeTask();
    }

    private void initViews() {
        approverRoot = (LinearLayout)findViewById(R.id.approver_root);

        titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                finish();
            }
        });
        titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(this.appConfig.getName());
        nextButton = (Button)findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // 确认添加审批流
                submitApproval();
            }
        });
        nextButton.setText("确认" + appConfig.getName());
    }

    /**
     * Clearing first keeps approverItems free of duplicates if this runs again. Type "1" blocks
     * are always built read-only, while other blocks ask excelApp whether the current creator may
     * edit them.
     */
    private void buildApprovers() {
        approverItems.clear();
        if (excelApp == null) {
            // Used only when the intent supplied no excel app content.
            excelApp = (ExcelAppModuleContent)appConfig.getExcel_app().deepCopy();
        }
        if (excelApp.getUser_list() == null || excelApp.getUser_list().isEmpty()) {
            return;
        }

        boolean canEdit = false;
        for(ExcelAppModuleContent.ExcelAppApproverItem item : excelApp.getUser_list()) {
            if (item == null) {
                continue;
            }
            // getExcel_user_type is compared directly, so every non-null block must carry a type.
            if (item.getExcel_user_type().equals("1")) {
                ShenpiCustomItemContent excelItem = item.buildApproverItem(false);
                approverItems.add(excelItem);
            } else {
                canEdit = excelApp.checkCustomeFlowCreateApproverEditable(item);
                ShenpiCustomItemContent excelItem = item.buildApproverItem(canEdit);
                approverItems.add(excelItem);
            }
        }
    }

    /**
     * Only the first block of type "1" is handled: each of its content items is passed to
     * flowHelper.fillGroupManagers. Any later type "1" blocks are left as they are.
     */
    private void bindFirstUserItems() {
        if (excelApp.getUser_list() == null || excelApp.getUser_list().isEmpty()) {
            return;
        }

        for(ExcelAppModuleContent.ExcelAppApproverItem item : excelApp.getUser_list()) {
            if (item == null) {
                continue;
            }
            // 只处理第一个类型为 "1" 的块
            if (item.getExcel_user_type().equals("1")) {
                if (item.getExcel_content_list() != null && !item.getExcel_content_list().isEmpty()) {
                    for(ShenpiCustomItemContent citem : item.getExcel_content_list()) {
                        flowHelper.fillGroupManagers(citem);
                    }
                }
                // The loop stops at the first type "1" block even when that block has no content
                // items.
                break;
            }
        }
    }

    private void createFlowHelper() {
        // The helper shares approverItems and excelApp with this activity, so edits it makes are
        // visible to submitApproval and createApproval.
        flowHelper = new ApproverFieldsView(this, appConfig, excelApp, approverItems, approverRoot);
        flowHelper.render();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen that finished with 63 closes this screen as well. The result is still
        // forwarded to flowHelper afterwards.
        if (resultCode == 63) {
            setResult(63);
            finish();
        }
        if (flowHelper != null) {
            flowHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCurrentUserChanged (boolean isChangedWorkGroup)
    {

    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_custom_purchase_activity);

        this.excelAppId = this.getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        // This may be absent, in which case buildApprovers falls back to the excel app in
        // appConfig.
        this.excelApp = (ExcelAppModuleContent)this.getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        this.appConfig = AppSettingsStore.findIflowAppById(excelAppId);

        // appConfig must be resolved before initViews reads its name, and buildApprovers must fill
        // approverItems before createFlowHelper renders them.
        this.initViews();
        this.buildApprovers();
        this.createFlowHelper();
        // 渲染审批流的选择人，需要在createFlowHelper之后
        this.bindFirstUserItems();
    }
}
