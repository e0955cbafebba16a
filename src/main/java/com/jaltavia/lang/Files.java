/*
 * Small file and image helpers that keep no state: a recursive directory delete, writing a bitmap
 * to a file as PNG, and decoding a bitmap from a path.
 */
package com.jaltavia.lang;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Files {

	/**
	 * Deletes the directory with everything in it. A null or missing directory is left as it is.
	 */
	public static void deleteDir( File dir)
	{
		if ( dir == null || !dir.exists())
			return;
		// listFiles gives null when dir is a plain file or can't be read, and then only dir itself
		// is deleted.
		File[] children = dir.listFiles();
		if ( children != null )
		{
			for ( File child : children)
			{
				if ( child.isDirectory())
					deleteDir( child);
				else
					child.delete();
			}
		}
		// This runs last, after the children are gone, because a directory that still holds
		// entries can't be deleted.
		dir.delete();
	}

	/**
	 * Writes the bitmap to the file as a PNG (lossless, so it reads back as it was written).
	 * @throws IOException when the file can't be written or the bitmap not compressed
	 */
	public static void writeCompressedImage( File file, Bitmap bitmap) throws IOException
	{
		OutputStream out = new BufferedOutputStream( new FileOutputStream( file));
		try {
			if ( !bitmap.compress( Bitmap.CompressFormat.PNG, 100, out))
				throw new IOException( "can't compress the bitmap into " + file);
		} finally {
			// Closing in finally releases the file even when compress returns false or throws.
			out.close();
		}
	}

	/**
	 * The bitmap decoded from the file at path, or null when it can't be decoded.
	 */
	public static Bitmap fetchImage( String path)
	{
		return BitmapFactory.decodeFile( path);
	}
}
