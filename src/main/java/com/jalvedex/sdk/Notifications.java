package com.jalvedex.sdk;

import android.view.Gravity;

/**
 * Tells the user about a chat message that arrives while its chat is not open: an overlay with the
 * sender's picture that opens the chat when tapped.
 */
public final class Notifications {
    private Notifications() {
    }

    public static void indicateUnread(String imageUrl, int messageId) {
        OverlayMessage.showMessage(imageUrl, Localizer.getString("chat.msg.new"), "chat://", 3000, Gravity.BOTTOM, 100);
    }
}
