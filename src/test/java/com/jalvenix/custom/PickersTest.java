package com.jalvenix.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.base.GroupSelectAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.DatePick.WheelView;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.SignedIn;

/**
 * The date-time wheels give the picked time, the department tree selects what is tapped, and the
 * progress arc shows the latest progress.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	@Rule public SignedIn signedIn = new SignedIn();

	/** Drags the wheel by the given number of items; positive shows later ones. */
	private static void drag(WheelView wheel, int items) {
		long t = SystemClock.uptimeMillis();
		float y = 400;
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 0; i < Math.abs(items); i++) {
			y -= Integer.signum(items) * wheel.itemOffset;
			wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void timeWheelsPickTheTaskStart() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> picked = new ArrayList<String>();
		TimeSelectDialog times = new TimeSelectDialog(activity, "", "2031-12-31 10:00", "2031-12-31 11:30", "", (confirm, start, end) -> {
			picked.add(start);
			picked.add(end);
		});
		times.show();
		times.findViewById(R.id.set_job_time_root).performClick();
		AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2031-12-31 10:00", shadowOf(wheels).getTitle().toString());
		// December turns to January of the next year; 31 January to February keeps the last day.
		drag((WheelView) wheels.findViewById(R.id.month), 1);
		assertEquals("2032-01-31 10:00", shadowOf(wheels).getTitle().toString());
		drag((WheelView) wheels.findViewById(R.id.month), 1);
		drag((WheelView) wheels.findViewById(R.id.hour), -1);
		drag((WheelView) wheels.findViewById(R.id.second), 5);
		assertEquals("2032-02-29 09:05", shadowOf(wheels).getTitle().toString());
		wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The end keeps the hour and a half the task had.
		assertEquals("[2032-02-29 09:05, 2032-02-29 10:35]", picked.toString());
	}

	@Test
	public void salesTeamTreeSelectsTheTappedDepartmentWithItsSubdepartments() {
		// The company's departments, as the company sync hands them to GroupDataService.
		UserProfile me = UserSession.getCurrentUser();
		String salesId = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		String eastId = GroupApi.createGroup(me.getId(), me.getToken(), salesId, "Sales East").getData().getGroup_id();
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().findGroupInfo(eastId) != null);
		GroupInfo sales = GroupDataService.getInstance().findGroupInfo(salesId);
		GroupInfo east = GroupDataService.getInstance().findGroupInfo(eastId);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseOrganizationActivity.class)
				.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 15).putExtra("INTENT_GROUP_ID_KEY", "");
		ChooseOrganizationActivity chooser = Robolectric.buildActivity(ChooseOrganizationActivity.class, intent).setup().get();
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		GroupSelectAdapter adapter = (GroupSelectAdapter) tree.getAdapter();
		tap(tree, east);
		assertTrue(adapter.isSelected(east) && !adapter.isSelected(sales));
		tap(tree, sales);
		assertTrue(adapter.isSelected(east) && adapter.isSelected(sales));
		// Tapping the selected sub-department again narrows the team to it.
		tap(tree, east);
		assertTrue(adapter.isSelected(east) && !adapter.isSelected(sales));
	}

	@Test
	public void recipientsChosenAfterComingBackLeaveOutTheWholeCompanyRow() {
		UserProfile me = UserSession.getCurrentUser();
		String salesId = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().findGroupInfo(salesId) != null);
		GroupInfo sales = GroupDataService.getInstance().findGroupInfo(salesId);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseOrganizationActivity.class)
				.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 12).putExtra("INTENT_GROUP_ID_KEY", "");
		ActivityController<ChooseOrganizationActivity> controller = Robolectric.buildActivity(ChooseOrganizationActivity.class, intent).setup();
		// Back from another screen: the tree is built again.
		controller.pause().resume();
		ChooseOrganizationActivity chooser = controller.get();
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		GroupSelectAdapter adapter = (GroupSelectAdapter) tree.getAdapter();
		GroupInfo whole = (GroupInfo) tree.getAdapter().getItem(0);
		assertEquals("全体", whole.getGroup_name());
		tap(tree, whole);
		tap(tree, sales);
		assertFalse(adapter.isSelected(whole));

		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>) shadowOf(chooser).getResultIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
		for (GroupInfo group : groups)
			assertNotEquals("1", group.getGroup_id());
	}

	/** The sweep, in degrees, that the arc draws now. */
	private static float sweep(ArcView arc) {
		float[] drawn = new float[1];
		arc.draw(new Canvas() {
			@Override
			public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
				drawn[0] = sweepAngle;
			}
		});
		return drawn[0];
	}

	@Test
	public void progressArcEndsAtTheLatestProgressWhenSetDuringAnAnimation() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArcView arc = new ArcView(activity);
		activity.setContentView(arc);
		arc.setProgress(50, true, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		arc.setProgress(20, false, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(72, sweep(arc), 0);

		arc.setProgress(50, true, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		arc.setProgress(10, true, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(36, sweep(arc), 0);
	}

	private static void tap(TreeViewList tree, Object value) {
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			if (tree.getAdapter().getItem(i) == value) {
				tree.performItemClick(null, i, i);
				return;
			}
		fail("no row for " + value);
	}
}
