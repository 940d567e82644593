package com.jalvenix.base;

import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.service.GroupDataService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * The rows of the "动态" block on the today screen: one FeedItem per kind of news with something
 * unread, each with its count. The notices the app keeps (GroupDataService's notice keys such as
 * "task_123") give most counts; messages, birthdays, the running work and the check-in times give
 * the others. A row the user dismissed stays away until its news changes.
 */
public class UnreadStatus
{
	/**
	 * Feed types counted from notice keys, with the key prefix that counts for each.
	 */
	private static final String[][] NOTICE_FEEDS = {
			{"公告", "an"},
			{"TYPE_FEED_TASK", "task"},
			{"申请", "flow"},
			{"TYPE_FEED_CUSTOMER", "customer"},
			{"TYPE_FEED_WORK_RECORD", "workrecord"},
			{"TYPE_FEED_WORK_HANDOVER", "workhandover"},
			{"工作计划", "workplan"},
			{"TYPE_FEED_DAILY_LOG", "dailylog"},
			{"TYPE_FEED_SALE_OPPORTUNITY_COMMENT", "salechance"},
			{"TYPE_FEED_SALE_TARGET", "salestarget"},
			{"项目", "project"},
			{"TYPE_FEED_PAY_EXPIRE", "tuishiben"},
			{"TYPE_FEED_JOIN", "ai"}};

	private static ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();

	/**
	 * Counts dismissed rows had when they were dismissed, by type.
	 */
	private static LinkedHashMap<String, Integer> dismissedCounts = new LinkedHashMap<String, Integer>();

	public static class FeedItem
	{
		private String type = "";
		private int count = 0;
		private boolean dismissed = false;

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public int getCount()
		{
			return count;
		}

		public void setCount(int count)
		{
			this.count = count;
		}

		public boolean isDismissed()
		{
			return dismissed;
		}

		/**
		 * Dismissing remembers the count, so the row comes back only when the count changes.
		 */
		public void setDismissed(boolean dismissed)
		{
			this.dismissed = dismissed;
			if (dismissed)
				dismissedCounts.put(type, count);
			else
				dismissedCounts.remove(type);
		}

		/**
		 * The count of this row's kind of news now.
		 */
		public int calculateCount()
		{
			GroupDataService data = GroupDataService.getInstance();
			if (type.equals("消息"))
				return data.getTotalUnreadCount();
			if (type.equals("TYPE_FEED_BIRTHDAY"))
				return data.getNearBirthdayCount();
			if (type.equals("TYPE_FEED_WORK_BORAD"))
			{
				WorksInOneDayContent works = data.getTodayWorks();
				return works != null && !works.isExpire() && !works.isIgnore() ? 1 : 0;
			}
			if (type.equals("TYPE_FEED_CHECKIN"))
				return isCheckinDue() ? 1 : 0;
			if (type.equals("TYPE_FEED_FILE"))
			{
				VisitFileGroupListContent files = data.getVisitFileGroupList();
				if (files == null || data.getCrmFolder() == null)
					return 0;
				return files.getLatelyFileModifyDate(false).equals(files.getLast_modified_stamp()) ? 0 : data.getCrmFolder().getFileCount();
			}
			for (String[] feed : NOTICE_FEEDS)
			{
				if (feed[0].equals(type))
					return data.getKeysWithPrefix(feed[1]).size();
			}
			// app modules: the notices of the module
			return data.getKeysWithPrefix(type + "_").size();
		}

		public boolean isTableFeed()
		{
			return type.startsWith("tableapp");
		}

		public boolean isTablePending()
		{
			return type.startsWith("pending_tableapp");
		}

		/**
		 * The show id of a table app row.
		 */
		public String getAppShowId()
		{
			return type.replaceFirst("^(pending_)?tableapp", "");
		}

		public boolean isIflowFeed()
		{
			return type.startsWith("iflow") && !type.startsWith("iflow2");
		}

		public boolean isIflowPending()
		{
			return type.startsWith("pending_iflow") && !type.startsWith("pending_iflow2");
		}

		public String getIflowShowId()
		{
			return type.replaceFirst("^(pending_)?iflow", "");
		}

		public boolean isIflow2Feed()
		{
			return type.startsWith("iflow2");
		}

		public boolean isIflow2Pending()
		{
			return type.startsWith("pending_iflow2");
		}

		public String getIflow2ShowId()
		{
			return type.replaceFirst("^(pending_)?iflow2", "");
		}

