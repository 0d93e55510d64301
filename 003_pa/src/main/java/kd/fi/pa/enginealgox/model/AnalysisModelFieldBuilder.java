/*
 * Turns an analysis model's dimension and measure definitions into algo Field lists, and appends
 * fixed status columns with default values to a DataSetX. The dimension and measure wrappers are
 * built once in the constructor from the same model and are read by every builder method.
 * Dimension types come from ModelUtil, based on the dimension type and source entity, while every
 * measure becomes a BigDecimal field. buildSelectSummaryFields combines id, dimensions, ordinary
 * measures and calculated measures into one select list.
 */
package kd.fi.pa.enginealgox.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.fi.pa.common.algo.AlgoFieldValue;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ModelUtil;

/**
 * @description: 分析模型字段构造
 */
public class AnalysisModelFieldBuilder {

    private DynamicObject analysisModelDy;// 分析模型动态元数据
    private final AnalysisModelDimension analysisModelDimension; // 分析模型维度
    private final AnalysisModelMeasure analysisModelMeasure; // 分析模型指标

    public AnalysisModelFieldBuilder(DynamicObject analysisModel) {
        // The null check runs before either wrapper is built, because both wrappers and the later
        // dimhash check read this model.
        Assert.notNull(analysisModel, "analysis model must not be null");
        this.analysisModelDy = analysisModel;
        this.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        this.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
    }

    public List<Field> buildModelDimFields() {
        return buildModelDimFields(null);
    }

    /**
     * A null set means no filter, so every dimension is kept. An empty set yields an empty list.
     * Names that match no dimension number are ignored. Output order follows the iteration order
     * of the dimension map's values.
     */
    public List<Field> buildModelDimFields(Set<String> includeFields) {
        return analysisModelDimension.getDimensionMap().values().stream()
                .filter(dimension -> includeFields == null || includeFields.contains(dimension.getNumber()))
                .map(dimension -> {
                    DataType dataType = ModelUtil.getDimDataType(dimension.getDimensionType(), dimension.getSrcEntityNum());
                    return new Field(dimension.getNumber(), dataType);
                }).collect(Collectors.toList());
    }

    /**
     * Takes every measure from the measure map, unlike the next two methods, which read only the
     * ordinary list or only the calculated list.
     */
    public List<Field> buildModelAllMeaFields() {
        return analysisModelMeasure.getMeasureMap().values().stream()
                .map(measure -> new Field(measure.getNumber(), DataType.BigDecimalType))
                .collect(Collectors.toList());
    }

    public List<Field> buildModelOrdMeaFields() {
        return analysisModelMeasure.getOrdMeasureList().stream()
                .map(measure -> new Field(measure.getNumber(), DataType.BigDecimalType))
                .collect(Collectors.toList());
    }

    public List<Field> buildModelCalcMeaFields() {
        return analysisModelMeasure.getCalcMeasureList().stream()
                .map(measure -> new Field(measure.getNumber(), DataType.BigDecimalType))
                .collect(Collectors.toList());
    }

    /**
     * Column order is id, then the dimensions, then the ordinary measures, then the calculated
     * measures. With 2 dimensions, 3 ordinary measures and 1 calculated measure, this gives 7
     * fields.
     */
    public List<Field> buildSelectSummaryFields() {
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("id", DataType.LongType));
        fields.addAll(buildModelDimFields());
        fields.addAll(buildModelOrdMeaFields());
        fields.addAll(buildModelCalcMeaFields());
        return fields;
    }

    public DataSetX supplementSummaryFields(DataSetX source) {
        List<AlgoFieldValue> fieldValues = new ArrayList<>(16);
        // Each entry pairs a column with the constant that every existing row receives. The status
        // columns start from enum codes or 0L.
        fieldValues.add(new AlgoFieldValue("collectstatus", DataType.LongType, PACollectStatusEnum.COLLECT.getLongCode()));
        fieldValues.add(new AlgoFieldValue("datastatus", DataType.LongType, DataStatusEnum.SOURCE.getLongCode()));
        fieldValues.add(new AlgoFieldValue("del", DataType.LongType, 0L));
        fieldValues.add(new AlgoFieldValue("offstatus", DataType.LongType, 0L));
        fieldValues.add(new AlgoFieldValue("operationstatus", DataType.LongType, OperationStatusEnum.UNUSED.getLongCode()));
        fieldValues.add(new AlgoFieldValue("situationtype", DataType.LongType, 0L));
        // createtime and dimhash use the two-argument constructor, so no default is given here.
        fieldValues.add(new AlgoFieldValue("createtime", DataType.DateType));

        if (AnalysisModelHashUtil.isModelContainsDimHash(analysisModelDy)) {
            // 增加 dimhash 字段
            fieldValues.add(new AlgoFieldValue("dimhash", DataType.StringType));
        }

        // Both arrays are projected from the same list in the same order, so index i of the field
        // array matches index i of the value array. Building either array from a reordered copy
        // would put values under the wrong columns.
        return source.addFields(
                fieldValues.stream().map(AlgoFieldValue::getField).toArray(Field[]::new),
                fieldValues.stream().map(AlgoFieldValue::getDefaultValue).toArray());
    }
}
