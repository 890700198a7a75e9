package com.jalvedex.sdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Places each child at the x, y of its LayoutParams, in pixels from the top left corner.
 */
public class PPYLayout extends FrameLayout {

  public static class LayoutParams extends FrameLayout.LayoutParams {

    public LayoutParams(int width, int height, int x, int y) {
      super(width, height, Gravity.LEFT | Gravity.TOP);
      leftMargin = x;
      topMargin = y;
    }

  }

  public PPYLayout(Context context) {
    super(context);
  }

}
