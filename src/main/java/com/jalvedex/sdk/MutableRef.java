package com.jalvedex.sdk;

/**
 * Holder for a value a method hands back through a parameter.
 */
public final class MutableRef<T> {
    public T value;
}
