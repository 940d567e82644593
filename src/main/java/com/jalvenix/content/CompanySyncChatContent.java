/*
 * Holds the sync state of one chat: a group id, message counts, the last message time, the
 * messages and per-message vote tallies, all filled through setters and read through getters. For
 * a one-to-one chat with no group id, getGroup_id builds a key from the peer user instead, so
 * callers get a usable id either way. String fields start as empty strings while the peer and both
 * lists start null, so readers must check those before use.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CompanySyncChatContent extends BaseContent {
		
	private String group_id = "";
	private String msg_count = "";
	private String last_msg_time = "";
	private String not_completed_count = "";
	/**
	 * Peer user, consulted by getGroup_id only when group_id is null or empty.
	 */
	private GroupInfoContent.GroupUser p2puser = null;
	private ArrayList<GroupChatContent> msg_list = null;
	/**
	 * Holds VoteItem entries keyed by their mid; it is null until setVote_list stores a list.
	 */
	private ArrayList<VoteItem> vote_list = null;
	
	
	/**
	 * Vote tallies for one message. The count getters turn a null stored through a setter into "",
	 * but getMid returns whatever was stored.
	 */
	public static class VoteItem{
		private String mid = "";
		private String vote_count = "";
		private String vote_down_count = "";
		private String vote_middle_count = "";
		
		public String getMid() {
			return mid;
		}
		public void setMid(String mid) {
			this.mid = mid;
		}
		public String getVote_count() {
			return vote_count == null ? "" : vote_count;
		}
		public void setVote_count(String vote_count) {
			this.vote_count = vote_count;
		}
		public String getVote_down_count() {
			return vote_down_count == null ? "" : vote_down_count;
		}
		public void setVote_down_count(String vote_down_count) {
			this.vote_down_count = vote_down_count;
		}
		public String getVote_middle_count() {
			return vote_middle_count == null ? "" : vote_middle_count;
		}
		public void setVote_middle_count(String vote_middle_count) {
			this.vote_middle_count = vote_middle_count;
		}
	}
	
	/**
	 * When group_id is null or empty, returns "p2p_" plus the peer's user id, so peer id 42 gives
	 * "p2p_42". It returns "" when there is no peer or the peer's id is empty. Otherwise it
	 * returns group_id as stored.
	 */
	public String getGroup_id() {
		if (group_id == null || group_id.equals("")) {
			if (p2puser == null || p2puser.getUser_id().equals("")) {
				return "";
			}
			else {
				return "p2p_" + p2puser.getUser_id();
			}
		}
		return group_id;
	}
	public String getLast_msg_time() {
		return last_msg_time;
	}
	public String getMsg_count() {
		return msg_count;
	}
	public ArrayList<GroupChatContent> getMsg_list() {
		return msg_list;
	}
	public String getNot_completed_count() {
		return not_completed_count;
	}
	public GroupInfoContent.GroupUser getP2puser() {
		return p2puser;
	}
	public ArrayList<VoteItem> getVote_list() {
		return vote_list;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public void setLast_msg_time(String last_msg_time) {
		this.last_msg_time = last_msg_time;
	}
	public void setMsg_count(String msg_count) {
		this.msg_count = msg_count;
	}
	public void setMsg_list(ArrayList<GroupChatContent> msg_list) {
		this.msg_list = msg_list;
	}
	public void setNot_completed_count(String not_completed_count) {
		this.not_completed_count = not_completed_count;
	}
	public void setP2puser(GroupInfoContent.GroupUser p2puser) {
		this.p2puser = p2puser;
	}
	public void setVote_list(ArrayList<VoteItem> vote_list) {
		this.vote_list = vote_list;
	}
	
	
	
	
}
