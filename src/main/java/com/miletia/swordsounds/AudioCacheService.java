/*
 * Keeps the current audio cache map and a static registry of cache maps keyed by cache file name,
 * and drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
 * through intents, then reacts to their local broadcasts and sends its own AUDIO_CACHE_*
 * broadcasts. A download request, from onStartCommand or the bound API, takes a foreground hold
 * and adds its URI to the pending set. The hold is released when the downloader or updater reports
 * done, cancelled or error, and the last release saves the current cache if it changed. savingFile
 * and loadingFile record the save and load in flight, so a repeated request for the same name
 * starts nothing and only results for that name are acted on. Every item status change stamps
 * lastChangeTime, and isDirty compares that stamp with lastSavedTime.
 */
package com.miletia.swordsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map, downloads files into the cache directory and has the cache
 * files saved, loaded and updated by the saver, loader and updater services.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Passed as the size to every AudioCacheMap this service creates, either directly or through
	 * defaultCacheSize().
	 */
	public static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Actions of the local broadcasts this service sends through broadcastManager; each one is
	 * sent somewhere below, and every one carries CATEGORY_DEFAULT so that filters declaring that
	 * category match it.
	 */
	public static final String AUDIO_CACHE_ALREADY_IN_CACHE = "com.miletia.swordsounds.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String AUDIO_CACHE_DOWNLOADED = "com.miletia.swordsounds.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIO_CACHE_DELETED = "com.miletia.swordsounds.AudioCache.broadcast.DELETED";
	public static final String AUDIO_CACHE_SAVED = "com.miletia.swordsounds.AudioCache.broadcast.SAVED";
	public static final String AUDIO_CACHE_LOADED = "com.miletia.swordsounds.AudioCache.broadcast.LOADED";
	public static final String AUDIO_CACHE_STATUS_CHANGE = "com.miletia.swordsounds.AudioCache.broadcast.STATUS_CHANGE";
	public static final String AUDIO_CACHE_CANCELLED = "com.miletia.swordsounds.AudioCache.broadcast.CANCELLED";
	public static final String AUDIO_CACHE_ERROR = "com.miletia.swordsounds.AudioCache.broadcast.ERROR";
	public static final String AUDIO_CACHE_DOWNLOADING = "com.miletia.swordsounds.AudioCache.broadcast.DOWNLOADING";

	/**
	 * Extra keys used on the intents sent to the helper services, on the broadcasts read back from
	 * them and on this service's own broadcasts; the downloader's broadcasts must carry FROM_URI
	 * and TO_PATH under these same keys for the receivers to read them.
	 */
	private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.miletia.swordsounds.extra.FROM_URI";
	private static final String AUDIO_CACHE_EXTRA_TO_PATH = "com.miletia.swordsounds.extra.TO_PATH";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.miletia.swordsounds.extra.AUTOPLAY";
	public static final String AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED = "com.miletia.swordsounds.extra.ONLY_IF_CHANGED";
	public static final String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.miletia.swordsounds.extra.AUTOPLAY_INTENT";
	public static final String AUDIO_CACHE_EXTRA_FILENAME = "com.miletia.swordsounds.extra.FILENAME";
	private static final String AUDIO_CACHE_EXTRA_ERROR_MESSAGE = "com.miletia.swordsounds.extra.ERROR_MESSAGE";
	public static final String AUDIO_CACHE_EXTRA_STATUS = "com.miletia.swordsounds.extra.STATUS";
	public static final String AUDIO_CACHE_EXTRA_FILE = "com.miletia.swordsounds.extra.FILE";

	/**
	 * Private preferences file in which markNotFound records cache files that turned out not to
	 * exist.
	 */
	private static final String AUDIO_CACHE_PREFERENCES = "AudioCacheService";

	/**
	 * Number of outstanding foreground holds: startForegroundNotification adds one and
	 * releaseForegroundHold removes one, clamping at zero, and the service leaves the foreground
	 * when the count reaches zero.
	 */
	private int foregroundCount;

	/**
	 * URIs whose downloads were started or reported as downloading and have not yet finished; set
	 * back to null when it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Stamped on each item status change, on a merge and on a load; isDirty compares it with
	 * lastSavedTime.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file in flight; cancelled or failed saves
	 * leave it unchanged, so the cache stays dirty.
	 */
	private long lastSavedTime;

	/**
	 * Name of the cache file the current cache belongs to. It is set by switchCache, stamped on
	 * each download request, and compared against the file name in downloader broadcasts.
	 */
	String currentFile = "";
	/**
	 * Name of a load to start once the save in flight finishes; the saver receiver starts it on
	 * any save outcome and then clears it.
	 */
	private String pendingFile = "";
	/**
	 * Name of the load in flight: set by startLoader and reset to "" by the loader receiver for
	 * that name. It stays null until onCreate first sets it.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight: set by startSaver and reset to "" by the saver receiver for that
	 * name.
	 */
	private String savingFile;

	/**
	 * Static, so the registry lives as long as the process rather than one service instance. It is
	 * created lazily by registerCache and read by getCache, and it is a ConcurrentHashMap so it
	 * can be read from other threads.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Built once by getNotificationBuilder and reused, so text and progress set on it carry over
	 * into the next build.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Each receiver field is non-null only while that receiver is registered: onCreate registers a
	 * receiver only if its field is null, and onDestroy unregisters it and sets the field to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Assigned in onCreate; every broadcast this service sends or listens for goes through it, so
	 * none can happen before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static accessor used by the cache field initializer and by onCreate when they create the
	 * default map.
	 */
	static int defaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Handles results from AudioCacheUpdater, which records a download in a cache file that was
	 * not current when the download finished. The URI arrives under the KEY extra and the path
	 * under the PATH extra, the same keys FileDownloaderReceiver put on the updater intent.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// SAVED runs any autoplay callback, drops the URI from the pending set, broadcasts
			// DOWNLOADED, and releases a hold only if the URI was pending.
			if ("com.miletia.swordsounds.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.miletia.swordsounds.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.miletia.swordsounds.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoPlayCallback = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
						if (autoPlayCallback != null)
						{
							try
							{
								// A callback that was already cancelled throws CanceledException;
								// that is swallowed, so autoplay is simply skipped.
								autoPlayCallback.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Read before the URI is removed, since isPendingDownload returns false
					// afterwards and the hold would otherwise never be released.
					final boolean wasPending = isPendingDownload(fromUri);
					if (wasPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					}

					// DOWNLOADED goes out before the hold is released, because the last release
					// may start a save and take the service out of the foreground.
					broadcastDownloaded(fromUri, toPath);
					if (wasPending)
					{
						releaseForegroundHold();
					}
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Cancelled and error results from the updater only clear the pending entry and
				// release the hold; no item status changes and nothing is rebroadcast.
				String fromUri = intent.getStringExtra("com.miletia.swordsounds.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						releaseForegroundHold();
					}
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.miletia.swordsounds.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						releaseForegroundHold();
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. The current cache is updated only when the broadcast's
	 * cache file name is the current file or the current cache already has the URI; a finished
	 * download that belongs to another cache file is handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.miletia.swordsounds.extra.AUDIO_CACHE_FILENAME");
			// True only when the name stamped on the download by download() equals currentFile
			// now. For example, a download started under "a" that finishes after a switch to "b"
			// gives false, and cache.has then decides.
			final boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFile);
			if ("com.miletia.swordsounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				// A downloading report adds the URI to the pending set but takes no foreground
				// hold; adding a URI that is already pending changes nothing.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.has(fromUri)))
				{
					String toPath = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					//send a 'downloading' broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AUDIO_CACHE_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.miletia.swordsounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cache.has(fromUri))
					{
						String toPath = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
						// The downloaded flag is set before the status, so a listener reacting to
						// DOWNLOADED sees the item as downloaded.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent autoPlayCallback = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
							if (autoPlayCallback != null)
							{
								try
								{
									autoPlayCallback.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// A current-file download counts as pending even if its URI is not in the
						// set, so its finish always releases one hold.
						final boolean wasPending = (isCurrentFile || isPendingDownload(fromUri));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						if (wasPending)
						{
							releaseForegroundHold();
						}
					}
					// For a file that is not current, this runs even when the block above also ran
					// because the current cache has the URI, so one broadcast can update both the
					// current cache and the other cache file.
					if (!isCurrentFile)
					{
						//update the cache file the download belongs to
						String toPath = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
						if (cacheFileName != null && !cacheFileName.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent updaterIntent = new Intent("com.miletia.swordsounds.AudioCacheUpdater.action.SET_DOWNLOADED");
							updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras, including the autoplay flag and
							// callback, are copied before the updater's own file name, key and
							// path are set.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.miletia.swordsounds.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.miletia.swordsounds.extra.KEY", fromUri);
							updaterIntent.putExtra("com.miletia.swordsounds.extra.PATH", toPath);
							// Started as a foreground service through ContextCompat; on Android 8
							// and later the updater must then call startForeground shortly after
							// starting.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.miletia.swordsounds.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Progress is shown only for downloads that belong to the current file or to
					// an item in the current cache.
					if (!isCurrentFile && !cache.has(fromUri))
						return;
					long progressBytes = intent.getLongExtra("com.miletia.swordsounds.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.miletia.swordsounds.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
					String shortFilename = "";
					if (toPath != null)
					{
						// Keeps only the last path segment, for example "/cache/audio/x.mp3" gives
						// "x.mp3". Backslashes are tried only when there is no slash, and a path
						// with neither separator is shown whole.
						int start = toPath.lastIndexOf('/');
						if (start < 0)
							start = toPath.lastIndexOf('\\');
						if (start >= 0)
						{
							shortFilename = toPath.substring(start + 1);
						}
						else
							shortFilename = toPath;
					}
					// Both byte counts are cast to int for setProgress; missing extras default to
					// 0.
					Notification notification = getNotificationBuilder()
						.setContentText(shortFilename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Uses the same id as the foreground notification, so progress replaces the
					// text of the notification that startForeground posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.miletia.swordsounds.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Ignored unless the URI belongs to the current file, is in the cache, or is
					// pending. The status is set only for cache-related items, and the hold is
					// released only for the current file or a pending URI.
					if (!isCurrentFile && !cache.has(fromUri) && !isPendingDownload(fromUri))
						return;
					if (isCurrentFile || cache.has(fromUri))
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrentFile || isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						releaseForegroundHold();
					}
				}
			}
			else if ("com.miletia.swordsounds.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Same filtering as for cancel. The error broadcast carries the downloader's
					// message and the URI when a message was given, otherwise broadcastError sends
					// one with an empty file.
					if (!isCurrentFile && !cache.has(fromUri) && !isPendingDownload(fromUri))
						return;
					if (isCurrentFile || cache.has(fromUri))
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra(AUDIO_CACHE_EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0)
					{
						//an error message was supplied, so send it along in an 'error' broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(AUDIO_CACHE_ERROR);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_ERROR_MESSAGE, message);
						broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FILE, fromUri);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						//no message supplied, so send a plain error broadcast
						broadcastError();
					}

					if (isCurrentFile || isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						releaseForegroundHold();
					}
				}
			}
		}
	}

	/**
	 * Stores true under "notfound_" plus the file name; apply() writes it asynchronously. A null
	 * or empty name records nothing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			//remember that this cache file doesn't exist
			SharedPreferences settings = context.getSharedPreferences(AUDIO_CACHE_PREFERENCES, Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A LOADED result with MERGE_AND_DELETE folds the loaded
	 * file into the current cache and deletes that file; otherwise a result matters only if it
	 * names the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.miletia.swordsounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0)
				{
					// Merge mode is skipped when the loaded file is the current file. Otherwise
					// the current map is merged into the map registered under the loaded name, and
					// that map becomes the current cache.
					if (intent.getBooleanExtra("com.miletia.swordsounds.extra.MERGE_AND_DELETE", false))
					{
						boolean deleteMergeFile = false;
						if (!fileName.equals(currentFile))
						{
							AudioCacheMap mergeCache = getCache(fileName);
							if (mergeCache != null)
							{
								// The listeners are pointed at this service so that deletions and
								// status changes on the new current map are broadcast.
								mergeCache.deleteListener = deleteCallback;
								mergeCache.statusListener = itemStatusCallback;
								if (mergeCache != cache)
								{
									if (cache != null)
										mergeCache.merge(cache);
								}
								cache = mergeCache;
								// The merged map is registered under currentFile, because it now
								// stands for the current file; the loaded name's entry is removed
								// below.
								registerCache(currentFile, cache);
								deleteMergeFile = true;

								//delete the file on disk
								File mergeFile = getFileStreamPath(fileName);
								String mergePath = mergeFile.getAbsolutePath();
								if (mergeFile.exists())
								{
									// The delete runs as a task and its result is ignored, since
									// the file is also marked not found and dropped from the
									// registry.
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onResult(boolean success)
										{
										}
									}).execute(mergePath);
								}

								markNotFound(AudioCacheService.this, fileName);
								if (caches != null)
									caches.remove(fileName);
							}
						}
						// The change stamp marks the merged cache dirty, so a later save writes
						// the merged entries under the current file.
						if (deleteMergeFile)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					//if the file that was loaded matches the currently requested one, then load it as the current cache
					else if (fileName.equals(loadingFile))
					{
						// loadingFile is cleared only after this call, so if nothing is registered
						// under the name, the startLoader call inside switchCache sees the same
						// name in flight and starts no second load.
						switchCache(fileName, true);

						if (fileName.equals(pendingFile))
							pendingFile = "";
						lastChangeTime = System.currentTimeMillis();

						//let receivers know the cache file was loaded
						broadcastLoaded(fileName);

						loadingFile = "";
					}
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				// A cancel for any other name, such as a load that a newer startLoader replaced,
				// is ignored.
				if (fileName != null && fileName.equals(loadingFile))
				{
					//let receivers know the load was cancelled
					broadcastCancelled(fileName);

					loadingFile = "";
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				// In merge mode a missing file is only recorded as not found; no error is
				// broadcast because it was not the current load.
				if (intent.getBooleanExtra("com.miletia.swordsounds.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					//report the failure if it concerns the file currently being loaded
					if (fileName != null && fileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				// Errors in merge mode are ignored entirely; only the load in flight reports an
				// error.
				if (!intent.getBooleanExtra("com.miletia.swordsounds.extra.MERGE_AND_DELETE", false))
				{
					//report the failure if it concerns the file currently being loaded
					if (fileName != null && fileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the save in flight. Each outcome clears savingFile and
	 * then starts any deferred load from pendingFile; only SAVED stamps lastSavedTime, so after a
	 * cancelled or failed save the cache stays dirty.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.miletia.swordsounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				//only react to the save that is currently in progress
				if (fileName != null && fileName.equals(savingFile))
				{
					// isDirty compares later change stamps with this one, so the cache counts as
					// clean until the next item change.
					lastSavedTime = System.currentTimeMillis();

					//let receivers know the cache file was saved
					broadcastManager.sendBroadcast(new Intent(AUDIO_CACHE_SAVED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName));
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0)
					{
						// startLoader also clears pendingFile when the names match; the explicit
						// reset here covers a load that startLoader skipped.
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				//if the file that was saved matches the currently requested one, then record that the save was cancelled
				if (fileName != null && fileName.equals(savingFile))
				{
					//let receivers know the save was cancelled
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.miletia.swordsounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				//if the file that was saved matches the currently requested one, then mark that an error occurred
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Optional extra listener to which itemStatusCallback forwards status changes; while it is
	 * null nothing is forwarded.
	 */
	private AudioCacheApi.AudioCacheStatusListener statusListener;

	/**
	 * The same id is used for progress updates, so they update this one notification instead of
	 * posting another.
	 */
	private static final int AUDIO_CACHE_SERVICE_FOREGROUND_NOTIFICATION_ID = R.id.audio_download_notification;

	/**
	 * Posts on the "audio_cache" channel that onCreate creates on Android 8 and later; the builder
	 * is built once, so later setContentText and setProgress calls change it for every following
	 * build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call counts one hold; calling startForeground again with the same id only updates the
	 * shown notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(AUDIO_CACHE_SERVICE_FOREGROUND_NOTIFICATION_ID, notification);
	}

	/**
	 * Example: two downloads give a count of 2, the first finish drops it to 1 and does nothing
	 * more, and the second drops it to 0, saves the current cache if it is dirty and removes the
	 * notification. A release at 0 is clamped back to 0 and does the save and stop again.
	 */
	private void releaseForegroundHold()
	{
		--foregroundCount;
		if (foregroundCount <= 0)
		{
			foregroundCount = 0;
			saveCurrent();
			stopForeground(true);
		}
	}

	/**
	 * The set is created on first use and emptied back to null by the receivers; adding a URI that
	 * is already there has no effect.
	 */
	private void addPendingDownload(String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	final boolean isPendingDownload(String uri)
	{
		// Null-safe on both the set and the URI, so a null URI is never pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Null or empty names are ignored; a null map removes the entry instead of storing null, which
	 * ConcurrentHashMap would reject.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (cache != null)
			{
				caches.put(filename, cache);
			}
			else
			{
				caches.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCache(String filename)
	{
		// Returns null for a null or empty name, before anything is registered, or when the name
		// is unknown.
		return (filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null);
	}

	/**
	 * Saves the current map under the given name whether or not it is dirty; through startSaver
	 * the map is also registered under that name, which may differ from currentFile.
	 */
	final void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}

	private void saveCurrent()
	{
		// Saves only when an item changed after the last confirmed save.
		if (isDirty())
		{
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Makes the cache registered under {@code fileName} the current cache. If none is registered,
	 * a new empty cache is registered under that name and a load of the file is started.
	 *
	 * @param fileName     the name of the audio cache file to switch to
	 * @param mergeCurrent whether the previous current cache is merged into the registered one
	 */
	final void switchCache(String fileName, boolean mergeCurrent)
	{
		AudioCacheMap registeredCache = getCache(fileName);
		if (registeredCache == null)
		{
			// An unregistered name gets an empty map wired to this service's listeners, and the
			// loader started below fills in the file's contents.
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
			cache.statusListener = itemStatusCallback;

			registerCache(fileName, cache);

			startLoader(fileName);
		}
		else
		{
			registeredCache.deleteListener = deleteCallback;
			registeredCache.statusListener = itemStatusCallback;

			// Merging is skipped when the registered map is already current, which avoids merging
			// a map into itself.
			if (mergeCurrent && cache != null && registeredCache != cache)
				registeredCache.merge(cache);

			cache = registeredCache;
		}

		// Set last; download requests made from here on are stamped with the new name.
		currentFile = fileName;
	}

		/**
		 * Given to every map this service creates or switches to, so deletions made by the map
		 * itself become DELETED or error broadcasts.
		 */
		private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
		{
			@Override
			public void onDeleted(String fromUri, String path, boolean status)
			{
				if (status)
				{
					broadcastDeleted(fromUri, path);
				}
				else
				{
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

		/**
		 * The current cache. The field initializer creates one before onCreate runs; onCreate
		 * replaces it only if it is null or EMPTY, and onDestroy sets it to null, after which the
		 * item methods below fall back on their null checks.
		 */
		AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		private boolean isDirty()
		{
			// Strictly greater, and both stamps start at 0, so a fresh cache counts as clean until
			// its first change.
			return (lastChangeTime > lastSavedTime);
		}

		public final String getAudioCacheDirectory()
		{
			// Returns "" when there is no current cache, for example after onDestroy.
			final String dir;
			if (cache != null)
				dir = cache.getDirectory();
			else
				dir = "";
			return dir;
		}

		/**
		 * Installed as the status listener of the current cache. Each change marks the cache
		 * dirty, broadcasts STATUS_CHANGE and forwards to statusListener.
		 */
		private AudioCacheApi.AudioCacheStatusListener itemStatusCallback = new AudioCacheApi.AudioCacheStatusListener()
		{
			@Override
			public void onStatusChanged(String fromUri, CacheItem.Status newStatus)
			{
				lastChangeTime = System.currentTimeMillis();

				//send a 'status change' broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(AUDIO_CACHE_STATUS_CHANGE);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The enum constant's name is sent, so a receiver can turn it back with
				// CacheItem.Status.valueOf.
				broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_STATUS, newStatus.name());
				broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FILE, fromUri);
				broadcastManager.sendBroadcast(broadcastIntent);

				if (statusListener != null)
					statusListener.onStatusChanged(fromUri, newStatus);
			}
		};

		private void startSaver(String fileName, AudioCacheMap map)
		{
			if (fileName != null && fileName.length() > 0)
			{
				if (map != null)
				{
					// A second save request for the same name while it is in flight is dropped,
					// not queued. A different name overwrites savingFile, so the earlier save's
					// result no longer matches and is ignored.
					if (!fileName.equals(savingFile))
					{
						Intent saveIntent = new Intent(this, AudioCacheSaver.class);
						// The map is registered before the saver starts, so getCache(fileName)
						// returns it while the save runs.
						registerCache(fileName, map);
						saveIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName);
						savingFile = fileName;	//cleared when the saver's broadcast comes back
						ContextCompat.startForegroundService(this, saveIntent);
					}
				}
			}
		}

		final void startLoader(String fileName)
		{
			//start a loader whether the file exists or not; every outcome is reported back by broadcast
			if (fileName != null && fileName.length() > 0)
			{
				// A load of the name already in flight is ignored; a different name replaces
				// loadingFile, so the earlier load's results are then ignored.
				if (!fileName.equals(loadingFile))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName);
					loadingFile = fileName;	//cleared when the loader's broadcast comes back
					startService(intent);
					if (fileName.equals(pendingFile))
						pendingFile = "";
				}
			}
		}

		@Override
		public IBinder onBind(Intent intent)
		{
			// Each bind gets a new LocalBinder wrapping this service instance.
			return new LocalBinder<>(this);
		}

		@Override
		public void onCreate()
		{
			super.onCreate();

			// Set first, because every receiver below is registered with it.
			broadcastManager = LocalBroadcastManager.getInstance(this);

			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			//set up the notification channel on Android 8+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				notificationChannel.setShowBadge(false);
				notificationChannel.enableLights(false);
				notificationChannel.enableVibration(false);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			// Sets the static directory on AudioCacheMap under the app's cache directory before
			// any map is used here.
			AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
			// Replaces the map only when it is missing or the shared EMPTY map, so a map set up
			// before onCreate keeps its entries.
			if (cache == null || cache == AudioCacheMap.EMPTY)
				cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = itemStatusCallback;

			//register a local receiver to catch download events
			if (downloaderReceiver == null)
			{
				IntentFilter filter = new IntentFilter("com.miletia.swordsounds.FileDownloader.broadcast.DOWNLOADED");
				filter.addAction("com.miletia.swordsounds.FileDownloader.broadcast.DOWNLOADING");
				filter.addAction("com.miletia.swordsounds.FileDownloader.broadcast.PROGRESS");
				filter.addAction("com.miletia.swordsounds.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.miletia.swordsounds.FileDownloader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				downloaderReceiver = new FileDownloaderReceiver();
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}

			//register a local receiver to catch when things are saved
			if (saverReceiver == null)
			{
				IntentFilter filter = new IntentFilter("com.miletia.swordsounds.AudioCacheSaver.broadcast.SAVED");
				filter.addAction("com.miletia.swordsounds.AudioCacheSaver.broadcast.CANCELLED");
				filter.addAction("com.miletia.swordsounds.AudioCacheSaver.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				saverReceiver = new AudioCacheSaverReceiver();
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any stale save marker together with a fresh registration, so old results
				// cannot match.
				savingFile = "";
			}

			//register a local receiver to catch when things are loaded
			if (loaderReceiver == null)
			{
				IntentFilter filter = new IntentFilter("com.miletia.swordsounds.AudioCacheLoader.broadcast.LOADED");
				filter.addAction("com.miletia.swordsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				filter.addAction("com.miletia.swordsounds.AudioCacheLoader.broadcast.CANCELLED");
				filter.addAction("com.miletia.swordsounds.AudioCacheLoader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				loaderReceiver = new AudioCacheLoaderReceiver();
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}

			if (updaterReceiver == null)
			{
				//register a local receiver to catch when things are updated
				IntentFilter filter = new IntentFilter("com.miletia.swordsounds.AudioCacheUpdater.broadcast.SAVED");
				filter.addAction("com.miletia.swordsounds.AudioCacheUpdater.broadcast.CANCELLED");
				filter.addAction("com.miletia.swordsounds.AudioCacheUpdater.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				updaterReceiver = new AudioCacheUpdaterReceiver();
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

		@Override
		public void onDestroy()
		{
			// Receivers are unregistered first, so the saveCurrent below starts a save whose
			// result this instance no longer handles.
			if (downloaderReceiver != null)
			{
				broadcastManager.unregisterReceiver(downloaderReceiver);
				downloaderReceiver = null;
			}
			if (saverReceiver != null)
			{
				broadcastManager.unregisterReceiver(saverReceiver);
				saverReceiver = null;
				savingFile = "";
			}
			if (loaderReceiver != null)
			{
				broadcastManager.unregisterReceiver(loaderReceiver);
				loaderReceiver = null;
				loadingFile = "";
			}
			if (updaterReceiver != null)
			{
				broadcastManager.unregisterReceiver(updaterReceiver);
				updaterReceiver = null;
			}
			saveCurrent();
			if (cache != null)
			{
				cache.statusListener = null;
				cache.deleteListener = null;
			}
			// Listeners are detached before the map is dropped, so a map still held in the
			// registry no longer calls back into this destroyed service.
			cache = null;
			super.onDestroy();
		}

		@Override
		public void onLowMemory()
		{
			super.onLowMemory();
		}

		@Override
		public boolean onUnbind(Intent intent)
		{
			// Returning true asks the system to call onRebind when clients bind again.
			return true;
		}

		@Override
		public void onTaskRemoved(Intent intent)
		{
			super.onTaskRemoved(intent);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Dispatches on the action. START_NOT_STICKY means the system does not recreate the
			// service after killing it unless start requests are still pending.
			String action = intent.getAction();
			if (action.equals("com.miletia.swordsounds.AudioCache.action.START"))
			{
				//nothing to do, starting the service is enough
			}
			else if (action.equals("com.miletia.swordsounds.AudioCache.action.SAVE_CACHE"))
			{
				//save the cache to disk, defaulting to the current cache file
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				// Falls back to currentFile; if both are empty, startSaver receives an empty name
				// and starts nothing.
				if (fileName == null || fileName.length() == 0)
				{
					if (currentFile != null && currentFile.length() > 0)
						fileName = currentFile;
				}

				boolean conditional = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false);
				// With ONLY_IF_CHANGED the save is skipped while isDirty is false; without it the
				// save always runs.
				if (!conditional || isDirty())
					saveCache(fileName);
			}
			else if (action.equals("com.miletia.swordsounds.AudioCache.action.LOAD_CACHE"))
			{
				String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
				if (fileName == null || fileName.length() == 0)
				{
					if (currentFile != null && currentFile.length() > 0)
						fileName = currentFile;
				}

				// Only starts the loader; the cache switches when the loader's LOADED broadcast
				// names the load in flight.
				startLoader(fileName);
			}
			else if (action.equals("com.miletia.swordsounds.AudioCache.action.SET_ITEM"))
			{
			}
			else if (action.equals("com.miletia.swordsounds.AudioCache.action.DOWNLOAD"))
			{
				// Missing extras give a null URI, false flags and a null callback; download
				// rejects a null or empty URI.
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				boolean overwrite = intent.getBooleanExtra("com.miletia.swordsounds.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
				PendingIntent autoPlayCallback = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
				download(fromUri, overwrite, autoplay, autoPlayCallback);
			}
			else if (action.equals("com.miletia.swordsounds.AudioCache.action.DELETE"))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				deleteItem(fromUri);
			}
			return START_NOT_STICKY;
		}

		final void broadcastErrorMessage(String fromUri, String message)
		{
			// The error broadcast carries the message and the URI, so a listener can tell which
			// item failed.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AUDIO_CACHE_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_ERROR_MESSAGE, message);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FILE, fromUri);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		final void broadcastError()
		{
			//send a 'error' broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AUDIO_CACHE_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The file extra is empty, so listeners get an error that is tied to no item.
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FILE, "");
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		final void broadcastCancelled(String fileName)
		{
			//send a 'cancelled' broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AUDIO_CACHE_CANCELLED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		final void broadcastLoaded(String fileName)
		{
			//send a 'LOADED' broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AUDIO_CACHE_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		final void broadcastDeleted(String fromUri, String toPath)
		{
			//send a 'DELETED' broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AUDIO_CACHE_DELETED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, toPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		final void broadcastDownloaded(String fromUri, String toPath)
		{
			//send a 'DOWNLOADED' broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AUDIO_CACHE_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, toPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		/**
		 * Returns true if the item is already pending, already cached with its file present, or
		 * the download was started. Returns false for a null or empty URI, a null cache, or no
		 * network. Each call after the pending check adds one foreground hold, which is released
		 * again at once when no download is started.
		 */
		public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent callback)
		{
			// A repeat request for a pending URI returns at once, before a hold is taken, so
			// repeated requests do not stack holds.
			if (isPendingDownload(fromUri))
				return true;

			// A hold is taken before any check. Every path below that does not start a download
			// releases it, and a started download keeps it until the receivers see the download
			// end.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());

			if (cache != null && fromUri != null && fromUri.length() > 0)
			{
				// A listed item whose file has vanished from disk is not reported as cached;
				// control falls through to a fresh download.
				if (!overwrite && cache.contains(fromUri))
				{
					//file was already downloaded
					String path = cache.getPath(fromUri);
					if (new File(path).exists())
					{
						cache.setStatus(fromUri, CacheItem.Status.READY);

						//fire off a broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(AUDIO_CACHE_ALREADY_IN_CACHE);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
						broadcastIntent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(broadcastIntent);

						releaseForegroundHold();
						return true;
					}
				}
				// When the network check fails, or the URI or cache is missing, control reaches
				// the release and false at the end.
				if (NetworkChecker.isAvailable())
				{
					cache.setStatus(fromUri, CacheItem.Status.QUEUED);
					// The directory is created before a file name is chosen; mkdirs returns false
					// when the directory already exists, and the result is not checked.
					new File(cache.getDirectory()).mkdirs();
					String toPath = cache.makeFileName(fromUri);
					cache.setPath(fromUri, toPath);

					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
					downloaderIntent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, cache.getPath(fromUri));
					downloaderIntent.putExtra("com.miletia.swordsounds.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, autoplay);
					// Stamps the download with the current cache file name, so the receiver can
					// tell later whether the cache switched in the meantime.
					downloaderIntent.putExtra("com.miletia.swordsounds.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloaderIntent.putExtra("com.miletia.swordsounds.extra.TIMESTAMP", System.currentTimeMillis());
					if (callback != null)
						downloaderIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, callback);
					downloaderIntent.putExtra("com.miletia.swordsounds.extra.OVERWRITE", false);	//the overwrite decision was already made above
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra("com.miletia.swordsounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

					startService(downloaderIntent);
					// The URI is marked pending only after the downloader was started; the hold
					// taken above stays until the receivers release it.
					addPendingDownload(fromUri);

					return true;
				}
			}
			releaseForegroundHold();
			return false;
		}

		public final boolean queueDownload(String fromUri)
		{
			// Queues a plain download: no overwrite, no autoplay, no callback.
			return download(fromUri, false, false, null);
		}

		public final boolean deleteItem(final String fromUri)
		{
			// Returns true when the item is in the cache and the network check passes: when it has
			// no path, when the delete was started, or when its file was already gone. Otherwise
			// it returns false.
			if (cache != null && fromUri != null && fromUri.length() > 0)
			{
				if (NetworkChecker.isAvailable())
				{
					if (cache.contains(fromUri))
					{
						final String path = cache.getPath(fromUri);
						if (path == null || path.length() == 0)
							return true;

						final File file = new File(path);
						if (file.exists())
						{
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public void onResult(boolean status)
								{
									if (status)
									{
										// Runs when the delete task finishes and reads the cache
										// field at that moment, so a cache switched meanwhile
										// receives the update.
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, path);
									}
									else
									{
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
							return true;
						}
						else
						{
							//file doesn't exist
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
						}
						return true;
					}
				}
			}
			return false;
		}

		public final void setItemProgress(String key, int progress)
		{
			// The item setters pass through to the current cache and do nothing while it is null.
			if (cache != null) cache.setProgress(key, progress);
		}

		public final void setItemStatusAndProgress(String key, int progress, CacheItem.Status status)
		{
			if (cache != null) cache.setStatusAndProgress(key, progress, status);
		}

		public final void setItemStatus(String key, CacheItem.Status status)
		{
			if (cache != null) cache.setStatus(key, status);
		}

		public final void setItemDownloaded(String key, boolean downloaded)
		{
			if (cache != null) cache.setDownloaded(key, downloaded);
		}

		public final CacheItem getItem(String key)
		{
			// The getters return defaults when there is no current cache: CacheItem.empty(), false
			// or an empty string.
			return (cache == null ? CacheItem.empty() : cache.getItem(key));
		}

		public final boolean hasItem(String key)
		{
			return (cache == null ? false : cache.has(key));
		}

		public final boolean isItemCached(String key)
		{
			return (cache == null ? false : cache.contains(key));
		}

		public final String getItemPath(String key)
		{
			return (cache == null ? "" : cache.getPath(key));
		}

		public final String getItemFileName(String key)
		{
			return (cache == null ? "" : cache.getFileName(key));
		}
}
