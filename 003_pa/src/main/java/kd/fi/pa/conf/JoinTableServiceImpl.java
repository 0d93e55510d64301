/*
 * Runs a configured multi-bill left join and sums its measure for each dimension combination of a
 * report. The public queryDataSet first adjusts the period handling on the shared JoinTableDTO and
 * validates it. It then calls the private overload, which loads the first left bill and left-joins
 * each right bill in step order after grouping it on its join key. That overload drops zero
 * measures, reshapes the rows with JoinTableMapFunction and groups by the dimensions. buildColumns
 * supplies the matching report columns, one per dimension plus the _value measure.
 */
package kd.fi.pa.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.bservice.MatchDimension;
import kd.fi.pa.utils.PAUtil;

public class JoinTableServiceImpl {
   public static final int MAX_SHOW_SIZE = 10000;
   private final JoinTableDTO joinTableDTO;
   private String factortype;
   /**
    * Row cap passed to every bill query; it defaults to 2000000.
    */
   private int querySize = 2000000;

   public JoinTableServiceImpl(JoinTableDTO joinTableDTO) {
      this.joinTableDTO = joinTableDTO;
   }

   public int getQuerySize() {
      return this.querySize;
   }

   public void setQuerySize(int querySize) {
      this.querySize = querySize;
   }

   public String getFactortype() {
      return this.factortype;
   }

   public List<AbstractReportColumn> buildColumns() {
      List<MatchDimension> dimensions = this.joinTableDTO.createDimensions();
      // The capacity is the dimension count plus one for the measure column appended last.
      List<AbstractReportColumn> columns = new ArrayList<>(dimensions.size() + 1);
      Iterator<MatchDimension> iterator = dimensions.iterator();

      while(iterator.hasNext()) {
         MatchDimension dimension = iterator.next();
         columns.add(dimension.createReportColumn());
      }

      columns.add(this.createMeasureColumn());
      return columns;
   }

   /**
    * Column for the summed _value field, shown with scale 10 and with zero displayed as a value.
    */
   private DecimalReportColumn createMeasureColumn() {
      DecimalReportColumn reportColumn = new DecimalReportColumn();
      reportColumn.setFieldKey("_value");
      reportColumn.setCaption(new LocaleString(ResManager.loadKDString("值", "JoinTableServiceImpl_0", "fi-pa-business", new Object[0])));
      reportColumn.setFieldType("decimal");
      reportColumn.setNoDisplayScaleZero(false);
      reportColumn.setZeroShow(true);
      reportColumn.setScale(10);
      return reportColumn;
   }

   /**
    * With factortype "0", a supplied period key is stored on the DTO and applied as a parameter.
    * Without a key, the default period is applied unless the period match scope is "0". Any other
    * factortype removes the period dimension. The DTO is changed in place, so this must happen
    * before tryValid and the query.
    */
   public DataSet queryDataSet(String sumAlias, String factortype, Object periodPk) {
      //此段代码为期间匹配占位数，为匹配期间字段
      if (Objects.equals("0", factortype)) {
         if (PAUtil.idNotNull(periodPk)) {
            this.joinTableDTO.setPeriodPkvalue(periodPk);
            this.joinTableDTO.paramPeriod(periodPk);
         } else if (!Objects.equals(this.joinTableDTO.getPeriodMatchscope(), "0")) {
            this.joinTableDTO.paramPeriod(this.joinTableDTO.getDefaultperiodPkvalue());
         }
      } else {
         this.joinTableDTO.removePeriodDimension();
      }

      this.joinTableDTO.tryValid();
      // Stored for the private query, which reads it at the end to decide whether to drop the
      // period column.
      this.factortype = factortype;
      return this.queryDataSet(sumAlias);
   }

