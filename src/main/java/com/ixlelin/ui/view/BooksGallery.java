package com.ixlelin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The market's banner: a gallery of covers that a fling moves by one cover at a time.
 */
public class BooksGallery extends Gallery {

	public BooksGallery(Context context) {
		super(context);
	}

	public BooksGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BooksGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling to the left shows the next cover, one to the right the previous one.
		if (velocityX < 0) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}
		return true;
	}
}
