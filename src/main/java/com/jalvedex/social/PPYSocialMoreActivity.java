package com.jalvedex.social;

import com.jalvedex.sdk.WebActivity;

/**
 *
 * The {@link PPYSocialMoreActivity} opens the "static_more" page by default.</br>
 * </br>
 * Developers can override this class to modify some aspects of the {@link PPYSocialMoreActivity}.
 * More页签
 */
public class PPYSocialMoreActivity extends WebActivity {
	/**
	 * Supplies the "static_more" page as the default URL.
	 */
	@Override
	protected String getDefaultInitUrl() {
		return "static_more";
	}
}
