/*
 * Turns a short Chinese text into a reminder time. segmentText splits the text with
 * MaxMatchSegmenter against a dictionary loaded once from the dic.txt asset. extractTime and
 * resolveTimes then pass each token whose matched rule has type 0 to applyTimeToken, which moves a
 * GregorianCalendar that starts at the current moment. Two static flags, shared by all these
 * methods, record whether a date and a clock time have been fixed. Each entry point clears both
 * flags first, and once a flag is set, later rules of that kind are ignored.
 */
package com.raldatra;

import android.app.Activity;

import com.jalvenix.base.GroupsHelper;

import app.text.MatchUtil.MatchResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeParser {

    /**
     * Stays null until the first segmentText call fills it; every later call reuses the same
     * instance.
     */
    public static Dictionary dictionary = null;

    /**
     * Set once a date rule applies; while true, applyTimeToken skips its whole date block.
     */
    private static boolean dateResolved = false;
    /**
     * Set once an hour or minute is fixed, and also by the day-offset and week-offset rules. While
     * true, time rules are skipped and date rules no longer force the 8 o'clock default.
     */
    private static boolean timeResolved = false;

    /**
     * Changes calendar in place according to the matched rule's text and returns that same
     * instance. The note, which holds the characters actually matched, supplies the numbers once
     * it has been rewritten below.
     */
    private static GregorianCalendar applyTimeToken(MatchResult mr, GregorianCalendar calendar) {
        DictEntry rule = mr.matchedRule;

        // Rewrites Chinese numerals in the note as digits. Compound forms are replaced before
        // their parts and bare ten is replaced last; in any other order 二十一 would become 二十1, then
        // 2十1, then 2101. In this order 二十三点 becomes 23点 and 十五号 becomes 15号.
        String note = mr.note
                .replace("二十一", "21").replace("二十二", "22").replace("二十三", "23").replace("二十四", "24")
                .replace("二十五", "25").replace("二十六", "26").replace("二十七", "27").replace("二十八", "28").replace("二十九", "29")
                .replace("二十", "20")
                .replace("三十一", "31").replace("三十二", "32").replace("三十三", "33").replace("三十四", "34").replace("三十五", "35")
                .replace("三十六", "36").replace("三十七", "37").replace("三十八", "38").replace("三十九", "39")
                .replace("三十", "30")
                .replace("四十一", "41").replace("四十二", "42").replace("四十三", "43").replace("四十四", "44").replace("四十五", "45")
                .replace("四十六", "46").replace("四十七", "47").replace("四十八", "48").replace("四十九", "49")
                .replace("四十", "40")
                .replace("五十一", "51").replace("五十二", "52").replace("五十三", "53").replace("五十四", "54").replace("五十五", "55")
                .replace("五十六", "56").replace("五十七", "57").replace("五十八", "58").replace("五十九", "59")
                .replace("五十", "50")
                .replace("十一", "11").replace("十二", "12").replace("十三", "13").replace("十四", "14")
                .replace("十五", "15").replace("十六", "16").replace("十七", "17").replace("十八", "18").replace("十九", "19")
                .replace("一", "1").replace("二", "2").replace("两", "2").replace("三", "3").replace("四", "4").replace("五", "5")
                .replace("六", "6").replace("七", "7").replace("八", "8").replace("九", "9")
                .replace("十", "10");

        // Date rules run only while no date is fixed, so the first date token to reach this point
        // is the one that counts.
        if (!dateResolved) {
            // On its own this rule moves the clock one hour ahead, and the minute reset below then
            // rounds to the full hour, so 14:37 becomes 15:00 on the same day.
            if (rule.getText().equals("今天")) {
                if (!timeResolved)
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                dateResolved = true;
            } else if (rule.getText().equals("明天")) {
                // Relative day rules add whole days, and the hour defaults to 8 unless a token
                // processed earlier already fixed the time.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("后天")) {
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("大后天")) {
                calendar.add(Calendar.DAY_OF_MONTH, 3);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("$号") || rule.getText().equals("$$号")
                    || rule.getText().equals("$日") || rule.getText().equals("$$日")) {
                note = note.replace("号", "").replace("日", "");
                // Only the day of the month changes while month and year stay, so a day that has
                // already passed this month yields a time in the past.
                calendar.set(Calendar.DAY_OF_MONTH, GroupsHelper.parseIntOr(note, 0));
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("$月$号") || rule.getText().equals("$月$$号")
                    || rule.getText().equals("$$月$号") || rule.getText().equals("$$月$$号")
                    || rule.getText().equals("$月$日") || rule.getText().equals("$月$$日")
                    || rule.getText().equals("$$月$日") || rule.getText().equals("$$月$$日")
                    ) {
                note = note.replace("号", "").replace("日", "");
                // By this point 三月十五号 has become 3月15, which splits into 3 and 15; Calendar months
                // count from 0, hence m - 1.
                String[] parts = note.split("月");
                int m = GroupsHelper.parseIntOr(parts[0], 0);
                int d = GroupsHelper.parseIntOr(parts[1], 0);
                calendar.set(Calendar.MONTH, m - 1);
                calendar.set(Calendar.DAY_OF_MONTH, d);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("周$") || rule.getText().equals("星期$") || rule.getText().equals("礼拜$")) {
                note = note.replace("周", "").replace("星期", "").replace("礼拜", "");
                int w = GroupsHelper.parseIntOr(note, 0);
                // Calendar numbers Sunday as 1 and Monday as 2, so weekday w maps to w + 1. For
                // example, 周三 becomes 周3, which sets Wednesday (4) within the calendar's current
                // week, and that day may already be past.
                calendar.set(Calendar.DAY_OF_WEEK, w + 1);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("下周$") || rule.getText().equals("下星期$") || rule.getText().equals("下礼拜$")) {
                note = note.replace("下周", "").replace("下星期", "").replace("下礼拜", "");
                int w = GroupsHelper.parseIntOr(note, 0);
                // Moves one week ahead first, then picks the weekday inside that week.
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                calendar.set(Calendar.DAY_OF_WEEK, w + 1);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("周日") || rule.getText().equals("星期天") || rule.getText().equals("礼拜天")) {
                // Sunday is day 1. The week is advanced first, so the result lands on the Sunday
                // of the calendar week after the current one.
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("下周日") || rule.getText().equals("下礼拜天")) {
                // Two weeks ahead and then Sunday, one week beyond the plain Sunday rule.
                calendar.add(Calendar.WEEK_OF_YEAR, 2);
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                if (!timeResolved)
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                dateResolved = true;
            } else if (rule.getText().equals("$天后") || rule.getText().equals("$天以后")) {
                // Strips the surrounding characters, so 三天以后, already rewritten to 3天以后, leaves 3.
                note = note.replace("天", "").replace("以", "").replace("后", "");
                int d = GroupsHelper.parseIntOr(note, 0);
                calendar.add(Calendar.DAY_OF_MONTH, d);
                // Marks time rather than date as fixed. The current clock time is kept, no minute
                // reset happens, and a date token processed later can still move the calendar.
                timeResolved = true;
            } else if (rule.getText().equals("$周后") || rule.getText().equals("$周以后")) {
                note = note.replace("周", "").replace("以", "").replace("后", "");
                int n = GroupsHelper.parseIntOr(note, 0);
                calendar.add(Calendar.WEEK_OF_YEAR, n);
                timeResolved = true;
            }
            if (dateResolved && !timeResolved)
                calendar.set(Calendar.MINUTE, 0); //只确定了日期时分钟归零
        }

        // Time rules apply only while no time is fixed. A time token processed after a date rule
        // still sets the hour, replacing the 8 o'clock default that rule applied.
        if (!timeResolved) {
            // Named parts of the day set fixed hours, namely 8, 14, 12, 20 and 20, each with
            // minute 0.
            if (rule.getText().equals("早上")) {
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("下午")) {
                calendar.set(Calendar.HOUR_OF_DAY, 14);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("中午")) {
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("晚上")) {
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("夜里")) {
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("$点") || rule.getText().equals("$$点")) {
                note = note.replace("点", "");
                // The hour is used as written, so 八点 gives 08:00 and 十二点, rewritten to 12点, gives
                // 12:00.
                calendar.set(Calendar.HOUR_OF_DAY, GroupsHelper.parseIntOr(note, 0));
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("$点$分") || rule.getText().equals("$点$$分")
                    || rule.getText().equals("$$点$分") || rule.getText().equals("$$点$$分")) {
                note = note.replace("分", "");
                // Once the minute marker is removed, 8点30 splits on the hour marker into 8 and 30.
                String[] parts = note.split("点");
                int h = GroupsHelper.parseIntOr(parts[0], 0);
                int m = GroupsHelper.parseIntOr(parts[1], 0);
                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, m);
                timeResolved = true;
            } else if (rule.getText().equals("$点半") || rule.getText().equals("$$点半")) {
                note = note.replace("点半", "");
                calendar.set(Calendar.HOUR_OF_DAY, GroupsHelper.parseIntOr(note, 0));
                // Half past the hour, so 三点半 sets 03:30.
                calendar.set(Calendar.MINUTE, 30);
                timeResolved = true;
            } else if (rule.getText().equals("$分钟后") || rule.getText().equals("$$分钟后") || rule.getText().equals("$$$分钟后")
                    || rule.getText().equals("$分钟以后") || rule.getText().equals("$$分钟以后") || rule.getText().equals("$$$分钟以后")
                    ) {
                note = note.replace("分钟", "").replace("以", "").replace("后", "");
                int m = GroupsHelper.parseIntOr(note, 0);
                // Added to whatever the calendar already holds, including changes made by tokens
                // processed before this one.
                calendar.add(Calendar.MINUTE, m);
                timeResolved = true;
            }else if (rule.getText().equals("$小时后") || rule.getText().equals("$$小时后")
                    || rule.getText().equals("$小时以后") || rule.getText().equals("$$小时以后")) {
                note = note.replace("小时", "").replace("以", "").replace("后", "");
                int m = GroupsHelper.parseIntOr(note, 0);
                // Calendar.add carries into the day, so 五小时后 at 22:00 gives 03:00 on the next day.
                calendar.add(Calendar.HOUR_OF_DAY, m);
                timeResolved = true;
            } else if (rule.getText().equals("夜里$点") || rule.getText().equals("夜里$$点")) {
                note = note.replace("夜里", "").replace("点", "");
                // Unlike the evening rule below, the hour is taken as written, so 夜里两点 gives
                // 02:00.
                calendar.set(Calendar.HOUR_OF_DAY, GroupsHelper.parseIntOr(note, 0));
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("晚上$点") || rule.getText().equals("晚上$$点")) {
                note = note.replace("晚上", "").replace("点", "");
                int h= GroupsHelper.parseIntOr(note, 0);
                // Hours below 12 move into the second half of the day, so 晚上8点 gives 20:00, while
                // 12 stays 12.
                if(h<12){
                    h+=12;
                }
                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("早上$点") || rule.getText().equals("早上$$点")) {
                note = note.replace("早上", "").replace("点", "");
                calendar.set(Calendar.HOUR_OF_DAY, GroupsHelper.parseIntOr(note, 0));
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("下午$点") || rule.getText().equals("下午$$点")) {
                note = note.replace("下午", "").replace("点", "");
                int h= GroupsHelper.parseIntOr(note, 0);
                // Same shift as the evening rule, so 下午3点 becomes 15:00.
                if(h<12){
                    h+=12;
                }
                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            } else if (rule.getText().equals("上午$点") || rule.getText().equals("上午$$点")) {
                note = note.replace("上午", "").replace("点", "");
                calendar.set(Calendar.HOUR_OF_DAY, GroupsHelper.parseIntOr(note, 0));
                calendar.set(Calendar.MINUTE, 0);
                timeResolved = true;
            }
        }
        return calendar;
    }

    /**
     * Segments text against the shared dictionary. The Activity is used only on the first call, to
     * open the dic.txt asset.
     */
    public static ArrayList<MatchResult> segmentText(Activity activity, String text) {
        if (dictionary == null) {
            dictionary = new Dictionary();
            try {
                dictionary.load(activity.getAssets().open("dic.txt") , 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Dictionary dic = dictionary;

        // A fresh segmenter is created per call because it keeps the dictionary and the pending
        // input in its own fields.
        MaxMatchSegmenter ms = new MaxMatchSegmenter();
        int count = text.length();
        long start = System.currentTimeMillis();
        ArrayList<MatchResult> wordsList = ms.segment(text, dic);
        long end = System.currentTimeMillis();
        System.out.println(text);
        System.out.println("用时：" + (end - start) + " 字符数：" + count);
        return wordsList;
    }

    /**
     * 分析出当前文本中的时间信息
     *
     * @return 格式化后的时间，无效时返回空串
     */
    public static String extractTime(Activity activity, String text) {
        // Clears the shared flags so that state left by an earlier call cannot block this call's
        // rules.
        dateResolved = false;
        timeResolved = false;
        // Lower-casing comes before segmentation, so dictionary lookups see Latin letters in lower
        // case only.
        text = text.toLowerCase();

        ArrayList<MatchResult> words = segmentText(activity, text);

        // Starts at the current moment, seconds included. Rules only set or add fields, so those
        // seconds carry through into the formatted result.
        GregorianCalendar calendar = new GregorianCalendar();

        //从后向前对分词结果枚举
        for (int i = words.size() - 1; i >= 0; i--) {
            // Walking from the last token to the first keeps the date or time written last in the
            // text, because each flag blocks later rules of its kind. If 明天 and then 后天 appear as
            // separate tokens, 后天 is applied and 明天 is skipped.
            MatchResult mr = words.get(i);
            DictEntry re = mr.matchedRule;

            // Tokens with no matched rule, or with a rule of another type, leave the calendar
            // unchanged.
            if (re != null && re.getType() == 0) {
                calendar = applyTimeToken(mr, calendar);
            }
        }

        //消息时间就是当前时间
        GregorianCalendar sendCal = new GregorianCalendar();

			/*
            计算出来的时间不早于当前时间才有效，同时必须有日期或时间的信息
			 */
        if (dateResolved || timeResolved) {
            // The candidate is compared with a calendar taken after the loop. For example, 早上
            // processed at 10:00 sets 08:00 today, which is earlier, so the empty string is
            // returned.
            if (calendar.compareTo(sendCal) != -1) {
                // Uses a 24-hour clock (HH) in the default time zone and locale.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
            }
        }
        // Returned when no rule set a flag or when the computed time lies before the check.
        return "";
    }

    /**
     * Runs the same analysis as extractTime but walks the tokens from first to last, so the
     * earliest date and time in the text are the ones applied.
     */
    public static void resolveTimes(Activity activity, String text, ArrayList<String> dates, ArrayList<String> times) {

        dateResolved = false;
        timeResolved = false;
        text = text.toLowerCase();

        ArrayList<MatchResult> words = segmentText(activity, text);

        GregorianCalendar calendar = new GregorianCalendar();

        //从前向后对分词结果枚举
        for (MatchResult mr : words) {
            DictEntry re = mr.matchedRule;

            if (re != null && re.getType() == 0) {
                // The return value can be dropped because applyTimeToken changes calendar in
                // place.
                applyTimeToken(mr, calendar);
            }
        }
    }
}
