/*
 * DisplayImage records the requested URL for each view, shows the placeholder and starts a
 * LoadImage task. The task runs getBitmap on a background thread. Back on the main thread, it sets
 * the image only if the view still wants that URL. getBitmap tries the shared in-memory map first,
 * then the cache file, then an HTTP download that it stores into that file.
 */
package com.privenex.snotify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in ImageViews. The placeholder is shown while an image loads and stays
 * when it cannot be had. Images are downloaded off the main thread and cached through FileCache,
 * so the file of a URL is the one FileCache.getFile gives for it.
 */
public class ImageLoader {

	private int placeholder;
	private FileCache fileCache;

	/**
	 * The URL each ImageView was last asked to show. A recycled list row gets a new URL, and the
	 * image of its old one is then not set.
	 */
	private Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context, int placeholder) {
		this.placeholder = placeholder;
		this.fileCache = new FileCache(context);
	}

	/**
	 * Shows the placeholder in iv, then the image of url once loaded. progressBar, when not null,
	 * is shown while the image loads and hidden afterwards. A null url (a user without a banner)
	 * leaves the placeholder.
	 */
	public void DisplayImage(String url, ImageView iv, ProgressBar progressBar) {
		// Recorded before anything else, so a task still running for this view's previous URL
		// finds a mismatch and leaves the view alone.
		imageViews.put(iv, url);
		iv.setImageResource(placeholder);
		// The null URL is still recorded above, so an older task for this view will not overwrite
		// the placeholder.
		if (url == null) return;
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		// Each call starts its own task; two calls for the same URL both download unless the first
		// has already filled the memory map or the file.
		new LoadImage(url, iv, progressBar).execute();
	}

	/**
	 * The bitmap of url from memory, its cached file or the network, in that order; null when
	 * none gives a decodable image. Like Utils.getNotifierBitmap, the download is written to the
	 * cache file first and decoded from there.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bm = fileCache.getBitmap(url);
		if (bm != null) return bm;
		File f = fileCache.getFile(url);
		try {
			// A cache file that fails to decode leaves bm null, which falls through to a fresh
			// download over the same file.
			if (f.exists()) bm = decodeFile(f);
			if (bm == null) {
				// No connect or read timeouts are set here, unlike in RestClient.
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoInput(true);
				InputStream input = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				// Streaming to the file first means the same bytes serve both this decode and
				// later cache hits, including after the app restarts.
				Utils.CopyStream(input, os);
				os.close();
				input.close();
				bm = decodeFile(f);
			}
			// A null result is stored too; the map lookup then still yields null, so later calls
			// retry the file and the network.
			fileCache.addFile(url, bm);
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file would be read back as the cached image by later calls
			f.delete();
		}
		return bm;
	}

	/**
	 * decodeStream returns null for bytes that are not an image, and getBitmap treats that like a
	 * missing file.
	 */
	private Bitmap decodeFile(File f) throws IOException {
		InputStream input = new FileInputStream(f);
		Bitmap bm = BitmapFactory.decodeStream(input);
		input.close();
		return bm;
	}

	private class LoadImage extends AsyncTask<Void, Void, Bitmap> {

		private String url;
		private ImageView iv;
		private ProgressBar progressBar;

		public LoadImage(String url, ImageView iv, ProgressBar progressBar) {
			this.url = url;
			this.iv = iv;
			this.progressBar = progressBar;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			// The progress bar is hidden even when the image is discarded, whether the load failed
			// or the view moved on to another URL.
			if (bm != null && url.equals(imageViews.get(iv))) iv.setImageBitmap(bm);
		}
	}
}
