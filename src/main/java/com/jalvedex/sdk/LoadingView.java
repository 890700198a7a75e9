/*
 * Covers a parent view with a transparent, clickable layer that holds one LoadingPanel. Its place
 * inside the layer is set by the two constructor flags. showInView sizes the layer to fill an
 * AbsoluteLayout or RelativeLayout parent and adds it, and hide takes it out again.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final public class LoadingView extends RelativeLayout implements Overlay {

  private LoadingPanel panel;
  private int position;
  private int fullWidthFlag;

  public LoadingView(Context context) {
    // With the defaults the panel is only as wide as its content and sits at the bottom centre.
    this(context, 1, 2);
  }

  public LoadingView(Context context, int fullWidthFlag, int position) {
    super(context);

    setBackgroundColor(0);
    // Being clickable, the full-size layer takes the taps meant for the views under it while it is
    // shown.
    setClickable(true);

    this.position = position;
    this.fullWidthFlag = fullWidthFlag;

    setupViews();
  }

  private void setupViews() {
    panel = new LoadingPanel(getContext());
    // fullWidthFlag 0 fills the width; position 0 centers, 2 aligns to the bottom, others to the top
    int width = (fullWidthFlag == 0) ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT;
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
    if (position == 0) {
      rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
      rp.addRule(RelativeLayout.CENTER_VERTICAL);
    } else {
      rp.addRule(position == 2 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
      rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }
    // This 20-unit bottom margin is applied whichever position was chosen.
    rp.setMargins(0, 0, 0, 20);
    addView(panel, rp);
  }
  
  public LoadingPanel getPanel() {
    return panel;
  }

  public void hide(boolean animate) {
    AndroidUtils.removeFromSuperView(this);
  }

  public void setText(String text) {
    panel.getTextView().setText(text);
  }

  public void showInView(ViewGroup viewGroup, boolean animate) {
    // Other parent types keep whatever layout params the view already has.
    if (viewGroup instanceof AbsoluteLayout) {
      setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
                                                      AbsoluteLayout.LayoutParams.FILL_PARENT,
                                                      0, 0));
    } else if (viewGroup instanceof RelativeLayout) {
      setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    AndroidUtils.addView(viewGroup, this, true);

    panel.getProgressBar().setVisibility(View.GONE);
    panel.getProgressBar().setVisibility(View.VISIBLE);
  }

}
