package com.miletia.swordsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file of the AUDIO_CACHE_EXTRA_FILENAME name into a new map, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND where there is no such file, ERROR where it
 * can't be read.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * The value is not used here; it is copied from the request into the result broadcast so the
	 * receiver gets back the flag it sent.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.miletia.swordsounds.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * A missing file surfaces as FileNotFoundException from openFileInput, which onHandleIntent
	 * reports apart from other read failures.
	 */
	static void read(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
	{
		try (InputStream in = context.openFileInput(fileName))
		{
			map.read(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME);
		// Starts as ERROR and is overwritten only on success or a missing file, so any IOException
		// or JSONException ends up as ERROR.
		String action = "com.miletia.swordsounds.AudioCacheLoader.broadcast.ERROR";
		try
		{
			// The map has no delete listener, so items evicted while reading a file larger than
			// the default size have their files deleted without notice.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			read(this, fileName, map);
			// Registration happens only after the whole file has parsed, so a failed read never
			// replaces a map that is already registered.
			AudioCacheService.registerCache(fileName, map);
			action = "com.miletia.swordsounds.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException e)
		{
			action = "com.miletia.swordsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException | JSONException ignored)
		{
		}
		// Sent in every case, carrying the file name so receivers can match the result to their
		// request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
