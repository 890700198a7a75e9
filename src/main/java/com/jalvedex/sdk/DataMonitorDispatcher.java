/*
 * Listeners register and unregister under a lock on the list. fireDataStateChanged calls each live
 * listener with the source given at construction.
 */
package com.jalvedex.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tells the listeners of one source about its changes. Listeners are held weakly; one that returns
 * true from onDataStateChanged is removed.
 */
public final class DataMonitorDispatcher<T extends ObservableData> {
  private final T source;

  private final ArrayList<WeakReference<DataStateListener>> listeners =
      new ArrayList<WeakReference<DataStateListener>>(2);

  public DataMonitorDispatcher(T source) {
    this.source = source;
  }

  public void registerMonitor(DataStateListener dsl) {
    synchronized (listeners) {
      StringUtils.add(listeners, dsl);
    }
  }

  public void unregisterMonitor(DataStateListener dsl) {
    synchronized (listeners) {
      StringUtils.remove(listeners, dsl);
    }
  }

  @SuppressWarnings("unchecked")
  public void fireDataStateChanged() {
    ArrayList<WeakReference<DataStateListener>> copy;
    synchronized (listeners) {
      // Calling the listeners on a copy, outside the lock, lets them register or unregister during
      // the callback without breaking the loop.
      copy = new ArrayList<WeakReference<DataStateListener>>(listeners);
    }
    for (WeakReference<DataStateListener> ref : copy) {
      DataStateListener dsl = ref.get();
      // A cleared reference is dropped too; remove(ref) takes out that same reference object.
      if (dsl == null || dsl.onDataStateChanged(source)) {
        synchronized (listeners) {
          listeners.remove(ref);
        }
      }
    }
  }
}
