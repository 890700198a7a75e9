/*
 * Builds a horizontal strip for the loading overlay. It holds a 28-unit square spinner followed by
 * white medium-size text, both vertically centred with 5-unit margins, on the "toast_bg" drawable.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final public class LoadingPanel extends LinearLayout {

  private ProgressBar progressBar;
  private TextView messageView;

  public LoadingPanel(Context context) {
    super(context);
    setupViews(context);
  }

  private void setupViews(Context context) {
    progressBar = new ProgressBar(context);
    messageView = new TextView(context, null, android.R.attr.textAppearanceMedium);
    // Setting the text's background to transparent lets the panel's own background show through
    // behind the label.
    messageView.setBackgroundColor(0);
    messageView.setTextColor(0xffffffff);
    messageView.setText(ResourceLoader.string("web_loading"));
    messageView.setGravity(Gravity.CENTER);

    setBackgroundDrawable(ResourceLoader.drawable("toast_bg"));

    LinearLayout.LayoutParams lp;
    lp = new LinearLayout.LayoutParams(AndroidUtils.rp(28), AndroidUtils.rp(28));
    lp.setMargins(AndroidUtils.rp(5), AndroidUtils.rp(5), AndroidUtils.rp(5), AndroidUtils.rp(5));
    lp.gravity = Gravity.CENTER_VERTICAL;
    addView(progressBar, lp);

    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(AndroidUtils.rp(5), AndroidUtils.rp(5), AndroidUtils.rp(5), AndroidUtils.rp(5));
    lp.gravity = Gravity.CENTER_VERTICAL;
    addView(messageView, lp);
  }
  
  public ProgressBar getProgressBar() {
    return progressBar;
  }
  
  /**
   * Exposed so owners such as LoadingView can change the label text after the panel is built.
   */
  public TextView getTextView() {
    return messageView;
  }

}
