/*
 * Holds three values of independent types. IExcelExportHandler.importData returns its result in
 * one: the message as key, the imported data as element and the per-row errors as value.
 */
package kd.fi.pa.model.impl;

import java.io.Serializable;

/**
 * A triple: key, element and value; only the key can be changed after construction.
 */
public class ThreeValueTuple<K, E, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;

    private final E element;

    private final V value;

    public ThreeValueTuple(K key, E element, V value) {
        this.key = key;
        this.element = element;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public E getElement() {
        return element;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Each part goes through string concatenation, so a null part prints as "null", e.g.
        // "(null, data, {})".
        return "(" + key + ", " + element + ", " + value + ")";
    }
}
