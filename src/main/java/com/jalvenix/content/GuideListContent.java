/*
 * Models a response whose data is a list of GuideContent entries, each with id, title and android
 * string fields that default to the empty string; the list itself stays null until setData is
 * called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class GuideListContent extends BaseContent {
    private ArrayList<GuideContent> data = null;

    public ArrayList<GuideContent> getData()
    {
        return data;
    }
    
    public void setData(ArrayList<GuideContent> data)
    {
        this.data = data;
    }
    
    public static class GuideContent
    {
        private String id = "";
        private String title = "";
        /**
         * Holds whatever string the response supplies under this key; the setter accepts null,
         * which the getter then returns unchanged.
         */
        private String android = "";
        public String getAndroid()
        {
            return android;
        }
        public String getId()
        {
            return id;
        }
        public String getTitle()
        {
            return title;
        }
        public void setAndroid(String android)
        {
            this.android = android;
        }
        public void setId(String id)
        {
            this.id = id;
        }
        public void setTitle(String title)
        {
            this.title = title;
        }
    }
}
