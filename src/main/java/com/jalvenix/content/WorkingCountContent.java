/*
 * Wraps a set of work counters in an IndexWorkingCountContent held as data, on top of BaseContent.
 * The inner getters for today, this week, this month and the working count return "0" in place of
 * an empty value, so display code can show them without its own checks.
 */
package com.jalvenix.content;

public class WorkingCountContent extends BaseContent
{
	/**
	 * A non-static inner class, so an instance needs an enclosing WorkingCountContent, created as
	 * outer.new IndexWorkingCountContent().
	 */
	public class IndexWorkingCountContent
	{
		private String working_count = "";
		private String today = "";
		private String thisWeek = "";
		private String thisMonth = "";
		private String min_hour = "";
		
		public String getMin_hour()
		{
			return min_hour;
		}
		
		/**
		 * Both null and "" come back as "0". getThisWeek does the same.
		 */
		public String getThisMonth()
		{
			if (thisMonth == null || thisMonth.equals(""))
			{
				return "0";
			}
			else 
			{
				return thisMonth;
			}
		}
		public String getThisWeek()
		{
			if (thisWeek == null || thisWeek.equals(""))
			{
				return "0";
			}
			else 
			{
				return thisWeek;
			}
		}
		/**
		 * Only the empty string is mapped to "0" here, and the same holds for getWorking_count.
		 */
		public String getToday()
		{
			if (today.equals(""))
			{
				return "0";
			}
			return today;
		}
		
		public String getWorking_count()
		{
			if (working_count.equals(""))
			{
				return "0";
			}
			else 
			{
				return working_count;
			}
		}
		
		public void setMin_hour(String min_hour)
		{
			this.min_hour = min_hour;
		}


		public void setThisMonth(String thisMonth)
		{
			this.thisMonth = thisMonth;
		}


		public void setThisWeek(String thisWeek)
		{
			this.thisWeek = thisWeek;
		}

		public void setToday(String today)
		{
			this.today = today;
		}
		public void setWorking_count(String working_count)
		{
			this.working_count = working_count;
		}
		
		
	}

	/**
	 * Stays null until setData is called.
	 */
	private IndexWorkingCountContent data;

	public IndexWorkingCountContent getData()
	{
		return data;
	}

	public void setData(IndexWorkingCountContent data)
	{
		this.data = data;
	}

	
}
