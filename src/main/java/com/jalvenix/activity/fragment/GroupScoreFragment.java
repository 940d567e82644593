/*
 * Shows a group's weekly score history as a line chart, two bars sized from score bands, and a
 * title that rates the latest score. On first view creation, onCreateView builds the renderer and
 * chart through configureChart, which then creates the one series; later view recreations reattach
 * the same chart view, which onDestroyView detaches. onResume calls refreshData only when the
 * host's pending request is this tab. refreshData either starts a single AnalyseDetailTask, whose
 * callback stores items and level and fills the chart, or reapplies the title and bars from cached
 * data. bind must run before loading so groupInfo is set.
 */
package com.jalvenix.activity.fragment;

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

public class GroupScoreFragment extends TabBaseFragment
{
	private LayoutInflater inflater = null;
	private LoadingView loadingView = null;
	// 图表控件
	private GraphicalView chartView;
	// 标题
	private TextView titleView = null;
	// 图表数据源
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	// 渲染器
	private XYMultipleSeriesRenderer renderer = null;
	// 序列
	private XYSeries series;
	// 群信息
	private GroupInfoContent.GroupInfo groupInfo = null;
	private TextView scoreHint = null;
	private boolean initialized = true;
	private RelativeLayout perfectBg = null;
	private RelativeLayout goodBg = null;
	private RelativeLayout chartRoot = null;
	/**
	 * Non-null only while a request is in flight, so refreshData cannot start a second one;
	 * onResult resets it.
	 */
	private AnalyseDetailTask loadTask = null;
	/**
	 * Score strings; index 0 is plotted at x=0 and is the score rated in the title.
	 */
	private ArrayList<String> items = null;
	private UserAnalysisContent.UserAnalysis level = null;
	// 当前点
	PointF currentPoint = null;
	// 下一个点
	PointF targetPoint = null;
	// 单位距离的X轴和Y轴的距离
	PointF step = new PointF();
	/**
	 * True right after advanceToNextPoint adds a fixed point, so the next tick keeps that point
	 * instead of removing it as a moving tip.
	 */
	boolean justStarted = false;
	Handler handler = new Handler();

