package com.jaltavia.cache;

/**
 * The Abstract class defined basic management of caching method using generic types. 
 * <br/>Param: 	The cached data's unique index
 * <br/>Result:	The data of the {@link #getCache cached result}
 * <p>
 * <u>Please extends this Abstract class, if you are thinking about customized caching method.</u>
 */
public abstract class BaseCacheManager<Param, Result> {

	
	/**
	 * Determinate whether the uniform index is valid
	 * @param param the index
	 * @return whether valid
	 */
	protected boolean isValidParam( Param param)
	{
		// The base rule only rejects null; any non-null index is valid here, and subclasses may
		// override this to narrow what they accept before caching or lookup.
		return param != null;
	}
	
	
	/**
	 * Delete all the cached files, clean RAM and flash storage
	 */
	public abstract void clearCache();
	
	/**
	 * Get the size of all cached files
	 * @return length of bytes
	 */
	
	public abstract long length();
	
	/**
	 * Save the cache in RAM or flash storage
	 * 
	 * @param param	the cache's unique indication
	 * @param result	the execution result
	 * @return		whether the data had been written in file caches
	 */
	public abstract boolean saveCache( Param param, Result result);
	

	/**
	 * Fetch the cache's data according uniform index
	 * @param param	the cache's unique indication
	 * @return the result
	 */
	public abstract Result getCache(Param param);
}
