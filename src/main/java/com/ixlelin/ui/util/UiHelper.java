/*
 * Builds but does not show a loading dialog in the loading_dialog style, so the caller must call
 * show(). The title appears only when the message is null or empty.
 */
package com.ixlelin.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixlelin.R;

public class UiHelper {

	/**
	 * A loading dialog: a spinner beside the message, or the title when the message is empty.
	 */
	public static Dialog createProgressDialog(Context context, String title,
			String message) {
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(R.layout.custom_progress_dialog);
		TextView messageView = (TextView) dialog
				.findViewById(R.id.progress_message);
		messageView.setText(TextUtils.isEmpty(message) ? title : message);
		return dialog;
	}
}
