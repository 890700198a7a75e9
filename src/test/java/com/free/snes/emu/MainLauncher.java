package com.free.snes.emu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvedex.server.SocialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the social server stand-in, then opens the launcher screen under Robolectric and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {

	@Test
	public void start() throws Exception {
		SocialServer.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + main.getTitle() + " ==");
		print(main.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof CompoundButton) {
			System.out.println(indent + "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + (v.isClickable() ? "(" + ((TextView) v).getText() + ")" : ((TextView) v).getText()));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
