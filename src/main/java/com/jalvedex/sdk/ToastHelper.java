/*
 * Shows a message in a toast-style window added straight to an activity's WindowManager and
 * optionally removes it after a delay. show builds the view once, then removes and re-adds it with
 * fresh window params on every call. Each call also restarts the hide timer. cancel removes the
 * window and drops the views, so the next show builds them again.
 */
package com.jalvedex.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final public class ToastHelper {

  /**
   * Once posted, a runnable cannot be withdrawn here, so each task carries a flag. A replaced task
   * still runs but does nothing.
   */
  final class HideTask implements Runnable {

    boolean cancelled = false;

    public void run() {
      if (!cancelled) {
        // This calls the outer ToastHelper's cancel, which removes the toast window.
        cancel();
      }
    }

  }

  private int duration;

  private String message;

  private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

  private LinearLayout toastLayout;

  private TextView toastText;

  private HideTask hideTask;

  /**
   * Held weakly so a pending toast does not keep a finished activity alive; show does nothing once
   * it is gone.
   */
  private WeakReference<Activity> activityRef;

  public ToastHelper(Activity activity, String message, int duration) {
    activityRef = new WeakReference<Activity>(activity);
    this.message = message;
    this.duration = duration;
  }

  public void cancel() {
    cancelHideTask();
    if (toastLayout != null && toastLayout.getParent() != null) {
      ((Activity)toastLayout.getContext()).getWindowManager().removeView(toastLayout);
    }
    toastLayout = null;
    toastText = null;
  }

  void cancelHideTask() {
    if (hideTask != null) {
      hideTask.cancelled = true;
      hideTask = null;
    }
  }

  public void setText(String text) {
    this.message = text;
    if (toastText != null) {
      toastText.setText(text);
    }
  }

  public void show() {
    Activity activity = activityRef.get();
    if (activity == null) return;
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    params.format = PixelFormat.TRANSLUCENT;
    params.windowAnimations = android.R.style.Animation_Toast;
    params.type = WindowManager.LayoutParams.TYPE_TOAST;
    params.gravity = gravity;
    // FILL gravities need a weight of 1 on their axis for the window to stretch along it.
    if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
      params.horizontalWeight = 1.0f;
    }
    if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
      params.verticalWeight = 1.0f;
    }
    // With the default bottom gravity, y lifts the toast 64 units above the bottom edge.
    params.y = AndroidUtils.rp(64);

    if (toastLayout == null) {
      toastLayout = new LinearLayout(activity);
      toastLayout.setOrientation(LinearLayout.HORIZONTAL);
      toastLayout.setBackgroundResource(android.R.drawable.toast_frame);
      toastText = new TextView(activity, null, android.R.style.TextAppearance_Small);    
      toastText.setShadowLayer(2.75f, 0, 0, Color.argb(187, 0, 0, 0));
      toastLayout.addView(toastText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                                   LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    toastText.setText(message);

    WindowManager wm = activity.getWindowManager();
    // A toast that is already showing is removed first, because adding a view that is already
    // attached to the window manager fails.
    if (toastLayout.getParent() != null) {
      wm.removeView(toastLayout);
    }
    wm.addView(toastLayout, params);

    startHideTask();
  }

  void startHideTask() {
    cancelHideTask();
    // A duration of zero or less posts no task, so the toast stays until cancel is called.
    if (duration > 0) {
      hideTask = new HideTask();
      AndroidUtils.postDelayed(hideTask, duration);
    }
  }
}
