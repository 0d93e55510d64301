/*
 * All derived data is built eagerly in the constructor when a rule is given. With a null rule, the
 * list and map stay empty and the count stays 0. initMeasureNumbers collects distinct measure
 * numbers in entry order. initFlagEntry turns flag rows into small maps keyed by seq. The holding
 * fields are ArrayList and HashMap, which are serializable.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.utils.PAUtil;

/**
 * Allocation rule settings prepared at construction: the numbers of the measures to allocate and
 * the allocation flag rows (分摊标识) keyed by their seq.
 */
public class AllocationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = -5529001283771436052L;

    private final AllocationRule allocationRule;

    /**
     * Distinct measure numbers, in measure-entry order.
     */
    private ArrayList<String> allocationMeasureNumberList = new ArrayList<>();

    /**
     * Size of the whole flag entry, including rows skipped for lacking a target dimension, so it
     * can exceed the map's size; it stays 0 when flags are off.
     */
    private int allocationFlagEntryCount = 0;

    /**
     * Keys are seq values as strings, e.g. "1"; rows with the same seq overwrite one another.
     */
    private HashMap<String, Map<String, Object>> allocationFlagMap = new HashMap<>();

    public AllocationRuleConfigDTO(AllocationRule allocationRule) {
        this.allocationRule = allocationRule;
        // initConfig reads the rule's entries, so with a null rule it is skipped and everything
        // stays empty.
        if (allocationRule != null) {
            initConfig();
        }
    }

    @Override
    public final void initConfig() {
        initMeasureNumbers();
        initFlagEntry();
    }

    private void initMeasureNumbers() {
        DynamicObjectCollection measureEntry = allocationRule.getMeasureEntry();
        // A rule without a measure entry leaves the list empty.
        if (measureEntry == null) {
            return;
        }
        for (DynamicObject measureRow : measureEntry) {
            DynamicObject measureDy = measureRow.getDynamicObject("fbasedataid");
            // Rows without measure basedata are skipped, and the contains check keeps only the
            // first occurrence of each number, e.g. rows A, B, A give [A, B].
            if (measureDy != null && !allocationMeasureNumberList.contains(measureDy.getString("number"))) {
                allocationMeasureNumberList.add(measureDy.getString("number"));
            }
        }
    }

    /**
     * Each flag row becomes a map with flagtype, targetdimnumber, sourcedimnumber (sender flags)
     * and value (constant flags, typed like the target dimension column), keyed by the row's seq.
     */
    private void initFlagEntry() {
        DynamicObjectCollection flagEntry = allocationRule.getFlagEntry();
        // Flag rows are read only when isAddShareFlag is on; otherwise the map stays empty and the
        // count stays 0.
        if (!allocationRule.isAddShareFlag() || flagEntry == null) {
            return;
        }
        for (DynamicObject flagRow : flagEntry) {
            DynamicObject targetDimDy = flagRow.getDynamicObject("f_targetdim");
            if (targetDimDy == null) {
                continue;
            }
            String flagType = flagRow.getString("f_flagtype");
            Map<String, Object> valueMap = new HashMap<>(4);
            valueMap.put("flagtype", flagType);
            valueMap.put("targetdimnumber", targetDimDy.getString("number"));
            DynamicObject sourceDimDy = flagRow.getDynamicObject("f_sourcedim");
            if (sourceDimDy != null) {
                valueMap.put("sourcedimnumber", sourceDimDy.getString("number"));
            }
            String value = flagRow.getString("f_value");
            // Only VALUE flags with a non-empty f_value get a value key; other flags carry none.
            if (AllocationFlagEnum.VALUE.getCode().equals(flagType) && StringUtils.isNotEmpty(value)) {
                // A basedata dimension stores the id of its source entity; without a source it is
                // an assistant data item.
                DynamicObject dimensionSourceDy = targetDimDy.getDynamicObject("dimensionsource");
                String dimensionSource = dimensionSourceDy != null ? dimensionSourceDy.getString("number") : "bos_assistantdata_detail";
                DataType dimDataType = ModelUtil.getDimDataType(targetDimDy.getString("dimensiontype"), dimensionSource);
                // When ModelUtil reports LongType for the dimension, the text goes through
                // PAUtil.safeToLong, e.g. "1001" becomes 1001L; any other type keeps the string.
                valueMap.put("value", dimDataType == DataType.LongType ? PAUtil.safeToLong(value) : value);
            }
            allocationFlagMap.put(String.valueOf(flagRow.getInt("seq")), valueMap);
        }
        allocationFlagEntryCount = flagEntry.size();
    }

    public AllocationRule getAllocationRule() {
        return allocationRule;
    }

    /**
     * Returns the list itself, not a copy, so callers share it.
     */
    public List<String> getAllocationMeasureNumberList() {
        return allocationMeasureNumberList;
    }

    public int getAllocationFlagEntryCount() {
        return allocationFlagEntryCount;
    }

    /**
     * Returns the live map, so changes by callers are seen by every reader.
     */
    public Map<String, Map<String, Object>> getAllocationFlagMap() {
        return allocationFlagMap;
    }
}
