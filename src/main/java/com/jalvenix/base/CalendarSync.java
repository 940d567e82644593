/*
 * Mirrors the signed-in user's tasks into one device calendar as events, and keeps a map from task
 * id to calendar event id so that later syncs update events instead of adding copies. The single
 * instance builds that map when it is created, by reading every event in the calendar and taking
 * each task id back out of the description URL that fillEvent writes. syncAll gathers the task
 * lists and sends each task to addEvent, updateEvent or removeEvent, and each of these keeps the
 * map in step with the calendar. Sync on or off is a per-user setting: setSyncEnabled writes it
 * and isSyncEnabled reads it.
 */
package com.jalvenix.base;

import android.content.Context;

import com.jalvenix.base.calendarDatabase.CalendarHelper;
import com.jalvenix.base.calendarDatabase.CalendarEventDao;
import com.jalvenix.base.calendarDatabase.Calendar;
import com.jalvenix.base.calendarDatabase.Event;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.IKanApplication;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class CalendarSync
{
    /**
     * Created lazily by getInstance on first call; creating it queries the calendar provider
     * through loadEventIds.
     */
    private static CalendarSync instance;
    /**
     * Task id to calendar event id, with the event id kept as a decimal string. Filled from the
     * calendar at construction and changed by the add, update and remove methods so that it
     * matches the calendar's events.
     */
    private HashMap<String, String> eventIdsByKey = new HashMap<String, String>();

    /**
     * Prefix of every description that fillEvent writes; loadEventIds strips it to recover the
     * task id, so both rely on this one value.
     */
    private static final String TASK_DETAIL_URL = "http://web.taskapp.example/mobile/wx_task_detail/";

    private CalendarSync()
    {
        // Uses the application context because no caller context exists here; if no calendar
        // exists yet, the map stays empty.
        loadEventIds(IKanApplication.appContext);
    }

    private Event createEvent(JobListContent.JobItemContent job)
    {
        Event event = new Event();

        fillEvent(event, job);

        return event;
    }

    private String findEventId(JobListContent.JobItemContent job)
    {
        // Null when no event has been recorded for this task.
        return eventIdsByKey.get(job.getId());
    }

    private String findEventIdByKey(String taskId)
    {
        return eventIdsByKey.get(taskId);
    }

    public static CalendarSync getInstance()
    {
        if(instance == null)
        {
            instance = new CalendarSync();
        }

        return instance;
    }

    /**
     * Looks up calendars by a fixed display name and uses the first match's id. With no match it
     * creates a local calendar when autoCreate is true, otherwise it returns 0, which callers read
     * as no calendar.
     */
    private long getCalendarId(Context context, boolean autoCreate)
    {
        Calendar[] calendars = CalendarHelper.queryCalendars(context, "示例日历");

        if(calendars.length == 0)
        {
            if(autoCreate)
            {
                return CalendarHelper.createLocalCalendar(context);
            }
            else
            {
                return 0;
            }
        }

        return calendars[0].id;
    }

    private void loadEventIds(Context context)
    {
        // Passes false so that reading ids never creates a calendar; with no calendar the method
        // returns early and leaves the existing map as it was.
        long calendarId = getCalendarId(context, false);
        if(calendarId == 0)
        {
            return;
        }

        // Cleared only after a calendar is found, so the map is rebuilt from that calendar's
        // events alone.
        eventIdsByKey.clear();

        List<Event> events = CalendarEventDao.getEventsByCalendar(context, calendarId);

        for (Event event: events)
        {
            if(event == null)
            {
                continue;
            }

            if(event != null && event.description != null)
            {
                String key = event.description;

                // task events store the detail URL; the task id sits between the prefix and the query
                if(key.startsWith(TASK_DETAIL_URL))
                {
                    // Example: prefix + "42?company_id=7&..." becomes "42?company_id=7&..." after
                    // the replace, and splitting on a literal '?' leaves "42". A description
                    // without the prefix is used whole as the key.
                    key = event.description.replace(TASK_DETAIL_URL, "");
                    String[] items = key.split("[?]");
                    key = items[0];
                }

                // A later event with the same key overwrites an earlier one, so a task with two
                // events keeps only the last id read.
                eventIdsByKey.put(key, event.id+"");
            }
        }
    }

    /**
     * Writes task fields onto an event, for new and existing events alike. An empty start or end
     * string leaves that time as it was, so an update keeps the old value; date strings are parsed
     * by date4j and turned into epoch milliseconds in the device's default time zone.
     */
    private void fillEvent(Event event, JobListContent.JobItemContent job)
    {
        event.title = GroupsHelper.getContentSummary(job) ;

        if(!job.getStart_date().equals(""))
        {
            DateTime start_date = new DateTime(job.getStart_date());
            event.startTime = start_date.getMilliseconds(TimeZone.getDefault());
        }

        if(!job.getEnd_date_normal().equals(""))
        {
            DateTime end_date = new DateTime(job.getEnd_date_normal());
            event.endTime = end_date.getMilliseconds(TimeZone.getDefault());
        }
        long t = System.currentTimeMillis();
        // The token is the first seven characters of a hash over the current millis, the user id
        // and a fixed suffix; the same millis value goes into the time parameter.
        String check_token = com.solmevia.utility.CryptoUtil.hash(t + SessionManager.getCurrentUser().getId() + "#gen_check_token").substring(0, 7);

        // The task id appears twice: right after the prefix, where loadEventIds reads it back, and
        // as the task_id parameter. Token and time change on each call, so every fill writes a new
        // description.
        event.description = TASK_DETAIL_URL+ job.getId()+"?company_id=" + SessionManager.getCompanyId()+"&user_id=" + SessionManager.getCurrentUser().getId()+"&check_token="+check_token+"&time="+t+"&state=_&task_id="+job.getId();

        if(job.getNotice_set() != null && job.getNotice_set().size() > 0)
        {
            // Only the first notice_set entry is used; it is parsed as an int, unparsable text
            // gives 0, and 0 leaves reserved unset.
            int mnutes = GroupsHelper.parseIntOr(job.getNotice_set().get(0), 0);
            if(mnutes!=0)
                event.reserved = mnutes+"";
        }


    }

    /**
     * Deletes the whole calendar rather than single events, then empties the map even when there
     * was no calendar.
     */
    public void clearEvents(Context context)
    {
        try
        {
            long calendarId = getCalendarId(context, false);
            if(calendarId != 0)
                CalendarHelper.deleteCalendar(context, calendarId);

            eventIdsByKey.clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    public void addEvent(Context context, JobListContent.JobItemContent job)
    {
        try
        {
            Event event = createEvent(job);
            // Passing true creates the calendar if it is missing; the returned id replaces any
            // earlier mapping for this task.
            long id = CalendarEventDao.addEvent(context, event, getCalendarId(context, true));
            eventIdsByKey.put(job.getId(), id+"");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Enabled means the per-user setting holds a non-empty string; no signed-in user, or any
     * exception, gives false.
     */
    public boolean isSyncEnabled()
    {
        try
        {
            UserProfile up = SessionManager.getCurrentUser();
            if(up != null)
            {
                String value = AppSettingsStore.getConfigString("syncCalendar" + up.getId());

                return !value.equals("");
            }

            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;

    }

    public void removeEvent(Context context, JobListContent.JobItemContent job)
    {
        try
        {
            // The mapping is dropped whether or not an event was found and deleted.
            String id = findEventId(job);
            if(id != null)
                CalendarEventDao.deleteEvent(context, id);

            eventIdsByKey.remove(job.getId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Same as removeEvent but keyed by a bare task id, for callers without a job object.
     */
    public void removeEventByKey(Context context, String taskId)
    {
        try
        {
            String id = findEventIdByKey(taskId);

            if(id != null)
                CalendarEventDao.deleteEvent(context, id);

            eventIdsByKey.remove(taskId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Enabling creates the calendar up front and stores "1"; disabling deletes the calendar and
     * stores an empty string, which isSyncEnabled reads as off. Nothing happens when no user is
     * signed in.
     */
    public void setSyncEnabled(Context context, boolean value)
    {
        try
        {
            UserProfile up = SessionManager.getCurrentUser();
            if(up != null)
            {
                if(value)
                {
                    getCalendarId(context, true);
                    AppSettingsStore.putConfigString("syncCalendar" + up.getId(), "1");

                }
                else
                {
                    clearEvents(context);
                    AppSettingsStore.putConfigString("syncCalendar" + up.getId(), "");
                }

                SessionManager.saveCurrentUser(context);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    public void syncAll(Context context)
    {
        try
        {
            ArrayList<JobListContent.JobItemContent> totalJobs = new ArrayList<JobListContent.JobItemContent>();
            ArrayList<JobListContent.JobItemContent> jobs = GroupDataService.getInstance().getTodayJobs();
            ArrayList<JobListContent.JobItemContent> filterJobs = GroupDataService.getInstance().getLaterJobs();
            if(jobs != null)
            {
                totalJobs.addAll(jobs);
            }

            if(filterJobs != null)
            {
                totalJobs.addAll(filterJobs);
            }

            // Followed jobs are added only for this one fixed company id.
            if(SessionManager.getCompanyId() != null && SessionManager.getCompanyId().equals("566f7700e58a3a80608b45bb"))
            {
                jobs = GroupDataService.getInstance().getFollowedJobs();
                if(jobs != null)
                {
                    totalJobs.addAll(jobs);
                }
            }


            // A job found in two lists is handled twice: the first pass adds its event and records
            // the id, so the second finds that id and updates rather than adding a copy. A job
            // with neither start nor end date has its event removed.
            for (JobListContent.JobItemContent job: totalJobs)
            {
                if(job.getStart_date().equals("") && job.getEnd_date_normal().equals(""))
                {
                    removeEvent(context, job);
                }
                else
                {
                    String id = findEventId(job);

                    if(id != null)
                    {
                        updateEvent(context, job, id);
                    }
                    else
                    {
                        addEvent(context, job);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateEvent(Context context, JobListContent.JobItemContent job, String id)
    {
        try
        {
            // An unparsable id becomes 0. When the calendar has no such event, a new one is added
            // and its id replaces the stale mapping.
            Event event = CalendarEventDao.getEvent(context, GroupsHelper.parseLongOr(id, 0));

            if(event != null)
            {
                fillEvent(event, job);
                CalendarEventDao.updateEvent(context, event);
            }
            else
            {
                addEvent(context, job);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
