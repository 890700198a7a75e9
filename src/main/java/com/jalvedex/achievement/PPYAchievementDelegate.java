package com.jalvedex.achievement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Told the outcome of PPYSocial.getAchievementList and loadAchievement, on the main thread.
 */
public interface PPYAchievementDelegate {
	void onListSuccess(JSONArray achievements);

	void onLoadSuccess(JSONObject achievement);

	/**
	 * Called when either request fails; msg does not say which request it was.
	 */
	void onFailed(String msg);
}
