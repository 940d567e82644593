package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * Picks unfinished tasks of the current user to attach to a work plan. The ids of the ticked
 * tasks go back to PlanDetailActivity under INTENT_WORK_PLAN_TASKS (request 98).
 */
public class ChooseTaskItemsActivity extends GroupsBaseActivity {

	private final ArrayList<JobItemContent> tasks = new ArrayList<JobItemContent>();
	private final ArrayList<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_task_items);

		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("选择任务");
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("确定");
		findViewById(R.id.groups_titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnChosen();
			}
		});

		listView = (ListView) findViewById(R.id.task_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles);
		listView.setAdapter(adapter);
		new LoadTasksTask().executeOnExecutor(NetTask.executor);
	}

	private void returnChosen() {
		ArrayList<String> ids = new ArrayList<String>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < tasks.size(); i++) {
			if (checked.get(i)) {
				ids.add(tasks.get(i).getId());
			}
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("INTENT_WORK_PLAN_TASKS", ids);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}

	private class LoadTasksTask extends AsyncTask<Void, Void, JobListContent> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("加载中...");
		}

		@Override
		protected JobListContent doInBackground(Void... params) {
			return GroupApi.getHomeTasksByUserId(currentUser.getId(), currentUser.getToken(), 100, 1, false, false, false);
		}

		@Override
		protected void onPostExecute(JobListContent result) {
			dismissProgressDialog();
			if (GroupsHelper.checkResponse(result, ChooseTaskItemsActivity.this, false) && result.getData() != null) {
				for (JobItemContent item : result.getData()) {
					tasks.add(item);
					titles.add(item.getContent());
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
