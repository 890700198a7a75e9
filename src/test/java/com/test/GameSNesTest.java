/*
 * Runs GameSNes under Robolectric on a 320 by 470 screen and checks it through the emulator's
 * recorded fields, key-state bits, drawn rectangles, toasts, started intents and the sound track.
 * setUp writes a 64-byte ROM under download/. Each test then calls start, which stores the launch
 * preferences, builds the activity and idles the main looper. close finishes and destroys that
 * activity before the next start and after every test. Emulator fields are read by reflection from
 * the static emulator of GameSNes, and progress made off the main thread, such as frame counts, is
 * awaited by polling in waitFor. Promotion and the state-file naming are covered as well.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.free.snes.emu.Bugs.R;
import com.free.snes.emu.Promotion;
import com.melvilin.motion.Motion;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

// The keypad's places below follow from this screen size.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class GameSNesTest {
	/**
	 * The ROM the game loads; state files are written next to it.
	 */
	private File rom;
	/**
	 * Null when no game is running; close tests it to know whether a teardown is due.
	 */
	private ActivityController<GameSNes> controller;
	private GameSNes game;

	@Before
	public void setUp() throws Exception {
		rom = new File(Environment.getExternalStorageDirectory(), "download/default_game.zip");
		// The download folder may not exist on fresh external storage, so it is created before
		// writing.
		rom.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(rom);
		out.write(new byte[64]);
		out.close();
	}

	@After
	public void tearDown() {
		close();
	}

	/** Stores the settings as Main does (FROM "3" + filepath unless given) and starts the game. */
	private void start(Object... settings) {
		// Closing first lets one test restart the game with other settings. Earlier stored values
		// stay, since only the given keys are rewritten.
		close();
		SharedPreferences.Editor editor = prefs().edit().putString("FROM", "3")
				.putString("filepath", rom.getPath());
		// Settings alternate key and value, for example start("quickSave", KEYCODE_F1,
		// "quickLoad", KEYCODE_F2). Pairs are written after the defaults, so they can override
		// FROM or filepath.
		for (int i = 0; i < settings.length; i += 2)
			put(editor, (String) settings[i], settings[i + 1]);
		editor.commit();
		controller = Robolectric.buildActivity(GameSNes.class).setup();
		game = controller.get();
		// Idling here lets posted start-up work, such as a failure toast, run before a test checks
		// anything.
		idle();
	}

	private static void put(SharedPreferences.Editor editor, String key, Object value) {
		// The value's class picks the editor method, so Boolean and Integer settings keep their
		// types; anything else is cast to String.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putString(key, (String) value);
	}

	private void close() {
		// The activity is finished before the lifecycle is driven down, and pause, stop and
		// destroy follow Android's order.
		if (controller != null) {
			game.finish();
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to about five seconds. The main looper is idled between checks so work
		// posted to it from other threads runs, and the test fails on timeout.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Reads a declared field even if it is not public; owner is null for a static field.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** What the emulator stand-in was given / holds. */
	private static Object emu(String name) throws Exception {
		// Two reflective steps: first the static emulator of GameSNes, then the named field read
		// as declared on Emulator.
		return field(Emulator.class, field(GameSNes.class, null, "emulator"), name);
	}

	private static int keys() throws Exception {
		return (Integer) emu("keyStates");
	}

	private static long frames() throws Exception {
		return (Long) emu("frames");
	}

	private static AudioTrack track() throws Exception {
		// track is a static field of Media. It is null when no sound track is open, as
		// emulatorDrivesTheSoundTrack checks.
		return (AudioTrack) field(Media.class, null, "track");
	}

	private void key(int action, int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Two fingers, the first at x0, y0 and the second at x1, y1. */
	private void touch2(int action, int x0, int y0, int x1, int y1) {
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = x0;
		at[0].y = y0;
		at[1].x = x1;
		at[1].y = y1;
		long now = SystemClock.uptimeMillis();
		// Pointer ids 0 and 1 with one coordinate set each. ACTION_POINTER_2_DOWN or _UP then
		// marks the second finger going down or up, and POINTER_1 the first.
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, new int[] { 0, 1 }, at, 0, 1, 1, 0, 0, 0, 0));
	}

	private void menu(int id) {
		// The menu is opened first so the shadow has an options menu to act on. Each step is idled
		// so handlers the item triggers have run.
		game.openOptionsMenu();
		idle();
		shadowOf(game).getOptionsMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Opens the settings from the menu and comes back from them. */
	private void settings() {
		menu(R.id.menu_settings);
		// The result is fed back at once, so the game reapplies stored settings as on any return
		// from the screen.
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(intent, Activity.RESULT_OK, null);
	}

	private File stateFile(int slot) {
		// State files replace the ROM's extension with .ss and the slot: default_game.zip with
		// slot 1 gives default_game.ss1.
		return new File(rom.getParent(), "default_game.ss" + slot);
	}

	@Test
	public void startLoadsTheStoredRomAndRunsIt() throws Exception {
		start();
		assertNotNull(game.findViewById(R.id.emulator));
		assertEquals(rom.getPath(), emu("rom"));
		assertEquals(rom.getPath(), prefs().getString("lastRunningGame", null));
		// frames grows only while the emulator runs, so passing 3 shows the game is advancing.
		waitFor(() -> frames() > 3);
		assertFalse(game.isFinishing());
	}

	@Test
	public void storedSlotZeroIsQuickLoadedWhenContinuing() throws Exception {
		start();
		waitFor(() -> frames() > 20);
		// Pausing first freezes frames, so saved is the count that goes into slot 0. Continuing
		// with FROM "2" must restore at least that far.
		controller.pause();
		long saved = frames();
		menu(R.id.menu_quit);
		assertTrue(stateFile(0).exists());
		controller.stop().destroy();
		controller = null;
		start("FROM", "2", "lastRunningGame", rom.getPath());
		assertTrue(frames() >= saved);
		assertFalse(game.isFinishing());
	}

	@Test
	public void badRomOrMissingStateIsReported() throws Exception {
		// An empty ROM fails to load, and the emulator then records no rom.
		new FileOutputStream(rom).close();
		start("quickSave", KeyEvent.KEYCODE_F1, "quickLoad", KeyEvent.KEYCODE_F2);
		assertEquals("Failed to load the ROM", ShadowToast.getTextOfLatestToast());
		assertNull(emu("rom"));
		// Both quick keys are bound at start, so pressing them checks they do nothing without a
		// loaded game.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1); // quick keys without a game do nothing
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2);
		assertFalse(stateFile(0).exists());
		start("FROM", "2", "lastRunningGame", rom.getPath());
		// Continuing with no slot 0 file shows a toast and finishes the game.
		assertEquals("file no found", ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
		new FileOutputStream(stateFile(0)).close(); // a state, but the ROM still fails
		start("FROM", "2", "lastRunningGame", rom.getPath());
		// Even with a slot 0 file, the failed ROM load finishes the game.
		assertTrue(game.isFinishing());
	}

	/** The rectangle the emulator view fills for the stored scaling mode. */
	private RectF picture() {
		// The last drawRect call wins; an all-zero rectangle means nothing was drawn.
		final RectF drawn = new RectF();
		game.findViewById(R.id.emulator).draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				drawn.set(left, top, right, bottom);
			}
		});
		return drawn;
	}

	@Test
	public void emulatorViewShowsThePictureAsTheScalingModeSays() throws Exception {
		start("scalingMode", "original");
		// original draws 256 by 224 centred: (320 - 256) / 2 = 32 on each side, and (470 - 224) /
		// 2 = 123 above and below.
		assertEquals(new RectF(32, 123, 288, 347), picture());
		prefs().edit().putString("scalingMode", "proportional").commit();
		settings();
		// proportional fills the width and scales by 320 / 256 = 1.25, so the height is 224 × 1.25
		// = 280, centred at (470 - 280) / 2 = 95.
		assertEquals(new RectF(0, 95, 320, 375), picture());
		prefs().edit().putString("scalingMode", "fullscreen").commit();
		settings();
		// fullscreen fills the whole 320 by 470 view, ignoring proportions.
		assertEquals(new RectF(0, 0, 320, 470), picture());
	}

	@Test
	public void virtualKeypadTouchesReachTheEmulator() throws Exception {
		start();
		touch(MotionEvent.ACTION_DOWN, 20, 130); // d-pad, up-left corner
		// Up-left is 0xa00: up 0x800 plus left 0x200, the bits the trackball and key-mapping tests
		// show for those directions.
		assertEquals(0xa00, keys());
		touch(MotionEvent.ACTION_MOVE, 130, 230); // down-right
		// Moving a held finger re-reads the pad: down-right is 0x400 plus right 0x100.
		assertEquals(0x500, keys());
		touch(MotionEvent.ACTION_UP, 130, 230);
		assertEquals(0, keys());
		touch(MotionEvent.ACTION_DOWN, 290, 440); // A
		// 128 is the A button bit.
		assertEquals(128, keys());
		touch(MotionEvent.ACTION_UP, 290, 440);
		touch(MotionEvent.ACTION_DOWN, 20, 130);
		touch2(MotionEvent.ACTION_POINTER_2_DOWN, 20, 130, 290, 440); // a second finger on A
		// Each finger holds its own button, so the d-pad and A bits combine.
		assertEquals(0xa00 | 128, keys());
		touch2(MotionEvent.ACTION_POINTER_2_UP, 20, 130, 290, 440);
		assertEquals(0xa00, keys());
		touch2(MotionEvent.ACTION_POINTER_2_DOWN, 20, 130, 290, 440);
		touch2(MotionEvent.ACTION_MOVE, 75, 300, 290, 440); // the d-pad finger slides below the pad
		touch2(MotionEvent.ACTION_POINTER_1_UP, 75, 300, 290, 440); // and lifts there
		// Once the d-pad finger has left the pad and lifted, only A's 128 remains.
		assertEquals(128, keys());
		touch(MotionEvent.ACTION_UP, 290, 440);
		touch(MotionEvent.ACTION_DOWN, 315, 465); // RUN toggles run mode: the d-pad holds Y too
		touch(MotionEvent.ACTION_UP, 315, 465);
		touch(MotionEvent.ACTION_DOWN, 75, 130);
		// 75, 130 is up on the d-pad (0x800); run mode adds 16384 for Y.
		assertEquals(16384 | 0x800, keys());
		touch(MotionEvent.ACTION_UP, 75, 130);
		assertEquals(0, keys());
		touch(MotionEvent.ACTION_DOWN, 290, 440); // A held while a second finger taps RUN
		touch2(MotionEvent.ACTION_POINTER_2_DOWN, 290, 440, 315, 465);
		touch2(MotionEvent.ACTION_POINTER_2_UP, 290, 440, 315, 465);
		// A second finger tapping RUN leaves A's bit unchanged.
		assertEquals(128, keys());
	}

	@Test
	public void singleTouchMotionHoldsOneButton() throws Exception {
		start();
		// Motion is driven directly with single-pointer events, bypassing the activity's touch
		// dispatch.
		Motion motion = new Motion(game.keypad);
		long now = SystemClock.uptimeMillis();
		motion.OnTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 130, 0));
		assertEquals(0xa00, keys());
		// A second ACTION_DOWN replaces the d-pad bits with A's, so this path holds one button at
		// a time.
		motion.OnTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 290, 440, 0));
		assertEquals(128, keys());
		motion.OnTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 290, 440, 0));
		assertEquals(0, keys());
	}

	@Test
	public void keysMappedInTheSettingsPressGameButtons() throws Exception {
		// KEYCODE_A maps to left, D to right and ENTER to start.
		start("gamepad_left", KeyEvent.KEYCODE_A, "gamepad_right", KeyEvent.KEYCODE_D, "gamepad_start",
				KeyEvent.KEYCODE_ENTER);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		assertEquals(0x200, keys());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D);
		assertEquals(4096, keys()); // left and right together: both dropped
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		// Releasing A brings back right (0x100) next to start's 4096.
		assertEquals(4096 | 0x100, keys());
	}

	@Test
	public void trackballHoldsADirectionInBothModes() throws Exception {
		// trackballcache "1" selects a mode that releases a trackball direction on its own after a
		// press.
		start("trackballcache", "1");
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0x800, keys());
		waitFor(() -> keys() == 0); // released 100 ms after the last press
		controller.pause().stop();
		Thread.sleep(400);
		// Stopping and restarting the activity checks that the timed release still works
		// afterwards.
		controller.restart().resume();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		waitFor(() -> keys() == 0); // and again after the screen came back
		// newTrack false, applied through settings, switches to the latching behaviour checked
		// below.
		prefs().edit().putBoolean("newTrack", false).commit();
		settings();
		Thread.sleep(400); // the mode 1 thread ends after its last poll
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		Thread.sleep(700);
		assertEquals(0x200, keys()); // latched
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// DPAD_CENTER clears the latched direction.
		assertEquals(0, keys());
	}

	@Test
	public void tiltSensorSteers() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is registered before start so the game can find it and listen.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(sensor);
		start();
		// values[1] at -8 steers right (0x100). values[2] at -20 then gives up (0x800), with right
		// let go as values[1] returns to 0.
		tilt(sensors, sensor, -8, 0);
		assertEquals(0x100, keys());
		tilt(sensors, sensor, 0, -20);
		assertEquals(0x800, keys());
		tilt(sensors, sensor, 20, 0); // the up/down release follows values[2]
		assertEquals(0x200, keys());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[3]).setAccuracy(0).build());
		// After an all-zero reading at accuracy 0 the empty view is visible.
		assertEquals(View.VISIBLE, game.findViewById(R.id.empty).getVisibility());
		// menu_sensor toggles. Off removes every listener, stores sensor false and hides the empty
		// view; on registers again and stores true.
		menu(R.id.menu_sensor);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(prefs().getBoolean("sensor", true));
		assertEquals(View.GONE, game.findViewById(R.id.empty).getVisibility());
		menu(R.id.menu_sensor);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(prefs().getBoolean("sensor", false));
	}

	/**
	 * values[0] stays 0; only the second and third readings steer, always at accuracy 3.
	 */
	private static void tilt(SensorManager sensors, Sensor sensor, float v1, float v2) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 0, v1, v2 }).setAccuracy(3).build());
	}

	@Test
	public void menuSavesAndLoadsStatesInSlots() throws Exception {
		start();
		waitFor(() -> frames() > 30);
		menu(R.id.menu_save_state);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Slot 1", shadowOf(dialog).getItems()[1].toString());
		// The save menu pauses the emulator while its slot dialog is open. Picking slot 1 writes
		// the file and resumes.
		assertTrue((Boolean) emu("paused"));
		shadowOf(dialog).clickOnItem(1);
		assertTrue(stateFile(1).exists());
		assertFalse((Boolean) emu("paused"));
		menu(R.id.menu_reset);
		// Reset drops the frame count below 30, so reaching 30 again after the load shows the
		// state was restored.
		assertTrue(frames() < 30);
		menu(R.id.menu_load_state);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Slot 1 has exactly one companion file with the default_game.ss1% prefix. The load dialog
		// labels a filled slot with two numbers split by a slash and two by a colon, and an empty
		// slot with its number only.
		assertEquals(1, rom.getParentFile().list((dir, name) -> name.startsWith("default_game.ss1%")).length);
		assertTrue(shadowOf(dialog).getItems()[1].toString().matches("Slot 1  \\d+/\\d+ \\d+:\\d+"));
		assertEquals("Slot 2", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(1);
		assertTrue(frames() >= 30);
	}

	@Test
	public void menuQuitSavesClosesAndPromotes() throws Exception {
		start();
		menu(R.id.menu_quit);
		// Quit writes slot 0, finishes the game and starts Promotion with destroy true.
		assertTrue(stateFile(0).exists());
		assertTrue(game.isFinishing());
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Promotion.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("destroy", false));
	}

	@Test
	public void quickKeysSaveAndLoadAndBackIsSwallowed() throws Exception {
		start("quickSave", KeyEvent.KEYCODE_F1, "quickLoad", KeyEvent.KEYCODE_F2);
		waitFor(() -> frames() > 30);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1);
		// F1 is bound to quickSave and writes slot 0; F2, bound to quickLoad, restores it after
		// the reset.
		assertTrue(stateFile(0).exists());
		menu(R.id.menu_reset);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2);
		assertTrue(frames() >= 30);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// BACK down and up are both consumed without finishing the game.
		assertFalse(game.isFinishing());
	}

	@Test
	public void pausingTheActivityPausesTheEmulatorCountingDialogs() throws Exception {
		start();
		controller.pause();
		assertTrue((Boolean) emu("paused"));
		controller.resume();
		assertFalse((Boolean) emu("paused"));
		menu(R.id.menu_load_state); // the dialog's pause holds across the activity's pause and resume
		controller.pause().resume();
		assertTrue((Boolean) emu("paused"));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		// Cancelling the dialog releases the pause it held, and the emulator runs again.
		assertFalse((Boolean) emu("paused"));
	}

	@Test
	public void promotionOpensTheDownloadPageAndEndsTheProcess() {
		ActivityController<Promotion> promo = Robolectric.buildActivity(Promotion.class,
				new Intent().putExtra("destroy", true)).setup();
		// With destroy true and the promoted package not installed, the download layout is shown.
		assertEquals(View.VISIBLE, promo.get().findViewById(R.id.papayalayout).getVisibility());
		promo.get().findViewById(R.id.downfarm).performClick();
		Intent intent = shadowOf(promo.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The download is an https link to an .apk, opened with ACTION_VIEW.
		assertTrue(intent.getDataString().endsWith(".apk"));
		assertEquals("https", intent.getData().getScheme());
		promo.get().finish();
		promo.pause().stop().destroy();
		// With destroy true, destroying Promotion kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setApplicationIcon("com.jalvedex.papayaFish", new ColorDrawable()); // installed
		promo = Robolectric.buildActivity(Promotion.class).setup();
		assertEquals(View.GONE, promo.get().findViewById(R.id.papayalayout).getVisibility());
	}

	@Test
	public void keypadBannerOpensPromotion() {
		start();
		// 260, 235 lies on the keypad banner. Its intent carries destroy false, unlike the one
		// sent by quit.
		touch(MotionEvent.ACTION_DOWN, 260, 235);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Promotion.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("destroy", true));
	}

	@Test
	public void adViewsRotateWhileUnpaid() {
		start();
		int[] shown = new int[8];
		for (int i = 0; i < shown.length; i++) {
			// Message 1 is the ad rotation tick, delivered by the idle. Each entry records
			// visibility as 1 for adView plus 2 for adViewMobclix.
			game.handler.sendEmptyMessage(1);
			idle();
			shown[i] = (game.adView.getVisibility() == View.VISIBLE ? 1 : 0)
					+ (game.adViewMobclix.getVisibility() == View.VISIBLE ? 2 : 0);
		}
		// two ticks skipped, then hidden, the mobclix view (no AdMob ad), hidden, mobclix again
		// (which skips one more tick), hidden
		assertEquals("[0, 0, 0, 2, 0, 2, 2, 0]", Arrays.toString(shown));
	}

	@Test
	public void emulatorDrivesTheSoundTrack() throws Exception {
		final int[] written = new int[1];
		// Adds up the data length of every write to any AudioTrack, so the wait passes once the
		// emulator has fed sound.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
		start();
		waitFor(() -> written[0] > 0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
		controller.pause();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
		controller.resume();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
		close();
		// Closing the game releases the track and clears Media.track; starting with soundEnabled
		// false opens none.
		assertNull(track());
		start("soundEnabled", false);
		assertNull(track());
	}

	@Test
	public void stateFilesReplaceTheExtensionBySlot() throws Exception {
		// getGameStateFile is static, so it is invoked with a null receiver.
		Method name = GameSNes.class.getDeclaredMethod("getGameStateFile", String.class, int.class);
		name.setAccessible(true);
		assertEquals("/sdcard/game.ss0", name.invoke(null, "/sdcard/game.zip", 0));
		// Only the last extension is replaced, so game.v1.smc keeps .v1; a name with no dot gets
		// .ss and the slot appended.
		assertEquals("/sdcard/game.v1.ss4", name.invoke(null, "/sdcard/game.v1.smc", 4));
		assertEquals("game.ss2", name.invoke(null, "game", 2));
	}
}
