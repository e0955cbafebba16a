/*
 * Adds nothing to Gallery; its three constructors let the banner be created in code or inflated
 * from a layout with attributes and a style.
 */
package com.ixlelin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The market's banner: a gallery of book covers.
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
}
