/*
 * Builds an editable list of filter conditions for a spreadsheet-style app config and returns the
 * result to the caller. onCreate reads the config and any prior filter from the intent and puts
 * two extra fields, submitter and submit time, at the front of the first block. It then takes a
 * pristine deep copy of the config, starts loading saved common filters, binds the views and draws
 * the incoming filter. Each on-screen group keeps its field item as the tag of its row container,
 * and each row holds an operator label plus one or two values; collectFilters walks these views to
 * build a FilterListContent. The working config's content lists double as the pool of unused
 * fields: showing a group removes the field from the pool, and deleting the group or calling
 * resetConfig puts it back. Saved common filters are changed locally first, then written by
 * SaveFilterTask, which rolls back to a backup if the write fails.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ThrottledTouchListener;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.FilterDataContent;
import com.jalvenix.content.FilterListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.custom.ApprovalFilterDialog;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.FilterSaveNameDialog;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExcelFilterActivity extends GroupsBaseActivity {

    private LinearLayout leftButton;
    private TextView titleText;

    /**
     * Holds one inflated group view per chosen field; the child order here is the order of filters
     * that collectFilters sends back.
     */
    private LinearLayout filterRoot; // 筛选条件start

    /**
     * Toggle row, visible only when more than three saved common filters exist.
     */
    private RelativeLayout expandRoot; // 已存在筛选start
    /**
     * Rebuilt by showExistFilters with one row per displayed saved filter.
     */
    private LinearLayout existFilterRoot;
    private ImageView arrowImage;

    /**
     * Working config whose content lists are the pool of fields not yet shown as groups; it is
     * changed as groups come and go and replaced as a whole by resetConfig.
     */
    private ApplicationConfigContent.ApplicationConfigItem configItem;
    /**
     * Deep copy taken after the submitter and submit time items are inserted; this class never
     * mutates it, and uses it to restore configItem and to map field keys.
     */
    private ApplicationConfigContent.ApplicationConfigItem originalConfigItem; // 原始数据
    /**
     * Filter handed in by the caller, drawn once at the end of initViews.
     */
    private FilterListContent searchFilter;
    /**
     * Display label to request type, read only in collectFilters.
     */
    private HashMap<String, String> operatorMap;

    // 加载
    private FilterDataContent.FilterSaveDataContent savedFilterData;
    /**
     * Snapshot from the last load or successful save; addCommonFilter and removeCommonFilter
     * change savedFilterData before the request, so this is what a failed save restores.
     */
    private FilterDataContent.FilterSaveDataContent savedFilterBackup;
    /**
     * Whether every saved filter is listed rather than the first three; kept across the redraw
     * after a successful save.
     */
    private boolean expanded;
    /**
     * Last result built by collectFilters; null when no group was on screen at that call.
     */
    private FilterListContent currentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_filter);
        // A missing config extra ends the activity at once, and nothing in the else branch runs.
        configItem = (ApplicationConfigContent.ApplicationConfigItem) getIntent()
                .getSerializableExtra("INTENT_EXCEL_FILTER_KEY");
        searchFilter = (FilterListContent) getIntent()
                .getSerializableExtra("INTENT_EXCEL_SEARCH_MAP_KEY");

        if (configItem == null)
        {
            finish();
        }
        else
        {
            // The checks guard the get(0) chain below; when the first block has no content list,
            // neither extra field is added.
            if (configItem.getExcel_app() != null
                    && configItem.getExcel_app().getUser_list() != null
                    && !configItem.getExcel_app().getUser_list().isEmpty()
                    && configItem.getExcel_app().getUser_list().get(0).getExcel_content_list() != null)
            {
                // 增加一个时间筛选和提交人搜索
                ShenpiCustomItemContent timeItemContent = new ShenpiCustomItemContent();
                timeItemContent.setName("提交时间");
                timeItemContent.setKey("created");
                ShenpiCustomValueContent timeValueContent = new ShenpiCustomValueContent();
                timeValueContent.setType("5");
                timeItemContent.setValue(timeValueContent);
                configItem.getExcel_app().getUser_list().get(0).getExcel_content_list()
                        .add(0, timeItemContent);

                // Both items are inserted at index 0, so a first block holding [A, B] ends up as
                // [提交人, 提交时间, A, B].
                ShenpiCustomItemContent creatorItemContent = new ShenpiCustomItemContent();
                creatorItemContent.setName("提交人");
                creatorItemContent.setKey("creator");
                ShenpiCustomValueContent creatorValueContent = new ShenpiCustomValueContent();
                // This type is not "3", "5" or "6", so getOperatorOptions gives the submitter
                // field the text operators and collectFilters sends the type through unchanged.
                creatorValueContent.setType("");
                creatorItemContent.setValue(creatorValueContent);
                configItem.getExcel_app().getUser_list().get(0).getExcel_content_list()
                        .add(0, creatorItemContent);
            }

            // Copied after the insertion, so resetConfig brings the two extra fields back as well.
            originalConfigItem = (ApplicationConfigContent.ApplicationConfigItem)configItem.deepCopy();
            // The load is asynchronous: savedFilterData stays null until LoadFilterTask's
            // onPostExecute, which can only run after onCreate, and so after initViews, has
            // returned.
            loadSavedFilters();
            initViews();
            // 初始化操作符映射
            initOperatorMap();
        }
    }

    // 添加一个常用筛选条件
    private void addCommonFilter(FilterListContent filterListContent)
    {
        // Each missing level is created here, so saving the first common filter works even when
        // nothing matching was loaded.
        if (savedFilterData == null)
        {
            savedFilterData = new FilterDataContent.FilterSaveDataContent();
        }

        if (savedFilterData.getContent() == null)
        {
            savedFilterData.setContent(new FilterDataContent.FilterSaveDataContent.FilterSaveDataListContent());
        }

        // A blank app id is filled from configItem, which is the value LoadFilterTask compares
        // when picking this entry on a later load.
        if (savedFilterData.getContent().getApp_id().equals(""))
        {
            savedFilterData.getContent().setApp_id(configItem.getApp_id());
        }

        if (savedFilterData.getContent().getCommonFilter() == null)
        {
            savedFilterData.getContent().setCommonFilter(new ArrayList<FilterListContent>());
        }

        // The list changes before the request is made; SaveFilterTask restores savedFilterBackup
        // if the request fails.
        savedFilterData.getContent().getCommonFilter().add(filterListContent);

        // An AsyncTask instance can be executed only once, so every save needs a new task.
        SaveFilterTask task = new SaveFilterTask();
        task.execute();
    }

    // 显示一个筛选条件
    private void addFilterGroup(
            final ShenpiCustomItemContent shenpiCustomItemContent)
    {
        // 从未使用的条件中移除
        for (ExcelAppApproverItem approverItem : configItem.getExcel_app()
                .getUser_list())
        {
            if (approverItem != null && approverItem.getExcel_content_list() != null)
            {
                if (!approverItem.getExcel_content_list().isEmpty())
                {
                    // Every entry with the same key is removed from every block, so the field no
                    // longer shows in the add dialog; removing through the iterator avoids the
                    // ConcurrentModificationException a for-each removal would throw.
                    Iterator<ShenpiCustomItemContent> customItemContentIterator = approverItem
                            .getExcel_content_list().iterator();
                    while (customItemContentIterator.hasNext())
                    {
                        ShenpiCustomItemContent tmp = customItemContentIterator.next();
                        if (tmp != null && tmp.getKey().equals(shenpiCustomItemContent.getKey()))
                        {
                            customItemContentIterator.remove();
                        }
                    }
                }
            }
        }

        final View contentRoot = getLayoutInflater().inflate(
                R.layout.listarray_filter_item, null);
        final LinearLayout filterChildRoot = contentRoot
                .findViewById(R.id.filter_child_root);
        // collectFilters reads this tag back to learn which field the group filters on.
        filterChildRoot.setTag(shenpiCustomItemContent);
        ImageView filterAddBtn = contentRoot.findViewById(R.id.filter_add_btn);
        TextView itemName = contentRoot.findViewById(R.id.item_name);
        TextView deleteBtn = contentRoot.findViewById(R.id.filter_root_delete);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group view goes away and its field is appended to the first block's list so
                // it can be picked again; it goes to block 0 whatever block it came from.
                filterRoot.removeView(contentRoot);

                // 删除时将删除筛选条件再添加回去
                configItem.getExcel_app().getUser_list().get(0)
                        .getExcel_content_list().add(shenpiCustomItemContent);
            }
        });

        filterAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row starts with the default operator for the field's type.
                addOptionRow(filterChildRoot, shenpiCustomItemContent, null);
            }
        });

        itemName.setText(shenpiCustomItemContent.getName());
        filterRoot.addView(contentRoot);

        // 初始化已有搜索条件
        if (shenpiCustomItemContent.getValue().getFilter_iptions() != null
                && !shenpiCustomItemContent.getValue().getFilter_iptions().isEmpty())
        {
            // One row per option attached by showFilters when restoring a filter.
            for (final FilterListContent.OptionContent optionContent : shenpiCustomItemContent
                    .getValue().getFilter_iptions())
            {
                addOptionRow(filterChildRoot, shenpiCustomItemContent, optionContent);
            }
        }

        // 如果没有，给默认添加一个
        if(filterChildRoot.getChildCount() == 0)
        {
            addOptionRow(filterChildRoot, shenpiCustomItemContent, null);
        }
    }

    // 移除一个常用筛选条件
    private void removeCommonFilter(FilterListContent filterListContent)
    {
        // With no loaded or created list there is nothing to remove and no save is started;
        // otherwise the entry from the row is removed and the change is saved, with rollback on
        // failure.
        if (savedFilterData != null && savedFilterData.getContent() != null &&
                savedFilterData.getContent().getCommonFilter() != null)
        {
            savedFilterData.getContent().getCommonFilter().remove(filterListContent);
            SaveFilterTask task = new SaveFilterTask();
            task.execute();
        }
    }

    private void initViews()
    {
        LinearLayout rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.GONE);

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow behaves like confirm: filters are collected and returned, and the
                // screen stays open if any row is empty.
                collectFilters(true);
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("筛选器");

        arrowImage = findViewById(R.id.filter_errow);
        filterRoot = findViewById(R.id.filter_root);
        existFilterRoot = findViewById(R.id.exist_filter_root);
        expandRoot = findViewById(R.id.expand_root);
        expandRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the first three rows and all rows.
                showExistFilters(savedFilterData, !expanded);
            }
        });
        TextView addBtn = findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog offers only fields still left in configItem's content lists.
                showAddFilterDialog(configItem.getExcel_app());
            }
        });
        TextView confireBtn = findViewById(R.id.confire_btn);
        confireBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectFilters(true);
            }
        });

        TextView clearAllBtn = findViewById(R.id.clean_all_btn);
        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing every group and restoring configItem returns all fields to the add
                // dialog; with no groups the tap does nothing.
                if(filterRoot != null && filterRoot.getChildCount() > 0)
                {
                    filterRoot.removeAllViews();
                    resetConfig();
                }
            }
        });

        // 保存为常用筛选条件
        TextView commonBtn = findViewById(R.id.filter_save_common);
        commonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds currentFilter without finishing; if a row is empty this returns early
                // with a toast and currentFilter keeps its earlier value.
                collectFilters(false);
                if (currentFilter == null)
                {
                    GroupsHelper.showToast("请填写筛选条件", 10);
                    return;
                }

                // A deep copy, so the stored common filter shares no objects with currentFilter or
                // with later edits.
                final FilterListContent listContent = (FilterListContent) currentFilter.deepCopy();

                new FilterSaveNameDialog(GroupsBaseActivity.topActivity, listContent, new FilterSaveNameDialog.OnNameSavedListener() {
                    @Override
                    public void onResult(boolean isSuccess)
                    {
                        if (isSuccess)
                        {
                            // The filter is stored only when the name dialog reports success.
                            addCommonFilter(listContent);
                        }
                    }
                }).show();
            }
        });
        // Drawn last because showFilters and addFilterGroup need filterRoot, which is bound above.
        showFilters(searchFilter);
    }

    private void showFilters(FilterListContent searchFilter)
    {
        // A null filter leaves whatever groups are on screen.
        if (searchFilter == null)
        {
            return;
        }

        // 清空原有视图
        if (filterRoot != null && filterRoot.getChildCount() > 0)
        {
            filterRoot.removeAllViews();
        }

        if (searchFilter.getFilters() != null && !searchFilter.getFilters().isEmpty())
        {
            for (FilterListContent.FilterContent filterContent : searchFilter.getFilters())
            {
                ShenpiCustomItemContent item = null;
                // The submitter and submit time keys have no dotted parts for parseFieldId, so
                // their items are rebuilt with the same name, key and type as in onCreate.
                if (filterContent.getField().equals("creator"))
                {
                    item = new ShenpiCustomItemContent();
                    item.setName("提交人");
                    item.setKey("creator");
                    ShenpiCustomValueContent valueContent = new ShenpiCustomValueContent();
                    valueContent.setType("");
                    item.setValue(valueContent);

                    item.getValue().setFilter_iptions(filterContent.getOptions());
                }
                else if (filterContent.getField().equals("created"))
                {
                    item = new ShenpiCustomItemContent();
                    item.setName("提交时间");
                    item.setKey("created");
                    ShenpiCustomValueContent valueContent = new ShenpiCustomValueContent();
                    valueContent.setType("5");
                    item.setValue(valueContent);

                    item.getValue().setFilter_iptions(filterContent.getOptions());
                }
                else
                {
                    // Other fields are resolved through their dotted field: a field "a.b.c.d.e"
                    // finds block "b" and then item "d" in it.
                    ExcelAppApproverItem approverItem = configItem.getExcel_app().findBlockById(parseFieldId(filterContent.getField(), true));
                    if (approverItem != null && approverItem.getExcel_content_list() != null)
                    {
                        // 找到了
                        BaseContent found = approverItem.findItem(parseFieldId(filterContent.getField(), false));
                        if (found != null) {
                            // Deep copied so attaching the saved options does not change the item
                            // held in configItem.
                            item = (ShenpiCustomItemContent) found.deepCopy();

                            item.getValue().setFilter_iptions(filterContent.getOptions());
                        }
                    }
                }

                // A field that cannot be resolved is left out without any message.
                if (item != null)
                {
                    addFilterGroup(item);
                }
            }
        }
    }

    private void loadSavedFilters() {
        // Runs in the background; its onPostExecute fills savedFilterData and draws the saved
        // filters.
        LoadFilterTask task = new LoadFilterTask();
        task.execute();
    }

    // 操作符显示名称到接口类型的映射
    private void initOperatorMap() {
        // Every label getOperatorOptions offers except 取消, and each default label addOptionRow
        // sets, has an entry, so any operator chosen in the UI maps to a type.
        operatorMap = new HashMap<>();
        operatorMap.put("包含", "contain");
        operatorMap.put("不包含", "notContain");
        operatorMap.put("等于", "equalTo");
        operatorMap.put("不等于", "notEqualTo");
        operatorMap.put("大于", "moreThan");
        operatorMap.put("之前", "before");
        operatorMap.put("之后", "after");
        operatorMap.put("介于", "between");
        operatorMap.put("大于或等于", "moreOrEqual");
        operatorMap.put("小于", "lessThan");
        operatorMap.put("小于或等于", "lessOrEqual");
    }

    private String parseFieldId(String field, boolean isParent)
    {
        // 字段由点分为5段：第2段为块id，第4段为条目id
        String [] split = field.split("[.]");
        // Any other segment count gives "", e.g. "creator" splits into one part; the regex "[.]"
        // matches a literal dot, where a bare "." would match every character.
        if (split.length == 5)
        {
            return isParent ? split[1] : split[3];
        }

        return "";
    }

    // 采集筛选条件
    public void collectFilters(boolean isReturn)
    {
        // Stays null when no group is on screen, so the caller then receives a null filter.
        FilterListContent filterListContent = null;

        if (filterRoot != null && filterRoot.getChildCount() > 0) {
            filterListContent = new FilterListContent();

            ArrayList<FilterListContent.FilterContent> filterContents = new ArrayList<>();
            // One FilterContent per group, in on-screen order.
            for (int i = 0; i < filterRoot.getChildCount(); i++)
            {
                FilterListContent.FilterContent filterContent = new FilterListContent.FilterContent();
                View contentRoot = filterRoot.getChildAt(i);
                LinearLayout filterChildRoot = contentRoot.findViewById(R.id.filter_child_root);
                ShenpiCustomItemContent shenpiCustomItemContent = (ShenpiCustomItemContent) filterChildRoot.getTag();

                // The field key is turned into the request field by mapFieldKey, which passes
                // submitter and submit time through as they are.
                filterContent.setField(mapFieldKey(shenpiCustomItemContent.getKey()));
                filterContent.setTitle(shenpiCustomItemContent.getName());
                // Both date types are sent as "date"; any other type is sent as it stands.
                if (shenpiCustomItemContent.getValue().getType().equals("5") || shenpiCustomItemContent.getValue().getType().equals("6"))
                {
                    filterContent.setType("date");
                }
                else
                {
                    filterContent.setType(shenpiCustomItemContent.getValue().getType());
                }

                // A group whose rows were all deleted is sent with no options.
                if (filterChildRoot.getChildCount() > 0)
                {
                    ArrayList<FilterListContent.OptionContent> optionContents = new ArrayList<>();
                    for (int j = 0; j < filterChildRoot.getChildCount(); j++)
                    {
                        FilterListContent.OptionContent optionContent = new FilterListContent.OptionContent();
                        View optionRoot = filterChildRoot.getChildAt(j);

                        TextView containText = optionRoot.findViewById(R.id.contain_text);
                        EditText valueText = optionRoot.findViewById(R.id.value_text);
                        EditText timeText = optionRoot.findViewById(R.id.time_text);

                        String operatoName = containText.getText().toString();
                        optionContent.setTitle(operatoName);
                        // HashMap.get returns null for a label missing from operatorMap, e.g. a
                        // title restored from a saved option that is not one of these labels.
                        optionContent.setType(operatorMap.get(operatoName));
                        // A range needs both fields; contents holds [from, to] in that order,
                        // which is the order addOptionRow reads back from indexes 0 and 1.
                        if (containText.getText().toString().equals("介于")) {
                            ArrayList<String> contents = new ArrayList<>();
                            String value = valueText.getText().toString();
                            String time = timeText.getText().toString();
                            if(value.equals("") || time.equals("")) {
                                // One empty field aborts the whole collect: neither currentFilter
                                // nor the result is set and the screen stays; an empty second row
                                // under 提交人 shows 请填写“提交人”中第2项的筛选条件 because j is shifted to count
                                // from 1.
                                GroupsHelper.showToast("请填写“" + shenpiCustomItemContent.getName() + "”" + "中第" + (j+1) + "项的筛选条件", 10);
                                return;
                            } else {
                                contents.add(value);
                                contents.add(time);
                            }
                            optionContent.setContents(contents);
                        } else {
                            if(valueText.getText().toString().equals("")) {
                                GroupsHelper.showToast("请填写“" + shenpiCustomItemContent.getName() + "”" + "中第" + (j+1) + "项的筛选条件", 10);
                                return;
                            } else {
                                optionContent.setContent(valueText.getText().toString());
                            }
                            // contents is cleared so addOptionRow, which treats more than one
                            // content as a range, restores this option as a single value.
                            optionContent.setContents(null);
                        }


                        optionContents.add(optionContent);
                    }
                    filterContent.setOptions(optionContents);
                }

                filterContents.add(filterContent);
            }

            filterListContent.setFilters(filterContents);
        }
        // Reached only when every row passed the checks above.
        currentFilter = filterListContent;
        if (isReturn)
        {
            returnFilterResult(filterListContent);
        }
    }

    // 添加一行具体数据
    private void addOptionRow(final LinearLayout filterChildRoot,
                              final ShenpiCustomItemContent shenpiCustomItemContent,
                              final FilterListContent.OptionContent optionContent)
    {
        final View childRoot = getLayoutInflater().inflate(
                R.layout.listarray_filter_contain_item, null);
        ImageView deleteBtn = childRoot.findViewById(R.id.delete_btn);
        TextView containText = childRoot.findViewById(R.id.contain_text);
        final ImageView dividerView = childRoot.findViewById(R.id.divide_time);
        final EditText valueText = childRoot.findViewById(R.id.value_text);
        final EditText timeText = childRoot.findViewById(R.id.time_text);

        // The listener holds this row's divider and second field, so picking an operator can show
        // or hide them.
        containText.setOnClickListener(new OperatorClickListener(ExcelFilterActivity.this, shenpiCustomItemContent, containText, dividerView, timeText));
        // The second field stays hidden until the operator is 介于.
        dividerView.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);

        // Defaults by type: "3" starts on 等于, "5" and "6" start on 等于 with date pickers on both
        // fields, any other type starts on 包含.
        if (shenpiCustomItemContent.getValue().getType().equals("3")) // 数字
        {
            containText.setText("等于");
        } else if (shenpiCustomItemContent.getValue().getType().equals("5")
                || shenpiCustomItemContent.getValue().getType().equals("6")) // 日期
        {
            // Date fields are filled by tapping and picking rather than typing.
            valueText.setOnTouchListener(new ThrottledTouchListener(true) {
                @Override
                public void onTap() {
                    showDatePicker(valueText);
                }
            });
            timeText.setOnTouchListener(new ThrottledTouchListener(true) {
                @Override
                public void onTap() {
                    showDatePicker(timeText);
                }
            });

            containText.setText("等于");
        } else {
            containText.setText("包含");
        }

        // A saved option with two or more contents comes back as a range with label, from, to and
        // the second field shown; otherwise a non-empty single content is restored; an option with
        // neither keeps the defaults set above.
        if (optionContent != null && optionContent.getContents() != null && optionContent.getContents().size() > 1) {
            containText.setText(optionContent.getTitle());
            valueText.setText(optionContent.getContents().get(0));
            timeText.setText(optionContent.getContents().get(1));
            dividerView.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
        } else if (optionContent != null && optionContent.getContent() != null && !optionContent.getContent().equals("")) {
            containText.setText(optionContent.getTitle());
            valueText.setText(optionContent.getContent());
        }
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the last row leaves the group empty; collectFilters then sends it
                // without options.
                filterChildRoot.removeView(childRoot);
            }
        });
        timeText.clearFocus();
        valueText.clearFocus();
        // Places the cursor after any restored text.
        valueText.setSelection(valueText.getText().toString().length());
        timeText.setSelection(timeText.getText().toString().length());
        filterChildRoot.addView(childRoot);
    }

    private String mapFieldKey(String key)
    {
        // Submitter and submit time keys pass through; other keys are looked up in
        // originalConfigItem, whose lists are not trimmed as groups are added, and "" is returned
        // when that copy or its excel_app is missing.
        if (key.equals("creator"))
        {
            return "creator";
        }
        else if (key.equals("created"))
        {
            return "created";
        }
        else {
            if (originalConfigItem != null && originalConfigItem.getExcel_app() != null) {
                return originalConfigItem.getExcel_app().getSortFiledNotEndValue(key);
            }
        }

        return "";
    }

    private class LoadFilterTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Filled on the background thread and read in onPostExecute on the UI thread.
         */
        private FilterDataContent content;

        @Override
        protected Object doInBackground(Object... params)
        {
            content = GroupApi.getCustomAppConfig("");
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            dismissProgressDialog();
            // A failed response shows a toast; on success every entry whose app id matches is
            // taken in turn, so when several match the last one wins.
            if (GroupsHelper.checkResponse(content, GroupsBaseActivity.topActivity, false))
            {
                if (content != null && content.getData() != null && !content.getData().isEmpty())
                {
                    for (FilterDataContent.FilterSaveDataContent contentData : content.getData())
                    {
                        if (contentData != null && contentData.getContent() != null && contentData.getContent().getApp_id().equals(configItem.getApp_id()))
                        {
                            savedFilterData = contentData;
                            // Kept so a later failed save can roll back to this state.
                            savedFilterBackup = (FilterDataContent.FilterSaveDataContent) contentData.deepCopy();
                            // Saved filters are first drawn collapsed.
                            showExistFilters(contentData, false);
                        }
                    }
                }
            }
            else
            {
                GroupsHelper.showToast("获取数据失败,请重试!", 10);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog("请稍候...");
            super.onPreExecute();
        }
    }

    private class SaveFilterTask extends AsyncTask<Object, Object, Object>
    {
        private BaseContent baseContent;

        @Override
        protected Object doInBackground(Object... params)
        {
            // 保存
            String jsonStr = JSON.toJSONString(savedFilterData.getContent(), new GroupsHelper.EmptyValueFilter());
            // The content is serialized with EmptyValueFilter and stored under this entry's id
            // with the "customApp_config" name.
            baseContent = GroupApi.storeDataByJson(jsonStr, savedFilterData.getId(), "customApp_config");

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Closes the dialog that onPreExecute opened through topActivity.
            GroupsBaseActivity.topActivity.dismissProgressDialog();
            if (GroupsHelper.checkResponse(baseContent, GroupsBaseActivity.topActivity, false))
            {
                // After a successful save the backup becomes the new state, and the list is
                // redrawn keeping the current expansion.
                savedFilterBackup = (FilterDataContent.FilterSaveDataContent) savedFilterData.deepCopy();
                showExistFilters(savedFilterData, expanded);
                GroupsHelper.showToast("提交成功", 10);
            }
            else
            {
                // Rolls the local list back to the copy taken at the last load or successful save.
                savedFilterData = savedFilterBackup == null ? null
                        : (FilterDataContent.FilterSaveDataContent) savedFilterBackup.deepCopy();
                GroupsHelper.showToast("提交失败", 10);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            GroupsBaseActivity.topActivity.showSubmittingDialog();
            super.onPreExecute();
        }
    }

    private void showExistFilters(FilterDataContent.FilterSaveDataContent content, boolean expand)
    {
        // 清空原数据
        if (existFilterRoot != null && existFilterRoot.getChildCount() > 0)
        {
            // Rows are rebuilt from scratch on each call.
            existFilterRoot.removeAllViews();
        }

        if (content.getContent() != null && content.getContent().getCommonFilter() != null && !savedFilterData.getContent().getCommonFilter().isEmpty()) {
            // 超过3个时显示展开按钮
            if (content.getContent().getCommonFilter().size() > 3) {
                // With four or more entries the expand row shows; with three or fewer it is
                // hidden.
                expandRoot.setVisibility(View.VISIBLE);
            } else {
                expandRoot.setVisibility(View.GONE);
            }

            for (int i = 0; i < content.getContent().getCommonFilter().size(); i++)
            {
                final FilterListContent filterListContent = content
                        .getContent().getCommonFilter().get(i);

                // 跳过首个字段为空的筛选
                if (filterListContent != null && filterListContent.getFilters() != null && !filterListContent.getFilters().isEmpty()
                        && filterListContent.getFilters().get(0).getField().equals(""))
                {
                    // A skipped entry still counts in i, so when collapsed only the shown entries
                    // among indexes 0 to 2 appear; if index 0 is skipped, only indexes 1 and 2 are
                    // drawn.
                    continue;
                }
                View contentRoot = getLayoutInflater().inflate(
                        R.layout.listarray_exist_filter_item, null);
                TextView filterName = contentRoot.findViewById(R.id.filter_name);
                RelativeLayout expandRootEx = contentRoot.findViewById(R.id.exist_filter_root_ex);

                expandRootEx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field pool is restored first so showFilters removes the chosen
                        // entry's fields from a fresh copy; without it, fields taken by earlier
                        // groups would stay missing from the add dialog.
                        resetConfig();
                        showFilters(filterListContent);
                    }
                });
                filterName.setText(filterListContent.getName());

                ImageView delete = contentRoot.findViewById(R.id.exsit_filter_delete_btn);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting a saved filter starts a save at once.
                        removeCommonFilter(filterListContent);
                    }
                });

                if (expand)
                {
                    // The arrow image is set only when a row is added, so with no rows it keeps
                    // its earlier image.
                    arrowImage.setImageResource(R.drawable.com_arrowup_ico);
                    existFilterRoot.addView(contentRoot);
                }
                else
                {
                    // Collapsed view shows indexes 0, 1 and 2 only.
                    if (i < 3)
                    {
                        arrowImage.setImageResource(R.drawable.com_arrowdown_ico);
                        existFilterRoot.addView(contentRoot);
                    }
                }
            }
        }

        // Stored even when no row was drawn, so the next tap on the toggle flips from this value.
        expanded = expand;
    }

    private void resetConfig() {
        // Needs originalConfigItem, which onCreate sets whenever the activity stays open; copying
        // again keeps the original from being mutated through configItem.
        configItem = (ApplicationConfigContent.ApplicationConfigItem) originalConfigItem.deepCopy();
    }

    // 显示“添加筛选条件”弹窗
    public void showAddFilterDialog(final ExcelAppModuleContent excel_app)
    {
        // 收集所有需要筛选的单元格内容并转化为 ShenpiCustomItemContent List
        ArrayList<ShenpiCustomItemContent> list = new ArrayList<>();

        // Remaining fields from every block are gathered in block order.
        if (excel_app.getUser_list() != null && !excel_app.getUser_list().isEmpty())
        {
            for (ExcelAppApproverItem item : excel_app.getUser_list())
            {
                if (item != null && item.getExcel_content_list() != null && !item.getExcel_content_list().isEmpty())
                {
                    list.addAll(item.getExcel_content_list());
                }
            }
        }

        // An empty pool means every field is already shown as a group.
        if (list.isEmpty())
        {
            GroupsHelper.showToast("没有更多筛选条件了！", 10);
        }
        else
        {
            ApprovalFilterDialog approvalFilterDialog = new ApprovalFilterDialog(GroupsBaseActivity.topActivity, list);
            approvalFilterDialog.setItemSelectListener(new ApprovalFilterDialog.ItemSelectListener() {
                @Override
                public void onItemSelected(ShenpiCustomItemContent shenpiCustomContent) {
                    // The picked item is passed as is; addFilterGroup then takes it out of the
                    // pool.
                    addFilterGroup(shenpiCustomContent);
                }
            });
            approvalFilterDialog.show();
        }
    }

    private void showDatePicker(final TextView textView) {
        GregorianCalendar calendar = new GregorianCalendar();
        int curYear = calendar.get(Calendar.YEAR);
        // One is added here and subtracted again below, so the wheels get the zero-based month
        // that Calendar.MONTH returns.
        int curMonth = calendar.get(Calendar.MONTH) + 1; // 获取当前月份
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);

        final DateTimePicker picker = new DateTimePicker(this);
        picker.initDateTimeWheels(curYear, curMonth - 1, curDay);
        final AlertDialog dialog = DialogHelper.createTitledDialog(this, "选择时间").setView(picker.getRootView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int month = picker.getMonth();
                        int day = picker.getDay();
                        int year = picker.getYear();
                        // GregorianCalendar months count from zero, hence month - 1; the time is
                        // set to midnight.
                        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0);

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat formatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        // Only the date part is written, as zero-padded yyyy-MM-dd.
                        String showDate = format.format(calendar.getTime());
                        textView.setText(showDate);

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(picker.getDateString());
            }
        });

        // The title is set once on opening; the listener above keeps it in step as the wheels
        // turn.
        dialog.setTitle(picker.getDateString());
    }

    final void updateRangeVisibility(final String operator, final ImageView dividerView, final EditText timeText) {
        // Hiding does not clear the second field; collectFilters reads it only when the operator
        // is 介于.
        if (operator.equals("介于")) {
            dividerView.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
        }
    }

    public void showOperatorDialog(ShenpiCustomItemContent shenpiCustomContent, final TextView view, final OperatorSelectListener listener)
    {
        // The choices depend on the field's type, via getOperatorOptions.
        List<String> operators_list = getOperatorOptions(shenpiCustomContent.getValue().getType());

        final CharSequence[] items = operators_list.toArray(new CharSequence[operators_list.size()]);

        DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, "")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                        CharSequence name = items[whichButton];
                        // Picking 取消 leaves the label as it was and does not call the listener.
                        if (!name.equals("取消"))
                        {
                            view.setText(name);
                            if (listener != null) {
                                listener.onOperatorSelected(name.toString());
                            }
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    private List<String> getOperatorOptions(String type) {
        List<String> defaultOperatorList = Arrays.asList("包含", "不包含", "等于", "不等于", "取消");
        List<String> userInputOperatorList = Arrays.asList("等于", "不等于", "大于", "大于或等于", "小于", "小于或等于", "介于", "取消");
        List<String> dateInputOperatorList = Arrays.asList("等于", "之前", "之后", "介于", "取消");

        // "3" gets the numeric list, "5" and "6" the date list, and any other type, empty
        // included, the text list; each list ends with 取消.
        if (type.equals("3")) {
            return userInputOperatorList;
        } else if (type.equals("5") || type.equals("6")) {
            return dateInputOperatorList;
        } else {
            return defaultOperatorList;
        }
    }

    private void returnFilterResult(FilterListContent filterListContent)
    {
        Intent it = new Intent();
        it.putExtra("INTENT_EXCEL_FILTER_VALUES",
                filterListContent);
        // Result code 75 carries the collected filter, which is null when no group was on screen.
        setResult(75,
                it);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed: the activity finishes only when collecting succeeds, and stays
            // open with a toast if a row is empty.
            collectFilters(true);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCurrentUserChanged(boolean needCheck)
    {
    }

    /**
     * Called after an operator is picked in showOperatorDialog; implemented by
     * OperatorSelectAdapter.
     */
    interface OperatorSelectListener {
        void onOperatorSelected(String operator);
    }
}
