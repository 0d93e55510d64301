/*
 * Builds an income report from the definition picked in the "income" filter by reading the
 * analysis model's fact table, limited to the period, the organization, uncollected rows and the
 * row-dimension members named in the row formulas. Joins swap member IDs for numbers or names, and
 * the measure is summed per row member and column-dimension combination. dataSet2List then
 * evaluates each report item's formula once per column combination, giving one output row per
 * item. The Field array built in that step is kept on the instance and later read by getColumns,
 * which turns the "!,!"-joined column names into a multi-level header through ColLevel, so headers
 * appear only after a query on the same instance has produced data.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.formplugin.util.CalculateUtils;
import kd.fi.pa.formplugin.util.DimensionDyUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 收益报表 列表插件
 */
public class PaIncomeReportListPlugin extends AbstractReportListDataPlugin {


    private static final Log logger = LogFactory.getLog(PaIncomeReportListPlugin.class);
    private static final String DIMENSION = "dimension";
    private static final String ANALYSISMODEL = "analysismodel";
    private static final String NUMBER = "number";
    private static final String DIMENSIONTYPE = "dimensiontype";
    private static final String ID = "id";
    public static final String FI_PA_FORMPLUGIN = "fi-pa-formplugin";
    /**
     * Used as the algo name for every queryDataSet call and Algo.create in this class.
     */
    private final String logClassName = this.getClass().getName();
    protected static final String ORG = "org";
    /**
     * 可以动态构建出来的字段
     */
    private Field[] fileds = null;
    /**
     * 是否已经构建了字段
     */
    private boolean hasBuildField = false;

