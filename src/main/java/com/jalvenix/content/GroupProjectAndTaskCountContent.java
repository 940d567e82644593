/*
 * Models a response whose data is one DataWrapper holding five count values: projects, tasks,
 * archived, completed and expired. Each is stored and returned as a string, so callers convert
 * them themselves, and data itself is null until setData is called.
 */
package com.jalvenix.content;

public class GroupProjectAndTaskCountContent extends BaseContent {
    private DataWrapper data = null;

    public DataWrapper getData() {
        return data;
    }

    public void setData(DataWrapper data) {
        this.data = data;
    }

    public static class DataWrapper {
        /**
         * Every count defaults to the empty string, so Integer.parseInt on an unset field throws
         * NumberFormatException; a caller converting these must handle that case as well as
         * non-numeric text.
         */
        private String project_count = "";
        private String task_count = "";
        private String archive_count = "";
        private String complete_count = "";
        private String expire_count = "";

        public String getArchive_count() {
            return archive_count;
        }

        public String getComplete_count() {
            return complete_count;
        }

        public String getExpire_count() {
            return expire_count;
        }

        public String getProject_count() {
            return project_count;
        }

        public String getTask_count() {
            return task_count;
        }

        public void setArchive_count(String archive_count) {
            this.archive_count = archive_count;
        }

        public void setComplete_count(String complete_count) {
            this.complete_count = complete_count;
        }

        public void setExpire_count(String expire_count) {
            this.expire_count = expire_count;
        }

        public void setProject_count(String project_count) {
            this.project_count = project_count;
        }

        public void setTask_count(String task_count) {
            this.task_count = task_count;
        }

    }
}
