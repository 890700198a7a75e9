// Stand-in for the AdMob ad service's settings: there is no ad service here, so the publisher id
// goes nowhere.
package com.admob.android.ads;

public class AdManager {
	public static void setPublisherId(String publisherId) {
	}
}
