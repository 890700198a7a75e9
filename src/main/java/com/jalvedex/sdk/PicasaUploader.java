package com.jalvedex.sdk;

import android.content.Context;

import java.net.URL;

/**
 * Picasa cannot be reached from this SDK, so every upload is reported failed to the page at once
 * and the delegate is never told.
 */
public class PicasaUploader {

  public interface Delegate {
    public void onPhotoPicasa(URL url, URL pageId, String callbackId, boolean result);
  }

  public PicasaUploader(Context context) {
  }

  /**
   * Returns -1 (failed); the caller tells the page.
   */
  public int uploadToPicasa(String path, URL pageId, String callbackId) {
    // Nothing is queued, so no delegate call ever follows.
    return -1;
  }

  /**
   * Ignored, since no result is ever delivered later.
   */
  public void setDelegate(Delegate delegate) {
  }

}
