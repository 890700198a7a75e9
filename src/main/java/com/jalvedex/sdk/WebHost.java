package com.jalvedex.sdk;

/**
 * A screen hosting web pages; it is also told when its own web requests end.
 */
public interface WebHost extends WebConnection.Delegate {

}
