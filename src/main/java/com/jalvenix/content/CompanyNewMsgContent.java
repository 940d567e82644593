/*
 * Carries a data payload holding a list of company IDs and a clean_device flag.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CompanyNewMsgContent extends BaseContent {
    private DataWrapper data;

    public DataWrapper getData() {
        return data;
    }

    public void setData(DataWrapper data) {
        this.data = data;
    }

    public CompanyNewMsgContent()
    {
    }

    public static class DataWrapper
    {
        private ArrayList<String> company_ids;
        private boolean clean_device;
        public ArrayList<String> getCompany_ids() {
            return company_ids;
        }
        public boolean isClean_device() {
            return clean_device;
        }
        public void setClean_device(boolean clean_device) {
            this.clean_device = clean_device;
        }
        public void setCompany_ids(ArrayList<String> company_ids) {
            this.company_ids = company_ids;
        }
        /**
         * company_ids starts null, not empty, and clean_device false until the setters run.
         */
        public DataWrapper()
        {
            company_ids = null;
            clean_device = false;
        }
    }
}
