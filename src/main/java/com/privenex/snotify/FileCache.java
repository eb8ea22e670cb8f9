/*
 * Splits image caching into two layers: files on disk, which each instance locates through
 * getFile, and decoded bitmaps in one static map that outlives any instance. A caller fills the
 * file, decodes it and then registers the bitmap with addFile. This class never reads or writes
 * file contents itself.
 */
package com.privenex.snotify;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of downloaded images. Each URL has one file in the app's cache dir holding the raw bytes
 * of the download; the bitmaps decoded from them are kept in memory, shared by every instance.
 */
public class FileCache {

	private static Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
	}

	/**
	 * The file for url, named after the URL's hash code. It may not exist yet.
	 */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/**
	 * Keeps the bitmap decoded from url's file.
	 */
	public void addFile(String url, Bitmap bm) {
		bitmaps.put(url, bm);
	}

	/**
	 * The bitmap kept for url, or null.
	 */
	public Bitmap getBitmap(String url) {
		return bitmaps.get(url);
	}
}
