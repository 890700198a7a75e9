package com.jalvedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * Starts targetClass afresh: an instance already in the task is finished with those above it.
     */
    public static void restartActivity(Context context, Class targetClass, Intent intent) {
        intent.setClass(context, targetClass);
        // CLEAR_TOP finishes an existing instance and those above it instead of stacking a second
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The picture a page of the web screen asked for: papaya://changehp (request 1 camera, 2
     * pictures), the user's head photo, goes to the server as json_changehp; papaya://uploadphoto
     * (3 camera, 4 pictures) as json_uploadphoto. The screen shows loading until it is told the end.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only codes 1 to 4 with RESULT_OK are handled; anything else is ignored.
        if (resultCode != Activity.RESULT_OK || requestCode < 1 || requestCode > 4) {
            return;
        }
        // Odd codes are camera results, whose thumbnail comes in the "data" extra. Even codes are
        // picked pictures, read by URI and scaled to 240x240.
        Bitmap bitmap = requestCode % 2 == 1 ? (Bitmap) data.getExtras().get("data")
                : AndroidUtils.createScaledBitmap(activity.getContentResolver(), data.getData(), 240, 240, true);
        // JPEG at quality 35 out of 100.
        final byte[] bytes = AndroidUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG, 35);
        // Codes 1 and 2 change the head photo; codes 3 and 4 are uploads.
        final WebRequest request = new WebRequest(HttpJsonUtils.createURL(requestCode <= 2 ? "json_changehp" : "json_uploadphoto"), false);
        final WebActivity host = (WebActivity) activity;
        host.getWebViewController().showLoading(null, true);
        // The POST runs off the main thread, and its outcome is handed back to the main thread for
        // the screen.
        new Thread() {
            public void run() {
                // If compression gave null, nothing is sent and the failure path runs.
                final byte[] reply = bytes == null ? null : HttpJsonUtils.contentFromPOSTImage(request.getUrl(), null, bytes, "jpg");
                AndroidUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        WebConnection connection = new WebConnection(request, reply);
                        if (reply != null) {
                            host.connectionFinished(connection);
                        } else {
                            host.connectionFailed(connection, 0);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Payload 71: the open pages hear that the image of gameID's phrase phraseID was uploaded as
     * imageID (imageuploaded), or that its upload failed (imageuploadfailed).
     */
    public static void fireImageUploaded(int gameID, int phraseID, int imageID) {
        callPages("imageuploaded", StringUtils.format("imageuploaded(%d, %d, %d)", gameID, phraseID, imageID));
    }

    public static void fireImageUploadFailed(int gameID, int phraseID) {
        callPages("imageuploadfailed", StringUtils.format("imageuploadfailed(%d, %d)", gameID, phraseID));
    }

    private static void callPages(String type, String js) {
        synchronized (PapayaWebController.class) {
            // Every open controller gets the call.
            for (PapayaWebController controller : PapayaWebController.instances) {
                controller.noWarnCallJS(type, js);
            }
        }
    }
}
