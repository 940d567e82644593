package com.zalnolio.cloudcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.VisitDemonstrationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileGroupSyncTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cloudccserver.CloudccServer;

import com.valmedor.www.R;

import testsupport.ShadowNativeAudioProxy;
import testsupport.SignedIn;

/**
 * Remote expert support (job 57) from the visit screen against the CloudCC stand-in: the client
 * finds the broker through the query service, gets the server from the broker, logs in, hands over
 * its device record, is joined by a provider, shares its screen and stops when the provider leaves;
 * the screen follows what the application's SDK callback tells it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeAudioProxy.class)
public class RemoteSupportTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private CloudccServer server;

	private ServiceController<CCHelperService> service;

	private int startId;

	@After
	public void tearDown() {
		if (server != null) {
			server.close();
		}
	}

	/**
	 * Runs the main thread and hands the service what was started for it, as the system does,
	 * until the condition holds.
	 */
	private <T> T pump(Callable<T> condition) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				service.get().onStartCommand(started, 0, ++startId);
				shadowOf(Looper.getMainLooper()).idle();
			}
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private CloudccServer.Connection connection(final int kind) throws Exception {
		return pump(new Callable<CloudccServer.Connection>() {
			@Override
			public CloudccServer.Connection call() throws Exception {
				return server.awaitConnection(kind, 10);
			}
		});
	}

	private CloudccServer.Message message(final CloudccServer.Connection c, final int type) throws Exception {
		return pump(new Callable<CloudccServer.Message>() {
			@Override
			public CloudccServer.Message call() throws Exception {
				CloudccServer.Message m = c.next(10);
				return m != null && m.type == type ? m : null;
			}
		});
	}

	private void shows(final TextView view, final String text) throws Exception {
		pump(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	@Test
	public void clientConnectsThroughBrokerSharesScreenAndStopsWhenProviderLeaves() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		server = new CloudccServer("127.0.0.1", 8080, 0);
		server.start();
		System.setProperty("cloudcc.query", server.queryUrl());
		service = Robolectric.buildService(CCHelperService.class).create();

		// the company's visit folder, synced as the app syncs it, opens the visit screen
		signedIn.server.store("folder", new JSONObject().fluentPut("folder_name", "Visits").fluentPut("folder_special", "crm"));
		new FileGroupSyncTask().executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getCrmFolder() != null);
		ActivityLauncher.openVisitDemonstration(Robolectric.buildActivity(Activity.class).get(), GroupDataService.getInstance().getCrmFolder().getId());
		VisitDemonstrationActivity screen = Robolectric.buildActivity(VisitDemonstrationActivity.class, SignedIn.nextStarted()).setup().get();
		TextView support = screen.findViewById(R.id.professor_support);
		// the screen's picture (Robolectric's drawing cache gives no lasting bitmap)
		ScreenShareManager.getInstance().startCapture(screen, new ScreenShareManager.BitmapProvider() {
			@Override
			public Bitmap getBitmap() {
				return Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
			}
		});
		support.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		CloudccServer.Connection session = connection(CloudccServer.TYPE_SESSION_LOGIN);
		String login = new String(session.first.payload, StandardCharsets.UTF_8);
		assertTrue(login, login.contains(app.getPackageName()) && login.contains(Build.MODEL));

		// the server asks for the device record once it is gathered
		pump(new Callable<byte[]>() {
			@Override
			public byte[] call() {
				return DeviceInfo.getInstance().getData();
			}
		});
		session.send(0x0092);
		ByteBuffer record = ByteBuffer.wrap(message(session, CloudccServer.TYPE_SERVER_MESSAGE).payload);
		assertEquals(338, record.limit());
		assertEquals(0x00A0, record.getShort());
		assertEquals(332, record.getInt());
		byte[] model = Arrays.copyOfRange(record.array(), 38, 70);
		assertEquals(Build.MODEL, new String(model, StandardCharsets.UTF_8).trim());

		// a provider takes the call and reaches the device directly
		session.assignProvider("expert");
		assertNotNull(connection(CloudccServer.KIND_PROVIDER));
		shows(support, "专家已连接\n400-555-0100");
		// logged in and waiting for the expert was no failure
		assertFalse(ShadowToast.showedToast("连接失败"));

		// the provider asks to see the screen and the user agrees
		session.askScreen(1, 0);
		final String confirmTitle = app.getString(R.string.cloudcc_dialog_confirm_title);
		AlertDialog confirm = pump(new Callable<AlertDialog>() {
			@Override
			public AlertDialog call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				boolean asking = dialog != null && dialog.isShowing()
						&& confirmTitle.contentEquals(shadowOf(dialog).getTitle());
				return asking ? dialog : null;
			}
		});
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudccServer.Connection video = connection(CloudccServer.TYPE_VIDEO_REQUEST);
		ByteBuffer frame = ByteBuffer.wrap(message(video, CloudccServer.TYPE_SCREEN_FRAME).payload);
		assertEquals(64, frame.getInt());
		assertEquals(96, frame.getInt());
		assertTrue(frame.remaining() > 0);

		// the provider leaves: the client stops and lets the server go
		session.send(0x0050);
		shows(support, "技术支持");
		assertTrue(ShadowToast.showedToast("远程支持已断开"));
		pump(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return session.isClosed();
			}
		});
	}
}
