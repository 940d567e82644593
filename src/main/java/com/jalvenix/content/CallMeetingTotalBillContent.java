/*
 * Holds one bill entry's cost, detail, duration, participant count, launcher id and launch date,
 * each preset to a sample default. getIndex exposes the first four by position so a caller can
 * read them in a fixed column order; launcher id and launch date are reachable only through their
 * own getters.
 */
package com.jalvenix.content;

public class CallMeetingTotalBillContent extends BaseContent{

	private float cost = 25;				//费用
	private String detail = "电话会议描述";					//描述
	private String time = "20分";				//会议时长
	private int peopleNum = 8;			//参会人数
	
	private String launcherId = "001";		//会议发起人id
	private String launchDate = "2015";		//会议发起时间
	
	public float getCost() {
		return cost;
	}
	
	public String getDetail() {
		return detail;
	}
	
	/**
	 * Maps a position to a field as text: 0 gives detail, 1 cost, 2 time, 3 people count, and any
	 * other index, negatives included, gives an empty string. For example, index 1 with the
	 * default cost 25 yields "25.0", because concatenating a float keeps the decimal.
	 */
	public String getIndex(int index)
    {
       if(index==0)
    	   return getDetail();
       else if(index==1)
    	   return ""+getCost();
       else if(index==2)
    	   return ""+getTime();
       else if(index==3)
    	   return ""+getPeopleNum();
       else
    	   return "";
        
    }

	public String getLaunchDate() {
		return launchDate;
	}

	public String getLauncherId() {
		return launcherId;
	}
	
	public int getPeopleNum() {
		return peopleNum;
	}

	public String getTime() {
		return time;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setLaunchDate(String launchDate) {
		this.launchDate = launchDate;
	}

	public void setLauncherId(String launcherId) {
		this.launcherId = launcherId;
	}
	

	public void setPeopleNum(int peopleNum) {
		this.peopleNum = peopleNum;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	
};
