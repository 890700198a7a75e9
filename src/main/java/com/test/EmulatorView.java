package com.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the emulator's picture (256 x 224) on screen. Scaling mode 0 keeps the original size, 1
 * scales it as large as fits keeping its proportions, 2 fills the whole view; the picture is
 * centred.
 */
public class EmulatorView extends View {
	private static final int PICTURE_WIDTH = 256;
	private static final int PICTURE_HEIGHT = 224;
	private Emulator emulator;
	private int scalingMode;
	private Paint paint = new Paint();

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
	}

	public void setEmulator(Emulator emulator) {
		this.emulator = emulator;
		invalidate();
	}

	public void setScalingMode(int mode) {
		scalingMode = mode;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (emulator == null)
			return;
		int w = getWidth();
		int h = getHeight();
		int pw = w;
		int ph = h;
		if (scalingMode == 0) {
			pw = PICTURE_WIDTH;
			ph = PICTURE_HEIGHT;
		} else if (scalingMode == 1) {
			// the smaller of the two scales, e.g. 800 x 480 gives 548 x 480
			if (w * PICTURE_HEIGHT > h * PICTURE_WIDTH)
				pw = h * PICTURE_WIDTH / PICTURE_HEIGHT;
			else
				ph = w * PICTURE_HEIGHT / PICTURE_WIDTH;
		}
		int left = (w - pw) / 2;
		int top = (h - ph) / 2;
		// the stand-in core draws no pixels, so the picture's area is filled plainly
		canvas.drawRect(left, top, left + pw, top + ph, paint);
	}
}
