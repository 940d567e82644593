/*
 * Holds a list of P2PTaskCountItem entries, each pairing a user_id with an expire_count kept as a
 * string. The list is null until setData runs, and the item getters return values as stored,
 * starting from "".
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class P2PTaskCountList extends BaseContent {
	private ArrayList<P2PTaskCountItem> data = null;
	public ArrayList<P2PTaskCountItem> getData() {
		return data;
	}
	public void setData(ArrayList<P2PTaskCountItem> data) {
		this.data = data;
	}
	
	public static class P2PTaskCountItem{
	    private String user_id = "";
	    private String expire_count = "";
        public String getExpire_count() {
            return expire_count;
        }
        public String getUser_id() {
            return user_id;
        }
        public void setExpire_count(String expire_count) {
            this.expire_count = expire_count;
        }
        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
	}
	
}
