package com.jalvedex.sdk;

/**
 * Tells the page of a web screen that comes back to the front that it appeared again.
 */
final public class ResumeManager {

  /**
   * Built eagerly, so getInstance needs no lock.
   */
  private static ResumeManager instance = new ResumeManager();

  public static ResumeManager getInstance() {
    return instance;
  }

  private ResumeManager() {
  }

  /**
   * A controller that shows no page yet (first resume) or is null is left alone.
   */
  public void resume(PapayaWebController controller) {
    if (controller != null) {
      // Runs webappeared(false) in the page on every resume of a non-null controller.
      controller.noWarnCallJS("webappeared", "webappeared(false)");
    }
  }

}
