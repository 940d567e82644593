/*
 * Shows two completed-task counts, total and today, taken from the analysis object passed to bind.
 * bind stores the host and that object. onResume reads the current user from the session. When the
 * host's pending request equals this tab, onResume clears it and calls refreshData, which writes
 * both counts into the views found in onCreateView.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class AppraiseTotalFragment extends TabBaseFragment {
	private LayoutInflater inflater = null;

	private UserProfile userProfile = null;

	// ui
	private TextView totalCompleteText;
	private TextView todayCompleteText;
	private UserAnalysisContent.UserAnalysis userAnalysis=null;


	private void bindViews(View parentView) {

		totalCompleteText = (TextView) parentView.findViewById(R.id.appraise_total_complete_task_num);
		todayCompleteText = (TextView) parentView.findViewById(R.id.appraise_today_complete_task_num);
		
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object data, int requestId, TabPagerAdapter manager) {
		super.attachHost(activity, requestId, manager);
		userAnalysis = (UserAnalysisContent.UserAnalysis) data;


	}
	@Override
	public void refreshData(boolean refreshFromServer) {
		
		// userProfile is set only in onResume, so a refresh before the first resume leaves both
		// counts unset.
		if(userProfile!=null){
			totalCompleteText.setText(userAnalysis.getTotal_complete_count());
			todayCompleteText.setText(userAnalysis.getToday_count());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.page_appraise_total, container, false);
		bindViews(rootView);

		return rootView;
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


		// Clearing the request before refreshing means a later resume skips the refresh unless the
		// host marks this tab again.
		if(activity.getPendingRequest() == tabId)
		{
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
