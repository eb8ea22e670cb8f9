/*
 * Maps a URL and a document name to a stable path under one download folder, so repeated fetches
 * of the same document land on the same file.
 */
package com.privenex.snotify;

import android.content.Context;

import java.io.File;

/**
 * Folder for downloaded files, dirType (e.g. "2me/2me Images") under the app's external files dir.
 * The folder is created when missing.
 */
public class FileStorage {

	private File dir;

	public FileStorage(Context ctx, String dirType) {
		// dirType may hold several folder levels; mkdirs creates each missing one.
		dir = new File(ctx.getExternalFilesDir(null), dirType);
		dir.mkdirs();
	}

	/**
	 * The file for the document name fetched from url. The name starts with the URL's hash code,
	 * so the same name from another URL is another file. It may not exist yet.
	 */
	public File getFile(String url, String name) {
		return new File(dir, url.hashCode() + "_" + name);
	}
}
