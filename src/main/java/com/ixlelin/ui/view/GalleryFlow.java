/*
 * Adds no behaviour to Gallery; the constructors only pass code, XML attribute and style creation
 * through to it.
 */
package com.ixlelin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A gallery of book covers.
 */
public class GalleryFlow extends Gallery {

	public GalleryFlow(Context context) {
		super(context);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