		public boolean isHybridFeed()
		{
			return type.startsWith("hybrid");
		}

		public boolean isHybridPending()
		{
			return type.startsWith("pending_hybrid");
		}

		/**
		 * The hybrid module of a pending row, e.g. "pending_hybrid_todo" gives "hybrid_todo".
		 */
		public String getHybridModule()
		{
			return type.replaceFirst("^pending_", "");
		}

		/**
		 * The row of all system tasks.
		 */
		public boolean isSystemTask()
		{
			return type.equals(GlobalDefine.systemName);
		}

		/**
		 * The row of one system task, which opens its page.
		 */
		public boolean isSystemTaskLink()
		{
			return type.startsWith(GlobalDefine.systemPrefix);
		}
	}

	/**
	 * Whether the user should clock in or out now: attendance is on, today is one of the rule's
	 * workdays and the time lies in a duty's clock-in or clock-out half that the user did not
	 * dismiss.
	 */
	private static boolean isCheckinDue()
	{
		UserProfile user = UserSession.getCurrentUser();
		if (user == null || user.getCom_info() == null || !GroupDataService.getInstance().isModuleEnabled("考勤") || GroupsHelper.isHoliday())
			return false;

		String now = DateTime.now(TimeZone.getDefault()).format("hh:mm:ss");
		boolean clockIn = GroupDataService.getInstance().isClockInTime(now);
		if (!clockIn && !GroupDataService.getInstance().isClockOutTime(now))
			return false;

		// A dismissal holds for the rest of that half of the duty on that day.
		String ignored = AppSettingsStore.getConfigString("CHECK_IN_IGNORED_TIME_KEY" + user.getCom_info().getId());
		if (ignored.length() >= 19 && GroupsHelper.getDaysToDate(ignored) == 0)
		{
			String ignoredTime = ignored.substring(11, 19);
			boolean ignoredIn = GroupDataService.getInstance().isClockInTime(ignoredTime);
			boolean ignoredOut = GroupDataService.getInstance().isClockOutTime(ignoredTime);
			if ((clockIn && ignoredIn) || (!clockIn && ignoredOut))
				return false;
		}
		return true;
	}

	/**
	 * Rebuilds the rows from the current counts. The work board, when that module is on, is the
	 * first row; then the fixed kinds; then the app modules that have notices.
	 */
	public static synchronized void refreshFeeds()
	{
		ArrayList<String> types = new ArrayList<String>();
		types.add("TYPE_FEED_WORK_BORAD");
		types.add("TYPE_FEED_CHECKIN");
		types.add("消息");
		for (String[] feed : NOTICE_FEEDS)
			types.add(feed[0]);
		types.add("TYPE_FEED_BIRTHDAY");
		types.add("TYPE_FEED_FILE");
		for (String key : GroupDataService.getInstance().getKeysWithPrefix(""))
		{
			int cut = key.lastIndexOf('_');
			String module = cut > 0 ? key.substring(0, cut) : key;
			if ((module.startsWith("tableapp") || module.startsWith("iflow") || module.startsWith("hybrid") || module.startsWith(GlobalDefine.systemPrefix))
					&& !types.contains(module))
				types.add(module);
		}

		ArrayList<FeedItem> rows = new ArrayList<FeedItem>();
		for (String type : types)
		{
			FeedItem feed = new FeedItem();
			feed.setType(type);
			feed.setCount(feed.calculateCount());
			Integer dismissedAt = dismissedCounts.get(type);
			if (dismissedAt != null && dismissedAt == feed.getCount())
				continue;
			dismissedCounts.remove(type);
			// With the work board on, its row is always the first: it shows the resting state too.
			if (feed.getCount() > 0 || (type.equals("TYPE_FEED_WORK_BORAD") && GroupDataService.getInstance().isModuleEnabled("工作板")))
				rows.add(feed);
		}
		feeds = rows;
	}

	public static int getFeedCount()
	{
		return feeds.size();
	}

	/**
	 * The row at the index, or null past the end.
	 */
	public static FeedItem getFeedItem(int index)
	{
		ArrayList<FeedItem> rows = feeds;
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	/**
	 * The first row, where the running work shows; null without rows.
	 */
	public static FeedItem getTopFeed()
	{
		return getFeedItem(0);
	}

	/**
	 * The unread count of one kind of news, whether or not its row is shown.
	 */
	public static int getUnreadCount(String type)
	{
		FeedItem feed = new FeedItem();
		feed.setType(type);
		return feed.calculateCount();
	}
}
