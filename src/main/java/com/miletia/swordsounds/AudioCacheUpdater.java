package com.miletia.swordsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a downloaded item in a cache other than the current one: in the map registered under the
 * AUDIO_CACHE_FILENAME name, else in the one its file holds, else in a new one; writes the map to
 * that file and broadcasts SAVED with the extras it was started with, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 * Kept different from AudioCacheSaver's id, which is 2.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 3;
	private static final String EXTRA_KEY = "com.miletia.swordsounds.extra.KEY";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(FOREGROUND_NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents carrying any other action are dropped without sending a broadcast.
		if (!"com.miletia.swordsounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.miletia.swordsounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		// The failure result is built first, carrying the key, so any exception falls through to
		// sending it.
		Intent result = new Intent("com.miletia.swordsounds.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA_KEY, key);
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// A missing file is not an error here; the item is simply added to an empty map.
				// An unreadable file, however, goes to ERROR.
				if (getFileStreamPath(fileName).exists())
					AudioCacheLoader.read(this, fileName, map);
			}
			// Path, downloaded flag and status are set in that order. setStatus notifies the map's
			// listener, if one is set, only when the status changes.
			map.setPath(key, intent.getStringExtra("com.miletia.swordsounds.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Writing a registered map saves every item it holds, not just the one updated here.
			AudioCacheSaver.write(this, fileName, map);
			// SAVED copies all of the request's extras, including the key and path.
			result = new Intent("com.miletia.swordsounds.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		}
		catch (IOException | JSONException ignored)
		{
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
