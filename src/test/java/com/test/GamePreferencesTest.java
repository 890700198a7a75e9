/*
 * Checks the GamePreferences screen both on its own and as opened from a running GameSNes. The
 * first test starts a game from stored preferences and changes three settings through the screen's
 * list, as a user would. It then checks that the game applies them once the result comes back. The
 * second test exercises the key-binding dialog of a GameKeyPreference, and the third checks the
 * preference type behind each stored setting. The helpers read results indirectly: picture width
 * from the emulator view's drawRect call, held keys from the emulator's keyStates field, and
 * dialogs from Robolectric's latest shown dialog.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.free.snes.emu.Bugs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GamePreferencesTest {
	/**
	 * The default preferences of the Robolectric application, read by both the game and the
	 * settings screen, so values written here reach both.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void changedSettingsAreAppliedByTheGameOnReturn() throws Exception {
		File rom = new File(Environment.getExternalStorageDirectory(), "game.zip");
		FileOutputStream out = new FileOutputStream(rom);
		out.write(new byte[64]);
		out.close();
		// FROM "3" with filepath tells the game which ROM to run; the file holds 64 bytes because
		// an empty file fails to load, as GameSNesTest shows.
		prefs.edit().putString("FROM", "3").putString("filepath", rom.getPath()).commit();
		ActivityController<GameSNes> gc = Robolectric.buildActivity(GameSNes.class).setup();
		GameSNes game = gc.get();
		try {
			// Baseline before any change: keypad shown, picture wider than 256 pixels, and X bound
			// to no game button, so pressX gives 0.
			assertEquals(View.VISIBLE, game.keypad.getVisibility());
			View picture = game.findViewById(R.id.emulator);
			assertTrue(picture.getWidth() > 256);
			assertEquals(picture.getWidth(), pictureWidth(picture));
			assertEquals(0, pressX(game));

			assertTrue(shadowOf(game).clickMenuItem(R.id.menu_settings));
			// Robolectric only records the started activity, so the settings screen is built by
			// hand from the recorded intent.
			ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
			assertEquals(GamePreferences.class.getName(), settings.intent.getComponent().getClassName());
			GamePreferences screen = Robolectric.buildActivity(GamePreferences.class, settings.intent).setup().get();
			// The checkbox tap turns the keypad off. The first scaling entry picks the mode that
			// draws 256 wide. Pressing X in the key dialog binds it to gamepad_X.
			click(screen, "enableVirtualKeypad");
			shadowOf(click(screen, "scalingMode")).clickOnItem(0);
			pressIn(click(screen, "gamepad_X"), KeyEvent.KEYCODE_X);
			screen.finish();
			// The result code is RESULT_CANCELED, yet the changes apply, so the game rereads
			// stored settings on any return from the screen.
			shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

			assertEquals(View.GONE, game.keypad.getVisibility());
			assertEquals(256, pictureWidth(picture));
			// 64 is the key-state bit the game now sets while X is held.
			assertEquals(64, pressX(game));
		} finally {
			// The game is finished and taken through its lifecycle so it does not keep running
			// into later tests.
			game.finish();
			gc.pause().stop().destroy();
		}
	}

	@Test
	public void keyPreferenceRules() {
		// Seeds a binding so the summary shows the key's name, "L" for KEYCODE_L.
		prefs.edit().putInt("gamepad_A", KeyEvent.KEYCODE_L).commit();
		GamePreferences screen = Robolectric.buildActivity(GamePreferences.class).setup().get();
		Preference key = screen.findPreference("gamepad_A");
		assertEquals("L", key.getSummary());

		AlertDialog dialog = click(screen, "gamepad_A");
		assertEquals(screen.getString(R.string.press_key_prompt), shadowOf(dialog).getMessage().toString());
		// reserved keys are not bound and leave the dialog open
		pressIn(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
		pressIn(dialog, KeyEvent.KEYCODE_MENU);
		// After both reserved presses the dialog is still open and the stored L binding is
		// unchanged.
		assertTrue(dialog.isShowing());
		assertEquals(KeyEvent.KEYCODE_L, prefs.getInt("gamepad_A", -1));
		// BACK is not reserved here: it is bound and closes the dialog.
		pressIn(dialog, KeyEvent.KEYCODE_BACK);
		assertFalse(dialog.isShowing());
		assertEquals(KeyEvent.KEYCODE_BACK, prefs.getInt("gamepad_A", -1));
		assertEquals("BACK", key.getSummary());

		dialog = click(screen, "gamepad_A");
		// The positive button, labelled key_clear, stores 0, which the summary shows as key_none.
		assertEquals(screen.getString(R.string.key_clear), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the posted main-looper work of the click, so the stored value and summary
		// are settled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getInt("gamepad_A", -1));
		assertEquals(screen.getString(R.string.key_none), key.getSummary());

		pressIn(click(screen, "gamepad_A"), KeyEvent.KEYCODE_TAB);
		assertEquals(KeyEvent.KEYCODE_TAB, prefs.getInt("gamepad_A", -1));
		// TAB is bound, but its summary is key_unknown rather than a key name.
		assertEquals(screen.getString(R.string.key_unknown), key.getSummary());
	}

	@Test
	public void screenHoldsEachSettingInTheTypeTheGameReads() {
		GamePreferences screen = Robolectric.buildActivity(GamePreferences.class).setup().get();
		for (String b : new String[] { "autoFrameSkip", "apuEnabled", "soundEnabled", "enableTrackball",
				"enableVirtualKeypad", "liftchangedir", "showRun", "newTrack" })
			assertTrue(b, screen.findPreference(b) instanceof CheckBoxPreference);
		for (String s : new String[] { "scalingMode", "trackballcache", "keypadsize", "buttonsize", "keypady" }) {
			Preference p = screen.findPreference(s);
			assertTrue(s, p instanceof ListPreference || p instanceof EditTextPreference);
		}
		// gameKeys and the default key codes must agree in length.
		assertEquals(16, GamePreferences.gameKeys.length);
		assertEquals(16, GamePreferences.getDefaultKeys(screen).length);
		for (String k : GamePreferences.keyPrefKeys)
			assertTrue(k, screen.findPreference(k) instanceof GameKeyPreference);
		assertTrue(screen.findPreference("quickLoad") instanceof GameKeyPreference);
		assertTrue(screen.findPreference("quickSave") instanceof GameKeyPreference);
		// maxFrameSkips has no preference on this screen.
		assertEquals(null, screen.findPreference("maxFrameSkips"));
	}

	/** The width of the area the game view fills for the picture. */
	private static int pictureWidth(View view) {
		// A one-element array lets the anonymous Canvas pass the width out. The last drawRect call
		// wins, and the result is 0 if none is made.
		final float[] width = new float[1];
		view.draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				width[0] = right - left;
			}
		});
		return (int) width[0];
	}

	/**
	 * Returns keyStates while X is down, then releases X so later reads start with no key held.
	 */
	private static int pressX(GameSNes game) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		// emulator is a static field of GameSNes, read by reflection.
		Object emulator = ReflectionHelpers.getStaticField(GameSNes.class, "emulator");
		int states = (Integer) ReflectionHelpers.getField(emulator, "keyStates");
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
		return states;
	}

	private static void pressIn(AlertDialog dialog, int keyCode) {
		// Only ACTION_DOWN is sent. Idling lets the dialog's key handling and any dismissal finish
		// before the caller checks.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a setting in the screen's list, as a user does; returns the dialog it opens, if any. */
	private static AlertDialog click(GamePreferences screen, String key) {
		// Finds the row whose item is the very preference object and clicks it, so the preference
		// reacts as to a tap. A key with no row fails the test with the key as message. The return
		// value is the latest dialog shown, or null if that is not an AlertDialog.
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				screen.getListView().performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
			}
		}
		throw new AssertionError(key);
	}
}
