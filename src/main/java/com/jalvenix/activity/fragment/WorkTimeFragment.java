/*
 * Shows a single work-time request read-only: its duration in hours, start and end, each in a
 * disabled field one third of the screen wide. bindData must run before onCreateView, because
 * onCreateView fills the fields straight from the bound wrapper and then calls showContent on the
 * host activity. Refreshing does nothing, so the values are set only once, when the view is
 * created.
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

public class WorkTimeFragment extends DataFragment {
	private int index = 0;
	
	private LayoutInflater inflater = null;

	private ApplicationDetailActivity activity;
	
	private ApplicationContent.ApplicationWrapper wrapper = null;
	
	private ApplicationSettingItemView daysView;
	private ApplicationSettingItemView startDateView;
	private ApplicationSettingItemView endDateView;
	
	/**
	 * All three fields are bound with mode 0 and disabled, so the page cannot be edited.
	 */
	private void initViews(View view){
		daysView = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
		daysView.bind(0, "时长(小时)", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		daysView.setSingleLine(true);
		daysView.disable();
		setThirdWidth(daysView);
		
		startDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
		startDateView.bind(0, "开始", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setThirdWidth(startDateView);
		startDateView.disable();
		
		endDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
		endDateView.bind(0, "结束", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setThirdWidth(endDateView);
		endDateView.disable();
	}
	
	/**
	 * For example, on a 1080-pixel-wide screen each field gets 1080 / 3 = 360.
	 */
	private void setThirdWidth(View view){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.width = GroupsHelper.getScreenWidth(activity, 0)/3;
		view.setLayoutParams(lp);
	}
	
	/**
	 * Reads the wrapper's single item. The start and end are passed through splitDateTime before
	 * display.
	 */
	private void fillData(){
		Double days = GroupsHelper.parseDoubleOr(wrapper.getItem().getDuration(), 0D);
		// A zero or unparseable duration shows "0.0". Otherwise, for example, 7.5 is passed as
		// "7.5" to formatNumber with 1 decimal.
		if (days == 0D)
			daysView.setTextContent("0.0");
		else
			daysView.setTextContent(GroupsHelper.formatNumber(days+"", 1));
		
		startDateView.setTextContent(GroupsHelper.splitDateTime(wrapper.getItem().getStime()));
		endDateView.setTextContent(GroupsHelper.splitDateTime(wrapper.getItem().getEtime()));
	}
	
	/**
	 * The host activity must be an ApplicationDetailActivity, or the cast fails.
	 */
	@Override
    public void bindData(Activity activity, Object data, int tabIndex) {
        this.activity = (ApplicationDetailActivity)activity;
        this.wrapper = (ApplicationContent.ApplicationWrapper) data;
        this.index = tabIndex;
    }

	@Override
	public void setRefreshing(boolean flag) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills the fields before returning the view, then tells the activity its content is ready to
	 * show.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_detail_application_work, container, false);

		initViews(view);
		fillData();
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
