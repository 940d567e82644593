/*
 * Shows a submitted reimbursement in read-only form: a total amount and one row per expense item,
 * each giving a type, an amount and a usage. bindData must run before onCreateView, because
 * onCreateView uses the stored activity and wrapper. In onCreateView, views are looked up, the
 * total and rows are filled by bindAmounts, and then the activity is told to show its content.
 * Every field is disabled and the per-row delete button is hidden.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.valmedor.www.R;

public class ReimbursementDetailFragment extends DataFragment {
	private int index = 0;

	private ApplicationDetailActivity activity;
	private LayoutInflater inflater = null;

	private ApplicationSettingItemView totalView;
	/**
	 * Subtype codes are 1-based positions in this array, so "1" maps to the first entry and "8" to
	 * the last.
	 */
	private static final String[] EXPENSE_TYPES = new String[] { "差旅费", "招待费",
			"采购", "市内交通", "培训费", "资料", "其他", "通讯费" };
	private LinearLayout itemsLayout;

	private ApplicationContent.ApplicationWrapper wrapper = null;

	/**
	 * Inflates one row, appends it to itemsLayout at full width, disables its three fields and
	 * fills them from the item.
	 */
	private void addItemRow(ApplicationContent.ItemsData item) {
		View row = inflater.inflate(
				R.layout.listarray_application_procurement, null);
		itemsLayout.addView(row, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ApplicationSettingItemView typeView = (ApplicationSettingItemView) row
				.findViewById(R.id.setting_1);
		typeView.bind(0, "类型",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
					}
				});
		setHalfWidth(typeView);
		typeView.disable();
		ApplicationSettingItemView amountView = (ApplicationSettingItemView) row
				.findViewById(R.id.setting_2);
		amountView.setNumberDecima(2);
		amountView.bind(0, "金额",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
					}
				});
		setHalfWidth(amountView);
		amountView.disable();
		ApplicationSettingItemView usageView = (ApplicationSettingItemView) row
				.findViewById(R.id.setting_3);
		usageView.bind(0, "用途",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
					}
				});
		usageView.disable();
		LinearLayout deleteBtn = (LinearLayout) row
				.findViewById(R.id.setting_3_delete);
		deleteBtn.setVisibility(View.GONE);

		int type = GroupsHelper.parseIntOr(item.getSubtype(), 0);
		// Codes outside 1..8, or text that cannot be parsed (which falls back to 0), leave the
		// type field blank rather than indexing out of range.
		if (type >= 1 && type <= EXPENSE_TYPES.length)
			typeView.setTextContent(EXPENSE_TYPES[type - 1]);
		Double number = GroupsHelper.parseDoubleOr(item.getSum(), 0.0);
		// An amount that is missing, unparsable or zero all show "0.00". Any other value is
		// formatned to two decimals.
		if (number == 0)
			amountView.setTextContent("0.00");
		else
			amountView.setTextContent(GroupsHelper.formatNumber("" + number, 2));
		usageView.setTextContent(item.getUsage());

	}

	private void initViews(View rootView) {
		totalView = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_total);
		totalView.bind(0, "合计金额",
				new ApplicationSettingItemView.ActionListener() {

					@Override
					public void onAction() {
					}
				});
		totalView.disable();
		itemsLayout = (LinearLayout) rootView
				.findViewById(R.id.setting_item_root);
	}

	/**
	 * 设置控件宽度为屏幕的一半
	 */
	private void setHalfWidth(View v) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		params.width = GroupsHelper.getScreenWidth(activity, 0) / 2;
		v.setLayoutParams(params);
	}

	/**
	 * Rows are only appended, never cleared, so calling this again on the same layout would
	 * duplicate them.
	 */
	private void bindAmounts() {
		Double amount = GroupsHelper.parseDoubleOr(wrapper.getAmount(), 0.0);
		// The total uses the same zero-or-format rule as each row's amount.
		if (amount == 0)
			totalView.setTextContent("0.00");
		else
			totalView.setTextContent(GroupsHelper.formatNumber("" + amount, 2));
		if (wrapper.getItems() != null)
			for (ApplicationContent.ItemsData item : wrapper.getItems()) {
				addItemRow(item);
			}
	}

	@Override
	public void bindData(Activity a, Object dataItem, int i) {
		this.activity = (ApplicationDetailActivity) a;
		wrapper = (ApplicationContent.ApplicationWrapper) dataItem;
		index = i;
	}

	/**
	 * Left empty: the detail view is filled once, in onCreateView.
	 */
	@Override
	public void setRefreshing(boolean isRefreshing) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(
				R.layout.page_detail_application_reimbursement, container, false);
		initViews(view);
		bindAmounts();
		// Called only after the total and rows are filled, so the activity reveals a page that is
		// already populated.
		activity.showContent();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