    /**
     * The result has a text report-item column followed by one decimal column per distinct column
     * combination, or a single null-typed "nothing" column when no fact row survives the filters
     * and joins.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // 获取过滤条件
        FilterInfo filter = reportQueryParam.getFilter();
        // 获取报表定义

        DynamicObject dynamicObjectFilter = (DynamicObject) filter.getFilterItem("income").getValue();
        // Only the ID is taken from the filter value; the full definition is reloaded so its
        // dimension, model, measure and both entries are available.
        long incomeDefine = dynamicObjectFilter.getLong(ID);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(incomeDefine, "pa_income_define");


        // This is the row dimension: its number names both the fact field holding member IDs and
        // the operands that the row formulas refer to.
        DynamicObject dimension = dynamicObject.getDynamicObject(DIMENSION);
        String number = dimension.getString(NUMBER);

        long modelId = dynamicObject.getLong("analysismodel_id");
        DynamicObject analysismodel = PAAnalysisModelHelper.loadAnalysisModel(modelId);

        // 获取度量
        DynamicObject measure = dynamicObject.getDynamicObject("measure");
        String measureNumber = measure.getString("number");
        // 行定义
        DynamicObjectCollection row_entry = dynamicObject.getDynamicObjectCollection("row_entry");
        // 列定义
        DynamicObjectCollection col_entry = dynamicObject.getDynamicObjectCollection("col_entry");
        // A definition without column dimensions is rejected before any data is queried.
        if (CollectionUtils.isEmpty(col_entry)) {
            throw new KDBizException(ResManager.loadKDString("请为该报表定义添加列维。", "PaIncomeReportListPlugin_0", FI_PA_FORMPLUGIN));
        }
        // 记录算式
        Map<String, String> itemCalculationMap = new LinkedHashMap<>(12);
        row_entry.forEach(p -> {
            // Whitespace is removed, so "A + B" becomes "A+B" before resolveRule runs; a row whose
            // rule is empty produces no report row.
            String calculationrule = p.getString("calculationrule_tag").replaceAll("\\s+", "");
            if (StringUtils.isNotEmpty(calculationrule)) {
                String reportitem = p.getString("reportitem");
                itemCalculationMap.put(reportitem, calculationrule);
            }
        });

        // Maps the fact field of each base-data (type 1) or assistant-data (type 2) column
        // dimension to its source entity and filter, so its IDs can later be replaced by names;
        // type 3 values stay as stored, and other types are not selected.
        LinkedHashMap<String, Tuple2<String, QFilter[]>> numberEntityFilter = new LinkedHashMap<>(16);
        // 记录维度类型为 3 的维度
        Set<String> otherDim = new HashSet<>(16);
        col_entry.forEach(p -> {
            DynamicObject coldimension = p.getDynamicObject("coldimension");
            String dimensiontype = coldimension.getString(DIMENSIONTYPE);
            String dimnumber = p.getString("dimnumber");
            if ("1".equals(dimensiontype) || "2".equals(dimensiontype)) {
                Tuple2<String, QFilter[]> dimensionSourceNumberFromDimension = DimensionDyUtil.getDimensionSourceNumberFromDimension(coldimension);
                numberEntityFilter.put(dimnumber, dimensionSourceNumberFromDimension);
            } else if ("3".equals(dimensiontype)) {
                // 不关联数据源，直接记录下来
                otherDim.add(dimnumber);
            }
        });

        // 构建需要执行的select字段
        Set<String> dimnumberList = new LinkedHashSet<>(numberEntityFilter.keySet());
        // The select order is sourced column dimensions, then type-3 ones, then the row dimension,
        // then the measure; being a set, a field listed twice is selected once.
        dimnumberList.addAll(otherDim);
        dimnumberList.add(number);
        dimnumberList.add(measureNumber);

        // 取出所有的数据
        String selectField = StringUtils.join(dimnumberList, ",");

        // resolveRule also rewrites every formula in itemCalculationMap in place, wrapping
        // operands in brackets, and dataSet2List later evaluates those rewritten forms.
        List<String> numbers = resolveRule(itemCalculationMap);

        // 把 number 转成id
        String dimensionsourceEntity = getDimensionSourceEntity(dimension);
        // One number may resolve to several IDs, and every one of them is used to restrict the
        // fact query.
        Map<String, List<Long>> numberIdsMap = changeNumber2Id(dimensionsourceEntity, numbers);

        Set<Long> ids = numberIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        String tablenumberEntity = "pa_" + analysismodel.getString("tablenumber");
        // The final array is period filter, org filter, then member IDs and collectstatus = 0.
        QFilter[] qFilters = buildQFilter(filter, analysismodel, new QFilter[]{new QFilter(number, "in", ids), new QFilter("collectstatus", "=", 0)});
        DataSet dataSet = QueryServiceHelper.queryDataSet(logClassName, tablenumberEntity, selectField, qFilters, null);

        logger.debug("QFilter:" + Arrays.asList(qFilters).stream().map(p -> p.getProperty() + p.getCP() + p.getValue()).collect(Collectors.joining(",")));

        // The source number is projected under the row dimension's field name, so the join below
        // puts the member number into that column in place of the ID.
        DataSet dimensionSourceDataSet = QueryServiceHelper.queryDataSet(logClassName, dimensionsourceEntity, "id," + "number" + " as " + number, new QFilter[]{new QFilter(ID, "in", ids)}, null);

        // 需要处理分录和辅助资料的映射字段
        DataSet join = null;

        // 存放 最终结果集
        List<List<Object>> buildDataSetList = new ArrayList<>();
        try {
            // join closes both inputs and moves the join field to the end of dimnumberList, so
            // after this the row-dimension column holds numbers and sits last in the set.
            join = join(dataSet, dimensionSourceDataSet, number, dimnumberList);

            // Each join swaps that column's IDs for source names; datasetMap is a HashMap, so the
            // join order, and therefore the later field order, follows hash order rather than
            // entry order.
            Map<String, DataSet> datasetMap = getDataSet(numberEntityFilter);
            for (Map.Entry<String, DataSet> stringDataSetEntry : datasetMap.entrySet()) {
                join = join(join, stringDataSetEntry.getValue(), stringDataSetEntry.getKey(), dimnumberList);
            }

            // number is already in the set, so this adds nothing; removing the measure leaves only
            // dimension fields as group keys while the measure is summed.
            dimnumberList.add(number);
            dimnumberList.remove(measureNumber);

            DataSet finish = join.groupBy(dimnumberList.toArray(new String[dimnumberList.size()])).sum(measureNumber).finish();

            try {
                RowMeta rowMeta = finish.getRowMeta();
                Field[] fields = rowMeta.getFields();
                while (finish.hasNext()) {

                    Row next = finish.next();
                    // 取出所有的值 组装成 报表数据
                    List<Object> objects = new ArrayList<>(rowMeta.getFieldCount());
                    // 先把第一列的值放进去
                    objects.add(next.getString(number));

                    // The remaining fields, in RowMeta order, are the column-dimension values; a
                    // row becomes e.g. ["1001", "East", "Q1", 140] as [member, col values...,
                    // summed measure].
                    for (int i = 0; i < fields.length; i++) {
                        String fieldName = fields[i].getName();
                        if (!fieldName.equals(number) && !fieldName.equals(measureNumber)) {
                            String colNmae = next.getString(fieldName);
                            objects.add(colNmae);
                        }
                    }
                    objects.add(next.getBigDecimal(measureNumber));
                    buildDataSetList.add(objects);
                }
            } finally {
                // finish is closed after its rows are copied into buildDataSetList, and join is
                // closed by the outer finally.
                if (finish != null) {
                    finish.close();
                }
            }

        } finally {
            if (join != null) {
                join.close();
            }
        }

        logger.debug("buildDataSetList:" + JSONObject.toJSONString(buildDataSetList));

        // With no rows, fileds is never built, and getColumns then adds no columns.
        if (CollectionUtils.isEmpty(buildDataSetList)) {
            Algo algo = Algo.create(logClassName);
            return algo.createDataSet(Collections.emptyIterator(), new RowMeta(new Field[]{new Field("nothing", DataType.NullType)}));
        }
        // 数据转换
        List<Object[]> list = dataSet2List(buildDataSetList, col_entry.size(), itemCalculationMap, numberIdsMap.keySet());
        // 创建dataset
        Algo algo = Algo.create(logClassName);
        // fileds was filled by buildField inside dataSet2List, so its names match the order of
        // values in each row array.
        return algo.createDataSet(list.iterator(), new RowMeta(fileds));
    }

    /**
     * Rows whose column values match are collected into one map from row member to summed measure,
     * and each item formula is evaluated against that map. For example, ["1001","East","Q1",100]
     * and ["1002","East","Q1",40] both end up under "East!,!Q1" as {1001=100, 1002=40}.
     */
    private List<Object[]> dataSet2List(List<List<Object>> buildDataSetList, int colEntrySize, Map<String, String> itemCalculationMap, Set<String> members) {
        // 确定key值
        Map<String, Map<String, BigDecimal>> groupByCol = new HashMap<>(1 << colEntrySize);
        buildDataSetList.forEach(p -> {
            // Joins everything between the first and last element, so "East" and "Q1" form the key
            // "East!,!Q1", which also becomes the output column name.
            String colCombile = StringUtils.join(p.subList(1, p.size() - 1), "!,!");
            // The first row of a combination creates the map and later rows add to it; a repeated
            // member number overwrites the earlier value.
            groupByCol.merge(colCombile, new HashMap<>(Collections.singletonMap((String) p.get(0), (BigDecimal) p.get(p.size() - 1))), (oldValue, value) -> {
                oldValue.put((String) p.get(0), (BigDecimal) p.get(p.size() - 1));
                return oldValue;
            });
        });

        logger.debug("groupByCol:" + JSONObject.toJSONString(groupByCol));

        List<Report> reports = new ArrayList<>(16);

        groupByCol.forEach((col, value) -> {
            // members are the numbers that changeNumber2Id found, passed along with the values for
            // this one column combination.
            CalculateUtils<BigDecimal> bigDecimalCalculateUtils = new CalculateUtils<>(value, members);
            itemCalculationMap.forEach((item, cacular) -> {
                // Only the first element of the calculation result is kept as the cell value.
                BigDecimal bigDecimal = bigDecimalCalculateUtils.calculate(cacular).get(0);
                reports.add(new Report(item, col, bigDecimal));
            });
        });

        // Groups reports by item in first-seen order, which is the itemCalculationMap order,
        // because each column combination adds the items in that order.
        LinkedHashMap<String, List<Report>> excMap = new LinkedHashMap<String, List<Report>>(16);
        for (Report report : reports) {
            String itemName = report.getItemName();

            excMap.merge(itemName, new ArrayList<>(Collections.singletonList(report)), (oldv, n) -> {
                oldv.add(report);
                return oldv;
            });
        }

        Iterator<Map.Entry<String, List<Report>>> iterator = excMap.entrySet().iterator();
        List<Object[]> list = new ArrayList<>(16);
        while (iterator.hasNext()) {
            Map.Entry<String, List<Report>> next = iterator.next();

            String key = next.getKey();
            List<Report> value = next.getValue();
            // Slot 0 holds the item name and the remaining slots hold one value per column
            // combination.
            Object[] objects = new Object[value.size() + 1];
            objects[0] = key;
            // 构建 field
            buildField(value);

            for (int i = 0; i < value.size(); i++) {
                Report report = value.get(i);
                objects[i + 1] = report.getValue();
            }
            list.add(objects);
        }

        return list;
    }

