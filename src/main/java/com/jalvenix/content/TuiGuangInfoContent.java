/*
 * Holds a summary of payment counts and fees plus a list of transactions, all inside DataWrapper.
 * Counts and fees are strings, not numbers, so callers must parse them before adding or comparing,
 * and each defaults to "". trans is null until setTrans is called, and each TuiGuangTransItem
 * records one transaction's user, nickname, fee, done flag, type, account passport, dates,
 * description and creation time, all as strings.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class TuiGuangInfoContent extends BaseContent
{
	/**
	 * Null until setData is called, so callers must check it before reading the summary.
	 */
	private DataWrapper data = null;
	
	public DataWrapper getData()
	{
		return data;
	}

	public void setData(DataWrapper data)
	{
		this.data = data;
	}
	
	public static class DataWrapper
	{
		/**
		 * The three counts are not kept consistent with each other or with trans here; each holds
		 * whatever was set.
		 */
		private String total_count = "";
		private String notpay_count = "";
		private String pay_count = "";
		private String pay_fee = "";
		private ArrayList<TuiGuangTransItem> trans = null;
		
		public String getNotpay_count() {
			return notpay_count;
		}

		public String getPay_count() {
			return pay_count;
		}

		public String getPay_fee() {
			return pay_fee;
		}

		public String getTotal_count() {
			return total_count;
		}
		
		public ArrayList<TuiGuangTransItem> getTrans() {
			return trans;
		}
		
		public void setNotpay_count(String notpay_count) {
			this.notpay_count = notpay_count;
		}

		public void setPay_count(String pay_count) {
			this.pay_count = pay_count;
		}

		public void setPay_fee(String pay_fee) {
			this.pay_fee = pay_fee;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}
		
		public void setTrans(ArrayList<TuiGuangTransItem> trans) {
			this.trans = trans;
		}
	}
	
	public static class TuiGuangTransItem
	{
		private String user_id = "";
		private String nickname = "";
		private String pay_fee = "";
		/**
		 * A string flag that callers compare or parse; no boolean conversion is done here.
		 */
		private String is_done = "";
		private String trans_type = "";
		private String alipay_passport = "";
		private String trans_date = "";
		private String descr = "";
		private String created = "";
		
		public String getAlipay_passport() {
			return alipay_passport;
		}
		
		public String getCreated() {
			return created;
		}
		
		public String getDescr() {
			return descr;
		}
		
		public String getIs_done() {
			return is_done;
		}
		
		public String getNickname() {
			return nickname;
		}
		
		public String getPay_fee() {
			return pay_fee;
		}
		
		public String getTrans_date() {
			return trans_date;
		}
		
		public String getTrans_type() {
			return trans_type;
		}
		
		public String getUser_id() {
			return user_id;
		}
		
		public void setAlipay_passport(String alipay_passport) {
			this.alipay_passport = alipay_passport;
		}
		
		public void setCreated(String created) {
			this.created = created;
		}
		
		public void setDescr(String descr) {
			this.descr = descr;
		}
		
		public void setIs_done(String is_done) {
			this.is_done = is_done;
		}
		
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		
		public void setPay_fee(String pay_fee) {
			this.pay_fee = pay_fee;
		}
		
		public void setTrans_date(String trans_date) {
			this.trans_date = trans_date;
		}
		
		public void setTrans_type(String trans_type) {
			this.trans_type = trans_type;
		}
		
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
	}
}
