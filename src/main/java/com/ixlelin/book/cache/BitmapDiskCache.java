/*
 * Keeps bitmaps on disk in the library cover cache folder under a 10 MB limit, saved as PNG,
 * through one shared instance. Instance(context) has to run once with a non-null context before
 * getInstance() returns anything but null. Every key is MD5-hashed with CommonUtils before each
 * store or lookup, so callers pass raw keys such as URLs.
 */
package com.ixlelin.book.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixlelin.data.PathConfig;
import com.ixlelin.ui.util.CommonUtils;

public class BitmapDiskCache {
    private static BitmapDiskCache mBDC = null;
    private final DiskLruImageCache mDiskLruCache;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10Mb
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    
    public static BitmapDiskCache Instance(Context context) {
        if(mBDC == null) {
            if(context != null) {
                // A null context leaves the shared instance unset, and the call returns null.
                mBDC = new BitmapDiskCache(context);
            }
        }
        return mBDC;
    }
    
    public static BitmapDiskCache getInstance() {
        return mBDC;
    }
    
    private BitmapDiskCache(Context context) {
        mDiskLruCache = new DiskLruImageCache(context, 
                PathConfig.getLibBookCoverCache(), 
                DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 70);
    }
    public void addBitmapToDisk(String key, Bitmap value) {
        key = CommonUtils.getMD5Str(key);
        // An existing entry under the same key is kept and not replaced by the new bitmap.
        if(!mDiskLruCache.containsKey(key))
        mDiskLruCache.put(key, value);
    }
    public Bitmap getBitmapFromDisk(String key) {
        key = CommonUtils.getMD5Str(key);
        return mDiskLruCache.getBitmap(key);
    }
}
