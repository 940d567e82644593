/*
 * Shows the tree of one work plan, whose id arrives in the launching Intent, in a list backed by
 * PlanTreeAdapter. initViews first binds the adapter to an empty WorkPlanContent, then starts
 * PlanTreeLoadTask, which fetches the plan detail off the main thread and puts it into the adapter
 * if the response passes checkResponse. Results from screens opened with request code 76 either
 * replace the displayed plan or, after a delete, close this screen and pass the delete flag up.
 * Result 79 from any request triggers a fresh load.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PlanTreeAdapter;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanDataContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class PlanTreeActivity extends GroupsBaseActivity{
	private TextView titleText;
	private LinearLayout leftButton;
	private LoadingView loadingView;

	private ListView treeList;
	private PlanTreeAdapter treeAdapter;
	
	private String planId;
	
	private void initViews()
	{
		loadingView = (LoadingView) findViewById(R.id.loading_view);
		loadingView.setVisibility(View.VISIBLE);
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("工作计划树");
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		treeList = (ListView) findViewById(R.id.tree_list);
		// A placeholder plan lets the list be shown before the network result arrives.
		WorkPlanContent planTemp = new WorkPlanContent();
		treeAdapter = new PlanTreeAdapter(topActivity, planTemp);
		treeList.setAdapter(treeAdapter);
		
		new PlanTreeLoadTask(planId).execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 9 carries an updated plan, which is shown directly without fetching again.
		if (requestCode == 76
				&& resultCode == 9) {
			WorkPlanContent newPlanData = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
			treeAdapter.setContent(newPlanData);
			treeAdapter.notifyDataSetChanged();
		} 
		else if (requestCode == 76
                && resultCode == 77) {
		    // Only a result that carries the delete flag is passed up, and result 77 without it
		    // leaves this screen open. The parent receives result code 76 rather than RESULT_OK.
		    if(data != null 
		            && data.getBooleanExtra("INTENT_WORK_PLAN_DELETE", false))
		    {
		       Intent intent = new Intent();
                intent.putExtra("INTENT_WORK_PLAN_DELETE", true);
                setResult(76, intent);
		        
		        finish();
		    }
		}
		else if (resultCode == 79)
		{
			//获取树结构
			new PlanTreeLoadTask(planId).execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_tree);
		
		planId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
		
		initViews();
	}
	
	@Override
	public void onCurrentUserChanged(boolean flag) {
		
	}
	
	private class PlanTreeLoadTask extends AsyncTask
	{
		private String planId;
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these two methods in
		 * that order, so the field needs no extra synchronisation.
		 */
		private WorkPlanDataContent planData;

		public PlanTreeLoadTask(String planId)
		{
			this.planId = planId;
		}
		
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			planData = GroupApi.getWorkPlanDetail(planId, "1");
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.GONE);
			// If checkResponse reports failure, the adapter keeps what it already showed, which is
			// either the empty placeholder or the last tree loaded.
			if(GroupsHelper.checkResponse(planData, topActivity, false))
			{
				treeAdapter.setContent(planData.getData());
				treeAdapter.notifyDataSetChanged();
			}
			else
			{
			    GroupsHelper.showToast("获取信息失败", 10);
			}

		}
	}

}
