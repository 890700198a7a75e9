package com.jalvedex.sdk;

/**
 * Owned by the SDK and by each web controller, and disposed with them. It keeps no state of its
 * own, so disposing it has nothing to free.
 */
final public class UiHelper implements Disposable {

  /**
   * Does nothing, so calling it more than once is harmless.
   */
  public void dispose() {
  }

}
