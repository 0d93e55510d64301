/*
 * Builds an in-memory view of an analysis model from its stored object. loadFromDynamicObject
 * reads the dimension and measure entries, batch-loads the dimensions and measures they reference,
 * and sorts them into grouped lists. Dimensions whose entry carries a necessity code go under key
 * 1 and the rest under key 2. Measures are grouped by their measure type code. Along the way it
 * captures the org and period dimensions, the period source number, the account dimension number
 * and its group id. The getters only read state filled by loading or by the add methods, and both
 * maps stay null until their first add.
 */
package kd.fi.pa.model.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 分析模型Model
 */
public class PAAnalysisModelModel extends BasePropModel {
    private static Log logger = LogFactory.getLog(PAAnalysisModelModel.class);
    private static final long serialVersionUID = 2736669290109976384L;

    /**
     * Keys of dimensionMap: 1 holds dimensions whose entry has a non-blank necessity code, and 2
     * holds all the others.
     */
    private static final int DIMENSION_TYPE_FIX = 1;
    private static final int DIMENSION_TYPE_OTHER = 2;

    private Map<Integer, List<PADimensionModel>> dimensionMap;
    /**
     * Measures keyed by the MeasureTypeEnum code and filled through addMeasure.
     */
    private Map<Integer, List<PAMeasureModel>> measureMap;

    private String modelEntity;

    private PADimensionModel orgDim;
    private PADimensionModel periodDim;

    private String periodDimNumber;

    /**
     * Stays null unless a loaded dimension matches the period necessity number.
     */
    private String periodSourceNumber = null;

    private String accountDimNumber;