	// 添加数据线程
	private Runnable animationRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once no segment is running and the queue is empty.
			if (targetPoint == null && pendingPoints.size() == 0) {
				// 如果目标点为空并且列表为空
				return;
			}
			if (targetPoint == null) {
				// 如果目标点为空
				advanceToNextPoint();
				// The check above ensures the queue is non-empty here, which advanceToNextPoint
				// requires.
				handler.postDelayed(animationRunnable, 30L);
				return;
			}
			// 向目标靠近走一步
			currentPoint.x += step.x;
			currentPoint.y += step.y;
			// 先去除没有用的点
			if (justStarted) {
				justStarted = false;
			} else {
				// Drops the moving tip added on the previous tick, so only one intermediate point
				// trails the fixed points.
				series.remove(series.getItemCount() - 1);
			}
			// Arrival is judged by x alone, so queued points are expected in rising x order; on
			// arrival the target is added as a fixed point and the next segment starts.
			if (currentPoint.x >= targetPoint.x) {
				// 如果当前X的位置大于等于目标点的X值, 则开始下一个移动
				advanceToNextPoint();
			} else {
				addPoint(currentPoint.x, currentPoint.y);
			}
			handler.postDelayed(animationRunnable, 30L);
		}
	};
	// 添加点的队列
	private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();

	/**
	 * 添加需要添加的点
	 * 
	 * @param x
	 * @param y
	 */
	private void addPoint(double x, double y) {
		series.add(x, y);
		// Requires initSeries to have run so that series and chartView exist.
		chartView.f();
	}

	/**
	 * 初始化Series
	 */
	private void initSeries() {
		// Named after the current series count, e.g. "Series 1" for the first one added.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries newSeries = new XYSeries(seriesTitle);
		dataset.addSeries(newSeries);
		this.series = newSeries;
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		// Renderers pair with series by index, so each renderer is added in the same order as its
		// series.
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(false);
		seriesRenderer.setPointStrokeWidth(3.0F);
		seriesRenderer.setColor(0xff35b5e6);
		seriesRenderer.setLineWidth(3.0F);
		chartView.f();
	}

	/**
	 * 绑定控件
	 * 
	 * @param view
	 */
	private void bindViews(View view) {
		// Must run before configureChart, which adds the chart into chartRoot.
		this.loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		this.scoreHint = (TextView) view.findViewById(R.id.group_score_hint);
		this.perfectBg = (RelativeLayout) view.findViewById(R.id.perfect_bg);
		this.goodBg = (RelativeLayout) view.findViewById(R.id.good_bg);
		this.chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);
	}

	/**
	 * 生成执行力指数的提示文字
	 */
	private String buildTitle(ArrayList<String> items) {
		String title = "团队本周执行力指数";
		if (this.items == null || this.items.size() == 0) {
			return title;
		}
		// Appends the raw latest score string, e.g. "团队本周执行力指数85".
		title = title + this.items.get(0);
		if (this.level == null) {
			return title;
		}
		// 团队执行力评估
		float value = GroupsHelper.parseFloatOr(this.items.get(0), 0.0f);
		// 完美状态基值
		float perfectLv = GroupsHelper.parseFloatOr(this.level.getPerfect_min(), 0.0f);
		// 良好状态基值
		float goodLv = GroupsHelper.parseFloatOr(this.level.getGood_min(), 0.0f);
		// Comparisons are strict and unparsable values become 0: with perfect_min 80 and good_min
		// 60, a score of 85 gives 优秀, 70 gives 普通, and exactly 60 gives 较差.
		if (value > perfectLv) {
			// 优秀(> 完美状态基值)
			title = title + "(优秀)";
		} else if (value > goodLv) {
			// 普通(> 良好状态基值)
			title = title + "(普通)";
		} else {
			// 较差
			title = title + "(较差)";
		}
		return title;
	}

	/**
	 * 渲染绘制图表
	 */
	private void configureChart() {
		this.renderer.setAxisTitleTextSize(GroupsHelper.dpToPx(12.0f));
		this.renderer.setChartTitleTextSize(GroupsHelper.dpToPx(14.0f));
		this.renderer.setLabelsTextSize(GroupsHelper.dpToPx(12.0f));
		this.renderer.setLegendTextSize(GroupsHelper.dpToPx(14.0f));
		this.renderer.setLabelsColor(Color.BLACK);
		this.renderer.setShowLabels(true);
		this.renderer.setShowLegend(false);
		this.renderer.setShowTickMarks(false);
		this.renderer.setLegendHeight(0);
		this.renderer.setMargins(new int[] { GroupsHelper.dpToPx(20.0f), GroupsHelper.dpToPx(20.0f), GroupsHelper.dpToPx(20.0f), GroupsHelper.dpToPx(10.0f) });
		this.renderer.setZoomButtonsVisible(false);
		this.renderer.setPointSize(8.0f);
		// X轴坐标取值范围
		this.renderer.setXAxisMax(0.1f);
		this.renderer.setXAxisMin(-6.9f);
		// Y轴坐标取值范围
		this.renderer.setYAxisMax(100.1);
		this.renderer.setYAxisMin(0.1);
		// 缩放功能取消
		this.renderer.setZoomEnabled(false);
		// X轴平移功能开放
		this.renderer.setPanEnabled(true, false);
		// 平移的X轴，Y轴范围
		this.renderer.setPanLimits(new double[] { -30, 0.1, 0.1, 100.1 });
		this.renderer.setApplyBackgroundColor(true);
		this.renderer.setBackgroundColor(Color.TRANSPARENT);
		this.renderer.setMarginsColor(Color.TRANSPARENT);
		// 网格线
		this.renderer.setGridColor(0xffd4d1ca);
		this.renderer.setShowGrid(true);
		// X轴坐标个数
		this.renderer.setXLabels(7);
		// X轴标签类型居中
		this.renderer.setXLabelsAlign(Paint.Align.CENTER);
		// Y轴坐标个数
		this.renderer.setYLabels(5);
		// Y轴标签类型居右
		this.renderer.setYLabelsAlign(Paint.Align.RIGHT);
		// 是否自适应图例(比如，小圆圈)
		this.renderer.setFitLegend(false);
		this.renderer.setInScroll(true);
		// Created once per fragment instance and reused across view recreations.
		this.chartView = ChartFactory.p(activity, this.dataset, this.renderer, "TYPE_WEEK");
		this.chartView.setBackgroundColor(Color.TRANSPARENT);
		this.renderer.setClickEnabled(false);
		this.renderer.setSelectableBuffer(10);// 设置可点区域
		chartRoot.addView(this.chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.chartView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// While a finger is down the pager must not take the swipe, so X panning reaches the
				// chart. Returning false still lets the chart handle the event. Requires the host to
				// be a GroupAppraiseActivity.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupAppraiseActivity) activity).getAppraisePager()
							.requestDisallowInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					((GroupAppraiseActivity) activity).getAppraisePager()
							.requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
		// Comes last because initSeries uses chartView, which is only set on the line above.
		initSeries();
	}

	/**
	 * 准备向下一个目标点移动
	 */
	private void advanceToNextPoint() {
		// 把pendingPoint的第一个设置为当前点
		currentPoint = pendingPoints.get(0);
		// Requires a non-empty queue. The head becomes both the current position and a fixed point
		// on the series.
		addPoint(currentPoint.x, currentPoint.y);
		// 把当前点从空闲队列里去除
		pendingPoints.remove(0);
		justStarted = true;
		if (pendingPoints.size() != 0) {
			// 重新设置当前的目标点
			targetPoint = pendingPoints.get(0);
			// Speed scales with the vertical change. For current (0,20) and target (1,80): 60/100
			// = 0.6, so step.x ≈ 0.055 and step.y = 3.3, about 18 ticks of 30 ms. Changes under 50
			// are clamped to 0.5, giving at most ≈ 15 ticks per x unit.
			float value = Math.abs(targetPoint.y - currentPoint.y);
			// 单位数值
			value /= 100.0f;
			if (value < 0.5f) {
				// 最小值为 0.5
				value = 0.5f;
			}
			// 向X轴移动的距离
			step.x = ((targetPoint.x - currentPoint.x) / value * 0.033f);
			// 向Y轴移动的距离
			step.y = ((targetPoint.y - currentPoint.y) / value * 0.033f);
		} else {
			// With no next target, the runnable's first check stops the animation.
			targetPoint = null;
		}
	}

	/**
	 * 用评分列表刷新图表数据
	 */
	private void setData(ArrayList<String> arrayList) {
		// Rebuilds from scratch. For ["85","70","60"] it adds (-2,60), (-1,70), (0,85) in rising x
		// order. A null list leaves the series empty.
		this.series.clear();
		if (arrayList != null) {
			for (int i = arrayList.size() - 1; i >= 0; i--) {
				String str = arrayList.get(i);
				float value = GroupsHelper.parseFloatOr(str, 0.0f);
				this.series.add(-i, value);
			}
		}
		updateBarHeights(arrayList);
		this.chartView.f();
	}

	private void setBarHeight(RelativeLayout bar, float fraction) {
		// Height is the band fraction of 140dp, e.g. a band of 80–100 gives 0.2, or 28dp in
		// pixels. The cast requires the bar's parent to be a LinearLayout.
		int barHeight = (int) (fraction * GroupsHelper.dpToPx(140.0f));
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar
				.getLayoutParams();
		layoutParams.height = barHeight;
		bar.setLayoutParams(layoutParams);
	}

	private void updateBarHeights(ArrayList<String> scores) {
		// Without level data the bars keep their layout heights.
		if (this.level == null) {
			return;
		}
		// Band width in score points times 0.01. Unparsable bounds count as 0.
		float perfectFraction = (GroupsHelper.parseIntOr(this.level.getPerfect_max(), 0) - GroupsHelper
				.parseIntOr(this.level.getPerfect_min(), 0)) * 0.01F;
		float goodFraction = (GroupsHelper.parseIntOr(this.level.getGood_max(), 0) - GroupsHelper
				.parseIntOr(this.level.getGood_min(), 0)) * 0.01F;
		setBarHeight(this.perfectBg, perfectFraction);
		setBarHeight(this.goodBg, goodFraction);
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId,
			TabPagerAdapter tabPagerAdapter) {
		// data must be a GroupInfo, since it is cast without a check.
		super.attachHost(activity, tabId, tabPagerAdapter);
		this.groupInfo = (GroupInfoContent.GroupInfo) data;
	}
	

	@Override
	public void refreshData(boolean force) {
		// A forced call does nothing here; only non-forced calls load or refresh.
		if (force) {
			return;
		}
		// Loads once: only when nothing is cached and no request is running.
		if (items == null && loadTask == null) {
			// 加载统计数据
			loadTask = new AnalyseDetailTask(this.activity, groupInfo.getGroup_id(), "score", "week", "", 1,
					new AnalyseDetailTask.AnalyseDetailCallback() {

						@Override
						public void onStart() {
							GroupScoreFragment.this.loadingView.setVisibility(View.VISIBLE);
							GroupScoreFragment.this.chartRoot.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
							GroupScoreFragment.this.loadingView.setVisibility(View.INVISIBLE);
							GroupScoreFragment.this.chartRoot.setVisibility(View.VISIBLE);
							// A null result leaves items null, so the next refreshData tries the
							// request again.
							loadTask = null;
							if (result != null) {
								items = result.getItems();
								level = result.getLevel();
								setData(items);
								scoreHint.setText(buildTitle(items));
							}
						}
					});
			// Runs on the shared NetTask executor rather than the default AsyncTask queue.
			this.loadTask.executeOnExecutor(NetTask.executor, new Void[] {});
		} else {
			// Cached path: no network call, just reapplies the title and bar heights.
			scoreHint.setText(buildTitle(items));
			updateBarHeights(items);
		}
		// Needs chartView, so it may only run after onCreateView.
		chartView.f();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_group_appraise_score, container, false);
		bindViews(view);
		// renderer is null only on the first view creation. Later the existing chart view is
		// re-added; onDestroyView removed it from the old root, since a view can have only one
		// parent.
		if (this.renderer == null) {
			this.renderer = new XYMultipleSeriesRenderer();
			configureChart();
		} else
			chartRoot.addView(this.chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the reused chart so the next onCreateView can add it to a new root without a
		// parent conflict.
		chartRoot.removeView(this.chartView);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when the host's pending request names this tab, and clears it so the load
		// happens once.
		if (this.activity.getPendingRequest() != this.tabId) {
			return;
		}
		this.activity.clearPendingRequest();
		refreshData(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
