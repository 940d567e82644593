/*
 * Wraps a list of custom options, each with an item id, a title and a ShenpiCustomValueContent
 * value. Every field starts null and is only stored and returned.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CustomOptionsListContent extends BaseContent{
	
	private ArrayList<CustomOptionContent> data = null;

	public ArrayList<CustomOptionContent> getData() {
		return data;
	}

	public void setData(ArrayList<CustomOptionContent> data) {
		this.data = data;
	}
	
	/**
	 * Extends BaseContent itself, so each option carries whatever BaseContent holds in addition to
	 * its own three fields.
	 */
	public static class CustomOptionContent extends BaseContent {
		private String item_id;
		private String title;
		public String getItem_id() {
			return item_id;
		}
		public String getTitle() {
			return title;
		}
		private ShenpiCustomValueContent value = null;
		public ShenpiCustomValueContent getValue() {
			return value;
		}
		public void setItem_id(String item_id) {
			this.item_id = item_id;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setValue(ShenpiCustomValueContent value) {
			this.value = value;
		}
		
		
	}
}
