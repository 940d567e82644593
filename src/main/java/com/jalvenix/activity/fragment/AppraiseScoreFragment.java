/*
 * Shows one group member's weekly score as a line chart, with two banded backgrounds and a title
 * that rates the latest score. bind stores the member. onResume calls refreshData only when the
 * host's pending request matches this tab. The load task's callback stores the items and level,
 * then fills the series, resizes the bands and sets the title. The renderer and chart view are
 * built once in onCreateView, reattached to each new layout and detached in onDestroyView, while a
 * Handler-driven runnable can feed a queue of points into the series frame by frame.
 */
package com.jalvenix.activity.fragment;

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
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.custom.LoadingView;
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

public class AppraiseScoreFragment extends TabBaseFragment {

	private LayoutInflater inflater = null;

	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	/**
	 * Null means the chart has not been built yet; onCreateView uses this to choose between
	 * building the chart and reattaching the existing view.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	private XYSeries series;
	private GraphicalView chartView;

	private GroupInfoContent.GroupUser groupUser = null;

	private boolean enabled = true;

	private AnalyseDetailTask task = null;

	private RelativeLayout perfectBg,goodBg;

	private ArrayList<String> items;
	private UserAnalysisContent.UserAnalysis level;
	private TextView hintView;
	private LoadingView loadingView;

	private RelativeLayout chartRoot;
	/**
	 * currentPoint is the moving point and targetPoint the next queued point (null when no segment
	 * is in flight); step is the per-frame increment.
	 */
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	/**
	 * Set by advancePoint so the next frame keeps the fixed point it just added instead of
	 * removing it as if it were the moving point.
	 */
	boolean skipRemove = false;

	Handler handler = new Handler();

	/**
	 * Each frame replaces the series' last item (the moving point) with the advanced one and
	 * reposts itself every 30 ms until the queue is drained.
	 */
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			// This check also guarantees advancePoint never reads from an empty queue.
			if (targetPoint == null && points.size() == 0)
				return;

