/*
 * Manages one floating bar window, added through WindowManager with a build button and an exit
 * button that report clicks to a static listener. show(true) creates and attaches the single
 * instance, show(false) and hide() only toggle visibility, and remove() detaches it so the next
 * show(true) builds a new one. Touches on a button can drag the bar vertically; once a drag is
 * recognised the click is suppressed, and touches outside the buttons are re-sent to the top
 * activity.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.lang.reflect.Field;

/**
 * 介绍专线的浮层界面
 */
public class PresentationDialog extends LinearLayout {
	public interface PresentationListener {

		public void onBuildClick();

		public void onExitClick();
	}

	/**
	 * Set by show(true) through getInstance and cleared by remove().
	 */
	private static PresentationDialog instance;

	private static PresentationListener listener;

	public static int presentationWidth;
	public static int presentationHeight;

	private Context context;

	/**
	 * Static and assigned in the constructor, so remove() relies on an instance having been built.
	 */
	private static WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private static int statusBarHeight;

	private LinearLayout exitButton;
	private LinearLayout buildButton;

	// 移动相关参数
	private boolean moved = false;
	/**
	 * Counts ACTION_MOVE events since the last ACTION_DOWN; more than 3 marks the gesture as a
	 * drag.
	 */
	private int moveCount = 0;
	private float touchDownY;
	private float rawY;
	private float startParamY;

	public PresentationDialog(Context context) {
		super(context);
		this.context = context;
		windowManager = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(
				R.layout.dialog_presentation_button, this);

		View 
		 layout = findViewById(R.id.presentation_button_root);
		presentationWidth = layout.getLayoutParams().width;
		presentationHeight = layout.getLayoutParams().height;

		bindButtons();

	}

	/**
	 * 绑定控件
	 */
	private void bindButtons() {
		buildButton = (LinearLayout) findViewById(R.id.presentation_build_button);
		buildButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onBuildClick();
				Log.v("PresentationDialog", "On Clicking Bulid Button");
			}
		});
		// Returning true once dragged consumes the event, so the button never reaches its click
		// handling.
		buildButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouch(event))
					return true;
				return false;
			}
		});
		exitButton = (LinearLayout) findViewById(R.id.presentation_exit_button);
		exitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onExitClick();
				Log.v("PresentationDialog", "On Clicking Exit Button");
			}
		});
		exitButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouch(event))
					return true;
				return false;
			}
		});
	}

	/**
	 * 隐藏专线浮层
	 */
	public static void hide() {
		if (instance != null)
			instance.setVisibility(View.GONE);
	}

	/**对浮层的触摸事件的处理 */
	private boolean handleTouch(MotionEvent event) {
		// The release or cancel of a drag is consumed first and then resets moved, so the next
		// gesture starts as a possible click.
		if (onDrag(event)) {
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				moved = false;
			}
			return true;
		} else
			return false;
	}

	/**移除专线浮层 */
	public static void remove() {
		if (instance != null) {
			windowManager.removeView(instance);
			instance = null;
		}
	}

	/**得到专线浮层的实例 */
	private static PresentationDialog getInstance() {
		if (instance == null)
			instance = new PresentationDialog(IKanApplication.appContext);
		return instance;
	}

	/** 获取状态栏的高度 */
	private int getStatusBarHeight() {
		// Read once by reflection from the platform's internal dimension class and cached
		// statically; if the lookup throws, the cache stays 0 and the next call tries again.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	/**显示专线浮层 */
	public static void show(boolean force) {
		if (force) {
			if (instance != null)
				return;
			else {
				getInstance();
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = GroupsHelper.getScreenWidth(
						IKanApplication.appContext, 0);
				// Full screen width and 40 dp tall; with TOP gravity, y is counted from the top,
				// so the bar sits at screen height minus dpToPx(140).
				lp.height = GroupsHelper.dpToPx(40);
				lp.gravity = Gravity.TOP;
				lp.type = WindowManager.LayoutParams.TYPE_PHONE;
				lp.format = PixelFormat.RGBA_8888;
				// Not focusable and not touch-modal, so key input and touches outside the bar go
				// to the windows beneath.
				lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				lp.y = GroupsHelper.getScreenHeight(
						IKanApplication.appContext, 0)
						- GroupsHelper.dpToPx(140);

				instance.setParams(lp);
				windowManager.addView(instance, lp);
				
			}
		} else {
			if (instance != null)
				instance.setVisibility(View.VISIBLE);
		}
	}

	/**更新控件的坐标参数 */
	private void updatePosition() {
		// Start offset plus finger travel: a press at raw y 500 on a bar at y 1500, dragged to
		// 450, moves the bar to 1450.
		layoutParams.y = (int) (rawY - touchDownY + startParamY);
		Log.v("PresentationDialog", "mParams.y = " + layoutParams.y);
		Log.v("PresentationDialog", "yInScreen - yInView = "
				+ (rawY - touchDownY));
		windowManager.updateViewLayout(this, layoutParams);
	}

	/**设置接口 */
	public static void setPresentationListener(PresentationListener listener) {
		PresentationDialog.listener = listener;
	}

	/**
	 * 重载父类的分发触摸事件函数
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A touch inside either button's rectangle, or any event during a drag, goes through
		// normal dispatch to reach the drag and click handling.
		Rect rect1 = new Rect();
		exitButton.getGlobalVisibleRect(rect1);
		Rect rect2 = new Rect();
		buildButton.getGlobalVisibleRect(rect2);
		// 根据坐标判断触摸是发生在按钮上还是其他
		if (rect1.contains((int) event.getX(), (int) event.getY())
				|| rect2.contains((int) event.getX(), (int) event.getY())
				|| moved)
			return super.dispatchTouchEvent(event);
		else {
			// Other touches become a new event at the raw screen position with fresh timestamps,
			// handed to the top activity; with no top activity, or a paused one, the event is
			// dropped.
			GroupsBaseActivity activity = GroupsBaseActivity.topActivity;
			if (activity != null) {
				if (activity.isPaused())
					return false;
				else
					return GroupsBaseActivity.topActivity
							.dispatchTouchEvent(MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									event.getAction(), event.getRawX(),
									event.getRawY(), 0));
			} else
				return false;

		}

	}

	/**处理触摸事件 */
	public boolean onDrag(MotionEvent event) {
		// ACTION_DOWN records the finger's raw y and the window's y as the reference points for
		// updatePosition; every move repositions the bar, even the first three that still count as
		// a possible click.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			moveCount = 0;
			touchDownY = event.getRawY();
			startParamY = (float) layoutParams.y;
			rawY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (++moveCount > 3)
				moved = true;
			Log.v("PresentationDialog", "" + moveCount);
			// 更新浮动窗口位置参数
			rawY = event.getRawY();
			updatePosition(); // 更新view的位置
			break;
		default:
			break;
		}
		// 如果拖动了，就需要返回true，控制触发onClick事件
		return moved;
	}

	/**设置控件的坐标参数 */
	public void setParams(WindowManager.LayoutParams layoutParams) {
		// Must be set before a touch reaches onDrag, because ACTION_DOWN reads layoutParams.y.
		this.layoutParams = layoutParams;
	}

}
