/*
 * Draws a line chart of one group user's appraisal percentages by day, week or month. bind stores
 * the user. onCreateView wires the views and the period picker, and on the first creation builds
 * the renderer and chart; later creations re-attach the kept chart. refreshData selects the day
 * view when no period is active. switchTimeType then fills the single series from a per-period
 * cache, or starts an AnalyseDetailTask that loads the values, caches them and refills the chart.
 * onDestroyView detaches the chart and clears the period, so the next refresh selects a period
 * again.
 */
package com.jalvenix.activity.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.GroupOneUserAppraiseActivity;
import com.jalvenix.base.AnalyseDetailTask;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.RepeatTypeDialog;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UserAppraisePercentFragment extends TabBaseFragment {

	private LayoutInflater inflater = null;
	private GraphicalView chartView;
	/**
	 * The dataset, renderer and chart view outlive a destroyed view, so the chart is built once
	 * per fragment instance.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	/**
	 * Null means the chart has never been built; onCreateView uses this to choose between setup
	 * and re-attaching.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	private XYSeries series;
	private UserProfile profile;
	private GroupInfoContent.GroupUser groupUser = null;
	private LoadingView loadingView;
	private RelativeLayout chartContainer;
	/**
	 * Empty means no period is active. switchTimeType ignores a request for the current value, and
	 * onDestroyView resets it.
	 */
	private String timeType = "";

	/**
	 * Holds at most one in-flight load; switchTimeType cancels it before choosing another period.
	 */
	private AnalyseDetailTask loadTask = null;
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	
	
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	boolean skipRemove = false;
	private ArrayList<PointF> points = new ArrayList<PointF>();
	
	/**
	 * Cached per-period values as strings; null means not yet loaded, which makes switchTimeType
	 * start a fetch.
	 */
	private ArrayList<String> dayItems;
	private ArrayList<String> weekItems;
	private ArrayList<String> monthItems;
	
	Handler handler = new Handler();
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			if(targetPoint != null || points.size() != 0){
				if(targetPoint == null){
					advancePoint();
				} else {
					currentPoint.x += step.x;
					currentPoint.y += step.y;
					if(!skipRemove)
						series.remove(series.getItemCount()-1);
					else
						skipRemove = false;
					if(currentPoint.x < targetPoint.x){
						addPoint(currentPoint.x, currentPoint.y);
					} else {
						advancePoint();
					}
				}
				
				handler.postDelayed(animator, 30);


			}
		}
	};
	
	private void advancePoint(){
		currentPoint = points.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		points.remove(0);
		skipRemove = true;
		
		if(points.size() != 0){
			targetPoint = points.get(0);
			float stepCount = Math.abs(targetPoint.y - currentPoint.y) / (float)100;
			if(stepCount < 0.5f)
				stepCount = 0.5f;
			step.x = (targetPoint.x - currentPoint.x) / stepCount;
			step.y = (targetPoint.y - currentPoint.y) / stepCount;
			
			step.x *= 0.033f;
			step.y *= 0.033f;
		} else {
			targetPoint = null;
		}
	}
	
	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.f();
	}
	
	private void addSeries(){
		// The title counts existing series, so the first one is "Series 1". The new series becomes
		// the one fillSeries writes to.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;

		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		// The renderer is added right after its series, so both sit at the same index.
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(false);
		seriesRenderer.setPointStrokeWidth(3);
		seriesRenderer.setColor(0xFF35B5E6);
		
		seriesRenderer.setLineWidth(3);

		chartView.f();
	}

	private void initViews(View view) {

		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);

		perfectBg =  (RelativeLayout) view.findViewById(R.id.perfect_bg);
		goodBg =  (RelativeLayout) view.findViewById(R.id.good_bg);
		// Sets perfectBg to 100 percent of the 140 dp base height used by setLayoutHeightPercent.
		setLayoutHeightPercent(perfectBg, 100);

		chartContainer = (RelativeLayout) view.findViewById(R.id.chart_root);
		
		selectTimeText =  (TextView) view.findViewById(R.id.select_time_text);
		
		
		selectTimeRoot =  (RelativeLayout) view.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RepeatTypeDialog.create(activity, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog item 0 selects DAY, 1 selects TYPE_WEEK and 2 selects TYPE_MONTH;
						// any other index changes nothing.
						if(which == 0){
							switchTimeType("DAY");
						} else if(which == 1){
							switchTimeType("TYPE_WEEK");
						} else if(which == 2){
							switchTimeType("TYPE_MONTH");
						}
					}
				}).show();
				
			}
		});
	}

	private void setupChart() {
		renderer.setAxisTitleTextSize(GroupsHelper.dpToPx(12));
		renderer.setChartTitleTextSize(GroupsHelper.dpToPx(14));
		renderer.setLabelsTextSize(GroupsHelper.dpToPx(10));
		renderer.setLegendTextSize(GroupsHelper.dpToPx(14));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		
		renderer.setMargins(new int[] { GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(10) });

		renderer.setZoomButtonsVisible(false);

		renderer.setPointSize(8f);

		// fillSeries puts list element i at x = -i, so the range -6.9 to 0.1 shows elements 0
		// through 6. The pan limits then allow horizontal scrolling back to x = -30, while
		// vertical panning stays off.
		float xMax = 0.1f;
		renderer.setXAxisMax((double) xMax);
		float xMin = -6.9f;
		renderer.setXAxisMin((double) xMin);
		double yMax = 1.0;
		renderer.setYAxisMax(yMax);
		renderer.setYAxisMin(0.001);

		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { -30.0, 0.1, 0.01, yMax });
		
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(0x00000000);
		renderer.setMarginsColor(0x00000000);

		renderer.setGridColor(0xFFD4D1CA);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setFitLegend(false);

		renderer.setInScroll(true);
		
		chartView = ChartFactory.p(activity, dataset, renderer,
				"DAY");
		chartView.setBackgroundColor(0x00000000);

		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);

		chartContainer.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// While a finger is down on the chart, the view pager is told not to intercept, so a
		// horizontal drag pans the chart instead of switching tabs. Up or cancel releases this.
		// Returning false leaves the event to the chart, and the casts require the host to be a
		// GroupOneUserAppraiseActivity.
		chartView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((GroupOneUserAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(true);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					((GroupOneUserAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent(false);
				}
				
				return false;
			}
		});
		
		// Must follow chart creation, because addSeries uses chartView.
		addSeries();
	}

	private void fillSeries( ArrayList<String> dataList){
		// A null list leaves the series empty. Unparsable entries become 0. Adding from the
		// highest index down gives rising x values: three items land at x = -2, -1, 0.
		series.clear();
		if (dataList != null) {
			for (int i = dataList.size() - 1; i >= 0; i--) {
				float value = GroupsHelper.parseFloatOr(dataList.get(i), 0f);
				series.add(-i, value);
			}
		}
		updateYAxisMax(dataList);
		chartView.f();

	}
	
	private void switchTimeType(String type){
		if(!type.equals(timeType)){
			timeType = type;
			// Switching to the same period does nothing at all, so a cached chart is not refilled
			// and no load is repeated.
			chartView.setDayChartType(type);
			
			// Cancelling the previous load and showing the chart again means the loading state of
			// the old period does not carry over.
			if(loadTask != null){
				loadTask.cancel(true);
				loadTask = null;
				loadingView.setVisibility(View.INVISIBLE);
				chartContainer.setVisibility(View.VISIBLE);
			}
			
			if(timeType.equals("DAY")){
				selectTimeText.setText("按天");
				// The cache is drawn first, which gives an empty chart while it is null, and a
				// load follows only when nothing is cached. A null wrapper leaves the cache null,
				// so the next switch to this period tries again.
				fillSeries(dayItems);
				if(dayItems == null){
					loadTask = new AnalyseDetailTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "percent","day", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
							chartContainer.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper) {
							loadingView.setVisibility(View.INVISIBLE);
							chartContainer.setVisibility(View.VISIBLE);
							loadTask = null;
							if(wrapper != null){
								dayItems = wrapper.getItems();
								fillSeries(dayItems);
							}
						}
					});
					loadTask.executeOnExecutor(NetTask.executor);
				}
			} else if(timeType.equals("TYPE_WEEK")){
				selectTimeText.setText("按周");
				fillSeries(weekItems);
				if(weekItems == null){
					loadTask = new AnalyseDetailTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "percent","week", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
							chartContainer.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper) {
							loadingView.setVisibility(View.INVISIBLE);
							chartContainer.setVisibility(View.VISIBLE);
							loadTask = null;
							if(wrapper != null){
								weekItems = wrapper.getItems();
								fillSeries(weekItems);
							}
						}
					});
					loadTask.executeOnExecutor(NetTask.executor);
				}
			} else if(timeType.equals("TYPE_MONTH")){
				selectTimeText.setText("按月");
				fillSeries(monthItems);
				if(monthItems == null){
					loadTask = new AnalyseDetailTask(activity, ((GroupOneUserAppraiseActivity)activity).getGroupId(), "percent","month", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
						@Override
						public void onStart() {
							loadingView.setVisibility(View.VISIBLE);
							chartContainer.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper) {
							loadingView.setVisibility(View.INVISIBLE);
							chartContainer.setVisibility(View.VISIBLE);
							loadTask = null;
							if(wrapper != null){
								monthItems = wrapper.getItems();
								fillSeries(monthItems);
							}
						}
					});
					loadTask.executeOnExecutor(NetTask.executor);
				}
			}	
		}
	}

	private void setLayoutHeightPercent(RelativeLayout layout, int height){
		int totalHeight = GroupsHelper.dpToPx(140);
		// For example, 50 percent of the 140 dp base, converted to pixels, sets half that height;
		// the cast to int truncates.
		int layoutHeight = (int) ((height / (float)100) * (float)totalHeight);
		LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) layout
				.getLayoutParams();
		layoutParams.height = layoutHeight;
		layout.setLayoutParams(layoutParams);
	}
	
	
	/**
	 * Uses the largest parsed value. For 0.37 the rounding gives about 0.4, and the axis max
	 * becomes about 0.401. A null or empty list gives 0, then 0.1, and finally 0.101.
	 */
	private void updateYAxisMax(ArrayList<String> list){
		float yMax = 0;
		if(list != null){
			for(int i = 0; i < list.size(); i++){
				if(GroupsHelper.parseFloatOr(list.get(i), 0f) > yMax)
					yMax = GroupsHelper.parseFloatOr(list.get(i), 0f);
			}
		}
		// round up to the next multiple of 0.1
		yMax = yMax + ((float)0.1) - yMax % ((float)0.1);
		renderer.setYAxisMax(yMax + 0.001f);
	}
	
	
	@Override
	public void bind(GroupsBaseActivity mActivity, Object data, int mTabId,
			TabPagerAdapter mAdapter) {
		// groupUser must be bound before any switch, because each load reads its user id.
		super.attachHost(mActivity, mTabId, mAdapter);
		groupUser = (GroupInfoContent.GroupUser) data;
	}

	@Override
	public void refreshData(boolean isLoadMore) {
		// The first refresh after a view is created selects the day view; any later one only asks
		// the chart to update.
		if (timeType.equals(""))
			switchTimeType("DAY");
		else{
			chartView.f();
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {

		inflater = mInflater;
		View view = inflater.inflate(
				R.layout.page_group_user_appraise_percent, container, false);
		initViews(view);
		// The renderer survives view recreation, so later calls reuse the existing chart view,
		// which onDestroyView detached.
		if (renderer == null){
			renderer = new XYMultipleSeriesRenderer();
			setupChart();
		}
		else
			chartContainer.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// An Android view can have only one parent, so the kept chart must be detached before
		// onCreateView adds it to a new container.
		chartContainer.removeView(chartView);
		// Clearing the period makes the next refreshData select DAY again and refill the series
		// from its cache.
		timeType = "";
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		profile = UserSession.getCurrentUser();
		// The refresh runs only when the activity's pending request names this tab, and that
		// request is cleared first.
		if (activity.getPendingRequest() == this.tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
