/*
 * Keeps the application context in a static field that init must fill first. Until then
 * canDownload answers false and getCacheDirectory gives an empty string, while isStorageAvailable
 * needs no context.
 */
package com.mivorio.dev842139.app993124;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Whether downloads may run now, and where downloaded files are kept.
 */
final class NetworkSettings {
	private static Context appContext;

	private NetworkSettings() {
	}

	/**
	 * Gives the settings the app to ask; the download cache does so when it starts.
	 */
	static void init(Context context) {
		// The application context is kept rather than the caller's, so the static field holds no
		// screen.
		appContext = context.getApplicationContext();
	}

	/**
	 * @return true while the device is connected, over Wi-Fi or a cellular network.
	 */
	static boolean canDownload() {
		if (appContext == null) {
			return false;
		}
		ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
		// Any connected active network counts; its type is not checked.
		return (network != null) && network.isConnected();
	}

	/**
	 * @return true while the shared storage that holds downloads is there.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the folder of downloaded files: in the app's shared storage, or in its own files
	 * while that is missing.
	 */
	static String getCacheDirectory() {
		if (appContext == null) {
			return "";
		}
		File root = isStorageAvailable() ? appContext.getExternalFilesDir(null) : null;
		// getExternalFilesDir can give null even while storage is mounted, so both cases fall back
		// to audio_cache inside the internal files folder.
		return new File((root != null) ? root : appContext.getFilesDir(), "audio_cache").getAbsolutePath();
	}
}
