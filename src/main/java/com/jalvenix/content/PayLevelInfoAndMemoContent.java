/*
 * Holds a list of PayLevelInfoAndMemo entries, each giving a level string and its list of Price
 * options. Nothing here converts or checks values: days and prices stay strings for callers to
 * parse.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class PayLevelInfoAndMemoContent extends BaseContent {

    /**
     * Has no initializer, so it is null until setData runs.
     */
    private ArrayList<PayLevelInfoAndMemo> data;
    
    public ArrayList<PayLevelInfoAndMemo> getData() {
        return data;
    }
    public void setData(ArrayList<PayLevelInfoAndMemo> data) {
        this.data = data;
    }
    
    public static class PayLevelInfoAndMemo{
        private String level = "";
        /**
         * Null until setPrice runs; getPrice does not substitute an empty list.
         */
        private ArrayList<Price> price;
        public String getLevel() {
            return level;
        }
        public ArrayList<Price> getPrice() {
            return price;
        }
        public void setLevel(String level) {
            this.level = level;
        }
        public void setPrice(ArrayList<Price> price) {
            this.price = price;
        }
        
        /**
         * None of the five fields has an initializer, so all start as null. Only getIs_red maps
         * null to "", so getDays, getDisplay_price, getHint and getReal_price return null for any
         * field never set.
         */
        public static class Price{
            private String days;
            private String display_price;
            private String hint;
            private String is_red;
            private String real_price;
            public String getDays() {
                return days;
            }
            public String getDisplay_price() {
                return display_price;
            }
            public String getHint() {
                return hint;
            }
            public String getIs_red() {
            	if(is_red==null){
            		return "";
            	}
                return is_red;
            }
            public String getReal_price() {
                return real_price;
            }
            public void setDays(String days) {
                this.days = days;
            }
            public void setDisplay_price(String display_price) {
                this.display_price = display_price;
            }
            public void setHint(String hint) {
                this.hint = hint;
            }
            public void setIs_red(String is_red) {
                this.is_red = is_red;
            }
            public void setReal_price(String real_price) {
                this.real_price = real_price;
            }
            
        }
    }
}
