/*
 * Wraps one WorkRecordItemContent from WorkRecordListContent under data, which is null until set.
 */
package com.jalvenix.content;

public class WorkRecordDetailContent extends BaseContent {

   private WorkRecordListContent.WorkRecordItemContent data = null;

   public WorkRecordListContent.WorkRecordItemContent getData() {
      return data;
   }

   public void setData(WorkRecordListContent.WorkRecordItemContent data) {
      this.data = data;
   }
}
