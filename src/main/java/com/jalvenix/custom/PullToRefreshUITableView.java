/*
 * Adds pull-to-refresh to a UITableView: a measured header sits above the rows, hidden by a
 * negative top padding, and an internal scroll listener records the first visible position.
 * onTouchEvent starts tracking a drag only when that position is 0, moves the header and steps
 * through DONE, PULL, RELEASE and REFRESHING. Releasing in RELEASE shows the header whole, starts
 * the loading animation on its image and posts onRefresh to the registered listener one second
 * later. setRefreshDone or cancelRefresh hides the header again.
 */
package com.jalvenix.custom;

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

import com.valmedor.www.R;

public class PullToRefreshUITableView extends UITableView {
	private final static String TAG="PullToRefreshListView";
	private int currentState=STATE_DONE;//刷新的状态
	private final static int STATE_PULL=1;//下拉刷新的状态
	private final static int STATE_RELEASE=0;//松开的状态
	private final static int STATE_REFRESHING=2;//刷新状态
	private final static int STATE_DONE=3;//刷新结束的状态

	private OnScrollListener scrollListener;
	private LayoutInflater inflater;
	private LinearLayout headerView;
	private ImageView headImage;//刷新时候的图标
	private int firstVisibleItem;//第一个可见的位置
	/**
	 * Set when a drag's start point is stored in startY, and cleared on ACTION_UP and
	 * ACTION_CANCEL so the next gesture records its own start.
	 */
	private boolean hasRecordedStart;
	private int startY;//单击的纵坐标
	private int headerWidth;//header的宽度
	private int headerHeight;//header的高度
	
