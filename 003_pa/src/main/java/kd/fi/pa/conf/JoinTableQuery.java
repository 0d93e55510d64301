/*
 * Describes the query on one bill. The constructor reads the bill entity number and an optional
 * serialized filter from a configuration row. buildInput turns these, together with any filters
 * added through addCusParams, into an OrmInput for the requested fields.
 */
package kd.fi.pa.conf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class JoinTableQuery {
   private String billEntityNumber;
   private String filterv;
   private List<QFilter> qFilters = new ArrayList<>();

   /**
    * Column names are matched to data by position; a null bill id becomes the string "null"
    * through String.valueOf, while a null filterv stays null.
    */
   public JoinTableQuery(String[] rowmeta, Object[] data) {
      for(int i = 0; i < rowmeta.length; ++i) {
         if ("filterbill.id".equals(rowmeta[i])) {
            this.billEntityNumber = String.valueOf(data[i]);
         } else if ("filterv".equals(rowmeta[i])) {
            this.filterv = data[i] == null ? null : String.valueOf(data[i]);
         }
      }

   }

   public String getBillEntityNumber() {
      return this.billEntityNumber;
   }

   /**
    * Deserializes the JSON FilterCondition, binds it to the bill's entity metadata and returns the
    * built QFilter; when no filter text is stored, it returns null.
    */
   private QFilter buildQFilter() {
      if (StringUtils.isNotEmpty(this.filterv)) {
         FilterCondition filterCondition = SerializationUtils.fromJsonString(this.filterv, FilterCondition.class);
         MainEntityType number = EntityMetadataCache.getDataEntityType(this.billEntityNumber);
         FilterBuilder filterBuilder = new FilterBuilder(number, filterCondition);
         filterBuilder.buildFilter(false);
         return filterBuilder.getQFilter();
      } else {
         return null;
      }
   }

   public OrmInput buildInput(String selectFields) {
      QFilter qFilter = this.buildQFilter();
      if (qFilter != null) {
         this.qFilters.add(qFilter);
      }

      // The filters keep their call order, so filters added by addCusParams before this call come
      // ahead of the configured one.
      return new OrmInput("pa.conf.orminput", this.billEntityNumber, selectFields, this.qFilters.toArray(new QFilter[0]));
   }

   public void addCusParams(List<QFilter> qFilters) {
      this.qFilters.addAll(qFilters);
   }
}
