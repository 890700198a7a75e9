/*
 * Runnable that skips runTask once cancelTask has set the cancelled flag, and swallows any
 * exception runTask throws.
 */
package com.jalvedex.sdk;

public abstract class CancelableTask
  implements Runnable
{
  public boolean cancelled = false;

  public static void cancelTask(CancelableTask ct) {
    if (ct != null)
      ct.cancelled = true;
  }

  public void run() {
    if (!(this.cancelled)) {
      try {
        runTask();
      } catch (Exception e) {
      }
    }
  }

  protected abstract void runTask();
}
