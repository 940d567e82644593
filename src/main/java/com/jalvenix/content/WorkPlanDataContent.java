/*
 * Wraps a single WorkPlanContent under data, which is null until setData runs.
 */
package com.jalvenix.content;

public class WorkPlanDataContent extends BaseContent {

   private WorkPlanContent data;

   public WorkPlanContent getData() {
      return data;
   }

   public void setData(WorkPlanContent data) {
      this.data = data;
   }

}
