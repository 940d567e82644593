/*
 * Shows an application's procurement breakdown as display-only fields. bindData(Activity, Object,
 * int) stores the host activity and the data wrapper, and it must run before onCreateView, which
 * reads both. onCreateView inflates the page and bindTotalView finds the total field and the row
 * container. The private bindData then writes the total and inflates one row per item, and
 * showContent is called on the activity once all rows are filled.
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

public class ApplicationProcurementFragment extends DataFragment{

	private ApplicationDetailActivity activity = null;
	private int position = 0;
	private LayoutInflater inflater = null;
	private ApplicationContent.ApplicationWrapper wrapper = null;
	private ApplicationSettingItemView totalView;
	private LinearLayout itemContainer;
	
	/**
	 * Inflates one row with three fields: the subtype, the sum to two decimals and the usage. Each
	 * field gets a no-op listener and is disabled, so it only displays data, and the row's delete
	 * control is hidden.
	 */
	private void addProcurementItem(ApplicationContent.ItemsData data){
		View itemView = inflater.inflate(R.layout.listarray_application_procurement, null);
		// The row is attached before its fields are filled, so itemContainer must already be set
		// by bindTotalView.
		itemContainer.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ApplicationSettingItemView setting_1 = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_1);
		setting_1.bind(0, "待购项目", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		// The first two fields are each given half the screen width.
		setHalfWidth(setting_1);
		setting_1.disable();
		
		ApplicationSettingItemView setting_2 = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_2);
		setting_2.setNumberDecima(2);
		setting_2.bind(0, "预计金额", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setHalfWidth(setting_2);
		setting_2.disable();
		
		ApplicationSettingItemView setting_3 =(ApplicationSettingItemView) itemView.findViewById(R.id.setting_3);
		setting_3.bind(0, "用途", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setting_3.disable();
		
		LinearLayout setting_3_delete = (LinearLayout)itemView.findViewById(R.id.setting_3_delete);
		setting_3_delete.setVisibility(View.GONE);
		
		
		setting_1.setTextContent(data.getSubtype());
		// A missing or unparsable sum falls back to 0 and is shown as the literal "0.00". Any
		// other value, for example 1234.5, goes through formatNumber with 2 decimals.
		Double amount = GroupsHelper.parseDoubleOr(data.getSum(), 0d);
		if(amount == 0d)
		{
			setting_2.setTextContent("0.00");
		}
		else
		{
			setting_2.setTextContent(GroupsHelper.formatNumber(amount + "", 2));
		}
		
		setting_3.setTextContent(data.getUsage());
		
	}
	
	/**
	 * Both views found here are used by the private bindData, so this has to run before it.
	 */
	private void bindTotalView(View view){
		totalView = (ApplicationSettingItemView)view.findViewById(R.id.setting_total);
		totalView.bind(0, "合计金额", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		totalView.disable();
		
		itemContainer = (LinearLayout)view.findViewById(R.id.setting_item_root);
		
	}
	
	private void setHalfWidth(View view){
		
		// The cast requires the view's parent to be a LinearLayout. The width comes from
		// getScreenWidth(activity, 0), so activity must already be set; a 1080 px screen gives 540
		// px.
		android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
		int windowWidth = GroupsHelper.getScreenWidth(activity, 0);
		params.width = windowWidth / 2;
		view.setLayoutParams(params);
	}
	
	private void bindData(){
		// The total follows the same zero rule as each row's sum. A null item list adds no rows.
		Double amount = GroupsHelper.parseDoubleOr(wrapper.getAmount(), 0d);
		if(amount == 0d)
		{
			totalView.setTextContent("0.00");
		}
		else
		{
			totalView.setTextContent(GroupsHelper.formatNumber(amount + "", 2));
		}
		
		if(wrapper.getItems() != null){
			for(ApplicationContent.ItemsData data : wrapper.getItems()){
				addProcurementItem(data);
			}
		}
	}
	
	@Override
	public void bindData(Activity mActivity, Object data, int pos) {
		this.activity = (ApplicationDetailActivity)mActivity;
		this.wrapper = (ApplicationContent.ApplicationWrapper)data;
		this.position = pos;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {

		inflater = mInflater;
		View view = inflater.inflate(R.layout.page_detail_application_procurement, container, false);

		bindTotalView(view);
		
		bindData();
		
		// Called only after the total and every row are filled.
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


	@Override
	public void setRefreshing(boolean follow) {
		
	}
}
