/*
 * Holds the settings of one web request: URL, type codes, cacheable, requireSid and dispatchable
 * flags, a save file, and a weakly held delegate. When the request is cacheable and has a URL, the
 * save file comes from the SDK web cache, and setUrl and setCacheable recompute it. cancel clears
 * the delegate and removes the request from the web cache.
 */
package com.jalvedex.sdk;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

public class WebRequest
{
  private int _requestType = 0;

  private int _connectionType = 0;

  private boolean _cacheable = false;

  protected boolean _requireSid = true;

  protected boolean _dispatchable = false;
  protected URL _url;
  private File _saveFile;
  private WeakReference<WebConnection.Delegate> _delegateRef;

  public WebRequest()
  {
  }

  public WebRequest(URL url, boolean cacheable) {
    this._url = url;
    this._cacheable = cacheable;
    resetSaveFile();
  }

  /**
   * The path is recomputed only when cacheable and a URL are both set. Turning cacheable off or
   * setting a null URL keeps the previous save file.
   */
  private void resetSaveFile() {
    if (this._cacheable && this._url != null)
      this._saveFile = PapayaSocialSdk.getInstance().getWebCache().cachedFile(this._url.toString(), false);
  }

  public void cancel() {
    setDelegate(null);
    try {
      // On the main thread the removal runs at once; otherwise it is posted through
      // AndroidUtils.runInHandlerThread. Exceptions are ignored.
      if (AndroidUtils.isMainThread()) {
        PapayaSocialSdk.getInstance().getWebCache().removeRequest(this);
      } else {
        AndroidUtils.runInHandlerThread(new Runnable()
        {
          public final void run()
          {
            PapayaSocialSdk.getInstance().getWebCache().removeRequest(WebRequest.this);
          }
        });
      }
    }
     catch (Exception e)
     {
     }
  }
  public int getConnectionType() {
    return this._connectionType; }

  public WebConnection.Delegate getDelegate() {
    return (this._delegateRef != null) ? this._delegateRef.get() : null; }

  public int getRequestType() {
    return this._requestType; }

  public File getSaveFile() {
    return this._saveFile; }

  public URL getUrl() {
    return this._url; }

  public boolean isCacheable() {
    return this._cacheable; }

  public boolean isDispatchable() {
    return this._dispatchable; }

  /**
   * This class always reports a request as not expired.
   */
  public boolean isExpired() {
    return false; }

  public boolean isRequireSid() {
    return this._requireSid; }

  public void setCacheable(boolean cacheable) {
    this._cacheable = cacheable;
    resetSaveFile();
  }

  public void setConnectionType(int connectionType) {
    this._connectionType = connectionType;
  }

  /**
   * A weak reference lets the delegate be collected while the request is still alive, after which
   * getDelegate returns null.
   */
  public void setDelegate(WebConnection.Delegate delegate) {
    if (delegate == null)
      this._delegateRef = null;
    else
      this._delegateRef = new WeakReference<WebConnection.Delegate>(delegate);
  }

  public void setDispatchable(boolean dispatchable) {
    this._dispatchable = dispatchable;
  }

  public void setRequestType(int requestType) {
    this._requestType = requestType;
  }

  public void setRequireSid(boolean requireSid) {
    this._requireSid = requireSid;
  }

  /**
   * An explicit save file can be replaced again by a later setUrl or setCacheable on a cacheable
   * request with a URL.
   */
  public void setSaveFile(File saveFile) {
    this._saveFile = saveFile;
  }

  public void setUrl(URL url) {
    this._url = url;
    resetSaveFile();
  }

  public String toString() {
    return "PPYUrlRequest{_url=" + this._url + ", _requestType=" + this._requestType + ", _connectionType=" + this._connectionType + ", _cacheable=" + this._cacheable + ", _requireSid=" + this._requireSid + ", _delegateRef=" + this._delegateRef + '}';
  }
}
