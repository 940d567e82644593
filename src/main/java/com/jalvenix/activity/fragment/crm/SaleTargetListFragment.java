/*
 * Shows a paged list of sale targets filtered by the key passed to bind, loading pages of 20
 * through an IntFieldTask. Pull-to-refresh and refresh() both request page 1, which replaces the
 * list, while the load-more footer requests the next page and appends to it. At most one task runs
 * at a time: loadTask is cleared when a result arrives, and only a page-1 request may cancel a
 * running one. bind must run before onCreateView, because the view is inflated through the
 * activity stored there.
 */
package com.jalvenix.activity.fragment.crm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.adapter.SaleTargetListAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetListContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.PullToRefreshUITableView;
import com.jalvenix.task.IntFieldTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SaleTargetListFragment extends TabBaseFragment
{
	private String filterKey = "";
	private GroupsBaseActivity activity;
	private SaleTargetListAdapter adapter = null;
	private PullToRefreshUITableView tableView;
	private LoadMoreFooter loadMoreHelper;
	private IntFieldTask loadTask = null;
	private ArrayList<SaleTargetContent> targets = null;
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int index, TabPagerAdapter pagerAdapter)
	{
		super.attachHost(activity, index, pagerAdapter);
		this.activity = activity;
		filterKey = (String)data;
	}

	@Override
	public void refreshData(boolean activated)
	{
		// If no result has arrived yet and the tab is not active, a pull-to-refresh is started.
		// Otherwise the cached targets are applied to the adapter again, with no request.
		if (!activated && targets == null)
		{
			tableView.startRefresh();
		} 
		else
		{
			adapter.setSaleTargets(targets);
			tableView.clearCache();
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = activity.getLayoutInflater().inflate(R.layout.fragment_crm_sale_target_list, null);
		tableView = (PullToRefreshUITableView) v.findViewById(R.id.target_list);
		loadMoreHelper = new LoadMoreFooter(activity, tableView,new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// pages hold 20 items each
				loadPage(adapter.getTargetCount() / 20 + 1);
			}
		});
		
		adapter = new SaleTargetListAdapter(activity);
		tableView.setAdapter(adapter);
		tableView.setSectionClass(SectionedAdapter.Section.class);
		tableView.setOnRefreshListener(new PullToRefreshUITableView.TableRefreshListener()
		{
			
			@Override
			public void onRefresh()
			{
				loadPage(1);
			}
		});
		tableView.setEmptyHintEnabled(true);
		return v;
	}
	
	public void refresh()
	{
		loadPage(1);
	}
	
	public void loadPage(final int page)
	{
		// A first-page request overrides any load in flight. A later-page request is dropped while
		// a task is still running, so repeated footer taps cannot start parallel loads.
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
			loadTask = new IntFieldTask(filterKey, page);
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
					if (page==1)
					{
						tableView.setRefreshDone();
					}
					// A failed response leaves targets as they were, including null when nothing
					// has loaded yet.
					if (GroupsHelper.checkResponse(result, activity, false))
					{
						if (targets == null)
						{
							targets = new ArrayList<SaleTargetContent>();
						}
						if (page==1)
						{
							targets.clear();
						}
						SaleTargetListContent targetListContent = (SaleTargetListContent)result;
						// A short page of fewer than 20 items marks the end, so the footer goes
						// idle. A full page keeps the load-more option; with 40 targets loaded,
						// the next tap requests page 40/20+1 = 3.
						if (targetListContent.getData().size() < 20)
						{
							loadMoreHelper.showIdle();
						}
						else
						{
							loadMoreHelper.showLoadMore();
						}
						targets.addAll(targetListContent.getData());
						adapter.setSaleTargets(targets);
						tableView.clearCache();
					}
					else
					{
						// A failed later-page load restores the load-more footer so the user can
						// retry.
						if (page>1)
						{
							loadMoreHelper.showLoadMore();
						}
					}
				}
			});
			loadTask.executeTask();
		}
	}

}
