/*
 * Wraps a list of WorksInMonthContent.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class WorkBoardTimeContent extends BaseContent {

   private ArrayList<WorksInMonthContent> data = null;

   public ArrayList<WorksInMonthContent> getData() {
      // The empty list is not stored, so items added to it are lost, and a second call returns
      // another new list.
      if (data == null) {
         return new ArrayList<>();
      }
      return data;
   }

   public void setData(ArrayList<WorksInMonthContent> data) {
      this.data = data;
   }
}
