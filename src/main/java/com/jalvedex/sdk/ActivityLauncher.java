package com.jalvedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * Starts targetClass afresh: an instance already in the task is finished with those above it.
     */
    public static void restartActivity(Context context, Class targetClass, Intent intent) {
        intent.setClass(context, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        throw new UnsupportedOperationException("sdk-web");
    }

    public static void fireImageUploaded(int gameID, int phraseID, int imageID) {
        throw new UnsupportedOperationException("sdk-web");
    }

    public static void fireImageUploadFailed(int gameID, int phraseID) {
        throw new UnsupportedOperationException("sdk-web");
    }
}
