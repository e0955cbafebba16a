/*
 * A bitmap drawable that also holds a weak reference to a task object of any type, so code holding
 * the drawable can find the task tied to it without keeping that task alive.
 */
package com.ixlelin.ui.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsynDrawable<T> extends BitmapDrawable {

    private WeakReference<T> mBitmapWorkerTaskReference;

    public AsynDrawable(Resources resources, Bitmap bitmap,
                                   T bitmapWorkerTask) {
        super(resources, bitmap);
        mBitmapWorkerTaskReference =
                new WeakReference<T>(bitmapWorkerTask);
    }

    /**
     * Returns null once the task has been garbage collected.
     */
    public T getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
}
