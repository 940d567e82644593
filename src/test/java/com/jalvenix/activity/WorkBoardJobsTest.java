package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.DepartmentWorkBoardContent.WorkBoardContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.SignedIn;

/**
 * Job 55: the work board shows what the team works on; the user says which task they are working
 * on and stops it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkBoardJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	/** A colleague in the company's unassigned department, known to the app after a sync. */
	private String colleague(String name) {
		String id = GroupApi.registerUser(name.toLowerCase() + "@example.com", name, "secret2", "", "").getData().getId();
		GroupApi.addGroupMembers("", "", signedIn.company.getString("id"), id, false);
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getUserById(id) != null);
		return id;
	}

	private static String header(WorkTimeCountBoardActivity board) {
		return ((TextView) board.findViewById(R.id.task_name)).getText().toString();
	}

	@Test
	public void job55TheTeamsWorkShowsAndTheUserStartsAndStopsATask() {
		String colleague = colleague("Colleague");
		// The colleague's phone said ten minutes ago what the colleague works on.
		signedIn.server.store("working", new JSONObject().fluentPut("user_id", colleague).fluentPut("nickname", "Colleague").fluentPut("content", "Fix printer")
				.fluentPut("timer", "60").fluentPut("start_time", String.valueOf(System.currentTimeMillis() / 1000 - 600)));
		String me = UserSession.getCurrentUser().getId();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		GroupApi.createTask(me, "", "", "Write report", "", "", "", "", "", "", "", me, "", now, now, "", "1-normal", "", "owner_only", null, "", "", "", "");
		GroupDataService.getInstance().createRefreshTask().executeTask();
		SignedIn.runUntil(() -> !GroupDataService.getInstance().getTodayJobs().isEmpty());

		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ApplicationConfigItem tile = new ApplicationConfigItem();
		tile.setName("工作板");
		GroupDataService.getInstance().onAppItemClick(top, tile);
		WorkTimeCountBoardActivity board = open(WorkTimeCountBoardActivity.class, shadowOf(top).getNextStartedActivity());
		ExpandableListView team = board.findViewById(R.id.workboard_list);
		SignedIn.runUntil(() -> team.getExpandableListAdapter().getGroupCount() > 0
				&& !((WorkBoardContent) team.getExpandableListAdapter().getGroup(0)).getWorks().isEmpty());
		WorkBoardContent all = (WorkBoardContent) team.getExpandableListAdapter().getGroup(0);
		assertEquals("全部", all.getGroup().getGroup_name());
		assertEquals("Fix printer", all.getWorks().get(0).getContent());
		assertEquals("你现在正在做什么任务?", header(board));

		// The user picks the task being worked on.
		board.findViewById(R.id.task_root).performClick();
		Intent choosing = SignedIn.nextStarted();
		ApplicationChooseRelatedActivity chooser = open(ApplicationChooseRelatedActivity.class, choosing);
		ListView tasks = chooser.findViewById(R.id.related_list);
		SignedIn.runUntil(() -> tasks.getAdapter() != null && tasks.getAdapter().getCount() > 0);
		tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.task_root).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(board).receiveResult(choosing, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Where the user is, as the phone reports it, goes with the work.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.5);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		SignedIn.runUntil(() -> "Write report".equals(header(board)));
		JSONObject working = signedIn.server.records("working").get(1);
		assertEquals(me, working.getString("user_id"));
		assertEquals("60|31.2", working.getString("timer") + "|" + working.getString("lat"));
		assertEquals(View.VISIBLE, board.findViewById(R.id.stop_btn_root).getVisibility());
		assertEquals(working.getString("id"), GroupDataService.getInstance().getTodayWorks().getId());

		board.findViewById(R.id.stop_btn).performClick();
		SignedIn.runUntil(() -> "你现在正在做什么任务?".equals(header(board)));
		assertNotNull(signedIn.server.records("working").get(1).getString("end"));
		assertNull(GroupDataService.getInstance().getTodayWorks());
	}
}
