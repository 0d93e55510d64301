/*
 * Loads a single summary-table row of an analysis model by id, optionally also by period. create
 * builds the dimension, measure and table helpers from the model, and querySummaryData uses them
 * to pick the summary entity and to select id, every dimension field and every measure field.
 */
package kd.fi.pa.review;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;

public class SummaryDataTracer {

    private static final Log logger = LogFactory.getLog(SummaryDataTracer.class);

    /**
     * 分析模型维度
     */
    private AnalysisModelDimension analysisModelDimension;

    /**
     * 分析模型指标
     */
    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * 分析模型表
     */
    private AnalysisModelTable analysisModelTable;



    /**
     * Private so that instances come only from create, which sets all three helpers used by
     * querySummaryData.
     */
    private SummaryDataTracer() {
    }

    /**
     * 创建对象
     *
     * @param modelId 模型ID
     */
    public static SummaryDataTracer create(Long modelId) {
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel);
    }

    /**
     * 创建对象
     *
     * @param analysisModel 模型数据
     */
    public static SummaryDataTracer create(DynamicObject analysisModel) {
        SummaryDataTracer tracer = new SummaryDataTracer();
        tracer.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        tracer.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        tracer.analysisModelTable = new AnalysisModelTable(analysisModel);
        return tracer;
    }

    /**
     * 获取汇总数据
     *
     * @param summaryId   汇总ID
     * @param periodValue 期间值
     */
    public DynamicObject querySummaryData(Long summaryId, Object periodValue) {
        // A null or zero id throws before any query is built.
        if (summaryId == null || summaryId == 0) {
            throw new KDBizException("summaryId must not be null or zero");
        }

        String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();

        List<String> fields = new ArrayList<>(16);
        fields.add("id");
        fields.addAll(analysisModelDimension.getDimensionNumberList());
        // Unlike the detail tracer's summary query, all measures are read as well, so callers can
        // use the summary amounts directly.
        fields.addAll(analysisModelMeasure.getMeasureNumberList());
        String selectFields = String.join(",", fields);

        QFilter qFilter = new QFilter("id", "=", summaryId);
        if (periodValue != null) {
            // The period dimension's field must also equal the given value, so an id whose row is
            // in another period does not match.
            qFilter = qFilter.and(analysisModelDimension.getPeriodDim().getNumber(), "=", periodValue);
        }
        return BusinessDataServiceHelper.loadSingle(summaryEntityNumber, selectFields, qFilter.toArray());
    }

}
