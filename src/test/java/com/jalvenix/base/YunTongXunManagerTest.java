package com.jalvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvenix.activity.voiceConference.VideoCallInActivty;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.StandInPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Calls (job 35): the app logs its user in to the call service, incoming calls then reach the
 * call-in screen, and logging out lets the SDK go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YunTongXunManagerTest {

	@Test
	public void loginTakesIncomingCallsUntilLogout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// whatever an earlier screen left logged in goes first
		YunTongXunManager.getInstance().logout();
		shadowOf(Looper.getMainLooper()).idle();

		YunTongXunManager.getInstance().connect("", app);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ECDevice.isInitialized());

		YunTongXunManager.getInstance().connect("u100", app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ECDevice.isInitialized());

		String callId = StandInPeer.call("u200", "u200");
		assertNotNull(callId);
		Intent callIn = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoCallInActivty.class.getName(), callIn.getComponent().getClassName());
		assertEquals(callId, callIn.getStringExtra("com.ccp.phone.callId"));
		assertEquals("nickname=u200", ((String[]) callIn.getSerializableExtra("com.ccp.phone.remote"))[0]);

		YunTongXunManager.getInstance().logout();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ECDevice.isInitialized());
		assertNull(StandInPeer.call("u200", "u200"));
	}
}
