package com.jalvedex.sdk;

import android.location.Location;

public interface LocationListener {

  public void onBestLocation(Location location);

}
