package com.jalvenix.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.task.CycleNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

/**
 * Repeat rule of a task: how often it recurs (INTENT_JOB_CYCLE_TYPE_KEY) and until when
 * (INTENT_JOB_CYCLE_END_KEY, "YYYY-MM-DD", empty for no end). Both come back with request 75. With a
 * task id (INTENT_JOB_ID_KEY) the rule is saved on the server first; without one, as while a task
 * is being created, it is only handed back.
 */
public class JobSetRepeatActivity extends GroupsBaseActivity {

	private static final String[] CYCLE_TYPES = {"", "every_day", "every_workday", "every_week", "every_month", "every_year"};
	private static final String[] CYCLE_NAMES = {"不重复", "每天", "工作日", "每周", "每月", "每年"};

	/** The shown name of a cycle type; an empty or unknown type reads "不重复". */
	public static String cycleName(String type) {
		for (int i = 1; i < CYCLE_TYPES.length; i++) {
			if (CYCLE_TYPES[i].equals(type)) {
				return CYCLE_NAMES[i];
			}
		}
		return CYCLE_NAMES[0];
	}

	private String jobId;
	private String cycleType;
	private String cycleEnd;
	private TextView endText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_set_repeat);
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		cycleType = getIntent().getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY");
		cycleEnd = getIntent().getStringExtra("INTENT_JOB_CYCLE_END_KEY");
		if (cycleType == null) {
			cycleType = "";
		}
		if (cycleEnd == null) {
			cycleEnd = "";
		}

		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("重复");
		LinearLayout rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("确定");
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		ListView listView = (ListView) findViewById(R.id.repeat_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, CYCLE_NAMES));
		for (int i = 0; i < CYCLE_TYPES.length; i++) {
			if (CYCLE_TYPES[i].equals(cycleType)) {
				listView.setItemChecked(i, true);
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cycleType = CYCLE_TYPES[position];
			}
		});

		endText = (TextView) findViewById(R.id.repeat_end_text);
		showEnd();
		findViewById(R.id.repeat_end_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickEnd();
			}
		});
	}

	private void showEnd() {
		endText.setText(cycleEnd.equals("") ? "永不结束" : cycleEnd);
	}

	private void pickEnd() {
		DateTime day = cycleEnd.equals("") ? DateTime.today(TimeZone.getDefault()) : new DateTime(cycleEnd);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				cycleEnd = DateTime.forDateOnly(year, month + 1, dayOfMonth).format("YYYY-MM-DD");
				showEnd();
			}
		}, day.getYear(), day.getMonth() - 1, day.getDay());
		dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "永不结束", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface d, int which) {
				cycleEnd = "";
				showEnd();
			}
		});
		dialog.show();
	}

	private void save() {
		if (jobId == null || jobId.equals("")) {
			finishWithResult();
			return;
		}
		CycleNetTask task = new CycleNetTask(jobId, cycleType, cycleEnd);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				showProgressDialog("保存中...");
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(result, JobSetRepeatActivity.this, false)) {
					finishWithResult();
				}
			}
		});
		task.executeTask();
	}

	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("INTENT_JOB_CYCLE_TYPE_KEY", cycleType);
		data.putExtra("INTENT_JOB_CYCLE_END_KEY", cycleType.equals("") ? "" : cycleEnd);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}
}