   private DataSet queryDataSet(String sumAlias) {
      //思路
      //1.获取字段集合
      //2.获取表达式配置中的表集合
      //3.join左右表关系集合
      //4.数据结果
      Map<String, Set<String>> selectFieldsMap = this.joinTableDTO.buildSelectFieldsMap();
      // Keyed by bill number; a bill that a step names but that is missing here or in
      // selectFieldsMap yields a null lookup.
      Map<String, JoinTableQuery> queryMap = this.joinTableDTO.buildJoinTableQueryMap();
      JoinTableRelation relation = this.joinTableDTO.buildJoinTableRelation();
      List<JoinTableOnLeftToRight> leftToRights = relation.buildJoinTableOnLeftToRight();
      DataSet dataSet = null;
      Iterator<JoinTableOnLeftToRight> leftToRightIterator = leftToRights.iterator();

      while(leftToRightIterator.hasNext()) {
         JoinTableOnLeftToRight leftToRight = leftToRightIterator.next();
         // Only the first step loads its left bill; later steps join onto the dataset built so
         // far.
         if (dataSet == null) {
            String leftbill = leftToRight.getLeftbill();
            JoinTableQuery leftQuery = queryMap.get(leftbill);
            //获取左单据   字段   qfilters（动态中设置的条件）
            OrmInput leftInput = leftQuery.buildInput(String.join(",", selectFieldsMap.get(leftbill)));
            //查询左单据
            dataSet = QueryServiceHelper.queryDataSet("pa.jointable.input0", leftInput.getEntityName(), leftInput.getSelectFields(), leftInput.getFilters(), null, this.getQuerySize());
            // Join columns are converted to strings on both sides, so the on-keys compare values
            // of the same type.
            if (relation.joinFieldTypeNotString(dataSet.getRowMeta())) {
               dataSet = dataSet.map(new JoinTableJoinFieldToStringMapFunction(dataSet.getRowMeta(), relation.buildJoinFieldSet()));
            }
         }

         String rightbill = leftToRight.getRightbill();
         JoinTableQuery rightQuery = queryMap.get(leftToRight.getRightbill());
         OrmInput rightInput = rightQuery.buildInput(String.join(",", selectFieldsMap.get(rightbill)));
         DataSet dataSet2 = QueryServiceHelper.queryDataSet("pa.jointable.input0", rightInput.getEntityName(), rightInput.getSelectFields(), rightInput.getFilters(), null, this.getQuerySize());
         // The right bill is grouped by its join column and each group is reduced by
         // JoinTableDistinctReduceGroupFunction before the join.
         dataSet2 = dataSet2.groupBy(new String[]{leftToRight.buildRightOn()}).reduceGroup(new JoinTableDistinctReduceGroupFunction(dataSet2.getRowMeta()));
         if (relation.joinFieldTypeNotString(dataSet2.getRowMeta())) {
            dataSet2 = dataSet2.map(new JoinTableJoinFieldToStringMapFunction(dataSet2.getRowMeta(), relation.buildJoinFieldSet()));
         }

         // The left join keeps every row built so far, and all columns of both sides are selected,
         // so a later step can join on any of them.
         dataSet = dataSet.leftJoin(dataSet2).on(leftToRight.buildLeftOn(), leftToRight.buildRightOn()).select(dataSet.getRowMeta().getFieldNames(), dataSet2.getRowMeta().getFieldNames()).finish();
      }

      // With no join steps but exactly one bill configured, that bill is queried alone.
      if (dataSet == null && queryMap.size() == 1) {
         Set<Entry<String, JoinTableQuery>> entries = queryMap.entrySet();
         Iterator<Entry<String, JoinTableQuery>> iterator = entries.iterator();
         if (iterator.hasNext()) {
            Entry<String, JoinTableQuery> next = iterator.next();
            OrmInput leftInput = next.getValue().buildInput(String.join(",", selectFieldsMap.get(next.getKey())));
            dataSet = QueryServiceHelper.queryDataSet("pa.jointable.input0", leftInput.getEntityName(), leftInput.getSelectFields(), leftInput.getFilters(), null, this.getQuerySize());
         }
      }

      if (dataSet != null) {
         Map<String, String> measureValueResultMap = this.joinTableDTO.buildMeasureValueResultMap();
         // Builds the expression from the source column mapped to _value, such as "amount!=0", and
         // drops those rows before mapping.
         dataSet = dataSet.filter(String.format("%s!=0", measureValueResultMap.get("_value")));
         dataSet = dataSet.map(new JoinTableMapFunction(dataSet.getRowMeta(), this.joinTableDTO));
      }

      if (dataSet != null) {
         Map<String, String> dimensionValueResultMap = this.joinTableDTO.buildDimensionValueResultMap();
         String[] groupFields = dimensionValueResultMap.keySet().toArray(new String[0]);
         // Groups by every dimension key of the result map and sums _value under sumAlias.
         dataSet = dataSet.groupBy(groupFields).sum("_value", sumAlias).finish();
      }

      // When a period key was supplied with factortype "0", the period dimension's column, named
      // by its number, is removed from the result.
      if (dataSet != null && Objects.equals(this.getFactortype(), "0") && PAUtil.idNotNull(this.joinTableDTO.getPeriodPkvalue())) {
         String number = MatchDimension.create(this.joinTableDTO.getPeriodDimensionId()).getNumber();
         dataSet = dataSet.removeFields(new String[]{number});
      }

      if (dataSet != null) {
         // Returns at most 10001 rows, one more than MAX_SHOW_SIZE.
         return dataSet.limit(0, 10001);
      } else {
         // Reached when there are no join steps and the configured bill count is not one.
         throw new KDBizException("queryDataSet result is null.");
      }
   }
}
