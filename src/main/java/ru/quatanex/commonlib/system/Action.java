package ru.quatanex.commonlib.system;

/**
 * A callback that receives one value.
 */
public interface Action<T> {
    void doAction(T value);
}
