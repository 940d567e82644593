/*
 * Handles a click on one field row of CreateExcelActivity. It records the field as the activity's
 * currentItem, then opens a picker chosen by the field's value type, each with its own request
 * code. The activity receives the picker's result and fills currentItem with it. Type "12" picks
 * one person, in one of three modes. Member types either show details when read-only or open a
 * multi-user (type "24") or multi-department (type "25") picker. Types "15", "9" and "20" open an
 * organization chooser, a CRM customer list and a map; any other type opens the related-item
 * chooser.
 */
package com.jalvenix.activity;

import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;

import java.util.ArrayList;

class ValueClickListener implements View.OnClickListener {
    /**
     * The owning activity: it holds excelApp, configItem and currentItem, and it handles the
     * results of the pickers opened here.
     */
    final CreateExcelActivity excelActivity;

    final ApplicationCustomerSettingItemView itemView;
    final RelativeLayout detailLayout;

    final String hint;
    final ImageView arrowView;
    final ShenpiCustomItemContent content;

    ValueClickListener(CreateExcelActivity excelActivity, ShenpiCustomItemContent shenpiCustomItemContent, ImageView imageView, ApplicationCustomerSettingItemView applicationCustomerSettingItemView, String hint, RelativeLayout relativeLayout) {
        this.excelActivity = excelActivity;
        this.content = shenpiCustomItemContent;
        this.arrowView = imageView;
        this.itemView = applicationCustomerSettingItemView;
        this.hint = hint;
        this.detailLayout = relativeLayout;
    }

    @Override
    public void onClick(View view) {
        // currentItem is set before anything else, so the result handler knows which field to
        // fill. It is set even on paths that return early.
        excelActivity.currentItem = content;
        if (content.getValue().getType().equals("12")) {
            // With logic "group.member.uids", the candidates are the members of the department
            // selected in another field, which is found through block_key and item_key.
            if (content.getValue_ref4logic() != null && content.getValue_ref4logic().getLogic().equals("group.member.uids")) {
                // 候选人限定为所引用项选中的部门的成员
                ExcelAppApproverItem selectedUserItem = excelActivity.excelApp.findBlockById(content.getValue_ref4logic().getBlock_key());
                if (selectedUserItem == null) {
                    return;
                }
                ShenpiCustomItemContent compareTarget = selectedUserItem.findItem(content.getValue_ref4logic().getItem_key());
                if (compareTarget == null) {
                    return;
                }
                String compareVal = compareTarget.getValue().getValue();
                // If the referenced field is still empty, the user is asked by name to fill it
                // first, and no picker opens.
                if (compareVal.equals("")) {
                    GroupsHelper.showToast("请先选择'" + compareTarget.getName() + "'", 10);
                    return;
                }
                GroupInfo group = GroupDataService.getInstance().findGroupInfo(compareVal);
                ArrayList<String> memberIds = new ArrayList();
                ArrayList<String> owners = new ArrayList();
                // The field's current value, if any, is passed as the preselected owner.
                if (!content.getValue().getValue().equals("")) {
                    owners.add(content.getValue().getValue());
                }
                // If the department is not found, the picker still opens, but with an empty
                // candidate list.
                if (group != null) {
                    ArrayList<GroupUser> members = group.getGroup_users();
                    if (members != null && !members.isEmpty()) {
                        for (GroupUser user : members) {
                            if (user != null) {
                                memberIds.add(user.getUser_id());
                            }
                        }
                    }
                }
                // Opened from GroupsBaseActivity.topActivity rather than excelActivity. A
                // select_num that is not a number becomes 0.
                ActivityLauncher.openCrmAddCustomerOwnerWithCount(GroupsBaseActivity.topActivity, 6, memberIds, owners, GroupsHelper.parseIntOr(content.getValue_ref4logic().getSelect_num(), 0));
            } else if (content.getCheck_hint() == null || !content.getCheck_hint().equals("2")) {
                ArrayList<GroupUser> users = new ArrayList();
                if (!content.getValue().getValue().equals("")) {
                    GroupUser u = GroupDataService.getInstance().getUserById(content.getValue().getValue());
                    if (u != null) {
                        users.add(u);
                    }
                }
                ActivityLauncher.selectGroupUsers(excelActivity, 20, "", users);
            } else {
                ArrayList<String> users = new ArrayList();
                if (!content.getValue().getValue().equals("")) {
                    users.add(content.getValue().getValue());
                }

                ArrayList<String> allItemList;
                // Operators with all-member data access get an empty candidate list; everyone else
                // gets the approvers built from the config.
                if (excelActivity.configItem.isAllMemberDataOperator() == true) {
                    allItemList = new ArrayList();
                } else {
                    allItemList = excelActivity.configItem.buildAllApproverList();
                }
                ActivityLauncher.openCrmAddCustomerOwner(excelActivity, 6, allItemList, users);
            }
        } else if (excelActivity.isMemberType(content)) {
            // The arrow is shown and the row is rebound for every member type, before the
            // editability branches below.
            arrowView.setVisibility(View.VISIBLE);
            itemView.bind(0, content.getName(), excelActivity.getItemHint(content), hint);
            // A read-only field opens no picker. With at least one value, tapping the detail area
            // shows those members or departments; with none, nothing is attached.
            if (!content.isCan_edit()) {
                if (content.getValue().getValues() == null || content.getValue().getValues().isEmpty()) {
                    return;
                }
                detailLayout.setOnClickListener(new ValueDetailClickListener(ValueClickListener.this));
                return;
            } else if (content.getValue().getType().equals("24")) {
                ArrayList<GroupUser> users = new ArrayList();
                if (!(content.getValue().getValues() == null || content.getValue().getValues().isEmpty())) {
                    for (String userId : content.getValue().getValues()) {
                        GroupUser user = GroupDataService.getInstance().getUserById(userId);
                        if (user != null) {
                            users.add(user);
                        }
                    }
                }
                ActivityLauncher.selectGroupUsers(excelActivity, 30, "", users);
                return;
            } else if (content.getValue().getType().equals("25")) {
                ArrayList<Parcelable> organizations = new ArrayList();
                if (!(content.getValue().getValues() == null || content.getValue().getValues().isEmpty())) {
                    for (String id : content.getValue().getValues()) {
                        GroupInfo group = GroupDataService.getInstance().findGroupInfo(id);
                        if (group != null) {
                            organizations.add(group);
                        }
                    }
                }
                ActivityLauncher.chooseOrganizationList(excelActivity, 31, organizations);
                return;
            } else {
                return;
            }
        } else if (content.getValue().getType().equals("15")) {
            ActivityLauncher.chooseOrganizationWithApprover(excelActivity, 21, excelActivity.currentItem.getValue().getValue(), null, excelActivity.currentItem.getValue_ref4logic());
        } else if (content.getValue().getType().equals("9")) {
            ActivityLauncher.openCrmUserCustomerList(excelActivity, GroupsBaseActivity.currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
        } else if (content.getValue().getType().equals("20")) {
            // A type_extra of "0" is passed to the map screen as true.
            ActivityLauncher.openSearchMap(excelActivity, content.getValue().getType_extra().equals("0"));
        } else {
            ActivityLauncher.openApplicationChooseRelated(excelActivity, excelActivity.currentItem.getValue(), excelActivity.currentItem.getOptions_ref(), "");
        }
    }
}
