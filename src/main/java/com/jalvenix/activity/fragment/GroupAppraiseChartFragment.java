/*
 * Shows a group's "complete_count" figures as a line chart that can be switched between day, week
 * and month views from a dialog. The renderer, dataset and chart view are built once and outlive
 * the fragment's view: onCreateView attaches them, onDestroyView detaches them and clears
 * chartType, so the next refreshData reloads the day view. Each view's list is fetched by an
 * AnalyseDetailTask only the first time it is selected, then kept in its own field and redrawn
 * through fillData. bind must run before refreshData because loading reads the group. A
 * Handler-driven runnable can also animate points from pendingPoints into the series one 30 ms
 * step at a time.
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

import com.jalvenix.activity.GroupAppraiseActivity;
import com.jalvenix.base.AnalyseDetailTask;
import com.jalvenix.base.AnalyseDetailTask.AnalyseDetailCallback;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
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

public class GroupAppraiseChartFragment extends TabBaseFragment
{
	private RelativeLayout chartRoot; 
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	  
  private LoadingView waitLoading;
  
  private RelativeLayout perfectBg;
  private RelativeLayout goodBg;
  
  private RelativeLayout tipRoot;
  
  /**
   * Holds only the series created by initSeries, and is kept across view recreation together with
   * renderer and chartView.
   */
  private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

	private GraphicalView chartView;
	
	private XYSeries series;
	
	private XYMultipleSeriesRenderer renderer = null;
	
	/**
	 * Empty means nothing is shown yet; refreshData then loads "DAY", and onDestroyView resets it
	 * to force that reload.
	 */
	private boolean ready = true;
	
	private ArrayList<String> dayItems;
	private ArrayList<String> weekItems;
	private ArrayList<String> monthItems;
  
	private String chartType = "";
	
	private GroupInfoContent.GroupInfo group;
	
	private LayoutInflater inflater = null;
	
	
  
  /**
   * Names the new series by its position, e.g. "Series 1" for an empty dataset, and keeps it in
   * series for fillData and the animation. Must run after chartView exists because it redraws
   * through it.
   */
  private void initSeries()
	{
		String stTypeString = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries tSeries = new XYSeries(stTypeString);
		dataset.addSeries(tSeries);
		series = tSeries;
		XYSeriesRenderer tRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(tRenderer);
    tRenderer.setPointStyle(PointStyle.CIRCLE);
    tRenderer.setFillPoints(false);
    tRenderer.setPointStrokeWidth(3);
    tRenderer.setColor(0xff35b5e6);
    tRenderer.setLineWidth(3);
		chartView.f();
	}
	
	private void initViews(View view)
	{
		waitLoading = (LoadingView)view.findViewById(R.id.wait_loading);
		waitLoading.setVisibility(View.INVISIBLE);
		
		perfectBg = (RelativeLayout)view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout)view.findViewById(R.id.good_bg);
		
		// Fixes the bar at 100 percent, i.e. the full 140 dp height computed in setBarHeight.
		setBarHeight(perfectBg, 100);
		
		
		chartRoot = (RelativeLayout)view.findViewById(R.id.chart_root);
		selectTimeText = (TextView)view.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout)view.findViewById(R.id.select_time_root);
		
		selectTimeRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RepeatTypeDialog.create(activity, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                	// Dialog rows 0, 1 and 2 map to the day, week and month chart types; any other
                	// index changes nothing.
                	if(which == 0)
                	{
        				setChartType("DAY");
                	}
                	else if(which == 1)
                	{
        				setChartType("TYPE_WEEK");
                	}
                	else if(which == 2)
                	{
        				setChartType("TYPE_MONTH");
                	}
                }
            }).show();
			}
		});
		
		tipRoot = (RelativeLayout)view.findViewById(R.id.tip_root);
		tipRoot.setVisibility(View.INVISIBLE);
		tipRoot.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Records that the guide overlay was dismissed, so updateTipVisibility keeps
					// it hidden from then on; returning false lets the touch reach the views
					// below.
					AppSettingsStore.setAppraiseSortDateGuide(activity, false);
					tipRoot.setVisibility(View.INVISIBLE);
				} 
				return false;
			}
		});
	}
	
	/**
	 * Requires renderer to be non-null and chartRoot to be found, so onCreateView calls it after
	 * initViews and only on the first creation.
	 */
	private void initRenderer()
	{
		renderer.setAxisTitleTextSize(GroupsHelper.dpToPx(12));
		renderer.setChartTitleTextSize(GroupsHelper.dpToPx(14));
		renderer.setLabelsTextSize(GroupsHelper.dpToPx(12));
		renderer.setLegendTextSize(GroupsHelper.dpToPx(14));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[] { GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(10) });
    renderer.setZoomButtonsVisible(false);
    renderer.setPointSize(8);
    // The x range -6.9 to 0.1 shows seven points, x = -6 to 0, with a small margin; panning left
    // can reach x = -30.
    renderer.setXAxisMax((float)0.1);
    renderer.setXAxisMin(-6.9f);
    renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] {-30d, 0.1d, 0.1d, 100.1d});
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(0x00000000);
		renderer.setMarginsColor(0x00000000);
		renderer.setGridColor(0xffd4d1ca);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		chartView = ChartFactory.p(activity, dataset, renderer, "DAY");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		chartView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// While a finger is on the chart the pager is told not to intercept, so horizontal
				// pans move the chart instead of switching tabs; returning false leaves the event
				// to the chart.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((GroupAppraiseActivity)activity).getAppraisePager().requestDisallowInterceptTouchEvent(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP)
				{
					((GroupAppraiseActivity)activity).getAppraisePager().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
		
		initSeries();
	}
	
	private AnalyseDetailTask loadTask = null;
	
	/**
	 * Ignores a repeated selection. Otherwise it shows any cached list at once, or clears the
	 * chart for a null list, and starts a load only when that list is still null.
	 */
	private void setChartType(String what)
	{
		if(what.equals(chartType))
		{
			return;
		}
		chartType = what;
		chartView.setDayChartType(chartType);
		// Cancels a load still running for another type so its result cannot overwrite the newly
		// chosen view.
		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
			waitLoading.setVisibility(View.INVISIBLE);
			chartRoot.setVisibility(View.VISIBLE);
		}
		if(chartType.equals("DAY"))
		{
			selectTimeText.setText("按天");
			fillData(dayItems);
			if(dayItems == null)
			{
				loadTask = new AnalyseDetailTask(activity, group.getGroup_id(), "complete_count", "day", "", 1, new AnalyseDetailCallback(){

					@Override
					public void onStart()
					{
						tipRoot.setVisibility(View.INVISIBLE);
            chartRoot.setVisibility(View.INVISIBLE);
            waitLoading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result)
					{
						waitLoading.setVisibility(View.INVISIBLE);
            chartRoot.setVisibility(View.VISIBLE);
						loadTask = null;
						// A null result leaves dayItems null, so choosing the day view again
						// retries the load.
						if(result != null)
						{
							dayItems = result.getItems();
							fillData(dayItems);
						}
					}});
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}
		else if(chartType.equals("TYPE_WEEK"))
		{
			selectTimeText.setText("按周");
			fillData(weekItems);
			if(weekItems == null)
			{
				loadTask = new AnalyseDetailTask(activity, group.getGroup_id(), "complete_count", "week", "", 1, new AnalyseDetailCallback(){

					@Override
					public void onStart()
					{
						tipRoot.setVisibility(View.INVISIBLE);
            waitLoading.setVisibility(View.VISIBLE);
            chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result)
					{
						waitLoading.setVisibility(View.INVISIBLE);
            chartRoot.setVisibility(View.VISIBLE);
						loadTask = null;
						if(result != null)
						{
							weekItems = result.getItems();
							fillData(weekItems);
						}
					}});
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}
		else if(chartType.equals("TYPE_MONTH"))
		{
			selectTimeText.setText("按月");
			fillData(monthItems);
			if(monthItems == null)
			{
				loadTask = new AnalyseDetailTask(activity, group.getGroup_id(), "complete_count", "month", "", 1, new AnalyseDetailCallback(){

					@Override
					public void onStart()
					{
						tipRoot.setVisibility(View.INVISIBLE);
            waitLoading.setVisibility(View.VISIBLE);
            chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result)
					{
						waitLoading.setVisibility(View.INVISIBLE);
            chartRoot.setVisibility(View.VISIBLE);
						loadTask = null;
						if(result != null)
						{
							monthItems = result.getItems();
							fillData(monthItems);
						}
					}});
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}
	}
	
	private void setBarHeight(RelativeLayout v, int percent)
	{
		// Scales 140 dp by the percentage, e.g. 50 gives half of dpToPx(140); the bar's layout
		// params must be LinearLayout params or the cast fails.
		int height = (int)(percent/100.0f * GroupsHelper.dpToPx(140));
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)v.getLayoutParams();
		param.height = height;
		v.setLayoutParams(param);
	}
	
	private void updateTipVisibility()
	{
		if(AppSettingsStore.isAppraiseSortDateGuide(activity))
		{
			tipRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			tipRoot.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Takes the largest value, counting unparsable entries as 0, and rounds the top of the axis up
	 * to the next multiple of ten.
	 */
	private void updateYAxis(ArrayList<String> items)
	{
		float maxValue = 0;
		if(items != null)
		{
			for(int i = 0; i < items.size(); i++)
			{
				float item = GroupsHelper.parseFloatOr(items.get(i), 0.0f);
				if (item > maxValue)
				{
					maxValue = item;
				}
			}
		}
		
		renderer.setYAxisMin((float)0.1);
		// For a maximum of 37 this gives 37 + 10 - 7 + 0.1 = 40.1; an exact 40 gives 50.1, and an
		// empty or null list gives 10.1.
		renderer.setYAxisMax(maxValue + 10 - ((int)maxValue)%10 + 0.1f);
	}
	
	/**
	 * Plots the list backwards onto non-positive x so index 0 sits at x = 0, the right edge. For
	 * three items [a, b, c] it adds c at -2, b at -1 and a at 0, in rising x order.
	 */
	private void fillData(ArrayList<String> items)
	{
		series.clear();
		if(items != null)
		{
			for(int i = items.size() - 1; i >= 0; i--)
			{
				float item = GroupsHelper.parseFloatOr(items.get(i), 0.0f);
				series.add(-i, item);
			}
		}
		updateYAxis(items);
		chartView.f();
		updateTipVisibility();
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId, TabPagerAdapter adapter)
	{
		super.attachHost(activity, tabId, adapter);
		group = (GroupInfoContent.GroupInfo)data;
	}
	
	@Override
	public void refreshData(boolean isTabChanged)
	{
		// An empty chartType means first display or a recreated view, so the day data is selected
		// and loaded; otherwise only a redraw and tip update are needed.
		if(chartType.equals(""))
		{
			setChartType("DAY");
		}
		else
		{
			chartView.f();
			updateTipVisibility();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_group_appraise_complete, container, false);
		initViews(view);
		// On a recreated view the existing chart view is attached to the new chartRoot instead of
		// building a second renderer.
		if(renderer == null)
		{
			renderer = new XYMultipleSeriesRenderer();
			initRenderer();
		}
		else
		{
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches the chart view so it can be attached to the next inflated layout.
		chartRoot.removeView(chartView);
		chartType = "";
	}
	

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes only when the activity has a pending request for this tab's id, and clears
		// that request first.
		if(activity.getPendingRequest() == tabId)
		{
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
  PointF currentPoint = null;
  PointF targetPoint = null;
  PointF pointStep = new PointF();
  /**
   * Set by advancePoint so the next tick keeps the point just added instead of removing it as an
   * intermediate point.
   */
  boolean skipRemove = false;

  Handler handler = new Handler();
  
  // Moves the last drawn point a step toward the next pending point every 30 ms.
  private Runnable animateRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (null == targetPoint && pendingPoints.size() == 0)
      {
        return;
      }

      // With no target yet, the first pending point is placed and a target chosen before stepping
      // starts.
      if (null == targetPoint)
      {
        advancePoint();
        handler.postDelayed(animateRunnable, 30);
      }
      else
      {
        currentPoint.x += pointStep.x;
        currentPoint.y += pointStep.y;
        if (skipRemove)
        {
          skipRemove = false;
        }
        else
        {
          // Removes the intermediate point drawn on the previous tick, so only one moving point
          // trails the fixed ones.
          series.remove(series.getItemCount() - 1);
        }
        // Once x reaches or passes the target, the target itself is added through advancePoint and
        // the next pending point becomes the new target.
        if (currentPoint.x >= targetPoint.x)
        {
          advancePoint();
        }
        else
        {
          addPoint(currentPoint.x, currentPoint.y);
        }
        handler.postDelayed(animateRunnable, 30);
      }
    }
  };

  private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();

  /**
   * Takes the head of pendingPoints as the fixed current point and computes a per-tick step toward
   * the next one. The divisor is the vertical distance over 100, at least 0.5: from (0, 20) to (1,
   * 80) it is 0.6, giving steps of 0.055 in x and 3.3 in y, about 18 ticks.
   */
  private void advancePoint()
  {
    currentPoint = pendingPoints.get(0);
    addPoint(currentPoint.x, currentPoint.y);
    pendingPoints.remove(0);
    skipRemove = true;
    if (pendingPoints.size() != 0)
    {
      targetPoint = pendingPoints.get(0);
      float mdiff = Math.abs(targetPoint.y - currentPoint.y) / 100.0f;
      if (mdiff < 0.5)
      {
        mdiff = 0.5f;
      }
      pointStep.x = (targetPoint.x - currentPoint.x) / mdiff * 0.033f;
      pointStep.y = (targetPoint.y - currentPoint.y) / mdiff * 0.033f;
    }
    else
    {
      targetPoint = null;
    }
  }

  private void addPoint(double x, double y)
  {
    series.add(x, y);
    chartView.f();
  }
}
