/* Stand-in for the host class kd.bos.algo.Field: a named, typed column of a data set. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name the field is shown and selected by; a field built from a name and a type has its name. */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Field copy() {
        return new Field(name, dataType);
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
