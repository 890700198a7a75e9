package com.jalvedex.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched to its bounds. Its intrinsic size is the bitmap's size taken as dp, so
 * icons keep the same size on every screen density.
 */
public class BitmapWrapperDrawable extends Drawable {

  private Bitmap bitmap;
  /**
   * Filtering smooths the bitmap when it is stretched to the bounds.
   */
  private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

  public BitmapWrapperDrawable(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  @Override
  public void draw(Canvas canvas) {
    // With a null source rect, the whole bitmap is scaled to fill the bounds without keeping its
    // aspect.
    canvas.drawBitmap(bitmap, null, getBounds(), paint);
  }

  @Override
  public int getIntrinsicWidth() {
    return AndroidUtils.rp(bitmap.getWidth());
  }

  @Override
  public int getIntrinsicHeight() {
    return AndroidUtils.rp(bitmap.getHeight());
  }

  @Override
  public int getOpacity() {
    // TRANSLUCENT because the bitmap or the alpha may leave pixels see-through.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

}
