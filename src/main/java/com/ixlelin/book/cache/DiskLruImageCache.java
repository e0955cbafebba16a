/*
 * Stores and reads bitmaps as compressed entries of a DiskLruCache, one stream per key. The
 * constructor opens the cache once; if that fails the field stays null and every method falls back
 * to an empty answer. put compresses straight into the entry's stream and commits only after a
 * whole write, so getBitmap and containsKey never see a half-written entry.
 */
package com.ixlelin.book.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps in a DiskLruCache in the directory dir, compressed in the given format. Keys must be
 * what DiskLruCache accepts (lowercase letters, digits, '_' and '-').
 */
public class DiskLruImageCache {

	/**
	 * DiskLruCache discards an existing cache whose stored version differs, so changing this drops
	 * every saved bitmap.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * Each entry holds one stream, written and read at index 0.
	 */
	private static final int VALUE_COUNT = 1;

	/**
	 * Null when open failed; each method checks it first.
	 */
	private DiskLruCache mDiskCache;
	private final Bitmap.CompressFormat mCompressFormat;
	private final int mCompressQuality;

	/**
	 * If the cache can't be opened, it stays empty: containsKey is false, put keeps nothing and
	 * getBitmap gives null.
	 */
	public DiskLruImageCache(Context context, String dir, int maxBytes,
			Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			mDiskCache = DiskLruCache.open(new File(dir), APP_VERSION,
					VALUE_COUNT, maxBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean containsKey(String key) {
		if (mDiskCache == null) {
			return false;
		}
		DiskLruCache.Snapshot snapshot = null;
		try {
			// The snapshot is only a presence test; finally closes it so its stream is not left
			// open.
			snapshot = mDiskCache.get(key);
			return snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
	}

	/**
	 * Writes the bitmap under key. Nothing is written while another write of the same key is
	 * under way.
	 */
	public void put(String key, Bitmap data) {
		if (mDiskCache == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		boolean done = false;
		try {
			editor = mDiskCache.edit(key);
			if (editor == null) {
				return;
			}
			OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
			boolean written;
			try {
				written = data.compress(mCompressFormat, mCompressQuality, out);
			} finally {
				out.close();
			}
			// Set before commit or abort so that an IOException thrown by them does not lead to a
			// second abort below.
			done = true;
			if (written) {
				editor.commit();
				// flush writes the journal at once, so the entry is recorded before put returns.
				mDiskCache.flush();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A write that failed before commit or abort leaves the entry open: give it up.
			if (editor != null && !done) {
				try {
					editor.abort();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public Bitmap getBitmap(String key) {
		if (mDiskCache == null) {
			return null;
		}
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			// decodeStream reads the whole stream here, before finally closes the snapshot; data
			// that is not an image gives null.
			return BitmapFactory.decodeStream(new BufferedInputStream(
					snapshot.getInputStream(0)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
	}
}
