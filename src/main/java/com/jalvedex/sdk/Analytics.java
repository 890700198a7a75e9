package com.jalvedex.sdk;

/**
 * Provides a set of analytics methods.
 */
public final class Analytics {
  private Analytics() {
  }

  private static boolean initialized = false;

  /**
   * Starts the analytics tracker once, with a dispatch interval of 60.
   *
   * @see #stop()
   */
  public static void init() {
    try {
      // initialized is set only after start() returns. If start throws, a later init() tries
      // again.
      if (!initialized) {
        AnalyticsTracker.getInstance().start("UA-XXXXXXXX-X", 60,
            PapayaSocialSdk.getInstance().getApplicationContext());
      }
      initialized = true;
    } catch (Exception e) {
    }
  }

  /**
   * Dispatches any pending data and stops the tracker.
   *
   * @see #init()
   */
  public static void stop() {
    // Dispatch and stop are wrapped separately, so a failed dispatch still stops the tracker.
    if (initialized) {
      try {
        AnalyticsTracker.getInstance().dispatch();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        AnalyticsTracker.getInstance().stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      initialized = false;
    }
  }

  /**
   * Tracks an event.
   *
   * @param category
   *          the event category.
   * @param action
   *          the event action.
   * @param label
   *          the event label.
   * @param value
   *          the event value.
   */
  public static void trackEvent(String category, String action, String label, int value) {
    trackEvent(category, action, label, value, false);
  }

  /**
   * Tracks an event.
   *
   * @param categoryId
   *          the event category.
   * @param actionId
   *          the event action.
   * @param labelId
   *          the event label.
   * @param data
   *          the event value.
   * @param forced
   *          true if the data should be dispatched immediately.
   */
  public static void trackEvent(String categoryId, String actionId, String labelId, int data, boolean forced) {
    // Tracker errors are swallowed, so tracking never throws to the caller.
    try {
      AnalyticsTracker.getInstance().trackEvent(categoryId, actionId, labelId, data);
      if (forced) AnalyticsTracker.getInstance().dispatch();
    } catch (Exception e) {
    }
  }

  /**
   * Tracks a page view.
   *
   * @param pageURL
   *          the URL of the page.
   */
  public static void trackPageView(String pageURL) {
    trackPageView(pageURL, false);
  }

  /**
   * Tracks a page view.
   *
   * @param pageURL
   *          the URL of the page.
   * @param forced
   *          true if the data should be dispatched immediately.
   */
  public static void trackPageView(String pageURL, boolean forced) {
    // A null URL is ignored.
    if (pageURL != null) {
      try {
        AnalyticsTracker.getInstance().trackPageView(pageURL);
        if (forced) AnalyticsTracker.getInstance().dispatch();
      } catch (Exception e) {
      }
    }
  }
}
