/*
 * Starts the market, book detail and in-app browser screens from any Context. Each public method
 * builds the Intent with the extra key for that screen, "bid" for the detail and "url" for the
 * browser. It then hands the Intent to startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the
 * caller is not an Activity.
 */
package com.ixlelin.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixlelin.ui.activity.BookInfoActivity;
import com.ixlelin.ui.activity.BookMarketActivity;
import com.ixlelin.ui.activity.InternalBrowserActivity;

public class IntentUtils {

	public static void intoBookMarketActivity(Context context) {
		startActivity(context, new Intent(context, BookMarketActivity.class));
	}

	public static void intoBookInfoActivity(String bid, Context context) {
		Intent intent = new Intent(context, BookInfoActivity.class);
		intent.putExtra("bid", bid);
		startActivity(context, intent);
	}

	public static void callInternalBrowser(String url, Context context) {
		Intent intent = new Intent(context, InternalBrowserActivity.class);
		intent.putExtra("url", url);
		startActivity(context, intent);
	}

	private static void startActivity(Context context, Intent intent) {
		// Only an activity can start another in its own task.
		if (!(context instanceof Activity)) {
			// Without this flag, starting from an application or service context throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
