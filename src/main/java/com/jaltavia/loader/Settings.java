/*
 * A plain holder for a cache folder and a backup folder. Both start as null and stay null until
 * set, so either getter may return null.
 */
package com.jaltavia.loader;

import java.io.File;

/**
 * The library's folders. Its caller sets them before the library's first use.
 */
public class Settings {

	private File baseCacheDir = null;
	private File baseBackupDir = null;

	public File getBaseCacheDir()
	{
		return baseCacheDir;
	}

	public void setBaseCacheDir( File baseCacheDir)
	{
		this.baseCacheDir = baseCacheDir;
	}

	public File getBaseBackupDir()
	{
		return baseBackupDir;
	}

	public void setBaseBackupDir( File baseBackupDir)
	{
		this.baseBackupDir = baseBackupDir;
	}
}
