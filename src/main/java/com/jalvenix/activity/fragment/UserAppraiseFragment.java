/*
 * Shows one group member's completed-task and tomato counts, today and in total, fetched once
 * through AnalyseDetailTask2 with the fixed arguments "score", "week" and 1. bindData stores the
 * host activity, tab index and GroupUser, and onCreateView finds the four text views, the chart
 * container and the loading view. onResume then calls setRefreshing(false) when the host's pending
 * request matches this tab. That starts a load only if nothing is cached and no task is running.
 * The task's callback switches between the loading view and the chart and caches the result for
 * refreshTexts. bindData must run before onResume and setRefreshing, since both dereference the
 * stored activity and GroupUser.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.UserCompanyAppraiseActivity;
import com.jalvenix.base.AnalyseDetailTask2;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.AnalyseDetailContent.AnalyseDetailContentWrapper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

public class UserAppraiseFragment extends DataFragment {
	private UserCompanyAppraiseActivity activity = null;
	private LayoutInflater inflater = null;
	/**
	 * Page index passed to bindData; onResume compares it with the host's pending request to
	 * decide whether this page should load.
	 */
	private int tabIndex = 0;
	private UserProfile userProfile = null;
	private GroupUser groupUser = null;
	/**
	 * Cached detail; once it is non-null, setRefreshing never starts another request and only
	 * redraws from it.
	 */
	private AnalyseDetailContentWrapper analyseDetail = null;

	private TextView totalTaskText;
	private TextView todayTaskText;
	private TextView totalTomatoText;
	private TextView todayTomatoText;

	private LoadingView loadingView;
	private LinearLayout chartRoot;

	private void initViews(View view) {
		totalTaskText = (TextView) view
				.findViewById(R.id.appraise_total_complete_task_num);
		todayTaskText = (TextView) view
				.findViewById(R.id.appraise_today_complete_task_num);
		totalTomatoText = (TextView) view
				.findViewById(R.id.appraise_total_tomato_num);
		todayTomatoText = (TextView) view
				.findViewById(R.id.appraise_today_tomato_num);
		chartRoot = (LinearLayout) view.findViewById(R.id.chart_root);
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);

	}

	@Override
	public void bindData(Activity activity, Object data, int pageIndex) {
		// The cast throws ClassCastException if the host is any other activity type.
		this.activity = (UserCompanyAppraiseActivity) activity;
		this.tabIndex = pageIndex;
		this.groupUser = (GroupUser) data;
	}

	/**
	 * Non-null only while a request is in flight, so repeated setRefreshing(false) calls cannot
	 * start a second task.
	 */
	private AnalyseDetailTask2 loadTask = null;

	@Override
	public void setRefreshing(boolean isRefresh) {
		if (!isRefresh) {
			if (analyseDetail == null && loadTask == null) {
				loadTask = new AnalyseDetailTask2(activity,
						groupUser.getGroup_id(), "score", "week",
						groupUser.getUser_id(), 1, new AnalyseDetailTask2.AnalyseCallback() {

							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(
									AnalyseDetailContentWrapper content) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								// Cleared even when content is null, so the next
								// setRefreshing(false) retries the request.
								loadTask = null;
								if (content != null) {
									analyseDetail = content;
									refreshTexts();
								}
							}
						});
				loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
			} else {
				// Reached when data is cached or a task is already running; in the latter case
				// analyseDetail is still null and refreshTexts changes nothing.
				refreshTexts();
			}
		} else {
			refreshTexts();
		}
	}

	public void refreshTexts() {
		// With no cached detail the views are left untouched, so the loading view keeps whatever
		// visibility it had.
		if (analyseDetail != null) {
			totalTaskText.setText(analyseDetail.getTotal_complete_count());
			todayTaskText.setText(analyseDetail.getToday_count());
			// Tomato counts come from the loaded detail, which describes the viewed member.
			totalTomatoText.setText(analyseDetail.getTomato_total());
			todayTomatoText.setText(analyseDetail.getTomato_today());
			chartRoot.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_user_company_total,
				container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		userProfile = SessionManager.getCurrentUser();
		// Clearing the request first means a later resume of the same page does not trigger the
		// check again.
		if (activity.getPendingRequest() == tabIndex) {
			activity.clearPendingRequest();
			setRefreshing(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
