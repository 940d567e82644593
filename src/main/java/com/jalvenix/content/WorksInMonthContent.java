/*
 * Groups the work entries of one date with a total time, and reports whether any entry is still
 * running.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class WorksInMonthContent extends BaseContent
{
	private String date = "";
	private String total_time;
	/**
	 * Starts as null. getWorks hides this with a fresh empty list, but items added to that list
	 * are not kept.
	 */
	private ArrayList<WorksInOneDayContent> works = null;

	public String getDate()
	{
		return date;
	}

	public String getTotal_time()
	{
		return total_time;
	}

	public ArrayList<WorksInOneDayContent> getWorks()
	{
		if (works == null)
		{
			return new ArrayList<WorksInOneDayContent>();
		}
		return works;
	}
	
	/**
	 * True as soon as one non-null entry has is_sync exactly "0". An empty or null list gives
	 * false.
	 */
	public boolean isOnWorking()
	{
		ArrayList<WorksInOneDayContent> works = getWorks();
        for (WorksInOneDayContent workInOneDay : works)
        {
        	if (workInOneDay != null && workInOneDay.getIs_sync().equals("0"))
        	{
        		return true;
        	}
        }
        return false;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setTotal_time(String total_time)
	{
		this.total_time = total_time;
	}

	public void setWorks(ArrayList<WorksInOneDayContent> works)
	{
		this.works = works;
	}
}
