/*
 * Holds one VoucherContent under data alongside whatever BaseContent carries. VoucherContent keeps
 * four string values that start as empty strings, so a fresh instance reads "" rather than null
 * until a setter changes them.
 */
package com.jalvenix.content;

public class VoucherInfoContent extends BaseContent {

   private VoucherContent data;

   public VoucherContent getData() {
      return data;
   }

   public void setData(VoucherContent data) {
      this.data = data;
   }

   /**
    * Static nested, so it can be created without an enclosing VoucherInfoContent instance.
    */
   public static class VoucherContent {
      private String fee = "";
      private String add_days = "";
      private String payed_time = "";
      private String payed_level = "";

      public String getAdd_days() {
         return add_days;
      }

      public String getFee() {
         return fee;
      }

      public String getPayed_level() {
         return payed_level;
      }

      public String getPayed_time() {
         return payed_time;
      }

      public void setAdd_days(String add_days) {
         this.add_days = add_days;
      }

      public void setFee(String fee) {
         this.fee = fee;
      }

      public void setPayed_level(String payed_level) {
         this.payed_level = payed_level;
      }

      public void setPayed_time(String payed_time) {
         this.payed_time = payed_time;
      }
   }
}
