/*
 * Shows one row per approval item in a container and keeps each row in step with its item's value.
 * render must run first: it inflates the rows and tags each one with its item, and refreshItemView
 * later finds rows by that tag. Tapping an editable row saves the item in
 * activity.customApprovalItem and opens a user picker. The picker's answer comes back through
 * onActivityResult, which writes the chosen users into that saved item. fillGroupManagers copies a
 * chosen group's admins into the approver items linked to it.
 */
package com.jalvenix.base;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ApproverFieldsView {

	private GroupsBaseActivity activity = null;
	private ApplicationConfigContent.ApplicationConfigItem config = null;
	private ExcelAppModuleContent module = null;
	/**
	 * Each item here is also the tag on its row, so callers must pass these same instances to the
	 * refresh paths.
	 */
	private ArrayList<ShenpiCustomItemContent> contents = null;
	/**
	 * render only adds rows and never removes any, so calling it twice leaves two rows for each
	 * item.
	 */
	private LinearLayout container = null;

	public ApproverFieldsView(GroupsBaseActivity activity, ApplicationConfigContent.ApplicationConfigItem config,
			ExcelAppModuleContent module, ArrayList<ShenpiCustomItemContent> contents, LinearLayout container) {
		this.activity = activity;
		this.config = config;
		this.module = module;
		this.contents = contents;
		this.container = container;
	}

	/**
	 * Finds rows by checking that the tag is the same object as the item, not an equal one, so
	 * only instances that went through render get updated.
	 */
	private void refreshItemView(final ShenpiCustomItemContent item) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view.getTag() == item) {
				final TextView name = (TextView) view.findViewById(R.id.name);
				final TextView value = (TextView) view.findViewById(R.id.value);

				// The label goes back to item.getName() here, so the fixed labels render picks for
				// check_hint "1" rows are not applied again.
				name.setText(item.getName());
				// An empty value_name falls back to the hint; unlike render, there is no fixed
				// placeholder for items that cannot be edited.
				String content = item.getValue().getValue_name().equals("") ? item.getHint()
						: item.getValue().getValue_name();
				value.setText(content);

				content = item.getValue().getValue_name().equals("") ? item.getHint()
						: item.getValue().getValue_name();
				value.setText(content);
				// Only save "2" items get a colour that depends on whether a value is set; every
				// other item gets the same fixed colour.
				if (item.getSave().equals("2")) {
					value.setTextColor(
							item.getValue().getValue_name().equals("") ? 0xff20b13b : 0xff4385f5);
				} else {
					value.setTextColor(0xff999999);
				}

				// On refresh, check_hint "1" rows also lose their value text, which render leaves
				// visible.
				if (item.getCheck_hint().equals("1")) {
					value.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * item is the group picker. A target item2 matches only when its approver_ref4logic names the
	 * block that holds item, item's own key, and the logic "group.manager.uids".
	 */
	public void fillGroupManagers(ShenpiCustomItemContent item) { // 将所选分组的负责人填入关联的审批项
		ExcelAppModuleContent.ExcelAppApproverItem excelItem = module.findBlockBySubItemId(item.getKey());
		for (ShenpiCustomItemContent item2 : contents) {
			ExcelAppModuleContent.ExcelAppApproverItem excelItem2 = module.findBlockById(item2.getKey());

			if (excelItem2 != null && excelItem2.getApprover_ref4logic() != null && excelItem2
					.getApprover_ref4logic().getBlock_key().equals(excelItem.getExcel_key()) && excelItem2
					.getApprover_ref4logic().getItem_key().equals(item.getKey()) && excelItem2
					.getApprover_ref4logic().getLogic().equals("group.manager.uids")) {
				String groupId = item.getValue().getValue();
				// If the group id is not found, the matching items are left unchanged.
				GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
				if (groupInfo != null) {
					// For example, two admins u1 and u2 give values [u1, u2] and both nicknames
					// joined into the display name.
					ArrayList<GroupInfoContent.GroupUser> users = groupInfo.getCurrentOrUpAdminUsers();
					ArrayList<String> uids = new ArrayList<String>();
					for (GroupInfoContent.GroupUser user : users) {
						uids.add(user.getUser_id());
					}
					item2.getValue().setValues(uids);
					item2.getValue().setValue_name(GroupsHelper.joinNicknames(users));
					refreshItemView(item2);
				}
			}

		}
	}

	/**
	 * This is true for type "12" when check_hint is "2", or for check_hint "3" whatever the type.
	 */
	public boolean isUserPickable(ShenpiCustomItemContent item) {
		return (item.getValue().getType().equals("12") && item.getCheck_hint().equals("2"))
				|| item.getCheck_hint().equals("3");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 36 && resultCode == 3) {
			// contains compares with equals against the item that render's click handler saved on
			// the shared activity.
			if (!contents.contains(this.activity.customApprovalItem)) {
				// 当前选择的项不在此列表中
				return;
			}
			if (requestCode == 36 && resultCode == 3) {
				ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
				// A missing or empty user list changes nothing, so this path can never clear a
				// selection.
				if (users != null && !users.isEmpty()) {
					// The values are written only for type "24" or pickable items, but the row is
					// redrawn either way.
					if (this.activity.customApprovalItem.getValue().getType().equals("24")
							|| isUserPickable(this.activity.customApprovalItem)) {
						ArrayList<String> uids = new ArrayList<String>();
						for (GroupInfoContent.GroupUser member : users) {
							uids.add(member.getUser_id());
						}
						this.activity.customApprovalItem.getValue().setValues(uids);
						this.activity.customApprovalItem.getValue().setValue_name(GroupsHelper.joinNicknames(users));
					}
					refreshItemView(this.activity.customApprovalItem);
				}
			}
		}
	}

	/**
	 * Each row is inflated with no parent and then added to the container in list order.
	 */
	public void render() {
		for (int i = 0; i < contents.size(); i++) {
			final ShenpiCustomItemContent item = contents.get(i);
			View view = activity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_approver_item, null);
			view.setTag(item);
			container.addView(view);
			LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView value = (TextView) view.findViewById(R.id.value);
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

			// The last row hides its arrow, so n items show n-1 arrows.
			if (i == contents.size() - 1) {
				arrow.setVisibility(View.GONE);
			}

			name.setText(item.getName());
			String content = item.getValue().getValue_name().equals("") ? item.getHint()
					: item.getValue().getValue_name();
			// Items that cannot be edited and have no value show a fixed placeholder text in place
			// of the hint.
			if (!item.isCan_edit() && item.getValue().getValue_name().equals("")) {
				content = "待定";
			}
			value.setText(content);
			if (item.getSave().equals("2")) {
				value.setTextColor(item.getValue().getValue_name().equals("") ? 0xff20b13b : 0xff4385f5);
			} else {
				value.setTextColor(0xff999999);
			}

			/** 1-发起人 */
			if (item.getCheck_hint().equals("1")) {
				// check_hint "1" rows get a label chosen by the module's flow type, and they never
				// get a click listener.
				if (module.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")) {
					name.setText("拟稿人");
				} else if (module.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO")
						|| module.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) {
					name.setText("发起人");
				} else if (module.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
					name.setText("经办人");
				} else {
					name.setText("发起人");
				}
			} else if (item.isCan_edit()) {

				// Only editable rows that are not check_hint "1" respond to taps.
				root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Current selections merge the single value with every non-empty entry in
						// the values list. For example, value "a" plus values [null, "", "b"]
						// gives ["a", "b"].
						ArrayList<String> currUids = new ArrayList<String>();
						if (!item.getValue().getValue().equals("")) {
							currUids.add(item.getValue().getValue());
						}
						if (item.getValue().getValues() != null) {
							for (String currValue : item.getValue().getValues()) {
								if (currValue != null && !currValue.equals("")) {
									currUids.add(currValue);
								}
							}
						}

						ArrayList<String> contentOptions = new ArrayList<String>();
						int maxSelect = 1;
						if (item.getCheck_hint().equals("3")) {
							/**
							 * 不限数量
							 */
							maxSelect = -1;
						} else if (item.getCheck_hint().equals("2")) {
							/**
							 * 只能选择一人
							 */
							maxSelect = 1;
						}

						// The "uids.from.uids_opts" logic limits the picker to uids_opts and
						// overrides maxSelect with select_num, using -1 as the fallback given to
						// parseIntOr.
						if (item.getValue_ref4logic() != null) {
							if (item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {
								/**
								 * 可选的审批人
								 */
								contentOptions = item.getValue_ref4logic().getUids_opts();
								/**
								 * 最大可选的审批人
								 */
								maxSelect = GroupsHelper.parseIntOr(item.getValue_ref4logic().getSelect_num(), -1);
							}
						}
						// This must be set before the picker opens, because onActivityResult reads
						// the result target from this field.
						activity.customApprovalItem = item;
						ActivityLauncher.openCrmAddCustomerOwnerWithCount(activity,
								6, contentOptions, currUids,
								maxSelect);
					}
				});
			}
		}
	}
}
