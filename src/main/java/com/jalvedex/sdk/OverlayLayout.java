package com.jalvedex.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the given image, a white text and an accessory arrow on the toast background, used for
 * overlay messages and the menu tip.
 */
public class OverlayLayout extends LinearLayout {

  private ImageView imageView;
  private TextView textView;
  private ImageView accessoryView;

  public OverlayLayout(Context context, ImageView imageView) {
    super(context);
    this.imageView = imageView;
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setBackgroundDrawable(ResourceLoader.drawable("toast_bg"));

    textView = new TextView(context);
    textView.setTextColor(0xffffffff);
    accessoryView = new ImageView(context);
    accessoryView.setImageDrawable(ResourceLoader.drawable("hori_arrow_r"));

    LayoutParams lp = new LayoutParams(AndroidUtils.rp(context, 32), AndroidUtils.rp(context, 32));
    lp.setMargins(AndroidUtils.rp(context, 5), 0, AndroidUtils.rp(context, 5), 0);
    addView(imageView, lp);
    addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    addView(accessoryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public View getAccessoryView() {
    return accessoryView;
  }

  public ImageView getImageView() {
    return imageView;
  }

  public TextView getTextView() {
    return textView;
  }

}
