/*
 * Holds a field name, its algo DataType and an optional default value; getField builds a new Field
 * from the name and type on each call, while the default is returned as stored.
 */
package kd.fi.pa.common.algo;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;

public class AlgoFieldValue {

    private String name;
    private DataType dataType;
    private Object defaultValue;

    /**
     * Leaves the default value null, so getDefaultValue returns null for fields built this way.
     */
    public AlgoFieldValue(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public AlgoFieldValue(String name, DataType dataType, Object defaultValue) {
        this.name = name;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    public Field getField() {
        return new Field(name, dataType);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

}
