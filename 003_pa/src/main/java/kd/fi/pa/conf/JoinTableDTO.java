/*
 * Holds the setup of a data-fetch function that joins several source bills: the join relation as
 * JSON, column names and data rows per entry entity, and the period settings. The build methods
 * turn these into dimensions, a result row meta, alias maps, select fields and queries per bill,
 * and most of them cache the result on first use. paramPeriod turns the executed period into
 * QFilters kept per bill in qfilterMap. These filters reach the queries only if it runs before
 * buildJoinTableQueryMap first builds queryMap. Selected fields are aliased "<billId>_<field>",
 * the same text used as values in the dimension and measure result maps.
 */
package kd.fi.pa.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.bservice.MatchDimension;
import kd.fi.pa.dto.DateRangeDTO;
import kd.fi.pa.utils.PAUtil;

public class JoinTableDTO implements Serializable {
    /**
     * Name of the single measure column appended after all dimension columns in the result row
     * meta.
     */
    public static final String KEY_MEASURE_FIELD = "_value";
    private static final long serialVersionUID = -3714759295237192894L;
    private Object model;
    private List<Object> sourcebill;
    private String jointablerelation;
    private String jointablerelationv;
    /**
     * Column names per entry entity key; a name's index here is the index of its value in every
     * Object[] row stored in datasMap under the same key.
     */
    private Map<String, String[]> rowMetaMap = new LinkedHashMap<>();
    private Map<String, List<Object[]>> datasMap = new LinkedHashMap<>();

    /**
     * Caches filled on the first build call; setting new rowMetaMap or datasMap later does not
     * clear them.
     */
    private List<MatchDimension> dimensions;
    private Map<String, JoinTableQuery> queryMap;
    private Map<String, Set<String>> selectFieldsMap;
    private JoinTableRelation relation;
    /**
     * Period filters per bill id, filled by paramPeriod and attached to the matching
     * JoinTableQuery when queryMap is built.
     */
    private final Map<String, List<QFilter>> qfilterMap = new HashMap<>();
    private Object periodDimensionId;
    private String periodMatchscope;
    private Long defaultperiodPkvalue;
    private Object periodPkvalue;
    // 期间匹配范围
    public String getPeriodMatchscope() {
        // Unset scope reads as "0", point matching.
        if(periodMatchscope == null){
            return "0";
        }
        return periodMatchscope;
    }

    public void setPeriodMatchscope(String periodMatchscope) {
        this.periodMatchscope = periodMatchscope;
    }

    // 兜底期间PkValue
    public Long getDefaultperiodPkvalue() {
        if(defaultperiodPkvalue == null){
            return Long.valueOf(0);
        }
        return defaultperiodPkvalue;
    }

    public void setDefaultperiodPkvalue(Long defaultperiodPkvalue) {
        this.defaultperiodPkvalue = defaultperiodPkvalue;
    }

    // 真正生效的执行参数中的期间PkValue
    public Object getExecParamPeriodPkvalue() {
        // With no period passed and a scope other than "0", the fallback period applies, e.g.
        // scope "1" and an empty periodPkvalue returns defaultperiodPkvalue.
        if(PAUtil.idIsNull(periodPkvalue) && !Objects.equals(getPeriodMatchscope(), "0")){
            return defaultperiodPkvalue;
        }
        else {
            return periodPkvalue;
        }
    }

    // 执行参数中的期间PkValue
    public Object getPeriodPkvalue() {
        return periodPkvalue;
    }

    public void setPeriodPkvalue(Object periodPkvalue) {
        this.periodPkvalue = periodPkvalue;
    }

    public Map<String, String[]> getRowMetaMap() {
        return rowMetaMap;
    }

    public void setRowMetaMap(Map<String, String[]> rowMetaMap) {
        this.rowMetaMap = rowMetaMap;
    }

    public Map<String, List<Object[]>> getDatasMap() {
        return datasMap;
    }

    public void setDatasMap(Map<String, List<Object[]>> datasMap) {
        this.datasMap = datasMap;
    }

