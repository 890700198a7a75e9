package com.jalvedex.sdk;

/**
 * Callback raised when an ObservableData changes state.
 */
public abstract interface DataStateListener<PT extends ObservableData>
{
  public abstract boolean onDataStateChanged(PT data);
}
