/*
 * Shows one group member's completion counts as a line chart that can be switched between day,
 * week and month views. The host activity supplies the member and the page index through bindData,
 * and onResume uses that index to start the first load once the activity reports a pending request
 * for this page. selectType is the single entry point for changing the period: it updates the
 * label, redraws any cached list through showData and updateYAxis, and starts an
 * AnalyseDetailTask2 only when that period has not been fetched yet. The renderer, dataset, chart
 * view and per-period lists are fields, so they outlive a destroyed view and are reattached when
 * the view is recreated. A separate Runnable can animate points from pendingPoints into the
 * series, one 30 ms tick at a time.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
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

import com.jalvenix.activity.UserCompanyAppraiseActivity;
import com.jalvenix.base.AnalyseDetailTask2;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.RepeatTypeDialog;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UserAppraiseCompleteFragment extends DataFragment{

	private UserCompanyAppraiseActivity activity = null;
	private LayoutInflater inflater = null;
	private UserProfile userProfile;
	private int position = 0;
	private LoadingView loadingView;
	private RelativeLayout perfectBg,goodBg,chartRoot,selectTimeRoot;
	private TextView selectTimeText;
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = null;
	private GraphicalView chartView;
	private XYSeries series;
	/**
	 * Per-period caches of the fetched values; null means not fetched yet, or the last fetch
	 * returned no content, so the next selection of that period fetches again.
	 */
	private ArrayList<String> dayItems, weekItems, monthItems;
	private GroupInfoContent.GroupUser groupUser = null;
	
	private boolean firstRun = true;
	/**
	 * Empty until the first selection; setRefreshing treats the empty value as "nothing loaded
	 * yet", and onDestroyView resets it so a recreated view loads again.
	 */
	private String selectedType = "";
	private AnalyseDetailTask2 loadTask = null;

	@Override
	public void bindData(Activity act, Object data, int position) {
		// The cast requires the host to be UserCompanyAppraiseActivity, and the data must be a
		// GroupUser; position is later compared with the activity's pending request.
		this.activity = (UserCompanyAppraiseActivity)act;
		this.position = position;
		this.groupUser = (GroupInfoContent.GroupUser) data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View root = inflater.inflate(R.layout.page_group_user_appraise_complete, container, false);
		initViews(root);
		// The renderer survives view destruction, so the chart is built only once; on later views
		// the existing chartView is attached to the new chartRoot.
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			initChart();
		}
		else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching here lets onCreateView add the same chartView to the next layout, since an
		// Android view can have only one parent.
		chartRoot.removeView(chartView);
		selectedType = "";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		userProfile = UserSession.getCurrentUser();

		// Only the page whose index matches the activity's pending request clears it and triggers
		// its first load.
		if (activity.getPendingRequest() == position) {
			activity.clearPendingRequest();
			setRefreshing(false);
		}
	}
	
	/**
	 * 初始化视图
	 * @param view
	 */
	private void initViews(View view){
		loadingView = (LoadingView)view.findViewById(R.id.wait_loading);
		perfectBg = (RelativeLayout)view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout)view.findViewById(R.id.good_bg);
		setLayoutHeightPercent(perfectBg, 100);
		chartRoot = (RelativeLayout)view.findViewById(R.id.chart_root);
		selectTimeText = (TextView)view.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout)view.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RepeatTypeDialog.create(activity,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog rows 0, 1 and 2 map to day, week and month; any other index is
						// ignored.
						if (which == 0) {
							selectType("DAY");
						}
						else if (which == 1) {
							selectType("TYPE_WEEK");
						}
						else if (which == 2) {
							selectType("TYPE_MONTH");
						}
					}
				}).show();
			}
		});
	}

	/**
	 * 初始化图表
	 */
	private void initChart() {
		renderer.setAxisTitleTextSize(GroupsHelper.dpToPx(12.0F));
		renderer.setChartTitleTextSize(GroupsHelper.dpToPx(14.0F));
		renderer.setLabelsTextSize(GroupsHelper.dpToPx(12.0F));
		renderer.setLegendTextSize(GroupsHelper.dpToPx(14.0F));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[]{GroupsHelper.dpToPx(20.0F), GroupsHelper.dpToPx(20.0F), GroupsHelper.dpToPx(20.0F), GroupsHelper.dpToPx(10.0F)});
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);
		// With item i drawn at x = -i, the range -6.9 to 0.1 shows seven items (x = -6 to 0),
		// matching setXLabels(7); panning is horizontal only, down to x = -30.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[]{-30, 0.1, 0.1, 100.1});
		
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setGridColor(0xffd4d1ca);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setFitLegend(false);
		renderer.setInScroll(true);

		// The series renderer is added later by addSeries, after chartView exists, because
		// addSeries calls chartView.f().
		chartView = ChartFactory.p(activity, dataset, renderer, "DAY");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		chartView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					activity.getViewPager().requestDisallowInterceptTouchEvent(true); // 触摸图表时禁止父容器拦截滑动
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					activity.getViewPager().requestDisallowInterceptTouchEvent(false); // 恢复父容器拦截
				}				
				// Returning false leaves the event to the chart, so it can still pan; the listener
				// only stops the ViewPager from taking the horizontal drag while a finger is down.
				return false;
			}
		});
		
		addSeries();			
	}
	
	PointF currentPoint = null;	
	PointF targetPoint = null;		
	/**
	 * Per-tick movement on x and y, set in advancePoint; skipNextRemove marks that the last series
	 * point is a finished point and must not be removed on the next tick.
	 */
	PointF step = new PointF();	
	boolean skipNextRemove = false;
	Handler handler = new Handler();	
	private Runnable animator = new Runnable() {		
		
		@Override
		public void run() {
			// Stops rescheduling once no segment is running and no points are queued.
			if(targetPoint == null && pendingPoints.size() == 0) {
				return;
			}else if (targetPoint == null) {
				advancePoint();
				handler.postDelayed(animator, 30);
			} else {				
				currentPoint.x += step.x;
				currentPoint.y += step.y;
				
				if(skipNextRemove) {
					// keep the point just added by advancePoint()
					skipNextRemove = false;
				} else {
					// The last item is the moving head drawn on the previous tick; removing it
					// before adding the new position keeps a single moving point.
					series.remove(series.getItemCount() - 1);
				}
				
				// When the head reaches or passes the target's x, the target is committed and the
				// next segment begins.
				if(currentPoint.x >= targetPoint.x) {
					advancePoint();
				} else {
					addPoint(currentPoint.x, currentPoint.y);
				}
				handler.postDelayed(animator, 30);
			}
		}
	};
		
	private void setLayoutHeightPercent(RelativeLayout rl, int percent) {
		// Scales percent of a 140 dp bar, e.g. 100 gives the full 140 dp and 50 gives 70 dp; the
		// cast requires rl to sit in a LinearLayout.
		int height = (int) (percent/100.0f * GroupsHelper.dpToPx(140.0F));
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)rl.getLayoutParams();
		ll.height = height;
		rl.setLayoutParams(ll);
	}	

	private void addSeries() {
		int length = dataset.getSeriesCount();
		// Titles are numbered from the current count, so the first series is "Series 1"; the new
		// series becomes the one that showData and addPoint write to.
		String seriesTitle = "Series " + (length + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;

		XYSeriesRenderer r = new XYSeriesRenderer();
		renderer.addSeriesRenderer(r);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(false);
		r.setPointStrokeWidth(3);
		r.setColor(0xff35b5e6);
		r.setLineWidth(3);
		chartView.f();
	}

	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.f();
	}	
	
	private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();
	
	private void advancePoint() {
		// Commits the head of the queue as a fixed point and, if another point follows, computes
		// the step toward it.
		currentPoint = pendingPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pendingPoints.remove(0);
		skipNextRemove = true;
		if (pendingPoints.size() != 0) {
			targetPoint = pendingPoints.get(0);
			// Bigger vertical jumps take longer, with a floor of 0.5. Example: y from 20 to 80
			// with x from -1 to 0 gives duration 0.6, so step.y = 60/0.6*0.033 = 3.3 and step.x =
			// 1/0.6*0.033 = 0.055 per tick.
			float duration = Math.abs(targetPoint.y - currentPoint.y) / 100;
			if (duration < 0.5) {
				duration = 0.5f;
			}
			step.x = (targetPoint.x - currentPoint.x) / duration * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / duration * 0.033f;
		} else {
			targetPoint = null;
		}

	}
	
	private void showData(ArrayList<String> items) {
		// A null list leaves the series empty and, through updateYAxis, sets the y range to
		// 0.1-10.1.
		series.clear();
		if (items != null) { // 第i项画在x=-i处
			// Item 0 is plotted at x = 0 and later items further left; text that cannot be parsed
			// is plotted as 0.
			for (int i = items.size() - 1; i >= 0; i--) {
				float newY = GroupsHelper.parseFloatOr(items.get(i), 0.0F);
				series.add(-i, newY);
			}
		}
		updateYAxis(items);
		chartView.f();
	}

	/**
	 * 分类做点的时候，根据最大的那个点更新y轴的范围
	 * @param items
	 */
	private void updateYAxis(ArrayList<String> items) {
		float maxPoint = 0;
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				float newPoint = GroupsHelper.parseFloatOr(items.get(i), 0.0F);
				if (newPoint > maxPoint)
					maxPoint = newPoint;
			}
		}
		// For integer maxima this rounds up to the next multiple of 10, strictly above the max: 37
		// gives 40, and 40 gives 50, so the top point is never on the edge.
		float YAxisMax = maxPoint + 10 - (int)maxPoint % 10; // 取得比最大的数字大一些但是都能被10整除的数字
		// The 0.1 offsets match the initial range set in initChart.
		renderer.setYAxisMin(0.1f);
		renderer.setYAxisMax(YAxisMax + 0.1f);
	}
	
	private void selectType(String type) {
		// Choosing the current type again does nothing, so no second request is started.
		if (type.equals(selectedType)) { // 类型未变
			return;
		}
		selectedType = type;
		chartView.setDayChartType(type);
		// Only one load runs at a time; a load for a previously chosen type is cancelled before
		// anything else is shown or fetched.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (selectedType.equals("DAY")) { // 按天
			selectTimeText.setText("按天");
			// Cached values, or an empty chart, are drawn at once; the fetch below runs only when
			// this period has no cache.
			showData(dayItems);
			if (dayItems == null) { // 创建一个任务
				loadTask = new AnalyseDetailTask2(activity, groupUser.getGroup_id(), "complete_count", "day", groupUser.getUser_id(), 1, new AnalyseDetailTask2.AnalyseCallback() {
					@Override
					public void onStart() {
						// The spinner replaces the chart while the request runs, and onResult
						// restores the chart.
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper contentWrapper) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						// Cleared before drawing, so a later selection does not cancel a task that
						// has already finished; a null result leaves the cache null, and the
						// spinner is still hidden.
						loadTask = null;
						if (contentWrapper != null) {
							dayItems = contentWrapper.getItems();
							showData(dayItems);
						}
					}
				});
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}
		else if (selectedType.equals("TYPE_WEEK")) { // 按周
			selectTimeText.setText("按周");
			// The same flow as the day branch, using the "week" period and the weekItems cache.
			showData(weekItems);
			if (weekItems == null) {
				loadTask = new AnalyseDetailTask2(activity, groupUser.getGroup_id(), "complete_count", "week", groupUser.getUser_id(), 1, new AnalyseDetailTask2.AnalyseCallback() {
					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper contentWrapper) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						loadTask = null;
						if (contentWrapper != null) {
							weekItems = contentWrapper.getItems();
							showData(weekItems);
						}
					}
				});
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}
		else if (selectedType.equals("TYPE_MONTH")) { // 按月
			selectTimeText.setText("按月");
			// The same flow as the day branch, using the "month" period and the monthItems cache.
			showData(monthItems);
			if (monthItems == null) {
				loadTask = new AnalyseDetailTask2(activity, groupUser.getGroup_id(), "complete_count", "month", groupUser.getUser_id(), 1, new AnalyseDetailTask2.AnalyseCallback() {
					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper contentWrapper) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						loadTask = null;
						if (contentWrapper != null) {
							monthItems = contentWrapper.getItems();
							showData(monthItems);
						}
					}
				});
				loadTask.executeOnExecutor(NetTask.executor);
			}
		}
	}
	
	@Override
	public void setRefreshing(boolean refresh) {
		// The first refresh selects the day view, which loads it; later refreshes only call
		// chartView.f() and do not fetch again.
		if (selectedType.equals("")) {
			selectType("DAY");
		}
		else {
			chartView.f();
		}
	}
}
