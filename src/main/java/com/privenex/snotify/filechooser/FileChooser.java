/*
 * Lets the user browse folders on external storage and hands one chosen file's path back to the
 * caller. onCreate builds a bare ListView, wires its click handler, then calls fill with the
 * storage root. fill rebuilds the files list and the displayed names together, so row i of the
 * list is always files.get(i). A folder tap calls fill again; a file tap ends the activity.
 */
package com.privenex.snotify.filechooser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the folders and files of a directory, starting at the external storage root, with the
 * folder's path as the title. A tap on a folder opens it and the ".." row goes up to the parent.
 * A tap on a file finishes with RESULT_OK and the file's absolute path, a String, in the
 * "fileSelected" extra; back leaves with RESULT_CANCELED.
 */
public class FileChooser extends ActionBarActivity {

	private ListView lv_files;
	/** The files shown, in the order of the rows. */
	private ArrayList<File> files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lv_files = new ListView(this);
		setContentView(lv_files);

		lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes files directly because fill adds to files and names in the
				// same order, with ".." (when present) at index 0.
				File file = files.get(position);
				if (file.isDirectory()) {
					fill(file);
				} else {
					Intent intent = new Intent();
					intent.putExtra("fileSelected", file.getAbsolutePath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		fill(Environment.getExternalStorageDirectory());
	}

	/**
	 * Shows the content of dir: the ".." row when it has a parent, then its folders and its files,
	 * each group by name. A folder that can't be read shows no content.
	 */
	private void fill(File dir) {
		setTitle(dir.getAbsolutePath());
		files = new ArrayList<File>();
		ArrayList<String> names = new ArrayList<String>();

		// At the filesystem root getParentFile is null, so no ".." row is added there.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}

		// listFiles returns null when dir cannot be listed, so the list then holds at most the
		// ".." row.
		File[] content = dir.listFiles();
		if (content != null) {
			Arrays.sort(content, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Folders come before files. For example, folder "b" against file "a" returns
					// -1, so "b/" is listed first. Within a group, case is ignored, so "Apple"
					// comes before "banana".
					if (f1.isDirectory() != f2.isDirectory())
						return f1.isDirectory() ? -1 : 1;
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File file : content) {
				files.add(file);
				// The trailing slash marks folders only in the shown text; files keeps the File
				// itself.
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}

		// Each fill replaces the previous adapter with one backed by the new names list.
		lv_files.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
