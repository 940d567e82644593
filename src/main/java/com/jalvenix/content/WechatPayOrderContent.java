/*
 * Holds a prepay id with an error code and error message; all three are strings starting as "", so
 * an unset value reads as empty text, not null.
 */
package com.jalvenix.content;

public class WechatPayOrderContent extends BaseContent {

   private String prepayid = "";
   private String errcode = "";
   private String errmsg = "";

   public String getErrcode() {
      return errcode;
   }

   public String getErrmsg() {
      return errmsg;
   }

   public String getPrepayid() {
      return prepayid;
   }

   public void setErrcode(String errcode) {
      this.errcode = errcode;
   }

   public void setErrmsg(String errmsg) {
      this.errmsg = errmsg;
   }

   public void setPrepayid(String prepayid) {
      this.prepayid = prepayid;
   }
}
