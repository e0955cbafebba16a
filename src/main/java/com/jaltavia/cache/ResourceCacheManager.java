package com.jaltavia.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltavia.lang.Files;
import com.jaltavia.loader.ExecutorImpl;
import com.jaltavia.util.MD5;

import java.io.File;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * A Resource Cached Manager, keeps bitmaps in a weak in-memory map and writes them
 * compressed to the cache directory (or the backup directory).
 */
public class ResourceCacheManager extends BaseCacheManager<String, Bitmap>{
	
	/**
	 * 4 MiB (4,194,304 bytes), compared against compressed file sizes on disk, not decoded bitmap
	 * memory.
	 */
	private static final int MAX_CACHE_THRESHOLD = 1024* 1024* 4;
	
	private static ResourceCacheManager instance = null;
	
	private int currentTotalSize = 0;
	
	public static ResourceCacheManager getInstance()
	{
		if ( instance == null)
		{
			instance = new ResourceCacheManager();
		}
		return instance;
	}
	private ResourceCacheManager()
	{
		this.cacheDir = ExecutorImpl.getInstance().getSettings().getBaseCacheDir();
		this.backupDir = ExecutorImpl.getInstance().getSettings().getBaseBackupDir();
		
		if ( cacheDir != null )
		{
			if ( !cacheDir.exists())		cacheDir.mkdirs();
			cacheDir = new File( cacheDir, ".res");
			if ( !cacheDir.exists())		cacheDir.mkdirs();
			
		}
		if ( this.backupDir != null )
		{
			if ( !this.backupDir.exists())		this.backupDir.mkdirs();
			this.backupDir = new File( this.backupDir, ".res");
			if ( !this.backupDir.exists())		this.backupDir.mkdirs();
		}
		// Entries may vanish once a key string is no longer strongly referenced, so lookups can
		// miss after a save.
		this.cacheMap = new WeakHashMap<String, Bitmap>();
		
	}

	
	/**
	 * The directory for storing caches
	 */
	private File cacheDir = null;
	/**
	 * The backup directory for storing caches
	 */
	private File backupDir = null;
	private WeakHashMap<String, Bitmap> cacheMap = null;
	
	@Override
	public void clearCache() {
		clearPrivateCache();
		Files.deleteDir( cacheDir);
		Files.deleteDir( backupDir);
	}
	
	public void clearPrivateCache()
	{
		if ( cacheMap != null )
			cacheMap.clear();
		currentTotalSize = 0;
	}

	@Override
	public long length() {
		return 0;
	}
	
	/**
	 * Whether the data ( {@link java.util.WeakHashMap} exists in private cache and {@link java.io.File} )
	 * @param param
	 * @return
	 */
	public boolean contains( String param)
	{
		// A file here counts even if it would not decode.
		File file = getCacheFile( param);
		return cacheMap.containsKey( param)
				||		( file != null && file.exists());	
	}

	@Override
	public boolean saveCache(String param, Bitmap result) {
		if ( result != null )
		{
			File f = getCacheFile( param);
			if ( f != null )
			{
				try {
					// A key already in the map was counted with the file it overwrites.
					long oldLength = cacheMap != null && cacheMap.containsKey( param) ? f.length() : 0;
					// Written before the map is touched, so a failed write leaves map and counter
					// unchanged and returns false.
					Files.writeCompressedImage( f, result);
					if ( cacheMap != null )
					{
						currentTotalSize -= oldLength;
						long bitmapLength = f.length();
						// Over the limit the whole map is dropped: with 4,000,000 counted and a
						// 300,000-byte file, the map is cleared and the counter restarts at
						// 300,000.
						if (currentTotalSize + bitmapLength > MAX_CACHE_THRESHOLD) {
							cacheMap.clear();
							currentTotalSize = 0;							
						}
						cacheMap.put( param, result);
						currentTotalSize += bitmapLength;
					}
					return true;
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	@Override
	public Bitmap getCache(String param) {
		
		
		Bitmap b = null;
		
		if (cacheMap != null) // Finds for private cache
		{
			b = cacheMap.get(param);
			
			if (b != null) {
				// A recycled bitmap can't be drawn, so it falls back to disk.
				if (!b.isRecycled())
					return b;
			}
		}
		File f = getCacheFile( param, true);
		if ( f != null && f.exists())
			return Files.fetchImage( f.getAbsolutePath());
		else
			return null;
	}

	/** 
	 * @see #getCacheFile(String, boolean)
	 */
	public File getCacheFile( String param)
	{
		if ( param != null)
		{
			// The backup directory is used only when the cache directory is missing, without
			// checking that the file exists.
			String name = MD5.md5s(param);
			if ( cacheDir != null && cacheDir.exists() )
				return new File( cacheDir, name);
			else if ( backupDir != null && backupDir.exists() )
				return new File( backupDir, name);
			else 
				return null;
			
		}
		return null;
	}
	/**
	 * Get the file instance of this unique index, including the cached and backup directories
	 * @param param
	 * @param valid whether it must be a valid bitmap (checked by {@link android.graphics.BitmapFactory.Options} bounds decoding)
	 * @return
	 */
	public File getCacheFile( String param, boolean valid)
	{
		
		if ( param != null)
		{
			if ( !valid)
				return getCacheFile( param);
			
			String name = MD5.md5s(param);
			
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Bounds-only decoding reads just the header; positive size and a known MIME type mark
			// a usable image.
			op.inJustDecodeBounds = true;
			
			//The Cache Directory
			if ( cacheDir != null && cacheDir.exists() )
			{
				File f = new File( cacheDir, name);
				if ( f.exists() )
				{
					BitmapFactory.decodeFile( f.getAbsolutePath(), op);
					if ( op.outHeight > 0 && op.outWidth > 0 && op.outMimeType != null)
					{
						return f;
					}
				}
			}
			
			if ( backupDir != null && backupDir.exists() )
			{
				File f = new File( backupDir, name);
				if ( f.exists() )
				{
					BitmapFactory.decodeFile( f.getAbsolutePath(), op);
					if ( op.outHeight > 0 && op.outWidth > 0 && op.outMimeType != null)
					{
						return f;
					}
				}
			}
		}
		return null;
	}


}
