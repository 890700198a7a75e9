/*
 * With no delegate set, the view scrolls like a plain HorizontalScrollView; l and t are the new
 * offsets, ol and ot the old ones, as the platform passes them.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports every scroll change to its delegate.
 */
public class ScrollableView extends HorizontalScrollView {

  public interface Delegate {
    public void scrollChanged(int l, int t, int ol, int ot);
  }

  private Delegate delegate;

  public ScrollableView(Context context) {
    super(context);
  }

  @Override
  protected void onScrollChanged(int l, int t, int ol, int ot) {
    // The platform's own handling runs before the delegate hears of the change.
    super.onScrollChanged(l, t, ol, ot);
    if (delegate != null) {
      delegate.scrollChanged(l, t, ol, ot);
    }
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

}