			if (targetPoint == null) {
				advancePoint();
				handler.postDelayed(animator, 30);
			} else {
				currentPoint.x += step.x;
				currentPoint.y += step.y;

				if (skipRemove) {
					skipRemove = false;
				} else {
					series.remove(series.getItemCount() - 1);
				}

				// Completion is tested on x only, so a segment ends once the moving point reaches
				// or passes the target's x; advancePoint then adds the target itself as a fixed
				// point.
				if (currentPoint.x >= targetPoint.x) {
					advancePoint();
				} else {
					addPoint(currentPoint.x, currentPoint.y);
				}

				handler.postDelayed(animator, 30);
			}
		}
	};
	/**
	 * Queue of points still to animate, consumed from the head by advancePoint.
	 */
	private ArrayList<PointF> points = new ArrayList<PointF>();

	private void addPoint(double newX, double newY) {
		series.add(newX, newY);
		chartView.f();
	}

	/**
	 * Series and renderers are paired by index in achartengine, so each series added here gets its
	 * own renderer added alongside it; the field then points at the newest series.
	 */
	private void setupSeries() {
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;

		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(false);
		seriesRenderer.setPointStrokeWidth(3);
		seriesRenderer.setColor(0xFF35B5E6);
		seriesRenderer.setLineWidth(3);

		chartView.f();
	}

	private void findViews(View v) {
		loadingView = (LoadingView) v.findViewById(R.id.wait_loading);
		hintView = (TextView) v.findViewById(R.id.group_user_score_hint);
		perfectBg = (RelativeLayout) v.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) v.findViewById(R.id.good_bg);
		chartRoot = (RelativeLayout) v.findViewById(R.id.chart_root);
	}

	/**
	 * The raw first item is appended unparsed; e.g. "85" with a perfect_min of 80 gives the title
	 * plus "85(优秀)". Without a level, no rating is added.
	 */
	private String buildTitle(ArrayList<String> items) {
		String title = "本周执行力指数";

		if (items != null && items.size() != 0) {
			title += items.get(0);
			if (level != null) {
				float score = GroupsHelper.parseFloatOr(items.get(0), 0);
				float perfect = GroupsHelper.parseFloatOr(level.getPerfect_min(), 0);
				float good = GroupsHelper.parseFloatOr(level.getGood_min(), 0);
				// The comparisons are strict, so a score exactly at perfect_min falls through to
				// the good check.
				if (score > perfect){
					title += "(优秀)";
				}else if (score > good){
					title += "(普通)";
				}else{
					title += "(较差)";
				}
			}

		}

		return title;
	}

	/**
	 * Requires renderer to be assigned and chartRoot found first, and ends by creating the series
	 * once chartView exists.
	 */
	private void setupChart(){
		renderer.setAxisTitleTextSize(GroupsHelper.dpToPx(12));
		renderer.setChartTitleTextSize(GroupsHelper.dpToPx(14));
		renderer.setLabelsTextSize(GroupsHelper.dpToPx(12));
		renderer.setLegendTextSize(GroupsHelper.dpToPx(14));
		renderer.setLabelsColor(android.graphics.Color.BLACK);

		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);

		renderer.setLegendHeight(0);
		renderer.setMargins(new int[] { GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(10) });
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8f);
		// The x window −6.9..0.1 shows seven points at x = −6..0; the y window covers scores
		// 0..100.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true,false);
		// Panning is horizontal only; the limits [minX, maxX, minY, maxY] let the user scroll back
		// to x = −30.
		renderer.setPanLimits(new double[]{-30,0.1,0.1,100.1});
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		renderer.setMarginsColor(android.graphics.Color.TRANSPARENT);
		renderer.setGridColor(0xFFD4D1CA);

		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);

		chartView = ChartFactory.p(activity, dataset, renderer, "TYPE_WEEK");
		chartView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		chartView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// keep the pager from taking over drags that start on the chart
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupOneUserAppraiseActivity) activity).getViewPager().requestDisallowInterceptTouchEvent(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					((GroupOneUserAppraiseActivity) activity).getViewPager().requestDisallowInterceptTouchEvent(false);
				}
				// Returning false leaves the event unconsumed, so the chart still handles its own
				// touch processing.
				return false;
			}
		});
		setupSeries();
	}

	/**
	 * Moves the head of the queue into the series as a fixed point and, if another point follows,
	 * aims the next segment at it.
	 */
	private void advancePoint() {
		currentPoint = points.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		points.remove(0);
		skipRemove = true;

		if (points.size() != 0) {
			targetPoint = points.get(0);
			// Duration grows with the vertical distance, at least 0.5 s; e.g. from (−6, 20) to
			// (−5, 80): duration 0.6, step (0.055, 3.3), about 18 frames of roughly 33 ms.
			float duration = Math.abs(targetPoint.y - currentPoint.y) / 100f;
			if (duration < 0.5f)
				duration = 0.5f;
			step.x = (targetPoint.x - currentPoint.x) / duration * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / duration * 0.033f;
		} else {
			targetPoint = null;
		}
	}

	/**
	 * Item i is plotted at x = −i, so item 0 lands at x = 0; e.g. ["80", "x", "60"] gives (−2,
	 * 60), (−1, 0), (0, 80), with unparseable values drawn as 0.
	 */
	private void updateSeries(ArrayList<String> items){
		series.clear();
		if (items!=null){
			int length = items.size();
			for (int i = length - 1; i >= 0; i--) {
				float value = GroupsHelper.parseFloatOr(items.get(i), 0);
				series.add(-i,value);
			}
		}
		updateBackgrounds(items);
		chartView.f();
	}

	/**
	 * Offset is the fraction of a 140 dp band; the cast requires the layout's parent to supply
	 * LinearLayout.LayoutParams.
	 */
	private void setLayoutHeight(RelativeLayout layout,float offset){
		int height = (int)(offset*GroupsHelper.dpToPx(140));
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.getLayoutParams();
		lp.height = height;
		layout.setLayoutParams(lp);
	}

	/**
	 * E.g. a perfect range of 80..100 gives 20 × 0.01 = 0.2, so that band becomes 28 dp tall,
	 * truncated to whole pixels. Nothing changes while level is null.
	 */
	private void updateBackgrounds(ArrayList<String> items){
		//动态设置高低的背景高度
		if (level!=null){
			// 最大最小之间距离140dp,除100等于每一分路程的dp
			float perfectSlot = GroupsHelper.parseIntOr(level.getPerfect_max(),0)
					- GroupsHelper.parseIntOr(level.getPerfect_min(),0);
			float goodSlot = GroupsHelper.parseIntOr(level.getGood_max(),0)
					- GroupsHelper.parseIntOr(level.getGood_min(),0);
			float perfectOffset = perfectSlot*0.01f;
			float goodOffset = goodSlot*0.01f;// 计算高低区域的高度
			setLayoutHeight(perfectBg,perfectOffset);
			setLayoutHeight(goodBg,goodOffset);
		}
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object data,
						 int pendingRequest, TabPagerAdapter adapter) {
		super.attachHost(activity,pendingRequest,adapter);
		this.groupUser = (GroupInfoContent.GroupUser)data;
	}

	/**
	 * Only force == false does anything. A load starts only when no items are held and no task is
	 * running; otherwise the title and bands are redrawn from the stored data.
	 */
	@Override
	public void refreshData(boolean force) {
		if (!force) {
			if (items==null && task == null) {
				task = new AnalyseDetailTask(activity,
						((GroupOneUserAppraiseActivity)activity).getGroupId(), "score", "week", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {

					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						// Clearing the task lets a later call retry when the result was null and
						// items are still unset.
						task = null;
						if (result != null) {
							items = result.getItems();
							level = result.getLevel();
							updateSeries(items);
							hintView.setText(buildTitle(items));
						}
					}
				});
				task.executeOnExecutor(NetTask.executor);
			} else {
				hintView.setText(buildTitle(items));
				updateBackgrounds(items);
			}
			chartView.f();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		View v = inflater.inflate(R.layout.page_group_user_appraise_score,
				container, false);
		findViews(v);

		// The fragment instance outlives its views, so on later view creations the existing chart
		// is added to the new root instead of being rebuilt.
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			setupChart();
		} else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		return v;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// A view can have only one parent, so the chart must leave the old root before
		// onCreateView adds it to the next one.
		chartRoot.removeView(chartView);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the pending request first means the load runs once per request, not on every
		// resume.
		if (activity.getPendingRequest() == tabId){
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
