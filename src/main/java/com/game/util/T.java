/*
 * Static drawing and helper toolkit for an Android canvas game. Every draw method paints through
 * the single shared paint, so a color set by one call carries into the next, and the fill and
 * stroke methods reset the style on each call. An x or y of 999 means centered, using SCREEN_WIDTH
 * and SCREEN_HEIGHT, which start at 0 and must be set first. The class also holds global settings,
 * hit tests, a gradient builder, an asset reader and a package check.
 */
package com.game.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.InputStream;

public class T {
	//global variable
	public static int intRunCounting = 0;
	
	/**
	 * Starts with alpha 0x99 and anti-aliasing. setColor replaces the whole ARGB color, alpha
	 * included.
	 */
	public static Paint paint = new Paint();
	/**
	 * A separate paint with alpha 0xEE, which none of the helpers here change.
	 */
	public static Paint brightPaint;
	static {
		paint.setAlpha(0x99);
		paint.setAntiAlias(true);

		brightPaint = new Paint();
		brightPaint.setAlpha(0xEE);

	}

	public static int SCREEN_HEIGHT, SCREEN_WIDTH;

	public static Bitmap loadImage(int rid) {
		return null;
	}

	public static void DEBUG(String str) {
		System.out.println(str);
	}

	public static int IW(Bitmap image) {
		return image.getWidth();
	}

	public static int IH(Bitmap image) {
		return image.getHeight();
	}

	public static void drawImage(Canvas g, Bitmap img, int x, int y) {
		if (img == null) {
			DEBUG("img==null");
			return;
		}
		// 999 centers the image, e.g. screen width 480 and image width 100 give x = 190.
		if (x == 999)
			x = (SCREEN_WIDTH - IW(img)) / 2;
		if (y == 999)
			y = (SCREEN_HEIGHT - IH(img)) / 2;
		g.drawBitmap(img, x, y, paint);
	}

	public static int stringWidth(String str) {
		// A null string measures 0 wide.
		if (str == null)
			return 0;
		return (int) paint.measureText(str);
	}

	public static void drawString(Canvas g, String str, int x, int y) // 左上角
	{
		// A null string is drawn as a visible placeholder instead of throwing.
		if (str == null) {
			DEBUG("text==null");
			str = "null error";
		}
		if (x == 999)
			x = (SCREEN_WIDTH - stringWidth(str)) / 2;
		if (y == 999)
			y = (SCREEN_HEIGHT - (int) (paint.getTextSize())) / 2;
		// Canvas.drawText takes a baseline, so the font height (the text size) is added to turn
		// the top-left y into one.
		g.drawText(str, x, y + getFontHeight(), paint);
	}

	public static void setColor(int c) {
		paint.setColor(c);
	}

