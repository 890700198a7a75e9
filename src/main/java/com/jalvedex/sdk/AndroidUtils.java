/*
 * Static helpers for Android UI work: attaching and detaching views, decoding, scaling and
 * rounding bitmaps, toasts, slide-in animations, dp-to-pixel conversion, and handing work to a
 * shared AsyncHandler. prepareHandler sets up the shared state by creating the handler and
 * recording the calling thread and a context in weak references. Until it runs, or after
 * destroyHandler, post, postDelayed and runInHandlerThread do nothing, postCallable returns null
 * and callInHandlerThread returns its fallback. The two bitmapFromFD overloads share one set of
 * decode options under the class lock. showMenuTip keeps a counter so the tip appears once.
 */
package com.jalvedex.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class AndroidUtils
{
  /**
   * Raised only after a menu tip toast has been shown; while it is above zero, showMenuTip returns
   * at once.
   */
  private static int menuTipCount = 0;
  /**
   * Created by prepareHandler and cleared by destroyHandler; every posting method checks it for
   * null first.
   */
  private static AsyncHandler handler;
  /**
   * Held weakly so the context is not kept alive by this class; get() returns null once it has
   * been collected.
   */
  private static WeakReference<Context> appContext;
  private static WeakReference<Thread> mainThread;
  /**
   * Created on first use by either bitmapFromFD overload and then reused; both overloads are
   * static synchronized, so access is serialized on the class.
   */
  private static BitmapFactory.Options decodeOptions;

  private AndroidUtils()
  {
  }

  /**
   * Attaches the view only if it has no parent; a view that already has a parent stays where it
   * is.
   */
  public static void addView(ViewGroup parent, View view) {
    addView(parent, view, false);
  }

  /**
   * With force set, a view under another parent is detached and moved here. A view already in this
   * parent is left alone. Without force, only parentless views are added. Exceptions thrown by the
   * view system are logged, not rethrown.
   */
  public static void addView(ViewGroup parent, View view, boolean force)
  {
    if ((parent == null) || (view == null)) {
      return;
    }

    try
    {
      if (view.getParent() == null)
      {
        parent.addView(view);
      }
      else if (force) {
        if (view.getParent() != parent)
        {
          removeFromSuperView(view);
          parent.addView(view);
        }
      }
    }
    catch (Exception e)
    {
      IoUtils.logger.e(e, "Failed to addView, parent %s, view %s, force %b, layoutParams %s", parent, view, force, view.getLayoutParams());
    }
  }

  /**
   * Builds and shows the dialog in one chain; no reference to it is returned.
   */
  public static void alert(Context context, String title, String message, int iconId)
  {
    CustomDialog.Builder builder = new CustomDialog.Builder(context);
    builder.setTitle(title).setMessage(message).setIcon(iconId).create().show();
  }

  /**
   * Fails both off the recorded thread and when no thread was recorded, because isMainThread then
   * returns false.
   */
  public static void assertMainThread() {
    if (!isMainThread())
      throw new RuntimeException("UI thread assertion failed!");
  }

  /**
   * Shared by both overloads, so they are synchronized on the class: decodeOptions and its scratch
   * buffer of 16384 bytes are reused across calls. Any failure, including a null input, yields
   * null.
   */
  public static synchronized Bitmap bitmapFromFD(InputSource input)
  {
    InputStream is = null;
    try {
      if (decodeOptions == null) {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inTempStorage = new byte[16384];
      }
      is = input.openInput();
      // Any exception, including the NullPointerException from a null input, falls to the empty
      // catch and the method returns null.
      return BitmapFactory.decodeStream(is, null, decodeOptions);
    } catch (Exception e) {
    }
    finally {
      IoUtils.close(is);
    }

    return null;
  }

  public static synchronized Bitmap bitmapFromFD(InputSource input, Bitmap.Config config)
  {
    if (decodeOptions == null) {
      decodeOptions = new BitmapFactory.Options();
      decodeOptions.inTempStorage = new byte[16384];
    }
    // inPreferredConfig is overwritten for this call only. The old value is saved here and
    // restored in finally so the shared options keep their config for the other overload.
    Bitmap.Config preferredConfig = decodeOptions.inPreferredConfig;
    InputStream is = null;
    try {
      decodeOptions.inPreferredConfig = config;
      is = input.openInput();
      return BitmapFactory.decodeStream(is, null, decodeOptions);
    } catch (Exception e) {
    }
    finally {
      IoUtils.close(is);
      decodeOptions.inPreferredConfig = preferredConfig;
    }

    return null;
  }

  public static <T> T callInHandlerThread(Callable<T> call, T fallback)
  {
    // Without a handler the fallback is returned and the callable is never run.
    return handler != null ? handler.callInHandlerThread(call, fallback) : fallback;
  }

  public static int color(int color) {
    // Builds an opaque color from a packed RGB int through Color.rgb.
    return Color.rgb(color >> 16, color >> 8, color & 0xFF);
  }

  /**
   * Returns null for a null bitmap and also when compression throws; the error is logged in that
   * case.
   */
  public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
    if (bitmap == null)
      return null;
    ByteArrayOutputStream out = null;
    byte[] data = null;
    try {
      out = new ByteArrayOutputStream();
      bitmap.compress(format, quality, out);
      data = out.toByteArray();
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to compressBitmap, %s, %d", format, quality);
    } finally {
      IoUtils.close(out);
    }
    return data;
  }

  /**
   * The output is a new ARGB_8888 bitmap with corners of radius pixels. The source is not
   * recycled.
   */
  public static Bitmap createRoundedBitmap(Bitmap bitmap, int pixels) {
    if (bitmap == null)
      return null;
    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.WHITE);

    // Clears the new bitmap to fully transparent so everything outside the rounded mask stays
    // empty.
    canvas.drawARGB(0, 0, 0, 0);
    RectF rectF = new RectF(rect);
    canvas.drawRoundRect(rectF, pixels, pixels, paint);

    // SRC_IN keeps source pixels only where the mask just drawn is opaque, so the corners end up
    // transparent.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);
    return output;
  }

  /**
   * Decodes in two passes. The first reads only the bounds; the second reopens the uri, because
   * the first stream is closed, and decodes with a sample size. Returns null if the bounds cannot
   * be read or decoding fails.
   */
  public static Bitmap createScaledBitmap(ContentResolver contentResolver, Uri uri, int maxWidth, int maxHeight, boolean forceOrientation)
  {
    InputStream is = null;
    double outWidth = 0.0D;
    double outHeight = 0.0D;
    try {
      is = contentResolver.openInputStream(uri);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(is, null, options);
      outWidth = options.outWidth;
      outHeight = options.outHeight;
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to createScaledBitmap, get outWidth/Height %s, %d, %d", uri, maxWidth, maxHeight);
    } finally {
      IoUtils.close(is);
    }
    // A size of zero means the bounds decode failed or the data is not an image.
    if ((outWidth == 0.0D) || (outHeight == 0.0D)) {
      return null;
    }

    if (forceOrientation)
    {
      // A negative product means source and target differ in orientation, one landscape and one
      // portrait. Only the measured sizes are swapped; the decoded image is not rotated. Example:
      // source 3000x2000 with max 480x800 gives 1000 * -320 < 0, so it is treated as 2000x3000.
      if ((outWidth - outHeight) * (maxWidth - maxHeight) < 0.0D) {
        double t = outWidth;
        outWidth = outHeight;
        outHeight = t;
      }
    }

    // Example: 2000x3000 with max 480x800 gives scale ceil(4.17) = 5 and height 600, which fits.
    // For 1000x4000 with max 500x500, scale is first 2 and height 2000. Since 2000 > 500, scale
    // becomes ceil(2000 * 2 / 500) = 8.
    int scale = 1;
    if (outWidth > maxWidth)
    {
      scale = (int)Math.ceil(outWidth / maxWidth);
      outHeight = outHeight / scale;
    }
    if (outHeight > maxHeight) {
      scale = (int)Math.ceil(outHeight * scale / maxHeight);
    }

    try {
      is = contentResolver.openInputStream(uri);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // BitmapFactory rounds inSampleSize down to a power of two, so a scale of 5 decodes at one
      // quarter size.
      options.inSampleSize = scale;
      return BitmapFactory.decodeStream(is, null, options);
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to createScaledBitmap, %s, %d, %d", uri, maxWidth, maxHeight);
    }
    finally {
      IoUtils.close(is);
    }

    return null;
  }

  public static Bitmap createScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
  {
    return createScaledBitmap(bitmap, maxWidth, maxHeight, false);
  }

  /**
   * Keeps the aspect ratio. Width is fitted first, then height. When scaling happens the input is
   * recycled, so callers must use only the returned bitmap. When it already fits, the same object
   * is returned untouched.
   */
  public static Bitmap createScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean forceOrientation)
  {
    if ((bitmap.getWidth() <= maxWidth) && (bitmap.getHeight() <= maxHeight)) {
      return bitmap;
    }

    int outWidth = bitmap.getWidth();
    int outHeight = bitmap.getHeight();

    if (bitmap.getWidth() > maxWidth) {
      // Example: 1000x800 with max 500x300 gives 500x400 here. Since 400 > 300, the next step
      // gives 375x300.
      outHeight = (int)(bitmap.getHeight() * (maxWidth + 0.0D) / bitmap.getWidth());
      outWidth = maxWidth;
    }
    if (outHeight > maxHeight) {
      outWidth = (int)(outWidth * (maxHeight + 0.0D) / outHeight);
      outHeight = maxHeight;
    }
    Bitmap result = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
    bitmap.recycle();
    return result;
  }

  /**
   * Follows the same two-pass sizing as the uri overload, opening a fresh stream over the array
   * for each pass. A null array throws inside the first try, so the sizes stay zero and null is
   * returned.
   */
  public static Bitmap createScaledBitmap(byte[] data, int maxWidth, int maxHeight, boolean forceOrientation)
  {
    ByteArrayInputStream is = null;
    double outWidth = 0.0D;
    double outHeight = 0.0D;
    try {
      is = new ByteArrayInputStream(data);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(is, null, options);
      outWidth = options.outWidth;
      outHeight = options.outHeight;
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to createScaledBitmap, get outWidth/Height %d, %d", maxWidth, maxHeight);
    } finally {
      IoUtils.close(is);
    }
    if ((outWidth == 0.0D) || (outHeight == 0.0D)) {
      return null;
    }

    if (forceOrientation)
    {
      if ((outWidth - outHeight) * (maxWidth - maxHeight) < 0.0D) {
        double t = outWidth;
        outWidth = outHeight;
        outHeight = t;
      }
    }

    int scale = 1;
    if (outWidth > maxWidth)
    {
      scale = (int)Math.ceil(outWidth / maxWidth);
      outHeight = outHeight / scale;
    }
    if (outHeight > maxHeight) {
      scale = (int)Math.ceil(outHeight * scale / maxHeight);
    }

    try {
      is = new ByteArrayInputStream(data);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = scale;
      return BitmapFactory.decodeStream(is, null, options);
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to createScaledBitmap, %d, %d", maxWidth, maxHeight);
    }
    finally {
      IoUtils.close(is);
    }

    return null;
  }

  public static void debugFocus(String tag, View view)
  {
    if (view == null) {
      return;
    }
    // Logged at error level so it shows even when lower log levels are filtered.
    IoUtils.logger.e("%s %s, visibility %d, focusableInTouchMode %b, focused %b", tag, view, view.getVisibility(), view.isFocusableInTouchMode(), view.isFocused());
  }

  /**
   * Only the handler is dropped. The recorded thread and context stay, so isMainThread and the
   * toast fallback keep working.
   */
  public static void destroyHandler()
  {
    handler = null;
  }

  /**
   * Null input and any decoding failure both yield null; exceptions are swallowed without logging.
   */
  public static Drawable drawableFromFD(InputSource input) {
    if (input == null)
      return null;
    InputStream is = null;
    try {
      is = input.openInput();
      return Drawable.createFromStream(is, "");
    } catch (Exception e) {
    }
    finally {
      IoUtils.close(is);
    }
    return null;
  }

  public static void forceClearBitmap()
  {
    // These calls only ask the VM to collect and finalize; they do not guarantee that any bitmap
    // memory is freed.
    System.gc();
    System.runFinalization();
    System.gc();
  }

  public static int getOrientation(Context context) {
    // Returns one of the Configuration.ORIENTATION_* values.
    return context.getResources().getConfiguration().orientation;
  }

  /**
   * Same masking technique as createRoundedBitmap, with a fixed radius of 12 pixels. The mask
   * color is fully opaque, so only its alpha matters to SRC_IN.
   */
  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      return null;
    }
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint();
    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    RectF rectF = new RectF(rect);
    float roundPx = 12.0F;
    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    return output;
  }

  /**
   * An Overlay gets the animated flag. A Dialog is hidden without it. Any other type is ignored.
   */
  public static void hide(Object obj, boolean animated)
  {
    if (obj == null) {
      return;
    }
    if ((obj instanceof Overlay))
      ((Overlay)obj).hide(animated);
    else if ((obj instanceof Dialog))
      ((Dialog)obj).hide();
  }

  public static boolean isMainThread()
  {
    try {
      // Compares against the thread recorded by prepareHandler. If none was recorded, or it has
      // been collected, get() is null and the result is false.
      return mainThread != null ? mainThread.get() == Thread.currentThread() : false;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * The gravity values are the Gravity constants TOP, BOTTOM, LEFT and RIGHT, matching toGravity.
   * The view starts one full own size off toward that edge. Any other gravity gives a fade only.
   */
  public static AnimationSet makeSlideAnimation(int gravity) {
    // The true argument makes the children share the set's interpolator set below. No duration is
    // set here.
    AnimationSet anim = new AnimationSet(true);
    AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
    anim.addAnimation(alpha);

    TranslateAnimation slide = null;
    // Each slide runs from one view size along a single axis back to the final position. A
    // negative start means above or to the left.
    switch (gravity) {
    case Gravity.TOP:
      slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
      break;
    case Gravity.BOTTOM:
      slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
      break;
    case Gravity.LEFT:
      slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
      break;
    case Gravity.RIGHT:
      slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
    }

    if (slide != null) {
      anim.addAnimation(slide);
    }
    anim.setInterpolator(new AccelerateDecelerateInterpolator());

    return anim;
  }

  public static void openExternal(Context context, String url) {
    openExternal(context, url, false);
  }

  /**
   * Opens the url with ACTION_VIEW. An empty url does nothing. Failures are caught, for example
   * when no app handles the uri or the context cannot start an activity. Then a toast is shown
   * only if requested.
   */
  public static void openExternal(Context context, String url, boolean showToastOnError) {
    if (StringUtils.isEmpty(url))
      return;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
    } catch (Exception e) {
      if (showToastOnError)
        toast(context, "Failed to open uri", false);
    }
  }

  public static void post(Runnable r)
  {
    if (handler != null)
      handler.post(r);
  }

  /**
   * Returns null when no handler is set up, so callers must check before using the Future.
   */
  public static <T> Future<T> postCallable(Callable<T> callable)
  {
    return handler != null ? handler.postCallable(callable) : null;
  }

  public static void postDelayed(Runnable r, long delayMillis)
  {
    if (handler != null)
      handler.postDelayed(r, delayMillis);
  }

  /**
   * A null icon returns the text unchanged, even if that text is null. Sizes are in pixels and are
   * applied to the caller's drawable by setBounds.
   */
  public static CharSequence prefixWithDrawable(Drawable icon, String text, int width, int height) {
    if (icon == null) {
      IoUtils.logger.w("drawable is null?");
      return text;
    }

    if (text == null) text = "";
    // The leading space is a placeholder that the ImageSpan covers. The width and height are in
    // pixels.
    SpannableString ss = new SpannableString(" " + text);
    // ImageSpan draws the drawable at its bounds, so without this the icon would have no size.
    icon.setBounds(0, 0, width, height);
    ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ss;
  }

  /**
   * Call this on the thread that isMainThread should treat as main. The context is held weakly, so
   * a long-lived context should be passed. Calling it again replaces the handler.
   */
  public static void prepareHandler(Context context) {
    handler = new AsyncHandler();
    mainThread = new WeakReference<Thread>(Thread.currentThread());
    appContext = new WeakReference<Context>(context);
  }

  public static AbsoluteLayout.LayoutParams rawAbsoluteLayoutParams(Context context, int x, int y, int width, int height)
  {
    // All four values are converted from dp to pixels. AbsoluteLayout.LayoutParams takes width and
    // height before x and y.
    return new AbsoluteLayout.LayoutParams(rp(context, width), rp(context, height), rp(context, x), rp(context, y));
  }

  public static PPYLayout.LayoutParams rawPPYAbsoluteLayoutParams(Context context, int x, int y, int width, int height) {
    return new PPYLayout.LayoutParams(rp(context, width), rp(context, height), rp(context, x), rp(context, y));
  }

  public static void recycle(Bitmap bitmap) {
    if (bitmap == null) {
      return;
    }
    try {
      bitmap.recycle();
    } catch (Exception e) {
      // Errors are logged rather than rethrown, so callers can release bitmaps without their own
      // try block.
      IoUtils.logger.e("Failed to recycle bitmap: " + e);
    }
  }

  /**
   * A View is detached from a ViewGroup parent. A Dialog is hidden, not dismissed. Any other
   * object is ignored.
   */
  public static void removeFromSuperView(Object obj) {
    if (obj == null)
      return;
    if ((obj instanceof View)) {
      View view = (View)obj;
      ViewParent parent = view.getParent();
      if ((parent != null) && ((parent instanceof ViewGroup)))
        ((ViewGroup)parent).removeView(view);
    } else if ((obj instanceof Dialog)) {
      ((Dialog)obj).hide();
    }
  }

  public static int rp(int dp) {
    // Uses the application context from the SDK singleton; if it is null, dp is returned
    // unconverted.
    return rp(PapayaSocialSdk.getInstance().getApplicationContext(), dp);
  }

  /**
   * A null context or a dp of zero or less is returned as is, so negative layout constants such as
   * MATCH_PARENT pass through. Example: at density 1.5, dp 3 gives 4.5 + 0.5 = 5 pixels.
   */
  public static int rp(Context context, int dp) {
    if (context == null)
      return dp;
    if (dp > 0) {
      float scale = context.getResources().getDisplayMetrics().density;
      return (int)(dp * scale + 0.5F);
    }
    return dp;
  }

  public static void runInHandlerThread(Runnable r)
  {
    if (handler != null)
      handler.runInHandlerThread(r);
  }

  /**
   * Non-View objects are ignored. A parentless view or one inside an AbsoluteLayout gets
   * AbsoluteLayout params. A view in a PPYLayout gets that layout's params. Under any other parent
   * nothing changes.
   */
  public static void setViewFrame(Object obj, int x, int y, int width, int height)
  {
    if ((obj == null) || (!(obj instanceof View)))
      return;
    View view = (View)obj;
    if ((view.getParent() == null) || ((view.getParent() instanceof AbsoluteLayout)))
      view.setLayoutParams(rawAbsoluteLayoutParams(view.getContext(), x, y, width, height));
    else if ((view.getParent() instanceof PPYLayout))
      view.setLayoutParams(rawPPYAbsoluteLayoutParams(view.getContext(), x, y, width, height));
  }

  public static void setVisibility(Object obj, int visibility)
  {
    if ((obj == null) || (!(obj instanceof View)))
      return;
    ((View)obj).setVisibility(visibility);
  }

  /**
   * Overlay is checked first, so an object matching several types is handled as an Overlay. A
   * Dialog is shown without the parent. A plain View is added only if it has no parent yet.
   */
  public static void showInView(Object obj, ViewGroup parentView, boolean animated) {
    if (obj == null) {
      return;
    }
    if ((obj instanceof Overlay))
      ((Overlay)obj).showInView(parentView, animated);
    else if ((obj instanceof Dialog))
      ((Dialog)obj).show();
    else if ((obj instanceof View))
      addView(parentView, (View)obj);
  }

  public static void showMenuTip(Context context)
  {
    // Shows the tip once: after a successful toast the count stays above zero.
    if (menuTipCount > 0) return;
    try {
      if (context == null) {
        context = PapayaSocialSdk.getInstance().getApplicationContext();
      }
      if (context == null)
        return;
      // Nothing is shown unless the stored welcome_page setting is positive.
      int welcomePage = DatabaseManager.getInstance().settingDB().kvInt("welcome_page", 0);
      if (welcomePage <= 0)
        return;
      // An Activity can suppress the tip by starting with the boolean extra menu_tip set to false;
      // the extra defaults to true.
      if (((context instanceof Activity)) && 
        (!((Activity)context).getIntent().getBooleanExtra("menu_tip", true))) {
        return;
      }

      OverlayLayout toastView = new OverlayLayout(context, new ImageView(context));
      toastView.getImageView().setImageDrawable(ResourceLoader.drawable("toast_image"));
      toastView.getTextView().setText(Localizer.getString("tip.press.menu"));
      toastView.getAccessoryView().setVisibility(View.GONE);
      Toast toast = new Toast(context);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(toastView);
      toast.show();
      // Counted only after show() returns. A failure before that is swallowed uncounted, so a
      // later call can try again.
      menuTipCount += 1;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Matching is exact and case-sensitive. Null or any other string returns the fallback.
   */
  public static int toGravity(String value, int fallback)
  {
    if ("bottom".equals(value)) {
      return Gravity.BOTTOM;
    }
    if ("left".equals(value)) {
      return Gravity.LEFT;
    }
    if ("right".equals(value)) {
      return Gravity.RIGHT;
    }
    if ("top".equals(value)) {
      return Gravity.TOP;
    }
    return fallback;
  }

  /**
   * Falls back to the application context recorded by prepareHandler. If there is none, nothing is
   * shown.
   */
  public static void toast(Context context, CharSequence text, boolean shortDuration) {
    if ((context == null) && (appContext != null)) {
      context = appContext.get();
    }
    if (context != null)
      Toast.makeText(context, text, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
  }

  public static void toast(View view, boolean shortDuration)
  {
    if (view == null) {
      return;
    }
    // The toast uses the view's own context and shows the view as its content.
    Toast toast = new Toast(view.getContext());
    toast.setView(view);
    toast.setDuration(shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    toast.show();
  }

  public static void toast(CharSequence text, boolean shortDuration) {
    // Passing a null context makes the overload fall back to the context recorded by
    // prepareHandler.
    toast(null, text, shortDuration);
  }
}
