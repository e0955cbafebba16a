/*
 * Small static helpers shared by the UI: a string hash, parallel AsyncTask launches and a network
 * check.
 */
package com.ixlelin.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.jaltavia.util.MD5;

public class CommonUtils {

	/**
	 * The MD5 of the string's UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String getMD5Str(String str) {
		return MD5.md5s(str);
	}

	/**
	 * Runs the task on AsyncTask's thread pool, so that tasks run side by side.
	 */
	@SafeVarargs
	public static <Params, Progress, Result> void executeAsyncTask(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		// Plain execute() runs tasks one after another. A task still runs only once, so passing
		// the same task twice throws.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Whether the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}
}
