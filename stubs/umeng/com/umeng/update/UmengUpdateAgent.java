// Stand-in for the update checker of the Umeng SDK (com.umeng.update), which no package serves here:
// it has no update server to ask, so it finds no update.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	/**
	 * Checks for a newer version of the app; with no update server there is none.
	 */
	public static void update(Context context) {
		// Only logs; Umeng's agent asks its update server instead.
		Log.i("UmengUpdateAgent", "no update for " + context.getPackageName());
	}
}
