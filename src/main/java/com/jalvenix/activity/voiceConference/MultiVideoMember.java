/*
 * Wraps a video meeting member with display state: grid position, video index, a selected flag,
 * and its own publish flag. The copying constructor takes the meeting number, number, type, port,
 * IP and publish value from a source member and starts the copy unselected.
 */
package com.jalvenix.activity.voiceConference;

import com.yuntongxun.ecsdk.meeting.ECVideoMeetingMember;

public class MultiVideoMember extends ECVideoMeetingMember
{
    private int position;

    /**
     * Starts true, so members made with the no-argument constructor count as publishing until
     * setPublish is called.
     */
    private boolean publish = true;

    private boolean selected;

    private int videoIndex;
    
    public int getPosition()
    {
        return position;
    }
    
    public int getVideoIndex(){
    	return videoIndex;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public void setPublish(boolean publish)
    {
        this.publish = publish;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Reads this class's own field, so setPublish here decides what isPublish returns.
     */
    @Override
    public boolean isPublish()
    {
        return publish;
    }
    
    public void setVideoIndex(int index){
    	this.videoIndex = index;
    }

    /**
     * Only the six fields set below are copied; position and videoIndex start at 0.
     */
    public MultiVideoMember(ECVideoMeetingMember member)
    {
        super();
        setMeetingNo(member.getMeetingNo());
        setNumber(member.getNumber());
        setType(member.getType());
        setPort(member.getPort());
        setIp(member.getIp());
        setPublish(member.isPublish());
        // Every copy starts unselected, whatever the source says.
        this.selected = false;
    }

    public MultiVideoMember()
    {
        super();
    }
}
