/*
 * Builds an editable approval form for one spreadsheet-style flow record and submits the action
 * the user taps. bindData must run before onCreateView. It stores the host activity and module,
 * reads the action argument, collects the editable items (snapshotting them in originalItems) and
 * adds extra picker items for actions 8, 9 and 12. onCreateView binds the views, renders editable
 * plus extra items through ApplicationSettingItemBuilder and labels up to three buttons from the
 * current block's actions. A click either calls submitFlow directly or goes through
 * submitWithAttachments, which uploads files of changed items, sends them via submitUpdates and
 * may then chain to submitFlow; success returns result code 63 and finishes the activity.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.CustomFlowEditActivity;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.ApplicationSettingItemBuilder;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.task.ExcelDetailTask;
import com.jalvenix.task.ExcelUpdateTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Touch events delivered through TouchFragment go to the form builder for voice input, and the
 * three action buttons report clicks to onClick.
 */
public class ExcelApproveFragment extends TouchFragment implements View.OnClickListener {

    /**
     * Host activity set in bindData; it supplies the helper for the form builder, shows and
     * dismisses the submitting dialog, and receives the result before finishing.
     */
    private CustomFlowEditActivity activity = null;

    /**
     * Record being processed; its current position, blocks and user list drive which items are
     * editable and which actions are offered.
     */
    private ExcelAppModuleContent appModule = null;
    
    private ApplicationConfigContent.ApplicationConfigItem itemConfig = null;
    
    /**
     * Action from the "INTENT_EXCEL_ACTION" argument; it decides which extra picker items exist
     * and filters the actions shown on the buttons. onClick shadows it with the tapped button's
     * tag.
     */
    private String action = null;

    /**
     * Items the current user may edit, filled by loadItems; they are rendered before the extra
     * items and their emptiness decides whether a click needs the update step at all.
     */
    private ArrayList<ShenpiCustomItemContent> editableItems = new ArrayList<ShenpiCustomItemContent>();
    /**
     * Deep copies of editableItems taken right after loading, used by isChangedItem as the
     * baseline values.
     */
    private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<ShenpiCustomItemContent>();
    /**
     * Picker items that are not part of the record; onClick reads index 0 for actions 8 and 9, and
     * index 0 (department) and 1 (person) for action 12.
     */
    private ArrayList<ShenpiCustomItemContent> extraItems = new ArrayList<ShenpiCustomItemContent>();
    
    private LinearLayout contentRoot = null;
    private ScrollView scrollView = null;
    
    /**
     * Created in setupForm; handleTouch and onActivityResult use it, so they only work after
     * onCreateView has run.
     */
    private ApplicationSettingItemBuilder formBuilder = null;
    
    /**
     * The three layout buttons in order btn_1 to btn_3; updateActionButtons pairs index i with the
     * i-th shown action.
     */
    private ArrayList<Button> actionButtons = new ArrayList<Button>();
    private LinearLayout buttonRoot = null;
    
    /**
     * Remark box; its trimmed text is sent with every action, even when the box is hidden for
     * action 6.
     */
    private EditText editText = null;
    private LinearLayout editRoot = null;
    
