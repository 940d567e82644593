package com.jalvenix.base;

import static org.junit.Assert.*;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import hirondelle.date4j.DateTime;

import static org.robolectric.Shadows.shadowOf;

/**
 * The date, response and serialization rules that task lists, screens and the chat socket rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsHelperRulesTest {

	private static String day(int days, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
	}

	/** The section label a task list shows for a day: month, day and short weekday. */
	private static String label(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 周" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1);
	}

	private static JobItemContent completedOn(String date) {
		JobItemContent job = new JobItemContent();
		job.setComplete_date(date);
		return job;
	}

	@Test
	public void completedTasksAreGroupedByCalendarDay() {
		ArrayList<JobItemContent> tasks = new ArrayList<JobItemContent>();
		tasks.add(completedOn("2024-02-30 10:00:00"));
		tasks.add(completedOn(day(0, "yyyy-MM-dd 23:59:59")));
		tasks.add(completedOn(day(0, "yyyy-MM-dd 00:00:00")));
		tasks.add(completedOn(day(-1, "yyyy-MM-dd 23:59")));
		tasks.add(completedOn(day(-3, "yyyy-MM-dd")));
		tasks.add(completedOn(""));
		TaskListAdapter adapter = new TaskListAdapter(null, null);
		adapter.setTasks(tasks);

		ArrayList<String> titles = new ArrayList<String>();
		for (SectionedAdapter.Section section : adapter.getSections())
			titles.add(section.getTitle() + "x" + section.getItems().size());
		// A date that reads as no date counts as past, like yesterday.
		assertEquals("[" + label(-1) + "x1, 今天 " + label(0) + "x2, " + label(-1) + "x1, " + label(-3) + "x1, 无完成日期x1]", titles.toString());
		assertEquals("明天 " + label(1), GroupsHelper.getDayLabel(1));
		assertEquals(1, GroupsHelper.getDaysToDate(day(1, "yyyy-MM-dd 00:00:00")));
		assertTrue(GroupsHelper.getDaysToDate("") < 0);
	}

	@Test
	public void weekdayNamesFollowTheDate() {
		// date4j and Calendar both count Sunday as 1.
		assertEquals("星期日", GroupsHelper.getWeekdayName(new DateTime("2024-03-03").getWeekDay()));
		assertEquals("星期六", GroupsHelper.getWeekdayName(new DateTime("2024-03-09").getWeekDay()));
	}

	@Test
	public void newTaskStartsAtTheNextFullHourForOneHour() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		long now = System.currentTimeMillis();
		long start = format.parse(GroupsHelper.getDefaultTaskStartTime()).getTime();
		long end = format.parse(GroupsHelper.getDefaultTaskEndTime()).getTime();
		assertTrue(start > now && start - now <= 3600000L);
		assertTrue(GroupsHelper.getDefaultTaskStartTime().endsWith(":00:00"));
		assertEquals(3600000L, end - start);
	}

	@Test
	public void emptyValuesAreLeftOutOfJson() {
		// As SearchUserActivity.userToJson and the chat socket's receipts send them.
		GroupUser user = JSON.parseObject("{\"user_id\":\"u1\",\"group_id\":\"\",\"avatar\":null,\"user_role\":0}", GroupUser.class);
		String json = JSON.toJSONString(user, new GroupsHelper.EmptyValueFilter());
		assertTrue(json, json.contains("\"user_id\":\"u1\"") && json.contains("\"user_role\":0") && json.contains("\"notice_set\":[]"));
		assertFalse(json, json.contains("group_id") || json.contains("avatar"));
	}

	@Test
	public void responsesPassOnTrueOrOkOnly() {
		assertTrue(GroupsHelper.checkResponse(JSON.parseObject("{\"result\":\"true\"}", BaseContent.class), null, true));
		assertTrue(GroupsHelper.checkResponse(JSON.parseObject("{\"result\":\"OK\"}", BaseContent.class), null, true));
		assertTrue(GroupsHelper.checkResponse(JSON.parseObject("{\"save\":\"OK\"}", BaseContent.class), null, true));
		assertFalse(GroupsHelper.checkResponse(JSON.parseObject("{\"result\":\"FALSE\",\"check_hint\":\"名称已存在\"}", BaseContent.class), null, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("名称已存在", ShadowToast.getTextOfLatestToast());
		assertFalse(GroupsHelper.checkResponse(new BaseContent(), null, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
		assertFalse(GroupsHelper.checkResponse(null, RuntimeEnvironment.getApplication(), false));
	}
}
