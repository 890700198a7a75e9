package com.jalvedex.social;

import com.jalvedex.sdk.WebActivity;

/**
 * The {@link PPYSocialActivity} opens the default page of {@link WebActivity}.</br>
 * </br>
 * Developers can override this class to modify some aspects of the {@link PPYSocialActivity}.
 */
public class PPYSocialActivity extends WebActivity {

}