    /**
     * Adds picker items according to the action: two for action 12, one for 8 or 9, none
     * otherwise.
     */
    private void initExtraItems() {
        // Every action other than 8 and 9 returns here; only 12 adds items first, department
        // before person, which is the order onClick indexes them in.
        if (!action.equals("9") && !action.equals("8")) {
            if(action.equals("12")) {
                // Department picker uses value type "25" and the person picker type "24"; both
                // start with an empty value object so onClick can read getValues() without a null
                // value.
                ShenpiCustomItemContent departmentItem = new ShenpiCustomItemContent();
                departmentItem.setCan_edit(true);
                departmentItem.setName("接收部门");
                departmentItem.setHint("请选择要送达部门");
                departmentItem.setIs_option("1");
                departmentItem.setKey("");
                departmentItem.setValue(new ShenpiCustomValueContent());
                departmentItem.getValue().setType("25");
                extraItems.add(departmentItem);
                
                ShenpiCustomItemContent personItem = new ShenpiCustomItemContent();
                personItem.setCan_edit(true);
                personItem.setName("接收人");
                personItem.setHint("请选择接收人(接收人和接收部门不能同时为空)");
                personItem.setIs_option("1");
                personItem.setKey("");
                personItem.setValue(new ShenpiCustomValueContent());
                personItem.getValue().setType("24");
                extraItems.add(personItem);
            }
            return;
        }
        
        // Single person picker shared by actions 9 and 8; only its label, hint and selection rule
        // source differ.
        ShenpiCustomItemContent reviewItem = new ShenpiCustomItemContent();
        reviewItem.setCan_edit(true);
        reviewItem.setValue(new ShenpiCustomValueContent());
        if (action.equals("9")) {
            reviewItem.setName("选择领导");
            reviewItem.setHint("请选择领导");
            // The current block's logic for this action controls selection; when it has none, a
            // fallback allowing one pick with logic "uids.from.uids_opts" is used. findCurBlock's
            // result is used without a null check.
            ExcelAppModuleContent.ApproverReferenceContent ref = appModule.findCurBlock().getActionLogic(action);
            if (ref == null) {
                ref = new ExcelAppModuleContent.ApproverReferenceContent();
                ref.setSelect_num("1");
                ref.setLogic("uids.from.uids_opts");
            }
            reviewItem.setValue_ref4logic(ref);
            reviewItem.getValue().setType("24");
        }
        else if (action.equals("8")) {
            reviewItem.setName("选择承办人");
            reviewItem.setHint("请选择承办人");
            ExcelAppModuleContent.ApproverReferenceContent ref = appModule.findCurBlock().getActionLogic(action);
            if (ref == null) {
                ref = new ExcelAppModuleContent.ApproverReferenceContent();
                ref.setSelect_num("1");
                ref.setLogic("uids.from.uids_opts");
            }
            reviewItem.setValue_ref4logic(ref);
            reviewItem.getValue().setType("24");
        }
        // is_option "0" keeps this picker out of the required-and-mutex check; onClick checks for
        // an empty selection itself instead.
        reviewItem.setIs_option("0");
        reviewItem.setKey("");

        extraItems.add(reviewItem);
    }

    /**
     * Gathers editable items from every non-null approver entry in the module's user list, then
     * snapshots them.
     */
    private void loadItems() {
        
        // Settings for this app id, passed to the form builder in setupForm.
        itemConfig = AppSettingsStore.findIflowAppById(appModule.getApp_id());
        
        if (appModule.getUser_list() != null) {
            for (ExcelAppModuleContent.ExcelAppApproverItem approverItem : appModule.getUser_list()) {
                if (approverItem == null) {
                    continue;
                }
                // Approver entries of user type "2" or "3" contribute an approver picker item only
                // when the module says that approver may be changed.
                if (approverItem.getExcel_user_type().equals("2")
                        || approverItem.getExcel_user_type().equals("3")) {
                    boolean canEdit = appModule.checkCustomeFlowUpdateApproverEditable(approverItem);
                    if (canEdit) {
                        ShenpiCustomItemContent item = approverItem.buildApproverItem(canEdit);
                        editableItems.add(item);
                    }
                }
                if (approverItem.getExcel_content_list() != null) {
                    // The user counts as current approver only when this entry's key is the
                    // module's current position and isCurApprover accepts the logged-in user's id;
                    // then every content item of the entry is editable.
                    boolean isCurrentApprover = appModule.getCurr_pos().equals(approverItem.getExcel_key())
                            && approverItem.isCurApprover(GroupsBaseActivity.currentUser.getId());
                    for (ShenpiCustomItemContent item : approverItem.getExcel_content_list()) {
                        // Type-26 items are skipped here, so they never enter editableItems or the
                        // snapshot from this loop.
                        if (ApplicationSettingItemBuilder.isType26Item(item)) {
                            continue;
                        }
                        boolean canEdit = isCurrentApprover || item.isEditable(appModule.getCurr_pos());
                        if (canEdit) {
                            editableItems.add(item);
                            // The can_edit flag set here is what submitWithAttachments later
                            // checks to include the rendered row.
                            item.setCan_edit(canEdit);
                        }
                    }
                }
            }
        }

        // Deep copies keep the baseline separate from the objects the form edits; this must run
        // after the list is complete so every editable key has a baseline.
        for (ShenpiCustomItemContent item : editableItems) {
            originalItems.add((ShenpiCustomItemContent) item.deepCopy());
        }

    }
    
