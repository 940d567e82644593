/*
 * Holds a list of cities as a tree: each CityItemContent has an id, a name and optional child
 * items of the same type, nested to any depth.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CityListContent extends BaseContent {
    private ArrayList<CityItemContent> data;
    
    public ArrayList<CityItemContent> getData() {
        return data;
    }
    public void setData(ArrayList<CityItemContent> data) {
        this.data = data;
    }
    /**
     * data stays null until setData is called.
     */
    public CityListContent(){
        data = null;
    }
    public static class CityItemContent implements Serializable{
        private static final long serialVersionUID = -2480699774492566710L;
        private String id;
        private String name;
        private ArrayList<CityItemContent> sub;
        
        public String getId() {
            return id;
        }
        public String getName() {
            return name;
        }
        public ArrayList<CityItemContent> getSub() {
            return sub;
        }
        public void setId(String id) {
            this.id = id;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setSub(ArrayList<CityItemContent> sub) {
            this.sub = sub;
        }
        /**
         * sub starts null rather than empty, so code walking the tree must treat a null sub as a
         * leaf.
         */
        public CityItemContent(){
            id = "";
            name = "";
            sub = null;
        }
    }
}
