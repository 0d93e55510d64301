package kd.fi.pa.model.impl;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Id, number and name of a base-data object, read from its DynamicObject. Subclasses
 * read their own fields after calling loadFromDynamicObject.
 */
public class BasePropModel implements Serializable {

    private static final long serialVersionUID = -1504307426387102311L;

    /**
     * id
     */
    protected Object id;

    /**
     * number
     */
    protected String number;

    /**
     * name
     */
    protected String name;

    /**
     * Being transient, the DynamicObject is lost when this is serialized: on the copy
     * getSourceDynamicObject returns null, while id, number and name remain.
     */
    private transient DynamicObject sourceDynamicObject;

    /**
     * Keeps the object and its id; number and name are read only when fetchBaseValue is true. A
     * null object throws NullPointerException.
     */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        this.sourceDynamicObject = sourceDynamicObject;
        this.id = sourceDynamicObject.getPkValue();
        // Without fetchBaseValue, number and name keep whatever they held before, which is null on
        // a fresh object.
        if (fetchBaseValue) {
            this.number = sourceDynamicObject.getString("number");
            this.name = sourceDynamicObject.getString("name");
        }
    }

    /** Loads with the number and name read as well. */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        loadFromDynamicObject(sourceDynamicObject, true);
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public DynamicObject getSourceDynamicObject() {
        return sourceDynamicObject;
    }
}
