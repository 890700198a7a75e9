package com.jalvedex.sdk;

/**
 * Data whose registered DataStateListeners are told when it changes.
 */
public interface ObservableData {
  void registerMonitor(DataStateListener dsl);

  void unregisterMonitor(DataStateListener dsl);

  void fireDataStateChanged();
}
