package com.jalvedex.social;

import android.view.Menu;
import android.view.MenuItem;

import com.jalvedex.sdk.LocationActivity;
import com.jalvedex.sdk.SocialMenu;
import com.jalvedex.sdk.PapayaSocialSdk;

/**
 *
 * The {@link PPYSocialLocationActivity} adds the social options menu to {@link LocationActivity}.</br>
 * </br>
 * Developers can override this class to modify some aspects of the {@link PPYSocialLocationActivity}.
 */
public class PPYSocialLocationActivity extends LocationActivity {
	/**
	 * Adds the shared social menu to the location screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SocialMenu.createOptionsMenu(menu);
		return true;
	}

	/**
	 * Hands every menu choice to the SDK, which handles the shared social menu.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		PapayaSocialSdk.getInstance().onMenuItemSelected(this, item);
		return true;
	}
}
