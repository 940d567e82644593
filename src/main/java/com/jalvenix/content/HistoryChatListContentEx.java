package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.service.GroupDataService;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the chat history. It is a private chat when ssl_chat is set and a group chat
 * otherwise. compareTo sorts newest first.
 */
public class HistoryChatListContentEx implements Serializable, Comparable<HistoryChatListContentEx> {
	private static final long serialVersionUID = 4438161659635625820L;
	
	private String group_id = "";
    private GroupChatContent last_ssl_chat = null;
    private SslChatListContent.SslItemContent ssl_chat = null;
    private int new_message_count = 0;
    private boolean is_new_chat = true;
    
    public String getGroupId(){
    	if (group_id == null)
    	{
    		return "";
    	}
    	return group_id;
    }
    
    /**
     * Looked up live from GroupDataService and excluded from JSON, so it always reflects the
     * current cache, not serialized state.
     */
    @JSONField(serialize=false)
    public GroupInfoContent.GroupInfo getGroup_info() {
    	return GroupDataService.getInstance().findGroupInfo(group_id);
    }
        
    /**
     * Not serialized. For a group chat it scans from the newest message back and returns the first
     * of a displayable kind. It returns null when there are no messages or none qualify.
     */
    @JSONField(serialize=false)
    public GroupChatContent getLast_chat() {
    	if (ssl_chat == null)
    	{
	    	ArrayList<GroupChatContent> group_chat = GroupDataService.getInstance().getGroupChats(group_id);
	    	if (group_chat != null && group_chat.isEmpty() == false)
	    	{
	    		// Newest message of a displayable kind
	    		for(int i=group_chat.size()-1; i>=0; i--) {
	    			GroupChatContent chat = group_chat.get(i);
		    		boolean isChat = GroupDataService.getInstance().isChatMessage(chat);
		    		if (isChat || 
		    				GroupDataService.getInstance().isFileMessage(chat) || 
		    				GroupDataService.getInstance().isCommentMessage(chat) || 
		    				GroupDataService.getInstance().isSystemMessage(chat) ||
		    				GroupDataService.getInstance().isTaskNotice(chat)) {
		    			return chat;
		    		}
	    		}
	    	}
			return null;
    	}
    	else
    	{
    		// Placeholder message standing in for a private chat
    		if (last_ssl_chat == null)
    		{
    			// Built once and cached. ssl_chat.getP2puser() must be non-null on this first
    			// call.
    			last_ssl_chat = new GroupChatContent();
    			last_ssl_chat.setContent("[\u79c1\u5bc6\u6d88\u606f]");
    			last_ssl_chat.setIsSendByP2P("true");
    			last_ssl_chat.setSsl("true");
    			last_ssl_chat.setFrom(ssl_chat.getP2puser().getUser_id());
    			last_ssl_chat.setParams(new GroupChatContent.Params());
    			last_ssl_chat.getParams().setMsg_type("text");
    		}
    		
    		// Refreshed on every call, so sorting uses the private chat's latest time even though
    		// the placeholder itself is cached.
    		last_ssl_chat.setMid(ssl_chat.getLast_msg_time());
    		
    		return last_ssl_chat;
    	}
    }

	public GroupChatContent getLast_ssl_chat() {
		return last_ssl_chat;
	}

	/**
	 * For a private chat the count lives in ssl_chat. setNew_message_count routes the same way, so
	 * the two stay in step.
	 */
	public int getNew_message_count() {
		if(ssl_chat!=null){
			return ssl_chat.getMsg_count();
		}else{
		return new_message_count;
		}
	}

	public SslChatListContent.SslItemContent getSsl_chat() {
		return ssl_chat;
	}

	public boolean isIs_new_chat() {
		return is_new_chat;
	}

	public void setGroupId(String group_id)
	{
		this.group_id = group_id;
	}
	
	public void setIs_new_chat(boolean is_new_chat) {
		this.is_new_chat = is_new_chat;
	}

	public void setLast_ssl_chat(GroupChatContent last_ssl_chat) {
		this.last_ssl_chat = last_ssl_chat;
	}

	public void setNew_message_count(int new_message_count) {
		
		if(ssl_chat!=null){
			ssl_chat.setMsg_count(new_message_count);
		}else{
		this.new_message_count = new_message_count;
		}
	}

	public void setSsl_chat(SslChatListContent.SslItemContent ssl_chat) {
		this.ssl_chat = ssl_chat;
	}

	/**
	 * Orders by the last chat's mid, parsed as a long, with a larger value first. A missing chat
	 * or an unparseable mid counts as 0. For example, mids "9" and "5" sort 9 before 5. A negative
	 * id on this side puts this row first, and that check runs before the other side is examined.
	 */
	public int compareTo(HistoryChatListContentEx object) {
		GroupChatContent chat = getLast_chat();
		GroupChatContent otherChat = object.getLast_chat();
		
		Long chatId = 0l;
		Long otherChatId = 0l;
		if (chat != null)
		{
			chatId = GroupsHelper.parseLongOr(chat.getMid(), 0l);
		}
		if (otherChat != null)
		{
			otherChatId = GroupsHelper.parseLongOr(otherChat.getMid(), 0l);
		}
		
		if (chatId<0)
		{
			return -1;
		}
		else if (otherChatId<0)
		{
			return 1;
		}
		
        if(chatId > otherChatId) {  
            return -1;  
        } else if(chatId < otherChatId) {  
            return 1;  
        } else {  
            return 0;  
        }
    }
}
