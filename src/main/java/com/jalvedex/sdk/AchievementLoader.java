package com.jalvedex.sdk;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONObject;

/**
 * Asks the server for the game's achievements and tells the delegate. The reply to
 * w_achievement_list is {"achievements": [...]}; the reply to w_load_achievement (aid = the id)
 * is the achievement object itself.
 */
final public class AchievementLoader implements PPYSocialQuery.QueryDelegate {
    private PPYAchievementDelegate delegate;
    /**
     * Chooses the reply shape onQueryResponse expects: the wrapper holding the list, or the bare
     * achievement object.
     */
    private boolean list;

    public AchievementLoader(PPYAchievementDelegate delegate) {
        this.delegate = delegate;
    }

    public void getAchievementList() {
        list = true;
        PapayaSocialSdk.getInstance().submitQuery(new PPYSocialQuery("w_achievement_list", this));
    }

    public void loadAchievement(int achievementID) {
        PPYSocialQuery query = new PPYSocialQuery("w_load_achievement", this);
        query.put("aid", achievementID);
        PapayaSocialSdk.getInstance().submitQuery(query);
    }

    @Override
    public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
        if (list) {
            // optJSONArray gives null when the key is missing or not an array, so the delegate may
            // get null.
            delegate.onListSuccess(response.optJSONArray("achievements"));
        } else {
            delegate.onLoadSuccess(response);
        }
    }

    @Override
    public void onQueryFailed(PPYSocialQuery query, String msg) {
        // Both requests share this callback.
        delegate.onFailed(msg);
    }
}
