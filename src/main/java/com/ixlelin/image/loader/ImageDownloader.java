/*
 * Runs each cover request through cache check, placeholder and worker task. download either sets a
 * cached bitmap at once or installs an AsynDrawable holding a new BitmapDownloaderTask; that task
 * fetches through HttpUtils, writes the cache and, back on the main thread, sets the image only
 * while the view still holds its drawable. cancelPotentialDownload and getBitmapDownloaderTask
 * read the view's drawable to find the task it belongs to.
 */
package com.ixlelin.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixlelin.R;
import com.ixlelin.book.cache.BitmapDiskCache;
import com.ixlelin.http.util.HttpUtils;
import com.ixlelin.ui.util.CommonUtils;
import com.ixlelin.ui.view.AsynDrawable;

import java.lang.ref.WeakReference;

/**
 * Sets cover images on ImageViews: from the disk cache when it holds the url, else fetched on a
 * worker task and stored in the cache. While a fetch runs, the view holds an AsynDrawable naming
 * that task, so that a recycled view shows only the url it was last asked for.
 */
public class ImageDownloader {

	private final Context mContext;
	/**
	 * Read on the calling thread in download, written from worker threads in doInBackground.
	 */
	private final BitmapDiskCache mDiskCache;

	public ImageDownloader(Context context) {
		mContext = context;
		mDiskCache = BitmapDiskCache.Instance(context);
	}

	public void download(String url, ImageView imageView) {
		download(url, imageView, R.drawable.default_cover);
	}

	public void download(String url, ImageView imageView, int defaultResId) {
		if (url == null) {
			// A null url cancels whatever the view was loading and shows the default without a
			// task.
			cancelPotentialDownload(null, imageView);
			imageView.setImageResource(defaultResId);
			return;
		}
		Bitmap bitmap = mDiskCache.getBitmapFromDisk(url);
		if (bitmap != null) {
			cancelPotentialDownload(null, imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The same url already loading for this view needs no second task.
		if (cancelPotentialDownload(url, imageView)) {
			// Reached with no task on the view, or after the old one for another url was
			// cancelled.
			BitmapDownloaderTask task = new BitmapDownloaderTask(url, imageView,
					defaultResId);
			// The default shows while the cover loads.
			Bitmap loading = BitmapFactory.decodeResource(mContext.getResources(),
					defaultResId);
			imageView.setImageDrawable(new AsynDrawable<BitmapDownloaderTask>(
					mContext.getResources(), loading, task));
			// doInBackground works from the url field, so the parameter passed here is not read.
			CommonUtils.executeAsyncTask(task, url);
		}
	}

	/**
	 * Cancels the view's running task unless it loads this url. Returns false when it does, so
	 * that no new task is needed.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask task = getBitmapDownloaderTask(imageView);
		if (task != null) {
			if (url != null && url.equals(task.url)) {
				return false;
			}
			// cancel(true) may interrupt the worker; a cancelled AsyncTask skips onPostExecute.
			task.cancel(true);
		}
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsynDrawable) {
				Object task = ((AsynDrawable<?>) drawable).getBitmapWorkerTask();
				if (task instanceof BitmapDownloaderTask) {
					return (BitmapDownloaderTask) task;
				}
			}
		}
		return null;
	}

	/**
	 * The image at url, or null when it can't be fetched or decoded.
	 */
	private static Bitmap downloadBitmap(String url) {
		byte[] data = HttpUtils.get(url);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final String url;
		/**
		 * Weak so that a pending task does not keep a closed screen's view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final int defaultResId;

		public BitmapDownloaderTask(String url, ImageView imageView, int defaultResId) {
			this.url = url;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.defaultResId = defaultResId;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = downloadBitmap(url);
			if (bitmap != null) {
				// Written on the worker thread, so the next download of this url is served from
				// disk.
				mDiskCache.addBitmapToDisk(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			// A view that has since been given another url or image is left alone.
			if (imageView == null || getBitmapDownloaderTask(imageView) != this) {
				return;
			}
			// A failed fetch shows the default; nothing is cached for it, so the next download
			// tries again.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(defaultResId);
			}
		}
	}
}
