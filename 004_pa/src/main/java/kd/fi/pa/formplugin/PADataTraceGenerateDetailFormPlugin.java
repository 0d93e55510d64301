/*
 * Fills a form that traces one detail row generated by a business rule. It reads the custom
 * parameters modelId, measureNumber, subExecLogId and dataId; all except measureNumber must parse
 * as longs. After new data is created, bindData shows the measure value, the execution orgs and
 * either the run's period or its date range. It then opens two embedded lists: the sender data
 * matched by the rule and the detail rows written by the sub execution. initDimensionEntryInfo
 * then rebuilds the dimension entry, with one row per model dimension plus a measure row and a
 * data source row.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.DataTraceHelper;
import kd.fi.pa.review.DetailDataTracer;
import kd.fi.pa.rule.PAGenerateRuleHelper;
import kd.fi.pa.utils.NumberUtils;

/**
 * 业务规则数据轨迹生成明细界面
 */
public class PADataTraceGenerateDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.bindData(); //绑定从表
        this.initDimensionEntryInfo();
    }

    private void bindData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A missing or non-numeric parameter makes Long.parseLong throw before anything is shown.
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        Long subExecLogId = Long.parseLong((String) formShowParameter.getCustomParam("subExecLogId"));
        Long dataId = Long.parseLong((String) formShowParameter.getCustomParam("dataId"));

        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        DetailDataTracer detailDataTracer = DetailDataTracer.create(analysisModel);
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        //先查出明细模型的数据
        DynamicObject detailById = detailDataTracer.queryDetailById(dataId);
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);

        IDataModel model = this.getModel();
        model.setValue("factorname", measure.getName());
        // The raw measure value of the detail row is rounded to the measure's precision before
        // display.
        model.setValue("factorvalue", NumberUtils.setScale(detailById.getBigDecimal(measureNumber), measure.getPrecision().intValue()));

        // The sub execution log links to the rule (rule_pk) and to the parent execution log
        // (execution_logpk).
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(subExecLogId, "pa_ruleexeclog");

        //从执行日志查出规则生成日志,执行组织范围
        long rulePk = ruleExecLog.getLong("rule_pk");
        Long summaryId = ruleExecLog.getLong("execution_logpk");
        DynamicObject execLog = BusinessDataServiceHelper.loadSingle("pa_executionlog", "execorg,itemclasstypefield,startperiod,range_startdate,range_enddate",
                new QFilter("id", "=", summaryId).toArray());
        MulBasedataDynamicObjectCollection execorg = (MulBasedataDynamicObjectCollection) execLog.get("execorg");
        model.setValue("execorg", execorg);
        // A non-null startperiod marks a period run. Such a run shows the period fields and hides
        // "datepanel"; a date-range run hides "periodpanel" instead.
        boolean isPeriod = null != execLog.get("startperiod");
        if (isPeriod) {
            model.setValue("itemclasstypefield", execLog.get("itemclasstypefield"));
            model.setValue("startperiod", execLog.get("startperiod"));
            getView().setVisible(Boolean.FALSE, "datepanel");
        } else {
            model.setValue("range_startdate", execLog.getDate("range_startdate"));
            model.setValue("range_enddate", execLog.getDate("range_enddate"));
            getView().setVisible(Boolean.FALSE, "periodpanel");
        }
        //从执行日志查出期间
        Long periodId = isPeriod ? execLog.getDynamicObject("startperiod").getLong("id") : null;
        //从执行组织中查出组织id
        List<Long> orgIds = execorg.stream().map(ent -> ent.getLong("fbasedataid_id")).collect(Collectors.toList());

        //规则JSON生成从表的过滤条件
        DynamicObject geneRule = BusinessDataServiceHelper.loadSingleFromCache(rulePk, "pa_generaterule", "modelfilter_tag");
        // modelfilter_tag holds the rule's model filter JSON, which drives the sender filters
        // below.
        String modelJson = geneRule.getString("modelfilter_tag");

        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        String modelNumber = analysisModelTable.buildSummaryEntityNum();
        //根据模型json构建过滤条件，并构建执行的日志的弹出form
        List<QFilter> sendFilters = PAGenerateRuleHelper.getSenderFilter(analysisModel, modelJson, orgIds, periodId);
        ListShowParameter sendParam = PAGenerateRuleHelper.buildGenerateDataForm(modelNumber, "sendpanel", sendFilters);

        // The sender list receives the model id so it can resolve the model on its side.
        sendParam.setCustomParam("modelId", modelId);
        getView().showForm(sendParam);

        //传下游执行记录明细
        String periodNumber = analysisModelDimension.getPeriodDim().getNumber();
        List<QFilter> geneFilters = new ArrayList<>();
        // Generated detail rows are limited to this period (for period runs) and this sub execution
        // log, and are shown in generatepanel.
        if (periodId != null) {
            geneFilters.add(new QFilter(periodNumber, "=", periodId));
        }
        geneFilters.add(new QFilter("subexeclogid", "=", subExecLogId));
        // The detail list shows the model's detail entity in "generatepanel". It receives the
        // traced row id as "rowId".
        ListShowParameter genShowParam = PAGenerateRuleHelper.buildGenerateDataForm(analysisModelTable.buildDetailEntityNum(), "generatepanel", geneFilters);
        genShowParam.setCustomParam("rowId", dataId);
        genShowParam.setCustomParam("modelId", modelId);
        getView().showForm(genShowParam);
    }

    /**
     * 初始化dimensionentry
     */
    private void initDimensionEntryInfo() {
        IDataModel model = this.getModel();
        // Rows are filled with setValueFast between beginInit and endInit, and updateView then
        // refreshes the grid so the values become visible.
        model.beginInit();
        // Existing rows are cleared first, so a rerun does not append rows after old ones.
        model.deleteEntryData("dimensionentry");
        // 获取页面参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        Long detailId = Long.parseLong((String) formShowParameter.getCustomParam("dataId"));

        // 查询分析模型
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        DetailDataTracer detailDataTracer = DetailDataTracer.create(analysisModel);
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        // 查询详细数据明细
        DynamicObject detailById = detailDataTracer.queryDetailById(detailId);
        // 获取维度映射表
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();

        //多加两行 指标和数据来源
        model.batchCreateNewEntryRow("dimensionentry", dimensionMap.values().size() + 2);
        DynamicObjectCollection dimensionEntry = model.getEntryEntity("dimensionentry");
        DynamicProperty dimensionName = dimensionEntry.getDynamicObjectType().getProperty("dimensionname");
        DynamicProperty dimensionValue = dimensionEntry.getDynamicObjectType().getProperty("dimensionvalue");

        // index walks the rows in the dimension map's insertion order. Example: with 3 dimensions,
        // 5 rows are created; dimensions fill rows 0–2, the measure row 3 and the data source row
        // 4.
        int index = 0;
        for (Dimension dimension : dimensionMap.values()) {
            DynamicObject dynamicObject = dimensionEntry.get(index++);
            dimensionName.setValueFast(dynamicObject, dimension.getName());
            dimensionValue.setValueFast(dynamicObject, DataTraceHelper.translateDataValueToDimensionValue(dimension.getDimensionDy(), detailById));
        }
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);

        //指标
        DynamicObject dynamicObject = dimensionEntry.get(index++);
        dimensionName.setValueFast(dynamicObject, measure.getName());
        dimensionValue.setValueFast(dynamicObject, NumberUtils.setScale(detailById.getBigDecimal(measureNumber), measure.getPrecision()));
        //数据状态
        String dataStatusName = ResManager.loadKDString("数据来源", "PADataTraceShareMoreSelectFormPlugin_8", "fi-pa-formplugin", new Object[0]);
        // The datastatus value is narrowed to a byte to look up its enum, and the enum's
        // description is shown.
        String dataStatusDesc = DataStatusEnum.getEnumByCode((byte) detailById.getLong("datastatus")).getDesc();
        dynamicObject = dimensionEntry.get(index);
        dimensionName.setValueFast(dynamicObject, dataStatusName);
        dimensionValue.setValueFast(dynamicObject, dataStatusDesc);


        model.endInit();
        this.getView().updateView("dimensionentry");
    }
}
