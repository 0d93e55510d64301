package kd.fi.pa.model.anamodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.model.BdPeriod;

/**
 * 分析模型 的指标 model
 */
public class Measure implements Serializable {

    private static final long serialVersionUID = 6382243810280088644L;

    //源数据对象，指标
    private DynamicObject measureDy;

    //以下 是对 pa_measure 表字段的解析
    private Long id;

    private String number;

    private String name;

    private MeasureTypeEnum measureType;

    private Integer precision;

    //周期聚合属性
    private String periodAggAttr;

    //源指标，如果当前指标是计算指标
    private Measure ordMeasure;

    /**
     * Instantiates a new Measure.
     * 根据 id加载measure
     *
     * @param measureId the measure id 指标id来源pa_measure
     */
    public Measure(Long measureId) {
        // A null or zero id is rejected before any load, so the cache is never queried with an id
        // that cannot exist.
        if (measureId == null || measureId == 0L) {
            throw new KDBizException("measure id must not be null or zero");
        }
        // The result is passed straight to init, which throws when the load finds nothing.
        DynamicObject measureDy = BusinessDataServiceHelper.loadSingleFromCache(measureId, "pa_measure");
        this.init(measureDy);
    }

    /**
     * Instantiates a new Measure.
     *
     * @param measureDy the measure dy
     */
    public Measure(DynamicObject measureDy) {
        this.init(measureDy);
    }

    /**
     * Init.
     *
     * @param measureDy the measure dy
     */
    private void init(DynamicObject measureDy) {
        if (measureDy == null) {
            throw new KDBizException("measure must not be null");
        }
        this.measureDy = measureDy;
        // This cast assumes pa_measure has a Long primary key; any other key type fails here with
        // ClassCastException.
        this.id = (Long) measureDy.getPkValue();
        this.number = measureDy.getString("number");
        this.name = measureDy.getString("name");
        this.measureType = MeasureTypeEnum.getEnum(measureDy.getString("measuretype"));
        // An unknown or blank measuretype code maps to null and is rejected, so isOrdMeasure and
        // isCalcMeasure always see a real type afterwards.
        if (measureType == null) {
            throw new KDBizException("measure type must not be null");
        }
        this.precision = measureDy.getInt("precision");

        // Only calculation measures get a source measure and a period aggregation attribute; for
        // other types ordMeasure and periodAggAttr stay null.
        if (isCalcMeasure()) {
            // 加载源指标
            DynamicObject ordMeasureDy = BusinessDataServiceHelper.loadSingleFromCache(measureDy.get("measure_id"), "pa_measure");
            // The source measure goes through the same init, so if it is itself a calculation
            // measure its own source is loaded in turn.
            this.ordMeasure = new Measure(ordMeasureDy);
            // 初始化周期维的聚合属性
            String dimAttrNumber = measureDy.getString("dimensionattrnb");
            this.periodAggAttr = BdPeriod.parsePeriodAggAttr(dimAttrNumber);
        }
    }

    /**
     * Is ord measure boolean.
     *
     * @return the boolean
     */
    public boolean isOrdMeasure() {
        return MeasureTypeEnum.ORDINARY == measureType;
    }

    /**
     * Is calc measure boolean.
     *
     * @return the boolean
     */
    public boolean isCalcMeasure() {
        return MeasureTypeEnum.CALCULATION == measureType;
    }

    /**
     * Gets measure dy.
     *
     * @return the measure dy
     */
    public DynamicObject getMeasureDy() {
        return measureDy;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * Gets number.
     *
     * @return the number
     */
    public String getNumber() {
        return number;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets measure type.
     *
     * @return the measure type
     */
    public MeasureTypeEnum getMeasureType() {
        return measureType;
    }

    /**
     * Gets precision.
     *
     * @return the precision
     */
    public Integer getPrecision() {
        // A null precision falls back to two decimal places.
        if (precision == null) {
            return 2;
        } else {
            return precision;
        }
    }

    /**
     * Gets period agg attr.
     *
     * @return the period agg attr
     */
    public String getPeriodAggAttr() {
        return periodAggAttr;
    }

    /**
     * Gets ord measure.
     *
     * @return the ord measure
     */
    public Measure getOrdMeasure() {
        return ordMeasure;
    }

}
