/*
 * Handles each request on the IntentService worker thread. It reads the track, the asset folder
 * and the sound type from the extras, and copies the track into the matching public folder through
 * the media store. It then makes the new entry the default sound of that type and answers with a
 * local broadcast. The answer is either the set action with the new address or the error action
 * with a message, and both carry the type. addToMediaStore opens the source through openTrack and
 * writes it with copy.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: it copies the track
 * (an asset, or the download of a remote file) to shared storage, adds it to the media store and
 * hands it to the ringtone manager.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra, the request sets the ringtone.
		int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent answer;
		try {
			Uri sound = addToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			answer = new Intent(PREFIX + "RINGTONE_SET");
			answer.putExtra(PREFIX + "RINGTONE_URI", sound);
		} catch (IOException | RuntimeException e) {
			// Any IO or runtime failure becomes this error broadcast instead of ending the worker,
			// including a remote track that has no downloaded copy.
			answer = new Intent(PREFIX + "ERROR");
			answer.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
		}
		// Local broadcasts are matched on category, so a receiver's filter must list the default
		// category to get this answer.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset is looked up under the folder when one is given, so a null or empty folder
			// reads it from the asset root.
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
		}
		// A remote track is read only from its cached download. With no copy this throws, and
		// onHandleIntent turns that into the error broadcast.
		String download = AudioCacheMap.getDownloadedFile(item.uri);
		if (download == null) {
			throw new IOException(getString(R.string.error_track_not_downloaded));
		}
		return new FileInputStream(download);
	}

	/**
	 * @return the media store's address of the copy.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Alarm and notification get their own folders, and every other type, ringtone included,
		// goes to the ringtones folder.
		String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		// For the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		try (InputStream in = openTrack(item, folder)) {
			// From Q on, the entry is inserted first with a relative path and the bytes are
			// written through the resolver. Before Q, the file is written into the public folder
			// first and then registered by its absolute path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(sound)) {
					copy(in, out);
				}
				return sound;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
	}

	/**
	 * Copies in 16 KB chunks until read returns -1, so an empty track writes nothing. Neither
	 * stream is closed here, because the callers own them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16384];
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
			out.write(buffer, 0, count);
		}
	}
}
