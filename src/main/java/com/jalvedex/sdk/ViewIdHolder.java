package com.jalvedex.sdk;

/**
 * A page widget known to its page by a view id.
 */
public interface ViewIdHolder {

  /**
   * The id the page uses to address this widget.
   */
  public String getViewId();

}
