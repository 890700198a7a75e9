package com.free.snes.emu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.free.snes.emu.Bugs.R;
import com.game.util.T;
import com.test.FileChooser;
import com.test.GameSNes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private SharedPreferences prefs;
	private File game;

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		game = new File(Environment.getExternalStorageDirectory(), "download/default_game.zip");
		game.getParentFile().mkdirs();
	}

	@Test
	public void opensWithButtonsAndSettingsThatAreStoredAndShownAgain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Load ROM", ((Button) main.findViewById(R.id.Button01)).getText().toString());
		// empty settings: sound on, sensor on (as the game reads it), fullscreen
		assertTrue(((CheckBox) main.findViewById(R.id.CheckBox01)).isChecked());
		assertTrue(((RadioButton) main.findViewById(R.id.RadioButton03)).isChecked());
		assertTrue(((CheckBox) main.findViewById(R.id.CheckBox02)).isChecked());
		assertTrue(prefs.getBoolean("sensor", false));
		assertEquals("fullscreen", prefs.getString("scalingMode", null));
		main.findViewById(R.id.CheckBox01).performClick();
		main.findViewById(R.id.CheckBox02).performClick();
		main.findViewById(R.id.RadioButton02).performClick();
		assertFalse(prefs.getBoolean("soundEnabled", true));
		assertFalse(prefs.getBoolean("sensor", true));
		assertEquals("proportional", prefs.getString("scalingMode", null));

		main = Robolectric.buildActivity(Main.class).setup().get();
		assertFalse(((CheckBox) main.findViewById(R.id.CheckBox01)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.CheckBox02)).isChecked());
		assertTrue(((RadioButton) main.findViewById(R.id.RadioButton02)).isChecked());
	}

	@Test
	public void defaultGameIsCopiedFromAssetsThenStarted() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.defaultgame).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Copy the game default_game?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !main.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(main.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		byte[] asset = main.getAssets().open("data").readAllBytes();
		assertTrue(asset.length > 0);
		assertArrayEquals(asset, Files.readAllBytes(game.toPath()));
		assertGameStarted(main, "3");
		assertEquals(game.getPath(), prefs.getString("filepath", null));
	}

	@Test
	public void defaultGameCancelOrPresent() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.defaultgame).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertFalse(game.exists());
		assertNull(shadowOf(main).getNextStartedActivity());

		T.gameFileNum = 2; // the game in parts, which are missing: the copy fails
		try {
			main.findViewById(R.id.defaultgame).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		} finally {
			T.gameFileNum = 1;
		}
		assertEquals(main.getString(R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(game.exists());
		assertNull(shadowOf(main).getNextStartedActivity());

		new FileOutputStream(game).close();
		main.findViewById(R.id.defaultgame).performClick();
		assertGameStarted(main, "3");
	}

	@Test
	public void continueNeedsTheStoredFile() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.goon).performClick();
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		prefs.edit().putString("lastRunningGame", game.getPath()).commit();
		main.findViewById(R.id.goon).performClick();
		assertEquals("file no found", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		new FileOutputStream(game).close();
		main.findViewById(R.id.goon).performClick();
		assertGameStarted(main, "2");
	}

	@Test
	public void loadRomPicksAZipWithTheChooser() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "roms");
		dir.mkdirs();
		File rom = new File(dir, "mario.zip");
		new FileOutputStream(rom).close();
		prefs.edit().putString("lastPickedGame", new File(dir, "old.zip").getPath()).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.Button01).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FileChooser.class.getName(), pick.getComponent().getClassName());
		assertEquals("Select a ROM", pick.getStringExtra("title"));
		assertArrayEquals(new String[] { ".zip" }, pick.getStringArrayExtra("filters"));

		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, pick).setup().get();
		ListView list = chooser.getListView();
		assertEquals("mario.zip", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(rom.getPath(), prefs.getString("filepath", null));
		assertGameStarted(main, "3");
	}

	@Test
	public void helpQuitRomSiteAndOffers() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.Help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(main.getString(R.string.content), ((TextView) shadowOf((AlertDialog) help).getView()).getText().toString());

		main.findViewById(R.id.btn_rom).performClick();
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http", site.getData().getScheme());
		main.findViewById(R.id.OffersButton).performClick();
		assertEquals(SampleApp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
		main.findViewById(R.id.btn_quit).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutStorageDialogThreeQuits() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.checksd), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	private void assertGameStarted(Main main, String from) {
		assertEquals(GameSNes.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(from, prefs.getString("FROM", null));
		assertTrue(main.isFinishing());
	}
}
