/*
 * Models saved filter data as a nested Serializable tree: FilterDataContent lists
 * FilterSaveDataContent entries, and each entry pairs an id with a FilterSaveDataListContent. That
 * inner object holds an app_id, DisplaySettingConfigContent records and FilterListContent items.
 * Setters store the given references as they are, so lists stay shared with the caller and any
 * list never set remains null.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterDataContent extends BaseContent implements Serializable {
    private ArrayList<FilterSaveDataContent> data;

    public ArrayList<FilterSaveDataContent> getData() {
        return data;
    }

    public void setData(ArrayList<FilterSaveDataContent> data) {
        this.data = data;
    }

    /**
     * One display setting record; its four strings start null and the setters accept null.
     */
    public static class DisplaySettingConfigContent extends BaseContent implements Serializable {

        private String selected;
        private String filterType;
        private String name;
        private String type;

        public String getFilterType() {
            return filterType;
        }

        public String getName() {
            return name;
        }

        public String getSelected() {
            return selected;
        }

        public String getType() {
            return type;
        }

        public void setFilterType(String filterType) {
            this.filterType = filterType;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSelected(String selected) {
            this.selected = selected;
        }

        public void setType(String type) {
            this.type = type;
        }
    }


    public static class FilterSaveDataContent extends BaseContent implements Serializable {

        /**
         * Starts as the empty string, but setId can store null and getId returns the field
         * unchanged.
         */
        private String id = "";
        private FilterSaveDataListContent content;

        public FilterSaveDataListContent getContent() {
            return content;
        }
        public String getId() {
            return id;
        }
        public void setContent(FilterSaveDataListContent content) {
            this.content = content;
        }
        public void setId(String id) {
            this.id = id;
        }
        /**
         * Default Java serialization of this tree also needs FilterListContent to be serializable
         * once commonFilter holds elements.
         */
        public static class FilterSaveDataListContent extends BaseContent implements Serializable{
            private String app_id = "";
            private ArrayList<DisplaySettingConfigContent> displaySettingConfig;
            private ArrayList<FilterListContent> commonFilter;

            public String getApp_id() {
                // Maps null to the empty string on read without changing the field, so after
                // setApp_id(null) this still returns "".
                return app_id == null ? "":app_id;
            }

            public ArrayList<FilterListContent> getCommonFilter() {
                return commonFilter;
            }

            public ArrayList<DisplaySettingConfigContent> getDisplaySettingConfig() {
                return displaySettingConfig;
            }

            public void setApp_id(String app_id) {
                this.app_id = app_id;
            }

            public void setCommonFilter(ArrayList<FilterListContent> commonFilter) {
                this.commonFilter = commonFilter;
            }

            public void setDisplaySettingConfig(ArrayList<DisplaySettingConfigContent> displaySettingConfig) {
                this.displaySettingConfig = displaySettingConfig;
            }
        }

    }
}