    /**
     * 构建全局变量的过滤字段
     *
     * @param filter               过滤信息
     * @param dynamicObjectModelFilter 分析模型信息
     * @param qFilters             指定的过滤条件
     */
    private QFilter[] buildQFilter(FilterInfo filter, DynamicObject dynamicObjectModelFilter, QFilter[] qFilters) {
        // Period and org filters are added only when the model has such a dimension and the user
        // filled in the matching filter item.
        List<QFilter> listQfilter = new ArrayList<>(4);
        // 期间必录维度的 number
        String periodNumber = dynamicObjectModelFilter.getDynamicObjectCollection("dimension_entry").stream().filter(p -> "1".equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject(DIMENSION).getString(NUMBER)).findFirst().orElse(null);
        DynamicObject dynamicObjectPeriodFilter = (DynamicObject) filter.getFilterItem("period").getValue();
        if (periodNumber != null && dynamicObjectPeriodFilter != null) {
            Object periodId = dynamicObjectPeriodFilter.getPkValue();
            listQfilter.add(new QFilter(periodNumber, "=", periodId));
        }

        // 组织必录维度 number
        String orgNumber = dynamicObjectModelFilter.getDynamicObjectCollection("dimension_entry").stream().filter(p -> "0".equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject(DIMENSION).getString(NUMBER)).findFirst().orElse(null);
        DynamicObject dynamicObjectOrgFilter = (DynamicObject) filter.getFilterItem(ORG).getValue();
        if (orgNumber != null && dynamicObjectOrgFilter != null) {
            Object orgId = dynamicObjectOrgFilter.getPkValue();
            listQfilter.add(new QFilter(orgNumber, "=", orgId));
        }

        // Caller filters are appended after the period and org filters.
        if (qFilters != null && qFilters.length > 0) {
            listQfilter.addAll(Arrays.asList(qFilters));
        }

        return listQfilter.toArray(new QFilter[listQfilter.size()]);
    }

