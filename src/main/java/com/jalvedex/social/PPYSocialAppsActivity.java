package com.jalvedex.social;

import com.jalvedex.sdk.WebActivity;

/**
 *
 * The {@link PPYSocialAppsActivity} opens the "static_moreapps" page by default.</br>
 * </br>
 * Developers can override this class to modify some aspects of the {@link PPYSocialAppsActivity}.
 */
public class PPYSocialAppsActivity extends WebActivity {
	/**
	 * Supplies the page this activity loads when no other URL is given, replacing the base
	 * default.
	 */
	@Override
	protected String getDefaultInitUrl() {
		return "static_moreapps";
	}
}
