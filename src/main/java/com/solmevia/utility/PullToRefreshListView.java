/*
 * A list view that shows a refresh header when the user drags down from the top. The header is
 * hidden by a negative top padding equal to its measured height. onTouchEvent moves a state
 * machine through DONE, PULL, RELEASE and REFRESHING, and uncovers the header in step with half
 * the drag distance. Releasing in RELEASE starts the loading animation and calls onRefresh after
 * one second. The header then stays open until finishRefresh or stopRefresh returns the state to
 * DONE. The view is its own scroll listener and forwards events to any external one; it also
 * tracks the first visible row, so a pull starts only at the top.
 */
package com.solmevia.utility;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvenix.custom.BaseListView;
import com.valmedor.www.R;

import pl.droidsonroids.gif.GifImageView;

public class PullToRefreshListView extends BaseListView implements AbsListView.OnScrollListener {
	private static final int STATE_RELEASE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_DONE = 3;
	private LayoutInflater inflater;
	private LinearLayout headerView;
	private boolean headerShown = false;
	private int firstVisibleItem;
	/**
	 * setOnScrollListener stores an outside listener here. This class stays the list's real
	 * listener and forwards each event.
	 */
	private AbsListView.OnScrollListener externalScrollListener;
	private int headerWidth;
	private int headerHeight;
	/**
	 * The y position where the current pull began; drag offsets are measured from it.
	 */
	private int startY;
	private boolean pulling;
	private int refreshState = STATE_DONE;
	public OnRefreshListener onRefreshListener;
	private boolean enableRefresh = true;
	private ImageView loadingImage;
	private long lastRefreshTime;
	private  final  String logTag = getClass().getSimpleName();
	
	
	/**
	 * motifyRefreshlistener
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	};
	
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(logTag, "");
		initHeader(context);
		Log.i(logTag, "");
	}
	
	/**
	 * DONE collapses the header and REFRESHING opens it fully. PULL and RELEASE leave the padding
	 * to onTouchEvent, which sets it from the drag.
	 */
	private void updateHeaderState() {
		switch (refreshState) {
		case STATE_DONE:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			headerView.invalidate();
			Log.v(logTag, "");
			break;
		case STATE_PULL:
			Log.v(logTag, "当前状态，下拉刷新");
			break;
		case STATE_RELEASE:
			Log.v(logTag, "当前状态，松开刷新");
			break;
		case STATE_REFRESHING:
			headerView.setPadding(0, 0 , 0, 0);
			headerView.invalidate();
			Log.v(logTag, "当前状态,正在刷新...");
			startLoadingAnimation();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化刷新控件
	 * @param context
	 */
	private void initHeader(Context context)
	{
		inflater = LayoutInflater.from(context);
		// Inflating with a null parent leaves the header without layout params, so measureView
		// falls back to defaults.
		headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header, null);
		loadingImage = (GifImageView) headerView.findViewById(R.id.head_pull_refresh_img);
		// The header is measured before it is attached, so its height is known in time to hide it.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();
		//未刷新时收起header
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();
		Log.v(logTag, "width:" + headerWidth + " height:"+headerHeight);
		//listview增加刷新的头
		addHeaderView(headerView);
		// super is called because this class's own setOnScrollListener only stores the external
		// listener.
		super.setOnScrollListener(this);
	}
	
	/**
	 * 测量前头的size
	 * @param child
	 */
	private void measureView(View child) {		
		//布局参数
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if(p == null)
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Parent spec 0 is UNSPECIFIED with size 0. A MATCH_PARENT or WRAP_CONTENT width is
		// therefore measured without limit, while a fixed width becomes EXACTLY.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		
		//测试高度
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a positive fixed height is enforced; otherwise the header takes its natural height.
		if(lpHeight > 0)
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}
		else
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	private void notifyRefreshListener()
	{
		if(onRefreshListener != null)
		{
			// The list, not the header image: a header stays detached until the list has an
			// adapter, and a detached view runs nothing it is given.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefreshListener.onRefresh();					
				}
			}, 1000);
		}
	}
	
	private void startLoadingAnimation()
	{
		loadingImage.setImageResource(R.drawable.waitanimation);
		// Posting defers start() until the new drawable is set on the view. The cast throws unless
		// waitanimation inflates to an AnimationDrawable.
		loadingImage.post(new Runnable(){
			@Override
			public void run() {
				((AnimationDrawable)(loadingImage.getDrawable())).start();
			}
		});
		
	}
	
	/**
	 * 完成刷新列表，收起刷新的headerView
	 */
	public void finishRefresh() {
		// Has the same effect as stopRefresh: it collapses the header, and does nothing when the
		// state is already DONE.
		if (refreshState != STATE_DONE) {
			refreshState = STATE_DONE;
			updateHeaderState();
		}
	}
	
	/**
	 * 停止刷新
	 */
	public void stopRefresh() {
		if(refreshState != STATE_DONE){
			refreshState = STATE_DONE;
			updateHeaderState();
		}
	}
	
	/**
	 * 刷新请求
	 */
	public void refresh() {
		// setSelection(0) scrolls to the top so the opened header is visible. The listener call is
		// still delayed by one second.
		if(enableRefresh) {
			refreshState = STATE_REFRESHING;
			setSelection(0);
			updateHeaderState();
			notifyRefreshListener();
			pulling = false;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The header is row 0, so 0 here means the list is at its top, where a pull may begin.
		this.firstVisibleItem = firstVisibleItem;
		if(externalScrollListener != null)
			externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(externalScrollListener != null)
			externalScrollListener.onScrollStateChanged(view, scrollState);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With refresh disabled the state is forced to DONE, and the event goes to the list
		// untouched.
		if (!enableRefresh) {
			refreshState = STATE_DONE;
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstVisibleItem == 0 && !pulling)
			{
				startY = (int) ev.getY();
				pulling = true;
				Log.v(logTag, "在down时候记录当前位置‘");
			}
			
			break;
		case MotionEvent.ACTION_UP:
			// From RELEASE, lifting starts a refresh. From PULL, the header collapses. DONE and
			// REFRESHING are left as they are.
			if (refreshState == STATE_RELEASE || refreshState == STATE_DONE) {
				if (refreshState == STATE_RELEASE) {
					refreshState = STATE_REFRESHING;
					this.updateHeaderState();
					this.notifyRefreshListener();
					Log.v(logTag, "由松开刷新状态，到done状态");
				}
			}
			
			else if(refreshState== STATE_PULL)
			{
				refreshState = STATE_DONE;
				this.updateHeaderState();
				Log.v(logTag, "由下拉刷新状态，到done状态");
			}
			pulling = false;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			if (refreshState == STATE_PULL || refreshState == STATE_RELEASE) {
				refreshState = STATE_DONE;
				this.updateHeaderState();
			}
			pulling = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			// The drag counts at half speed. With startY 100 and y 300, tempY is 200, so the
			// offset tempY - startY is 100.
			int tempY = (int) (startY + (int)(y - startY)*0.5f);
			// This lets a pull begin partway through a gesture once the list reaches the top.
			// tempY equals startY, so the offset starts at 0.
			if (!pulling && firstVisibleItem == 0) {
				Log.v(logTag, "在move时候记录下位置");
				pulling = true;
				startY = (int) y;
				tempY = startY;
			}
			
			// The blocks run in order, and a state changed in one block is checked again in the
			// next. Because DONE is checked last, a drag past headerHeight from DONE becomes PULL
			// on this move and RELEASE on the next.
			if(refreshState != STATE_REFRESHING && pulling)
			{
				//可以松开刷新了
				if (refreshState == STATE_RELEASE) {
					//往上推了，推到未满屏幕高度
					if (tempY - startY < headerHeight && tempY - startY > 0) {
						refreshState = STATE_PULL;
						this.updateHeaderState();
						Log.v(logTag, "由松开刷新状态转变到下拉刷新状态");
					} else if (tempY - startY <= 0) {
						refreshState = STATE_DONE;
						this.updateHeaderState();
						Log.v(logTag, "由松开刷新状态转变到done状态");
					}
				}
				
				//似乎没满足拉开的额条件
				if (refreshState == STATE_PULL) {
					//可以松开刷新
					if (tempY - startY >= headerHeight) {
						refreshState = STATE_RELEASE;
						this.updateHeaderState();
						Log.v(logTag, "由done或者下拉刷新状态转变到松开刷新");
					} 
					//还是没有拉动到
					else if (tempY - startY <= 0) {
						refreshState = STATE_DONE;
						this.updateHeaderState();
						Log.v(logTag, "由DOne或者下拉刷新状态转变到done状态");
					}
				}
				
				if(refreshState == STATE_DONE)
				{
					if(tempY - startY > 0)
					{
						refreshState = STATE_PULL;
						this.updateHeaderState();
					}
				}
				
				if(refreshState == STATE_PULL)
				{
					// Padding equals offset minus headerHeight. With headerHeight 80 and offset
					// 30, the padding is -50, so 30 px of the header shows.
					int paddingTop = -1*headerHeight + (tempY - startY);
					headerView.setPadding(0, paddingTop, 0, 0);
					headerView.invalidate();
				}
				else if(refreshState == STATE_RELEASE)
				{
					// Same formula as for PULL. An offset of 120 gives padding 40, leaving extra
					// space above the fully shown header.
					int paddingTop = (tempY - startY) - headerHeight;
					headerView.setPadding(0,paddingTop, 0, 0);
					headerView.invalidate();
				}
			}
			break;
			
		default:
			break;
		}

		// Every event, including those that changed the pull state, still reaches the list so it
		// scrolls normally.
		return super.onTouchEvent(ev);
	}
	
	/**
	 * 启用或者禁用刷新
	 * @param enableRefresh
	 */
	public void setEnableRefresh(boolean enableRefresh) {
		this.enableRefresh = enableRefresh;
	}
	
	/**
	 * 设置刷新监听
	 * @param onRefreshListener
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		this.onRefreshListener = onRefreshListener;
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.externalScrollListener = l;
	}
	
	public void setTextColor(int color)
	{
	}

	
}
