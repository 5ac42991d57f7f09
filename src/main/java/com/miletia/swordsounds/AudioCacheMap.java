package com.miletia.swordsounds;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key, the least recently used first. It holds at most maxSize items: adding
 * one more drops the least recently used item and deletes its file. The methods lock the map, so
 * the saver and loader threads never see it half changed.
 */
public class AudioCacheMap
{
	/**
	 * Called from eviction with the evicted key, its file path, and whether File.delete succeeded;
	 * it is called only when the file existed.
	 */
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String path, boolean status);
	}

	/**
	 * With maxSize 0, any item added is evicted by that same put, so this map always stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder the files of every map are downloaded to, set by AudioCacheService.onCreate.
	 */
	static String directory = "";

	/**
	 * These are package-visible and may be set after construction; both are called while this
	 * map's lock is held.
	 */
	DeleteListener deleteListener;
	AudioCacheApi.AudioCacheStatusListener statusListener;

	private final int maxSize;
	/**
	 * The third constructor argument, true, selects access order: get and put move the entry to
	 * the end, so the eldest entry is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// Example: with maxSize 2, the third distinct put makes size 3, which is more than 2,
			// so the eldest item is dropped.
			if (size() <= maxSize)
				return false;
			File file = new File(eldest.getValue().path);
			if (file.exists())
			{
				boolean deleted = file.delete();
				if (deleteListener != null)
					deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item under the key, added where there is none.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Answers whether any entry exists at all; contains also requires downloaded. containsKey does
	 * not change the access order.
	 */
	public synchronized boolean has(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True when the item is downloaded, so its file is in the cache.
	 */
	public synchronized boolean contains(String key)
	{
		return getItem(key).downloaded;
	}

	/**
	 * A missing key returns a fresh empty item that is not stored, so changes to it are lost. A
	 * hit counts as an access and moves the item to the most recent end.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item == null ? CacheItem.empty() : item);
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized String getFileName(String key)
	{
		return new File(getItem(key).path).getName();
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	/**
	 * The listener fires only on a real change, so setting the same status twice notifies once.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = item(key);
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setStatusAndProgress(String key, int progress, CacheItem.Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Puts copies of the other map's items into this one, replacing those under the same keys.
	 */
	public void merge(AudioCacheMap other)
	{
		try
		{
			read(other.toJson());
		}
		catch (JSONException ignored)
		{
		}
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * A path in the cache directory, named after the URI and keeping its file extension.
	 */
	public String makeFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = (name == null ? -1 : name.lastIndexOf('.'));
		return new File(directory, UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + (dot < 0 ? "" : name.substring(dot))).getPath();
	}

	/**
	 * The items as a JSON array of objects, the least recently used first.
	 */
	private synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values())
		{
			array.put(new JSONObject()
				.put("key", item.key)
				.put("path", item.path)
				.put("downloaded", item.downloaded)
				.put("status", item.status.name())
				.put("progress", item.progress));
		}
		return array.toString();
	}

	/**
	 * The text is parsed outside the lock and applied inside it. A missing field throws
	 * JSONException, and an unknown status name makes valueOf throw IllegalArgumentException; in
	 * either case, items before the bad one are already applied.
	 */
	private void read(String json) throws JSONException
	{
		JSONArray array = new JSONArray(json);
		synchronized (this)
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = item(object.getString("key"));
				item.path = object.getString("path");
				item.downloaded = object.getBoolean("downloaded");
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
			}
		}
	}

	public void read(InputStream in) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until the stream reports no more bytes, then decodes the whole buffer as UTF-8.
		for (int count; (count = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, count);
		read(bytes.toString("UTF-8"));
	}

	/**
	 * A JSONException from building the text is rethrown as IOException, so callers handle a
	 * single failure type.
	 */
	public void write(OutputStream out) throws IOException
	{
		try
		{
			out.write(toJson().getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}
}
