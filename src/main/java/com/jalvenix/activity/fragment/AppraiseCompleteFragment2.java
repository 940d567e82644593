/*
 * Shows, for one user's analysis data, how their tasks split into on-time, delayed and
 * not-completed shares, as three arcs with percentage labels and a summary hint. The data arrives
 * through bind, and initViews reads it while the layout is built, so bind has to run before
 * onCreateView. refreshData turns the counts into percentages and labels, then starts the first
 * arc. Each arc's listener reveals its labels and starts the next arc, so the arcs fill one after
 * another. onResume calls refreshData only when the host activity's pending request names this
 * tab.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ArcView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.text.DecimalFormat;

public class AppraiseCompleteFragment2 extends TabBaseFragment{
	private LinearLayout notJobRoot,completeRoot;
	private ArcView notJobArc,completeArc,delayCompleteArc,notCompleteArc;
	private TextView completeNum,completePercent,completeHint,delayCompleteNum,delayCompletePercent,
					 notCompleteNum,notCompletePercent;
	
	private LayoutInflater inflater  = null;
	private UserProfile userProfile = null;
	private UserAnalysisContent.UserAnalysis userAnalysis = null;

	/**
	 * True until refreshData first draws the arcs, so only that first draw animates. It is also
	 * cleared when the user has no own tasks, so that case never animates.
	 */
	private boolean firstAnimation = true;
	/**
	 * Each share is a 0–100 percentage of the total count, set in refreshData and read by the
	 * listeners as they chain.
	 */
	private float onTimePercent = 0;
	private float delayPercent = 0;
	private float notCompleteRatio = 0;
	/**
	 * When the on-time arc finishes, its labels appear and the delayed arc starts. With animation
	 * on, that start waits 300 ms so the arcs fill in sequence; without it, the next arc is set at
	 * once and all three settle together.
	 */
	private ArcView.ProgressListener onTimeListener = new ArcView.ProgressListener() {	
		@Override
		public void onFinished(boolean autoAnimation) {										
			completeNum.setVisibility(View.VISIBLE);
			completePercent.setVisibility(View.VISIBLE);
			if(autoAnimation){
				completePercent.postDelayed(new Runnable() {			
					@Override
					public void run() {
						 delayCompleteArc.setProgress(delayPercent, true,delayListener);
					}
				}, 300);
			}else{
				delayCompleteArc.setProgress(delayPercent, false,delayListener);
			}
		}
	};
	
	/**
	 * Second link of the chain: it reveals the delayed labels and then starts the not-completed
	 * arc. The delay is posted through completePercent's handler.
	 */
	private ArcView.ProgressListener delayListener = new ArcView.ProgressListener() {
		
		@Override
		public void onFinished(boolean autoAnimation) {
			delayCompleteNum.setVisibility(View.VISIBLE);
			delayCompletePercent.setVisibility(View.VISIBLE);
			if(autoAnimation){
				completePercent.postDelayed(new Runnable() {			
					@Override
					public void run() {
						 notCompleteArc.setProgress(notCompleteRatio, true,notCompleteListener);
					}
				}, 300);
			}else{
				notCompleteArc.setProgress(notCompleteRatio, false,notCompleteListener);
			}
		}
	};
	
	/**
	 * Last link, so nothing follows once the not-completed labels are shown.
	 */
	private ArcView.ProgressListener notCompleteListener = new ArcView.ProgressListener() {
		
		@Override
		public void onFinished(boolean autoAnimation) {
			notCompleteNum.setVisibility(View.VISIBLE);
			notCompletePercent.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Reads userAnalysis, so bind must already have stored a non-null value or the task-count call
	 * throws NullPointerException.
	 */
	private void initViews(View v){
		notJobRoot = (LinearLayout) v.findViewById(R.id.not_job_root);
		completeRoot = (LinearLayout) v.findViewById(R.id.complete_root);
		notJobArc = (ArcView) v.findViewById(R.id.not_job_arc);
		notJobArc.setColor(0xffc5c5c5);
		// Drawn full at once, with no animation and no listener, as the backdrop of the no-task
		// panel.
		notJobArc.setProgress(100,false,null);
		
		completeArc = (ArcView) v.findViewById(R.id.complete_arc);
		completeArc.setColor(0xff34b4e5);
		completeNum = (TextView) v.findViewById(R.id.complete_num);
		// Each label starts invisible and is revealed only when its own arc's listener fires.
		completeNum.setVisibility(View.INVISIBLE);
		completePercent = (TextView) v.findViewById(R.id.complete_percent);
		completePercent.setVisibility(View.INVISIBLE);
		
		delayCompleteArc = (ArcView) v.findViewById(R.id.dealy_complete_arc);
		delayCompleteArc.setColor(0xffffbb34);
		delayCompleteNum = (TextView) v.findViewById(R.id.dealy_complete_num);
		delayCompleteNum.setVisibility(View.INVISIBLE);
		delayCompletePercent = (TextView) v.findViewById(R.id.dealy_complete_percent);
		delayCompletePercent.setVisibility(View.INVISIBLE);
		
		notCompleteArc = (ArcView) v.findViewById(R.id.not_complete_arc);
		notCompleteArc.setColor(0xffff4342);		
		notCompleteNum = (TextView) v.findViewById(R.id.not_complete_num);
		notCompleteNum.setVisibility(View.INVISIBLE);
		notCompletePercent = (TextView) v.findViewById(R.id.not_complete_percent);
		notCompletePercent.setVisibility(View.INVISIBLE);	
		
		completeHint = (TextView) v.findViewById(R.id.complete_hint);
		// Exactly one of the two panels stays visible. A self-task count that parses to 0 hides
		// the completion panel and turns off animation; any other count hides the no-task panel.
		if(GroupsHelper.parseIntOr(userAnalysis.getSelf_task_count(),0)==0){
			completeHint.setText("你最近七天累计需要完成0个任务");	
			firstAnimation = false;
			completeRoot.setVisibility(View.INVISIBLE);
		}else{
			String str = "你最近七天累计需要完成"+userAnalysis.getSelf_task_count()+"个任务,"+
						 "为"+userAnalysis.getAssign_user_count()+"个人分配了"+userAnalysis.getAssign_task_count()+"个任务。";
			completeHint.setText(str);
			notJobRoot.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId,
			TabPagerAdapter parentAdapter) {
		super.attachHost(activity, tabId, parentAdapter);
		userAnalysis = (UserAnalysisContent.UserAnalysis) data;
	}
	
	@Override
	public void refreshData(boolean forceRefresh) {
		if(!forceRefresh){
			int total = GroupsHelper.parseIntOr(userAnalysis.getTotal_count(), 0);
			int onTime = GroupsHelper.parseIntOr(userAnalysis.getOn_time_count(), 0);
			int delay = GroupsHelper.parseIntOr(userAnalysis.getAfter_time_count(), 0);
			int notComplete = GroupsHelper.parseIntOr(userAnalysis.getNot_complete_count(), 0);
			// With no tasks at all, everything is shown as 100% not completed rather than dividing
			// by zero.
			if(total==0){
				onTimePercent = 0;delayPercent = 0;notCompleteRatio = 100;
			}else{
				// Example: total 8, on time 5, delayed 2, not completed 1 gives 62.5, 25 and 12.5.
				onTimePercent = onTime*100.0F/(float)total;
				delayPercent = delay*100.0F/(float)total;
				notCompleteRatio = notComplete*100.0F/(float)total;
			}
			DecimalFormat decimalFormat = new DecimalFormat();
			// "#.#" keeps at most one decimal and drops a trailing zero, so 62.5 shows as "62.5%",
			// 25.0 as "25%" and 33.333 as "33.3%".
			decimalFormat.applyPattern("#.#");
			completePercent.setText(decimalFormat.format(onTimePercent)+"%");
			completeNum.setText("按时完成");
			delayCompletePercent.setText(decimalFormat.format(delayPercent)+"%");
			delayCompleteNum.setText("延迟完成");
			notCompletePercent.setText(decimalFormat.format(notCompleteRatio)+"%");
			notCompleteNum.setText("未完成");
			// Starts the arc chain; clearing the flag afterwards makes every later refresh draw
			// without animation.
			completeArc.setProgress(onTimePercent,firstAnimation,onTimeListener);
			firstAnimation = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		this.inflater = inflater;
	 	View v = inflater.inflate(R.layout.page_appraise_complete, container, false);
	 	initViews(v);
	 	return v;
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
        userProfile = UserSession.getCurrentUser();
        // The pending request is cleared before refreshing, so the load it asked for runs once for
        // this tab.
        if (this.activity.getPendingRequest() == this.tabId)
        {            
            this.activity.clearPendingRequest();
            refreshData(false);           
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }
	
	private int  roundToInt(float value){
		int intValue = (int)value;
		float less = value-(float)intValue;
		if(less>=0.5){
			intValue+=1;
		}
		return intValue;
	}
}
