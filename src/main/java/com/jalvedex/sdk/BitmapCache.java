/*
 * Caches bitmaps by URL through soft references, so memory pressure may clear them, with an
 * optional Rect per URL in a parallel map. Cleared or recycled entries are dropped from both maps
 * on lookup and in refresh.
 */
package com.jalvedex.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BitmapCache
{
  private HashMap<String, SoftReference<Bitmap>> softBitmaps;
  private HashMap<String, Rect> rects;

  public BitmapCache()
  {
    this(10);
  }

  public BitmapCache(int size) {
    this.softBitmaps = new HashMap<String, SoftReference<Bitmap>>(size);
    this.rects = new HashMap<String, Rect>(size);
  }

  public final Bitmap get(String url) {
    return get(url, null);
  }

  /**
   * For a live bitmap with a stored Rect, the stored bounds are copied into the caller's rect.
   * Otherwise rect is left untouched.
   */
  public final Bitmap get(String url, Rect rect) { SoftReference<Bitmap> ref = this.softBitmaps.get(url);
    Bitmap bitmap = null;
    if (ref != null) {
      bitmap = ref.get();

      if ((bitmap == null) || (bitmap.isRecycled())) {
        this.softBitmaps.remove(url);
        this.rects.remove(url);
        bitmap = null;
      }
    }

    if ((bitmap != null) && (rect != null)) {
      Rect rt = this.rects.get(url);
      if (rt != null)
        rect.set(rt);
    }
    return bitmap; }

  public final void put(String url, Bitmap bitmap)
  {
    put(url, bitmap, null);
  }
  public final void put(String url, Bitmap bitmap, Rect rect) {
    if ((url != null) && (bitmap != null)) {
      this.softBitmaps.put(url, new SoftReference<Bitmap>(bitmap));
      // Putting without a rect removes any Rect left from an earlier entry under the same URL.
      if (rect != null)
        this.rects.put(url, rect);
      else
        this.rects.remove(url);
    }
  }

  public final void refresh()
  {
    // Entries are removed through the iterator so the map can shrink during traversal.
    Iterator<Map.Entry<String, SoftReference<Bitmap>>> itr = this.softBitmaps.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry<String, SoftReference<Bitmap>> entry = itr.next();
      SoftReference<Bitmap> soft = entry.getValue();
      Bitmap bitmap = soft != null ? soft.get() : null;
      if ((bitmap == null) || (bitmap.isRecycled())) {
        this.rects.remove(entry.getKey());
        itr.remove();
      }
    }
  }

  public final int size() {
    refresh();
    return this.softBitmaps.size();
  }
}
