/*
 * Holds one work entry and derives its live timing from start_time, in epoch seconds, and timer,
 * in minutes. getLastMinute is the base: it counts elapsed minutes from the local clock, and
 * getPercent, getShowLastMinute, isExpire and isJustFinish all compare it with timer. An empty id
 * marks an entry with no running work, and each of these returns its neutral value for it.
 * refreshStartTime shifts start_time to cancel the difference between the server and local clocks.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;

import java.io.Serializable;

public class WorksInOneDayContent extends BaseContent implements
		Serializable
{

	/**
	 * Must stay the same for previously serialized entries to deserialize.
	 */
	private static final long serialVersionUID = 5753825988332100153L;
	private String id = "";
	private String content = "";
	private String type = "";
	private String timer = "";
	private String date = "";
	private String start = "";
	private String start_time = "";
	private String end = "";
	private String is_sync = "";
	private String created = "";
	private String task_id = "";
	private String pre_end = "";
	private String modified = "";

	private String can_view = "";
	private String cost_time = "";
	/**
	 * A plain flag changed only through setIsIgnore. No other data derives it.
	 */
	private boolean isIgnore = false;
	private String avatar = "";
	private String nickname = "";
	private String user_id = "";
	private String from = "";
	private String location = "";
	private String lat = "";
	private String lng = "";
	
	private String vote_click_type = ""; //是否已给该工作点过赞
	
	

	public String getAvatar()
	{
		return avatar;
	}

	public String getCan_view()
	{
		// can_view, content, id, start_time, timer and vote_click_type map null to "". The other
		// getters return the stored value as is.
		if (can_view == null)
		{
			return "";
		}
		return can_view;
	}

	public String getContent()
	{
		if (content == null)
		{
			return "";
		}
		return content;
	}

	public String getCost_time()
	{
		return cost_time;
	}

	public String getCreated()
	{
		return created;
	}

	public String getDate()
	{
		return date;
	}

	public String getEnd()
	{
		return end;
	}

	public String getFrom()
	{
		return from;
	}

	public String getId()
	{
		if (id == null)
		{
			return "";
		}
		return id;
	}

	public String getIs_sync()
	{
		return is_sync;
	}

	/**
	 * Elapsed whole minutes plus one, so the first minute counts as 1. For example, a start 600
	 * seconds ago gives 600/60 + 1 = 11.
	 */
	public int getLastMinute()
	{
		if (getId().equals(""))
		{
			return 0;
		}
		long now = System.currentTimeMillis() / 1000;
		// If start_time does not parse, 0 is passed as the fallback, which makes the result
		// minutes since the epoch.
		return (int) ((now - GroupsHelper.parseLongOr(getStart_time(),
				0)) / 60) + 1;
	}

	public String getLocation()
	{
		return location;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getModified()
	{
		return modified;
	}

	public String getNickname()
	{
		return nickname;
	}

	/**
	 * Progress as a whole percentage, clamped to the range 1 to 100. A timer of 0 or one that does
	 * not parse gives 0.
	 */
	public int getPercent()
	{
		if (getId().equals(""))
		{
			return 0;
		}
		int lastminute = getLastMinute();
		int totalMinute = GroupsHelper.parseIntOr(getTimer(), 0);
		if (totalMinute == 0)
		{
			return 0;
		}
		// Integer division truncates. With timer 30 and lastminute 11, 1100/30 = 36. With timer
		// 200 and lastminute 1, 100/200 = 0, which is raised to 1.
		return lastminute * 100 / totalMinute <= 0 ? 1
				: lastminute * 100 / totalMinute <= 100 ? lastminute * 100 / totalMinute
						: 100;
	}

	public String getPre_end()
	{
		return pre_end;
	}

	/**
	 * Returns the smaller of elapsed minutes and timer, so the value stops at timer once the time
	 * is up.
	 */
	public int getShowLastMinute()
	{
		if (getId().equals(""))
		{
			return 0;
		}
		int lastMinute = getLastMinute();
		int timer = GroupsHelper.parseIntOr(getTimer(), 0);
		return lastMinute > timer ? timer : lastMinute;
	}

	public String getStart()
	{
		return start;
	}

	public String getStart_time()
	{
		if (start_time == null)
		{
			return "";
		}
		return start_time;
	}

	public String getTask_id()
	{
		return task_id;
	}

	public String getTimer()
	{
		if (timer == null)
		{
			return "";
		}
		return timer;
	}

	public String getType()
	{
		return type;
	}

	public String getUser_id()
	{
		return user_id;
	}
	
	public String getVote_click_type()
	{
		if (vote_click_type == null)
		{
			return "";
		}
		return vote_click_type;
	}
	
	/**
	 * With timer 30, this becomes true once lastMinute reaches 31, which is 1800 seconds after
	 * start.
	 */
	public boolean isExpire()
	{
		if (getId().equals(""))
		{
			return true;
		}
		int lastMinute = getLastMinute();
		if (lastMinute > GroupsHelper.parseIntOr(getTimer(), 0))
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	public boolean isIgnore()
	{
		return isIgnore;
	}
	
	public boolean isJustFinish()
	{
		if (getId().equals(""))
			return false;
		// True only during the first minute past the timer. With timer 30, that is lastMinute 31,
		// or 1800 to 1859 seconds after start.
		return getLastMinute() == GroupsHelper.parseIntOr(getTimer(), 0)+1;
	}

	// Shifts start_time by the difference between the given server time and the local clock
	public void refreshStartTime(String time)
	{
		// Entries without an id, and server times that parse to 0, are left unshifted.
		if (getId().equals(""))
		{
			return;
		}
		long server_time = GroupsHelper.parseLongOr(time, 0);
		if (server_time == 0)
		{
			return;
		}
		long local_time = System.currentTimeMillis() / 1000;
		long diff = server_time - local_time;
		// The shift uses the current local clock each time, so every call applies the offset
		// again; call it once per server timestamp. For example, with the server 5 s ahead,
		// start_time drops by 5, and local now minus start_time then equals server now minus the
		// original start.
		start_time = String.valueOf(GroupsHelper.parseLongOr(start_time, 0)-diff);
		
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public void setCan_view(String can_view)
	{
		this.can_view = can_view;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setCost_time(String cost_time)
	{
		this.cost_time = cost_time;
	}

	public void setCreated(String created)
	{
		this.created = created;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setEnd(String end)
	{
		this.end = end;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setIsIgnore(boolean b)
	{
		this.isIgnore = b;
	}

	public void setIs_sync(String is_sync)
	{
		this.is_sync = is_sync;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	
	public void setModified(String modified)
	{
		this.modified = modified;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public void setPre_end(String pre_end)
	{
		this.pre_end = pre_end;
	}

	public void setStart(String start)
	{
		this.start = start;
	}

	public void setStart_time(String start_time)
	{
		this.start_time = start_time;
	}

	public void setTask_id(String task_id)
	{
		this.task_id = task_id;
	}

	public void setTimer(String timer)
	{
		this.timer = timer;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public void setUser_id(String user_id)
	{
		this.user_id = user_id;
	}

	public void setVote_click_type(String vote_click_type)
	{
		this.vote_click_type = vote_click_type;
	}

	public static long getSerialVersionUID()
	{
		return serialVersionUID;
	}

}
