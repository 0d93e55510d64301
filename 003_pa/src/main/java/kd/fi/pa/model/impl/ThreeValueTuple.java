package kd.fi.pa.model.impl;

import java.io.Serializable;

/**
 * A mutable triple: key, element and value.
 */
public class ThreeValueTuple<K, E, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;

    private E element;

    private V value;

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

    public void setElement(E element) {
        this.element = element;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + element + ", " + value + ")";
    }
}
