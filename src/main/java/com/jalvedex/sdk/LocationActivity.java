package com.jalvedex.sdk;

import android.app.Activity;

/**
 * Location is switched off in this SDK, so the location screen is a plain activity.
 */
public class LocationActivity extends Activity {

}