    public List<Object> getSourcebill() {
        // Creates an empty list on first access, so callers and tryValid never see null.
        if(sourcebill == null){
            sourcebill = new ArrayList<>();
        }
        return sourcebill;
    }

    public void setSourcebill(List<Object> sourcebill) {
        this.sourcebill = sourcebill;
    }

    public String getJointablerelation() {
        return jointablerelation;
    }

    public void setJointablerelation(String jointablerelation) {
        this.jointablerelation = jointablerelation;
    }

    public String getJointablerelationv() {
        return jointablerelationv;
    }

    public void setJointablerelationv(String jointablerelationv) {
        this.jointablerelationv = jointablerelationv;
    }

    public Object getPeriodDimensionId() {
        return periodDimensionId;
    }

    public void setPeriodDimensionId(Object periodDimensionId) {
        this.periodDimensionId = periodDimensionId;
    }

    public JoinTableRelation buildJoinTableRelation(){
        if(relation == null){
            // A blank JSON gives a new empty relation that is not cached; otherwise the JSON is
            // parsed once and kept in relation.
            if(!StringUtils.isNotBlank(jointablerelationv)){
                return new JoinTableRelation();
            }
            relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
        }
        return relation;
    }

    /**
     * Linear search for a column name; returns -1 when absent, and rowMetaMap must hold an entry
     * for entryEntity.
     */
    private int findFieldIndex(String entryEntity, String fieldKey) {
        String[] rowmetastr = rowMetaMap.get(entryEntity);
        for(int i = 0;i < rowmetastr.length;i ++){
            if(Objects.equals(fieldKey, rowmetastr[i])){
                return i;
            }
        }
        return -1;
    }

    public List<MatchDimension> createDimensions() {
        if(dimensions == null){
            int fieldIndex = findFieldIndex("entryentitydimension", "dimension.id");
            List<Object[]> datas = datasMap.get("entryentitydimension");
            dimensions = new ArrayList<>(datas.size());
            // One MatchDimension per dimension row, in row order, built from the "dimension.id"
            // column.
            for(Object[] data : datas){
                MatchDimension matchDimension = MatchDimension.create(data[fieldIndex]);
                dimensions.add(matchDimension);
            }
        }
        return dimensions;
    }

    public Map<String, JoinTableQuery> buildJoinTableQueryMap(){
        if(queryMap == null){
            List<Object[]> datas = datasMap.get("entryentityfilter");
            String[] rowmeta = rowMetaMap.get("entryentityfilter");
            queryMap = new HashMap<>(datas.size());
            // Keyed by bill entity number, so a later filter row for the same bill replaces the
            // earlier one.
            for(Object[] data : datas){
                JoinTableQuery joinTableQuery = new JoinTableQuery(rowmeta, data);
                String billEntityNumber = joinTableQuery.getBillEntityNumber();
                List<QFilter> qFilters = qfilterMap.get(billEntityNumber);
                // Filters from paramPeriod for this bill are added here, only while queryMap is
                // first built.
                if(qFilters != null){
                    joinTableQuery.addCusParams(qFilters);
                }
                queryMap.put(billEntityNumber,joinTableQuery);
            }
        }
        return queryMap;
    }

