/*
 * Holds the join configuration as column names plus string rows and lazily turns them into
 * JoinTableOnLeftToRight steps, which JoinTableServiceImpl walks in list order. From those steps
 * it derives the set of join column names and checks whether any of them arrives in a dataset as a
 * non-string type. The first left bill and field are kept separately, and billMap is only stored
 * and returned here.
 */
package kd.fi.pa.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;

public class JoinTableRelation {
   private String firstleftbill;
   private String firstleftfield;
   private Map<String, String> billMap = new LinkedHashMap<>();
   private String[] rowMeta;
   private List<String[]> datas = new ArrayList<>();
   /**
    * Filled on the first call to buildJoinTableOnLeftToRight; reset and setDatas leave it
    * untouched, so the steps reflect the rows present at that first call.
    */
   private List<JoinTableOnLeftToRight> list;

   public String getFirstleftbill() {
      return this.firstleftbill;
   }

   public void setFirstleftbill(String firstleftbill) {
      this.firstleftbill = firstleftbill;
   }

   public String getFirstleftfield() {
      return this.firstleftfield;
   }

   public void setFirstleftfield(String firstleftfield) {
      this.firstleftfield = firstleftfield;
   }

   /**
    * Returns the part of firstleftfield before the first dot, so "entry.amount" gives "entry"; a
    * field without a dot gives "", and an empty or null field gives null.
    */
   public String findFirstLeftFieldByEntry() {
      if (StringUtils.isEmpty(this.firstleftfield)) {
         return null;
      } else {
         return this.firstleftfield.contains(".") ? this.firstleftfield.substring(0, this.firstleftfield.indexOf(".")) : "";
      }
   }

   public String[] getRowMeta() {
      return this.rowMeta;
   }

   public void setRowMeta(String[] rowMeta) {
      this.rowMeta = rowMeta;
   }

   public List<String[]> getDatas() {
      return this.datas;
   }

   public void setDatas(List<String[]> datas) {
      this.datas = datas;
   }

   public Map<String, String> getBillMap() {
      return this.billMap;
   }

   public void setBillMap(Map<String, String> billMap) {
      this.billMap = billMap;
   }

   /**
    * Clears the column names and rows so another configuration can be loaded; the cached step list
    * is kept.
    */
   public void reset() {
      this.rowMeta = null;
      this.datas = new ArrayList<>();
   }

   /**
    * Each data row becomes one step. Columns other than the four known names are ignored, and a
    * missing column leaves that side null. rowMeta must be set whenever datas is non-empty.
    */
   public List<JoinTableOnLeftToRight> buildJoinTableOnLeftToRight() {
      if (this.list == null) {
         this.list = new ArrayList<>(this.datas.size());
         Iterator<String[]> iterator = this.datas.iterator();

         while(iterator.hasNext()) {
            String[] row = iterator.next();
            JoinTableOnLeftToRight leftToRight = new JoinTableOnLeftToRight();

            for(int i = 0; i < this.rowMeta.length; ++i) {
               if ("leftbill".equals(this.rowMeta[i])) {
                  leftToRight.setLeftbill(row[i]);
               } else if ("leftfieldv".equals(this.rowMeta[i])) {
                  leftToRight.setLeftfieldv(row[i]);
               } else if ("rightbill".equals(this.rowMeta[i])) {
                  leftToRight.setRightbill(row[i]);
               } else if ("rightfieldv".equals(this.rowMeta[i])) {
                  leftToRight.setRightfieldv(row[i]);
               }
            }

            this.list.add(leftToRight);
         }
      }

      return this.list;
   }

   /**
    * Returns true as soon as one dataset field named as a join column is not StringType; the
    * service then converts join columns to strings before joining.
    */
   public boolean joinFieldTypeNotString(RowMeta rowMeta) {
      Set<String> joinFieldSet = this.buildJoinFieldSet();
      Field[] fields = rowMeta.getFields();
      int fieldCount = fields.length;

      for(int i = 0; i < fieldCount; ++i) {
         Field field = fields[i];
         if (joinFieldSet.contains(field.getName()) && field.getDataType() != DataType.StringType) {
            return true;
         }
      }

      return false;
   }

   /**
    * Collects the bill_field names from both sides of every step; the Set drops duplicates where
    * one column takes part in several steps.
    */
   public Set<String> buildJoinFieldSet() {
      List<JoinTableOnLeftToRight> leftToRights = this.buildJoinTableOnLeftToRight();
      Set<String> joinFieldSet = leftToRights.stream().flatMap((leftToRight) -> {
         return Stream.of(leftToRight.buildLeftOn(), leftToRight.buildRightOn());
      }).collect(Collectors.toSet());
      return joinFieldSet;
   }
}
