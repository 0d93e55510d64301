/*
 * Assembles RowMeta schemas for inserting and updating rows in an analysis model's summary and
 * detail tables. Fixed system columns are combined with the dimension and measure fields from an
 * AnalysisModelFieldBuilder that shares the same model. Insert schemas start with id and seven
 * status columns. A dimhash column follows only when AnalysisModelHashUtil reports that the model
 * contains one. Update schemas list the columns being set before id and any selected dimension
 * fields.
 */
package kd.fi.pa.enginealgox.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @description: 分析模型行数据元模型构造
 */
public class AnalysisModelRowMetaBuilder {

    private final DynamicObject analysisModel;// 分析模型动态元数据

    /**
     * Built in the constructor from the same model, so the dimension and measure fields match the
     * dimhash decision made here.
     */
    private final AnalysisModelFieldBuilder fieldBuilder;

    public AnalysisModelRowMetaBuilder(DynamicObject analysisModel) {
        Assert.notNull(analysisModel, "analysis model must not be null");
        this.analysisModel = analysisModel;
        this.fieldBuilder = new AnalysisModelFieldBuilder(analysisModel);
    }

    /**
     * Column order: id, seven status and time columns, optional dimhash, all dimensions, then all
     * measures. For example, a model without dimhash that has 3 dimensions and 2 measures produces
     * 8 + 3 + 2 = 13 fields.
     */
    public RowMeta buildInsertSummary() {
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("collectstatus", DataType.LongType));
        fields.add(new Field("datastatus", DataType.LongType));
        fields.add(new Field("del", DataType.LongType));
        fields.add(new Field("offstatus", DataType.LongType));
        fields.add(new Field("operationstatus", DataType.LongType));
        fields.add(new Field("situationtype", DataType.LongType));
        fields.add(new Field("createtime", DataType.DateType));

        if (AnalysisModelHashUtil.isModelContainsDimHash(analysisModel)) {
            // 增加 dimhash 字段
            fields.add(new Field("dimhash", DataType.StringType));
        }

        // 模型所有分析维度
        fields.addAll(fieldBuilder.buildModelDimFields());
        // 模型所有分析指标
        fields.addAll(fieldBuilder.buildModelAllMeaFields());
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Every measure comes first, then id, then only the dimensions named in otherDimFields. A null
     * set adds every dimension. An empty set leaves only the measures and id.
     */
    public RowMeta buildUpdateSummary(Set<String> otherDimFields) {
        List<Field> fields = new ArrayList<>(16);
        // 模型所有分析指标
        fields.addAll(fieldBuilder.buildModelAllMeaFields());

        fields.add(new Field("id", DataType.LongType));
        // 辅助核算维度的字段
        fields.addAll(fieldBuilder.buildModelDimFields(otherDimFields));

        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Shares the summary insert prefix, but only ordinary measures are appended, so calculated
     * measures have no detail column.
     */
    public RowMeta buildInsertDetail() {
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("collectstatus", DataType.LongType));
        fields.add(new Field("datastatus", DataType.LongType));
        fields.add(new Field("del", DataType.LongType));
        fields.add(new Field("offstatus", DataType.LongType));
        fields.add(new Field("operationstatus", DataType.LongType));
        fields.add(new Field("situationtype", DataType.LongType));
        fields.add(new Field("createtime", DataType.DateType));

        if (AnalysisModelHashUtil.isModelContainsDimHash(analysisModel)) {
            // 增加 dimhash 字段
            fields.add(new Field("dimhash", DataType.StringType));
        }

        // Detail rows additionally carry a summaryid, source form and bill references, execution
        // log ids and a long createstamp. All of these sit between the status block and the model
        // dimensions.
        fields.add(new Field("summaryid", DataType.LongType));
        fields.add(new Field("sourceformid", DataType.StringType));
        fields.add(new Field("sourcebillid", DataType.LongType));
        fields.add(new Field("execlogid", DataType.LongType));
        fields.add(new Field("subexeclogid", DataType.LongType));
        fields.add(new Field("execparentbillid", DataType.LongType));
        fields.add(new Field("createstamp", DataType.LongType));
        // 模型所有分析维度
        fields.addAll(fieldBuilder.buildModelDimFields());
        // 模型普通分析指标
        fields.addAll(fieldBuilder.buildModelOrdMeaFields());

        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Always two columns, dimhash then id, whether or not the model's dimhash check passes.
     */
    public RowMeta buildUpdateDimHash() {
        List<Field> fields = new ArrayList<>(2);
        fields.add(new Field("dimhash", DataType.StringType));
        fields.add(new Field("id", DataType.LongType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 更新汇总数据状态
     */
    public RowMeta buildUpdateStatus(Set<String> otherDimFields) {
        // operationstatus is the only column listed ahead of summaryid and id. The dimension
        // fields selected by otherDimFields follow, and a null set includes them all.
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("operationstatus", DataType.LongType));
        fields.add(new Field("summaryid", DataType.LongType));
        fields.add(new Field("id", DataType.LongType));
        // 辅助核算维度的字段
        fields.addAll(fieldBuilder.buildModelDimFields(otherDimFields));
        return new RowMeta(fields.toArray(new Field[0]));
    }
}
