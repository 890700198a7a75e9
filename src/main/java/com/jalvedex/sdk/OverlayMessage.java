package com.jalvedex.sdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A message window that slides in from one edge of the screen over whatever is showing, and goes
 * away after its duration (0 or less keeps it until hide()).
 */
final public class OverlayMessage {
    private Context context;
    private OverlayLayout layout;
    /** The window's root; the layout slides inside it. */
    private FrameLayout frame;
    private Runnable hideTask = new Runnable() {
        public void run() {
            hide();
        }
    };

    public OverlayMessage(Context context, OverlayLayout layout) {
        this.context = context;
        this.layout = layout;
        frame = new FrameLayout(context);
        frame.addView(layout);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    /**
     * gravity is one of the Gravity constants AndroidUtils.toGravity gives; widthPercent is the
     * share of the screen width the message takes.
     */
    public void show(int duration, int gravity, int widthPercent) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.gravity = gravity | Gravity.CENTER;
        hide();
        layout.startAnimation(AndroidUtils.makeSlideAnimation(gravity));
        windowManager().addView(frame, params);
        if (duration > 0) {
            AndroidUtils.postDelayed(hideTask, duration);
        }
    }

    public void hide() {
        if (frame.getParent() != null) {
            windowManager().removeView(frame);
        }
    }

    private WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static void showMessage(String imageUrl, String text, String url, int duration, int gravity, int widthPercent) {
        showTitleMessage(imageUrl, null, text, url, duration, gravity, widthPercent);
    }

    /**
     * The title goes in bold above the text. Tapping the message hides it and opens url through
     * PapayaSocialSdk.showURL; with no url the accessory view is hidden. Nothing shows before the
     * SDK is initialised.
     */
    public static void showTitleMessage(String imageUrl, String title, String text, final String url, int duration, int gravity, int widthPercent) {
        final PapayaSocialSdk sdk = PapayaSocialSdk.getInstance();
        final OverlayMessage message = sdk.createOverlayMessage(imageUrl, text, null);
        if (message == null) {
            return;
        }
        if (StringUtils.isNotEmpty(title)) {
            SpannableStringBuilder sb = new SpannableStringBuilder(title);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
            message.layout.getTextView().setText(sb.append('\n').append(text));
        }
        if (StringUtils.isEmpty(url)) {
            message.layout.getAccessoryView().setVisibility(View.GONE);
        }
        message.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                message.hide();
                sdk.showURL(message.context, url);
            }
        });
        message.show(duration, gravity, widthPercent);
    }
}
