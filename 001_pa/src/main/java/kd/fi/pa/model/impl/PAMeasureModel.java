/*
 * Turns a stored measure into a model holding its measure type, its situation type, its source
 * measure and its dimension attribute number. For calculation measures it also holds the
 * aggregation type. The dimension is not read here. PAAnalysisModelModel sets it through
 * setDimension for calculation measures, after its dimensions are loaded.
 */
package kd.fi.pa.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.AggregationTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.enums.PASituationTypeEnum;

/**
 * 指标Model
 */
public class PAMeasureModel extends BasePropModel {

    private MeasureTypeEnum measureType;
    private AggregationTypeEnum aggregationType;
    private BasePropModel measure;
    private PADimensionModel dimension;
    private String dimensionattr;
    private PASituationTypeEnum situationType;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        // measuretype is read as text and parsed as an integer, so a non-numeric value throws
        // NumberFormatException.
        measureType = MeasureTypeEnum.getEnum(Integer.valueOf(sourceDynamicObject.getString("measuretype")));
        // aggregationType is filled only for calculation measures and stays null for all others.
        if (MeasureTypeEnum.CALCULATION == measureType) {
            aggregationType = AggregationTypeEnum.getEnum(Integer.valueOf(sourceDynamicObject.getString("aggregationtype")));
        }
        situationType = PASituationTypeEnum.getEnum(sourceDynamicObject.getString("situationtype"));
        // measure is never null. Without a source it stays an empty, unloaded BasePropModel.
        measure = new BasePropModel();
        // Like dimension sources, the source measure is loaded only where one is set.
        DynamicObject sourceMeasure = sourceDynamicObject.getDynamicObject("measure");
        if (sourceMeasure != null) {
            measure.loadFromDynamicObject(sourceMeasure, fetchBaseValue);
        }
        // Raw dimension attribute number, kept as text.
        dimensionattr = sourceDynamicObject.getString("dimensionattrnb");
    }

    public MeasureTypeEnum getMeasureType() {
        return measureType;
    }

    public AggregationTypeEnum getAggregationType() {
        return aggregationType;
    }

    public PADimensionModel getDimension() {
        return dimension;
    }

    public String getDimensionattr() {
        return dimensionattr;
    }

    public BasePropModel getMeasure() {
        return measure;
    }

    public void setMeasureType(MeasureTypeEnum measureType) {
        this.measureType = measureType;
    }

    public void setAggregationType(AggregationTypeEnum aggregationType) {
        this.aggregationType = aggregationType;
    }

    public void setMeasure(BasePropModel measure) {
        this.measure = measure;
    }

    public void setDimension(PADimensionModel dimension) {
        this.dimension = dimension;
    }

    public void setDimensionattr(String dimensionattr) {
        this.dimensionattr = dimensionattr;
    }

    public PASituationTypeEnum getSituationType() {
        return situationType;
    }

    public void setSituationType(PASituationTypeEnum situationType) {
        this.situationType = situationType;
    }
}
