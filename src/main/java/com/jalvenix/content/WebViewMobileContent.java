/*
 * Carries a type, url, function name, value and result string, together with optional nested
 * items: a comment item, a list of webCommonContent entries, a detail item, a file item, a "show
 * more" entry and a custom item. The string fields start as "" while the nested objects and the
 * list start as null, so a reader should check the object fields before using them. MoreContent
 * and webCommonContent are static nested holders that also extend BaseContent.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class WebViewMobileContent extends BaseContent {

   /**
    * These five string fields default to "", so reading them never yields null unless a setter was
    * given null.
    */
   private String type = "";
   private String url = "";
   private String function_name = "";
   private String value = "";
   private String result_data = "";
   /**
    * The object-typed fields from here on have no default and stay null until their setters run.
    */
   private CommonCommentListContent comment_item;
   private ArrayList<webCommonContent> data;
   private WebGotoClinetContent detail_item;
   private FileItemContent file_item;
   private MoreContent show_more;
   private ShenpiCustomItemContent cus_item;

   public CommonCommentListContent getComment_item() {
      return comment_item;
   }

   public ShenpiCustomItemContent getCus_item() {
      return cus_item;
   }

   public ArrayList<webCommonContent> getData() {
      return data;
   }

   public WebGotoClinetContent getDetail_item() {
      return detail_item;
   }

   public FileItemContent getFile_item() {
      return file_item;
   }

   public String getFunction_name() {
      return function_name;
   }

   public String getResult_data() {
      return result_data;
   }

   public MoreContent getShow_more() {
      return show_more;
   }

   public String getType() {
      return type;
   }

   public String getUrl() {
      return url;
   }

   public String getValue() {
      return value;
   }

   public void setComment_item(CommonCommentListContent comment_item) {
      this.comment_item = comment_item;
   }

   public void setCus_item(ShenpiCustomItemContent cus_item) {
      this.cus_item = cus_item;
   }

   public void setData(ArrayList<webCommonContent> data) {
      this.data = data;
   }

   public void setDetail_item(WebGotoClinetContent detail_item) {
      this.detail_item = detail_item;
   }

   public void setFile_item(FileItemContent file_item) {
      this.file_item = file_item;
   }

   public void setFunction_name(String function_name) {
      this.function_name = function_name;
   }

   public void setResult_data(String result_data) {
      this.result_data = result_data;
   }

   public void setShow_more(MoreContent show_more) {
      this.show_more = show_more;
   }

   public void setType(String type) {
      this.type = type;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public static class MoreContent extends BaseContent {
      /**
       * Package-private rather than private, so other classes in com.jalvenix.content can read or
       * write it directly as well as through the accessors.
       */
      String title = "";

      public String getTitle() {
         return title;
      }

      public void setTitle(String title) {
         this.title = title;
      }
   }

   /**
    * Three strings that all start as "", held as the items of the data list.
    */
   public static class webCommonContent extends BaseContent {
      private String title = "";
      private String desc = "";
      private String content = "";

      public String getContent() {
         return content;
      }

      public String getDesc() {
         return desc;
      }

      public String getTitle() {
         return title;
      }

      public void setContent(String content) {
         this.content = content;
      }

      public void setDesc(String desc) {
         this.desc = desc;
      }

      public void setTitle(String title) {
         this.title = title;
      }
   }
}
