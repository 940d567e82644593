package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserCompayListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.tcp.TcpClient;
import com.valmedor.www.IKanApplication;

import groupserver.ChatGate;
import groupserver.GroupServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared support for job tests: the stand-in server and a signed-in user. A test declares
 *
 *     @Rule public SignedIn signedIn = new SignedIn();
 *
 * Before each test this starts groupserver.GroupServer and its ChatGate on free loopback ports and
 * points the app at them (system properties jalvenix.server and jalvenix.chatgate); registers a user through GroupApi.registerUser,
 * as the registration screens call it; keeps on the server the company that the user created,
 * whose professional edition and CRM module are paid until a year from today, and its group
 * with the user in it; signs in with GroupApi.login and keeps the user as LoginActivity does;
 * chooses the company as SwitchOrganizationActivity does; and runs the company sync that the
 * main screen starts, so GroupDataService knows the user. The test then starts its screens
 * already signed in (UserSession.getCurrentUser()); signedIn.server, account, password and
 * company are at hand. new SignedIn(false) starts the server and leaves nobody signed in
 * (sign-in, registration and first-start tests); register() and signIn() then take those steps
 * one by one. After the test the chat, the gate and the server stop.
 *
 * Background tasks (AsyncTask on NetTask.executor) post their results to the main looper:
 * runUntil(...) runs it until a condition holds; nextStarted() waits for the next started
 * activity and hands back its intent; openTab(...) starts one tab's screen of the main tab screen.
 */
public class SignedIn extends ExternalResource
{
	public GroupServer server;
	public ChatGate gate;
	public final String account = "tester@example.com";
	public final String password = "secret1";
	public JSONObject company;
	private final boolean signIn;

	public SignedIn()
	{
		this(true);
	}

	public SignedIn(boolean signIn)
	{
		this.signIn = signIn;
	}

	@Override
	protected void before() throws Throwable
	{
		settle();
		server = new GroupServer(0);
		server.start();
		System.setProperty(GroupApi.SERVER_PROPERTY, server.url());
		gate = new ChatGate(server, 0);
		gate.start();
		System.setProperty(TcpClient.GATE_PROPERTY, "127.0.0.1:" + gate.port());
		// The session is static and outlives the previous test: start signed out.
		UserSession.saveUser(null, RuntimeEnvironment.getApplication());
		if (signIn)
		{
			register();
			signIn();
		}
	}

	/**
	 * Registers the user and keeps on the server the company that the user created, with its
	 * group of members.
	 */
	public void register()
	{
		String userId = GroupApi.registerUser(account, "Tester", password, "", "").getData().getId();
		String paidUntil = LocalDate.now().plusYears(1).toString();
		company = server.store("company", new JSONObject().fluentPut("company_name", "Test Co").fluentPut("creator_uid", userId)
				.fluentPut("creator_nickname", "Tester").fluentPut("is_member", "1").fluentPut("is_apply", "0").fluentPut("managers", new JSONArray().fluentAdd(userId))
				.fluentPut("person_num", "1").fluentPut("payed_level", "1-5").fluentPut("payed_time", paidUntil)
				.fluentPut("module_crm", new JSONObject().fluentPut("payed_time", paidUntil)));
		server.store("group", new JSONObject().fluentPut("group_name", "Test Co").fluentPut("group_users",
				new JSONArray().fluentAdd(new JSONObject().fluentPut("user_id", userId).fluentPut("nickname", "Tester").fluentPut("email", account))));
	}

	/**
	 * Signs the registered user in and chooses the company, as LoginActivity and
	 * SwitchOrganizationActivity do.
	 */
	public void signIn()
	{
		RegisterUserInfo login = GroupApi.login(account, password);
		UserProfile user = login.getData();
		user.setCompany(null);
		user.setAccount(account);
		SessionManager.setCurrentUser(user, false);
		UserCompayListContent companies = GroupApi.getUserCompanies(user.getId(), user.getToken());
		OrganizationInfoContent chosen = companies.getData().get(0);
		user.setLoginCom_info(chosen);
		UserSession.saveCurrentUser(IKanApplication.appContext);
		// The main screen's first sync: the company's groups and their members.
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		runUntil(() -> GroupDataService.getInstance().getUserById(user.getId()) != null);
	}

	@Override
	protected void after()
	{
		settle();
		GroupDataService.getInstance().stopTcpClient();
		System.clearProperty(TcpClient.GATE_PROPERTY);
		try
		{
			gate.stop();
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
		server.stop();
	}

	/**
	 * Runs the main looper, its clock going on 50 ms a round (for posted delays), until done holds
	 * (at most 20 s), then lets the background tasks still running end (settle()).
	 */
	public static void runUntil(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		settle();
	}

	/**
	 * Waits (at most 10 s) until no background task runs or waits on NetTask.executor or
	 * AsyncTask's pool and the main looper has run what they posted, so that a screen has taken
	 * in every answer that it asked for (the server keeps a change before it answers).
	 */
	public static void settle()
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (quiet(NetTask.executor) && quiet(AsyncTask.THREAD_POOL_EXECUTOR) && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		System.err.println("SignedIn.settle: background tasks still running");
	}

	private static boolean quiet(Executor executor)
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/**
	 * The screen of one tab of the main tab screen (tag: GlobalDefine.TAB_TAG_*), started as the
	 * tab starts it, with the tab's intent and the tab screen as its parent. (Robolectric keeps a
	 * TabHost's tabs but starts no activities in them.)
	 */
	public static <T extends Activity> T openTab(SmartCoverTabActivity tabs, String tag) throws ClassNotFoundException
	{
		return openTab(tabs, tag, false);
	}

	/** As openTab(tabs, tag); visible: the screen is also shown in a window of its own, laid out and drawn. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openTab(SmartCoverTabActivity tabs, String tag, boolean visible) throws ClassNotFoundException
	{
		ShadowTabHost host = Shadow.extract(tabs.getTabHost());
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(tag))).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		shadowOf(controller.get()).setParent(tabs);
		controller.setup();
		if (visible)
			controller.visible();
		((ShadowActivityGroup) Shadow.extract(tabs)).setCurrentActivity(controller.get());
		return controller.get();
	}

	/**
	 * The intent of the next activity that the app starts, waiting for background tasks.
	 */
	public static Intent nextStarted()
	{
		runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
