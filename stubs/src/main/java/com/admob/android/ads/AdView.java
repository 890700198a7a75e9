// Stand-in for the AdMob ad service's banner view: there is no ad service here, so it never has an
// ad and a request for one brings nothing.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean hasAd() {
		return false;
	}

	public void requestFreshAd() {
	}
}