	public PullToRefreshUITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		//设置下拉刷新头部视图
		init(context);
	}
	/**
	 * Runs from the constructor; the header must be measured here because it has no parent yet, so
	 * getMeasuredHeight would otherwise be 0 and leave nothing to hide.
	 */
	private void init(Context context){
		inflater=LayoutInflater.from(context);
        headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header, null);
        //从资源中找到图片视图
        headImage=(ImageView) headerView.findViewById(R.id.head_pull_refresh_img);
        //先必须先测定头部布局的高宽
        measureView(headerView);
        //获得头部的高宽
        headerHeight=headerView.getMeasuredHeight();
        headerWidth=headerView.getMeasuredWidth();
        //设置页边距离，将头部分隐藏
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();
		Log.v("size", "width:"+headerWidth+" height:"+headerHeight);
		//将头部添加到视图中
		addHeaderView(headerView);
		// Registered on the parent directly because this class's setOnScrollListener only stores
		// an outside listener; this listener forwards each call to it after saving
		// firstVisibleItem.
		super.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollListener!=null){
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				PullToRefreshUITableView.this.firstVisibleItem=firstVisibleItem;
				if(scrollListener!=null){
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});//自己监听滚动，用来记录第一个可见的位置
	}
	/**
	 * Only DONE and REFRESHING set the header padding. Entering REFRESHING also calls
	 * showLoadingAnimation() each time, whether from a touch or from startRefresh.
	 */
	private void updateHeaderState(){
		switch (currentState) {
		case STATE_DONE:
			//刷新结束，隐藏头部
			headerView.setPadding(0,-1 * headerHeight, 0, 0);
			headerView.invalidate();	
			Log.v(TAG,"当前状态，done");
			break;
		case STATE_RELEASE:
			//松开刷新
			Log.v(TAG,"当前状态，松开刷新");
			break;
		case STATE_PULL:
			//下拉刷新
			Log.v(TAG,"当前状态，下拉刷新");
			break;
		case STATE_REFRESHING:
			//正在刷新，完整显示头部
			headerView.setPadding(0,0,0,0);
			headerView.invalidate();
			Log.v(TAG,"当前状态,正在刷新...");
			showLoadingAnimation();
			break;
		}
		
	}
	/**
	 * Missing layout params are treated as full width and wrap-content; a positive fixed height is
	 * measured exactly, otherwise UNSPECIFIED lets the header report its natural height.
	 */
	private void measureView(View child){
		//初始化child
		ViewGroup.LayoutParams lp ;
		lp=child.getLayoutParams();
		if(lp==null){
			lp=new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec=ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight=lp.height;
		int childHeightSpec;
		if(lpHeight>0){
			childHeightSpec=MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}else{
			//未指定头部视图的高度，那么便测定
			childHeightSpec=MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		//对头部视图进行测定
		child.measure(childWidthSpec, childHeightSpec);
	}
	//--------------------------------------------------------------------------------
	
	public void setOnRefreshListener(TableRefreshListener l){
		//先保存在变量中
		refreshListener=l;
	}
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		//重写，只需要把监听器记录下来,主要是为了不覆盖自己设置的scroll监听器
		scrollListener=l;
	}

	//--------------------------------------------------------------------------------------
	//刷新监听器
	public interface TableRefreshListener{
		public void onRefresh();
	}
	
	public TableRefreshListener refreshListener;
	private final Runnable refreshCallback=new Runnable() {
		@Override
		public void run() {
			refreshListener.onRefresh();
		}
	};
	//延迟一秒后通知刷新监听器
	private void scheduleRefreshCallback(){
		if(refreshListener!=null){
			// onRefresh runs on the UI thread 1000 ms after the header is shown. Nothing is posted
			// without a listener, and a callback still pending is replaced, so it runs once.
			headImage.removeCallbacks(refreshCallback);
			headImage.postDelayed(refreshCallback, 1000);
		}
	}
	/**
	 * The cast in the posted task needs waitanimation to load as an AnimationDrawable; posting
	 * runs start() later on the UI thread, after the image holds the new drawable.
	 */
	private void showLoadingAnimation(){
		//设置等待动画
		headImage.setImageResource(R.drawable.waitanimation);
		headImage.post(new Runnable() {
			@Override
			public void run() {
				((AnimationDrawable)headImage.getDrawable()).start();
			}
		});
	}
	private void hideLoadingAnimation(){
		//停止动画
		headImage.post(new Runnable() {
			@Override
			public void run() {
				((AnimationDrawable)headImage.getDrawable()).stop();
				
			}
		});
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	//根据手指的移动更新下拉刷新的状态和头部的位置
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//如果在第一个出得down时候记录下当前的y轴，然后在move的时候
		//得到当前的y轴，减去记录中的y轴，如果为正值，表示，向下移动。
		int action=event.getAction();
		int y=(int) event.getY();
		// Example with a 60-pixel header: down at y 100 sets startY 100. Moving to 130 gives a
		// drag of 30, so DONE becomes PULL and the padding -30. Moving to 170 gives 70, so PULL
		// becomes RELEASE and the padding 10. ACTION_UP then enters REFRESHING.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			//记录按下的位置
			if(firstVisibleItem==0&&!hasRecordedStart){
				//当到第一个位置的时候，第一次
				startY=(int) event.getY();
				hasRecordedStart=true;
				Log.v(TAG, "在down时候记录当前位置‘");
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(!hasRecordedStart&&firstVisibleItem==0){
				//如果第一项可见，同时还没有记录开始位置
				Log.v(TAG, "在move时候记录下位置");
				hasRecordedStart=true;
				startY=y;
			}
			//当前状态不能为正在刷新状态，而且已经记录了开始位置
			if(currentState!=STATE_REFRESHING&&hasRecordedStart){
				//如果当前出于释放状态，即上次的时候是松开刷新的状态
				if(currentState==STATE_RELEASE){
					//上推到不足头部高度的位置，表示，会重新进入下拉刷新状态
					if(y-startY<headerHeight&&(y-startY)>0){
						currentState=STATE_PULL;
						updateHeaderState();
						Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
					}else if(y-startY<=0){//不是下拉刷新状态，而退回了
						//当前y-最开始的y为负值，表示，已经小于初始值了
						//则将当前状态设置为done状态
						currentState=STATE_DONE;
						updateHeaderState();
						Log.v(TAG, "由松开刷新状态转变到done状态");
					}
				}
				//如果当前出于下拉刷新状态
				if(currentState==STATE_PULL){
					//判断y减去初始位置是否大于等于headerHeight
					if(y-startY>=headerHeight){
						currentState=STATE_RELEASE;
						updateHeaderState();
						Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
					}else if(y-startY<=0){//如果y-startY<=0，则已退回去了
						currentState=STATE_DONE;
						updateHeaderState();
						Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
					}
				}
				//处于done状态并向下拉，就是用户初次下拉
				if(currentState==STATE_DONE&&(y-startY)>0){
					currentState=STATE_PULL;
					updateHeaderState();
				}
				//更新头部视图的位置
				if(currentState==STATE_PULL){
					headerView.setPadding(0, -1 * headerHeight+(y-startY), 0, 0);
					headerView.invalidate();
				}
				if(currentState==STATE_RELEASE){
					headerView.setPadding(0, y-startY-headerHeight, 0, 0);
					headerView.invalidate();
				}
			}
			break;
		// ACTION_CANCEL ends a pull with the header hidden.
		case MotionEvent.ACTION_CANCEL:
			if(currentState==STATE_PULL||currentState==STATE_RELEASE){
				currentState=STATE_DONE;
				updateHeaderState();
			}
			hasRecordedStart=false;
			break;
		// Releasing in PULL hides the header; releasing in RELEASE starts a refresh.
		case MotionEvent.ACTION_UP:
			//当手指松开的时候
			if(currentState!=STATE_REFRESHING&&currentState!=STATE_DONE){
				if(currentState==STATE_PULL){
					//如果当前还处于下拉的状态，放开手指则变为done状态
					currentState=STATE_DONE;
					updateHeaderState();
					Log.v(TAG, "由下拉刷新状态，到done状态");
				}else if(currentState==STATE_RELEASE){
					currentState=STATE_REFRESHING;
					updateHeaderState();
					scheduleRefreshCallback();
					Log.v(TAG, "由松开刷新状态，到done状态");
				}
			}
			hasRecordedStart=false;//还原初始化的状态
			break;
		}
		// The event always reaches the parent too, so the rows still scroll and take clicks.
		return super.onTouchEvent(event);
	}
	//刷新完毕之后调用
	public void setRefreshDone(){
		currentState=STATE_DONE;
		updateHeaderState();
	}
	public void setTextColor(int color){}

	//取消刷新
	public void cancelRefresh(){
		// Hides the header only; an onRefresh already posted by scheduleRefreshCallback still
		// runs.
		currentState= STATE_DONE;
		updateHeaderState();
	}
	/**
	 * Starts a refresh from code: the header is shown, the animation started and onRefresh posted.
	 * The touch flag is cleared so the next drag records a fresh start point.
	 */
	public void startRefresh(){
		currentState=STATE_REFRESHING;
		updateHeaderState();
		scheduleRefreshCallback();
		hasRecordedStart=false;
	}
}
