/*
 * Builds the allocation summary report. query loads the allocation run log for the chosen batch
 * and rule step. It reads the stopped-allocation detail rows and the allocated detail rows of that
 * sub-batch, merges them, keeps one result per sub-batch and parent bill, and applies send rates.
 * It then adds the selected account's values, groups by the display dimension fields, sums four
 * measure columns and sorts. getColumns builds one column per display dimension plus the four
 * measure columns. getColumns reads sumQueryDataModel, which only query assigns, so query must run
 * first on the same instance.
 */
package kd.fi.pa.formplugin.dataquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.formplugin.util.ReportColumnHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.DimensionField;
import kd.fi.pa.mservice.system.AnalysisModel;

/**
 * 分摊汇总查询报表
 */
public class SumQueryReportListDataPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(SumQueryReportListDataPlugin.class);
    /**
     * Keys under which query writes results of the current run into the report parameter's custom
     * params: the grouping fields, the account ids used as a filter, and the selected account
     * node.
     */
    public static final String PARAM_SELECT_DIM_FIELDS = "selectDimFields";
    public static final String PARAM_FILTER_ACCOUNT_IDS = "filterAccountIds";
    public static final String PARAM_SELECTED_ACCOUNT_ID = "selectedAccountId";
    /**
     * Rebuilt on every query call. Nearly every helper and getColumns read it.
     */
    private SumQueryDataModel sumQueryDataModel;

    private void init(ReportQueryParam queryParam) {
        sumQueryDataModel = new SumQueryDataModel(queryParam);
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedAccountNode) throws Throwable {
        try {
            // Must come first, because the helpers below all read sumQueryDataModel.
            init(reportQueryParam);
            // Resets the three published keys so values from an earlier query do not survive.
            // filterAccountIds, for example, is written again only when the account id set is
            // non-empty.
            clearQueryCustomParams(reportQueryParam);
            RuleExecutionLogDTO logDTO = PALogHelper.queryRuleExecLog(sumQueryDataModel.getExecLogId(), sumQueryDataModel.getRuleStepId(), BusinessRuleStepTypeEnum.ALLOCATE);
            // A missing run log for the batch and step stops the query. The catch below rewraps
            // this exception like any other.
            if (logDTO == null) {
                throw new KDBizException(ResManager.loadKDString("执行批次不存在。", "SumQueryReportListDataPlugin_6", "fi-pa-formplugin", new Object[0]));
            }
            // The run log's own id is used as the subexeclogid filter in both detail queries.
            Long subExecLogId = logDTO.getId();
            AnalysisModelTable analysisModelTable = new AnalysisModelTable(sumQueryDataModel.getAnalysisModelDy());
            // 编码
            String detailEntityNum = analysisModelTable.buildDetailEntityNum();
            // 查询字段
            String selectFields = buildDetailSelectFields();
            // 选中科目id
            Long selectedAccountId = parseSelectedAccountId(selectedAccountNode);
            // 查询停止分摊数据
            DataSet offDetailDS = queryOffDetails(detailEntityNum, selectFields, selectedAccountId, subExecLogId);
            // 查询分摊数据
            DataSet allocateDetailDS = queryAllocateDetails(detailEntityNum, selectFields, subExecLogId);
            // 过滤重复数据
            DataSet filteredDetailDS = offDetailDS.union(allocateDetailDS)
                    .groupBy(new String[]{"subexeclogid", "execparentbillid"}).reduceGroup(new SumQueryDetailFilterGroupFunction(offDetailDS.getRowMeta()));
            // 组织和发送分摊比例映射
            Map<Long, BigDecimal> orgSendRateMap = buildOrgSendRateMap(logDTO);
            // 分摊比例处理
            filteredDetailDS = filteredDetailDS.map(new SumQueryRateMapFunction(filteredDetailDS.getRowMeta(), sumQueryDataModel.getMeasure().getNumber(), orgSendRateMap, sumQueryDataModel.getAnalysisModelDimension()));
            // 构建选中科目保存的维度和值
            Map<String, Object> accountDataMap = buildSelectedAccountValues(selectedAccountId);
            // 添加科目列
            if (!accountDataMap.isEmpty()) {
                // Account values are added only when a specific account node was selected and some
                // display fields belong to the account dimension.
                filteredDetailDS = filteredDetailDS.map(new SumQueryAccountMapFunction(filteredDetailDS.getRowMeta(), accountDataMap));
            }
            // 构建分组字段
            Set<String> selectDimFields = buildSelectDimFields();
            // Publishes the grouping fields, including the generated ".id" fields, as a list for
            // readers of the custom params.
            sumQueryDataModel.getReportQueryParam().getCustomParam().put(PARAM_SELECT_DIM_FIELDS, new ArrayList<>(selectDimFields));
            // The order follows insertion into the LinkedHashSet: for each display field, its
            // dimension's ".id" field comes first when the dimension is database-backed, then the
            // field itself.
            String[] groupField = selectDimFields.toArray(new String[0]);
            // 汇总
            DataSet groupDataSet = filteredDetailDS.groupBy(groupField)
                    .sum("report_beforeallocation")
                    .sum("report_send")
                    .sum("report_receive")
                    .sum("report_afterallocation")
                    .finish();
            // 计算和排序
            return groupDataSet.map(new SumQueryCalMapFunction(groupDataSet.getRowMeta()))
                    .orderBy(new String[]{"report_beforeallocation_sort desc", "report_send_sort desc", "report_receive_sort desc"});
        } catch (Exception ex) {
            // Every failure, including the missing-batch KDBizException and parse errors of the
            // account node, is reported as a query error with the cause's message appended.
            throw new KDBizException(ex, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s", "SumQueryReportListDataPlugin_0", "fi-pa-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * Produces the dimension columns in display-field order, followed by the four decimal measure
     * columns.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> fixedColumnList) throws Throwable {
        try {
            AnalysisModelDimension analysisModelDimension = sumQueryDataModel.getAnalysisModelDimension();
            // Maps each display field key to its dimension field. An unknown key is rejected
            // below.
            Map<String, DimensionField> dimFieldMap = analysisModelDimension.parseDimensionDisplayFields(true);
            // 构建固定列名
            int measurePrecision = sumQueryDataModel.getMeasure().getPrecision();
            // The incoming fixed list is replaced by the four measure columns built with the
            // measure's precision.
            fixedColumnList = buildFixedColumns(measurePrecision);
            List<AbstractReportColumn> columnList = new ArrayList<>();
            // 构建维度列
            Set<String> groupFieldSet = sumQueryDataModel.getDisplayGroupDimFields();
            // Tracks the id columns already added, so several display fields of one database
            // dimension yield one id column. For example, account.number and account.name both
            // lead to a single account.id column.
            Set<String> databaseIdFields = new HashSet<>();
            for (String groupField : groupFieldSet) {
                DimensionField dimensionField = dimFieldMap.get(groupField);
                if (dimensionField == null) {
                    throw new KDBizException("dimension field " + groupField + " not exist");
                }
                Dimension dimension = dimensionField.getDimension();
                String dimName = dimensionField.getFieldName();
                // Enum dimensions become combo columns whose items are the value/title pairs of
                // the dimension's entryentityenums entries.
                if (PADimensionTypeEnum.DENUMS == dimension.getDimensionType()) {
                    List<ValueMapItem> comboItems = dimension.getDimensionDy().getDynamicObjectCollection("entryentityenums").stream()
                            .map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title"))))
                            .collect(Collectors.toList());
                    columnList.add(ReportColumnHelper.createComboColumn(groupField, dimName, comboItems));
                } else if (PADimensionTypeEnum.DATE == dimension.getDimensionType()) {
                    columnList.add(ReportColumnHelper.createDateTimeReportColumn(groupField, dimName));
                } else {
                    columnList.add(ReportColumnHelper.createTextColumn(groupField, dimName, false, false));
                }
                // The id column is added only when the id field is not itself a display field;
                // otherwise the loop already created its column.
                if (dimension.getDimensionType().isDataBaseType()) {
                    String dimIdField = dimension.getNumber() + ".id";
                    if (!groupFieldSet.contains(dimIdField)) {
                        if (!databaseIdFields.contains(dimIdField)) {
                            columnList.add(ReportColumnHelper.createTextColumn(dimIdField, dimIdField, false, true));
                        }
                        databaseIdFields.add(dimIdField);
                    }
                }
            }
            columnList.addAll(fixedColumnList);
            return columnList;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("分摊汇总查询列构建失败：%s。", "SumQueryReportListDataPlugin_1", "fi-pa-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Reads the stopped-allocation rows, restricted by org, period, sub-batch, account subtree and
     * the model's common filters.
     */
    private DataSet queryOffDetails(String detailEntityNum, String selectFields, Long selectedAccountId, Long subExecLogId) {
        // 构建过滤条件
        QFilter[] qFilters = buildOffDetailFilters(selectedAccountId, subExecLogId);
        return QueryServiceHelper.queryDataSet("queryOffDetails", detailEntityNum, selectFields, qFilters, null);
    }

    /**
     * The allocated rows are filtered only by period, sub-batch and allocate status. No org,
     * account or common filters apply here, unlike the stopped-allocation query.
     */
    private DataSet queryAllocateDetails(String detailEntityNum, String selectFields, Long subExecLogId) {
        // 构建过滤条件
        String periodDimNum = sumQueryDataModel.getAnalysisModelDimension().getPeriodDim().getNumber();
        QFilter qFilter = new QFilter(periodDimNum, "=", sumQueryDataModel.getPeriodId())
                .and("subexeclogid", "=", subExecLogId)
                .and("datastatus", "=", DataStatusEnum.ALLOCATE.getLongCode());
        return QueryServiceHelper.queryDataSet("queryAllocateDetails", detailEntityNum, selectFields, qFilter.toArray(), null);
    }

    /**
     * Besides building the filters, this writes filterAccountIds (only when non-empty) and
     * selectedAccountId into the custom params.
     */
    private QFilter[] buildOffDetailFilters(Long selectedAccountId, Long subExecLogId) {
        List<QFilter> qFilterList = new ArrayList<>();
        // 添加组织过滤条件
        List<Long> orgIdList = sumQueryDataModel.getOrgIdList();
        Long periodId = sumQueryDataModel.getPeriodId();
        AnalysisModelDimension analysisModelDimension = sumQueryDataModel.getAnalysisModelDimension();
        String orgDimNum = analysisModelDimension.getOrgDim().getNumber();
        qFilterList.add(new QFilter(orgDimNum, "in", orgIdList));
        // 添加期间过滤条件
        String periodDimNum = analysisModelDimension.getPeriodDim().getNumber();
        qFilterList.add(new QFilter(periodDimNum, "=", periodId));
        // 子执行批次id
        qFilterList.add(new QFilter("subexeclogid", "=", subExecLogId));
        // 添加停止分摊数据状态条件
        qFilterList.add(new QFilter("datastatus", "=", DataStatusEnum.OFF_ALLOCATE.getLongCode()));
        // 选中科目的id（含子科目）
        Dimension accountDim = analysisModelDimension.getAccountDim();
        String accountDimNum = accountDim.getNumber();
        Set<Long> accountIds = buildSelectedAccountIds(selectedAccountId);
        // An empty set means no account restriction at all, which happens when no node is selected
        // or when "all" is chosen with an empty tab list.
        if (!CollectionUtils.isEmpty(accountIds)) {
            qFilterList.add(new QFilter(accountDimNum, "in", accountIds));
            sumQueryDataModel.getReportQueryParam().getCustomParam().put(PARAM_FILTER_ACCOUNT_IDS, new ArrayList<>(accountIds));
        }
        sumQueryDataModel.getReportQueryParam().getCustomParam().put(PARAM_SELECTED_ACCOUNT_ID, selectedAccountId);
        // 其他条件
        List<QFilter> commonQFilterList = sumQueryDataModel.getCommonQFilterList();
        if (commonQFilterList != null && !commonQFilterList.isEmpty()) {
            qFilterList.addAll(commonQFilterList);
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * A null node gives an empty set. -1 gives the tab's account list unchanged. Any other id
     * gives the account and its children, intersected with the tab list when that list is
     * non-empty. Example: children {10,11,12} with tab list {11,20} gives {11}. With tab list {20}
     * the set becomes {Long.MIN_VALUE}, which keeps the account filter in place instead of
     * dropping it.
     */
    private Set<Long> buildSelectedAccountIds(Long selectedAccountId) {
        Set<Long> accountIds = new HashSet<>();
        if (selectedAccountId != null) {
            // 选中页签过滤科目
            Set<Long> filterAccountIdSet = new HashSet<>(sumQueryDataModel.getAccountIdList());
            // -1代表全部数据
            if (selectedAccountId == -1) {
                return filterAccountIdSet;
            }
            AnalysisModel analysisModel = sumQueryDataModel.getAnalysisModel();
            Set<Long> accountSetData = analysisModel.getSelfAndChildAccountIds(selectedAccountId);
            accountIds.addAll(accountSetData);
            // 与选中页签过滤科目取交集
            if (!CollectionUtils.isEmpty(filterAccountIdSet)) {
                accountIds.retainAll(filterAccountIdSet);
            }
            if (accountIds.isEmpty()) {
                accountIds.add(Long.MIN_VALUE);
            }
        }
        return accountIds;
    }

    /**
     * Columns for both detail queries are the dimension fields plus the measure, parent bill id,
     * sub-batch id, status and org dimension. The set drops a field that is already present, such
     * as an org field that is also displayed.
     */
    private String buildDetailSelectFields() {
        // 构建 select 字段组
        Set<String> fieldSet = buildSelectDimFields();
        String measureNumber = sumQueryDataModel.getMeasure().getNumber();
        fieldSet.add(measureNumber);
        fieldSet.add("execparentbillid");
        fieldSet.add("subexeclogid");
        fieldSet.add("datastatus");
        // 添加组织维度字段
        String orgDimNum = sumQueryDataModel.getAnalysisModelDimension().getOrgDim().getNumber();
        fieldSet.add(orgDimNum);
        // The two detail queries use the same column list, which the union of their results relies
        // on.
        return String.join(",", fieldSet);
    }

    /**
     * Called separately for the select list, the account values and the grouping, so all three see
     * the same ordered fields. It throws when a display field is not found in the model.
     */
    private Set<String> buildSelectDimFields() {
        Set<String> selectFields = new LinkedHashSet<>();
        Map<String, DimensionField> dimFieldMap = sumQueryDataModel.getAnalysisModelDimension().parseDimensionDisplayFields(true);
        Set<String> groupFieldSet = sumQueryDataModel.getDisplayGroupDimFields();
        for (String groupField : groupFieldSet) {
            DimensionField dimensionField = dimFieldMap.get(groupField);
            if (dimensionField == null) {
                throw new KDBizException("dimension field " + groupField + " not exist");
            }
            Dimension dimension = dimensionField.getDimension();
            // 获取id字段
            if (dimension.getDimensionType().isDataBaseType()) {
                String dimIdField = dimension.getNumber() + ".id";
                selectFields.add(dimIdField);
            }
            selectFields.add(groupField);
        }
        return selectFields;
    }

    /**
     * For display fields under the account dimension, the prefix is stripped to get the
     * source-entity field. For example, "account.name" maps to "name", and "account.id" maps to
     * "id". The selected account is then read, and its values are keyed back by the display field.
     * It returns an empty map for a null node, for -1, or when no account fields are displayed.
     */
    private Map<String, Object> buildSelectedAccountValues(Long selectedAccountId) {
        if (selectedAccountId != null && selectedAccountId != -1L) {
            // 获取科目值
            Dimension accountDim = sumQueryDataModel.getAnalysisModelDimension().getAccountDim();
            String accountDimNum = accountDim.getNumber();
            Map<String, String> selectedAccountFields = buildSelectDimFields().stream()
                    .filter(field -> field.startsWith(accountDimNum + "."))
                    .collect(Collectors.toMap(field -> field, field -> field.substring(field.indexOf(".") + 1)));
            if (selectedAccountFields.isEmpty()) {
                return new HashMap<>(0);
            }
            QFilter accountIdQFilter = new QFilter("id", "=", selectedAccountId);
            DynamicObject accountDy = QueryServiceHelper.queryOne(accountDim.getSrcEntityNum(), String.join(",", selectedAccountFields.values()), accountIdQFilter.toArray());
            if (accountDy == null) {
                // A selected account id missing from the account's source entity aborts the query.
                throw new KDBizException("account id " + selectedAccountId + " not exist");
            }
            Map<String, Object> accountValues = new HashMap<>();
            selectedAccountFields.forEach((field, srcField) -> accountValues.put(field, accountDy.get(srcField)));
            return accountValues;
        }
        return new HashMap<>(0);
    }

    /**
     * Each measure column uses the measure's precision as its scale, has a summary row and shows
     * zeros. Only the send and receive columns are hyperlinks.
     */
    private List<AbstractReportColumn> buildFixedColumns(int precision) {
        return buildFixedColumnName().entrySet()
                .stream().map(entry -> {
                    String fieldKey = entry.getKey();
                    DecimalReportColumn column = new DecimalReportColumn();
                    column.setFieldType("decimal");
                    column.setScale(precision);
                    // 汇总
                    column.setSummary(1);
                    column.setZeroShow(true);
                    // 指标
                    column.setFieldKey(fieldKey);
                    column.setCaption(new LocaleString(entry.getValue()));
                    if ("report_send".equals(fieldKey) || "report_receive".equals(fieldKey)) {
                        // 发送和接收字段设置为超链接
                        column.setHyperlink(true);
                    }
                    return column;
                }).collect(Collectors.toList());
    }

    private Map<String, String> buildFixedColumnName() {
        // The insertion order fixes the column order. The keys must match the four fields summed
        // in query.
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("report_beforeallocation", ResManager.loadKDString("分摊前数据", "SumQueryReportListDataPlugin_2", "fi-pa-formplugin", new Object[0]));
        map.put("report_send", ResManager.loadKDString("发送数据", "SumQueryReportListDataPlugin_3", "fi-pa-formplugin", new Object[0]));
        map.put("report_receive", ResManager.loadKDString("接收数据", "SumQueryReportListDataPlugin_4", "fi-pa-formplugin", new Object[0]));
        map.put("report_afterallocation", ResManager.loadKDString("分摊后数据", "SumQueryReportListDataPlugin_5", "fi-pa-formplugin", new Object[0]));
        return map;
    }

    private Long parseSelectedAccountId(Object selectedAccountNode) {
        // The node must be a String. An empty node means nothing is selected, and a non-numeric
        // value throws NumberFormatException, which query wraps.
        String selectedAccountNodeStr = (String) selectedAccountNode;
        if (StringUtils.isEmpty(selectedAccountNodeStr)) {
            return null;
        }
        return Long.parseLong(selectedAccountNodeStr);
    }

    private void clearQueryCustomParams(ReportQueryParam reportQueryParam) {
        // Setting the keys to null rather than removing them leaves each key present with a null
        // value.
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        customParam.put(PARAM_SELECT_DIM_FIELDS, null);
        customParam.put(PARAM_SELECTED_ACCOUNT_ID, null);
        customParam.put(PARAM_FILTER_ACCOUNT_IDS, null);
    }

    /**
     * A fixed rate is stored under the single key 0L. An index-based rate copies the per-org map.
     * Any other rate type leaves the map empty.
     */
    private Map<Long, BigDecimal> buildOrgSendRateMap(RuleExecutionLogDTO logDTO) {
        Map<Long, BigDecimal> orgSendRateMap = new HashMap<>();
        if (SendRateTypeEnum.FIXED == logDTO.getSendRateType()) {
            orgSendRateMap.put(0L, logDTO.getSendRate());
        } else if (SendRateTypeEnum.FASINDEX == logDTO.getSendRateType()) {
            orgSendRateMap.putAll(logDTO.getOrgToSendRate());
        }
        return orgSendRateMap;
    }
}
