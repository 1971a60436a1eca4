package com.ak.util;

/**
 * Interface providing easy way to save and load data
 */
public interface Storage<T> {
    void save(T input);
    /**
     * There are two load forms: one takes a target object, the other returns a value.
     */
    void load(T output);
    T load();
}
