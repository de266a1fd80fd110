package jp.co.garleren.rightsmanagement.util;

/**
 * 汎用値保持.
 * @param <T> 任意T
 */
public class ValueHolder<T> {

    /** VALUE */
    public T value;
}
