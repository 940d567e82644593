/*
 * Pairs one WorksInOneDayContent, null until set, with a server time string that starts as "".
 */
package com.jalvenix.content;

public class WorkBoardMyNowContent extends BaseContent {

   private WorksInOneDayContent data = null;
   private String server_time = "";

   public WorksInOneDayContent getData() {
      return data;
   }

   public String getServer_time() {
      return server_time;
   }

   public void setData(WorksInOneDayContent data) {
      this.data = data;
   }

   public void setServer_time(String server_time) {
      this.server_time = server_time;
   }
}
