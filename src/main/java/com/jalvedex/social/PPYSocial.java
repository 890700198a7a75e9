package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.sdk.PapayaSocialSdk;

/**
 * The app's entry to the social SDK; everything is handed on to PapayaSocialSdk.
 */
public final class PPYSocial {
    private PPYSocial() {
    }

    public interface Config {
        String getApiKey();

        /**
         * A language such as "zh_CN", or "auto" (or null) to follow the device.
         */
        String getPreferredLanguage();
    }

    public interface Delegate {
        void onSessionUpdated();

        void onAccountChanged(int oldUID, int newUID);

        void onScoreUpdated();
    }

    public static void initWithConfig(Context context, Config config) {
        PapayaSocialSdk.getInstance().init(context, config);
    }

    public static void addDelegate(Delegate delegate) {
        PapayaSocialSdk.getInstance().addDelegate(delegate);
    }

    public static void removeDelegate(Delegate delegate) {
        PapayaSocialSdk.getInstance().removeDelegate(delegate);
    }

    public static PPYSocialQuery updateNickname(String nickname, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery query = new PPYSocialQuery("w_update_nickname", delegate).put("nickname", nickname);
        PapayaSocialSdk.getInstance().submitQuery(query);
        return query;
    }

    public static void showChat(Context context) {
        PapayaSocialSdk.getInstance().showChat(context);
    }

    /**
     * type is a page of PapayaSocialSdk.show, e.g. 0 home, 7 invite.
     */
    public static void showSocial(Context context, int type) {
        PapayaSocialSdk.getInstance().show(context, type);
    }
}
