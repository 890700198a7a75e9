/*
 * Shares PapayaWebViews across controllers through a single static instance. getWebView counts
 * back-to-back requests from the same controller in refCount. When the pool grows past its limits
 * it asks PapayaWebController to free views. It then prefers a free view already showing the
 * requested URL, then the oldest free view, and otherwise creates a new one. freeWebView moves a
 * view from the active list to the free list, and freeWebViews closes and forgets every free view.
 */
package com.jalvedex.sdk;

import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * Process-wide pool of PapayaWebViews. Released views wait in freeViews for reuse, and views
 * handed out are tracked in activeViews.
 */
final public class WebViewPool implements Disposable {

  private static WebViewPool instance = new WebViewPool();

  public static WebViewPool getInstance() {
    return instance;
  }

  private int refCount;
  private WeakReference<PapayaWebController> controllerRef;
  private ArrayList<PapayaWebView> freeViews;
  private ArrayList<PapayaWebView> activeViews;

  private WebViewPool() {
    freeViews = new ArrayList<PapayaWebView>(8);
    activeViews = new ArrayList<PapayaWebView>(8);
    refCount = 0;
  }

  public void dispose() {
    freeWebViews();
    activeViews.clear();
  }

  /**
   * A free view matches only if it is recyclable, was not loaded from a string, and has the same
   * URL text as the request.
   */
  protected int findReuseWebViewIndex(URL url) {
    if (url != null) {
      String urlStr = url.toString();
      for (int i = 0; i < freeViews.size(); i++) {
        PapayaWebView wv = freeViews.get(i);
        if (wv.isRecylable() && !wv.isLoadFromString()) {
          if (wv.getPapayaURL() != null &&
              urlStr.equals(wv.getPapayaURL().toString())) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  public void freeWebView(PapayaWebView webView) {
    if (webView != null) {
      webView.setVisibility(View.INVISIBLE);
      webView.setController(null);
      webView.setDelegate(null);
      // A view that is not in activeViews is still added to the free list.
      freeViews.add(webView);
      activeViews.remove(webView);
    }
  }

  public void freeWebViews() {
    try {
      for (int i = 0; i < freeViews.size(); i++) {
        try {
          PapayaWebView webView = freeViews.get(i);
          AndroidUtils.removeFromSuperView(webView);
          // Each free view is told through the page's webdestroyed() before it closes. A failure
          // on one view does not stop the rest, and the list is cleared in any case.
          webView.noWarnCallJS("webdestroyed", "webdestroyed();");
          webView.close();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
    freeViews.clear();
  }

  public PapayaWebView getWebView(PapayaWebController controller) {
    return getWebView(controller, null, null);
  }

  public PapayaWebView getWebView(PapayaWebController controller, URL url, MutableRef<Boolean> reusedRef) {
    PapayaWebView webView = null;
    if (reusedRef != null) reusedRef.value = Boolean.FALSE;
    // refCount counts consecutive requests from one controller and resets to 1 when a different
    // controller asks.
    if (controllerRef != null && controllerRef.get() == controller) {
      refCount ++;
    } else {
      controllerRef = new WeakReference<PapayaWebController>(controller);
      refCount = 1;
    }

    // at most 4 web views are kept before older ones get recycled
    if (activeViews.size() > 4) {
      PapayaWebController.freeWebViews(1, controller, true);
    }

    int reuseIdx = findReuseWebViewIndex(url);
    if (reuseIdx != -1) {
      // A reuse match adds no new view, so it is taken back out of the count.
      refCount --;
    } else if (freeViews.size() < refCount &&
               freeViews.size() + activeViews.size() >= 4) {
      PapayaWebController.freeWebViews(1, controller, false);
    }

    if (!freeViews.isEmpty()) {
      if (reuseIdx != -1) {
        webView = freeViews.remove(reuseIdx);
        if (reusedRef != null) reusedRef.value = Boolean.TRUE;
      }
      if (webView == null &&
          freeViews.size() + activeViews.size() >= 4) {
        // When below 4 views in total, a new view is created rather than taking a non-matching
        // free one.
        webView = freeViews.remove(0);
      }
    }
    if (webView == null) {
      webView = new PapayaWebView(controller.getContext());
    }
    // Every view handed out is tracked as active, whether reused or new, until freeWebView returns
    // it.
    activeViews.add(webView);

    controller.configWebView(webView);
    return webView;
  }

}
