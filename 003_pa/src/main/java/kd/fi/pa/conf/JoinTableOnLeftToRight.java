/*
 * Holds one join step, made of a left bill and field and a right bill and field, and forms the
 * joined-dataset column names for each side.
 */
package kd.fi.pa.conf;

public class JoinTableOnLeftToRight {
   private String leftbill;
   private String leftfieldv;
   private String rightbill;
   private String rightfieldv;

   public String getLeftbill() {
      return this.leftbill;
   }

   public void setLeftbill(String leftbill) {
      this.leftbill = leftbill;
   }

   public String getLeftfieldv() {
      return this.leftfieldv;
   }

   public void setLeftfieldv(String leftfieldv) {
      this.leftfieldv = leftfieldv;
   }

   /**
    * Joins bill and field with an underscore, so bill "a" and field "b" give "a_b"; a null part is
    * printed as "null".
    */
   public String buildLeftOn() {
      return String.format("%s_%s", this.leftbill, this.leftfieldv);
   }

   public String getRightbill() {
      return this.rightbill;
   }

   public void setRightbill(String rightbill) {
      this.rightbill = rightbill;
   }

   public String buildRightOn() {
      return String.format("%s_%s", this.rightbill, this.rightfieldv);
   }

   public String getRightfieldv() {
      return this.rightfieldv;
   }

   public void setRightfieldv(String rightfieldv) {
      this.rightfieldv = rightfieldv;
   }
}
