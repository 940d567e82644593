package com.valmedor.www;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.ShadowGifViewUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class LayoutsInflateTest {
	@Test
	public void everyLayoutInflatesAndEveryActivityExists() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.AppTheme);
		// screens of a signed-in user (the cover's shortcuts) read the session's user
		UserProfile user = new UserProfile();
		user.setId("1");
		UserSession.saveUser(user, activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		StringBuilder failures = new StringBuilder();
		for (Field field : R.layout.class.getFields()) {
			try {
				inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
			} catch (Throwable e) {
				Throwable cause = e;
				while (cause.getCause() != null) cause = cause.getCause();
				failures.append("\nlayout ").append(field.getName()).append(": ").append(e).append(" <- ").append(cause);
			}
		}
		for (ActivityInfo info : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			try {
				Class.forName(info.name);
			} catch (ClassNotFoundException | LinkageError e) {
				failures.append("\nactivity ").append(info.name).append(": ").append(e);
			}
		}
		assertTrue(failures.toString(), failures.length() == 0);
	}
}
