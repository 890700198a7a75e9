/*
 * Runs a console emulator core inside a full-screen activity. It sizes the on-screen controls from
 * the display, starts one native core and one thread running it, and loads a ROM chosen by a
 * preference: a bundled asset copied to external storage, the last game with its quick state, or a
 * stored path. Keyboard, trackball and virtual keypad states are merged in onGameKeyChanged into
 * one bit mask for the core. Pausing and resuming go through a shared counter, so menus, dialogs,
 * settings reloads and lifecycle calls can nest without the core resuming early. Save states sit
 * next to the ROM with an empty timestamp marker file per slot, and an ad thread posts a tick
 * every 12 seconds to a handler that rotates two banner views.
 */
package com.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.free.snes.emu.Bugs.R;
import com.free.snes.emu.Promotion;
import com.game.util.T;
import com.jalvedex.sdk.IoUtils;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.test.snes.input.GameKeyListener;
import com.test.snes.input.Keyboard;
import com.test.snes.input.Trackball;
import com.test.snes.input.VirtualKeypad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements GameKeyListener so the keyboard and keypad report changes back, OnCancelListener so a
 * cancelled dialog resumes the core, and Runnable for the ad tick loop.
 */
public class GameSNes extends Activity implements GameKeyListener,
		DialogInterface.OnCancelListener, Runnable {
	private static final int REQUEST_BROWSE_ROM = 1;
	private static final int REQUEST_SETTINGS = 2;
	private static final int DIALOG_QUIT_GAME = 1;
	private static final int DIALOG_LOAD_STATE = 2;
	private static final int DIALOG_SAVE_STATE = 3;
	/**
	 * 0x300 covers bits 8 and 9 and 0xc00 covers bits 10 and 11; onGameKeyChanged uses them to
	 * test for direction keys and to drop opposite directions pressed together.
	 */
	private static final int GAMEPAD_LEFT_RIGHT = 0x300;
	private static final int GAMEPAD_UP_DOWN = 0xc00;
	private static final int GAMEPAD_DIRECTION = GAMEPAD_LEFT_RIGHT
			| GAMEPAD_UP_DOWN;
	/**
	 * Set in onCreate to the most recently created activity.
	 */
	public static GameSNes instance;
	public static boolean bolLiftChangeDir = false;
	/**
	 * Static so the native core and its thread outlive a recreated activity; initEmulator and
	 * startJNIThread reuse them while they are non-null.
	 */
	private static Emulator emulator;
	private static Thread emuThread;
	/**
	 * Nesting count of resume requests; the core resumes only on the step from 0 to 1 and pauses
	 * only on the step from 1 to 0.
	 */
	private static int resumeRequested;
	private EmulatorView emulatorView;
	private Keyboard keyboard;
	private Trackball trackball;
	public VirtualKeypad keypad;
	private String currentGame;
	private String lastPickedGame;
	private boolean isMenuShowing;
	/**
	 * Key codes read from settings, 0 when unset.
	 */
	private int quickLoadKey;
	private int quickSaveKey;

	AdView adView;

	private static String fileEnd = ".zip";

	/**
	 * Joins the assets <gamename>.zip.part0 through part(n-1), in order, into romname; with n = 3
	 * it reads part0, part1, then part2. Nothing is written when the target already exists and is
	 * non-empty. Each part is read with one read into a buffer sized by available().
	 */
	private void writeNESFileLarge(String romname, int n) {
		FileOutputStream fos = null;
		InputStream in = null;
		try {
			File file = new File(romname);
			if ((!file.exists()) || (file.length() == 0l)) {
				fos = new FileOutputStream(romname);
				for (int i = 0; i < n; i++) {

					in = getAssets().open(
							getString(R.string.gamename) + fileEnd + ".part"
									+ i);
					int length = in.available();
					byte[] bytes = new byte[length];
					in.read(bytes);
					in.close();
					fos.write(bytes);
				}

				fos.flush();
				fos.close();
				T.DEBUG("write bios to sdcard ok");
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file would be kept by the check above, so it is removed.
			IoUtils.close(in);
			IoUtils.close(fos);
			new File(romname).delete();
		}
	}

	MobclixMMABannerXLAdView adViewMobclix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Control sizes depend on display width. At 800 px or wider the keypad is 250 and buttons
		// are 80, with keypadY 100 above the keypad's bottom edge (height 480 gives 480 - 250 -
		// 100 = 130). Narrower screens use fixed values of 150, 40 and 105.
		Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		T.SCREEN_HEIGHT = mDisplay.getHeight();
		T.SCREEN_WIDTH = mDisplay.getWidth();
		if (T.SCREEN_WIDTH >= 800) {
			T.keypadsizeint = 250;
			T.buttonsize = 80;
			T.keypadY = T.SCREEN_HEIGHT
					- T.keypadsizeint - 100;
		} else {
			T.keypadsizeint = 150;
			T.buttonsize = 40;
			T.keypadY = 105;
		}
		T.DEBUG("buttonsize=" + T.buttonsize);
		// The layout and controls are built only when the core initializes; otherwise the activity
		// finishes at once.
		if (initEmulator()) {
			setContentView(R.layout.mainad);
			emulatorView = (EmulatorView) findViewById(R.id.emulator);
			emulatorView.setEmulator(emulator);

			adView = (AdView) findViewById(R.id.ad);
			adViewMobclix = (MobclixMMABannerXLAdView) findViewById(R.id.mobclix_adview);
			keyboard = new Keyboard(this, this);
			trackball = new Trackball(this);
			keypad = (VirtualKeypad) findViewById(R.id.keypad);
			keypad.setGameKeyListener(this);
			keypad.initMotion();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			lastPickedGame = settings.getString("lastPickedGame", null);
			// loadGlobalSettings uses emulator, emulatorView, trackball, keypad and keyboard, so
			// it must come after all of them exist.
			loadGlobalSettings();
			// FROM selects the start mode: "1" copies the bundled ROM out of the assets, "2"
			// reopens lastRunningGame at its slot 0 state, and any other value loads the path
			// stored under filepath.
			String value = settings.getString("FROM", "NULL");
			T.DEBUG("value=" + value);
			String romname = "/sdcard/" + getString(R.string.gamename) + fileEnd;
			if (value.equals("1")) {
				// A value of 1 copies the single asset; any other value is passed on as the number
				// of parts.
				if (T.gameFileNum == 1)
					writeNESFile(romname);
				else {
					writeNESFileLarge(romname, T.gameFileNum);
				}
				loadROM(romname);
				saveLastRunningGame(romname);
			} else if (value.equals("2")) {
				String last = settings.getString("lastRunningGame", null);
				if (last != null) {
					// Mode 2 continues only when the state file exists, the ROM file exists and
					// the load succeeds; loadROM is told not to show its own toast here.
					boolean stateExists = new File(getGameStateFile(last, 0)).exists();
					boolean romLoaded = loadROM(last, false);
					boolean romExists = new File(last).exists();
					System.out.println("stateExists romLoaded=" + stateExists + " " + romLoaded);
					if (stateExists && romLoaded && romExists)
						quickLoad();
					else {
						Toast.makeText(this, "file no found", 2000).show();
						finish();
					}
				} else {
					Toast.makeText(this, "file no found", 2000).show();
					finish();
				}
			} else {
				romname = settings.getString("filepath", null);
				T.DEBUG("file" + romname);
				loadROM(romname);
				saveLastRunningGame(romname);
			}

			// Starts the core thread only while emuThread is null, so a later onCreate in the same
			// process reuses the running thread.
			startJNIThread();
		} else {
			finish();
		}
	}

	/**
	 * Copies the single asset <gamename>.zip to romname unless that file already exists with
	 * content. A failed copy deletes the target so the next launch tries again.
	 */
	private void writeNESFile(String romname) {
		FileOutputStream fos = null;
		try {
			File file = new File(romname);
			if ((file.exists()) && (file.length() != 0l))
				return;
			InputStream in = getAssets().open(
					getString(R.string.gamename) + fileEnd);
			int length = in.available();
			byte[] bytes = new byte[length];
			in.read(bytes);
			in.close();
			fos = new FileOutputStream(romname);
			fos.write(bytes);
			fos.flush();
			fos.close();
			T.DEBUG("write bios to sdcard ok");
		} catch (Exception e) {
			e.printStackTrace();
			IoUtils.close(fos);
			new File(romname).delete();
		}
	}

	/**
	 * Tears the core down only when the activity is really finishing, not on a configuration
	 * change. It resets the pause counter so the next activity starts from zero.
	 */
	public void beforeDestroy() {
		if (!isFinishing())
			return;
		resumeRequested = 0;
		if (emulator != null) {
			Media.audioDestroy();
			emulator.cleanUp();
		}

		try {
			// Blocks until the thread running emulator.run() returns; none runs when
			// initialization failed.
			if (emuThread != null)
				emuThread.join();
		} catch (InterruptedException e) {
		}

		emuThread = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		beforeDestroy();
		// Killing the process also discards the static core and thread, so a later launch starts
		// fresh.
		if (T.bolPaid || T.bolHasPapayaGame(this)) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseEmulator();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sensor preference defaults to on; onStop unregisters under the same check.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"sensor", true))
			keyboard.registerSensor();
		resumeEmulator();
		// onStop ended the mode 1 trackball's release thread
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newTrack", true))
			trackball.switchTrackBallWay(1);
		// bolRun stops a second ad thread from starting while one is still looping; onStop clears
		// it so the old loop exits after its sleep.
		if (!T.bolPaid) {
			if (!bolRun) {
				bolRun = true;
				(adThread = new Thread(this)).start();
			}
		}
		// Two handler ticks are skipped after each resume, and both banners start hidden.
		cacheAdview = 2;
		AdManager.setPublisherId("YOUR_ADMOB_PUBLISHER_ID");
		adViewMobclix.setVisibility(View.GONE);
		adView.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("onStop");
		// Stops the trackball's direction release work; onResume switches mode 1 back on.
		trackball.stopDpadKey1();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastPickedGame", lastPickedGame);
		editor.commit();

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"sensor", true))
			keyboard.unregisterSensor();
		bolRun = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out.println("onsave");
		// Saving slot 0 here gives start mode 2 a state to resume from.
		if (currentGame != null)
			quickSave();
		outState.putString("currentGame", currentGame);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch (id) {
		case DIALOG_QUIT_GAME:
			dlg = createQuitGameDialog();
			break;
		case DIALOG_LOAD_STATE:
			dlg = createLoadStateDialog();
			break;
		case DIALOG_SAVE_STATE:
			dlg = createSaveStateDialog();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		// Each dialog pause is balanced by a resume in the item listener or in onCancel.
		switch (id) {
		case DIALOG_QUIT_GAME:
		case DIALOG_LOAD_STATE:
		case DIALOG_SAVE_STATE:
			pauseEmulator();
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		// The trackball is tried first, then the key map; a key consumed by either never reaches
		// the activity.
		if (trackball.bolEnable && trackball.onKey(keyCode, e))
			return true;
		if (keyboard.onKey(emulatorView, keyCode, e))
			return true;

		return super.onKeyUp(keyCode, e);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (trackball.bolEnable && trackball.onKey(keyCode, e))
			return true;
		if (keyboard.onKey(emulatorView, keyCode, e))
			return true;
		// Back is consumed while a game is loaded, so it does not close the running game.
		if (keyCode == quickLoadKey)
			quickLoad();
		else if (keyCode == quickSaveKey)
			quickSave();
		else if (keyCode == KeyEvent.KEYCODE_BACK && currentGame != null)
			return true;
		else
			return super.onKeyDown(keyCode, e);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Runs each time the menu opens. The flag makes the pause happen once and pairs it with a
		// single resume, from either onOptionsMenuClosed or onOptionsItemSelected.
		if (!isMenuShowing) {
			isMenuShowing = true;
			pauseEmulator();
		}

		boolean active = currentGame != null;
		// Game items are hidden while no ROM is loaded.
		menu.setGroupVisible(R.id.GAME_MENU, active);

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (isMenuShowing) {
			isMenuShowing = false;
			resumeEmulator();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Resumes before handling the item, since the dialogs and screens started below take their
		// own pause.
		if (isMenuShowing) {
			isMenuShowing = false;
			resumeEmulator();
		}

		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = new Intent(this, GamePreferences.class);
			intent.putExtra("name", getPackageName());
			String add = getString(R.string.moregamesadd);
			intent.putExtra("add", add);
			startActivityForResult(intent, REQUEST_SETTINGS);
			return true;
		case R.id.menu_reset:
			emulator.reset();
			return true;
		case R.id.menu_save_state:
			// Built anew each time, so the slots show the latest save times.
			removeDialog(DIALOG_SAVE_STATE);
			showDialog(DIALOG_SAVE_STATE);
			return true;
		case R.id.menu_load_state:
			removeDialog(DIALOG_LOAD_STATE);
			showDialog(DIALOG_LOAD_STATE);
			return true;
		case R.id.menu_quit:
			if (currentGame != null)
				quickSave();
			finish();
			// Quitting saves slot 0 first, then finishes and, unless the T check passes, opens the
			// promotion screen with a destroy flag.
			if (!T.bolHasPapayaGame(this)) {
				Intent in = new Intent(this, Promotion.class);
				in.putExtra("destroy", true);
				startActivity(in);
			}
			return true;
		case R.id.menu_sensor:
			// The sensor item has no return, so it falls through to super.onOptionsItemSelected.
			item.setChecked(!item.isChecked());
			if (item.isChecked())
				keyboard.registerSensor();
			else {
				keyboard.unregisterSensor();
				showEmpty(View.GONE);
			}
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("sensor", item.isChecked());
			editor.commit();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch (request) {
		case REQUEST_BROWSE_ROM:
			if (result == Activity.RESULT_OK) {
				lastPickedGame = data.getStringExtra("filepath");
				loadROM(lastPickedGame);
			}
			break;
		case REQUEST_SETTINGS:
			// Reapplies every setting once the preference screen returns.
			loadGlobalSettings();
			break;
		}
	}

	@Override
	public void onGameKeyChanged() {
		// Keyboard and keypad bits are ORed together. If either sets any direction bit, the
		// trackball is reset and its bits ignored; otherwise its bits are added. A pair of
		// opposite directions cancels, so 0x301 becomes 0x001 while 0x101 stays.
		int keyStates = 0;

		keyStates |= keyboard.getKeyStates();
		keyStates |= keypad.getKeyStates();
		if ((keyStates & GAMEPAD_DIRECTION) != 0)
			trackball.reset();
		else
			keyStates |= trackball.getKeyStates();
		if ((keyStates & GAMEPAD_LEFT_RIGHT) == GAMEPAD_LEFT_RIGHT)
			keyStates &= ~GAMEPAD_LEFT_RIGHT;
		if ((keyStates & GAMEPAD_UP_DOWN) == GAMEPAD_UP_DOWN)
			keyStates &= ~GAMEPAD_UP_DOWN;
		emulator.setKeyStates(keyStates);
	}

	@Override
	public void onCancel(DialogInterface dlg) {
		resumeEmulator();
	}

	private boolean initEmulator() {
		if (emulator != null) {
			return true;
		}

		// The native library is loaded from the app's own lib folder.
		String path = "/data/data/" + getPackageName() + "/lib";

		emulator = new Emulator();

		if (emulator.initialize(path, "snes"))
			return true;
		// A failed core is dropped, so the next launch initializes a new one.
		emulator = null;
		return false;
	}

	private void startJNIThread() {
		if (emuThread == null) {
			emuThread = new Thread() {
				@Override
				public void run() {
					emulator.run();
				}
			};

			emuThread.start();
		}
	}

	/**
	 * Example: onResume takes the counter from 0 to 1 and resumes, opening the menu takes it from
	 * 1 to 0 and pauses, and closing the menu takes it back to 1. In onCreate, loadGlobalSettings
	 * moves it from 0 to -1 and back to 0, so the core is neither paused nor resumed. Inputs are
	 * cleared first so no key held across the pause stays down.
	 */
	private void resumeEmulator() {
		if (resumeRequested++ == 0) {
			keyboard.reset();
			keypad.reset();
			trackball.reset();
			onGameKeyChanged();
			emulator.resume();
		}
	}

	private void pauseEmulator() {
		if (--resumeRequested == 0) {
			emulator.pause();
		}
	}

	// 0 = original, 1 = proportional, 2 = fullscreen
	private static int getScalingMode(String value) {
		if (value.equals("original"))
			return 0;
		else if (value.equals("proportional"))
			return 1;
		else
			return 2;
	}

	/**
	 * Stored for start mode 2.
	 */
	private void saveLastRunningGame(String game) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString("lastRunningGame", game);
		editor.commit();
	}

	private void loadGlobalSettings() {
		// The whole reload runs between a pause and a resume so the core never runs with options
		// only partly applied.
		pauseEmulator();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		emulator.setOption("autoFrameSkip",
				settings.getBoolean("autoFrameSkip", true));
		emulator.setOption("maxFrameSkips",
				Integer.toString(settings.getInt("maxFrameSkips", 2)));
		emulator.setOption("transparencyEnabled", true);
		emulator.setOption("apuEnabled", settings.getBoolean("apuEnabled", true));
		
		emulator.setOption("soundEnabled",
				settings.getBoolean("soundEnabled", true));
		trackball.setEnabled(settings.getBoolean("enableTrackball", true));
		keypad.setVisibility(settings.getBoolean("enableVirtualKeypad", true) ? View.VISIBLE
				: View.GONE);
		emulatorView.setScalingMode(getScalingMode(settings.getString(
				"scalingMode", "fullscreen")));
		bolLiftChangeDir = settings.getBoolean("liftchangedir", false);

		keypad.setShowRun(settings.getBoolean("showRun", true));
		// newTrack selects trackball mode 1 when on, which is the default, and mode 2 when off.
		boolean bolNewTrack = settings.getBoolean("newTrack", true);
		if (bolNewTrack)
			trackball.switchTrackBallWay(1);
		else
			trackball.switchTrackBallWay(2);
		String trackballcache = settings.getString("trackballcache", "1");
		int itc = T.atoi(trackballcache);
		trackball.setCacheTime(itc);

		// The three GamePreferences tables are indexed together, one game key per preference key.
		// The map is cleared first so removed bindings do not linger.
		int[] gameKeys = GamePreferences.gameKeys;
		String[] prefKeys = GamePreferences.keyPrefKeys;
		int[] defaultKeys = GamePreferences.getDefaultKeys(this);
		int i;

		keyboard.clearKeyMap();
		for (i = 0; i < prefKeys.length; i++) {
			keyboard.mapKey(gameKeys[i],
					settings.getInt(prefKeys[i], defaultKeys[i]));
		}

		// The stored keypad size defaults to the one chosen in onCreate. It is written back and
		// adopted only when T.bolInside accepts it against the min and max bounds widened by one;
		// otherwise the current size is kept. Button size below follows the same steps.
		String keypadsize = settings.getString("keypadsize",
				T.keypadsizeint + "");
		int size = T.atoi(keypadsize);
		if (T.bolInside(size, T.minKeypadSize - 1,
				T.maxKeypadSize + 1)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("keypadsize", keypadsize);
			editor.commit();
			T.keypadsizeint = size;
		}
		keypad.resetKeypadSize(T.keypadsizeint);

		String buttonsize = settings.getString("buttonsize", T.buttonsize
				+ "");
		int sizef = T.atoi(buttonsize);
		if (T.bolInside(sizef, T.minButtonSize - 1,
				T.maxButtonSize + 1)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("buttonsize", buttonsize);
			editor.commit();
			T.buttonsize = sizef;
		}
		keypad.resetButtonsSize(T.buttonsize);
		T.DEBUG("load setting" + T.keypadsizeint + " "
				+ T.buttonsize);
		// A stored keypad Y above 0 overrides the value computed in onCreate.
		int keypadY = T.atoi(settings.getString("keypady", "0"));
		if (keypadY > 0)
			T.keypadY = keypadY;
		keypad.setDpadY(T.keypadY);
		quickLoadKey = settings.getInt("quickLoad", 0);
		quickSaveKey = settings.getInt("quickSave", 0);

		resumeEmulator();
	}

	private Dialog createLoadStateDialog() {
		// Picking a slot acts on its index and then resumes; cancelling resumes through onCancel.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				loadGameState(which);
				resumeEmulator();
			}
		};

		return new AlertDialog.Builder(this).setTitle(R.string.load_state_title)
				.setItems(makeSlots(), listener).setOnCancelListener(this)
				.create();
	}

	private Dialog createSaveStateDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				saveGameState(which);
				resumeEmulator();
			}
		};

		return new AlertDialog.Builder(this).setTitle(R.string.save_state_title)
				.setItems(makeSlots(), listener).setOnCancelListener(this)
				.create();
	}

	// Appends each slot's save time, read from its "<state>%<millis>" marker file
	private String[] makeSlots() {
		String[] slots = getResources().getStringArray(R.array.game_state_slots);
		for (int i = 0; i < slots.length; i++) {
			String fname = getGameStateFile(currentGame, i);
			// The filter runs once per file in the state file's folder. A name that starts with
			// the state file name but differs from it is a marker, and the millis after '%' are
			// appended to that slot's label, so game.ss1%12345 adds a time to slot 1.
			File folder = new File(fname).getAbsoluteFile().getParentFile();
			final String subname = fname.substring(
					fname.lastIndexOf('/') + 1, fname.length());
			final int j = i;
			folder.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.startsWith(subname)
							&& !filename.equals(subname)) {
						String name = filename.substring(
								filename.indexOf('%') + 1, filename.length());
						slots[j] = slots[j] + "  " + makeTime(Long.parseLong(name));
						return true;
					}
					return false;
				}
			});
		}
		return slots;
	}

	private Dialog createQuitGameDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// Item 0 resumes and opens the file chooser; item 1 saves slot 0 and falls through
				// into item 2, which finishes.
				switch (which) {
				case 0:
					resumeEmulator();
					onLoadROM();
					break;
				case 1:
					quickSave();
				case 2:
					finish();
					break;
				}
			}
		};

		return new AlertDialog.Builder(this).setTitle(R.string.quit_game_title)
				.setItems(R.array.exit_game_options, listener)
				.setOnCancelListener(this).create();
	}

	/**
	 * The one-argument form shows a toast when the load fails.
	 */
	private boolean loadROM(String fname) {
		Media.test();
		return loadROM(fname, true);
	}

	private boolean loadROM(String fname, boolean failPrompt) {
		T.DEBUG("loadROM");
		// The current ROM is unloaded before the new load, so a failed load leaves no game loaded
		// and currentGame null.
		unloadROM();
		T.DEBUG("unloadROM");
		if (!emulator.loadROM(fname)) {
			if (failPrompt)
				Toast.makeText(this, R.string.load_rom_failed,
						Toast.LENGTH_SHORT).show();
			return false;
		}

		currentGame = fname;
		return true;
	}

	private void unloadROM() {
		if (currentGame != null) {
			emulator.unloadROM();
			currentGame = null;
		}
	}

	private void onLoadROM() {
		Intent intent = new Intent(this, FileChooser.class);

		intent.putExtra("title", getResources().getString(R.string.title_select_rom));
		intent.putExtra("filepath", lastPickedGame);
		intent.putExtra("filters", new String[] { ".smc", ".sfc", ".fig",
				".snes", ".zip" });
		// The picked path comes back through onActivityResult under REQUEST_BROWSE_ROM.
		startActivityForResult(intent, REQUEST_BROWSE_ROM);
	}

	private String makeTime(long time) {
		Date date = new Date(time);
		// Formats as month/day hour:minute in the default time zone. MONTH is zero-based, hence
		// the +1, and fields are not padded, so 9:05 on 3 March reads 3/3 9:5.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(date);
		String ret = (1 + cal.get(Calendar.MONTH)) + "/"
				+ cal.get(Calendar.DAY_OF_MONTH) + " "
				+ cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
		System.out.print("time:" + ret);
		return ret;
	}

	private void saveGameState(int slot) {
		// Each save leaves a marker file named "<state file>%<millis>". Older markers with the
		// same prefix are deleted from the state file's folder before the new one is created.
		// makeSlots reads these markers back.
		if (emulator == null || currentGame == null) {
			return;
		}

		// Example: currentGame /sdcard/game.zip with slot 0 gives /sdcard/game.ss0, and a save at
		// millis 12345 leaves the marker /sdcard/game.ss0%12345.
		String fname = getGameStateFile(currentGame, slot);

		emulator.saveState(fname);
		final String time = "" + System.currentTimeMillis();
		File folder = new File(fname).getAbsoluteFile().getParentFile();
		final String subname = fname.substring(fname.lastIndexOf('/') + 1,
				fname.length());
		folder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(subname) && !filename.equals(subname)) {
					new File(dir.getAbsolutePath() + File.separator + filename)
							.delete();
					System.out.println("delete file=");
					return true;
				}
				return false;
			}
		});
		File file = new File(fname + "%" + time);
		// If the marker cannot be created, only the time shown in the slot list is lost; the state
		// was already saved above.
		try {
			file.createNewFile();
			System.out.println("create new file=" + fname + "%" + time);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadGameState(int slot) {
		if (currentGame == null)
			return;
		String fname = getGameStateFile(currentGame, slot);

		// A slot that was never saved is ignored.
		if (new File(fname).exists()) {
			emulator.loadState(fname);
		}
	}

	private void quickSave() {
		saveGameState(0);
	}

	private void quickLoad() {
		loadGameState(0);
	}

	private static String getGameStateFile(String game, int slot) {
		// Replaces the part after the last dot with .ss<slot>; a name with no dot gets it
		// appended, so game with slot 2 gives game.ss2.
		int index = game.lastIndexOf('.');
		return (index >= 0 ? game.substring(0, index) : game) + ".ss" + slot;
	}

	public void showEmpty(int show) {
		View empty = findViewById(R.id.empty);
		// Visibility is set only when it differs.
		if (empty.getVisibility() != show) {
			T.DEBUG("empty " + show);
			findViewById(R.id.empty).setVisibility(show);
		}
	}

	public void setFrameLayoutPadding(int top) {
		View layout = findViewById(R.id.emulayout);
		layout.setPadding(0, top, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches anywhere on the activity go to the keypad while it is visible, and the event is
		// always reported as handled.
		if (keypad.getVisibility() == View.VISIBLE)
			keypad.onTouch(null, event);
		return true;
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may change views. Once the skip count reaches 0, count cycles by four: 0 calls
	 * changeAdView(0), 1 and 3 hide both banners, and 2 calls changeAdView(1).
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (cacheAdview > 0) {
				cacheAdview--;
				T.DEBUG("adcache" + cacheAdview);
			} else {
				count++;
				if (count % 4 == 0) {
					changeAdView(0);
				} else if (count % 4 == 1 || count % 4 == 3) {
					changeAdView(3);
				}
				else if (count % 4 == 2) {
					changeAdView(1);
				}

			}

		}

	};

	/**
	 * Number of ticks to skip before rotating. It is set to 2 on resume and to 1 whenever case 0
	 * shows a banner.
	 */
	private byte cacheAdview;
	private int count;
	private volatile boolean bolRun;
	private volatile Thread adThread;

	/**
	 * Cases 0 and 1 each show exactly one banner, preferring adView when it has an ad and asking
	 * it for a fresh ad when it has none. Case 1 also falls back to adViewMobclix when the
	 * millisecond clock mod 3 is 1. Any other value hides both.
	 */
	private void changeAdView(int i) {
		if (i == 0) {
			if (adView.hasAd()) {
				adView.setVisibility(View.VISIBLE);
				adViewMobclix.setVisibility(View.GONE);
				T.DEBUG("set visible to adview");
				cacheAdview = 1;
			} else {
				adView.setVisibility(View.GONE);
				adViewMobclix.setVisibility(View.VISIBLE);
				T.DEBUG("set visible to mobclix");
				cacheAdview = 1;
				if (!adView.hasAd()) {
					adView.requestFreshAd();
					T.DEBUG("adview requestad");
				}
			}
		} else if (i == 1) {
			if (adView.hasAd() && System.currentTimeMillis() % 3 != 1) {
				adView.setVisibility(View.VISIBLE);
				adViewMobclix.setVisibility(View.GONE);
				T.DEBUG("set visible to adview");
			} else {
				adView.setVisibility(View.GONE);
				adViewMobclix.setVisibility(View.VISIBLE);
				T.DEBUG("set visible to mobclix");
				if (!adView.hasAd()) {
					adView.requestFreshAd();
					T.DEBUG("adview requestad");
				}
			}
		} else {

			adViewMobclix.setVisibility(View.GONE);
			adView.setVisibility(View.GONE);
			T.DEBUG("hide adview");
		}
	}

	/**
	 * This runs on its own thread from onResume while unpaid. Clearing bolRun in onStop, or a newer
	 * thread started by onResume, ends the loop after the current sleep.
	 */
	public void run() {
		// The identity check lets only the newest thread keep ticking. An interrupted sleep is
		// printed and the loop goes on.
		while (bolRun && adThread == Thread.currentThread()) {
			try {
				Thread.sleep(12000);
				T.DEBUG("count" + count);
				handler.sendEmptyMessage(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
