package com.jalvedex.sdk;

public interface MapController {

  public void resumeMyLocation();

}
