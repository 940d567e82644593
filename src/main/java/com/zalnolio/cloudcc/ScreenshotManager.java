/*
 * Captures the app's own screen as a Bitmap from lifecycle callbacks that the host forwards. It
 * tracks started top-level activities and the resumed one, custom bitmap providers for activities
 * and dialogs, and which activity's window holds the floating control view. takeScreenshot posts a
 * request to the handler and waits on the lock; the handler thread captures the resumed activity,
 * or else the most recently started one, stores lastScreenshot and notifies. Then one showing
 * dialog is drawn on top. takeScreenshot must be called off the handler's thread, or the wait is
 * never answered.
 */
package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalnolio.cloudcc.ScreenShareManager.BitmapProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScreenshotManager implements ScreenshotProvider {

	private Logger2 logger = Logger2.getInstance();
	/**
	 * Lock used to wait for a screenshot taken on the handler thread.
	 */
	private Object lock = new Object();

	/**
	 * Index 0 is the most recently started activity; child activities hosted inside a parent are
	 * never added.
	 */
	private List<Activity> activityStack = Collections.synchronizedList(new LinkedList<Activity>());

	/** Key: activity; Value: provider of a custom screenshot bitmap. */
	private Map<Activity, BitmapProvider> activityScreenshots = Collections.synchronizedMap(new HashMap<Activity, BitmapProvider>());

	/**
	 * Entries whose dialog is no longer showing are pruned on each screenshot.
	 */
	private Map<Dialog, BitmapProvider> dialogScreenshots = Collections.synchronizedMap(new HashMap<Dialog, BitmapProvider>());

	/**
	 * Set on resume and cleared on pause only by the same activity, so a late pause from an older
	 * activity does not erase a newer one.
	 */
	private Activity resumedActivity;

	/**
	 * Written by the handler thread under lock and read by takeScreenshot after its wait. It keeps
	 * its old value when a capture is skipped.
	 */
	private Bitmap lastScreenshot;

	private FloatingControlView floatingView;

	/**
	 * The activity whose WindowManager currently holds floatingView.
	 */
	private Activity attachedActivity;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				captureResumedActivity();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns null when the dialog, its window or its decor view is missing.
	 */
	private Bitmap captureDialog(Dialog dialog) {
		if (dialog == null) {
			return null;
		}
		Bitmap bitmap = null;
		Window window = dialog.getWindow();
		if (window != null) {
			View decorView = window.getDecorView();
			if (decorView != null) {
				bitmap = captureView(decorView);
			}
		}
		return bitmap;
	}

	/**
	 * Tries the custom provider first and falls back to capturing the dialog's own window.
	 */
	private Bitmap resolveDialogBitmap(Dialog dialog, BitmapProvider provider) {
		Bitmap bitmap = null;
		if (provider != null) {
			bitmap = provider.getBitmap();
			if (bitmap == null) {
				/* if there is no custom picture, lets have the dialog picture */
				bitmap = captureDialog(dialog);
			}
		} else {
			bitmap = captureDialog(dialog);
		}
		return bitmap;
	}

	private Bitmap composeDialogs(Bitmap bitmap) {
		removeClosedDialogs();
		if (dialogScreenshots.isEmpty()) {
			return bitmap;
		}
		Dialog d;
		Bitmap b;
		BitmapProvider provider;
		// Only the first key is overlaid; the map is a HashMap, so with several dialogs which one
		// comes first is unspecified.
		Object[] list = dialogScreenshots.keySet().toArray();
		if (list != null && list.length > 0) {
			d = (Dialog) list[0];
			provider = dialogScreenshots.get(d);
			if (d == null) {
				return bitmap;
			}
			b = resolveDialogBitmap(d, provider);
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			// The dialog is drawn at its window's x/y layout offsets.
			bitmap = drawOverlay(bitmap, b, lp.x, lp.y);
		}
		return bitmap;
	}

	/**
	 * Draws overlay into bg in place and returns bg. When bg is missing or recycled, the overlay
	 * is recycled and null is returned; when only the overlay is missing, bg comes back unchanged.
	 */
	private Bitmap drawOverlay(Bitmap bg, Bitmap overlay, float left, float top) {
		if (bg == null || bg.isRecycled()) {
			if (overlay != null) {
				overlay.recycle();
			}
			return null;
		}
		if (overlay == null || overlay.isRecycled()) {
			return bg;
		}
		Canvas canvas = new Canvas(bg);
		canvas.save();
		Paint paint = null;
		canvas.drawBitmap(overlay, left, top, paint);
		canvas.restore();
		return bg;
	}

	/**
	 * Capture given view into a new bitmap.
	 */
	private Bitmap captureView(View view) {
		boolean hasDrawingCache;
		Bitmap viewCache;
		Bitmap result = null;

		if (view == null) {
			return result;
		}

		long start = System.currentTimeMillis();

		/* enable drawing cache for the view while capturing */
		hasDrawingCache = view.isDrawingCacheEnabled();
		if (!hasDrawingCache) {
			view.setDrawingCacheEnabled(true);
		}
		try {
			viewCache = view.getDrawingCache();
		} catch (Exception e) {
			viewCache = null;
			e.printStackTrace();
			logger.error("Get Drawing Cache Exception: " + e.getMessage());
		}
		if (viewCache == null || viewCache.isRecycled()) {
			logger.error("failed getViewBitmap(" + view + ")");
		}
		if (viewCache != null && !viewCache.isRecycled()) {
			result = Bitmap.createBitmap(viewCache);
		}
		if (!hasDrawingCache) {
			view.setDrawingCacheEnabled(false);
		}
		final long stop = System.currentTimeMillis();
		Log.d("time", "screenshot take time :" + (stop - start));
		return result;
	}

	/**
	 * Remove closed dialogs.
	 */
	private void removeClosedDialogs() {
		// Uses the iterator's remove so entries can be dropped during the walk.
		Iterator<Map.Entry<Dialog, BitmapProvider>> it = dialogScreenshots.entrySet().iterator();
		while (it.hasNext()) {
			Dialog dialog = it.next().getKey();
			if (dialog == null || !dialog.isShowing()) {
				it.remove();
			}
		}
	}

	/**
	 * Capture the resumed activity, or the most recently started one.
	 */
	private void captureResumedActivity() {
		// Becomes false when there is neither a resumed nor a started activity; lastScreenshot
		// then keeps its previous bitmap.
		boolean shot = true;

		synchronized (lock) {
			Activity a = resumedActivity;
			if (a == null) {
				try {
					// fall back to the most recently started activity
					if (!activityStack.isEmpty()) {
						a = activityStack.get(0);
					} else {
						shot = false;
					}
				} catch (Exception e) {
					logger.debug("takeActivityScreenShot:" + e.getMessage());
				} catch (Throwable t) {
					// Wakes the waiting caller before rethrowing, so takeScreenshot is not left
					// blocked.
					lock.notifyAll();
					throw t;
				}
			}
			// Finishing activities are skipped, and lastScreenshot keeps its previous value.
			if (shot && a != null && !a.isFinishing()) {
				lastScreenshot = resolveActivityBitmap(a);
			}
			// Releases the caller blocked in takeScreenshot.
			lock.notifyAll();
		}
	}

	private void attachFloatingView(Activity activity) {
		if (floatingView == null) {
			return;
		}
		// Re-attaching to the same activity does nothing; otherwise the view leaves the old window
		// first.
		if (attachedActivity != null && attachedActivity == activity) {
			return;
		}
		if (attachedActivity != null) {
			this.detachFloatingView(attachedActivity);
			attachedActivity = null;
		}

		if (activity != null) {
			WindowManager wm = activity.getWindowManager();
			if (wm != null) {
				try {
					wm.addView(floatingView, floatingView.getWindowManagerLayoutParams());
					// Recorded only after addView succeeds, so a failed add leaves nothing
					// attached.
					attachedActivity = activity;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void detachFloatingView(Activity activity) {
		if (floatingView == null) {
			return;
		}
		// Only the activity that holds the view can detach it. attachedActivity is not cleared
		// here; attachFloatingView resets it.
		if (activity != attachedActivity) {
			return;
		}
		if (activity != null) {
			WindowManager wm = activity.getWindowManager();
			if (wm != null) {
				try {
					wm.removeViewImmediate(floatingView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A provider that returns null, a null provider, or no entry at all falls back to capturing
	 * the activity's window.
	 */
	private Bitmap resolveActivityBitmap(Activity activity) {
		Bitmap bitmap = null;
		if (activityScreenshots.containsKey(activity)) {
			BitmapProvider provider = activityScreenshots.get(activity);
			if (provider != null) {
				bitmap = provider.getBitmap();
				if (bitmap == null) {
					/* if there is no custom picture, lets have the activity picture */
					bitmap = captureActivity(activity);
				}
			} else {
				bitmap = captureActivity(activity);
			}
		} else {
			bitmap = captureActivity(activity);
		}
		return bitmap;
	}

	private Bitmap captureActivity(Activity activity) {
		Bitmap bitmap = null;
		if (activity == null) {
			return bitmap;
		}
		Window window = activity.getWindow();
		if (window != null) {
			View decorView = window.getDecorView();
			if (decorView != null) {
				// The decor view is set not activated before it is drawn.
				decorView.setActivated(false);

				bitmap = captureView(decorView);
			}
		}
		return bitmap;
	}

	@Override
	public void onActivityStop(Activity activity) {
		if (activity != null) {
			logger.debug("onStop=>" + activity.toString());
			// ActivityGroup hosts are tracked, but other activities with a parent are ignored,
			// matching onActivityStart.
			if (activity instanceof ActivityGroup) {
				logger.debug("onStop=>This is a activitygroup :" + activity.getClass().getName());
			} else if (activity.getParent() != null) {
				logger.debug("onStop=>This is a child activity :" + activity.getClass().getName());
				return;
			}
			if (activityStack.contains(activity)) {
				activityStack.remove(activity);
			}
			detachFloatingView(activity);
		}
	}

	@Override
	public Bitmap takeScreenshot() {
		synchronized(lock) {
			// Drops any pending request so that only one capture is queued for this wait.
			handler.removeMessages(0);
			Message.obtain(handler, 0).sendToTarget();
			try {
				// The wait releases the lock, which lets the handler's capture enter it. If
				// interrupted, whatever lastScreenshot then holds is used.
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The dialog is drawn into lastScreenshot itself, so the stored bitmap carries the
			// overlay too.
			return composeDialogs(lastScreenshot);
		}
	}

	@Override
	public void onActivityDestroy(Activity activity) {
		if (activityScreenshots.containsKey(activity)) {
			activityScreenshots.remove(activity);
		}
	}

	@Override
	public void onActivityResume(Activity activity) {
		if (activity != null) {
			logger.debug("onResume=>" + activity.toString());
			if (activity instanceof ActivityGroup) {
				logger.debug("onResume=>This is a activitygroup :" + activity.getClass().getName());
			} else if (activity.getParent() != null) {
				logger.debug("onResume=>This is a child activity :" + activity.getClass().getName());
				return;
			}
		}
		// A null activity also clears the resumed activity.
		resumedActivity = activity;
	}

	@Override
	public void onActivityStart(Activity activity) {
		if (activity != null) {
			if (activity instanceof ActivityGroup) {
				logger.debug("onStart=>This is a activitygroup :" + activity.getClass().getName());
			} else if (activity.getParent() != null) {
				logger.debug("onStart=>This is a child activity :" + activity.getClass().getName());
				return;
			}
			if (!activityStack.contains(activity)) {
				activityStack.add(0, activity);
			}
			attachFloatingView(activity);
		}
	}

	@Override
	public void onActivityPause(Activity activity) {
		if (activity != null) {
			logger.debug("onPaused=>" + activity.toString());
			if (activity instanceof ActivityGroup) {
				logger.debug("onPaused=>This is a activitygroup :" + activity.getClass().getName());
			} else if (activity.getParent() != null) {
				logger.debug("onPaused=>This is a child activity :" + activity.getClass().getName());
				return;
			}
		}
		// Compares by reference, so only the activity that resumed last clears the field.
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	@Override
	public void putScreenshot(Activity activity, BitmapProvider provider) {
		// Any earlier provider is replaced. A null provider is allowed and means plain window
		// capture.
		if (activityScreenshots.containsKey(activity)) {
			activityScreenshots.remove(activity);
		}
		activityScreenshots.put(activity, provider);
	}

	@Override
	public boolean isActivityActive() {
		// Copied to a local so all four checks see the same activity even if the field changes
		// meanwhile.
		Activity activity = resumedActivity;
		return activity != null && !activity.isChangingConfigurations()
				&& !activity.isFinishing() && activity.hasWindowFocus();
	}

	/**
	 * Each call returns a new manager, so separate providers share no lifecycle state.
	 */
	public static class ScreenshotManagerFactory implements ProviderFactory {
		@Override
		public ScreenshotProvider createProvider() {
			return new ScreenshotManager();
		}
	}

}
