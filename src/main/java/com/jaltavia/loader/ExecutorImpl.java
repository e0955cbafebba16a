/*
 * Creates one shared instance on the first getInstance call and hands out its single Settings, so
 * every caller sees the same folders.
 */
package com.jaltavia.loader;

/**
 * Holds the library's {@link Settings}.
 */
public class ExecutorImpl {

	private static ExecutorImpl instance = null;

	private final Settings settings = new Settings();

	public static ExecutorImpl getInstance()
	{
		if ( instance == null)
		{
			instance = new ExecutorImpl();
		}
		return instance;
	}

	private ExecutorImpl()
	{
	}

	public Settings getSettings()
	{
		return settings;
	}
}
