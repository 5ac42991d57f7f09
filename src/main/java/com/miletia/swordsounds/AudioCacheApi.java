/*
 * Callback an AudioCacheMap calls whenever an item's status actually changes.
 */
package com.miletia.swordsounds;

/**
 * Implemented by AudioCacheService.
 */
public interface AudioCacheApi
{
	interface AudioCacheStatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.Status newStatus);
	}
}
