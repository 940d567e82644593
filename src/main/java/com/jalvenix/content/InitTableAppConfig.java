/*
 * Models a response listing named groups of configuration items, where each item has a hint, a
 * name and a type string. The outer class and both nested types implement Serializable.
 * Serializing the outer object walks into the ArrayLists and their elements, and an element type
 * lacking Serializable would make writeObject throw NotSerializableException.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class InitTableAppConfig extends BaseContent implements Serializable {
    
	private static final long serialVersionUID = -2467302217581446785L;

	private ArrayList<InitTableAppWrapper> data = null;

    public ArrayList<InitTableAppWrapper> getData() {
        return data;
    }
    
    public void setData(ArrayList<InitTableAppWrapper> data) {
        this.data = data;
    }

    public static class InitTableAppWrapper implements Serializable{
        
		/**
		 * Each class keeps its own fixed serialVersionUID; changing one makes data of that class
		 * serialized earlier fail to read.
		 */
		private static final long serialVersionUID = -530714873039036806L;
		private String name = "";
        /**
         * Null until set, unlike name, which defaults to the empty string.
         */
        private ArrayList<InitTableAppConfigItem> config_list = null;

        public ArrayList<InitTableAppConfigItem> getConfig_list() {
            return config_list;
        }

        public String getName() {
            return name;
        }

        public void setConfig_list(
                ArrayList<InitTableAppConfigItem> config_list) {
            this.config_list = config_list;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class InitTableAppConfigItem implements Serializable{
        
		private static final long serialVersionUID = -3160620635398211136L;
		private String hint = "";
        private String name = "";
        private String type = "";

        public String getHint() {
            return hint;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
