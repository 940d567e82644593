/*
 * Wraps a list of WorkPlanContent plans. getData returns null until setData runs, unlike the
 * defaulting getters in WorkPlanContent.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkPlanListContent extends BaseContent implements Serializable {

   ArrayList<WorkPlanContent> data;

   public ArrayList<WorkPlanContent> getData() {
      return data;
   }

   public void setData(ArrayList<WorkPlanContent> data) {
      this.data = data;
   }
}
