/*
 * Holds the content-URI prefix for the shared web cache in a static, non-instantiable class.
 */
package com.jalvedex.sdk;

final public class UrlConstants {

  public static String cacheUrlPrefix = "content://com.jalvedex.package.webcache/cache/";
  
  private UrlConstants() {
  }

}
