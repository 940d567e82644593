/*
 * Shows the structure of the "crm" special group through OrganizationTreeAdapter in a ListView
 * with a fixed footer. onCreateView builds the adapter from the group as it stands then.
 * refreshData, triggered from onResume when the host's pending request or depth matches this tab,
 * hands the adapter the freshly fetched group and redraws the list.
 */
package com.jalvenix.activity.fragment.crm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.OrganizationTreeAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class OrganizationStructureFragment extends TabBaseFragment {

	private LayoutInflater inflater = null;

	/**
	 * Created in onCreateView, so refreshData before the view exists would find it null.
	 */
	OrganizationTreeAdapter adapter;
	
	@Override
	public void bind(GroupsBaseActivity activity, Object param, int tabId,
			TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, tabId, pagerAdapter);
	}

	@Override
	public void refreshData(boolean force) {
		adapter.setData(GroupDataService.getInstance().getSpecialGroup("crm"), false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		this.inflater = inflater;
		
		view = inflater.inflate(R.layout.page_crm_group_tree, container, false);
		ListView listView = (ListView) view.findViewById(R.id.organization_list);
		// The footer is added before setAdapter, which older Android releases require for ListView
		// footers.
		listView.addFooterView(this.inflater.inflate(R.layout.listarray_organization_tree_footview, null));
		GroupInfo info = GroupDataService.getInstance().getSpecialGroup("crm");
		adapter = new OrganizationTreeAdapter(activity, info, false);
		listView.setAdapter(adapter);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Same tab check as the member tab: the pending request is cleared so the refresh runs
		// once per request.
		if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

}
