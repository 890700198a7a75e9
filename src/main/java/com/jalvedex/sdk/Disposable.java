/*
 * An interface with one method, dispose, that takes and returns nothing.
 */
package com.jalvedex.sdk;

public interface Disposable {
    void dispose();
}