	public static void drawLine(Canvas g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * Draws cs.length - 2*bound horizontal lines, one pixel apart, starting bound pixels inside
	 * (x, y) and using cs in order, e.g. 20 colors and bound 2 give 16 lines colored
	 * cs[0]..cs[15].
	 */
	public static void drawPP(Canvas g, int x, int y, int w, int[] cs,
			int bound) {
		for (int i = 0; i < cs.length - bound * 2; i++) {

			setColor(cs[i]);
			drawLine(g, x + bound, y + bound + i, x + w - bound * 2, y + bound
					+ i);
		}
	}

	/**
	 * Interpolates each RGB channel linearly. Step i uses i/num, so col_2 itself is never reached,
	 * e.g. black to 0xFF0000 with num 2 gives 0x000000 and 0x7F0000. The top (alpha) byte of each
	 * result is zero, and num 0 returns an empty array.
	 */
	public static int[] getLinerColor(int col_1, int col_2, int num) {
		int[] cols = new int[num];
		int r, g, b, rr, gg, bb;
		r = (col_1 & 0xFF0000) >> 16;
		g = (col_1 & 0xFF00) >> 8;
		b = (col_1 & 0xFF) >> 0;
		rr = (col_2 & 0xFF0000) >> 16;
		gg = (col_2 & 0xFF00) >> 8;
		bb = (col_2 & 0xFF) >> 0;
		for (int i = 0; i < num; i++) {
			int rrr = r + (rr - r) * i / num;
			int ggg = g + (gg - g) * i / num;
			int bbb = b + (bb - b) * i / num;
			rrr <<= 16;
			ggg <<= 8;
			int ccc = bbb | ggg;
			ccc |= rrr;
			cols[i] = ccc;
		}
		return cols;
	}

	public static void drawRect(Canvas g, int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		// Android's drawRect takes right and bottom, so width and height are added to x and y.
		g.drawRect(x, y, x + width, y + height, paint);
	}

	public static void fillRect(Canvas g, int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		g.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * rec holds left, top, right and bottom. Points on any edge count as inside.
	 */
	public static boolean inRange(int x, int y, int[] rec) {
		if ((x >= rec[0] && y >= rec[1]) && (x <= rec[2] && y <= rec[3]))
			return true;
		return false;
	}

	public static int getFontHeight() {
		return (int) (paint.getTextSize());
	}

	/**
	 * x, y is the top-left of the bounding square and radix its diameter, e.g. (10, 10, 20) draws
	 * radius 10 around (20, 20).
	 */
	public static void drawCircle(Canvas g, int x, int y, int radix) {

		paint.setStyle(Paint.Style.STROKE);
		g.drawCircle(radix / 2 + x, radix / 2 + y, radix / 2, paint);
	}

	public static void fillCircle(Canvas g, int x, int y, int radix) {

		paint.setStyle(Paint.Style.FILL);
		g.drawCircle(radix / 2 + x, radix / 2 + y, radix / 2, paint);
	}

	/**
	 * A half-open test: inside when x0 <= X < x0+w and y0 <= Y < y0+h, e.g. x0 10 and w 5 accept X
	 * 14 but not 15. The xw < x0 and yh < y0 checks still accept points when the sum overflows.
	 */
	public static boolean inside(int x0, int y0, int w, int h, int X, int Y) {
		if ((w | h) < 0)
			return false;
		// Note: if w or h < 0, return false
		if (X < x0 || Y < y0) {
			return false;
		}
		int xw = x0 + w;
		int yh = y0 + h;
		return ((xw < x0 || xw > X) && (yh < y0 || yh > Y));
	}

	/**
	 * Null or unparsable text returns 0, the same result as a literal "0".
	 */
	public static int atoi(String str) {
		int num = 0;
		try {
			num = Integer.parseInt(str);
			return num;
		} catch (Exception e) {
		}
		return num;
	}

	public static boolean inside(Rect rect, int X, int Y) {
		return inside(rect.x, rect.y, rect.width, rect.height, X, Y);
	}

	/**
	 * Both bounds are exclusive, so a size equal to min or max is outside.
	 */
	public static boolean bolInside(int size, int min, int max) {
		return (size > min && size < max);
	}

	public static boolean bolInside(float size, float min, float max) {
		return (size > min && size < max);
	}
	
	public static int keypadsizeint = 100;
	public static int buttonsize = 50;
	public static int keypadY = 100;
	public static boolean bolPaid = false;
	public static int minKeypadSize = 120,maxKeypadSize = 400, minButtonSize = 30,maxButtonSize = 140;
	
	public static byte gameFileNum = 1;
	
	public static String SOSPID = "6jwyyyyy";
	
	/**
	 * True if either of two packages is installed, testing each by asking PackageManager for its
	 * icon; NameNotFoundException means absent. The second name is tried only when the first is
	 * missing.
	 */
	public static boolean bolHasPapayaGame(Context act) {
		boolean isInstalled = true;
		String PAPAYA_PACKAGE_NAME = "com.jalvedex.papayaandroidfarm";
		PackageManager pm = act.getPackageManager();
		try {
			pm.getApplicationIcon("com.jalvedex.papayaFish");
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		if(isInstalled == false){
			try {
				pm.getApplicationIcon(PAPAYA_PACKAGE_NAME);
				isInstalled = true;
			} catch (PackageManager.NameNotFoundException e){
				isInstalled = false;
			}
		}
		
		return isInstalled;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read. Every exception is swallowed,
	 * so an asset that cannot be opened yields null.
	 */
	public static byte[] getAssets(Activity activity, String fileShortName) {
		byte[] data = null;
		InputStream in;
		try {
			in = activity.getAssets().open(fileShortName);
			int length = in.available();
			data = new byte[length];
			in.read(data);
			in.close();
		} catch (Exception e) {
		}

		return data;
	}
}
