/*
 * Callback that receives an ObservableData whose state changed and returns a boolean.
 */
package com.jalvedex.sdk;

public interface DataStateListener<PT extends ObservableData>
{
  public boolean onDataStateChanged(PT data);
}
