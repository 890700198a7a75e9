package com.jalvedex.social;

import android.os.Bundle;

import com.jalvedex.sdk.WebActivity;

/**
 * The {@link PPYSocialWelcomeActivity} opens the "static_welcome" page by default.</br>
 * </br>
 * Developers can override this class to modify some aspects of the {@link PPYSocialWelcomeActivity}.
 */
public class PPYSocialWelcomeActivity extends WebActivity {

	@Override
	protected String getDefaultInitUrl() {
		return "static_welcome";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set after super.onCreate, so the base setup still runs with the menu and title bar
		// enabled.
		super.onCreate(savedInstanceState);
		// The welcome page shows without an options menu or a title bar.
		menuEnabled = false;
		titleBarEnabled = false;
	}
}
