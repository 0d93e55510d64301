/*
 * Loads an analysis model's measures from measure_entry into a map keyed by number, in entry
 * order. The view methods split that map into ordinary and calculated measures by the Measure
 * flags. Three map builders relate the two kinds: each ordinary measure to the calculated measures
 * built on it, each calculated measure to its ordinary measure, and each calculated measure to its
 * period aggregation attribute.
 */
package kd.fi.pa.model.anamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 分析模型度量类+辅助方法
 */
public class AnalysisModelMeasure extends BaseAnalysisModel {
    private static final long serialVersionUID = -5966081635233265802L;

    /**
     * 度量MAP k度量编码 v度量
     */
    private LinkedHashMap<String, Measure> measureMap;

    public AnalysisModelMeasure(DynamicObject analysisModelDy) {
        super(analysisModelDy);
        this.init();
    }

    private void init() {
        initModelMeasure();
    }
    private void initModelMeasure() {
        measureMap = new LinkedHashMap<>(16);

        DynamicObjectCollection measureEntry = analysisModelDy.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            Measure measure = new Measure(entry.getDynamicObject("measure"));
            // A repeated measure number replaces the earlier Measure but keeps its first position.
            measureMap.put(measure.getNumber(), measure);
        }
    }

    public LinkedHashMap<String, Measure> getMeasureMap() {
        return measureMap;
    }

    public List<String> getMeasureNumberList() {
        return new ArrayList<>(measureMap.keySet());
    }

    public List<String> getOrdMeasureNumberList() {
        return measureMap.values().stream()
                .filter(Measure::isOrdMeasure)
                .map(Measure::getNumber)
                .collect(Collectors.toList());
    }

    public List<String> getCalcMeasureNumberList() {
        return measureMap.values().stream()
                .filter(Measure::isCalcMeasure)
                .map(Measure::getNumber)
                .collect(Collectors.toList());
    }

    public List<Measure> getOrdMeasureList() {
        return measureMap.values().stream()
                .filter(Measure::isOrdMeasure)
                .collect(Collectors.toList());
    }

    public List<Measure> getCalcMeasureList() {
        return measureMap.values().stream()
                .filter(Measure::isCalcMeasure)
                .collect(Collectors.toList());
    }

    /**
     * 获取度量-包含计算度量的原始度量MAP
     *
     * @return K原始度量编码 V计算度量列表
     */
    public Map<String, Set<String>> getOrdCalcMeasureMap() {
        // Groups calculated measures under their ordinary measure's number first, then adds every
        // ordinary measure with an empty set if it is absent. For example, calculated m3 and m4
        // built on m1, with ordinary m1 and m2, give {m1:[m3,m4], m2:[]}. A calculated measure
        // whose ordinary measure is not in this model still creates a key for that number.
        Map<String, Set<String>> ordCalcMap = new HashMap<>(16);

        List<Measure> calcMeasureList = getCalcMeasureList();
        for (Measure calcMeasure : calcMeasureList) {
            Set<String> calcMeasureSet = ordCalcMap.computeIfAbsent(calcMeasure.getOrdMeasure().getNumber(), k -> new HashSet<>(8));
            calcMeasureSet.add(calcMeasure.getNumber());
        }

        List<Measure> ordMeasureList = getOrdMeasureList();
        for (Measure ordMeasure : ordMeasureList) {
            ordCalcMap.computeIfAbsent(ordMeasure.getNumber(), k -> new HashSet<>(8));
        }

        return ordCalcMap;
    }

    /**
     * 获取度量-包含原始度量的计算度量MAP
     *
     * @return 计算度量-原始度量MAP
     */
    public Map<String, String> getCalcOrdMeasureMap() {
        // Maps each calculated measure to exactly one ordinary measure number. Ordinary measures
        // never appear as keys.
        Map<String, String> calcOrdMap = new HashMap<>(16);

        List<Measure> calcMeasureList = getCalcMeasureList();
        for (Measure calcMeasure : calcMeasureList) {
            calcOrdMap.put(calcMeasure.getNumber(), calcMeasure.getOrdMeasure().getNumber());
        }

        return calcOrdMap;
    }

    /**
     * 返回设置了分析期间类型的计算度量-分析期间类型MAP
     *
     * @return 度量-分析期间类型MAP
     */
    public Map<String, String> getCalcMeasureAttrMap() {
        // Leaves out calculated measures whose aggregation attribute is empty, so an absent key
        // marks a measure without one.
        Map<String, String> calcAttrMap = new HashMap<>(16);

        List<Measure> calcMeasureList = getCalcMeasureList();
        for (Measure calcMeasure : calcMeasureList) {
            String periodAggAttr = calcMeasure.getPeriodAggAttr();
            if (StringUtils.isNotEmpty(periodAggAttr)) {
                calcAttrMap.put(calcMeasure.getNumber(), periodAggAttr);
            }
        }

        return calcAttrMap;
    }

}
