/*
 * Fills a LinearLayout with one row per form item and wires each row to open related screens,
 * dialogs or system intents. buildItems walks the item list in order and picks a row builder from
 * the item's auto-compute flag and its value type code; codes matching no branch produce no row.
 * Every row's top view is tagged with its item, so refreshItemView can later find that row by
 * identity and redraw its text. Auto-compute listeners and refreshHandler reach rows only through
 * that lookup. Construct the builder, then call buildItems once to populate the container.
 */
package com.jalvenix.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ApplicationItemListBuilder {
    /**
     * Handed to each AttachmentListView made by addFileItem; a file row keeps the value it got
     * when it was built, even if this field is reassigned later.
     */
    public VoiceMessageController callback;
    private GroupsBaseActivity activity;
    /**
     * Receives every row that buildItems adds, and is the only view refreshItemView searches, so
     * rows placed anywhere else can never be refreshed.
     */
    private LinearLayout container;
    private String appId;
    private ExcelAppModuleContent moduleContent;
    /**
     * Walked in order by buildItems, which sets the on-screen order of rows; the whole list also
     * goes to auto-compute, so a computed item can read its sibling items.
     */
    private ArrayList<ShenpiCustomItemContent> items;

    /**
     * Only stores references; no views exist until buildItems runs.
     */
    public ApplicationItemListBuilder(GroupsBaseActivity activity, String appId, ExcelAppModuleContent moduleContent,
                                      ArrayList<ShenpiCustomItemContent> items, VoiceMessageController callback, LinearLayout root) {
        this.activity = activity;
        this.appId = appId;
        this.moduleContent = moduleContent;
        this.items = items;
        this.callback = callback;
        this.container = root;
    }

    /**
     * 简单占位类型
     *
     * @param item
     */
    private void addSimpleItem(final ShenpiCustomItemContent item, ViewGroup root) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
        root.addView(convertView);

        ImageView bottom_line = (ImageView) convertView.findViewById(R.id.divider);
        ImageView imgBtn = (ImageView) convertView.findViewById(R.id.setting_option_img);
        TextView setting_title = (TextView) convertView.findViewById(R.id.setting_title);
        LinearLayout optionRoot = (LinearLayout) convertView.findViewById(R.id.setting_array_root);
        LinearLayout optionAdd = (LinearLayout) convertView.findViewById(R.id.setting_array_add);
        // The add button stays hidden, so this row only shows the item's table rows and never lets
        // the user add new ones.
        optionAdd.setVisibility(View.GONE);

        setting_title.setText(item.getName());
        convertView.setTag(item);

        String is_array = "0";
        // The image button appears only when the item is editable and its is_option is not "1"; an
        // editable item whose is_option is "1" keeps it hidden.
        if (item.isCan_edit() && !item.getIs_option().equals("1")) {
            is_array = "1";
        }
        if (is_array.equals("1")) {
            imgBtn.setVisibility(View.VISIBLE);
        } else {
            imgBtn.setVisibility(View.GONE);
        }

        // Clears optionRoot, then adds one clickable row for each entry in the item's table.
        addTableRows(item, optionRoot);
    }

    /**
     * 添加表格中的一行
     *
     * @param item
     * @param table
     */
    private void addTableRow(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem table,
                             final ViewGroup table_parent) {
        final View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);
        LinearLayout btn_delete = (LinearLayout) convertView.findViewById(R.id.setting_array_delete);
        TextView setting_title = (TextView) convertView.findViewById(R.id.setting_title);
        TextView setting_content = (TextView) convertView.findViewById(R.id.setting_text);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow_img);


        //删除该行
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                table_parent.removeView(convertView);
                item.getValue().getOptions().remove(table);
            }
        });
        // Rows fill the parent's width and wrap their height.
        table_parent.addView(convertView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The arrow is shown because tapping the row opens its detail screen; the delete button is
        // hidden as soon as the row is attached.
        btn_delete.setVisibility(View.GONE);
        arrow.setVisibility(View.VISIBLE);

        // For this one flow type the title and content come from two named sub-items of the table
        // entry; any other type, or a null moduleContent, uses the entry's own title and value
        // getters.
        if (moduleContent != null && moduleContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
            ShenpiCustomItemContent title = table.findItem("item_448");
            // If a sub-item is missing, that TextView keeps the text it had after inflation.
            if (title != null) {
                setting_title.setText(title.getValue().getValue_name());
            }

            ShenpiCustomItemContent content = table.findItem("item_456");
            if (content != null) {
                setting_content.setText(content.getValue().getValue_name());
            }
        } else {
            setting_title.setText(table.getArraySubItemTitle());
            setting_content.setText(table.getArraySubItemValue());
        }

        //打开二维表详情
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexOf gives -1 when the entry is not in the list, and the index also stays -1
                // when the table list is null, so the detail screen can get -1.
                int index = -1;
                if (item.getValue().getTable() != null) {
                    index = item.getValue().getTable().indexOf(table);
                }
                ActivityLauncher.openCustomFlowArrayDetail(activity, appId, moduleContent, table, index, item.getKey(), "");
            }
        });
    }

    /**
     * 自动计算控件
     *
     * @param item
     */
    private void addAutoComputeItem(final ShenpiCustomItemContent item, ViewGroup root) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        //获取控件
        final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) convertView.findViewById(R.id.application_item);
        ImageView bottom_line = (ImageView) convertView.findViewById(R.id.divider);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.application_arrow);
        RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.setting_root);
        root.addView(convertView);

        rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press copies the displayed text and returns true, so no regular click
                // also fires.
                settingItem.copyContent();
                return true;
            }
        });

        //是否可以修改，1不可以，0可以
        String is_array = "1";

        // An editable item whose is_option is not "1" flips the flag to "0"; any other item keeps
        // "1".
        if (item.isCan_edit() && !item.getIs_option().equals("1")) {
            is_array = "0";
        }

        // The background is made transparent and the arrow hidden because this row gets no click
        // handler.
        rootLayout.setBackgroundResource(R.drawable.transparent);
        arrow.setVisibility(View.GONE);

        //初始化控件数据
        settingItem.bind(0, item.getName(), getHintText(item), is_array);

        //添加用户数据
        convertView.setTag(item);
        // Runs the computation once when the row is built, then redraws the row so it shows the
        // computed value name.
        setupAutoCompute(item);
        refreshItemView(item);
    }

    /**
     * 视图分割
     *
     * @param item
     */
    private void addSpacerItem(ShenpiCustomItemContent item, ViewGroup root) {
        LinearLayout spacer = new LinearLayout(activity);
        // A grey band, full width and 20dp tall; it is tagged with its item like every other row.
        spacer.setBackgroundColor(0xffeeeeee);
        spacer.setTag(item);
        root.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20.0F)));
    }

    /**
     * 附件类型
     *
     * @param item
     */
    private void addFileItem(final ShenpiCustomItemContent item, ViewGroup root) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);

        TextView textTitle = (TextView) convertView.findViewById(R.id.setting_title);
        final TextView textContent = (TextView) convertView.findViewById(R.id.setting_text);
        textTitle.setText(item.getName());

        LinearLayout layoutRoot = (LinearLayout) convertView.findViewById(R.id.root);
        // White background on the file row's root layout.
        layoutRoot.setBackgroundColor(0xffffffff);

        HorizontalScrollView scrollView = (HorizontalScrollView) convertView.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentArea = (LinearLayout) convertView.findViewById(R.id.create_announcement_attachment);
        LinearLayout fileroot = (LinearLayout) convertView.findViewById(R.id.create_announcement_files_root);

        // Files are shown in the horizontal scroll area; deletions come back through the listener
        // below.
        final AttachmentListView fileListView = new AttachmentListView(activity, false, scrollView, attachmentArea, fileroot, callback, null);
        fileListView.setListener(new AttachmentListView.AttachmentListener() {
            @Override
            public void onDelete(Object item_file) {
                // Removes the file from both the on-screen list and the item's file list, so the
                // view and the model stay in step.
                fileListView.remove(item_file);
                item.getValue().getFiles().remove(item_file);

                // An empty file list shows the item's hint; otherwise the text is blanked so the
                // hint is not shown next to the attachments.
                if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
                    textContent.setText(getHintText(item));
                } else {
                    textContent.setText("");
                }
            }

            @Override
            public void onUploadResult(Object item, UploadFileResultContent result, String file_type) {
            }
        });
        LinearLayout add_file = (LinearLayout) convertView.findViewById(R.id.setting_add_file_btn);
        // The add-file button is hidden, so existing files can be shown and deleted but none can
        // be added from this row.
        add_file.setVisibility(View.GONE);

        // Same empty-state rule as onDelete, applied once for the starting file list.
        if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
            textContent.setText(getHintText(item));
        } else {
            textContent.setText("");
        }

        fileListView.setFileItems(item.getValue().getFiles());
        root.addView(convertView);
        convertView.setTag(item);
    }

    /**
     * 添加选项
     *
     * @param text
     * @param value
     * @param isFake
     * @param isMutil
     * @param root
     * @param refContent
     */
    private void addOptionView(String text, final String value, final boolean isFake, boolean isMutil,
                               LinearLayout root, final ShenpiCustomItemContent.OptionRefContent refContent) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.mutiple_icon);
        TextView textView = (TextView) convertView.findViewById(R.id.mutiple_text);
        RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.mutiple_root);

        textView.setText(text);
        root.addView(convertView);

        // Placeholder rows are grey and never show the icon; real options show the icon only in
        // multi mode.
        if (isFake) {
            iconView.setVisibility(View.GONE);
            textView.setTextColor(0xffaaaaaa);
        } else {
            textView.setTextColor(0xff333333);

            if (isMutil) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        // An option can be tapped only in multi mode, with a non-empty value and a reference.
        // Placeholder rows pass "" and null, so they never get a click handler.
        if (isMutil && !value.equals("") && refContent != null) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openExcelDetail(activity, refContent.getApp_id(), value);
                }
            });
        }
    }

    /**
     * 列表选项类型
     *
     * @param item
     * @param parent
     */
    private void addMultipleItem(final ShenpiCustomItemContent item, ViewGroup parent) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        parent.addView(convertView);


        ImageView arrowImg = (ImageView) convertView.findViewById(R.id.application_arrow);
        arrowImg.setVisibility(View.GONE);
        TextView setting_title = (TextView) convertView.findViewById(R.id.setting_title);
        RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.setting_root);

        setting_title.setText(item.getName());

        LinearLayout optionRoot = (LinearLayout) convertView.findViewById(R.id.setting_mutiple_root);
        addOptionItems(item, optionRoot);

        // Outside type "8", the whole row links to the referenced detail. That needs a reference
        // and at least one value whose first entry is non-empty; e.g. values ["", "x"] give no
        // link because only index 0 is checked.
        if (!item.getValue().getType().equals("8") && item.getOptions_ref() != null
                && item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()
                && !item.getValue().getValues().get(0).equals("")) {
            arrowImg.setVisibility(View.VISIBLE);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first value is opened, even when the item holds several.
                    ActivityLauncher.openExcelDetail(activity, item.getOptions_ref().getApp_id(),
                            item.getValue().getValues().get(0));
                }
            });
        }

        convertView.setTag(item);
    }

    /**
     * 添加一个带有入口的选项
     *
     * @param item
     */
    private void addValueItem(final ShenpiCustomItemContent item, ViewGroup root) {
        View convertView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView)
                convertView.findViewById(R.id.application_item);
        final ImageView arrow = (ImageView) convertView.findViewById(R.id.application_arrow);
        root.addView(convertView);

        arrow.setVisibility(View.GONE);
        // Every value row is bound with "1"; only addAutoComputeItem computes this flag from the
        // item.
        final String is_array = "1";
        //初始化控件数据
        settingItem.bind(0, item.getName(), getHintText(item), is_array);
        // Shows the item's value name and redraws at once; auto-compute rows instead do this
        // through refreshItemView.
        settingItem.setTextContent(item.getValue().getValue_name());
        settingItem.refreshView();

        final RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.setting_root);

        convertView.setTag(item);

        rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.copyContent();
                return true;
            }
        });

        // getValue() must be non-null here. A non-empty single value picks a target by type code,
        // and types in the simple set with no branch here, such as "1", keep the arrow hidden and
        // get no click.
        if (!item.getValue().getValue().equals("")) {
            if (item.getValue().getType().equals("9")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openCrmCustomerDetail(activity, item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("10")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openCrmSalesOpportunityDetail(activity,
                                item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("11")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openProjectDetail(activity, item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("14")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openCrmSaleTargetDetail(activity, item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("13")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openJobDetailWithId(activity,
                                item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("12")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is looked up when the row is tapped, not when it is built, so a
                        // user removed in the meantime gets the toast instead.
                        GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValue());

                        if (user != null) {
                            ActivityLauncher.openUserInfo(activity, user);
                            // After a successful lookup the row's text is replaced with the user's
                            // current nickname.
                            settingItem.setTextContent(user.getNickname());
                        } else {
                            GroupsHelper.showToast("该用户已被移除公司", 0x0a);
                        }
                    }
                });
            } else if (item.getValue().getType().equals("15")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openGroupSettingsByType(activity,
                                item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("20")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map opens only when values holds exactly two entries; index 1 is
                        // passed before index 0. Any other count makes the tap do nothing.
                        if (item.getValue().getValues() != null && item.getValue().getValues().size() == 2) {
                            ActivityLauncher.openUserAMap(activity, "",
                                    item.getValue().getValues().get(1), item.getValue().getValues().get(0), null);
                        }
                    }
                });
            } else if (item.getValue().getType().equals("22") || item.getValue().getType().equals("23")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Types "22" and "23" both offer the call-or-SMS choice for the stored
                        // value.
                        showCallOrSmsDialog(item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("21")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends to the stored value with an empty first argument.
                        EmailSender sender = new EmailSender(activity, "", item.getValue().getValue());
                        sender.startSend();
                    }
                });
            }
        } else if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
            // Reached only when the single value is empty but values is non-empty. Type "12"
            // therefore links through the first branch when it has a single value and through this
            // branch when it has a list.
            if (item.getValue().getType().equals("24") || item.getValue().getType().equals("12")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One id opens that user's profile; two or more open a member list built
                        // from all ids.
                        if (item.getValue().getValues().size() == 1) {
                            GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValues().get(0));

                            if (user != null) {
                                ActivityLauncher.openUserInfo(activity, user);
                            } else {
                                GroupsHelper.showToast("该用户已被移除公司", 0x0a);
                            }
                        } else {
                            ActivityLauncher.openMemberList(activity, item.getValue().getValues(), "成员");
                        }
                    }
                });
            } else if (item.getValue().getType().equals("25")) {
                arrow.setVisibility(View.VISIBLE);
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One id opens its settings screen directly; two or more open a department
                        // list.
                        if (item.getValue().getValues().size() == 1) {
                            ActivityLauncher.openGroupSettingsByType(activity,
                                    item.getValue().getValues().get(0));
                        } else {
                            ActivityLauncher.openDepartmentList(activity, item.getValue().getValues());
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取字符串
     *
     * @param item
     * @return
     */
    private String getHintText(ShenpiCustomItemContent item) {
        // Returns the item's hint unchanged; each row uses it as its empty-state text.
        return item.getHint();
    }

    /**
     * 判断是否是占位类型
     *
     * @param item
     * @return
     */
    private boolean isPlaceholderType(ShenpiCustomItemContent item) {
        // Type "26" is the only code counted as a placeholder; buildItems checks it last, after
        // every other branch.
        if (item.getValue().getType().equals("26")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否为简单类型
     *
     * @param item
     * @return
     */
    private boolean isSimpleValueType(ShenpiCustomItemContent item) {
        // Compares the type against 18 fixed codes. Codes "4", "7", "8", "16", "17", "18" and "19"
        // are caught by earlier branches in buildItems, so they never reach this check there.
        return item.getValue().getType().equals("1")
                || item.getValue().getType().equals("2")
                || item.getValue().getType().equals("3")
                || item.getValue().getType().equals("5")
                || item.getValue().getType().equals("6")
                || item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10")
                || item.getValue().getType().equals("11")
                || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13")
                || item.getValue().getType().equals("14")
                || item.getValue().getType().equals("15")
                || item.getValue().getType().equals("20")
                || item.getValue().getType().equals("21")
                || item.getValue().getType().equals("22")
                || item.getValue().getType().equals("23")
                || item.getValue().getType().equals("25")
                || item.getValue().getType().equals("24");
    }

    /**
     * 表格类型
     *
     * @param item
     * @param root
     */
    private void addTableRows(ShenpiCustomItemContent item, LinearLayout root) {
        // Clears first so a repeat call rebuilds the rows instead of adding duplicates; a null
        // table leaves the root empty.
        root.removeAllViews();

        if (item.getValue().getTable() != null) {
            for (ExcelAppModuleContent.ExcelAppApproverItem table : item.getValue().getTable()) {
                addTableRow(item, table, root);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. Each
     * message must carry a ShenpiCustomItemContent in obj, or the cast fails.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) msg.obj;
            refreshItemView(item);
        }
    };

    /**
     * 刷新item布局
     *
     * @param item
     */
    private void refreshItemView(final ShenpiCustomItemContent item) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View childView = container.getChildAt(i);
            // Compares by reference, not by equals, and only among direct children of the
            // container. Only the first matching row is updated, and none if the item was never
            // tagged.
            if (childView.getTag() == item) {
                // Assumes the tagged row contains the application_item widget, as the rows from
                // addAutoComputeItem and addValueItem do.
                ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) childView.findViewById(R.id.application_item);
                settingItem.setTextContent(item.getValue().getValue_name());
                settingItem.refreshView();
                break;
            }
        }
    }


    /**
     * 添加选项
     *
     * @param item
     * @param root
     */
    private void addOptionItems(final ShenpiCustomItemContent item, LinearLayout root) {
        String is_array = "0";
        // Only type "8" turns on multi mode, which shows icons and lets each option open its
        // referenced detail.
        if (item.getValue().getType().equals("8")) {
            is_array = "1";
        } else {
            is_array = "0";
        }

        root.removeAllViews();

        // With no values, a single grey hint row is shown. Otherwise rows are added per value, and
        // getShowValue_names must have at least as many entries as values; e.g. 3 values with 2
        // names throws at index 2.
        if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
            this.addOptionView(getHintText(item), "", true, is_array.equals("1"), root,
                    null);
        } else {
            for (int i = 0; i < item.getValue().getValues().size(); i++) {
                this.addOptionView(item.getValue().getShowValue_names().get(i),
                        item.getValue().getValues().get(i), false, is_array.equals("1"), root,
                        item.getOptions_ref());
            }
        }
    }

    /**
     * 自动计算初始化
     *
     * @param item
     */
    private void setupAutoCompute(ShenpiCustomItemContent item) {
        // Each call makes its own manager, and its listener redraws whichever item the computation
        // reports as changed.
        AutoComputeManager manager = new AutoComputeManager();
        manager.setListener(new AutoComputeManager.Listener() {
            @Override
            public void onAutoCompute(AutoComputeManager manager, ShenpiCustomItemContent sourceItem) {
                refreshItemView(sourceItem);
            }
        });

        // Always true when called from addAutoComputeItem; it still guards any other caller.
        if (item.isAutoComputeValue())
            manager.autoCompute(item, items);
    }

    /**
     * Offers three choices; the third matches neither branch below, so picking it only closes the
     * dialog.
     */
    public void showCallOrSmsDialog(final String phone) {

        ArrayList<String> li = new ArrayList<String>();
        li.add("拨打电话");
        li.add("发送短信");
        li.add("取消");
        // This local array shadows the items field inside this method and its listener.
        final CharSequence[] items = li.toArray(new CharSequence[li.size()]);

        DialogHelper.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The dialog closes first for every choice, then the chosen text decides the
                // action.
                dialog.dismiss();
                CharSequence itemCon = items[item];

                if (itemCon.equals("拨打电话")) {
                    // ACTION_CALL dials at once rather than opening the dialer, which Android
                    // allows only when the app holds the call-phone permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    activity.startActivity(intent);
                } else if (itemCon.equals("发送短信")) {
                    Uri smsToUri = Uri.parse("smsto:" + phone);
                    // ACTION_SENDTO with an smsto URI opens an SMS app addressed to the number,
                    // with an empty message body.
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                    intent.putExtra("sms_body", "");
                    activity.startActivity(intent);
                }
            }
        }).create().show();
    }

    /**
     * 构造
     */
    public void buildItems() {
        for (ShenpiCustomItemContent item : items) {
            // Checks the auto-compute flag before the type, so an auto-compute item of type "4"
            // gets an auto-compute row, not a file row. A type matching no branch adds no view at
            // all.
            if (item.isAutoComputeValue()) {
                addAutoComputeItem(item, container);
            } else if (item.getValue().getType().equals("4")
                    || item.getValue().getType().equals("19")
                    || item.getValue().getType().equals("18")) {
                addFileItem(item, container);
            } else if (item.getValue().getType().equals("17")) {
                addSpacerItem(item, container);
            } else if (item.getValue().getType().equals("8")
                    || item.getValue().getType().equals("7")
                    || item.getValue().getType().equals("16")) {
                addMultipleItem(item, container);
            } else if (isSimpleValueType(item)) {
                // Reached only by codes not caught above; "26" falls through to the placeholder
                // branch because it is not in the simple set.
                addValueItem(item, container);
            } else if (isPlaceholderType(item)) {
                addSimpleItem(item, container);
            }
        }
    }
}
