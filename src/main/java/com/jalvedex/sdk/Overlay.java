package com.jalvedex.sdk;

import android.view.ViewGroup;

/**
 * A view that shows itself over a parent view and hides itself again.
 */
public interface Overlay {

  public void hide(boolean animate);

  public void showInView(ViewGroup viewGroup, boolean animate);

}
