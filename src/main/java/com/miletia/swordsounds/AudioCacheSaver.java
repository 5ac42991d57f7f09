package com.miletia.swordsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the AUDIO_CACHE_EXTRA_FILENAME name to the app's private file of
 * that name and broadcasts SAVED, or ERROR where no map is registered or writing fails.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Kept distinct from AudioCacheUpdater's id, which is 3, so both services can be in the
	 * foreground at once with their own notifications.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache service started with startForegroundService, on the channel
	 * AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		// The audio_cache channel must already exist, on versions that use channels, before this
		// notification is shown.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(Notification.CATEGORY_SERVICE)
			.build();
	}

	/**
	 * MODE_PRIVATE replaces any existing file, so the file always holds exactly the map's current
	 * items.
	 */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called before any intent is handled, because a service started with
		// startForegroundService must call startForeground promptly.
		startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME);
		// A null result means nothing is registered under that name; the code then skips the write
		// and sends ERROR.
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String action = "com.miletia.swordsounds.AudioCacheSaver.broadcast.ERROR";
		if (map != null)
		{
			try
			{
				write(this, fileName, map);
				action = "com.miletia.swordsounds.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException ignored)
			{
			}
		}
		// The file name is sent with the result so receivers can match it to their request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, fileName));
	}
}
