/*
 * Drives the FileChooser activity under Robolectric through intents and view clicks, then reads
 * back its path label and list adapter to check what it shows. The first test fills a folder on
 * external storage, opens the chooser on one file in it, then goes into a subfolder, back to the
 * parent and to the storage root. The second points external storage at a folder that does not
 * exist. Both read results through the path and items helpers.
 */
package com.test;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.free.snes.emu.Bugs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	@Test
	public void listsFoldersAndFilteredFilesAndMovesAround() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "roms");
		new File(dir, "sub").mkdirs();
		new File(dir, "empty").mkdirs();
		// Mixed case and extensions: notes.txt must drop out under the filters, while A.ZIP still
		// shows for ".zip".
		for (String name : new String[] { "b.zip", "A.ZIP", "notes.txt", "c.smc" })
			new FileOutputStream(new File(dir, name)).close();
		// filepath names a file, and the chooser opens on that file's folder, as the path check
		// below shows.
		Intent intent = new Intent().putExtra("title", "Pick").putExtra("filepath", new File(dir, "b.zip").getPath())
				.putExtra("filters", new String[] { ".zip", ".smc" });
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
		assertEquals("Pick", chooser.getTitle());
		assertEquals(dir.getPath(), path(chooser));
		// Folders are listed with a trailing slash.
		assertEquals("[A.ZIP, b.zip, c.smc, empty/, sub/]", items(chooser));

		// Position 3 is empty/ in the listing above, so this click enters the empty folder.
		chooser.getListView().performItemClick(null, 3, 0);
		assertEquals(new File(dir, "empty").getPath(), path(chooser));
		assertEquals("[]", items(chooser));
		TextView empty = (TextView) chooser.findViewById(R.id.empty);
		// An empty folder shows the empty view with the no_files_in_folder text.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(chooser.getString(R.string.no_files_in_folder), empty.getText().toString());

		chooser.findViewById(R.id.goto_parent).performClick();
		assertEquals(dir.getPath(), path(chooser));
		chooser.findViewById(R.id.goto_sdcard).performClick();
		assertEquals(Environment.getExternalStorageDirectory().getPath(), path(chooser));
		assertEquals("[roms/]", items(chooser));
	}

	@Test
	public void withoutPathOpensExternalStorageOrSaysItIsUnreadable() {
		File missing = new File(Environment.getExternalStorageDirectory(), "gone");
		// External storage now names a path that was never created, and no filepath extra is
		// given, so the chooser falls back to that path and cannot list it.
		ShadowEnvironment.setExternalStorageDirectory(missing.toPath());
		Intent intent = new Intent().putExtra("filters", new String[] { ".zip" });
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
		assertEquals(missing.getPath(), path(chooser));
		assertEquals("[]", items(chooser));
		TextView empty = (TextView) chooser.findViewById(R.id.empty);
		// An unreadable folder gets invalid_dir rather than no_files_in_folder.
		assertEquals(chooser.getString(R.string.invalid_dir), empty.getText().toString());
	}

	private static String path(FileChooser chooser) {
		return ((TextView) chooser.findViewById(R.id.path)).getText().toString();
	}

	/**
	 * Joins the adapter items as, for example, "[A.ZIP, b.zip]", so a whole listing is checked in
	 * one string.
	 */
	private static String items(FileChooser chooser) {
		ListAdapter adapter = chooser.getListAdapter();
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(i > 0 ? ", " : "").append(adapter.getItem(i));
		return s.append("]").toString();
	}
}