    /**
     * 构建对应的field,因为每一次可能不一样，所以通过前面的值构建field
     *
     * @param value 来自模板里面的值
     */
    private Field[] buildField(List<Report> value) {

        // 只需要执行一次就可以
        if (!hasBuildField) {
            // Slot 0 is the report-item text field; each later slot is a decimal field named by a
            // column combination such as "East!,!Q1".
            fileds = new Field[value.size() + 1];
            fileds[0] = new Field(ResManager.loadKDString("报表项", "PaIncomeReportListPlugin_1", FI_PA_FORMPLUGIN), new StringType());
            for (int i = 0; i < value.size(); i++) {
                fileds[i + 1] = new Field(value.get(i).getColName(), new BigDecimalType());
            }
        }
        return fileds;
    }


    /**
     * Resolves the entity that holds the members of the row dimension: base data uses its own
     * source entity, assistant data uses the shared detail entity, and any other type stops the
     * report.
     */
    private String getDimensionSourceEntity(@NotNull DynamicObject dynamicObject) {

        DynamicObject dimensionsource = null;
        // 获取维度类型
        String dimensiontype = dynamicObject.getString(DIMENSIONTYPE);
        String entity = null;
        // 基础资料
        if ("1".equals(dimensiontype)) {
            dimensionsource = dynamicObject.getDynamicObject("dimensionsource");
            entity = dimensionsource.getString(NUMBER);
        }
        // 辅助资料
        else if ("2".equals(dimensiontype)) {
            entity = "bos_assistantdata_detail";
        } else {
            // Thrown when the row dimension is neither base data nor assistant data, since its
            // members then could not be mapped by number.
            throw new KDBizException(ResManager.loadKDString("报表定义中维度应该选择维度类型为基础资料类型或辅助资料类型的维度。", "PaIncomeReportListPlugin_2", FI_PA_FORMPLUGIN));
        }
        return entity;
    }

