package com.jalvedex.sdk;

/**
 * The SDK's palette by index: 0 text (black), 1 page background (white).
 */
final public class Colors {

  private static final int[] palette = { 0xff000000, 0xffffffff };

  private Colors() {
  }

  public static int color(int index) {
    // Only indexes 0 and 1 exist; any other index throws.
    return palette[index];
  }

}
