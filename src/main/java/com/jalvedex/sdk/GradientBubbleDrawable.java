package com.jalvedex.sdk;

import android.graphics.drawable.GradientDrawable;

/**
 * Chat bubble background: a gradient with rounded corners and a thin grey border.
 */
public class GradientBubbleDrawable extends GradientDrawable {

  public GradientBubbleDrawable(Orientation orientation, int[] colors) {
    super(orientation, colors);
    setCornerRadius(AndroidUtils.rp(8));
    setStroke(1, 0xffb0b0b0);
  }

}
