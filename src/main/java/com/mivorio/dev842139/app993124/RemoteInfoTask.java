/*
 * Fetches, in the background, the status page from the host and port of the first stream given,
 * and passes the page to ShoutcastInfo.parse. Every failure goes through fail, which keeps an
 * error text and code in fields and returns ShoutcastInfo.empty(). onPostExecute, on the main
 * thread, then reports the error, if any, before the info.
 */
package com.mivorio.dev842139.app993124;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html on the stream's host and
 * port.
 */
final class RemoteInfoTask extends MetadataTask<String, ShoutcastInfo> {
	/**
	 * The server answered, but with no status.
	 */
	static final int NO_STATUS = -1;
	/**
	 * The server could not be reached.
	 */
	static final int UNREACHABLE = -2;
	/**
	 * The server answered with an error.
	 */
	static final int SERVER_ERROR = -3;
	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Hears the status that the server told: an error first when there is one, then the info,
	 * which is ShoutcastInfo.empty() when there is none.
	 */
	interface AudioCallback {
		void onInfo(ShoutcastInfo info);

		/**
		 * @param text the stream's address when the server has no status for it (NO_STATUS,
		 *             SERVER_ERROR), else what went wrong.
		 */
		void onError(String text, int code);
	}

	private final AudioCallback callback;
	private String errorText;
	private int errorCode;

	RemoteInfoTask(AudioCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streams) {
		Uri stream = Uri.parse(streams[0]);
		HttpURLConnection connection = null;
		try {
			// A URI without a port gives -1, which URL takes as the scheme's default port. The
			// stream's own path and query are dropped, so only its host and port matter.
			URL statusPage = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers show the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any response but 200 reports the stream's address with SERVER_ERROR.
				return fail(streams[0], SERVER_ERROR);
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					page.write(buffer, 0, count);
				}
			}
			ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
			// A page that parse cannot read gives NO_STATUS.
			return (info != null) ? info : fail(streams[0], NO_STATUS);
		} catch (IOException e) {
			// A missing message becomes the text null. A malformed address is an IOException too
			// and ends here.
			return fail(String.valueOf(e.getMessage()), UNREACHABLE);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private ShoutcastInfo fail(String text, int code) {
		errorText = text;
		// Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		errorCode = code;
		return ShoutcastInfo.empty();
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (errorText != null) {
			callback.onError(errorText, errorCode);
		}
		callback.onInfo(info);
	}
}
