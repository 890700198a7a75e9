package com.jalvedex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URL;

/**
 * The answer to one WebRequest, handed to the request's Delegate on the main thread.
 */
public final class WebConnection {
    private static final BitmapCache bitmaps = new BitmapCache(50);
    private final WebRequest request;
    private final byte[] data;

    public interface Delegate {
        void connectionFinished(WebConnection connection);

        void connectionFailed(WebConnection connection, int errorCode);
    }

    WebConnection(WebRequest request, byte[] data) {
        this.request = request;
        this.data = data;
    }

    private static String bitmapKey(URL url, boolean rounded) {
        return url + (rounded ? "#rounded" : "");
    }

    public static Bitmap getCachedBitmap(URL url, boolean rounded) {
        return bitmaps.get(bitmapKey(url, rounded));
    }

    public WebRequest getRequest() {
        return request;
    }

    /**
     * The body as UTF-8 text, null when nothing was received.
     */
    public String getText() {
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the body (rounding its corners if asked) and keeps it for getCachedBitmap.
     */
    public Bitmap getBitmap(boolean rounded) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (rounded) {
            bitmap = AndroidUtils.getRoundedCornerBitmap(bitmap);
        }
        bitmaps.put(bitmapKey(request.getUrl(), rounded), bitmap);
        return bitmap;
    }
}
