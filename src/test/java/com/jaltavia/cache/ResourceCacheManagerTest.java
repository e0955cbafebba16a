package com.jaltavia.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jaltavia.loader.ExecutorImpl;
import com.jaltavia.loader.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceCacheManagerTest {

    @Test
    public void savesFindsChecksAndClearsBitmapsAsTheReadmeShows() {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = ExecutorImpl.getInstance().getSettings();
        settings.setBaseCacheDir(new File(context.getCacheDir(), "jaltavia"));
        settings.setBaseBackupDir(new File(context.getFilesDir(), "jaltavia"));

        ResourceCacheManager cache = ResourceCacheManager.getInstance();
        Bitmap cover = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLUE);
        assertTrue(cache.saveCache("cover-1", cover));
        assertSame(cover, cache.getCache("cover-1"));
        assertTrue(cache.contains("cover-1"));
        assertFalse(cache.contains("cover-2"));

        cache.clearPrivateCache();
        Bitmap fromFile = cache.getCache("cover-1");
        assertNotSame(cover, fromFile);
        assertEquals(64, fromFile.getHeight());
        assertEquals(Color.BLUE, fromFile.getPixel(10, 10));

        File file = cache.getCacheFile("cover-1");
        assertTrue(file.exists());
        cache.clearCache();
        assertFalse(file.exists());
        assertFalse(cache.contains("cover-1"));
        assertNull(cache.getCache("cover-1"));
    }
}
