/*
 * Groups a list of ActionSheetContent entries with a base URL and a flow id. Unlike the string
 * fields of the neighbouring holders, every field here starts as null. Callers reading getData or
 * any other getter must handle null until the matching setter has run.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class WebViewActionSheetContent extends BaseContent {

   /**
    * Null until setData is called; getData hands back the stored list itself, so changes made to
    * it are seen through this object.
    */
   private ArrayList<ActionSheetContent> data;
   private String baseUrl;
   private String flow_id;

   public String getBaseUrl() {
      return baseUrl;
   }

   public ArrayList<ActionSheetContent> getData() {
      return data;
   }

   public String getFlow_id() {
      return flow_id;
   }

   public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   public void setData(ArrayList<ActionSheetContent> data) {
      this.data = data;
   }

   public void setFlow_id(String flow_id) {
      this.flow_id = flow_id;
   }

   /**
    * Declared as an inner (non-static) class, so each entry holds a reference to an enclosing
    * WebViewActionSheetContent and can only be constructed through one, as in sheet.new
    * ActionSheetContent().
    */
   public class ActionSheetContent {
      private String desc;
      private String handled_number;
      private String mapStr;
      private String name;
      private String operation_key;
      private String showOperate;
      private String showStrList;

      public String getDesc() {
         return desc;
      }

      public String getHandled_number() {
         return handled_number;
      }

      public String getMapStr() {
         return mapStr;
      }

      public String getName() {
         return name;
      }

      public String getOperation_key() {
         return operation_key;
      }

      public String getShowOperate() {
         return showOperate;
      }

      public String getShowStrList() {
         return showStrList;
      }

      public void setDesc(String desc) {
         this.desc = desc;
      }

      public void setHandled_number(String handled_number) {
         this.handled_number = handled_number;
      }

      public void setMapStr(String mapStr) {
         this.mapStr = mapStr;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setOperation_key(String operation_key) {
         this.operation_key = operation_key;
      }

      public void setShowOperate(String showOperate) {
         this.showOperate = showOperate;
      }

      public void setShowStrList(String showStrList) {
         this.showStrList = showStrList;
      }
   }
}