    /**
     * @param dataSet         来自事实
     * @param right           数据源
     * @param onLeftField     on 的字段
     * @param dimnumberList 获取其他字段
     */
    private DataSet join(DataSet dataSet, DataSet right, String onLeftField, Set<String> dimnumberList) {
        // Joins left.onLeftField = right.id and takes every other selected field from the left,
        // plus right's field named onLeftField, so that column's value is replaced by the
        // right-side value.
        try {
            JoinDataSetBuilder joinDataSet = (JoinDataSetBuilder) dataSet.join(right);
            joinDataSet.on(onLeftField, ID);
            // Removing and re-adding the key keeps it out of the left projection, but the re-add
            // moves it to the end of the LinkedHashSet, which changes the order of later select
            // and group-by fields.
            dimnumberList.remove(onLeftField);
            joinDataSet.select(dimnumberList.toArray(new String[dimnumberList.size()]), new String[]{onLeftField});
            dimnumberList.add(onLeftField);
            return joinDataSet.finish();
        } finally {
            // Both inputs are closed here, so callers must use only the returned DataSet
            // afterwards.
            if (dataSet != null) {
                dataSet.close();
            }
            if (right != null) {
                right.close();
            }
        }
    }

    /**
     * 获取基础资料，辅助资料 用于关联的数据
     *
     * @param numberEntityFilter number - > 表名 -- 过滤条件的映射
     */
    private Map<String, DataSet> getDataSet(Map<String, Tuple2<String, QFilter[]>> numberEntityFilter) {

        Collection<Tuple2<String, QFilter[]>> values = numberEntityFilter.values();
        Map<String, DataSet> map = new HashMap<>(values.size());
        Iterator<Map.Entry<String, Tuple2<String, QFilter[]>>> iterator = numberEntityFilter.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Tuple2<String, QFilter[]>> next = iterator.next();
            String key = next.getKey();
            Tuple2<String, QFilter[]> value = next.getValue();
            // Each query returns id plus name aliased to the fact field, which is the shape join
            // needs to put names into that column.
            DataSet rows = QueryServiceHelper.queryDataSet(logClassName, value.t1, "id," + "name" + " as " + key, value.t2, null);
            map.put(key, rows);
        }

