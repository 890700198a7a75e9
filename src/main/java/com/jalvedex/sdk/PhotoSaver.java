package com.jalvedex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Saves a page's picture to the device's pictures folder. A picture already in the cache is saved
 * at once; any other is fetched first and its result goes to the delegate.
 */
public class PhotoSaver implements WebConnection.Delegate {

  /**
   * result is true only when the picture was fetched and written.
   */
  public interface Delegate {
    public void onPhotoSaved(URL url, URL pageId, String callbackId, boolean result);
  }

  private Delegate delegate;
  /**
   * In-flight fetches by request, each holding { url, pageId, callbackId } in that order.
   */
  private HashMap<WebRequest, Object[]> pending = new HashMap<WebRequest, Object[]>();

  public PhotoSaver(Context context) {
  }

  public void connectionFailed(WebConnection conn, int errorCode) {
    finish(conn.getRequest(), null);
  }

  public void connectionFinished(WebConnection conn) {
    finish(conn.getRequest(), conn.getBitmap(false));
  }

  private void finish(WebRequest request, Bitmap bitmap) {
    // Removing first means each request is reported at most once, and a request not made here is
    // ignored.
    Object[] job = pending.remove(request);
    // With no delegate set yet, the result of the fetch is dropped.
    if (job != null && delegate != null) {
      URL url = (URL) job[0];
      delegate.onPhotoSaved(url, (URL) job[1], (String) job[2], bitmap != null && save(url, bitmap));
    }
  }

  private boolean save(URL url, Bitmap bitmap) {
    FileOutputStream out = null;
    try {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      dir.mkdirs();
      // The name is the MD5 of the URL, so saving the same picture again overwrites one file.
      out = new FileOutputStream(new File(dir, IoUtils.md5(url.toString()) + ".png"));
      return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to save photo %s", url);
      return false;
    } finally {
      IoUtils.close(out);
    }
  }

  /**
   * path is the picture's URL, relative to pageId. Returns 1 when saved, -1 on failure and 0 while
   * the picture is being fetched.
   */
  public int saveToPictures(String path, URL pageId, String callbackId) {
    // The result is -1 when path cannot be resolved against pageId.
    URL url = HttpJsonUtils.createURL(path, pageId);
    if (url == null) {
      return -1;
    }
    Bitmap bitmap = WebConnection.getCachedBitmap(url, false);
    if (bitmap != null) {
      return save(url, bitmap) ? 1 : -1;
    }
    // Not cached: the answer arrives later through finish, so the caller gets 0 now.
    WebRequest request = new WebRequest(url, true);
    request.setRequireSid(false);
    request.setDelegate(this);
    // Registered before queueing so that a fast reply still finds its job.
    pending.put(request, new Object[] { url, pageId, callbackId });
    PapayaSocialSdk.getInstance().getWebCache().appendRequest(request);
    return 0;
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

}
