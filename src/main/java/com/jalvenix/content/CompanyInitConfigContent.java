/*
 * Holds company setup options as a tree. data lists CompanyLevelContent entries, each with a name,
 * level text and one CompanyTypeContent; that type has a name, a mutiple_select string and
 * CompanyTypeItemContent entries. Each item has type, name, hint and a list of content strings,
 * and may hold its own CompanyTypeContent in sub_items, so the two types can nest alternately to
 * any depth. All classes are Serializable, so the whole tree can be passed as one object.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CompanyInitConfigContent extends BaseContent implements Serializable{
    private static final long serialVersionUID = 4659904720578780146L;
    private ArrayList<CompanyLevelContent> data;

    public ArrayList<CompanyLevelContent> getData() {
        return data;
    }

    public void setData(ArrayList<CompanyLevelContent> data) {
        this.data = data;
    }
    
    public CompanyInitConfigContent(){
        // data stays null until setData is called.
        data = null;
    }

    public static class CompanyLevelContent implements Serializable{
        private static final long serialVersionUID = -6370122983474762934L;
        private String name;
        private String level;
        private CompanyTypeContent level_content;

        public String getLevel() {
            return level;
        }

        public CompanyTypeContent getLevel_content() {
            return level_content;
        }

        public String getName() {
            return name;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setLevel_content(CompanyTypeContent content) {
            this.level_content = content;
        }

        public void setName(String name) {
            this.name = name;
        }
        
        /**
         * level_content starts null, so a level has no option group until one is assigned.
         */
        public CompanyLevelContent(){
            name = "";
            level = "";
            level_content = null;
        }
    }
    
    public static class CompanyTypeContent implements Serializable{
        private static final long serialVersionUID = -454211522088121735L;
        private String name;
        private ArrayList<CompanyTypeItemContent> items;
        private String mutiple_select;
        
        public ArrayList<CompanyTypeItemContent> getItems() {
            return items;
        }

        public String getMutiple_select() {
            return mutiple_select;
        }

        public String getName() {
            return name;
        }

        public void setItems(ArrayList<CompanyTypeItemContent> items) {
            this.items = items;
        }

        public void setMutiple_select(String mutiple_select) {
            this.mutiple_select = mutiple_select;
        }

        public void setName(String name) {
            this.name = name;
        }
        
        /**
         * items starts null rather than empty; callers must check it before iterating.
         */
        public CompanyTypeContent(){
            name = "";
            items = null;
            mutiple_select = "";
        }
    }
    
    /**
     * One option entry; when sub_items is set it opens another CompanyTypeContent beneath this
     * item, which is how the tree recurses.
     */
    public static class CompanyTypeItemContent extends BaseContent implements Serializable{
        private static final long serialVersionUID = -3478914495815670204L;
        private String type;
        private String name;
        private String hint;
        private ArrayList<String> content;
        private CompanyTypeContent sub_items;
        
        public ArrayList<String> getContent() {
            return content;
        }
        public String getHint() {
            return hint;
        }
        public String getName() {
            return name;
        }
        public CompanyTypeContent getSub_items() {
            return sub_items;
        }
        public String getType() {
            return type;
        }
        public void setContent(ArrayList<String> content) {
            this.content = content;
        }
        public void setHint(String hint) {
            this.hint = hint;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setSub_items(CompanyTypeContent sub_items) {
            this.sub_items = sub_items;
        }
        public void setType(String type) {
            this.type = type;
        }
        
        /**
         * content and sub_items start null; a null sub_items marks an item with no further
         * options.
         */
        public CompanyTypeItemContent(){
            type = "";
            name = "";
            hint = "";
            content = null;
            sub_items = null;
        }
        
    }
}
