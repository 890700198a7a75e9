/*
 * An ImageView that shows a default drawable and then a bitmap for a URL. The bitmap comes from
 * the WebConnection cache when present; otherwise it is requested through the SDK web cache with
 * this view as delegate. Only the response to the latest request is applied, so switching URLs
 * quickly cannot show an old image. New bitmaps fade in, limited by maxAnimationCount, and a
 * gray-scale color filter can be toggled.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.net.URL;

public class NetworkImageView extends ImageView implements WebConnection.Delegate {

  /**
   * Sets R, G and B each to the same weighted sum, 0.3 R + 0.59 G + 0.11 B, and keeps alpha.
   */
  private static ColorMatrixColorFilter grayScaleFilter = new ColorMatrixColorFilter(new float[] {
      0.3f, 0.59f, 0.11f, 0, 0,
      0.3f, 0.59f, 0.11f, 0, 0,
      0.3f, 0.59f, 0.11f, 0, 0,
      0, 0, 0, 1, 0 });

  private String imageUrl;

  private WebRequest currentRequest;

  private Drawable defaultDrawable;

  private boolean roundedCorner = false;

  /**
   * 0 disables fade-in, a positive value allows that many more fades, and a negative value never
   * limits them.
   */
  private int maxAnimationCount = 1;

  public NetworkImageView(Context context) {
    super(context);
    setScaleType(ScaleType.CENTER_INSIDE);
    // defaultDrawable is still null here, so the view starts empty.
    setImageDrawable(defaultDrawable);
  }

  @Override
  public void connectionFailed(WebConnection resp, int statusCode) {
    currentRequest = null;
  }

  @Override
  public void connectionFinished(WebConnection resp) {
    try {
      // Responses to a superseded or cancelled request are ignored.
      if (resp.getRequest() == currentRequest) {
        currentRequest = null;
        Bitmap bitmap = resp.getBitmap(roundedCorner);
        setBitmapWithAnimation(bitmap);
      }
    } catch (Exception e) {
    }
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public int getMaxAnimationCount() {
    return maxAnimationCount;
  }

  public boolean isRoundedCorner() {
    return roundedCorner;
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    // Detaches the finished fade from the view.
    setAnimation(null);
  }

  protected void setBitmapWithAnimation(Bitmap bitmap) {
    setImageBitmap(bitmap);

    if (maxAnimationCount != 0) {
      AlphaAnimation aa = new AlphaAnimation(0, 1);
      aa.setDuration(667);
      startAnimation(aa);

      if (maxAnimationCount > 0) {
        maxAnimationCount--;
      }
    }
  }

  public void setDefaultDrawable(Drawable d) {
    defaultDrawable = d;
    // Shown at once only when nothing is displayed; otherwise it is used on the next URL change.
    if (getDrawable() == null) {
      setImageDrawable(defaultDrawable);
    }
  }

  public void setGrayScaled(boolean value) {
    if (value) {
      setColorFilter(grayScaleFilter);
    } else {
      setColorFilter(null);
    }
  }

  public void setImageUrl(String url) {
    try {
      // Setting the same URL again does nothing, so rebinding a view does not reload it. A null
      // URL resets the view to the default drawable.
      if (imageUrl == null || !imageUrl.equals(url)) {
        imageUrl = url;

        setImageDrawable(defaultDrawable);

        // Cancelling the outstanding request keeps its response from overwriting the new image.
        if (currentRequest != null) {
          currentRequest.cancel();
          currentRequest = null;
        }

        if (url != null && url.length() > 0) {
          URL u = HttpJsonUtils.createURL(url);
          // roundedCorner is part of the lookup and of the downloaded bitmap, so it must be set
          // before setImageUrl.
          Bitmap bitmap = WebConnection.getCachedBitmap(u, roundedCorner);
          if (bitmap != null) {
            setBitmapWithAnimation(bitmap);
          } else {
            currentRequest = new WebRequest(u, true);
            currentRequest.setRequireSid(false);
            currentRequest.setDelegate(this);
            PapayaSocialSdk.getInstance().getWebCache().appendRequest(currentRequest);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  public void setMaxAnimationCount(int maxAnimationCount) {
    this.maxAnimationCount = maxAnimationCount;
  }

  public void setRoundedCorner(boolean roundedCorner) {
    this.roundedCorner = roundedCorner;
  }
}
