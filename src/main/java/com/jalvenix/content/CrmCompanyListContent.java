/*
 * Holds a list of CRM company items and defines how two items are ordered. Items with empty titles
 * go last. The others compare by a key: the stored pinyin or, when that is empty, the upper-cased
 * pinyin of the title's first character. Numeric keys sort after all non-numeric keys and among
 * themselves by integer value. Letter-led keys come before other keys and compare with each other
 * as strings.
 */
package com.jalvenix.content;

import android.text.TextUtils;

import app.text.CharKind;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class CrmCompanyListContent extends BaseContent
{
	private ArrayList<CrmCompanyItemContent> data = null;
	
	public ArrayList<CrmCompanyItemContent> getData() {
		return data;
	}


	public void setData(ArrayList<CrmCompanyItemContent> data) {
		this.data = data;
	}




	public static class CrmCompanyItemContent implements Comparator<CrmCompanyItemContent>, Serializable{

		private static final long serialVersionUID = 5982670782138163515L;
		private String id = "";
		private String title = "";
		/**
		 * respons_customer and pinyin are public, so they can be assigned directly without
		 * setters.
		 */
		public String respons_customer = "";
		private String alias = "";
		public String pinyin = "";

		
		
		
		public String getAlias() {
			return alias;
		}

		/**
		 * Upper-cased pinyin of the title's first character. The title must be non-empty, because
		 * substring(0, 1) on "" throws.
		 */
		public String getFirst_char() {
			return PinyinUtils.toPinyin(getTitle().substring(0, 1)).toUpperCase();
		}

		public String getId() {
			return id;
		}
		
		public String getPinyin() {
			return pinyin;
		}

		public String getTitle() {
			return title;
		}
		
		public void setAlias(String alias) {
			this.alias = alias;
		}
		public void setId(String id) {
			this.id = id;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}

		public void setTitle(String title) {
			this.title = title;
		}
		
		
	
		/**
		 * Orders items for sorting; a negative result puts item1 first.
		 */
		@Override
		public int compare(CrmCompanyItemContent item1, CrmCompanyItemContent item2) {
			// Empty titles sort last, and two empty titles tie; these checks also keep the
			// substring calls below from seeing an empty title.
			if (item1.getTitle().equals("")) {
				return item2.getTitle().equals("") ? 0 : 1;
			}
			if (item2.getTitle().equals("")) {
				return -1;
			}
			// Prefers the stored pinyin key and derives one from the first title character only
			// when it is empty.
			String result1 = item1.getPinyin();
			if(TextUtils.isEmpty(result1)){
				result1 = PinyinUtils.toPinyin(item1.getTitle().substring(0, 1)).toUpperCase();
			}
			String result2 = item2.getPinyin();
			if(TextUtils.isEmpty(result2)){
				result2 = PinyinUtils.toPinyin(item2.getTitle().substring(0, 1)).toUpperCase();
			}
			// When both keys are numeric they compare by integer value, so "9" comes before "12",
			// although string order would put "12" first.
			if(GroupsHelper.isNumeric(result1) && GroupsHelper.isNumeric(result2)){
				int int_res1 = GroupsHelper.parseIntOr(result1, 0);
				int int_res2 = GroupsHelper.parseIntOr(result2, 0);
				return int_res1 == int_res2 ? 0 : int_res1 > int_res2 ? 1 : -1;
			}else{
				// A numeric key loses to any non-numeric key: "12" against "B" returns 1, so "B"
				// comes first.
				if(GroupsHelper.isNumeric(result1)){
					return 1;
				}else if(GroupsHelper.isNumeric(result2)){
					return -1;
				}else{
					// When neither key is numeric, a letter-led key beats a non-letter one, and
					// two letter-led keys compare as case-sensitive strings. Two non-letter keys
					// tie.
					if(CharKind.isLetter(result1.charAt(0)) || CharKind.isLetter(result2.charAt(0))){
						if(!CharKind.isLetter(result1.charAt(0))){
							return 1;
						}else if(!CharKind.isLetter(result2.charAt(0))){
							return -1;
						}else{
							return result1.compareTo(result2);
						}
					}
					else{
						return 0;
					}
				}
			}
		}
	}	
}
