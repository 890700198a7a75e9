package com.test;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.free.snes.emu.Bugs.R;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the sub-folders ("name/") and the files ending with one of the extra "filters" in a
 * folder; a tapped file comes back as the extra "filepath" with RESULT_OK.
 */
public class FileChooser extends ListActivity implements View.OnClickListener {
	private String[] filters;
	private File currentDir;
	private TextView pathView;
	private TextView emptyView;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		filters = intent.getStringArrayExtra("filters");
		pathView = (TextView) findViewById(R.id.path);
		emptyView = (TextView) findViewById(R.id.empty);
		getListView().setEmptyView(emptyView);
		findViewById(R.id.goto_sdcard).setOnClickListener(this);
		findViewById(R.id.goto_parent).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);

		// Opens in the folder of the given file, or external storage when there is none.
		String path = intent.getStringExtra("filepath");
		File dir = path == null ? null : new File(path).getParentFile();
		if (dir == null || !dir.isDirectory())
			dir = Environment.getExternalStorageDirectory();
		changeDir(dir);
	}

	private void changeDir(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		adapter.clear();
		File[] files = dir.listFiles();
		if (files == null) {
			emptyView.setText(R.string.invalid_dir);
			return;
		}
		emptyView.setText(R.string.no_files_in_folder);
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory())
				adapter.add(file.getName() + "/");
			else if (accept(file.getName()))
				adapter.add(file.getName());
		}
	}

	private boolean accept(String name) {
		name = name.toLowerCase();
		for (String filter : filters) {
			if (name.endsWith(filter))
				return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(currentDir, adapter.getItem(position));
		if (file.isDirectory()) {
			changeDir(file);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("filepath", file.getAbsolutePath()));
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goto_sdcard) {
			changeDir(Environment.getExternalStorageDirectory());
		} else if (v.getId() == R.id.goto_parent) {
			File parent = currentDir.getParentFile();
			if (parent != null)
				changeDir(parent);
		}
	}
}
