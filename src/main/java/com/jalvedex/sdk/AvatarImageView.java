/*
 * Shows a user's avatar: the constructor sets avatar_default as the default drawable, and
 * setUserID builds a relative URL from the id.
 */
package com.jalvedex.sdk;

import android.content.Context;

public final class AvatarImageView extends NetworkImageView {

    private int userID;

    public AvatarImageView(Context context, int userId) {
        super(context);
        setDefaultDrawable(ResourceLoader.drawable("avatar_default"));
        setUserID(userId);
    }

    public static String composeImageUrl(int uid) {
        return uid <= 0 ? null : "getavatarhead?uid=" + uid;
    }

    public final int getUserID() {
        return this.userID;
    }

    public final void setUserID(int userId) {
        // The field starts at 0, so an id of 0 in the constructor makes no setImageUrl call.
        if (userId != this.userID)
            setImageUrl(composeImageUrl(userId));
        this.userID = userId;
    }

}