        return map;
    }

    /**
     * 解析表达式 转换字段
     *
     */
    private List<String> resolveRule(Map<String, String> itemCalculationMap) {
        // Brackets each operand of every formula and collects the operands in order, repeats
        // included. For "A+B*2" it yields "[A]+[B]*[2]" and [A, B, 2]; numeric constants are
        // bracketed and collected too.
        List<String> numbers = new ArrayList<>(16);
        itemCalculationMap.forEach((k, v) -> {
            StringBuilder newCaculation = new StringBuilder();

            // Splits on + - * / parentheses and whitespace, so the pieces are the operands; a
            // leading empty piece, as in "(A+B)", is skipped below.
            String[] split = v.trim().split("[+\\-\\*/\\(\\)\\s]+");
            for (int i = 0; i < split.length; i++) {
                String number = split[i];
                if (!"".equals(number)) {
                    // 用[]包住number,便于解释表达式
                    String newNumber = "[" + number + "]";
                    // The operand is used as a regular expression and only the first match in the
                    // remaining text is bracketed, so operands are consumed strictly left to
                    // right.
                    String afterReplace = v.replaceFirst(number, newNumber);
                    // Text up to the end of the bracketed operand is committed, and the rest
                    // becomes the new search text; with "A+B*2", "[A]" is committed and "+B*2"
                    // remains.
                    int index = afterReplace.indexOf(newNumber) + newNumber.length();
                    newCaculation.append(afterReplace.substring(0, index));
                    v = afterReplace.substring(index);
                    numbers.add(number);
                }
            }
            // 如果有剩余，直接拼接
            if (v.length() > 0) {
                newCaculation.append(v);
            }
            // Only the value of an existing key is replaced, so the forEach sees no structural
            // change.
            itemCalculationMap.put(k, newCaculation.toString());
        });
        return numbers;
    }

    /**
     * 把 number 转成id
     *
     * @param entity 维度的映射表
     * @param number 维度的number集合
     * @return number - > ids
     */
    private Map<String, List<Long>> changeNumber2Id(String entity, List<String> number) {

        // Numbers that match no row are simply absent from the map; a number shared by several
        // rows collects all their IDs.
        Map<String, List<Long>> map = new HashMap<>(16);
        QFilter[] qFilters = new QFilter[]{new QFilter(NUMBER, "in", number)};
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(logClassName, entity, "id,number", qFilters, null);

        try {
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                String numberKey = next.getString("number");
                Long idsValue = next.getLong("id");

                // The first ID creates the list and later IDs for the same number are appended to
                // it.
                map.merge(numberKey, new ArrayList<>(Collections.singletonList(idsValue)), (oldValue, n) -> {
                    oldValue.addAll(n);
                    return oldValue;
                });
            }
        } finally {
            queryDataSet.close();
        }
        return map;
    }


    /**
     * Reads fileds from the last query on this instance; if it is null, or holds only the
     * report-item field, the incoming columns come back unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        // 为了保证 fileds 先计算
        if (fileds != null && fileds.length != 1) {
            //1创建固定列
            ReportColumn column = new ReportColumn();
            //列标识
            column.setFieldKey(ResManager.loadKDString("报表项", "PaIncomeReportListPlugin_1", FI_PA_FORMPLUGIN));
            //字段类型
            column.setFieldType("text");
            //列映射
            column.setCurrencyField("reportItem");
            //是否显示0
            column.setZeroShow(true);
            //是否冻结
            column.setFreeze(true);
            //多语言key值
            column.setCaption(new LocaleString(ResManager.loadKDString("报表项", "PaIncomeReportListPlugin_1", FI_PA_FORMPLUGIN)));
            // The frozen text column uses the same key as fields[0], so it binds to the
            // report-item value in each row.
            columns.add(column);

            //2按列维设定构建多级列
            List<Field> fields = Arrays.asList(fileds);
            // Every field after the first is a "!,!"-joined column combination, passed on for
            // splitting into header levels.
            List<String> fieldName = new ArrayList<>(fields.size() - 1);
            for (int i = 1; i < fields.size(); i++) {
                fieldName.add(fields.get(i).getName());
            }
            // The root has an empty name, and only its children become top-level columns.
            ColLevel colLevel = ColLevel.buildLevel(fieldName);
            List<ColLevel> children = colLevel.getChildren();

            for (ColLevel child : children) {
                AbstractReportColumn build = build(child);
                columns.add(build);
            }
            return columns;
        }
        //返回构建的列数据columns
        return columns;
    }

    /**
     * Leaves become decimal columns, and inner nodes become groups whose children are built
     * recursively, so the header depth equals the number of column dimensions.
     */
    private AbstractReportColumn build(ColLevel colLevel) {

        if (CollectionUtils.isEmpty(colLevel.getChildren())) {
            return addReportColumn(colLevel.getLongName(), colLevel.getName());
        }

        ReportColumnGroup reportColumnGroup1 = addReportColumnGroup(colLevel.getLongName(), colLevel.getName());
        for (ColLevel child : colLevel.getChildren()) {
            AbstractReportColumn build = build(child);
            reportColumnGroup1.getChildren().add(build);
        }

        return reportColumnGroup1;

    }

    /**
     * For a leaf, the key is the full joined name, which matches a dataset field name; the caption
     * shows only the last segment.
     */
    private ReportColumn addReportColumn(String columnKey, String columnCaption) {
        DecimalReportColumn col = new DecimalReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        col.setHideSingleColumnRow(false);
        col.setFieldType("decimal");
        return col;
    }

    /**
     * Group keys are partial prefixes like "East", used only to nest headers; this class passes no
     * columns through the varargs.
     */
    private ReportColumnGroup addReportColumnGroup(String groupKey, String groupCaption, AbstractReportColumn... column) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(groupKey);
        group.setCaption(new LocaleString(groupCaption));
        group.setHideSingleColumnRow(false);
        for (int i = 0; i < column.length; i++) {
            group.getChildren().add(column[i]);
        }
        return group;
    }

    /**
     * One evaluated cell, combining an item's formula result with a single column combination.
     */
    private static class Report {
        /**
         * 表格的行名
         */
        String itemName;
        /**
         * 列维的值以 !,! 拼接 作为列名
         */
        String colName;
        /**
         * 对应的值
         */
        BigDecimal value;

        public Report(String itemName, String colName, BigDecimal value) {
            this.itemName = itemName;
            this.colName = colName;
            this.value = value;
        }

        public String getItemName() {
            return itemName;
        }

        public String getColName() {
            return colName;
        }

        public BigDecimal getValue() {
            return value;
        }
    }

    /**
     * A header tree node: name is one segment, longName is the joined path up to and including it,
     * and parentName is the path without it.
     */
    public static class ColLevel {
        private String name;


        private String longName;
        private String parentName;
        private List<ColLevel> children = new ArrayList<>(16);

        public ColLevel(String name, String parentName, String longName) {
            this.name = name;
            this.parentName = parentName;
            this.longName = longName;
        }

        public ColLevel() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ColLevel colLevel = (ColLevel) o;
            // parentName is left out because it follows from longName, so nodes with the same
            // segment and path are treated as duplicates.
            return name.equals(colLevel.name) && longName.equals(colLevel.longName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, longName);
        }

        /**
         * Attaches each level under the node whose longName equals its parentName, and descends
         * into children whose path is a prefix; a level is placed only if its parent is already in
         * the tree.
         */
        private void buildChildren(List<ColLevel> colLevels) {
            // 构建子孙节点
            for (ColLevel colLevel : colLevels) {
                // 如果是本身的直接下级
                if (colLevel.parentName.equals(this.longName)) {
                    children.add(colLevel);
                } else {
                    for (ColLevel child : children) {
                        // startsWith can match several children; only the one whose longName
                        // equals the level's parentName attaches it at the next step.
                        if (colLevel.longName.startsWith(child.longName)) {
                            child.buildChildren(Collections.singletonList(colLevel));
                        }
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getLongName() {
            return longName;
        }

        public List<ColLevel> getChildren() {
            return children;
        }

        /**
         * Turns each joined name into one node per prefix level. "East!,!Q1" gives ("Q1", parent
         * "East", long "East!,!Q1") and ("East", parent "", long "East"), and a later "East!,!Q2"
         * reuses the "East" node.
         */
        public static ColLevel buildLevel(List<String> longNames) {

            // 构建列维的树形结构
            List<ColLevel> list = new ArrayList<>(16);
            // 先把名称切割，并把所有的上级算进去
            // 过滤掉重复
            int index = 0;
            String name;
            for (String longName : longNames) {
                // Splits off one segment from the right on each pass, shortening longName until no
                // separator remains.
                while ((index = longName.lastIndexOf("!,!")) > -1) {
                    name = longName.substring(index + 3);
                    String levelLongName = longName;
                    longName = longName.substring(0, index);
                    ColLevel colLevel = new ColLevel(name, longName, levelLongName);

                    if (!list.contains(colLevel)) {
                        list.add(colLevel);
                    }
                }
                // The segment left over is the top level, with an empty parent, so it hangs under
                // the root.
                if (!"".equals(longName)) {
                    ColLevel colLevel = new ColLevel(longName, "", longName);
                    if (!list.contains(colLevel)) {
                        list.add(colLevel);
                    }
                }
            }

            // A prefix sorts before its extensions, so every parent is attached before its
            // children when buildChildren runs.
            list.sort((a, b) -> a.longName.compareTo(b.longName));

            // 先构建根节点
            ColLevel colLevel = new ColLevel("", "", "");
            // The empty root matches top-level nodes through their empty parentName.
            colLevel.buildChildren(list);

            return colLevel;
        }

    }
}
