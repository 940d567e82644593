/*
 * Carries the result of a chat operation as a response whose data is a serializable wrapper of
 * string flags, counts and message texts plus an optional peer-to-peer message. The is* methods
 * turn the string flags into booleans and treat only "1" as true. The count and message getters
 * substitute "0" or "" when a field was set to null, while the other getters return the raw value.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class ChatOperateContent extends BaseContent{

	public static class ChatOperateDataWrapper implements Serializable
	{
		/**
		 * Each string field starts as an empty string, not null. Before any setter runs, the flag
		 * getters therefore return "" and every is* check returns false.
		 */
		private String is_owner = "";
		private String is_voter = "";
		private String voters_msg = "";
		private String voters_up_msg = "";
		
		private String is_downer = "";
		private String is_middler = "";
		
		private String downers_msg = "";
		private String middlers_msg = "";
		
		private String downers_cnt = "";
		private String middlers_cnt = "";
		
		private String voters_cnt = "";
		
		/**
		 * Left null by default; getP2p_msg returns it unchanged.
		 */
		private GroupChatContent p2p_msg;
		
		

		public ChatOperateDataWrapper() {
		}
		
		public String getDowners_cnt() {
			// Only null becomes "0"; an empty string passes through unchanged. A fresh wrapper
			// therefore returns "" here, not "0", and a caller parsing the result as a number must
			// handle both.
			return downers_cnt == null?"0":downers_cnt;
		}

		public String getDowners_msg() {
			return downers_msg == null?"":downers_msg;
		}

		public String getIs_downer() {
			return is_downer;
		}

		public String getIs_middler() {
			return is_middler;
		}

		public String getIs_owner() {
			return is_owner;
		}

		public String getIs_voter() {
			return is_voter;
		}

		public String getMiddlers_cnt() {
			return middlers_cnt == null?"0":middlers_cnt;
		}

		public String getMiddlers_msg() {
			return middlers_msg == null?"":middlers_msg;
		}

		
		
		public GroupChatContent getP2p_msg() {
			return p2p_msg;
		}

		public String getVoters_cnt() {
			return voters_cnt == null?"0":voters_cnt;
		}

		public String getVoters_msg() {
			return voters_msg == null?"":voters_msg;
		}

		/**
		 * Unlike getVoters_msg, this returns null as-is if the field was set to null.
		 */
		public String getVoters_up_msg() {
			return voters_up_msg;
		}

		/**
		 * The null check runs before equals, so a null flag gives false. Any value other than
		 * exactly "1", such as "true" or " 1", is also false.
		 */
		public boolean isOwner()
		{
			return is_owner != null && is_owner.equals("1");
		}
		
		public boolean isVoter()
		{
			return is_voter != null && is_voter.equals("1");
		}
		
		public boolean isVoter_down()
		{
			return is_downer != null && is_downer.equals("1");
		}
		
		public boolean isVoter_middle()
		{
			return is_middler != null && is_middler.equals("1");
		}

		public void setDowners_cnt(String downers_cnt) {
			this.downers_cnt = downers_cnt;
		}

		public void setDowners_msg(String downers_msg) {
			this.downers_msg = downers_msg;
		}

		public void setIs_downer(String is_downer) {
			this.is_downer = is_downer;
		}

		public void setIs_middler(String is_middler) {
			this.is_middler = is_middler;
		}

		public void setIs_owner(String is_owner) {
			this.is_owner = is_owner;
		}

		public void setIs_voter(String is_voter) {
			this.is_voter = is_voter;
		}

		public void setMiddlers_cnt(String middlers_cnt) {
			this.middlers_cnt = middlers_cnt;
		}

		public void setMiddlers_msg(String middlers_msg) {
			this.middlers_msg = middlers_msg;
		}
		
		
		public void setP2p_msg(GroupChatContent p2p_msg) {
			this.p2p_msg = p2p_msg;
		}

		public void setVoters_cnt(String voters_cnt) {
			this.voters_cnt = voters_cnt;
		}

		public void setVoters_msg(String voters_msg) {
			this.voters_msg = voters_msg;
		}

		public void setVoters_up_msg(String voters_up_msg) {
			this.voters_up_msg = voters_up_msg;
		}
	}
	
	private ChatOperateDataWrapper data = null;

	public ChatOperateContent() {
	}
	
	public ChatOperateDataWrapper getData() {
		return data;
	}

	public void setData(ChatOperateDataWrapper data) {
		this.data = data;
	}
	
	
}
