/*
 * Builds the dimension view of an analysis model from its dimension_entry rows. Each row becomes a
 * Dimension keyed by its number, in entry order, and the org, period and account dimensions are
 * picked out by their necessity. Construction throws unless both an org and a period dimension
 * were found. parseDimensionDisplayFields then turns the map into display fields, expanding each
 * database-type dimension into one field per configured base field.
 */
package kd.fi.pa.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 分析模型维度
 */
public class AnalysisModelDimension extends BaseAnalysisModel {
    private static final long serialVersionUID = 4725403714596556533L;

    /**
     * 维度MAP k维度编码 v维度
     */
    private LinkedHashMap<String, Dimension> dimensionMap;

    /**
     * 组织维度
     */
    private Dimension orgDim;
    /**
     * 期间维度
     */
    private Dimension periodDim;
    /**
     * 科目维度
     */
    private Dimension accountDim;

    /**
     * 哈希进数据库维度
     */
    private List<String> hashDimensionNumberList;

    public AnalysisModelDimension(DynamicObject analysisModelDy) {
        super(analysisModelDy);
        this.init();
    }

    public AnalysisModelDimension(Long analysisModelId) {
        super(analysisModelId);
        this.init();
    }

    private void init() {
        initModelDimension();
    }

    private void initModelDimension()  {
        dimensionMap = new LinkedHashMap<>(16);

        //分录
        DynamicObjectCollection dimensionEntry = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        // Copies the row's field codes and names onto the Dimension here, because the Dimension
        // constructor reads only the referenced dimension object. A repeated dimension number
        // replaces the earlier Dimension but keeps its first position in the map.
        for (DynamicObject entry : dimensionEntry) {
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(entry.getString("necessity_dim"));
            Dimension dimension = new Dimension(entry.getDynamicObject("dimension"), necessity);
            dimension.setFieldNumbers(entry.getString("field_number_tag"));
            dimension.setFieldNames(entry.getString("field_name"));
            dimensionMap.put(dimension.getNumber(), dimension);

            // If several rows share a necessity, the last one seen is kept.
            if (DimensionNecessityEnum.ORG == necessity) {
                orgDim = dimension;
            }
            else if (DimensionNecessityEnum.PERIOD == necessity) {
                periodDim = dimension;
            }
            else if (DimensionNecessityEnum.ACCOUNT == necessity) {
                accountDim = dimension;
            }
        }

        //组织和期间维度必须要有 其他可为空
        if (orgDim == null) {
            throw new KDBizException("org dimension must not be null");
        }
        if (periodDim == null) {
            throw new KDBizException("period dimension must not be null");
        }

        //分析模型维度哈希入库字段
        hashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModelDy);
    }

    /**
     * 维度数据库字段-数据字段MAP
     *
     * @return K数据库字段 V数据字段
     */
    public Map<String, DimensionField> parseDimensionDisplayFields() {
        return this.parseDimensionDisplayFields(false);
    }

    /**
     * 维度数据字段-数据字段MAP
     *
     * @param includeIdField 是否包含数据库维度的id字段
     * @return K数据库字段 V数据字段
     */
    public Map<String, DimensionField> parseDimensionDisplayFields(boolean includeIdField) {
        // For database-type dimensions, keys are "dimensionNumber.fieldCode" and labels are
        // "dimensionName.fieldName". For example, number cust, name Customer, codes "code,name"
        // and names "Code,Name" give cust.code labelled Customer.Code and cust.name labelled
        // Customer.Name.
        Map<String, DimensionField> fieldMap = new LinkedHashMap<>();

        for (Dimension dimension : dimensionMap.values()) {
            PADimensionTypeEnum dimensionTypeEnum = dimension.getDimensionType();
            if (dimensionTypeEnum.isDataBaseType()) {
                String dimensionNumber = dimension.getNumber();
                String dimensionName   = dimension.getName();
                List<String> displayFieldNums  = dimension.getDisplayFieldNums();
                List<String> displayFieldNames = dimension.getDisplayFieldNames();
                // count uses the shorter of the two lists, so a comma-separated field code or
                // name without a counterpart is skipped.
                int count = Math.min(displayFieldNums.size(), displayFieldNames.size());
                for (int i=0; i<count; i++) {
                    String fieldNumber = String.format("%1$s.%2$s", dimensionNumber, displayFieldNums.get(i));
                    String fieldName = String.format("%1$s.%2$s", dimensionName, displayFieldNames.get(i));
                    fieldMap.put(fieldNumber, new DimensionField(fieldNumber, fieldName, dimension));
                }
                // 包含数据库维度的id字段
                if (includeIdField) {
                    // computeIfAbsent keeps any entry for "number.id" already produced from the
                    // display list rather than replacing it.
                    final String dimIdField = dimensionNumber + ".id";
                    final String dimIdName  = dimensionName + ".id";
                    fieldMap.computeIfAbsent(dimIdField, key -> new DimensionField(dimIdField, dimIdName, dimension));
                }
            }
            else {
                // A non-database dimension contributes one field, keyed by its bare dimension
                // number and labelled with its name.
                String fieldNumber = dimension.getNumber();
                String fieldName = dimension.getName();
                fieldMap.put(fieldNumber, new DimensionField(fieldNumber, fieldName, dimension));
            }
        }

        return fieldMap;
    }

    /**
     * Returns the live map, so changes made through it affect this model view.
     */
    public LinkedHashMap<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    /**
     * Returns a fresh list, so changing it leaves the map untouched.
     */
    public List<String> getDimensionNumberList() {
        return new ArrayList<>(dimensionMap.keySet());
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public Dimension getAccountDim() {
        return accountDim;
    }

    public List<String> getHashDimensionNumberList() {
        return hashDimensionNumberList;
    }
}
