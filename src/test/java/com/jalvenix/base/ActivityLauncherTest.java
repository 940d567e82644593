package com.jalvenix.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvenix.activity.ApplicationChooseItemActivity;
import com.jalvenix.activity.ApplicationChooseRelatedActivity;
import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.CheckInWithPhotoActivity;
import com.jalvenix.activity.CreateTaskActvityNew;
import com.jalvenix.activity.ExplainActivity;
import com.jalvenix.activity.JobDetaiActivity;
import com.jalvenix.activity.SettingGroupsActivity;
import com.jalvenix.activity.SettingTempGroupActivity;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.custom.cropimage.CropImage;
import com.jalvenix.service.GroupDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each launcher starts the screen its callers mean, with the extras that screen reads and the
 * request code that the callers' onActivityResult checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {
	private final Activity host = Robolectric.buildActivity(ExplainActivity.class).setup().get();

	private ShadowActivity.IntentForResult next(Class<?> screen, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		assertNotNull(host.getPackageManager().resolveActivity(started.intent, 0));
		shadowOf(host).getNextStartedActivity();
		return started;
	}

	@Test
	public void taskDetailPagesOverTheIdListFromTheTappedTask() {
		ActivityLauncher.openJobDetailWithIndex(host, "", 1, new ArrayList<String>(Arrays.asList("t1", "t2", "t3")));
		Intent intent = next(JobDetaiActivity.class, 21).intent; // CompleteTaskActivity marks read tasks on 21
		assertEquals(Arrays.asList("t1", "t2", "t3"), intent.getStringArrayListExtra("INTENT_JOB_LIST_KEY"));
		assertEquals(1, intent.getIntExtra("INTENT_JOB_INDEX_KEY", -1));
		ActivityLauncher.openJobDetailWithId(host, "t9");
		intent = next(JobDetaiActivity.class, 21).intent;
		assertEquals(Arrays.asList("t9"), intent.getStringArrayListExtra("INTENT_JOB_LIST_KEY"));
		assertEquals(0, intent.getIntExtra("INTENT_JOB_INDEX_KEY", -1));
		ActivityLauncher.openJobDetail(host, 2, new ArrayList<String>(Arrays.asList("a", "b", "c")));
		assertEquals(2, next(JobDetaiActivity.class, 50).intent.getIntExtra("INTENT_JOB_INDEX_KEY", -1));
	}

	@Test
	public void newTaskGetsTheSourceAndADefaultStartBeforeItsEnd() {
		// As TaskActivity and SmartCoverActivity call it.
		ActivityLauncher.openCreateTaskWithTimes(host, "g1", "p1", "c1", GroupsHelper.getDefaultTaskStartTime(), GroupsHelper.getDefaultTaskEndTime(), true);
		Intent intent = next(CreateTaskActvityNew.class, 22).intent;
		assertEquals("g1", intent.getStringExtra("INTENT_GROUP_ID_KEY"));
		assertEquals("p1", intent.getStringExtra("INTENT_PROJECT_ID_KEY"));
		assertEquals("c1", intent.getStringExtra("INTENT_CUSTOMER_ID_KEY"));
		assertTrue(intent.getBooleanExtra("INTENT_FROM_HOME_KEY", false));
		assertTrue(intent.getStringExtra("INTENT_JOB_START_TIME_KEY").compareTo(intent.getStringExtra("INTENT_JOB_END_TIME_KEY")) < 0);
	}

	@Test
	public void checkInWithPhotoLeavesOutTheMissingItem() {
		CheckinListContent.CheckinItemContent submitted = new CheckinListContent.CheckinItemContent();
		ActivityLauncher.openCheckInWithPhoto(host, "/sdcard/p.jpg", null, submitted);
		Intent intent = next(CheckInWithPhotoActivity.class, 77).intent;
		assertEquals("/sdcard/p.jpg", intent.getStringExtra("INTENT_CHECK_IN_PHOTO_PATH_KEY"));
		assertFalse(intent.hasExtra("INTENT_CHECK_IN_ITEM_KEY"));
		assertNotNull(intent.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY"));
	}

	@Test
	public void p2pChatOpensTheChatOfTheUser() {
		ActivityLauncher.openP2pChat(host, "1024", "Alice", "");
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("p2p_1024", intent.getStringExtra("INTENT_GROUP_ID_KEY"));
		assertEquals("Alice", intent.getStringExtra("INTENT_GROUP_NAME_KEY"));
	}

	@Test
	public void groupSettingsFollowTheKindOfGroup() {
		GroupInfoContent.GroupInfo temp = new GroupInfoContent.GroupInfo();
		temp.setGroup_id("t5_temp");
		temp.setIs_temp("1");
		GroupInfoContent.GroupInfo department = new GroupInfoContent.GroupInfo();
		department.setGroup_id("t5_department");
		department.setIs_temp("0");
		GroupDataService.getInstance().replaceGroupInfo(temp);
		GroupDataService.getInstance().replaceGroupInfo(department);
		ActivityLauncher.openGroupSettingsByType(host, "t5_temp");
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(SettingTempGroupActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("t5_temp", intent.getStringExtra("INTENT_GROUP_ID_KEY"));
		ActivityLauncher.openGroupSettingsByType(host, "t5_department");
		assertEquals(SettingGroupsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		ActivityLauncher.openGroupSettingsByType(host, "no-such-group");
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void approvalFieldOpensTheChooserOfItsType() {
		ShenpiCustomValueContent field = new ShenpiCustomValueContent();
		field.setType("7");
		ActivityLauncher.openApplicationChooseRelated(host, field, null, "Items");
		Intent intent = next(ApplicationChooseItemActivity.class, 79).intent;
		assertEquals("Items", intent.getStringExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY"));
		assertSame(field.getClass(), intent.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY").getClass());
		field.setType("3");
		ActivityLauncher.openApplicationChooseRelated(host, field, null, "");
		next(ApplicationChooseRelatedActivity.class, 79);
		field.setType("");
		ActivityLauncher.openApplicationChooseRelated(host, field, null, "");
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void smallAvatarCropIsASquareOf150IntoTheUploadFile() {
		Uri picture = Uri.fromFile(new File("/sdcard/a.jpg"));
		ActivityLauncher.cropImageForSmallAvatar(host, picture, 12); // CrmCreateCompanyActivity takes 12
		Intent intent = next(CropImage.class, 12).intent;
		assertEquals(picture, intent.getData());
		assertEquals(1, intent.getIntExtra("aspectX", 0));
		assertEquals(1, intent.getIntExtra("aspectY", 0));
		assertEquals(150, intent.getIntExtra("outputX", 0));
		assertEquals(150, intent.getIntExtra("outputY", 0));
		assertEquals("tmpUpload.jpg", ((Uri) intent.getParcelableExtra("output")).getLastPathSegment());
	}
}
