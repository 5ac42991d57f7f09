package com.miletia.swordsounds;

/**
 * One entry of an AudioCacheMap: the source URI it is kept under and the file it is downloaded to.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	/**
	 * Empty until a path is set.
	 */
	public String path = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;

	public CacheItem(String key)
	{
		this.key = key;
	}

	/**
	 * Returns a new, unstored item on every call, so changing it affects nothing else.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
