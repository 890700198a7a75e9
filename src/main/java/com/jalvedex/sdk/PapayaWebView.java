package com.jalvedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.HashMap;

/**
 * WebView showing one page of the social server. Page events and links go to its Delegate, the
 * controller whose history holds it.
 */
public class PapayaWebView extends WebView {

  public interface Delegate {
    public boolean shouldOverrideUrlLoading(PapayaWebView view, String url);
    public void onPageStarted(PapayaWebView view, String url, Bitmap favicon);
    public void onPageFinished(PapayaWebView view, String url);
    public void onReceivedError(PapayaWebView view, int errorCode, String description, String failingUrl);
    public void onWebLoaded(PapayaWebView view);
  }

  /**
   * The object the page's script talks to, as "PapayaScript". The page calls it on the web view's
   * own thread and the work runs on the main thread, only while the page that asked is still the
   * one loaded: clearSessionState (a new page starts) drops what it asked for and is still pending.
   */
  public final class PapayaScript {

    private int session;

    public void clearSessionState() {
      session++;
    }

    /**
     * The welcome page is done: it is not shown again, the login starts and the screen closes.
     */
    @JavascriptInterface
    public void finishWelcome() {
      final int asked = session;
      AndroidUtils.runInHandlerThread(new Runnable() {
        public void run() {
          if (asked == session && !closed) {
            DatabaseManager.getInstance().settingDB().kvSave("welcome_page", "1");
            PapayaSocialSdk.getInstance().getWebCache().tryLogin();
            Activity activity = getActivity();
            if (activity != null) {
              activity.finish();
            }
          }
        }
      });
    }

  }

  /** The loaded page's URL, as text. */
  public String url;
  /** The page's title, read from its HTML. */
  public String title;

  private URL papayaURL;
  private boolean loadFromString = false;
  private boolean closed = false;
  private boolean requireSid = true;
  private PapayaWebController controller;
  private Delegate delegate;
  private PapayaScript papayaScript = new PapayaScript();

  public PapayaWebView(Context context) {
    super(context);
    getSettings().setJavaScriptEnabled(true);
    addJavascriptInterface(papayaScript, "PapayaScript");
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return delegate != null && delegate.shouldOverrideUrlLoading(PapayaWebView.this, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) delegate.onPageStarted(PapayaWebView.this, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (delegate != null) delegate.onPageFinished(PapayaWebView.this, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (delegate != null) delegate.onReceivedError(PapayaWebView.this, errorCode, description, failingUrl);
      }
    });
    setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        updateTitleFromHTML();
        if (delegate != null) delegate.onWebLoaded(PapayaWebView.this);
      }
    });
  }

  public void callJS(String js) {
    if (!closed) {
      evaluateJavascript(js, null);
    }
  }

  /**
   * Runs js only when the page defines the function named type, so pages without it see no error.
   */
  public void noWarnCallJS(String type, String js) {
    callJS("if (typeof(" + type + ") == 'function') { " + js + "; }");
  }

  public void changeOrientation(int orientation) {
    noWarnCallJS("orientationchanged", "orientationchanged(" + orientation + ")");
  }

  public void close() {
    closed = true;
    controller = null;
    delegate = null;
    destroy();
  }

  public Activity getActivity() {
    return controller != null ? controller.getActivityContext() : null;
  }

  public PapayaScript getPapayaScript() {
    return papayaScript;
  }

  public URL getPapayaURL() {
    return papayaURL;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isLoadFromString() {
    return loadFromString;
  }

  public boolean isRecylable() {
    return !closed;
  }

  /**
   * Loads the page from the server, with the client's query parameter, and the session key in the
   * "social-sid" header when the page needs a session and one exists.
   */
  public void loadPapayaUri(URL url) {
    if (url == null) {
      return;
    }
    papayaURL = url;
    this.url = url.toString();
    HashMap<String, String> headers = new HashMap<String, String>(2);
    String sid = SessionManager.getInstance().getSessionKey();
    if (requireSid && sid != null) {
      headers.put("social-sid", sid);
    }
    loadUrl(HttpJsonUtils.rewriteURL(url).toString(), headers);
  }

  public void setController(PapayaWebController controller) {
    this.controller = controller;
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  public void setLoadFromString(boolean loadFromString) {
    this.loadFromString = loadFromString;
  }

  public void setRequireSid(boolean requireSid) {
    this.requireSid = requireSid;
  }

  public void updateTitleFromHTML() {
    String pageTitle = getTitle();
    if (!StringUtils.isEmpty(pageTitle)) {
      title = pageTitle;
    }
  }

}
