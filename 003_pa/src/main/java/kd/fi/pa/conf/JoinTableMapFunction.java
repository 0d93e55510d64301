/*
 * Maps each joined source row onto the result row layout that JoinTableDTO builds. The constructor
 * resolves, once, the result-field index and source-field index for every dimension and measure
 * pair, and map copies values across for each row. Dimension strings headed for Long or Integer
 * columns are parsed, and blank text or "null" becomes null. A Date in the period source column is
 * replaced by the DTO's period key when one is set; otherwise getPeriodByDate looks up the
 * matching bd_period key and caches it per day in periodMap. Measures are read as BigDecimal and
 * default to zero.
 */
package kd.fi.pa.conf;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.bservice.dynamic.ModelBusinessDynamic;

public class JoinTableMapFunction extends MapFunction {
   private static final long serialVersionUID = -791477830906547280L;
   /**
    * Layout of the output rows; it fixes the length of each array returned by map and supplies the
    * declared type that decides whether a string is parsed.
    */
   private final RowMeta resultRowmeta;
   /**
    * Result field index to source field index for dimensions, kept in the iteration order of
    * buildDimensionValueResultMap.
    */
   private final Map<Integer, Integer> indexindexMap;
   /**
    * Same pairing for measures; every value written through it is a BigDecimal.
    */
   private final Map<Integer, Integer> indexindexMapMeasure;
   private final Object periodtypeid;
   /**
    * Used only to turn a Date into a day key for periodMap, so two timestamps on the same day
    * share one lookup.
    */
   private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
   private final Object periodPkvalue;
   /**
    * Day string to period key, including 0L for days with no matching period, so each day is
    * queried at most once per function instance.
    */
   private final Map<String, Object> periodMap = new HashMap<>();
   /**
    * Source index of the field mapped to the model's period number; it stays 0 when no dimension
    * key equals that number.
    */
   private int periodSourceIndex;

   public JoinTableMapFunction(RowMeta rowMeta, JoinTableDTO joinTableDTO) {
      this.resultRowmeta = joinTableDTO.buildResultRowMeta();
      this.periodPkvalue = joinTableDTO.getExecParamPeriodPkvalue();
      ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(joinTableDTO.getModel());
      String periodNumber = modelBusinessDynamic.getPeriodNumber();
      this.periodtypeid = modelBusinessDynamic.getPeriodtypeID();
      Map<String, String> dimensionValueMap = joinTableDTO.buildDimensionValueResultMap();
      this.indexindexMap = new LinkedHashMap<>(dimensionValueMap.size());
      Set<Entry<String, String>> entries = dimensionValueMap.entrySet();
      Iterator<Entry<String, String>> iterator = entries.iterator();

      while(iterator.hasNext()) {
         Entry<String, String> entry = iterator.next();
         // Records where the period value sits in the source row, so map can recognise it by index
         // alone.
         if (Objects.equals(periodNumber, entry.getKey())) {
            this.periodSourceIndex = rowMeta.getFieldIndex(entry.getValue());
         }

         this.indexindexMap.put(this.resultRowmeta.getFieldIndex(entry.getKey()), rowMeta.getFieldIndex(entry.getValue()));
      }

      Map<String, String> measureValueMap = joinTableDTO.buildMeasureValueResultMap();
      this.indexindexMapMeasure = new LinkedHashMap<>(measureValueMap.size());
      Set<Entry<String, String>> measureEntries = measureValueMap.entrySet();
      iterator = measureEntries.iterator();

      while(iterator.hasNext()) {
         Entry<String, String> e = iterator.next();
         this.indexindexMapMeasure.put(this.resultRowmeta.getFieldIndex(e.getKey()), rowMeta.getFieldIndex(e.getValue()));
      }

   }

   public RowMeta getResultRowMeta() {
      return this.resultRowmeta;
   }

   public Object[] map(Row row) {
      // Result fields that neither map covers stay null in the returned array.
      Object[] result = new Object[this.resultRowmeta.getFieldCount()];
      Set<Entry<Integer, Integer>> entries = this.indexindexMap.entrySet();
      Iterator<Entry<Integer, Integer>> iterator = entries.iterator();

      while(iterator.hasNext()) {
         Entry<Integer, Integer> entry = iterator.next();
         Object sourceObj = row.get(entry.getValue());
         result[entry.getKey()] = sourceObj;
         // Only strings are converted; a String in the period column is copied unchanged, because
         // the Date branch below is not reached for it.
         if (sourceObj instanceof String) {
            String text = (String)sourceObj;
            boolean noValue = text.trim().isEmpty() || "null".equals(text);
            if (this.resultRowmeta.getDataType(entry.getKey()) == DataType.LongType) {
               // Throws NumberFormatException on a non-numeric string, e.g. "12a"; an empty string
               // or the text "null" becomes null; "42" becomes 42L.
               result[entry.getKey()] = noValue ? null : Long.valueOf(text);
            } else if (this.resultRowmeta.getDataType(entry.getKey()) == DataType.IntegerType) {
               // Same parsing for Integer columns; any other declared type keeps the string as
               // read.
               result[entry.getKey()] = noValue ? null : Integer.valueOf(text);
            }
         } else if (Objects.equals(this.periodSourceIndex, entry.getValue()) && sourceObj instanceof Date) {
            // A period key taken from the DTO at construction overrides the date of every row.
            if (this.periodPkvalue != null) {
               result[entry.getKey()] = this.periodPkvalue;
            } else {
               result[entry.getKey()] = this.getPeriodByDate((Date)sourceObj);
            }
         }
      }

      Set<Entry<Integer, Integer>> measureEntries = this.indexindexMapMeasure.entrySet();
      iterator = measureEntries.iterator();

      while(iterator.hasNext()) {
         Entry<Integer, Integer> entry = iterator.next();
         BigDecimal val = row.getBigDecimal(entry.getValue());
         // A null measure is written as BigDecimal.ZERO, so the later sum never meets null.
         if (val != null) {
            result[entry.getKey()] = val;
         } else {
            result[entry.getKey()] = BigDecimal.ZERO;
         }
      }

      return result;
   }

   /**
    * Finds a non-adjustment period of the model's period type whose begindate to enddate range
    * contains the date, asking for at most one key, and caches the answer under the day string.
    */
   private Object getPeriodByDate(Date date) {
      String dateStr = this.simpleDateFormat.format(date);
      Object periodId = this.periodMap.get(dateStr);
      if (periodId != null) {
         return periodId;
      } else {
         QFilter adjustPeriodFilter = new QFilter("isadjustperiod", "=", "0");
         QFilter periodTypeFilter = new QFilter("periodtype", "=", this.periodtypeid);
         QFilter dateFilter = (new QFilter("begindate", "<=", date)).and("enddate", ">=", date);
         List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{periodTypeFilter, dateFilter, adjustPeriodFilter}, null, 1);
         if (!periodIds.isEmpty()) {
            Object periodPk = periodIds.get(0);
            this.periodMap.put(dateStr, periodPk);
            return periodPk;
         } else {
            // No period covers the date, so 0L is cached and returned; the row still gets a key
            // and that day is not queried again.
            this.periodMap.put(dateStr, 0L);
            return 0L;
         }
      }
   }
}
