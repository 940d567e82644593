/*
 * Lists an organization tree, either the company group or the special group "crm", through
 * OrganizationTreeAdapter. bind reads two flags from the argument map, onCreateView builds the
 * list and adapter from the chosen group, and refreshData fetches the group again and pushes it
 * into that adapter.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.OrganizationTreeAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.HashMap;

public class OrganizationTreeFragment extends TabBaseFragment
{
	private ListView listView;
	private LayoutInflater inflater = null;
	private HashMap<String, Object> arguments = new HashMap<String, Object>();
	/**
	 * Choose the group and whether the tree starts fully expanded; bind sets them before
	 * onCreateView reads them.
	 */
	private boolean useCrm = false;
	private boolean expandAll = false;

	OrganizationTreeAdapter adapter;

	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId, TabPagerAdapter adapter)
	{
		this.attachHost(activity, tabId, adapter);
		arguments = (HashMap<String, Object>) data;
		// Absent keys keep the default of false; present values must be Boolean or the cast
		// throws.
		if(arguments.containsKey(GlobalDefine.showCrmFlagKey))
			useCrm = (Boolean) arguments.get(GlobalDefine.showCrmFlagKey);

		if(arguments.containsKey(GlobalDefine.showProjectFlagKey))
			expandAll = (Boolean) arguments.get(GlobalDefine.showProjectFlagKey);
	}

	@Override
	public void refreshData(boolean lazyLoad)
	{
		GroupInfo groupInfo;
		if (useCrm)
			groupInfo = GroupDataService.getInstance().getSpecialGroup("crm");
		else
			groupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
		
		// Relies on the adapter created in onCreateView, so this must not run before the view
		// exists.
		adapter.setData(groupInfo, expandAll);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_organization_tree, container, false);
		listView = (ListView) view.findViewById(R.id.organization_list);
		
		// The footer is added before setAdapter so it is part of the list from the start.
		View footView = this.inflater.inflate(R.layout.listarray_organization_tree_footview, null);
		listView.addFooterView(footView);
		
		GroupInfo groupInfo;
		if(useCrm)
			groupInfo = GroupDataService.getInstance().getSpecialGroup("crm");
		else
			groupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
		
		adapter = new OrganizationTreeAdapter(activity, groupInfo, expandAll);
		listView.setAdapter(adapter);
		
		return view;
	}

}