    /**
     * Stays null when no entry carries the account necessity code.
     */
    private Long accountTableId;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        // The parent loads the base properties before the entries are read.
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        DynamicObjectCollection dimensionEntry = sourceDynamicObject.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = sourceDynamicObject.getDynamicObjectCollection("measure_entry");
        //必须维度
        Set<String> necessityDimSet = new HashSet<>(3);
        // Both arrays are sized to their entry counts and filled by index i in entry order, so
        // each slot holds one referenced primary key.
        Object[] dimensionIds = new Object[dimensionEntry.size()];
        Object[] measureIds = new Object[measureEntry.size()];
        String necessityDim;
        DynamicObject dimension;
        // Empty defaults let the orgNumber.equals and periodNumber.equals calls below run even
        // when no org or period entry exists.
        String orgNumber = "", periodNumber = "";
        int i = 0;
        for (final DynamicObject dynamicObject : dimensionEntry) {
            necessityDim = dynamicObject.getString("necessity_dim");
            dimension = dynamicObject.getDynamicObject("dimension");
            dimensionIds[i] = dimension.getPkValue();
            // Necessity is recorded by dimension number, and the later sort into fix or other
            // groups matches on that number, not on the id.
            if (StringUtils.isNotBlank(necessityDim)) {
                String dimNumber = dimension.getString("number");
                necessityDimSet.add(dimNumber);
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    orgNumber = dimNumber;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    periodNumber = dimNumber;
                    periodDimNumber = dimNumber;
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    accountDimNumber = dimNumber;
                    //pa_dimension.group_id指向科目体系
                    accountTableId = (Long) dimension.get("group_id");
                }
            }
            i++;
        }

        i = 0;
        for (final DynamicObject dynamicObject : measureEntry) {
            //  取指标id
            DynamicObject measure = dynamicObject.getDynamicObject("measure");
            measureIds[i] = measure.getPkValue();
            i++;
        }
        // Dimensions are loaded in one batch. The org and period slots are then filled from these
        // loaded copies, not from the entry objects.
        DynamicObject[] dimensionCols = PADimensionHelper.loadDimension(dimensionIds);
        for (DynamicObject dim : dimensionCols) {
            String number = dim.getString("number");
            PADimensionModel dimensionModel = new PADimensionModel();
            dimensionModel.loadFromDynamicObject(dim, true);
            if (necessityDimSet.contains(number)) {
                this.addFixDim(dimensionModel);
                if (orgNumber.equals(number)) {
                    orgDim = dimensionModel;
                } else if (periodNumber.equals(number)) {
                    periodDim = dimensionModel;
                    // The period source number is read from the loaded dimension's dimensionsource
                    // reference.
                    periodSourceNumber = dim.getString("dimensionsource.number");
                }
            } else {
                this.addOtherDim(dimensionModel);
            }
        }

        // Measures are loaded only after every dimension is grouped, because calculation measures
        // find their dimension through getDim, which searches dimensionMap.
        DynamicObject[] measureCols = PAMeasureHelper.loadMeasure(measureIds);
        for (DynamicObject measure : measureCols) {
            PAMeasureModel measureModel = new PAMeasureModel();
            measureModel.loadFromDynamicObject(measure, true);
            MeasureTypeEnum measureType = measureModel.getMeasureType();
            if (MeasureTypeEnum.CALCULATION == measureType) {
                DynamicObject dimensionObject = measure.getDynamicObject("dimension");
                // getDim matches with equals, so the key must have the same boxed type as the
                // model id. If nothing matches, the measure's dimension is set to null.
                PADimensionModel dimensionModel = this.getDim(dimensionObject.getPkValue());
                measureModel.setDimension(dimensionModel);
            }
            // Grouped by the same enum code that getCalMeasure and getOrdinaryMeasure look up.
            this.addMeasure(measureType.getCode(), measureModel);
        }

        // modelEntity is derived from the raw source object through AnalysisModelTable,
        // independent of the lists built above.
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(sourceDynamicObject);
        modelEntity = analysisModelTable.buildSummaryEntityNum();
    }

    public String getModelEntity() {
        return modelEntity;
    }

    public List<PADimensionModel> getOtherDim() {
        return this.dimensionMap.get(DIMENSION_TYPE_OTHER);
    }

    public List<PADimensionModel> getFixDim() {
        return this.dimensionMap.get(DIMENSION_TYPE_FIX);
    }

    /**
     * Returns a new list with the other dimensions first and the fix dimensions second. A missing
     * group is skipped, so the list is empty when neither group was filled.
     */
    public List<PADimensionModel> getAllDim() {
        List<PADimensionModel> list = new ArrayList<>(2);
        List<PADimensionModel> otherList = this.dimensionMap.get(DIMENSION_TYPE_OTHER);
        logger.info("model otherList :%s ", otherList);
        if (otherList != null) {
            list.addAll(otherList);
        }
        List<PADimensionModel> fixList = this.dimensionMap.get(DIMENSION_TYPE_FIX);
        logger.info("model fixList :%s ", fixList);
        if (fixList != null) {
            list.addAll(fixList);
        }
        return list;
    }

    /**
     * Linear search over both groups that returns the first dimension whose id equals the given
     * id, or null if none does.
     */
    public PADimensionModel getDim(Object id) {
        for (List<PADimensionModel> list : dimensionMap.values()) {
            for (PADimensionModel model : list) {
                if (id.equals(model.getId())) {
                    return model;
                }
            }
        }
        return null;
    }

    public void addFixDim(PADimensionModel dimension) {
        this.addDim(DIMENSION_TYPE_FIX, dimension);
    }

    public void addOtherDim(PADimensionModel dimension) {
        this.addDim(DIMENSION_TYPE_OTHER, dimension);
    }

    /**
     * Creates the map and the group list lazily, so a group key exists only after its first
     * dimension is added. Insertion order within a group is kept.
     */
    public void addDim(Integer dimensionType, PADimensionModel dimension) {
        if (dimensionMap == null) {
            this.dimensionMap = new HashMap<>(2);
        }
        List<PADimensionModel> list = this.dimensionMap.get(dimensionType);
        if (list == null) {
            list = new ArrayList<>(2);
            this.dimensionMap.put(dimensionType, list);
        }
        list.add(dimension);
    }

    /**
     * Follows the same lazy creation as addDim, keyed by measure type code.
     */
    public void addMeasure(Integer measureType, PAMeasureModel measure) {
        if (measureMap == null) {
            this.measureMap = new HashMap<>(2);
        }
        List<PAMeasureModel> list = this.measureMap.get(measureType);
        if (list == null) {
            list = new ArrayList<>(2);
            this.measureMap.put(measureType, list);
        }
        list.add(measure);
    }

    public List<PAMeasureModel> getCalMeasure() {
        return this.measureMap.get(MeasureTypeEnum.CALCULATION.getCode());
    }

    public List<PAMeasureModel> getOrdinaryMeasure() {
        return this.measureMap.get(MeasureTypeEnum.ORDINARY.getCode());
    }

    /**
     * Collects measures into a fresh list in the declaration order of MeasureTypeEnum, skipping
     * types that have no group.
     */
    public List<PAMeasureModel> getAllMeasure() {
        List<PAMeasureModel> allMeasures = new ArrayList<>(16);
        for (MeasureTypeEnum type : MeasureTypeEnum.values()) {
            List<PAMeasureModel> measures = this.measureMap.get(type.getCode());
            if (measures != null) {
                allMeasures.addAll(measures);
            }
        }
        return allMeasures;
    }

    public PAMeasureModel findOrdinaryMeasure(String number) {
        return this.findMeasureByNumber(MeasureTypeEnum.ORDINARY, number);
    }

    public PAMeasureModel findCalMeasure(String number) {
        return this.findMeasureByNumber(MeasureTypeEnum.CALCULATION, number);
    }

    /**
     * Returns the first measure in that type's group whose number equals the given number, or null
     * when none matches.
     */
    public PAMeasureModel findMeasureByNumber(MeasureTypeEnum type, String number) {
        for (PAMeasureModel measure : measureMap.get(type.getCode())) {
            if (number.equals(measure.getNumber())) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Always returns two elements, the org dimension first and the period dimension second. Either
     * element is null when the model had no such necessity entry.
     */
    public List<PADimensionModel> getIndexDimList() {
        List<PADimensionModel> indexDimList = new ArrayList<>(2);
        indexDimList.add(orgDim);
        indexDimList.add(periodDim);
        return indexDimList;
    }

    public PADimensionModel getOrgDim() {
        return orgDim;
    }

    public PADimensionModel getPeriodDim() {
        return periodDim;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public String getPeriodSourceNumber() {
        return periodSourceNumber;
    }

    public String getAccountDimNumber() {
        return accountDimNumber;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }
}
