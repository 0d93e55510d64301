/*
 * Serializable holder for the parameters of an account summary report query, built once from the
 * report filter. The constructor reads the ids of the analysis model, business rule, rule step,
 * measure, execution log, orgs, period, accounts and chosen dimensions. It also loads the model,
 * rule and rule step records and the model's account dimension. The account id set and the
 * grouping fields are derived on first request and cached in fields, so later calls return the
 * stored result. The remaining methods are plain getters.
 */
package kd.fi.pa.formplugin.dataquery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.mservice.BusinessDynamicFactory;
import kd.fi.pa.mservice.system.AnalysisModel;
import kd.fi.pa.rule.PAAllocateRuleHelper;

/**
 * @Description 科目汇总数据出来的entity类
 */
public class SumQueryDataModel implements Serializable {


    private static final long serialVersionUID = -2549509421408501608L;
    private ReportQueryParam reportQueryParam;
    private final AnalysisModel analysisModel;

    private Long businessRuleId;
    private Long ruleStepId;
    private Measure measure;
    private Long execLogId;
    private List<Long> orgIdList;
    private Long periodId;
    /**
     * Starts empty; the constructor fills it either from the account selection or from a
     * comma-separated text field, depending on the account dimension's source entity.
     */
    private List<Long> accountIdList = new ArrayList<>(16);
    private String dimensionStr;
    private List<QFilter> commonQFilterList;

    private DynamicObject analysisModelDy = null;
    private DynamicObject businessRuleDy = null;
    private DynamicObject ruleStepDy = null;
    /**
     * These two fields use null to mean not computed yet.
     */
    private Set<Long> accountTreeSetData = null;
    private Set<String> displayGroupDimFields = null;
    private AnalysisModelDimension analysisModelDimension;
    private Dimension accountDim;

