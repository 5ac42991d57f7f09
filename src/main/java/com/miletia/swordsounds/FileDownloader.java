package com.miletia.swordsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download per intent on the worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.miletia.swordsounds.FileDownloader.broadcast.";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Every broadcast carries all of the given intent's extras under the action BROADCAST_PREFIX
	 * plus name.
	 */
	private void broadcast(String name, Intent extras)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + name)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(extras));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.miletia.swordsounds.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.miletia.swordsounds.extra.TO_PATH"));
		// Written beside the file and renamed once complete, so no partial file stands at TO_PATH
		File part = new File(file.getPath() + ".part");
		// Sent before connecting, so receivers learn the download has started even if the
		// connection then fails.
		broadcast("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.miletia.swordsounds.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode is what sends the request. Any code outside 200 to 299 becomes an
			// IOException carrying the code and message.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.miletia.swordsounds.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are stripped before the type is compared: audio/mpeg; charset=x becomes
			// audio/mpeg, which must then match a list entry exactly, including case.
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
				throw new IOException(fromUri + ": unacceptable content type " + contentType);

			// A server that sends no length yields -1, so TOTAL_BYTES can be -1 while
			// PROGRESS_BYTES keeps growing.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// Sent once per buffer read, on a copy of the request so the original extras
					// stay unchanged.
					broadcast("PROGRESS", new Intent(intent)
							.putExtra("com.miletia.swordsounds.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.miletia.swordsounds.extra.TOTAL_BYTES", totalBytes));
				}
			}
			// renameTo reports failure by returning false rather than throwing, so the result is
			// checked explicitly.
			if (!part.renameTo(file))
				throw new IOException("unable to rename " + part + " to " + file);
			broadcast("DOWNLOADED", intent);
		}
		catch (IOException e)
		{
			// Removes any partly written temporary file, so a retry starts from nothing.
			part.delete();
			broadcast("ERROR", new Intent(intent).putExtra("com.miletia.swordsounds.extra.ERROR_MESSAGE", e.toString()));
		}
		finally
		{
			// Runs on success and on failure alike, releasing the connection.
			if (connection != null)
				connection.disconnect();
		}
	}
}
