/*
 * Shows a list of job items loaded for one job id. onCreate reads the id from the intent, then
 * initViews wires the title bar and starts a JobListLoader on the shared network executor. The
 * loader reports back through loadCallback. That callback shows the loading view while the load
 * runs, and after a successful, non-null result it installs a new JobListAdapter and makes the
 * list visible.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.JobListLoader;
import com.jalvenix.base.adapter.JobListAdapter;
import com.jalvenix.content.JobListContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class AdvanceTaskListviewActivity extends GroupsBaseActivity {
	
    private LoadingView loadingView;
	private ListView taskListView;
	
	private String jobId;
	
	JobListLoader.LoadListener loadCallback = new JobListLoader.LoadListener() {
		
		@Override
		public void onLoadStart() {
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}	
		}
		
		// The loading view is hidden whatever the outcome. On failure or a null list no adapter is
		// set, and the list keeps the visibility the layout gave it.
		@Override
		public void onLoadEnd(boolean success,
				ArrayList<JobListContent.JobItemContent> jobItemContents) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}	
			if (success && jobItemContents != null && taskListView != null) {
				JobListAdapter adapter = new JobListAdapter(AdvanceTaskListviewActivity.this, jobItemContents);
				taskListView.setAdapter (adapter);
				taskListView.setVisibility(View.VISIBLE);
			}
			
		}
	};
	
	private void initViews() {
		loadingView = (LoadingView) findViewById (R.id.wait_loading);
		taskListView = (ListView) findViewById (R.id.advance_task_list);	
		
		TextView titleLabel = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLabel.setText("前置任务");
		
		LinearLayout backButton = (LinearLayout) findViewById (R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		 // The loader uses jobId, so jobId must be read before this runs; a missing intent extra
		 // passes null.
		 JobListLoader loader = new JobListLoader (jobId, loadCallback);
		 loader.executeOnExecutor(NetTask.executor);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_task_list);
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
        initViews();
    }
    

    /**
     * User changes are ignored here, so the list is not reloaded.
     */
    @Override
    public void onCurrentUserChanged(boolean hasSignedUp) {
        
    }
}