    public SumQueryDataModel(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
        FilterInfo filterInfo = reportQueryParam.getFilter();

        // 分析模型，以此作为业务模型
        Long modelId = filterInfo.getLong("analysismodel");
        // The dimension wrapper, the account dimension and the model below all depend on this
        // record, so it is loaded first.
        this.analysisModelDy = BaseAnalysisModel.queryAssertExist(modelId);
        this.analysisModelDimension = new AnalysisModelDimension(this.analysisModelDy);
        // 科目维度
        this.accountDim = analysisModelDimension.getAccountDim();
        // 业务规则ID
        this.businessRuleId = filterInfo.getLong("businessrule");
        // 业务规则
        this.businessRuleDy = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId,
                "pa_businessrule");
        // 规则分摄步骤ID
        this.ruleStepId = filterInfo.getLong("rulestep");
        // 规则分摄步骤
        this.ruleStepDy = BusinessDataServiceHelper.loadSingleFromCache(ruleStepId,
                "pa_sharerulenew");
        this.measure = new Measure(filterInfo.getLong("measure"));
        // 执行明细ID
        this.execLogId = filterInfo.getLong("execlogid");
        // 核算组织ID集合
        this.orgIdList = filterInfo.getDynamicObjectCollection("org").stream().map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // 会计期间ID
        this.periodId = filterInfo.getLong("period");
        // 创建该模型分析模型
        this.analysisModel = BusinessDynamicFactory.createModel(this.analysisModelDy);
        // 科目
        if (Objects.equals("bd_accountview", accountDim.getSrcEntityNum())) {
            // When the account dimension comes from bd_accountview, the ids of the selected
            // records are taken; a null selection leaves the list empty.
            DynamicObjectCollection filterAccountDyCol = filterInfo.getDynamicObjectCollection("account");
            if (filterAccountDyCol != null) {
                this.accountIdList.addAll(
                        filterAccountDyCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            }
        } else {
            // Otherwise the ids come as text: "11,12" yields 11 and 12, and a piece that is not a
            // number makes Long.valueOf throw NumberFormatException.
            final String txtaccount = filterInfo.getString("txtaccountstorage");
            if (StringUtils.isNotEmpty(txtaccount)) {
                final String[] split = txtaccount.split(",");
                this.accountIdList.addAll(Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList()));
            }
        }
        // 选择维度
        this.dimensionStr = filterInfo.getString("dimension");
        // 除固定筛选条件之外其他的筛选条件
        this.commonQFilterList = new ArrayList<>(filterInfo.getCommFilter().values());
    }

    /****************************************** 这些查询方法进行懒加载 ***********************************************/

    /**
     * 基于用户选择和分配规则配置，从科目维度过滤出可分配、可被分配到的科目集合(延迟调用)
     */
    public Set<Long> getAccountTreeSetData() {
        // Computed once; an empty result is also kept, because an empty set is not null.
        if (this.accountTreeSetData == null) {
            this.accountTreeSetData = processAccountTreeSetData();
        }
        return accountTreeSetData;
    }

    private Set<Long> processAccountTreeSetData() {
        // 如果有科目ID传入，则直接返回
        if (!CollectionUtils.isEmpty(this.accountIdList)) {
            // Accounts chosen by the user are used as they are; the type and rule filters are not
            // applied to them.
            return new HashSet<>(this.accountIdList);
        }
        // 如果有科目类型条件，必须要过滤出满足条件的科目，分配才能只分配满足条件的科目。
        List<QFilter> qFilterList = new ArrayList<>();
        // 科目类型筛选
        DynamicObject accountDimDy = accountDim.getDimensionDy();
        final QFilter accountTypeFilter = PADimensionHelper.getDimensionTypeQFilter(accountDimDy);
        // Each filter is added only when it is non-null.
        if (accountTypeFilter != null) {
            qFilterList.add(accountTypeFilter);
        }
        // 分摄规则中的科目筛选条件
        QFilter allocationRuleAccountFilter =
                PAAllocateRuleHelper.getAllocationRuleAccountFilter(this.ruleStepDy, analysisModelDimension);
        // The rule step's account filter takes precedence; the business rule's filter is used only
        // when the step has none, so the two are never combined.
        if (allocationRuleAccountFilter != null) {
            qFilterList.add(allocationRuleAccountFilter);
        } else {
            // 业务规则科目筛选
            QFilter businessRuleAccountFilter =
                    PARuleHelper.getBusinessRuleAccountFilter(this.businessRuleDy, this.accountDim);
            if (businessRuleAccountFilter != null) {
                qFilterList.add(businessRuleAccountFilter);
            }
        }
        // 按以上规则从科目维度中过滤科目
        List<Object> accountIds =
                QueryServiceHelper.queryPrimaryKeys(this.accountDim.getSrcEntityNum(), qFilterList.toArray(new QFilter[0]), null, -1);
        // Keys are cast to Long, so the source entity's primary key must be a long id.
        return accountIds.stream().map(pkId -> (Long) pkId).collect(Collectors.toSet());
    }

    /**
     * 用于确定科目汇总列表分组的维度字段(延迟调用)
     */
    public Set<String> getDisplayGroupDimFields() {
        // Computed on first call and cached afterwards.
        if (this.displayGroupDimFields == null) {
            this.displayGroupDimFields = processDisplayGroupDimFields();
        }
        return displayGroupDimFields;
    }

    private Set<String> processDisplayGroupDimFields() {
        Set<String> fieldSet = new LinkedHashSet<>();
        // 处理用户配置的需要查询的维度
        Set<String> selectedDimSet = new LinkedHashSet<>();
        // Splits the comma-separated dimension numbers, dropping blanks; the LinkedHashSet keeps
        // the first order and removes repeats, so "a,,b,a" yields a and b.
        if (StringUtils.isNotEmpty(dimensionStr)) {
            String[] dimNumbers = this.dimensionStr.split(",");
            for (String dimNumber : dimNumbers) {
                if (StringUtils.isNotEmpty(dimNumber)) {
                    selectedDimSet.add(dimNumber);
                }
            }
        }
        // 如果用户没有配置，则取接收规则中存在于分析模型的维度进行分组汇总
        if (selectedDimSet.isEmpty()) {
            // 获取接收维度
            List<String> receiveDimNums = PAAllocateRuleHelper.getReceiveDimNums(this.ruleStepDy.getDynamicObjectCollection("receiveentryentity"));
            LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
            // Receive dimension numbers that are not in the model's dimension map are skipped.
            for (String receiveDimNum : receiveDimNums) {
                Dimension dimension = dimensionMap.get(receiveDimNum);
                if (dimension != null) {
                    // Base-data dimensions group by their name field, as in number.name, and only
                    // when name is among their display fields; other dimensions group by the
                    // dimension number itself.
                    if (dimension.getDimensionType().isDataBaseType()) {
                        if (dimension.getDisplayFieldNums().contains("name")) {
                            fieldSet.add(dimension.getNumber() + ".name");
                        }
                    } else {
                        fieldSet.add(dimension.getNumber());
                    }
                }
            }
        }
        // 如果用户配置了需要查询的维度，则按用户配置分组汇总
        else {
            // User-selected numbers are used as given, without the .name mapping or the model
            // check.
            fieldSet.addAll(selectedDimSet);
        }
        return fieldSet;
    }

    /**
     * 分摄规则步骤的分摄率类型是否为 FASINDEX
     */
    public boolean isFasindexSendType() {
        // Without a loaded rule step the answer is false.
        if (this.ruleStepDy != null) {
            return SendRateTypeEnum.FASINDEX == SendRateTypeEnum.getSendRateTypeEnum(this.ruleStepDy.getString("sendratetype"));
        }
        return false;
    }

    /**
     * 查询报表的参数
     */
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public AnalysisModel getAnalysisModel() {
        return analysisModel;
    }

    public Long getRuleStepId() {
        return ruleStepId;
    }

    public Measure getMeasure() {
        return measure;
    }

    public Long getExecLogId() {
        return execLogId;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public List<Long> getAccountIdList() {
        return accountIdList;
    }

    public List<QFilter> getCommonQFilterList() {
        return commonQFilterList;
    }

    public DynamicObject getAnalysisModelDy() {
        return analysisModelDy;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }
}
