package com.jalvedex.sdk;

import android.view.View;

import java.net.URL;

/**
 * One page of a controller's history: its URL and, while it has one, the web view showing it.
 * A view taken from an entry goes back to the WebViewPool.
 */
final public class HistoryEntry {

  private URL url;
  private JsonObject titleCtx;
  private PapayaWebView webView;

  public HistoryEntry(URL url, JsonObject titleCtx) {
    this.url = url;
    this.titleCtx = titleCtx;
  }

  public void freeWebView() {
    setWebView(null);
  }

  public String getTitle() {
    return webView != null ? webView.title : null;
  }

  public JsonObject getTitleCtx() {
    return titleCtx;
  }

  public PapayaWebView getWebView() {
    return webView;
  }

  public void hideWebView() {
    if (webView != null) {
      webView.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the entry's page, at url when given. A view the entry still holds, or a free view of
   * the pool already showing the URL, is shown as it is and true is returned; otherwise a view
   * loads the page and false is returned. Without isSlide (a refresh) no loaded view is reused.
   */
  public boolean openWebView(PapayaWebController controller, URL url, boolean isSlide) {
    if (url != null) {
      this.url = url;
    }
    if (webView != null) {
      webView.setVisibility(View.VISIBLE);
      return true;
    }
    MutableRef<Boolean> reused = new MutableRef<Boolean>();
    webView = WebViewPool.getInstance().getWebView(controller, isSlide ? this.url : null, reused);
    if (Boolean.TRUE.equals(reused.value)) {
      webView.setVisibility(View.VISIBLE);
      return true;
    }
    webView.loadPapayaUri(this.url);
    return false;
  }

  /**
   * The view replaced goes back to the pool.
   */
  public void setWebView(PapayaWebView webView) {
    if (this.webView != null && this.webView != webView) {
      WebViewPool.getInstance().freeWebView(this.webView);
    }
    this.webView = webView;
  }

}
