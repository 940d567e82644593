package com.jalvenix.activity;

import static com.jalvenix.activity.OrganizationJobsTest.confirm;
import static com.jalvenix.activity.OrganizationJobsTest.next;
import static com.jalvenix.activity.OrganizationJobsTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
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

import java.util.ArrayList;
import java.util.List;

import testsupport.SignedIn;

/**
 * Jobs 26-28: browsing and searching projects, creating and copying one, and managing one, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private JSONObject stored(String collection, String field, String value) {
		for (JSONObject record : signedIn.server.records(collection))
			if (value.equals(record.getString(field)))
				return record;
		return null;
	}

	/** Picks the item of the drop-down menu that is showing. */
	private static void pick(String item) {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) menu.getContentView().findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (item.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		fail("no menu item " + item);
	}

	/** A project made through the create screen, as the feed opens it; its detail screen. */
	private ProjectDetailActivity createProject(String name) {
		ActivityLauncher.openCreateProject(Robolectric.buildActivity(SmartCoverActivity.class).get(), "", false);
		CreateProjectActivity create = next(CreateProjectActivity.class);
		((EditText) create.findViewById(R.id.project_name_edit)).setText(name);
		((EditText) create.findViewById(R.id.project_desc_edit)).setText("Ship it");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ProjectDetailActivity detail = next(ProjectDetailActivity.class);
		SignedIn.runUntil(() -> ((TextView) detail.findViewById(R.id.project_detail_name_text)).getText().toString().equals(name));
		return detail;
	}

	/** The titles of the projects in each list with the id under the screen, in view order. */
	private static ArrayList<String> titles(Activity screen, int listId) {
		ArrayList<String> titles = new ArrayList<String>();
		collect(screen.getWindow().getDecorView(), listId, titles);
		return titles;
	}

	private static void collect(View view, int listId, ArrayList<String> titles) {
		if (view instanceof ListView && view.getId() == listId) {
			ArrayList<String> list = new ArrayList<String>();
			Adapter adapter = ((ListView) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				if (adapter.getItem(i) instanceof ProjectItemContent)
					list.add(((ProjectItemContent) adapter.getItem(i)).getTitle());
			titles.add(list.toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), listId, titles);
	}

	/** Taps the tab whose title starts with the text. */
	private static boolean tab(View view, String title) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(title) && view.hasOnClickListeners())
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (tab(((ViewGroup) view).getChildAt(i), title))
				return true;
		return false;
	}

	/** A project made on the server as the create screen makes it. */
	private static String project(String title) {
		UserProfile me = UserSession.getCurrentUser();
		return GroupApi.createProject("", me.getId(), me.getToken(), me.getCom_info().getId(), title, "", "", "", "", "", "", "[]").getData().getId();
	}

	@Test
	public void job26ProjectsAreBrowsedActiveAndArchivedAndFoundBySearch() {
		UserProfile me = UserSession.getCurrentUser();
		project("Launch");
		GroupApi.setProjectArchived(me.getId(), me.getToken(), project("Budget"), true);
		Activity feed = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openGroupProjectList(feed, "", false, false, null, null);
		GroupProjectListActivity projects = next(GroupProjectListActivity.class);
		SignedIn.runUntil(() -> titles(projects, R.id.project_list).get(0).equals("[Launch]"));
		assertFalse(OrganizationJobsTest.withText(projects.getWindow().getDecorView(), "进行中 (1)").isEmpty());
		assertTrue(tab(projects.getWindow().getDecorView(), "已归档 (1)"));
		SignedIn.runUntil(() -> titles(projects, R.id.project_list).equals(new ArrayList<String>(List.of("[Launch]", "[Budget]"))));

		ActivityLauncher.openChooseProjectTab(feed);
		ChooseProjectTabActivity search = next(ChooseProjectTabActivity.class);
		EditText keyword = (EditText) search.findViewById(R.id.search_title_bar_search_edit);
		keyword.setText("Bud");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = (ListView) search.findViewById(R.id.search_list);
		SignedIn.runUntil(() -> row(results, "Budget") != null);
		assertEquals("已归档", ((TextView) row(results, "Budget").findViewById(R.id.project_progress_text)).getText().toString());
		row(results, "Budget").findViewById(R.id.project_root).performClick();
		assertEquals(ProjectDetailActivity.class.getName(), SignedIn.nextStarted().getComponent().getClassName());
	}

	@Test
	public void anArchivedProjectLeavesTheActiveListAndStaysArchivedWhenOpened() {
		ProjectDetailActivity detail = createProject("Launch");
		String project = detail.getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		detail.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingProjectActivity settings = next(SettingProjectActivity.class);
		settings.findViewById(R.id.setting_project_adjust_statu_root).performClick();
		confirm(null);
		SignedIn.runUntil(() -> "1".equals(stored("project", "id", project).getString("is_archive")));

		ActivityLauncher.openProjectDetail(settings, project);
		ProjectDetailActivity reopened = next(ProjectDetailActivity.class);
		SignedIn.runUntil(() -> ((TextView) reopened.findViewById(R.id.project_detail_name_text)).getText().toString().equals("Launch"));
		assertEquals("1", stored("project", "id", project).getString("is_archive"));
		ActivityLauncher.openGroupProjectList(reopened, "", false, false, null, null);
		GroupProjectListActivity projects = next(GroupProjectListActivity.class);
		SignedIn.runUntil(() -> titles(projects, R.id.project_list).get(0).equals("[]"));
		assertTrue(tab(projects.getWindow().getDecorView(), "已归档"));
		SignedIn.runUntil(() -> titles(projects, R.id.project_list).equals(new ArrayList<String>(List.of("[]", "[Launch]"))));
	}

	@Test
	public void job27ProjectIsCreatedAndCopiedWithItsTasks() {
		UserProfile me = UserSession.getCurrentUser();
		ProjectDetailActivity detail = createProject("Launch");
		String project = detail.getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		JSONObject saved = stored("project", "id", project);
		assertEquals("Ship it", saved.getString("content"));
		assertEquals("Launch", saved.getString("title"));
		GroupApi.createTask(me.getId(), "", "", "Draft plan", "", "", "", "", "", saved.getString("from_group_id"), "", me.getId(), "", "", "", "", "1-normal",
				project, "owner_only", null, "", "", "", "");

		detail.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingProjectActivity settings = next(SettingProjectActivity.class);
		settings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		pick("复制项目");
		CopyProjectActivity copy = next(CopyProjectActivity.class);
		((EditText) copy.findViewById(R.id.project_name_edit)).setText("Launch 2");
		if (!(Boolean) copy.findViewById(R.id.copy_project_task_enable_img).getTag())
			copy.findViewById(R.id.copy_project_task_enable_img).performClick();
		copy.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ProjectDetailActivity copied = next(ProjectDetailActivity.class);
		String copyId = copied.getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		assertEquals("Launch 2", stored("project", "id", copyId).getString("title"));
		assertEquals("Draft plan", stored("task", "project_id", copyId).getString("content"));
		SignedIn.runUntil(() -> ((TextView) copied.findViewById(R.id.project_detail_doing_task_num)).getText().toString().equals("0/1"));
	}
	@Test
	public void job27TheProjectsDepartmentIsFoundThroughTheChoosersSearch() {
		UserProfile me = UserSession.getCurrentUser();
		String sales = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().findGroupInfo(sales) != null);
		ActivityLauncher.openCreateProject(Robolectric.buildActivity(SmartCoverActivity.class).get(), "", false);
		CreateProjectActivity create = next(CreateProjectActivity.class);
		((EditText) create.findViewById(R.id.project_name_edit)).setText("Fair");
		create.findViewById(R.id.create_project_group_root).performClick();
		Intent choosing = SignedIn.nextStarted();
		ChooseOrganizationActivity chooser = Robolectric.buildActivity(ChooseOrganizationActivity.class, choosing).setup().get();
		chooser.findViewById(R.id.choose_organization_search_btn).performClick();
		((EditText) chooser.findViewById(R.id.search_edit)).setText("sal");
		ListView found = (ListView) chooser.findViewById(R.id.search_list);
		assertNotNull(found.getAdapter());
		assertEquals(1, found.getAdapter().getCount());
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("Sales", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		row.findViewById(R.id.front).performClick();
		shadowOf(create).receiveResult(choosing, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> stored("project", "title", "Fair") != null);
		assertEquals(sales, stored("project", "title", "Fair").getString("from_group_id"));
	}

	@Test
	public void job22ProjectsTaskScreenCreatesInTheProjectAndNotOnceItsProjectIsDeleted() {
		ActivityController<ProjectTaskListActivity> controller = Robolectric.buildActivity(ProjectTaskListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProjectTaskListActivity.class).putExtra("INTENT_PROJECT_ID_KEY", project("Launch"))).setup();
		ProjectTaskListActivity tasks = controller.get();
		SignedIn.runUntil(() -> ((TextView) tasks.findViewById(R.id.groups_titlebar_left_text)).getText().toString().equals("Launch"));
		tasks.findViewById(R.id.bottom_create).performClick();
		assertEquals(GroupTaskListActivity.class.getName(), SignedIn.nextStarted().getComponent().getClassName());

		// Deleted in its settings: back on this screen, before it closes, the create button does nothing.
		tasks.findViewById(R.id.groups_titlebar_right_refresh_btn).performClick();
		Intent opening = SignedIn.nextStarted();
		controller.pause();
		SettingProjectActivity settings = OrganizationJobsTest.open(SettingProjectActivity.class, opening);
		settings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		pick("删除项目");
		confirm(null);
		SignedIn.runUntil(settings::isFinishing);
		shadowOf(tasks).receiveResult(opening, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		controller.resume();
		tasks.findViewById(R.id.bottom_create).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void job28ProjectIsFavouredEditedLinkedToATableAppArchivedAndDeleted() {
		signedIn.server.store("app_config", new JSONObject().fluentPut("app_id", "visits").fluentPut("name", "Visits")
				.fluentPut("has_fields", new JSONArray().fluentAdd("project")));
		ProjectDetailActivity detail = createProject("Launch");
		String project = detail.getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		detail.findViewById(R.id.project_fav_img).performClick();
		SignedIn.runUntil(() -> "1".equals(stored("project", "id", project).getString("is_fav")));

		// A table app linked through the picker that the linked apps page opens.
		detail.findViewById(R.id.project_detail_bind_config_app_root).performClick();
		AddConfigAppActivity linked = next(AddConfigAppActivity.class);
		ListView apps = (ListView) linked.findViewById(R.id.config_app_listview);
		apps.getAdapter().getView(apps.getAdapter().getCount() - 1, null, apps).performClick();
		AddConfigAppActivity picker = next(AddConfigAppActivity.class);
		ListView choices = (ListView) picker.findViewById(R.id.config_app_listview);
		SignedIn.runUntil(() -> row(choices, "Visits") != null);
		row(choices, "Visits").findViewById(R.id.config_app_root).performClick();
		SignedIn.runUntil(() -> stored("project_app", "project_id", project) != null);
		assertEquals("visits", stored("project_app", "project_id", project).getString("app_id"));
		// Tapped again (移除), the app is unlinked on the server.
		SignedIn.runUntil(() -> "移除".equals(((TextView) row(choices, "Visits").findViewById(R.id.config_app_handle)).getText().toString()));
		row(choices, "Visits").findViewById(R.id.config_app_root).performClick();
		SignedIn.runUntil(() -> stored("project_app", "project_id", project) == null);

		// A cross-department project (made as the create screen makes one: no department, its own
		// members) can be followed from its settings.
		UserProfile me = UserSession.getCurrentUser();
		String shared = GroupApi.createProject("", me.getId(), me.getToken(), "", "Shared", "", "", "", me.getId(), me.getId(), "", "[]").getData().getId();
		ActivityLauncher.openProjectDetail(detail, shared);
		next(ProjectDetailActivity.class).findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingProjectActivity sharedSettings = next(SettingProjectActivity.class);
		SignedIn.runUntil(() -> !OrganizationJobsTest.withText(sharedSettings.getWindow().getDecorView(), "Shared").isEmpty());
		sharedSettings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		pick("关注项目");
		SignedIn.runUntil(() -> stored("project", "id", shared).getJSONArray("follower_uids").contains(me.getId()));

		// Settings: renamed through the edit screen, archived, then deleted.
		detail.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingProjectActivity settings = next(SettingProjectActivity.class);
		settings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		pick("编辑项目");
		CreateProjectActivity edit = next(CreateProjectActivity.class);
		((EditText) edit.findViewById(R.id.project_name_edit)).setText("Launch v2");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> "Launch v2".equals(stored("project", "id", project).getString("title")));
		assertEquals(2, signedIn.server.records("project").size());
		settings.findViewById(R.id.setting_project_adjust_statu_root).performClick();
		confirm(null);
		SignedIn.runUntil(() -> "1".equals(stored("project", "id", project).getString("is_archive")));
		settings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		pick("删除项目");
		confirm(null);
		SignedIn.runUntil(() -> stored("project", "id", project) == null && settings.isFinishing());
		assertNull(GroupDataService.getInstance().findProject(project));
	}
}