    /**
     * Clears old rows first so a repeated call does not duplicate the form; editable items come
     * first, then extras, and each rendered row's tag is read back as its item by
     * submitWithAttachments.
     */
    public void setupForm() {
        contentRoot.removeAllViews();
        ArrayList<ShenpiCustomItemContent> arrays = new ArrayList<ShenpiCustomItemContent>();
        arrays.addAll(editableItems);
        arrays.addAll(extraItems);
        formBuilder = new ApplicationSettingItemBuilder(activity, itemConfig, arrays, activity.helper, contentRoot, scrollView);
        formBuilder.addAllItemViews();
        updateActionButtons();
    }

    @Override
    public void bindData(Activity activity, Object obj, int position) {
        this.activity = (CustomFlowEditActivity) activity;
        appModule = (ExcelAppModuleContent) obj;
        // The action is read before initExtraItems, which branches on it. Both loaders append to
        // the lists without clearing them, so this is meant to run once per instance.
        action = getArguments().getString("INTENT_EXCEL_ACTION");
        loadItems();
        initExtraItems();
    }

    
    @Override
    public void handleTouch(MotionEvent ev) {
        // formBuilder is null until onCreateView has called setupForm.
        formBuilder.handleVoiceTouch(ev);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens opened by form rows, such as pickers, are handed to the builder so
        // it can update the matching item.
        formBuilder.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void bindItem(Object item) {

    }

    @Override
    public void setRefreshing(boolean show) {
        
    }

    @Override
    public void onClick(View v) {
        
        // The tag was set by updateActionButtons; this local hides the field of the same name.
        String action = (String) v.getTag();

        String remark = editText.getText().toString().trim();
        
        // Actions 1, 2 and 4 go straight to the flow when nothing is editable; otherwise edits are
        // saved first and the flow follows.
        if (action.equals("1") || action.equals("2") || action.equals("4")) {
            if (editableItems.isEmpty()) {
                submitFlow(action, remark, "", "");
            }
            else {
                submitWithAttachments(action, remark, "", "", true);
            }
        }
        else if (action.equals("9") || action.equals("8")) {
            // Actions 9 and 8 require a selection in the single picker; with none, a toast names
            // the missing choice and nothing is sent.
            if (extraItems.get(0).getValue().getValues() == null || extraItems.get(0).getValue().getValues().isEmpty()) {
                if (action.equals("9")) {
                    GroupsHelper.showToast("请选择领导", 10);
                }
                else if (action.equals("8")) {
                    GroupsHelper.showToast("请选择承办人", 10);
                }
                return;
            }
            ArrayList<String> ids = extraItems.get(0).getValue().getValues();
            // The selected ids go as a JSON array string in the user ids slot, e.g. values
            // ["u1","u2"] become the text ["u1","u2"], with an empty department string.
            if (editableItems.isEmpty()) {
                submitFlow(action, remark, JSON.toJSONString(ids), "");
            }
            else {
                submitWithAttachments(action, remark, JSON.toJSONString(ids), "", true);
            }
        }
        else if (action.equals("6")) {
            // Action 6 only saves edits: thenSubmitFlow is false, so no flow request follows and
            // submitUpdates finishes the screen itself.
            submitWithAttachments(action, remark, "", "", false);
        }
        else if (action.equals("7") || action.equals("10")) {
            // Actions 7 and 10 ignore any form edits and call the flow request directly.
            submitFlow(action, remark, "", "");
        }
        else if (action.equals("12")) {
            // Action 12 needs at least one of department (index 0) or person (index 1) selected.
            if ((extraItems.get(0).getValue().getValues() == null || extraItems.get(0).getValue().getValues().isEmpty())
                    && (extraItems.get(1).getValue().getValues() == null || extraItems.get(1).getValue().getValues().isEmpty())) {
                GroupsHelper.showToast("请填写接收部门和接收人中至少一项", 10);
                return;
            }
            ArrayList<String> deptIds = extraItems.get(0).getValue().getValues();
            ArrayList<String> userIds = extraItems.get(1).getValue().getValues();
            
            // A null list becomes an empty string and any other list its JSON form; e.g.
            // department null and users ["u1"] give dept_ids "" and user_ids ["u1"]. Note
            // submitFlow takes user ids before department ids.
            String dept_ids = deptIds == null ? "" : JSON.toJSONString(deptIds);
            String user_ids = userIds == null ? "" : JSON.toJSONString(userIds);
            
            if (editableItems.isEmpty()) {
                submitFlow(action, remark, user_ids, dept_ids);
            }
            else {
                submitWithAttachments(action, remark, user_ids, dept_ids, true);
            }
        }
        
    }
    
    /**
     * Walks the rendered rows rather than editableItems, validates every editable one, collects
     * changed items and their files, then uploads and saves; thenSubmitFlow decides whether the
     * flow request follows.
     */
    private void submitWithAttachments(final String action, final String remark, final String userIds, final String deptIds, final boolean thenSubmitFlow) {
        
        final ArrayList<ShenpiCustomItemContent> changedItems = new ArrayList<ShenpiCustomItemContent>();
        
        final ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
        
        for (int i=0; i<contentRoot.getChildCount(); i++) {
            
            View child = contentRoot.getChildAt(i);
            
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) child.getTag();
            
            // Rows marked editable, including the extra pickers, or holding a logic default value
            // are examined; others are ignored.
            if (item.isCan_edit() || item.isLogicDefaultValue()) {
                
                // The first row failing validateItem stops the whole submission with no request
                // sent.
                if (!ShenpiCustomItemBuilder.validateItem(item)) {
                    return;
                }
                
                // Only items whose value differs from the snapshot are sent; items with no
                // snapshot entry count as unchanged.
                if (isChangedItem(item)) {
                    changedItems.add(item);
                    
                    if (ApplicationSettingItemBuilder.isFileItemType(item) && item.getValue().getFiles() != null) {
                        fileItems.addAll(item.getValue().getFiles());
                    }
                    else if (ApplicationSettingItemBuilder.isType26Item(item)) {
                        LinearLayout arrayRoot = (LinearLayout) child.findViewById(R.id.setting_array_root);
                        for (int j=0; j<arrayRoot.getChildCount(); j++) {
                            LinearLayout childRoot = (LinearLayout) arrayRoot.getChildAt(j).findViewById(R.id.setting_array_child_root);
                            for (int k=0; k<childRoot.getChildCount(); k++) {
                                ShenpiCustomItemContent subItem = (ShenpiCustomItemContent) childRoot.getChildAt(k).getTag();
                                if (ApplicationSettingItemBuilder.isFileItemType(subItem) && subItem.getValue().getFiles() != null) {
                                    fileItems.addAll(subItem.getValue().getFiles());
                                }
                            }
                        }
                    }
                }
                
            }
        }
        
        // With nothing changed and a flow wanted, the save step and the mutex check are skipped.
        // With thenSubmitFlow false the method continues even for an empty change list.
        if (changedItems.isEmpty() && thenSubmitFlow) {
            submitFlow(action, remark, userIds, deptIds);
            return;
        }
        
        // The mutex check runs over editableItems only after change detection, so it applies just
        // when something will be saved.
        if (!validateRequiredItems(editableItems)) {
            return;
        }
        
        // Files are uploaded before the save; upload failure dismisses the dialog and shows a
        // toast, and nothing is saved.
        if (!fileItems.isEmpty()) {
            FileUploadManager manager = new FileUploadManager(fileItems, new FileUploadManager.UploadListener() {
                
                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> arrays) {
                    // The uploaded list passed in is not used; submitUpdates reads the item values
                    // as they stand after the upload.
                    submitUpdates(changedItems, action, remark, userIds, deptIds, thenSubmitFlow);
                }
                
                @Override
                public void onUploadStart() {
                    activity.showSubmittingDialog();
                }
                
                @Override
                public void onUploadFailure() {
                    activity.dismissProgressDialog();
                    GroupsHelper.showToast("附件上传失败，请重试", 10);
                }
            });
            
            manager.startUpload();
        }
        else {
            submitUpdates(changedItems, action, remark, userIds, deptIds, thenSubmitFlow);
        }

    }
    
    
    /**
     * 检测出来存在互斥配置的items的必填验证
     */
    private boolean validateRequiredItems(ArrayList<ShenpiCustomItemContent> arrays) {
        // Only required items (editable with is_option "1") that are unfilled are checked, and
        // only those belonging to a mutex group; an unfilled required item with no group does not
        // fail here.
        for (ShenpiCustomItemContent existItem : arrays) {
            if (existItem.isCan_edit() && existItem.getIs_option().equals("1")) {
                if (!ShenpiCustomItemBuilder.isFilled(existItem)) {
                    // 有必填项没有填写
                    ArrayList<String> mutexAns = appModule.findMuxtexBySubItemId(existItem.getKey());
                    if (mutexAns != null) {
                        // 存在互斥配置
                        // 找出来所有muxtex对应的item存在？根据存在的id需要找到的数据大于0，可以验证必填是否全部填上了
                        ArrayList<ShenpiCustomItemContent> values = new ArrayList<ShenpiCustomItemContent>();
                        // Collects the group's items from the list in list order, stopping once as
                        // many as the group has keys have been found.
                        for (ShenpiCustomItemContent item : arrays) {
                            if (mutexAns.contains(item.getKey())) {
                                values.add(item);
                                if (values.size() == mutexAns.size()) {
                                    break;
                                }
                            }
                        }
                        if (!values.isEmpty()) {
                            int vaildNum = 0;
                            StringBuilder sb = new StringBuilder();
                            // Counting stops at the first filled member, so vaildNum equals
                            // values.size() only when every member is empty. Example: group A, B,
                            // C with A filled gives 0 and passes; all three empty gives 3 and
                            // fails.
                            for (ShenpiCustomItemContent item : values) {
                                if (!ShenpiCustomItemBuilder.isFilled(item)) {
                                    vaildNum++;
                                    sb.append(item.getName());
                                    sb.append(",");
                                }
                                else {
                                    break;
                                }
                            }
                            if (values.size() == vaildNum) {
                                if (sb.length() > 0) {
                                    // Drops the trailing comma, so the toast lists the names as
                                    // "A,B,C".
                                    sb.replace(sb.length() - 1, sb.length(), "");
                                }
                                GroupsHelper.showToast("请填写" + sb.toString() + "中至少一项", 10);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Groups changed items into one update per block key and sends them with the record id; on
     * success it either chains to submitFlow or finishes the screen.
     */
    private void submitUpdates(final ArrayList<ShenpiCustomItemContent> changedItems, final String action, final String remark, final String userIds, final String deptIds, final boolean thenSubmitFlow) {

        HashMap<String, ExcelUpdateContent> updatesMap = new HashMap<String, ExcelUpdateContent>();
        for (ShenpiCustomItemContent item : changedItems) {
            // Items with check hint "2" or "3" are approver pickers: their key is a block id, and
            // their selected ids replace that block's user id list, clearing it first so a later
            // item for the same block overwrites an earlier one.
            if (item.getCheck_hint() != null && (item.getCheck_hint().equals("2") || item.getCheck_hint().equals("3"))) {
                ExcelAppModuleContent.ExcelAppApproverItem approverItem = appModule.findBlockById(item.getKey());
                ExcelUpdateContent updateItem = null;
                if (updatesMap.containsKey(approverItem.getExcel_key())) {
                    updateItem = updatesMap.get(approverItem.getExcel_key());
                }
                else {
                    updateItem = new ExcelUpdateContent();
                    updateItem.setExcel_key(approverItem.getExcel_key());
                    updatesMap.put(updateItem.getExcel_key(), updateItem);
                }

                ArrayList<String> uids = updateItem.getExcel_user_ids();
                uids.clear();
                uids.addAll(item.getValue().getValues());
            }
            else {
                // Other items are fields: the owning block is found by the item key and a
                // key/value entry is appended. Example: two fields in block A and an approver
                // change for block B yield two updates, A with two entries and B with its id list.
                ExcelAppModuleContent.ExcelAppApproverItem assignItem = appModule.findBlockBySubItemId(item.getKey());
                ExcelUpdateContent updateItem = null;
                if (updatesMap.containsKey(assignItem.getExcel_key())) {
                    updateItem = updatesMap.get(assignItem.getExcel_key());
                }
                else {
                    updateItem = new ExcelUpdateContent();
                    updateItem.setExcel_key(assignItem.getExcel_key());
                    updatesMap.put(updateItem.getExcel_key(), updateItem);
                }
                if (updateItem.getExcel_content_list() == null) {
                    updateItem.setExcel_content_list(new ArrayList<ExcelUpdateContent.ExcelUpateValueContent>());
                }
                ExcelUpdateContent.ExcelUpateValueContent newItem = new ExcelUpdateContent.ExcelUpateValueContent();
                newItem.setKey(item.getKey());
                newItem.setValue(item.getValue());
                updateItem.getExcel_content_list().add(newItem);
            }
        }
        
        String curr_pos = null;
        // The current position is sent only for the save-only path (action 6); when a flow request
        // follows it stays null.
        if (!thenSubmitFlow) {
            curr_pos = appModule.getCurr_pos();
        }
        
        ArrayList<ExcelUpdateContent> excel_apps = new ArrayList<ExcelUpdateContent>();
        // The order of updates follows the HashMap's iteration order, not the order of the changed
        // items.
        for (Map.Entry<String, ExcelUpdateContent> entry : updatesMap.entrySet()) {
            excel_apps.add(entry.getValue());
        }
        
        ExcelUpdateTask task = new ExcelUpdateTask(appModule.getId(), excel_apps, curr_pos);
        task.setListener(new TaskListener() {            
            @Override
            public void onStart() {
                activity.showSubmittingDialog();
            }
            
            @Override
            public void onResult(BaseContent result) {
                activity.dismissProgressDialog();
                // On success the flow request follows (it shows its own dialog), or the screen
                // returns result 63 with the returned data; any failed check shows a failure
                // toast.
                if (GroupsHelper.checkResponse(result, activity, false)) {
                    
                    final ExcelDetailContent content = (ExcelDetailContent) result;
                    
                    if (thenSubmitFlow) {
                        submitFlow(action, remark, userIds, deptIds);
                    }
                    else {
                        GroupsHelper.showToast("处理成功", 10);
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_EXCEL_APP_CONTENT", content.getData());
                        activity.setResult(63, intent);
                        activity.finish();
                    }
                }
                else {
                    GroupsHelper.showToast("处理失败", 10);
                }
            }
        });
        task.executeTask();
    }
    
    private void submitFlow(final String action, final String remark, final String userIds, final String deptIds) {
        // Sends the record id, current position, action, remark and the user and department id
        // strings in one request.
        NetTask actionTask = new ExcelDetailTask(appModule.getId(), appModule.getCurr_pos(), action, remark, userIds, deptIds);
        actionTask.setListener(new TaskListener() {
            
            @Override
            public void onStart() {
                activity.showSubmittingDialog();
            }
            
            @Override
            public void onResult(BaseContent result) {
                activity.dismissProgressDialog();
                // The result is cast before checking; this listener shows no message when the
                // check fails, and only success finishes the screen with result 63.
                final ExcelDetailContent content = (ExcelDetailContent) result;
                if (GroupsHelper.checkResponse(content, activity, false)) {
                    GroupsHelper.showToast("处理成功", 10);
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_EXCEL_APP_CONTENT", content.getData());
                    activity.setResult(63, intent);
                    activity.finish();
                }
            }
        });
        actionTask.executeTask();
    }
    
    /**
     * Looks up the layout views; all three buttons share this fragment as click listener so
     * onClick can dispatch on their tags.
     */
    private void bindViews(View view) {
        contentRoot = (LinearLayout) view.findViewById(R.id.content_root);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        actionButtons.add((Button) view.findViewById(R.id.btn_1));
        actionButtons.add((Button) view.findViewById(R.id.btn_2));
        actionButtons.add((Button) view.findViewById(R.id.btn_3));
        for (Button button : actionButtons) {
            button.setOnClickListener(this);
        }
        buttonRoot = (LinearLayout) view.findViewById(R.id.btn_root);
        
        editText =  (EditText) view.findViewById(R.id.edit);
        editRoot = (LinearLayout) view.findViewById(R.id.edit_root);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_custom_flow_edit_common, container, false);

        bindViews(view);
        // setupForm needs appModule, itemConfig and activity, which is why bindData must already
        // have run.
        setupForm();

        return view;
    }
    
    public boolean isChangedItem(ShenpiCustomItemContent item) {
        // The first snapshot with the same key decides via isValueChanged; with no match the item
        // is reported unchanged.
        for (ShenpiCustomItemContent compItem : originalItems) {
            if (compItem.getKey().equals(item.getKey())) {
                return ShenpiCustomItemBuilder.isValueChanged(item, compItem);
            }
        }
        return false;
    }
    
    public void updateActionButtons() {
        
        // Actions come from the block at the current position, filtered by this fragment's action;
        // only the first three get buttons.
        ExcelAppModuleContent.ExcelAppApproverItem block = appModule.findBlockById(appModule.getCurr_pos());
        ArrayList<String> actions = block.getShowShenpiActionWithOperation(action);
        
        for (int i=0; i<actions.size(); i++) {
            
            String at = actions.get(i);
            
            if (i >= 3) {
                break;
            }

            actionButtons.get(i).setVisibility(View.VISIBLE);
            actionButtons.get(i).setTag(at);
            actionButtons.get(i).setBackgroundResource(R.drawable.btn_round_blue);

            if (at.equals("1")) {
                
                // Action 1 reads "通过" when the block also offers action 2, else "批示", with two
                // position-specific labels for FLOW_APP_TYPE_CAIGOU records.
                if (block.containAction("2")) {
                    actionButtons.get(i).setText("通过");
                }
                else {
                    actionButtons.get(i).setText("批示");
                    if (appModule.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
                        if (appModule.getCurr_pos().equals("block_cgz")) {
                            actionButtons.get(i).setText("确认下单");
                        }
                        else if (appModule.getCurr_pos().equals("block_apcg")) {
                            actionButtons.get(i).setText("确定");
                        }
                    }
                }
                
            }
            else if (at.equals("2")) {
                actionButtons.get(i).setText("驳回");
                actionButtons.get(i).setBackgroundResource(R.drawable.btn_round_red);
            }
            else if (at.equals("6")) {
                actionButtons.get(i).setText("提交");
                // Action 6 hides the remark box while its button is shown.
                editRoot.setVisibility(View.GONE);
            }
            else if (at.equals("7")) {
                actionButtons.get(i).setText("确认发布");
            }
            else if (at.equals("9")) {
                actionButtons.get(i).setText("转领导批示");
                actionButtons.get(i).setBackgroundResource(R.drawable.btn_round_orange);
            }
            else if (at.equals("10")) {
                actionButtons.get(i).setText("归档");
                actionButtons.get(i).setBackgroundResource(R.drawable.btn_round_red);
            }
            else if (at.equals("8")) {
                actionButtons.get(i).setText("转承办人");
                actionButtons.get(i).setBackgroundResource(R.drawable.btn_round_orange);
            }
            else if (at.equals("12")) {
                actionButtons.get(i).setText("转发文");
            }
            else if (at.equals("4")) {
                actionButtons.get(i).setText("确定");
            }
            else {
                actionButtons.get(i).setText("请处理");
            }
            
        }
        
        // Buttons beyond the number of actions are hidden, and the button row's weight sum is set
        // to the action count.
        for (int j=actions.size(); j<3; j++) {
            actionButtons.get(j).setVisibility(View.GONE);
        }
        
        buttonRoot.setWeightSum(actions.size());
        
    }

	@Override
	public void clearState() {
		
	}

}
