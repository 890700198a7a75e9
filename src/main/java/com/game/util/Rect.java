/*
 * Holds a mutable rectangle as public top-left x, y plus width and height.
 */
package com.game.util;

public class Rect {
	public int x, y, width, height;

	public Rect(int xx, int yy, int w, int h) {
		setValue(xx, yy, w, h);
	}

	public Rect() {
		this(0, 0, 0, 0);
	}

	public void setValue(int xx, int yy, int w, int h) {
		x = xx;
		y = yy;
		width = w;
		height = h;
	}

}
