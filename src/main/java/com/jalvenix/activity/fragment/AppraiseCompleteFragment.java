/*
 * Plots one group member's values, fetched under the "complete_count" key, as a line chart that
 * can switch between day, week and month views through a dialog behind the time selector. Each
 * period's values are fetched once with AnalyseDetailTask, cached in their own list and drawn by
 * setData, which also rescales the Y axis through updateYAxis. The renderer, dataset and chart
 * view outlive the fragment's view: onCreateView builds them only the first time and afterwards
 * re-attaches the same chart view, which onDestroyView detaches. bind must run before any load
 * starts, because the request uses the bound user's id. A Handler-driven animator can also grow
 * the series towards points queued in pointQueue.
 */
package com.jalvenix.activity.fragment;

import android.content.DialogInterface;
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
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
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

public class AppraiseCompleteFragment extends TabBaseFragment {
	
	private LoadingView loadingView;
	private RelativeLayout chartRoot;
	private GraphicalView chartView;
	
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	
	private LayoutInflater layoutInflater = null;
	private XYSeries series;	
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = null;
	
	private UserProfile userProfile;
	private GroupInfoContent.GroupUser groupUser = null;
	/**
	 * Empty chartType means no period has been shown since the view was created, which refreshData
	 * treats as a cue to select "DAY".
	 */
	private boolean firstShow = true;
	private String chartType = "";
	
	/**
	 * Cached values per period; null means not yet loaded, and each stays null after a failed load
	 * so that choosing that period again retries.
	 */
	private ArrayList<String> dayItems;
	private ArrayList<String> weekItems;
	private ArrayList<String> monthItems;
	
	private AnalyseDetailTask loadTask = null;
	
	private TextView selectTimeText;
	private RelativeLayout selectTimeRoot;
	
	/**
	 * Shared animation state: currentPoint is the moving end of the line, targetPoint is the next
	 * queued point, and step is the per-frame increment between them.
	 */
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	/**
	 * Set when advancePoint has just added a fixed point, so the next frame keeps that point
	 * instead of removing it as the previous moving point.
	 */
	boolean firstPoint = false;
	
	Handler handler = new Handler();
	// Moves the last point of the series step by step towards the next queued point
	private Runnable animator = new Runnable() {
		@Override
		public void run()
		{
			// With nothing to animate the runnable returns without re-posting itself, so the
			// animation loop stops until something posts it again.
			if (targetPoint == null && pointQueue.size() == 0)
				return;
			if (targetPoint == null)
			{
				advancePoint();
				handler.postDelayed(animator, 30);
				return;
			}

			// currentPoint is the PointF taken from the queue, so this moves that object in place.
			currentPoint.x += step.x;
			currentPoint.y += step.y; 
			
			if (firstPoint)
				firstPoint = false;
			else
				series.remove(series.getItemCount() - 1);
			// Also true at once when the target's x is not greater than the current x (step.x is
			// then zero or negative), so such a point is reached on the first frame.
			if (currentPoint.x >= targetPoint.x)
				advancePoint();
			else
				addPoint(currentPoint.x, currentPoint.y);
			handler.postDelayed(animator, 30);
		}
	};
	
	private void addPoint(double x, double y)
	{
		series.add(x, y);
		chartView.f();
	}
	
	/**
	 * Takes the head of pointQueue as a fixed point on the line and computes the per-frame step
	 * towards the new head. Example: from (0,20) to (1,70), df = 50/100 = 0.5, so step is (0.066,
	 * 3.3) and the target is reached after 16 frames, about half a second at 30 ms a frame.
	 */
	private void advancePoint()
	{
		currentPoint = pointQueue.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pointQueue.remove(0);
			
		firstPoint = true;
			
		if (pointQueue.size() == 0)
		{
			targetPoint = null;
			return;
		}
			
		targetPoint = pointQueue.get(0);
			
		// Larger vertical jumps give a larger divisor and so smaller steps; the 0.5 floor caps the
		// step size for small jumps.
		float df = Math.abs(targetPoint.y - currentPoint.y) / 100;
		if (df < 0.5f)
			df = 0.5f;
			
		step.x = (targetPoint.x - currentPoint.x) / df * 0.033f;
		step.y = (targetPoint.y - currentPoint.y) / df * 0.033f;
	}
	
