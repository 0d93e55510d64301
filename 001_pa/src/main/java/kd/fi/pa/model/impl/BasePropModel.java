package kd.fi.pa.model.impl;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Id, number and name of a base-data object (v1, v2, v3), read from its DynamicObject. Subclasses
 * read their own fields after calling loadFromDynamicObject.
 */
public class BasePropModel implements Serializable {

    private static final long serialVersionUID = -1504307426387102311L;

    /**
     * id
     */
    protected Object v1;

    /**
     * number
     */
    protected String v2;

    /**
     * name
     */
    protected String v3;

    private transient DynamicObject sourceDynamicObject;

    /**
     * Keeps the object and its id; number and name are read only when fetchBaseValue is true. A
     * null object throws NullPointerException.
     */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        this.sourceDynamicObject = sourceDynamicObject;
        this.v1 = sourceDynamicObject.getPkValue();
        if (fetchBaseValue) {
            this.v2 = sourceDynamicObject.getString("number");
            this.v3 = sourceDynamicObject.getString("name");
        }
    }

    /** Loads with the number and name read as well. */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        loadFromDynamicObject(sourceDynamicObject, true);
    }

    public Object getId() {
        return v1;
    }

    public String getNumber() {
        return v2;
    }

    public String getName() {
        return v3;
    }

    public DynamicObject getSourceDynamicObject() {
        return sourceDynamicObject;
    }
}
