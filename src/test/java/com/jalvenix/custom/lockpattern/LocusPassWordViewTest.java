package com.jalvenix.custom.lockpattern;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The app lock compares the drawn pattern, as the digits of the joined points in drawing order,
 * with the saved one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocusPassWordViewTest {

	private final List<String> patterns = new ArrayList<String>();

	private LocusPassWordView layOut() {
		LocusPassWordView view = new LocusPassWordView(RuntimeEnvironment.getApplication(), null);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);
		view.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String password) {
				patterns.add(password);
			}
		});
		return view;
	}

	/** Draws through the centres of the given points (cells of 100 px). */
	private static void draw(View view, int... points) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.onTouchEvent(MotionEvent.obtain(t, t, action, points[i] % 3 * 100 + 50, points[i] / 3 * 100 + 50, 0));
		}
		int last = points[points.length - 1];
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last % 3 * 100 + 50, last / 3 * 100 + 50, 0));
	}

	@Test
	public void reportsJoinedPointsInDrawingOrder() {
		LocusPassWordView view = layOut();
		draw(view, 0, 1, 2, 5);
		// A point passed a second time is not joined again.
		draw(view, 4, 3, 4, 7);
		view.clearPassword(0);
		draw(view, 8);
		assertEquals("[0125, 437, 8]", patterns.toString());
	}
}
