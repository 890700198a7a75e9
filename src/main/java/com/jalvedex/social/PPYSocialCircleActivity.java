package com.jalvedex.social;

import com.jalvedex.sdk.WebActivity;

/**
 *
 * The {@link PPYSocialCircleActivity} opens the "static_mycircles" page by default.</br>
 * </br>
 * Developers can override this class to modify some aspects of the {@link PPYSocialCircleActivity}.
 * 游戏圈子
 */
public class PPYSocialCircleActivity extends WebActivity {
	/**
	 * Supplies the circles page as the default URL for this activity.
	 */
	@Override
	protected String getDefaultInitUrl() {
		return "static_mycircles";
	}
}