    /**
     * Columns follow the dimension order, then "_value" as BigDecimal; e.g. three dimension rows
     * give four fields.
     */
    public RowMeta buildResultRowMeta() {
        List<MatchDimension> dimensions = createDimensions();
        List<Field> fields = new ArrayList<>(dimensions.size() + 1);
        for (MatchDimension dimension : dimensions) {
            fields.add(dimension.createField());
        }
        fields.add(new Field(KEY_MEASURE_FIELD, DataType.BigDecimalType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Maps each dimension number to "<mapbill id>_<billfieldv>", e.g. bill 1001 with field amount
     * becomes "1001_amount", the alias used in the select fields.
     */
    public Map<String, String> buildDimensionValueResultMap(){
        int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
        int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
        int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");

        List<Object[]> datas = datasMap.get("entryentitydimension");
        Map<String, String> vTv = new LinkedHashMap<>(datas.size());
        for(Object[] row : datas){
            String number = MatchDimension.create(row[dimensionIndex]).getNumber();
            vTv.put(number, String.format("%s_%s", row[mapbillIndex], row[billfieldIndex]));
        }
        return vTv;
    }

    public Map<String, String> buildMeasureValueResultMap(){
        int measuremapbillIndex = findFieldIndex("entryentitymeasure", "measuremapbill.id");
        int measuremapbillfieldIndex = findFieldIndex("entryentitymeasure", "measuremapbillfieldv");

        List<Object[]> entryentitymeasure = datasMap.get("entryentitymeasure");
        Map<String, String> vTv = new LinkedHashMap<>(entryentitymeasure.size());
        // Every measure row writes the same "_value" key, so only the last row's mapping remains.
        for(Object[] row : entryentitymeasure){
            vTv.put(JoinTableDTO.KEY_MEASURE_FIELD, String.format("%s_%s", row[measuremapbillIndex], row[measuremapbillfieldIndex]));
        }
        return vTv;
    }

    /**
     * Gathers per bill the join fields from both sides of each relation, then the dimension
     * fields, then the measure fields; the sets drop duplicate entries.
     */
    public Map<String, Set<String>> buildSelectFieldsMap(){
        if(selectFieldsMap == null) {
            selectFieldsMap = new HashMap<>();
            JoinTableRelation joinTableRelation = buildJoinTableRelation();
            List<JoinTableOnLeftToRight> leftToRights = joinTableRelation.buildJoinTableOnLeftToRight();
            for (JoinTableOnLeftToRight leftToRight : leftToRights) {
                putSelectFieldsMap(leftToRight.getLeftbill(), leftToRight.getLeftfieldv());
                putSelectFieldsMap(leftToRight.getRightbill(), leftToRight.getRightfieldv());
            }

            int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
            int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
            List<Object[]> datas = datasMap.get("entryentitydimension");
            for (Object[] row : datas) {
                putSelectFieldsMap(String.valueOf(row[mapbillIndex]), String.valueOf(row[billfieldIndex]));
            }

            int measuremapbillIndex = findFieldIndex("entryentitymeasure", "measuremapbill.id");
            int measuremapbillfieldIndex = findFieldIndex("entryentitymeasure", "measuremapbillfieldv");
            List<Object[]> entryentitymeasure = datasMap.get("entryentitymeasure");
            for (Object[] row : entryentitymeasure) {
                putSelectFieldsMap(String.valueOf(row[measuremapbillIndex]), String.valueOf(row[measuremapbillfieldIndex]));
            }
        }
        return selectFieldsMap;
    }

    private void putSelectFieldsMap(String mapKey, String setVal){
        // E.g. bill key "1001" and field "amount" give "amount as 1001_amount".
        String selectAsFields = String.format("%s as %s_%s", setVal, mapKey, setVal);
        selectFieldsMap.computeIfAbsent(mapKey, k -> new HashSet<>())
                .add(selectAsFields);
    }

    private void putQfilterMap(String mapKey, QFilter qFilter){
        qfilterMap.computeIfAbsent(mapKey, k -> new ArrayList<>())
                .add(qFilter);
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    /**
     * Checks that the function can run: more than one source bill needs at least one relation row joining them.
     */
    public void tryValid(){
        if (getSourcebill().size() > 1 && buildJoinTableRelation().getDatas().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少输入一行关联条件数据。", "JoinTableDTO_1", "fi-pa-business", new Object[0]));
        }
    }

    /**
     * 处理执行时传入的期间参数
     * @param pkValue 期间PkValue
     */
    public void paramPeriod(Object pkValue) {
        // Scope "0" filters on the single period, "1" from the first period of the same fiscal
        // year up to the given one, and any other value on every period up to it.
        String matchscope = getPeriodMatchscope();
        if("0".equals(matchscope)){
            // 按期间点匹配
            paramsPeriodScope(null, pkValue);
        }
        else if ("1".equals(matchscope)){
            // 按会计年内匹配
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_period", "periodtype,periodyear,periodnumber");
            // The first period of a year needs no range start, so it is handled like point
            // matching.
            if(period.getInt("periodnumber") == 1){
                paramsPeriodScope(null, pkValue);
            }
            else {
                QFilter qFilter = new QFilter("periodtype", "=", period.getLong("periodtype_id"))
                        .and(new QFilter("periodyear", "=", period.getInt("periodyear")));
                // Asks for one key only: the lowest period number of the same period type and
                // year.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bd_period", qFilter.toArray(), "periodnumber asc", 1);
                if(pks.size() == 1){
                    paramsPeriodScope(pks.get(0), pkValue);
                }
                else {
                    paramsPeriodScope(null, pkValue);
                }
            }
        }
        else {
            // 按累计匹配，不限起始期间
            paramsPeriodScope(0L, pkValue);
        }
    }

    /**
     * A null start means only the end period itself; 0L, as passed by paramPeriod, means no lower
     * bound; any other key is the range start.
     */
    private void paramsPeriodScope(Object startPkvalue, Object endPkValue){
        int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
        List<Object[]> datas = datasMap.get("entryentitydimension");
        String periodbillId = null;
        String periodField = null;
        // Finds the mapping row of the period dimension; if several rows match, the last one is
        // used.
        for(Object[] row : datas){
            if(Objects.equals(getPeriodDimensionId(), row[dimensionIndex])){
                int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
                int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
                periodbillId = String.valueOf(row[mapbillIndex]);
                periodField = String.valueOf(row[billfieldIndex]);
            }
        }

        if (StringUtils.isEmpty(periodbillId) || StringUtils.isEmpty(periodField))
            throw new KDBizException(ResManager.loadKDString("“取数函数”的维度映射，“期间”未配置映射关系。", "JoinTableDTO_0", "fi-pa-business", new Object[0]));

        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(periodbillId);
        IDataEntityProperty property;
        if (periodField.contains(".")) {
            // 46 is the character '.', so a path such as "entry.period" looks up the property
            // "period".
            String propName = periodField.substring(periodField.lastIndexOf(46) + 1);
            property = billEntityType.getAllFields().get(propName);
        } else {
            property = billEntityType.getAllFields().get(periodField);
        }

        // For a date field the range ends at the end period's enddate and begins at the end
        // period's begindate, at the start period's begindate, or nowhere when the start is 0L.
        if (property instanceof DateTimeProp) {
            // 日期类型化的期间字段，转成Qfilter传入
            DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPkValue, "bd_period", "begindate,enddate");
            Date enddate = endPeriod.getDate("enddate");
            Date begindate;
            if(startPkvalue == null){
                begindate = endPeriod.getDate("begindate");
            } else if (PAUtil.idNotNull(startPkvalue)){
                DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPkvalue, "bd_period", "begindate,enddate");
                begindate = startPeriod.getDate("begindate");
            }
            else {
                begindate = null;
            }
            QFilter qFilter = PAUtil.timeSection(periodField, new DateRangeDTO(begindate, enddate));
            putQfilterMap(periodbillId, qFilter);
        }
        else if (property instanceof BasedataProp){
            // 期间基础资料字段，转成Qfilter传入
            if(PAUtil.idNotNull(startPkvalue)){
                putQfilterMap(periodbillId, new QFilter(periodField, ">=", startPkvalue).and(periodField, "<=", endPkValue));
            }
            else if(startPkvalue == null){
                putQfilterMap(periodbillId, new QFilter(periodField, "=", endPkValue));
            }
            else {
                putQfilterMap(periodbillId, new QFilter(periodField, "<=", endPkValue));
            }
        }
        else {
            // Period fields that are neither dates nor basedata are rejected.
            throw new KDBizException("period params is erro.");
        }
    }

    /**
     * 删除期间维度的映射关系
     */
    public void removePeriodDimension() {
        int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
        List<Object[]> datas = datasMap.get("entryentitydimension");
        // Removes the period rows directly from the list stored in datasMap, so later builds no
        // longer see them.
        datas.removeIf(next -> Objects.equals(periodDimensionId, next[dimensionIndex]));
    }
}
