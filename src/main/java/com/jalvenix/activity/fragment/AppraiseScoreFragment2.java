/*
 * Shows a user's recent daily scores as an animated line chart over colored band backgrounds, with
 * a summary sentence and a share button. bind stores the analysis data, onCreateView builds the
 * views and chart from it, and refreshData turns the score list into a queue of points that the
 * animator runnable draws one segment at a time through advancePoint and addPoint. The animator,
 * advancePoint and addPoint share currentPoint, targetPoint, step, skipRemove and points, and all
 * of them run on the main thread through handler. onResume loads the user profile the share button
 * needs and reports a completed share in the background.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.AppraiseActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserAnalysisContent.Score;
import com.jalvenix.content.UserAnalysisContent.UserAnalysis;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.valmedor.www.wxapi.WXEntryActivity;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AppraiseScoreFragment2 extends TabBaseFragment
{
	private LayoutInflater inflater = null;
	private GraphicalView chartView;
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	private XYMultipleSeriesRenderer renderer = null;
	private UserAnalysisContent.UserAnalysis analysis = null;
	private RelativeLayout chartRoot;
	private TextView scoreHint;
	private boolean firstRun = true;
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private LinearLayout shareWeixinBtn;
	private TextView shareWeixinBtnText;
	private UserProfile userProfile;
	
	/**
	 * Moving tip of the line and the next fixed point it travels to; targetPoint is null before
	 * the first point is placed and after the last one.
	 */
	PointF currentPoint = null;
	PointF targetPoint = null;
	/**
	 * Per-tick x and y increments, set by advancePoint from the gap to targetPoint.
	 */
	PointF step = new PointF();
	/**
	 * Set right after a fixed point is added, so the next tick keeps that point in the series
	 * instead of removing it as if it were the previous moving tip.
	 */
	boolean skipRemove = false;
	Handler handler = new Handler();
	
	// Moves the line end toward the next score point every 30 ms
	private Runnable animator = new Runnable()
    {
        @Override
        public void run()
        {        	
        	// Nothing left to draw: returning without reposting ends the animation.
        	if(targetPoint == null && points.size() == 0)
        		return;
        	
        	// First tick: place the oldest point before any movement starts.
        	if(targetPoint == null)
    		{
    			advancePoint();
    			handler.postDelayed(animator, 30);
    			return;
    		}
    		
        	currentPoint.x += step.x;
    		currentPoint.y += step.y;
    		
    		// The series' last item is normally the tip drawn on the previous tick, and removing
    		// it before adding the new tip keeps a single moving item; right after advancePoint
    		// the last item is a fixed point and must stay.
    		if(skipRemove)
    			skipRemove = false;
    		else
    			series.remove(series.getItemCount()-1);
    		
    		// Once the tip reaches or passes the target's x, the target itself is added as a fixed
    		// point rather than an overshooting tip.
    		if(currentPoint.x >= targetPoint.x)
    		{
    			advancePoint();
    		}
    		else
    		{
    			addPoint(currentPoint.x, currentPoint.y);
    		}
        	
        	handler.postDelayed(animator, 30);
        }
    };

	/**
	 * Points still to be drawn, oldest day first; advancePoint consumes them from the front.
	 */
	private ArrayList<PointF> points = new ArrayList<PointF>();
	
	private void initViews(View view)
	{
		perfectBg = (RelativeLayout) view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) view.findViewById(R.id.good_bg);
		scoreHint = (TextView) view.findViewById(R.id.score_hint);
		// Reads analysis, so bind must have run before onCreateView.
		scoreHint.setText(buildScoreText());
		
		chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);
		shareWeixinBtn = (LinearLayout) view.findViewById(R.id.share_weixin_btn);
		shareWeixinBtnText = (TextView) view.findViewById(R.id.share_weixin_btn_text);
		
		shareWeixinBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// userProfile is filled in onResume, and the share URL needs its id.
				if(userProfile == null)
					return;
				WeChatShare weChatShare = new WeChatShare(activity);
				String title = scoreHint.getText().toString();
				weChatShare.shareWebpageWithBitmap(buildShareBitmap(), scoreHint.getText().toString(), title, buildShareUrl(), true);
			}
		});
	}
	
	private String buildScoreText()
	{
		// Missing or unparsable values fall back to 0. The comparisons are strict, so a score
		// equal to perfect_min gets the middle label and one equal to good_min the lowest.
		float today = GroupsHelper.parseFloatOr(analysis.getToday_score(), 0);
		float perfect = GroupsHelper.parseFloatOr(analysis.getPerfect_min(), 0);
		float good = GroupsHelper.parseFloatOr(analysis.getGood_min(), 0);
		String text = "你的执行力指数" + analysis.getToday_score();
		if(today > perfect)
			text += "(优秀)";
		else if(today > good)
			text += "(普通)";
		else
			text += "(较差)";
		// Entry 1 of the score list is treated as the previous day, so the comparison clause needs
		// at least two entries.
		if(analysis.getScores().size() >= 2)
		{
			float yestoday = GroupsHelper.parseFloatOr(analysis.getScores().get(1).getToday_score(), 0);
			if(today > yestoday)
				text += ",比昨天进步了";
			else if(today == yestoday)
				text += ",和昨天一样";
			else
				text += ",比昨天退步了";
		}
		return text;
	}
	
	private String buildShareUrl()
	{
		String url = "http://share.example/show/" + userProfile.getId() + "/" + UserSession.getCompanyId();
		return url;
	}
	
	private void setupChart()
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
		renderer.setMargins(new int[] {GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(20),  GroupsHelper.dpToPx(20), GroupsHelper.dpToPx(10)});
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);
		
		// The x axis spans -6.9 to 0.1 so the seven points x = -6 to 0 built in refreshData fit
		// with a small margin; y covers the 0 to 100 score range.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		
		updateBackgroundHeights();
		
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(false);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setGridColor(0xFFD4D1CA);
		
		renderer.setShowGrid(true);
        renderer.setXLabels(7);
        renderer.setXLabelsAlign(Align.CENTER);
        renderer.setYLabels(5);
        renderer.setYLabelsAlign(Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		
		chartView =  ChartFactory.p(activity, dataset, renderer, "DAY");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Must come after chartView is assigned, because addSeriesRenderer dereferences it.
		addSeriesRenderer();
		
		// While a finger is down on the chart, the pager is asked not to intercept, so it does not
		// take over the drag; returning false still lets the chart view receive the event. The
		// host must be an AppraiseActivity or the cast throws.
		chartView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					((AppraiseActivity)activity).getPager().requestDisallowInterceptTouchEvent(true);
				else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					((AppraiseActivity)activity).getPager().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
	}
	
	/**
	 * Takes the head of points as the new fixed point and aims at the next one. The gap is divided
	 * by times = |dy| / 100, at least 0.5, then scaled by 0.033: from (-6, 40) to (-5, 90) times
	 * is 0.5 and step is (0.066, 3.3), about 16 ticks; from (-6, 0) to (-5, 100) times is 1 and
	 * step is (0.033, 3.3), about 31 ticks, so bigger jumps take longer.
	 */
	private void advancePoint()
	{
		// The animator later mutates currentPoint, but the series was given plain coordinates, so
		// the plotted fixed point does not move.
		currentPoint = points.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		points.remove(0);
		skipRemove = true;
		
		if(points.size() != 0)
		{
			targetPoint = points.get(0);
			float distance = Math.abs(targetPoint.y - currentPoint.y);
			float times = distance / 100.0f;
			if(times < 0.5)
				times = 0.5f;
			step.x = (targetPoint.x - currentPoint.x) / times * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / times * 0.033f;
		}
		else
		{
			// No target left: the next animator tick finds points empty and stops.
			targetPoint = null;
		}
	}
	
	private void addPoint(double x, double y)
	{
		series.add(x, y);
		chartView.f();
	}
	
	private void addSeriesRenderer()
	{
		// Only the first call creates the series and its renderer; later calls, such as when
		// onCreateView runs again for a new view, reuse the existing series so no second line is
		// added here.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);

		if(series != null)
		{
			chartView.f();
			return;
		}
		series = new XYSeries(seriesTitle);
		dataset.addSeries(series);

		XYSeriesRenderer currentRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(currentRenderer);
		currentRenderer.setPointStyle(PointStyle.CIRCLE);
		currentRenderer.setFillPoints(false);
		currentRenderer.setPointStrokeWidth(3);
		currentRenderer.setColor(0xFF35B5E6);
		currentRenderer.setLineWidth(3.0f);
		chartView.f();
	}
	
	private void setLayoutHeight(RelativeLayout view, float number)
	{
		// The factor scales a 140 dp height: a band 20 score points wide gives 0.2 and 28 dp. The
		// view's layout params must be LinearLayout.LayoutParams or the cast throws.
		int h = (int) (GroupsHelper.dpToPx(140) * number);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.height = h;
		view.setLayoutParams(params);
	}
	
	private void updateBackgroundHeights()
	{
		// Each band size is max minus min of its range, parsed as integers with 0 on failure, then
		// turned into a fraction of 100.
		float perfect = GroupsHelper.parseIntOr(analysis.getPerfect_max(), 0) - GroupsHelper.parseIntOr(analysis.getPerfect_min(), 0);
		float good = GroupsHelper.parseIntOr(analysis.getGood_max(), 0) - GroupsHelper.parseIntOr(analysis.getGood_min(), 0);
		
		perfect *= 0.01f;
		good *= 0.01f;
		
		setLayoutHeight(perfectBg, perfect);
		setLayoutHeight(goodBg, good);
	}
	
	private Bitmap buildShareBitmap()
	{
		float today = GroupsHelper.parseFloatOr(analysis.getToday_score(), 0);
		float perfect = GroupsHelper.parseFloatOr(analysis.getPerfect_min(), 0);
		float good = GroupsHelper.parseFloatOr(analysis.getGood_min(), 0);
		int color = 0xFF5BC3EA;
		// Same thresholds as buildScoreText, so the bitmap color matches the label in the hint
		// text.
		if(today > perfect)
			color = 0xFF5BC3EA;
		else if(today > good)
			color = 0xFFFDC75B;
		else
			color = 0xFFFE6869;
		
		Bitmap bitmap = null;
		try
		{
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(color);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Align.CENTER);
			paint.setColor(Color.WHITE);
			paint.setTextSize(GroupsHelper.dpToPx(18));
			
			FontMetrics fontMetrics = paint.getFontMetrics();
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			// Centers the text vertically in the 100-pixel square: with top -20 and bottom 5,
			// fontHeight is 25 and the baseline is 100 - 37.5 - 5 = 57.5.
			float textBaseY = 100 - (100 - fontHeight) / 2 - fontMetrics.bottom;
			
			canvas.drawText(analysis.getToday_score(), 50, textBaseY, paint);
		}
		catch(OutOfMemoryError e)
		{
			// If createBitmap runs out of memory the method returns null, and that null goes on to
			// the share call.
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId, TabPagerAdapter adapter)
	{
		// Only stores the data; the views are built from it later in onCreateView.
		this.attachHost(activity, tabId, adapter);
		this.analysis = (UserAnalysis) data;
	}

	@Override
	public void refreshData(boolean lazyLoad)
	{
		// Lazy-load calls are ignored; onResume calls this with false when the host's pending
		// request names this tab.
		if(lazyLoad)
			return;
		if(firstRun)
		{
			firstRun = false;
			// Walks the scores from the last index down so the oldest entry comes first; entry i
			// gets x = -i, so seven scores give points from x = -6 to 0. The queue is built and
			// the animation started after 1 s only on the first call; later calls just call
			// chartView.f.
			for(int i = analysis.getScores().size() - 1 ; i >= 0 ; i--)
			{
				Score score = analysis.getScores().get(i);
				PointF point = new PointF((float)(-i), GroupsHelper.parseFloatOr(score.getToday_score(), 0));
				points.add(point);
			}
			handler.postDelayed(animator, 1000);
		}
		else
			chartView.f();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_appraise_score, container, false);
		initViews(view);
		// The renderer is kept across view recreation, while setupChart adds a new chart view to
		// the newly inflated layout.
		if(renderer == null)
			renderer = new XYMultipleSeriesRenderer();
		setupChart();
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Reports a completed share for the current user off the main thread, then checks the response
	 * on the main thread; content stays null when no profile was loaded.
	 */
	private class ProfileLoadTask extends AsyncTask<Void, Void, Void>
	{
		private BaseContent content = null;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			if(userProfile != null)
			{
				content = GroupApi.shareWeixinSuccess(userProfile.getId(), userProfile.getToken());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			GroupsHelper.checkResponse(content, activity, false);
			return;
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refreshed on every resume so the share button and ProfileLoadTask use the current
		// session user.
		userProfile = UserSession.getCurrentUser();
		
		//检查懒加载
		if(activity.getPendingRequest() == this.tabId)
		{
			activity.clearPendingRequest();
			this.refreshData(false);
		}
		if(WXEntryActivity.isShareSuccess)
		{
			// The static flag is cleared before the task starts, so each successful share is
			// reported once.
			WXEntryActivity.isShareSuccess = false;
			new ProfileLoadTask().executeOnExecutor(NetTask.executor);
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
}
