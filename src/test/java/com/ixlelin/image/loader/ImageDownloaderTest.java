/*
 * Tests ImageDownloader with StoreServer's covers. A cover is fetched once and then read from
 * BitmapDiskCache. A null URL or a failed fetch shows the given default image. When one view gets
 * two downloads, only the last one shows. load treats a drawable that is no longer an AsynDrawable
 * as a finished download.
 */
package com.ixlelin.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.book.cache.BitmapDiskCache;
import com.ixlelin.ui.view.AsynDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

/** Cover images: the disk cache, the default cover and recycled views. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostSupport.prepare();
		newDiskCache();
	}

	/** The cache is a singleton on a folder of external storage, which each test makes anew. */
	private static void newDiskCache() {
		// The next download then goes through a new cache instance, while the files already
		// written stay on storage.
		ReflectionHelpers.setStaticField(BitmapDiskCache.class, "mBDC", null);
	}

	private static String cover(String bid) {
		// StoreServer.start gives the port it serves on, so the URL points at the running server.
		return "http://127.0.0.1:" + StoreServer.start() + "/cover/" + bid + ".png";
	}

	private ImageView load(String url, int defaultResId) {
		final ImageView view = new ImageView(app);
		new ImageDownloader(app).download(url, view, defaultResId);
		HostSupport.waitFor(() -> !(view.getDrawable() instanceof AsynDrawable));
		return view;
	}

	private static int pixel(ImageView view) {
		// The pixel at (1, 1) tells covers apart and shows when two views hold the same image.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void coverIsFetchedOnceThenComesFromDiskCache() {
		int before = StoreServer.requests("/cover/1040.png");
		ImageView first = load(cover("1040"), R.drawable.default_cover);
		assertEquals(before + 1, StoreServer.requests("/cover/1040.png"));
		assertNotEquals(R.drawable.default_cover, shadowOf(first.getDrawable()).getCreatedFromResId());

		newDiskCache();
		ImageView second = new ImageView(app);
		new ImageDownloader(app).download(cover("1040"), second);
		// With the file on disk, the bitmap is set during the download call itself, before any
		// looper run. The request count stays the same even after 200 ms.
		assertFalse(second.getDrawable() instanceof AsynDrawable);
		assertEquals(pixel(first), pixel(second));
		HostSupport.settle(200);
		assertEquals(before + 1, StoreServer.requests("/cover/1040.png"));
	}

	@Test
	public void defaultCoverForNoUrlOrFailedFetchAndLastUrlWins() {
		ImageView none = new ImageView(app);
		new ImageDownloader(app).download(null, none);
		// A null URL sets the default cover at once without waiting, and the two-argument download
		// uses default_cover.
		assertEquals(R.drawable.default_cover, shadowOf(none.getDrawable()).getCreatedFromResId());
		ImageView failed = load(cover("9999"), R.drawable.icon_add_newbook);
		assertEquals(R.drawable.icon_add_newbook, shadowOf(failed.getDrawable()).getCreatedFromResId());

		final ImageView recycled = new ImageView(app);
		ImageDownloader downloader = new ImageDownloader(app);
		downloader.download(cover("1038"), recycled);
		// Two downloads on one view, as when a list row is reused. The later URL must win, and
		// settle gives the earlier job time to finish before the check.
		downloader.download(cover("1039"), recycled);
		HostSupport.waitFor(() -> !(recycled.getDrawable() instanceof AsynDrawable));
		HostSupport.settle(300);
		assertEquals(pixel(load(cover("1039"), R.drawable.default_cover)), pixel(recycled));
		assertNotEquals(pixel(load(cover("1038"), R.drawable.default_cover)), pixel(recycled));
	}
}
