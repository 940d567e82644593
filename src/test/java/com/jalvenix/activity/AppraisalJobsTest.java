package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.custom.ArcView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import testsupport.SignedIn;

/**
 * Job 54: the execution appraisal from the app grid: the user's own appraisal, the department's
 * ranking and one member's appraisal, computed by the stand-in server from the tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppraisalJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	/** A task of the owner due in an hour, done now when done. */
	private static void task(String owner, String content, boolean done) {
		String due = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		String id = GroupApi.createTask(owner, "", "", content, "", "", "", "", "", "", "", owner, "", due, due, "", "1-normal", "", "owner_only", null, "", "", "", "").getData().getId();
		if (done)
			GroupApi.changeOwnerStatu(owner, "", id, owner, "", "5-complete", "", "");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void job54OwnAppraisalDepartmentRankingAndAMembersAppraisal() {
		String me = UserSession.getCurrentUser().getId();
		String colleague = GroupApi.registerUser("colleague@example.com", "Colleague", "secret2", "", "").getData().getId();
		GroupApi.addGroupMembers("", "", signedIn.company.getString("id"), colleague, false);
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getUserById(colleague) != null);
		task(me, "Write report", true);
		task(me, "Call the bank", false);
		task(colleague, "Fix printer", true);

		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ApplicationConfigItem tile = new ApplicationConfigItem();
		tile.setName("执行力");
		GroupDataService.getInstance().onAppItemClick(top, tile);
		UserExecutionActivity execution = open(UserExecutionActivity.class, shadowOf(top).getNextStartedActivity());

		// The user's own appraisal: one of two tasks done, today.
		execution.findViewById(R.id.user_execution_btn).performClick();
		AppraiseActivity own = open(AppraiseActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> "1".equals(text(own.getWindow().getDecorView(), R.id.appraise_total_complete_task_num)));
		assertEquals("1", text(own.getWindow().getDecorView(), R.id.appraise_today_complete_task_num));
		assertEquals("1/3", text(own.getWindow().getDecorView(), R.id.point_progress));
		// The second page draws the share done on time as an arc that the user sees.
		own.getPager().setCurrentItem(1);
		ArcView onTime = own.findViewById(R.id.complete_arc);
		SignedIn.runUntil(() -> onTime.getProcess() == 50);
		assertTrue(onTime.getHeight() > 0);
		// The third page, for a user who gives tasks to self: the score of the last seven days.
		own.getPager().setCurrentItem(2);
		SignedIn.runUntil(() -> own.findViewById(R.id.score_hint) != null);
		assertEquals("你的执行力指数50(较差),比昨天进步了", text(own.getWindow().getDecorView(), R.id.score_hint));

		// The department's ranking: the colleague (all on time) before the user (half).
		ListView groups = execution.findViewById(R.id.group_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.getAdapter().getCount(); i++)
			names.add(((GroupInfo) groups.getAdapter().getItem(i)).getGroup_name());
		groups.getAdapter().getView(names.indexOf("未分配部门"), null, groups).performClick();
		GroupAppraiseActivity department = open(GroupAppraiseActivity.class, SignedIn.nextStarted());
		department.getAppraisePager().setCurrentItem(4);
		ListView rank = department.findViewById(R.id.appraise_rank_list);
		SignedIn.runUntil(() -> rank.getAdapter() != null && rank.getAdapter().getCount() == 2);
		View first = rank.getAdapter().getView(0, null, rank);
		assertEquals("Colleague|100", text(first, R.id.name) + "|" + text(first, R.id.rank_num));
		assertEquals("Tester|50", text(rank.getAdapter().getView(1, null, rank), R.id.name) + "|" + text(rank.getAdapter().getView(1, null, rank), R.id.rank_num));
		first.findViewById(R.id.name_root).performClick();
		GroupOneUserAppraiseActivity member = open(GroupOneUserAppraiseActivity.class, SignedIn.nextStarted());
		assertEquals(colleague, member.getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY"));
		assertFalse(member.isFinishing());

		// The colleague's own appraisal page: the colleague's counts and tomato clocks, not the user's.
		signedIn.server.records("user").stream().filter(u -> colleague.equals(u.getString("id"))).findFirst().get()
				.fluentPut("tomato_total", "4").put("tomato_today", "2");
		ActivityLauncher.openUserCompanyAppraise(top, colleague);
		UserCompanyAppraiseActivity other = open(UserCompanyAppraiseActivity.class, shadowOf(top).getNextStartedActivity());
		View page = other.getWindow().getDecorView();
		SignedIn.runUntil(() -> "1".equals(text(page, R.id.appraise_total_complete_task_num)));
		assertEquals("4|2", text(page, R.id.appraise_total_tomato_num) + "|" + text(page, R.id.appraise_today_tomato_num));
		other.getViewPager().setCurrentItem(2);
		SignedIn.runUntil(() -> other.findViewById(R.id.group_user_score_hint) != null && "本周执行力指数100(优秀)".equals(text(page, R.id.group_user_score_hint)));
	}
}
