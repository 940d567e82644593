/*
 * Shows a group member's weekly score as a line chart, with two band bars and a caption. bindData
 * supplies the host activity, pager position and user. onCreateView builds the chart once and
 * reattaches the same chart view when the view is recreated. setRefreshing starts a single
 * AnalyseDetailTask2 whose callback stores the score items and band limits, plots them, sizes the
 * bars and sets the caption; later calls reuse the cached items. A Handler-driven animator near
 * the end moves a point toward each queued target, drawing it into the same series.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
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
import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.custom.LoadingView;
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

public class UserScoreFragment extends DataFragment {

    /**
     * The host must be a UserCompanyAppraiseActivity, because bindData casts to it to reach its
     * pager and pending-request state.
     */
    private UserCompanyAppraiseActivity activity             = null;
    private LayoutInflater              inflater             = null;
    /**
     * The pager index that onResume compares with the host's pending request.
     */
    private int                         position             = 0;

    /**
     * Held for the fragment's lifetime so the plotted series survives view recreation.
     */
    private XYMultipleSeriesDataset     dataset              = new XYMultipleSeriesDataset();
    /**
     * Stays null until the first onCreateView, which uses it to decide whether to build the chart
     * or reattach the existing one.
     */
    private XYMultipleSeriesRenderer    renderer             = null;
    private GraphicalView               chartView;

    /**
     * Scores with index 0 as the current week; it stays null until a load succeeds, and
     * setRefreshing fetches only while it is null.
     */
    private ArrayList<String>           itemList;

    private LoadingView                 loadingView;

    private GroupInfoContent.GroupUser  groupUser            = null;

    private boolean                     needsLoad            = true;

    private TextView                    scoreHint;

    private RelativeLayout              perfectBg, goodBg;

    private UserAnalysisContent.UserAnalysis analysis;

    private RelativeLayout              chartRoot;

    private XYSeries                    series;

    /**
     * Non-null while a fetch is running, which stops setRefreshing from starting a second one.
     */
    private AnalyseDetailTask2           scoreTask            = null;

    private void bindViews(View view) {
         loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
        scoreHint = (TextView) view.findViewById(R.id.group_user_score_hint);
        perfectBg = (RelativeLayout) view.findViewById(R.id.perfect_bg);
        goodBg = (RelativeLayout) view.findViewById(R.id.good_bg);
        chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);
    }

    /**
     * Appends the current value and, once band limits are known, a label chosen by strict
     * comparison. For example, with a top minimum of 80 and a middle minimum of 60, 85 gets the
     * top label, 80 the middle one, and 60 the lowest. Unparsable values fall back to the 0 passed
     * in. With no items, only the base caption is returned.
     */
    private String buildScoreTitle(ArrayList<String> itemList) {

        String s = "\u672c\u5468\u6267\u884c\u529b\u6307\u6570";
        if (itemList == null || itemList.size() == 0) {
            return s;
        }
        s += itemList.get(0);
        if (analysis != null) {
            float curValue = GroupsHelper.parseFloatOr(itemList.get(0), 0.f);
            float min_value_for_perfect = GroupsHelper.parseFloatOr(analysis.getPerfect_min(), 0.f);
            float min_value_for_good = GroupsHelper.parseFloatOr(analysis.getGood_min(), 0.f);
            if (curValue > min_value_for_perfect) {
                s += "(优秀)";
            } else if (curValue > min_value_for_good) {
                s += "(普通)";
            } else {
                s += "(较差)";
            }
        }
        return s;
    }

    @SuppressWarnings("deprecation")
    private void initChart() {
        renderer.setAxisTitleTextSize(GroupsHelper.dpToPx(12));
        renderer.setChartTitleTextSize(GroupsHelper.dpToPx(14));
        renderer.setLabelsTextSize(GroupsHelper.dpToPx(12));
        renderer.setLegendTextSize(GroupsHelper.dpToPx(14));

        renderer.setLabelsColor(Color.BLACK);
        renderer.setShowLabels(true);

        renderer.setShowLegend(false);
        renderer.setShowTickMarks(false);
        renderer.setLegendHeight(0);

        renderer.setMargins(new int[] { GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20),
                GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(10) });

        renderer.setZoomButtonsVisible(false);

        renderer.setPointSize(8);

        // The x range of -6.9 to 0.1 fits exactly the seven points updateChart places at x = -6
        // through 0, and y covers the 0–100 score scale.
        renderer.setXAxisMax(0.1f);
        renderer.setXAxisMin(-6.9f);
        renderer.setYAxisMax(100.1);
        renderer.setYAxisMin(0.1);

        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(true, false);
        // Allows horizontal panning back to x = -30 while keeping y fixed, since panning on y is
        // turned off.
        renderer.setPanLimits(new double[] { -30, 0.1, 0.1, 100.1 });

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
        chartView = ChartFactory.p(activity, dataset, renderer, "TYPE_WEEK");
        chartView.setBackgroundColor(Color.TRANSPARENT);

        renderer.setClickEnabled(false);
        renderer.setSelectableBuffer(10);

        chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        chartView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                // keep the pager from stealing horizontal drags on the chart
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    activity.getViewPager().requestDisallowInterceptTouchEvent(true);
                } else if (motionevent.getAction() == MotionEvent.ACTION_CANCEL
                        || motionevent.getAction() == MotionEvent.ACTION_UP) {
                    activity.getViewPager().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the chart still receive and handle the touch, so it can
                // pan.
                return false;
            }
        });

        addSeries();
    }

    /**
     * Creates the only series, titled "Series 1" on an empty dataset, and keeps it in the field
     * that updateChart and the animator write to. The local renderer shadows the field, so
     * this.renderer is the multi-series renderer.
     */
    private void addSeries() {
        String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);

        XYSeries series = new XYSeries(seriesTitle);
        dataset.addSeries(series);
        this.series = series;

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        this.renderer.addSeriesRenderer(renderer);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(false);
        renderer.setPointStrokeWidth(3);
        renderer.setColor(0xff35b5e6);

        renderer.setLineWidth(3);

        chartView.f();
    }

    /**
     * Rebuilds the series from scratch, looping backwards so points are added in rising x order.
     * For example, [70, 55, 40] gives (-2,40), (-1,55) and (0,70). Unparsable entries plot as 0.
     */
    private void updateChart(ArrayList<String> itemList) {
        series.clear();
        if (itemList != null) {
            for (int i = itemList.size() - 1; i >= 0; i--) {
                float value = GroupsHelper.parseFloatOr(itemList.get(i), 0);
                series.add(-i, value);
            }
        }
        updateBarHeights(itemList);
        chartView.f();
    }

    private void setBarHeight(RelativeLayout bar, float radio) {
        // radio is a fraction of 140dp, so 0.2 gives 28dp in pixels; the bar's parent must be a
        // LinearLayout for the params cast to hold.
        int height = (int) (radio * GroupsHelper.dpToPx(140));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
        params.height = height;
        bar.setLayoutParams(params);
    }

    private void updateBarHeights(ArrayList<String> itemList) {
        // Each bar's height is its band width in score points times 0.01. For example, a top band
        // from 80 to 100 gives 0.2, which is 28dp. Without band limits, the bars keep their layout
        // height.
        if(analysis != null){
            float perfect_radio = 0.01f * (GroupsHelper.parseIntOr(analysis.getPerfect_max(), 0)
                    - GroupsHelper.parseIntOr(analysis.getPerfect_min(), 0));
            float good_radio = 0.01f * (GroupsHelper.parseIntOr(analysis.getGood_max(), 0)
                    - GroupsHelper.parseIntOr(analysis.getGood_min(), 0));
            setBarHeight(perfectBg, perfect_radio);
            setBarHeight(goodBg, good_radio);
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so one must exist.
     */
    public UserScoreFragment() {
    }

    @Override
    public void bindData(Activity act, Object data, int position) {
        activity = (UserCompanyAppraiseActivity) act;
        this.position = position;
        groupUser = (GroupInfoContent.GroupUser) data;
    }

    @Override
    public void setRefreshing(boolean forced) {
        if (!forced) {
            if (itemList == null && scoreTask == null) {
                scoreTask = new AnalyseDetailTask2(activity, groupUser.getGroup_id(), "score",
                        "week", groupUser.getUser_id(), 1, new AnalyseDetailTask2.AnalyseCallback() {

                            @Override
                            public void onStart() {
                                // The chart stays hidden behind the loading view until the result
                                // arrives.
                                loadingView.setVisibility(View.VISIBLE);
                                chartRoot.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper) {
                                loadingView.setVisibility(View.INVISIBLE);
                                chartRoot.setVisibility(View.VISIBLE);
                                // Cleared before the null check, so a failed fetch with a null
                                // wrapper lets the next setRefreshing retry.
                                scoreTask = null;
                                if (wrapper != null) {
                                    itemList = wrapper.getItems();
                                    analysis = wrapper.getLevel();
                                    updateChart(itemList);
                                    scoreHint.setText(buildScoreTitle(itemList));
                                }
                            }

                        });
                scoreTask.executeOnExecutor(NetTask.executor);
            } else {
                scoreHint.setText(buildScoreTitle(itemList));
                updateBarHeights(itemList);
            }
            chartView.f();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.page_group_user_appraise_score, viewgroup, false);
        bindViews(view);

        // renderer is still null only on the first view creation; the else branch reuses the chart
        // view built then.
        if (renderer == null) {
            renderer = new XYMultipleSeriesRenderer();
            initChart();
        } else {
            // the chart survives view recreation; just reattach it
            chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here is required because a view can have only one parent, and the next
        // onCreateView adds the same chartView to a new chartRoot.
        chartRoot.removeView(chartView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the host has marked this page as pending, then clears the mark so it
        // happens once.
        if (activity.getPendingRequest() == position) {
            activity.clearPendingRequest();
            setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Animation state: a queue of points still to draw, the moving point, its target (always the
     * head of the queue while non-null), the per-tick increment, and a flag marking that the last
     * series point is a fixed one just placed.
     */
    ArrayList<PointF> points        = new ArrayList<PointF>();
    PointF            currentPoint  = null;
    PointF            targetPoint  = null;
    PointF            step         = new PointF();
    boolean           justStarted  = false;

    Handler           handler      = new Handler();
    /**
     * Ticks every 30 ms. Each tick moves the current point by step and removes the last series
     * point, which is the moving one from the previous tick, unless that point is the fixed one
     * just placed. Once x reaches the target, advancePoint fixes the target in place; otherwise
     * the moved point is drawn again. It stops when the queue is empty and there is no target.
     */
    private Runnable  animator     = new Runnable() {

                                       @Override
                                       public void run() {
                                           if (targetPoint == null
                                                   && points.size() == 0) {
                                               return;
                                           } else if (targetPoint == null) {
                                               advancePoint();
                                               handler.postDelayed(animator, 30);
                                           } else {
                                               currentPoint.x += step.x;
                                               currentPoint.y += step.y;
                                               if (justStarted)
                                                   justStarted = false;
                                               else
                                                   series.remove(series.getItemCount() - 1);
                                               if (currentPoint.x >= targetPoint.x)
                                                   advancePoint();
                                               else
                                                   addPoint(currentPoint.x, currentPoint.y);
                                               handler.postDelayed(animator, 30);
                                           }
                                       }

                                   };

    private void addPoint(double x, double y) {
        series.add(x, y);
        chartView.f();
    }

    /**
     * Fixes the queue head in the series and aims at the next point. turn is |dy|/100, but never
     * less than 0.5. For example, going from (0,20) to (1,80) gives turn 0.6, step.x ≈ 0.055 and
     * step.y = 3.3, which reaches x ≥ 1 after 19 ticks. For dy = 20, turn is raised to 0.5, giving
     * step.x = 0.066 and 16 ticks.
     */
    private void advancePoint() {
        currentPoint = points.get(0);
        addPoint(currentPoint.x, currentPoint.y);
        points.remove(0);
        justStarted = true;
        if (points.size() != 0) {
            targetPoint = points.get(0);
            float turn = Math.abs(targetPoint.y - currentPoint.y) / 100.f;
            if (turn < 0.5f)
                turn = 0.5f;
            step.x = (targetPoint.x - currentPoint.x) / turn
                    * 0.033f;
            step.y = (targetPoint.y - currentPoint.y) / turn
                    * 0.033f;
        } else {
            targetPoint = null;
        }
    }
}