	private ArrayList<PointF> pointQueue = new ArrayList<>();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void createSeries()
	{
		// The title counts existing series, e.g. "Series 1" for the first. Each series renderer is
		// added in the same order as its series, which is how they are paired.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;
		XYSeriesRenderer currentRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(currentRenderer);
		currentRenderer.setPointStyle(PointStyle.CIRCLE);
		currentRenderer.setFillPoints(false);
		currentRenderer.setPointStrokeWidth(3);
		currentRenderer.setColor(0xff35b5e6);
		currentRenderer.setLineWidth(3.0f);
		// Needs renderer and chartView to exist already, so this runs at the end of
		// configureChart.
		chartView.f();
	}
	
	private void bindViews(View view)
	{
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		perfectBg = (RelativeLayout) view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) view.findViewById(R.id.good_bg);
		// 100 percent gives this background the full 140 dp height.
		setLayoutHeightPercent(perfectBg, 100);
		chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);
		selectTimeText = (TextView) view.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout) view.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RepeatTypeDialog.create(activity, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog indices 0, 1 and 2 map to the three periods; any other index
						// changes nothing.
						if(which == 0){
							setChartType("DAY");
						}else if(which == 1){
							setChartType("TYPE_WEEK");
						}else if (which == 2) {
							setChartType("TYPE_MONTH");
						}
					}
				}).show();
			}
		});
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object content,
			int page, TabPagerAdapter adapter) {
		
		super.attachHost(activity, page, adapter);
		// The content passed in must be a GroupInfoContent.GroupUser, or this cast throws.
		this.groupUser = (GroupInfoContent.GroupUser) content;
	}
	
	@Override
	public void refreshData(boolean firstLoad) {
		// After the first show or a view rebuild, this picks the day view, which loads data or
		// reuses the cached list; otherwise it only redraws.
		if (chartType.equals(""))
			setChartType("DAY");
		else
			chartView.f();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.page_group_user_appraise_complete, container, false);
		bindViews(view);
		// A null renderer means the chart has never been built; on later view creations the chart
		// view kept from before is added to the new layout's root.
		if (renderer == null)
		{
			renderer = new XYMultipleSeriesRenderer();
			configureChart();
		}
		else
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		userProfile = SessionManager.getCurrentUser();
		// Refreshes only when the host activity has a pending request for this tab, and clears it
		// first so it is handled once.
		if ( this.activity.getPendingRequest() == tabId )
		{
			this.activity.clearPendingRequest();
			this.refreshData( false );
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaching the chart view lets onCreateView add it to the next layout, since an Android
		// view can have only one parent at a time.
		chartRoot.removeView(chartView);
		// Resetting the type makes the next refreshData select "DAY" again for the new view.
		chartType = "";
	}
	
	private void configureChart()
	{
		renderer.setAxisTitleTextSize( GroupsHelper.dpToPx(12) );
		renderer.setChartTitleTextSize( GroupsHelper.dpToPx(14) );
		renderer.setLabelsTextSize( GroupsHelper.dpToPx(12) );
		renderer.setLegendTextSize( GroupsHelper.dpToPx(14) );
		
		renderer.setLabelsColor( 0xff000000 );
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[] { GroupsHelper.dpToPx(20), 
				GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), 
				GroupsHelper.dpToPx(10) });
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);
		// The X range -6.9 to 0.1 shows seven points, x = -6 to 0, matching the seven X labels;
		// older points are reached by panning left down to -30.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		// Limits are min X, max X, min Y, max Y; with panning enabled only horizontally the Y
		// range stays fixed.
		renderer.setPanLimits(new double[]{-30,0.1,0.1, 100.1});
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor( 0 );
		renderer.setMarginsColor( 0 );
		renderer.setGridColor( 0xffd4d1ca );
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		chartView = ChartFactory.p(activity, dataset, renderer, "DAY");
		chartView.setBackgroundColor( 0 );
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer( 10 );
		
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Keep the pager from stealing horizontal drags while the chart is touched
		chartView.setOnTouchListener( new android.view.View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below leaves the touch to the chart, so it still pans while the
				// pager is told not to intercept.
				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					((GroupOneUserAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent( true );
				} else if ( event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP )
				{
					((GroupOneUserAppraiseActivity)activity).getViewPager().requestDisallowInterceptTouchEvent( false );
				}	
				return false;
			}
		});
		createSeries();
	}
	/**
	 * Item 0 is plotted at x = 0 and later items further left. Iterating from the end adds x
	 * values in ascending order, e.g. three items give x = -2, -1, 0.
	 */
	private void setData(ArrayList<String> items)
	{
		series.clear();
		if (items != null)
		{
			for (int i = items.size() - 1; i >= 0; i--)
			{
				// Values that cannot be parsed are plotted as 0, the fallback passed here.
				float v = GroupsHelper.parseFloatOr(items.get( i ), 0);
				
				series.add(-i, v);
			}
		}
		updateYAxis(items);
		chartView.f();
	}
	
	private void setChartType(String type)
	{
		// Re-selecting the current period does nothing, so no reload happens.
		if (type.equals(chartType))
			return;	
		chartType = type;
		
		chartView.setDayChartType( chartType );
		// Cancelling any load still in flight keeps it from writing the previous period's data
		// over the new one.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		if (chartType.equals("DAY"))
		{
			selectTimeText.setText("按天");
			// Cached data is shown right away; a null list clears the chart until the load
			// finishes.
			setData(dayItems);
			if (dayItems == null)
			{
				loadTask = new AnalyseDetailTask(activity, 
						((GroupOneUserAppraiseActivity)activity).getGroupId(), 
						"complete_count", "day", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
							
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;
								// On a failed load the cache stays null, so selecting this period
								// again starts a new request.
								if (result == null)
									return;
								dayItems = result.getItems();
								setData(dayItems);
							}
						});
				
				loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		} else if (chartType.equals("TYPE_WEEK"))
		{
			selectTimeText.setText("按周");
			setData(weekItems);
			if (weekItems == null)
			{
				loadTask = new AnalyseDetailTask(activity, 
						((GroupOneUserAppraiseActivity)activity).getGroupId(), 
						"complete_count", "week", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
							
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;
								if (result == null)
									return;
								weekItems = result.getItems();
								setData(weekItems);
							}
						});
				
				loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		} else if (chartType.equals("TYPE_MONTH"))
		{
			selectTimeText.setText("按月");
			setData(monthItems);
			if (monthItems == null)
			{
				loadTask = new AnalyseDetailTask(activity, 
						((GroupOneUserAppraiseActivity)activity).getGroupId(), 
						"complete_count", "month", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
							
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;
								if (result == null)
									return;
								monthItems = result.getItems();
								setData(monthItems);
							}
						});
				
				loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		}
	}
	
	private void setLayoutHeightPercent(RelativeLayout layout, int percent)
	{
		// Scales a 140 dp base height, e.g. 50 percent gives 70 dp in pixels.
		int v = (int) (percent / 100.0f * GroupsHelper.dpToPx(140));
		// The cast requires the layout's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
		lp.height = v;
		layout.setLayoutParams(lp);
	}
	
	// Raises the Y axis top to the next step of ten above the largest value
	private void updateYAxis(ArrayList<String> values){
		float maxValue = 0;
		if (values != null)
		{
			for (int i = 0; i < values.size(); i++)
			{
				float v = GroupsHelper.parseFloatOr(values.get( i ), 0);
				if ( v > maxValue)
					maxValue = v;
			}
		}
		// Examples: a largest value of 37 gives 47 - 7 = 40, and 40 gives 50; a null or empty list
		// leaves the maximum at 0, giving 10. Negative values never raise the maximum above 0.
		float ay = (maxValue + 10.0f) - (int) maxValue % 10;
		renderer.setYAxisMin(0.1f);
		// The 0.1 offsets on both ends match the bounds used in configureChart.
		renderer.setYAxisMax(ay + 0.1f);
	}
}
