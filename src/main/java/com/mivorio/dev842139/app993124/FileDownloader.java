/*
 * Downloads one HTTP resource per request into a target file, writing to a sibling ".part" file
 * and renaming it once complete. Requests are handled one at a time on the IntentService worker
 * thread. Cancel intents are recorded at once in onStartCommand into the static cancelTimes map,
 * which the worker checks on every read. Each step is announced with a local broadcast whose
 * action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries all
 * of the request's extras, so receivers can match it to their request.
 */
package com.mivorio.dev842139.app993124;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time, and tells how it goes through local
 * broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * Progress is told at most this often.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500L;

	/**
	 * When each address was last cancelled: a download requested before then is cancelled.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken at once, so that it reaches the download that is running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Example: a cancel stamped 2000 stops a download requested with timestamp 1500 or
			// 2000, but not one stamped 2500. A cancel without a timestamp uses the current time.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// The cancel intent still goes into the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(EXTRA_TO_PATH));
		// An existing target counts as downloaded unless the request asks to overwrite, and then
		// no connection is made.
		if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			send(request, "DOWNLOADED");
			return;
		}
		send(request, "DOWNLOADING");
		// Data goes to the .part file, so the target name only ever holds a finished download.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 ends as ERROR, with the status in the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.download_failed_status, connection.getResponseCode()));
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ";" is compared; for example, "text/html;
			// charset=utf-8" is checked as "text/html".
			if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException(getString(R.string.download_failed_type, type));
			}
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			// told starts at 0, so the first chunk always sends a progress broadcast.
			long told = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					// Checked before each chunk is written. A cancel ends the loop, and the
					// streams close before the .part file is deleted.
					if (isCancelled(request)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if (now - told >= PROGRESS_INTERVAL_MILLIS) {
						told = now;
						Intent progress = broadcast(request, "PROGRESS");
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			// Checked again because the loop also ends when the data runs out. A cancel that
			// arrives after the last read still discards the download.
			if (isCancelled(request)) {
				part.delete();
				send(request, "CANCELLED");
			} else if (part.renameTo(target)) {
				send(request, "DOWNLOADED");
			} else {
				// A failed rename is reported like any other I/O error.
				throw new IOException(getString(R.string.unable_to_save_file, target.getPath()));
			}
		} catch (IOException e) {
			// Every I/O failure removes the partial file, and the exception's message becomes
			// ERROR_MESSAGE.
			part.delete();
			Intent error = broadcast(request, "ERROR");
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// With no recorded cancel, or one older than the request's timestamp, the download goes
		// on. A request without a timestamp counts as 0.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L));
	}

	/**
	 * @return a broadcast that carries the request's extras.
	 */
	private static Intent broadcast(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
	}
}
