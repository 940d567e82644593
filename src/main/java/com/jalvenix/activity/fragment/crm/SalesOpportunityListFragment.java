/*
 * Lists sales opportunities for one phase, named by the String given to bind, with a filter view,
 * a running total and paged loading of 20 items through PagedListTask. initViews maps the phase
 * name to a filter state and a default sort label, wires pull-to-refresh and the load-more footer,
 * and starts the first refresh. A filter change replaces the SearchCondition and refreshes the
 * list. Results from other screens arrive through onActivityResult, which passes them to the
 * filter view, reloads the list or patches a listed item in place. The stale flag asks for a
 * reload the next time the tab is shown.
 */
package com.jalvenix.activity.fragment.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.adapter.SalesOpportunityAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SalesOpportunityAllListContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SearchCondition;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.SalesOpportunityFilterView;
import com.jalvenix.task.PagedListTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class SalesOpportunityListFragment extends TabBaseFragment
{
	private LayoutInflater inflater = null;
	private PullToRefreshListView listView;
	private SalesOpportunityAdapter adapter;
	private LoadMoreFooter loadMoreHelper;
	private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> opportunities = null;
	private PagedListTask loadTask = null;
	private String phaseName = "";
	private SalesOpportunityFilterView filterView;
	/**
	 * Phase code sent with every request. It is 1, 2 or 3 from the phase name, and stays 0 when
	 * the name matches none of the three.
	 */
	private int filterState;
	private SearchCondition filter = new SearchCondition();
	private TextView sumText;
	/**
	 * Set from outside through setStale and cleared on each successful load. refreshData reloads
	 * the list while it is true.
	 */
	private boolean stale = false;
	
	private void initViews(View v) 
	{
		filterView = (SalesOpportunityFilterView)v.findViewById(R.id.sales_opportunity_filtrate_root);
		filterView.setActivityAndListener(activity, new SalesOpportunityFilterView.OnFilterChangeListener()
		{
			@Override
			public void onFilterChanged(SearchCondition filter) 
			{
				SalesOpportunityListFragment.this.filter = filter;
				listView.refresh();
			}
		});
		// Each of the three known phase names picks a filter view layout, the matching filterState
		// and a default sort label. Any other name keeps the defaults.
		if (phaseName.equals("进行中"))
		{
			filterView.setupView(1);
			filterState = 1;
			filter.setSortLabel("预计成交时间从前到后");
		}
		else if (phaseName.equals("已完成"))
		{
			filterView.setupView(2);
			filterState = 2;
			filter.setSortLabel("成交时间从前到后");
		}
		else if (phaseName.equals("已流失"))
		{
			filterView.setupView(3);
			filterState = 3;
			filter.setSortLabel("最新创建的销售机会");
		}
		
		listView = (PullToRefreshListView)v.findViewById(R.id.sales_opportunity_list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();			
			}
		});
		listView.setEnableRefresh(true);
		adapter = new SalesOpportunityAdapter(activity);
		listView.setAdapter(adapter);
		loadMoreHelper = new LoadMoreFooter(activity, listView,new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// pages hold 20 items each
				loadPage(opportunities.size()/20+1);
			}
		});
		// Starts the first load right away, through the refresh listener that calls refresh().
		listView.refresh();
		sumText  = (TextView)v.findViewById(R.id.sales_opportunity_sum_text);
	}
	
	private void loadPage(final int page)
	{
		// Page 1 cancels any task in flight and starts over. Other pages are skipped while a task
		// runs, so only one request is ever pending.
		if (page == 1)
		{
			if (loadTask != null)
			{
				loadTask.cancelTask();
				loadTask = null;
			}
		}
		if (loadTask == null)
		{
			loadTask = new PagedListTask(filter, page, filterState);
			loadTask.setListener(new TaskListener()
			{
				@Override
				public void onStart()
				{
					if (page > 1)
					{
						loadMoreHelper.showLoading();
					}
				}
				
				@Override
				public void onResult(BaseContent result)
				{
					loadTask = null;
					if (page == 1)
					{
						listView.finishRefresh();	
					}
					if (GroupsHelper.checkResponse(result, activity, false))
					{	
						if (opportunities == null)
						{
							opportunities = new ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent>();
						}
						// Any successful load counts as fresh data, even a later page.
						stale = false;
						SalesOpportunityAllListContent response = (SalesOpportunityAllListContent)result;
						if (page == 1)
						{
							opportunities.clear();
						}
						// If the data block or its list is missing, the footer stays as it was.
						// Otherwise exactly 20 items keep the load-more option, and any other
						// count ends paging; 13 items, for example, set the footer idle.
						if (response.getData()!=null && response.getData().getList()!=null)
						{
							opportunities.addAll(response.getData().getList());
							if (response.getData().getList().size() == 20)
							{
								loadMoreHelper.showLoadMore();
							}
							else
							{
								loadMoreHelper.showIdle();
							}
						}
						adapter.setItems(opportunities);
						// The total shown comes from the server's count, not from the size of the
						// loaded list.
						if (response.getData()!=null)
						{
							showCount(response.getData().getCount());
						}
					}
					else
					{
						// On failure, a later page gets its load-more button back for a retry,
						// while a failed first page hides the footer.
						if (page>1)
						{
							loadMoreHelper.showLoadMore();
						}
						else
						{
							loadMoreHelper.showIdle();
						}
					}
				}
			});
			loadTask.executeTask();
		}
	}
	
	public void setStale(boolean stale)
	{
		this.stale = stale;
	}
	
	public void refresh() 
	{
		loadPage(1);
	}
	
	
	public void showCount(String count) 
	{
		sumText.setText("共有" + count + "个销售机会");
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int index, TabPagerAdapter pagerAdapter)
	{
		super.attachHost(activity, index, pagerAdapter);
		phaseName = (String)data;
	}
	
	@Override
	public void refreshData(boolean activated)
	{
		// The list reloads when nothing is loaded yet, or when the data is stale, but in both
		// cases only if no task is pending. Otherwise the held items are applied again; they may
		// be null while the first load is still running.
		if (opportunities == null && loadTask == null)
		{
			listView.refresh();
		}
		else if (loadTask == null && stale)
		{
			listView.refresh();
		}
		else
		{
			adapter.setItems(opportunities);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 68, 67, 65 and 36 are passed on to the filter view. Code 71 reloads the
		// list, and code 72 patches a single listed item.
		if (requestCode == 68
				&& resultCode == Activity.RESULT_OK) 
		{
			String clientName = data
					.getStringExtra("INTENT_SOURCE_NAME_KEY");
			filterView.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 69
				&& resultCode == Activity.RESULT_OK) 
		{
			SaleStepContent.SaleStep data2 = (SaleStepContent.SaleStep) data
					.getSerializableExtra("INTENT_PHASE_NAME_KEY");
		} 
		else if (requestCode == 71)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				refresh();
			}
		}
		else if (requestCode == 72)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				SalesOpportunityDetailContent.SalesOpportunityContent item = (SalesOpportunityDetailContent.SalesOpportunityContent) data
						.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
				if (opportunities!=null)
				{
					// The edited opportunity is matched by id. Only its customer, estimated sum,
					// name and phase fields are copied onto the listed object, so the list keeps
					// its order and needs no reload.
					for (SalesOpportunityDetailContent.SalesOpportunityContent content : opportunities)
					{
						if (content.getId().equals(item.getId()))
						{
							content.setCustomer_id(item.getCustomer_id());
							content.setEstimated_deal_sum(item.getEstimated_deal_sum());
							content.setName(item.getName());
							content.setSale_phase_key(item.getSale_phase_key());
							content.setSale_phase_value(item.getSale_phase_value());
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if (requestCode == 36 && resultCode == 54)
		{
			filterView.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 67 && resultCode == Activity.RESULT_OK)
		{
			filterView.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 65 && resultCode == Activity.RESULT_OK)
		{
			filterView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.inflater = inflater;
		// Inflates against the container without attaching to it, so the layout's own layout
		// params still apply.
		View v = inflater.inflate(R.layout.fragment_crm_sales_opportunity_list, container, false);
		initViews(v);
		return v;
	}
}
