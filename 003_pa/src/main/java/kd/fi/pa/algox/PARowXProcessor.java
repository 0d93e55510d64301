/*
 * Reads and writes one RowX by field name, turning each name into an index through its RowMeta.
 * Unknown names raise no error: reads return null and writes are skipped. The processor keeps the
 * row it was given rather than a copy, so updates change that same RowX, and each update returns
 * this for chaining.
 */
package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PARowXProcessor implements Serializable {
    private static final long serialVersionUID = 644540580786607676L;
    private final RowMeta rowMeta;
    private final RowX rowX;

    public PARowXProcessor(RowMeta rowMeta, RowX rowX) {
        this.rowMeta = rowMeta;
        this.rowX = rowX;
    }

    // region getValue
    @SuppressWarnings("unchecked")
    public <T> T getValue(String fieldName) {
        // The lookup is asked not to throw, and any negative index is treated as a missing field.
        int index = rowMeta.getFieldIndex(fieldName, false);
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // assigns the result.
        return (index >= 0) ? (T) rowX.get(index) : null;
    }

    public Map<String, Object> getValue(List<String> fieldNameList) {
        // Duplicate names in the list collapse to one key, and missing fields map to null.
        Map<String, Object> fieldValueMap = new HashMap<>(fieldNameList.size());
        for (String fieldName : fieldNameList) {
            Object value = this.getValue(fieldName);
            fieldValueMap.put(fieldName, value);
        }
        return fieldValueMap;
    }

    public Object[] getValues(List<String> fieldNameList) {
        // One slot per name, in list order, with duplicates repeated and null for unknown fields.
        Object[] dimValues = new Object[fieldNameList.size()];
        for (int i = 0; i < fieldNameList.size(); i++) {
            String fieldName = fieldNameList.get(i);
            Object value = this.getValue(fieldName);
            dimValues[i] = value;
        }
        return dimValues;
    }

    public DataType getValueType(String fieldName) {
        Field field = rowMeta.getField(fieldName, false);
        return field != null ? field.getDataType() : null;
    }

    /**
     * Treats a type's blank value as absent. For String fields "" or a single space gives null,
     * and for Long and Integer fields 0 gives null. Example: a Long field holding 0L returns null,
     * and one holding 5L returns 5L. Other types pass through unchanged.
     */
    public Object getValueSpecial(String fieldName) {
        Object fieldValue = getValue(fieldName);
        DataType fieldDataType = getValueType(fieldName);

        if (fieldValue == null || fieldDataType == null) {
            return null;
        }

        boolean emptyValueFlag = false;
        if (fieldDataType instanceof StringType) {
            emptyValueFlag = " ".equals(fieldValue) || "".equals(fieldValue);
        }
        if (fieldDataType instanceof LongType) {
            // Expects the stored value to be a Long, as updateValueSpecial ensures when an Integer
            // is written to a long field.
            emptyValueFlag = ((Long) fieldValue == 0);
        }
        if (fieldDataType instanceof IntegerType) {
            emptyValueFlag = (Integer) fieldValue == 0;
        }

        return emptyValueFlag ? null : fieldValue;
    }
    //endregion

    // region updateValue
    public PARowXProcessor updateValue(String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            rowX.set(index, value);
        }
        return this;
    }

    public PARowXProcessor updateValue(Map<String, Object> fieldValueMap) {
        for (Map.Entry<String,Object>entry:fieldValueMap.entrySet()) {
            this.updateValue(entry.getKey(),entry.getValue());
        }
        return this;
    }

    /**
     * Widens an Integer to Long when the field's type accepts long, so readers that cast to Long,
     * such as getValueSpecial, get a Long. Example: 7 written to a long field is stored as 7L. Any
     * other value is stored as given.
     */
    public PARowXProcessor updateValueSpecial(String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            DataType dataType =rowMeta.getDataType(index);
            if(dataType.acceptsType(DataType.LongType) && value instanceof Integer){
                rowX.set(index,((Integer)value).longValue());
            }else {
                rowX.set(index,value);
            }
        }
        return this;
    }
    //endregion

    //region getter
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public RowX getRowX() {
        return rowX;
    }
    //endregion
}
