/*
 * Each call starts a new thread. post runs only after load returns normally, so if load throws,
 * post never runs.
 */
package com.ixlelin.ui.util;

import android.app.Activity;

public class UIUtils {

	/**
	 * Runs load on a worker thread, then post on the activity's UI thread.
	 */
	public static void runWithoutMessage(final Activity activity,
			final Runnable load, final Runnable post) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				load.run();
				activity.runOnUiThread(post);
			}
		}).start();
	}
}
