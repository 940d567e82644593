/*
 * Wraps one WorkHandOverListContent that carries a project list and a task list, both null until
 * set. The wrapper and the inner class are both Serializable.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkHandOverContent extends BaseContent implements Serializable {

   private WorkHandOverListContent data;

   public WorkHandOverListContent getData() {
      return data;
   }

   public void setData(WorkHandOverListContent data) {
      this.data = data;
   }

   /**
    * Inner (non-static) class, so each instance keeps a reference to its enclosing
    * WorkHandOverContent, and Java serialization of it therefore writes that outer object as well.
    */
   public class WorkHandOverListContent implements Serializable {

      private ArrayList<ProjectListContent.ProjectItemContent> projects = null;
      private ArrayList<JobListContent.JobItemContent> tasks = null;

      public ArrayList<ProjectListContent.ProjectItemContent> getProjects() {
         return projects;
      }

      public ArrayList<JobListContent.JobItemContent> getTasks() {
         return tasks;
      }

      public void setProjects(ArrayList<ProjectListContent.ProjectItemContent> projects) {
         this.projects = projects;
      }

      public void setTasks(ArrayList<JobListContent.JobItemContent> tasks) {
         this.tasks = tasks;
      }
   }
}
