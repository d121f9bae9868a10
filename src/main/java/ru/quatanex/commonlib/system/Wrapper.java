/*
 * Mutable holder through which parseLine changes the block later records write into.
 */
package ru.quatanex.commonlib.system;

public class Wrapper<T> {
    private T mRef;

    public Wrapper(T ref) {
        mRef = ref;
    }

    public T getRef() {
        return mRef;
    }

    public void setRef(T ref) {
        mRef = ref;
    }
}
