package com.jalvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.Parcel;

import com.jalvenix.activity.voiceConference.VideoCallInActivty;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.StandInPeer;
import com.yuntongxun.ecsdk.core.audiopreprocess.AudioPreProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

	/** The platform's shadow keeps no list of the audio effects on this SDK: here the unreleased ones are listed. */
	@Implements(AudioEffect.class)
	public static class ShadowHeldAudioEffect extends ShadowAudioEffect {
		static final List<AudioEffect> held = new ArrayList<AudioEffect>();
		@RealObject AudioEffect effect;

		@Implementation
		protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType, String address,
				int[] id, Object[] descriptor, Parcel attribution, boolean probe) {
			held.add(effect);
			return AudioEffect.SUCCESS;
		}

		@Implementation
		@Override
		protected void native_release() {
			held.remove(effect);
		}
	}

	@Test
	@Config(shadows = ShadowHeldAudioEffect.class)
	public void eachRecordingKeepsItsAudioEffectsUntilTheNextOneReleasesThem() {
		for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS})
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), "Pre Processing", "effect", "platform"));
		for (int recording = 0; recording < 2; recording++) {
			assertTrue(AudioPreProcessor.init(new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200)));
			assertEquals(3, ShadowHeldAudioEffect.held.size());
			for (AudioEffect effect : ShadowHeldAudioEffect.held)
				assertTrue(effect.getEnabled());
		}
	}
}
